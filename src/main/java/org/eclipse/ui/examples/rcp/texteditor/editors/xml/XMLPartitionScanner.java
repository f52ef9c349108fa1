package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits XML text into comment partitions, tag partitions (everything else between '<' and '>')
 * and the default partition for text.
 */
public class XMLPartitionScanner extends RuleBasedPartitionScanner
{
	public static final String XML_TAG = "__xml_tag";
	public static final String XML_COMMENT = "__xml_comment";

	//------------------------------------------------------------------------

	public XMLPartitionScanner()
	{
		// The comment rule comes first, since the tag rule also matches "<!--".
		setPredicateRules(new IPredicateRule[] {
				new MultiLineRule("<!--", "-->", new Token(XML_COMMENT)),
				new TagRule(new Token(XML_TAG)) });
	}

	//------------------------------------------------------------------------

	/** From '<' to the next '>' outside quoted attribute values. */
	private static class TagRule extends MultiLineRule
	{
		TagRule(IToken token)
		{
			super("<", ">", token);
		}

		@Override
		protected boolean endSequenceDetected(ICharacterScanner scanner)
		{
			int quote = 0;
			int read = 0;
			int c;
			while ((c = scanner.read()) != ICharacterScanner.EOF)
			{
				read++;
				if (c == quote)
					quote = 0;
				else if (quote == 0 && (c == '"' || c == '\''))
					quote = c;
				else if (quote == 0 && c == '>')
					return true;
			}
			// Unclosed tag: back to the '<'.
			for (; read >= 0; read--)
				scanner.unread();
			return false;
		}
	}

	//------------------------------------------------------------------------

}
