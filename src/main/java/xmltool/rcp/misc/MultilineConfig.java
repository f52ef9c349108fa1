package xmltool.rcp.misc;

/**
 * One line of onMatch/display/forceMultiline: "name" or "name=height" (height in pixels).
 */
public class MultilineConfig {

	private static final int HEIGHT_DEFAULT = 150;

	public String nameWithNamespace;
	public int height = HEIGHT_DEFAULT;

	public MultilineConfig(String line) {
		String[] parts = line.split("=");
		nameWithNamespace = parts[0].trim();
		if (parts.length > 1) {
			try {
				height = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
			}
		}
	}
}
