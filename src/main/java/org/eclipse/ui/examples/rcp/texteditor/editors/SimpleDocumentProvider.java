/*
 * Reads and writes the files behind path-based editor inputs; inputs of any other type give no
 * document, are not saved and count as read-only. createDocument reads all the bytes, looks in the
 * first 200 for an encoding name and decodes the whole file with it, while doSaveDocument looks in
 * the text being saved, so editing the declaration changes the charset on the next save. Failures
 * in either reach the caller as a CoreException carrying the file path.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

/**
 * Document provider for an IPathEditorInput. The file is read and written in the encoding its XML
 * declaration names (UTF-8 without one).
 */
public class SimpleDocumentProvider extends AbstractDocumentProvider
{
	/**
	 * Matches only a declaration with no '<' before it; e.g. <?xml version="1.0"
	 * encoding='ISO-8859-1'?> gives ISO-8859-1 as group 1, and the lazy [^>]*? keeps the search
	 * inside the declaration.
	 */
	private static final Pattern ENCODING = Pattern
			.compile("^[^<]*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	//------------------------------------------------------------------------

	@Override
	protected IDocument createDocument(Object element) throws CoreException
	{
		if (!(element instanceof IPathEditorInput))
			return null;

		File file = ((IPathEditorInput) element).getPath().toFile();
		IDocument document = new Document();
		// A missing file gives an empty document.
		if (file.exists())
		{
			try
			{
				byte[] bytes = Files.readAllBytes(file.toPath());
				// ISO-8859-1 turns each byte into one char, so an ASCII declaration is found
				// whatever the file's real encoding; a declaration starting past byte 200 is
				// missed and UTF-8 is used.
				String head = new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1);
				document.set(new String(bytes, getEncoding(head)));
			}
			catch (IOException | IllegalArgumentException e)
			{
				// Charset.forName signals an unknown or malformed encoding name with an
				// IllegalArgumentException subclass, so it is caught together with the read
				// errors.
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.ui.examples.rcp.texteditor",
						file.getAbsolutePath(), e));
			}
		}
		// Runs for a missing file too, on the empty document.
		setupDocument(document);
		return document;
	}

	//------------------------------------------------------------------------

	/** Hook for subclasses, called with every document read. */
	protected void setupDocument(IDocument document)
	{
	}

	//------------------------------------------------------------------------

	private static Charset getEncoding(String text)
	{
		Matcher m = ENCODING.matcher(text);
		return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
	}

	//------------------------------------------------------------------------

	@Override
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException
	{
		return null;
	}

	//------------------------------------------------------------------------

	@Override
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document,
			boolean overwrite) throws CoreException
	{
		if (!(element instanceof IPathEditorInput))
			return;

		File file = ((IPathEditorInput) element).getPath().toFile();
		String text = document.get();
		try
		{
			// Files.write truncates an existing file or creates a missing one.
			Files.write(file.toPath(), text.getBytes(getEncoding(text)));
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.ui.examples.rcp.texteditor",
					file.getAbsolutePath(), e));
		}
	}

	//------------------------------------------------------------------------

	@Override
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor)
	{
		// Operations run directly in the caller's thread.
		return null;
	}

	//------------------------------------------------------------------------

	@Override
	public boolean isModifiable(Object element)
	{
		if (!(element instanceof IPathEditorInput))
			return false;
		File file = ((IPathEditorInput) element).getPath().toFile();
		// A file not yet on disk counts as modifiable so it can be saved; an existing one needs
		// write permission.
		return file.canWrite() || !file.exists();
	}

	//------------------------------------------------------------------------

	@Override
	public boolean isReadOnly(Object element)
	{
		return !isModifiable(element);
	}

	//------------------------------------------------------------------------

}
