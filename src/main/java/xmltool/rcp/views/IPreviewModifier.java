package xmltool.rcp.views;

import org.jdom2.Element;

import xmltool.Operator;

/**
 * Adjusts XML for a preview, either as an element in place or as text.
 */
public interface IPreviewModifier {

  /** Modifies the given xml-element in place. */
  public void modifyXml(Operator o, Element newXml);

  /** Returns the modified version of the given text. */
  public String modifyText(Operator o, String newXml);

}
