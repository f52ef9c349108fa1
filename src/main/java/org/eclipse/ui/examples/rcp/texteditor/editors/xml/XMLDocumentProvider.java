/*
 * A document provider for an XML text editor. setupDocument attaches a FastPartitioner driven by
 * XMLPartitionScanner with the content types "__xml_tag" and "__xml_comment", and keeps the
 * document in two fields that getMydoc and getRealDocument return. doSaveDocument writes the
 * document text to the Operator's file in the XML manager's encoding, with CheckModifiedThread's
 * check switched off during the write. No annotation model is created.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.examples.rcp.texteditor.editors.SimpleDocumentProvider;

import xmltool.helpers.CheckModifiedThread;
import xmltool.misc.Utils;

public class XMLDocumentProvider extends SimpleDocumentProvider
{
	/**
	 * Gives the save path access to the editor's Operator, its file and its encoding.
	 */
	XMLEditor editor;

	IDocument mydoc;
	IDocument document;

	//------------------------------------------------------------------------

	public XMLDocumentProvider(XMLEditor editor)
	{
		this.editor = editor;
	}

	//------------------------------------------------------------------------

	@Override
	protected void setupDocument(IDocument document)
	{
		// A null document is skipped, and both fields keep their earlier values.
		if (document != null)
		{
			IDocumentPartitioner partitioner = new FastPartitioner(new XMLPartitionScanner(),
					new String[] { "__xml_tag", "__xml_comment" });
			// The partitioner is connected first so it partitions the current text, then installed
			// on the document; this is the usual JFace order.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);

			mydoc = document;
			this.document = document;
		}
	}

	//------------------------------------------------------------------------

	@Override
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException
	{
		// Returning null leaves the editor without an annotation model.
		return null;
	}

	//------------------------------------------------------------------------

	public IDocument getMydoc()
	{
		return mydoc;
	}

	//------------------------------------------------------------------------

	public IDocument getRealDocument()
	{
		return document;
	}

	//------------------------------------------------------------------------

	@Override
	public IDocument createDocument(Object element) throws CoreException
	{
		return super.createDocument(element);
	}

	//------------------------------------------------------------------------

	@Override
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document,
			boolean overwrite) throws CoreException
	{
		String text = document.get();

		try
		{
			// doCheck is a static flag shared with CheckModifiedThread. The finally block sets it
			// back whether the write succeeds or throws, so the check is never left off.
			CheckModifiedThread.doCheck = false;

			Utils.writeToFile(editor.o.file, text, editor.o.xmlManager.getEncoding());
			// Records the file's new modification time in the Operator after the write.
			editor.o.updateFileLastModified();
		}
		catch (IOException e)
		{
			// The editor reports the failed save and keeps its changes.
			throw new CoreException(new Status(IStatus.ERROR, "xmltool", e.getMessage(), e));
		}
		finally
		{
			CheckModifiedThread.doCheck = true;
		}
	}

	//------------------------------------------------------------------------

	@Override
	public boolean canSaveDocument(Object element)
	{
		// Returns false for every element, whatever its state.
		return false;
	}

	//------------------------------------------------------------------------

}
