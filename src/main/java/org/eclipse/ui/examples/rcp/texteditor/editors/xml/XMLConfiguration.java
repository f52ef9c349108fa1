/*
 * Builds the presentation reconciler for an XML source viewer, giving each of three partition
 * types one damager-repairer over its own scanner. Tag partitions use XMLTagScanner with the tag
 * colour for text none of its rules match, comment partitions a rule-less scanner that paints
 * everything in the comment colour, and plain text a rule-less scanner with no default token.
 * Colours come from the ColorManager passed in, which owns them.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/** Colours tags (strings inside them through XMLTagScanner) and comments; text keeps the default. */
public class XMLConfiguration extends SourceViewerConfiguration
{
	private final ColorManager colorManager;

	//------------------------------------------------------------------------

	public XMLConfiguration(ColorManager colorManager)
	{
		this.colorManager = colorManager;
	}

	//------------------------------------------------------------------------

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
	{
		// Names the partition types that XMLPartitionScanner produces, plus the default type for
		// text between tags.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE, XMLPartitionScanner.XML_COMMENT,
				XMLPartitionScanner.XML_TAG };
	}

	//------------------------------------------------------------------------

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
	{
		PresentationReconciler reconciler = new PresentationReconciler();

		XMLTagScanner tagScanner = new XMLTagScanner(colorManager);
		tagScanner.setDefaultReturnToken(new Token(new TextAttribute(
				colorManager.getColor(IXMLColorConstants.TAG))));
		addRepairer(reconciler, tagScanner, XMLPartitionScanner.XML_TAG);

		// Having no rules, it returns its default token for every character, so a whole comment
		// gets one colour.
		RuleBasedScanner commentScanner = new RuleBasedScanner();
		commentScanner.setDefaultReturnToken(new Token(new TextAttribute(
				colorManager.getColor(IXMLColorConstants.XML_COMMENT))));
		addRepairer(reconciler, commentScanner, XMLPartitionScanner.XML_COMMENT);

		addRepairer(reconciler, new RuleBasedScanner(), IDocument.DEFAULT_CONTENT_TYPE);

		return reconciler;
	}

	//------------------------------------------------------------------------

	private static void addRepairer(PresentationReconciler reconciler, RuleBasedScanner scanner,
			String contentType)
	{
		// The same object damages and repairs, so both steps use the scanner given for this
		// content type.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, contentType);
		reconciler.setRepairer(dr, contentType);
	}

	//------------------------------------------------------------------------

}
