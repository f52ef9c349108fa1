package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

/**
 * A scanner for tag partitions that colors quoted values. Double- or single-quoted runs within one
 * line, with backslash as the escape, get the STRING color, and whitespace is consumed by its own
 * rule. Rules are tried in array order, and any other character gets the scanner's default token.
 */
public class XMLTagScanner extends RuleBasedScanner
{

	public XMLTagScanner(ColorManager manager)
	{

		IToken string = new Token(new TextAttribute(manager.getColor(IXMLColorConstants.STRING)));

		IRule[] rules = new IRule[3];
		//Add rule for double quotes
		rules[0] = new SingleLineRule("\"", "\"", string, '\\');
		// Add a rule for single quotes
		rules[1] = new SingleLineRule("'", "'", string, '\\');
		// Add generic whitespace rule.
		rules[2] = new WhitespaceRule(new XMLWhitespaceDetector());

		setRules(rules);
	}

	// ----------------------------------------------------------------------------------------------------

}
