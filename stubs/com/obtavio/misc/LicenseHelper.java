package com.obtavio.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.GregorianCalendar;

/**
 * Stand-in for the maker's licence library, which cannot be had: always refuses. No licence is ever
 * found or accepted, so the program always runs unregistered under the test period check.
 * <p>
 * The installation date file (xmlassistant.dat in the installation folder, written once when the
 * installation is made) holds the date as plain ISO text yyyy-MM-dd on its first line.
 */
public class LicenseHelper {

	/**
	 * Finds no valid licence, ever.
	 */
	public static LicenseInfo checkLicense(File appDir, File appDir2, File codeFile, File codeFile2, String checkString, String unlimitedText) {
		return null;
	}

	/**
	 * Accepts no licence code.
	 */
	public static LicenseInfo readLicenseFromEncryptedBase64(String code, boolean silent) {
		return null;
	}

	/**
	 * Never reached, as no licence is accepted.
	 */
	public static void writeLicense(LicenseInfo info, File file) {
		throw new UnsupportedOperationException("no licence can be written");
	}

	/**
	 * The installation date at noon local time, so that the checker's rounding counts calendar days;
	 * null if the file is missing, unreadable or holds no valid date.
	 */
	public static GregorianCalendar readFileDate(File file) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line = reader.readLine();
			if (line == null) {
				return null;
			}
			LocalDate date = LocalDate.parse(line.trim());
			return new GregorianCalendar(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 12, 0);
		}
		catch (Exception e) {
			return null;
		}
	}
}
