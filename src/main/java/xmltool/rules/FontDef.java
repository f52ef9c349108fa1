package xmltool.rules;

import java.util.List;

import org.eclipse.swt.graphics.FontData;
import org.jdom2.Element;

import xmltool.misc.App;
import xmltool.misc.Utils;

/**
 * One onMatch/display/fonts/fontDef: a font for the fields listed in its names, e.g.
 * <fontDef><names>title
 * ns:description</names><fontName>Courier New</fontName><fontSize>12</fontSize></fontDef>
 * A missing name or size is taken from the application's default font.
 */
public class FontDef {

	private String fontName;
	private int fontSize;
	private List<String> names;

	public FontDef(Element fontDef) {
		names = Utils.getValues(fontDef.getChildText("names"));
		fontName = fontDef.getChildTextTrim("fontName");
		if (fontName != null && fontName.length() == 0)
			fontName = null;
		fontSize = -1;
		try {
			fontSize = Integer.parseInt(fontDef.getChildTextTrim("fontSize"));
		} catch (NumberFormatException e) {
		}
	}

	public String getFontName() {
		if (fontName == null)
			return getDefaultFontData().getName();
		return fontName;
	}

	public int getFontSize() {
		if (fontSize <= 0)
			return getDefaultFontData().getHeight();
		return fontSize;
	}

	/**
	 * True if the name (with prefix) is one of the lines in names.
	 */
	public boolean isFor(String nameWithNamespace) {
		return names.contains(nameWithNamespace);
	}

	private static FontData getDefaultFontData() {
		return App.defaultFont.getFontData()[0];
	}
}
