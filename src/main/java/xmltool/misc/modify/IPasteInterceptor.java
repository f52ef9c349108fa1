package xmltool.misc.modify;

import org.jdom2.Content;
import org.jdom2.Element;

import xmltool.Operator;

/**
 * Lets an application choose where pasted content goes.
 */
public interface IPasteInterceptor {

	/**
	 * @return null to paste into destination, or an element after which the content is inserted
	 */
	Element interceptPasteTarget(Operator o, Content content, Element destination);
}
