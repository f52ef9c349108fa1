/*
 * Caches one SWT Color per RGB, made on the current display at the first request and shared after
 * that; the colors live until dispose releases them all.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** One Color per RGB, released together by dispose. */
public class ColorManager
{
	private final Map<RGB, Color> colors = new HashMap<RGB, Color>();

	//------------------------------------------------------------------------

	public Color getColor(RGB rgb)
	{
		Color color = colors.get(rgb);
		if (color == null)
		{
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	//------------------------------------------------------------------------

	public void dispose()
	{
		for (Color color : colors.values())
			color.dispose();
		// Clearing stops later getColor calls from returning disposed colors; they create new ones
		// instead.
		colors.clear();
	}

	//------------------------------------------------------------------------

}
