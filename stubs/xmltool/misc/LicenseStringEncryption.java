package xmltool.misc;

/**
 * Stand-in for the maker's licence library, which cannot be had: decodes no licence text and always
 * refuses.
 */
public class LicenseStringEncryption {

	public static byte[] decryptString(String text) {
		throw new UnsupportedOperationException("licence text decryption is not available");
	}
}
