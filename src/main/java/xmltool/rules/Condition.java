package xmltool.rules;

import org.jdom2.Element;

/**
 * One condition of a display rule. Only activated conditions count in DisplayRule.matches.
 */
public abstract class Condition {

	public boolean activated;

	public abstract boolean matches(Element element);
}
