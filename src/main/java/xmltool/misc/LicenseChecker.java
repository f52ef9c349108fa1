/*
 * Decides at startup whether the application runs registered or as a trial, and publishes the
 * result through static fields of App. checkLicense first calls readLicense, which fills the
 * registration fields from the license lookup or clears them. Only when no license was found does
 * checkLicense compute the trial age from the installation date stored in the license data file.
 * That age sets the licensing text, the expired flag, the grace days left and the full-expiry
 * flag, while a missing or future installation date ends the process after an error dialog.
 */
package xmltool.misc;

import com.obtavio.misc.LicenseConstants;
import com.obtavio.misc.LicenseHelper;
import com.obtavio.misc.LicenseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;

import org.eclipse.jface.dialogs.MessageDialog;

import xmltool.lang.L;

public class LicenseChecker
{
	// number of days the test version is valid
	public static int NUMBER_OF_DAYS = 60;
	// number of days after which the test version is fully expired
	public static int NUMBER_OF_DAYS_STOP = 160;

	/**
	 * Returns right after readLicense when a license was found; otherwise the day count since
	 * installation, counted from 1, selects between the running-trial text and the expired state.
	 */
	public void checkLicense()
	{
		readLicense();
		
		if (App.unregistered == false)
			return;

		App.licensingText = "";

		// first get the installation date
		GregorianCalendar date = LicenseHelper.readFileDate(App.getLicenseDatFile());
		GregorianCalendar nowDate = new GregorianCalendar();

		if (date == null)
		{
			MessageDialog.openError(App.applicationShell, L.get("INVALID_INSTALLATION_TITLE"), L.get("INVALID_INSTALLATION"));
			// The process stops here, so the code below never works with a null date.
			System.exit(0);
		}

		long time1 = nowDate.getTime().getTime();
		long time2 = date.getTime().getTime();

		long diff = time1 - time2;
		// Whole days, rounded to the nearest: a difference of 36 hours (1.5 days) gives 2, and 11
		// hours gives 0.
		long daysLong = Math.round(diff / (1000.0 * 60.0 * 60.0 * 24.0));
		int days = Long.valueOf(daysLong).intValue();

		// A negative count means the stored installation date lies more than half a day after the
		// current clock time.
		if (days < 0)
		{
			MessageDialog.openError(App.applicationShell, L.get("INVALID_INSTALLATION_TITLE"), L.get("INVALID_INSTALLATION"));
			System.exit(0);
		}

		// Counting starts at 1, so the installation day itself is day 1 and day 60 is the last
		// trial day.
		days++;
		if (days > NUMBER_OF_DAYS || days <= 0)
		{
			App.licensingText = L.get("TEST_VERSION_EXPIRED_ASSISTANT_TITLE");
			App.expired = true;

			// Example with the limits 60 and 160: on day 100, daysLeft is 60; from day 160 on it
			// is clamped to 0 and fullExpired is set as well.
			int daysLeft = NUMBER_OF_DAYS_STOP - days; 
			if (daysLeft < 0)
				daysLeft = 0;
			App.daysLeftGracePeriod = daysLeft;

			if (days >= NUMBER_OF_DAYS_STOP)
			{
				App.fullExpired = true;
			}
		}
		else
		{
			// The message gets the current day and the trial length as parameters, e.g. day 12 of
			// 60.
			App.licensingText = L.get("TEST_VERSION_ASSISTANT_DAYS", days + "", NUMBER_OF_DAYS + "");
		}
	}

	/**
	 * Reads the whole file as text, passes it through the decryption routine and turns the
	 * resulting bytes back into a String with the platform default charset.
	 */
	private String readFileEncoded(File licenseFile)
	{
		String line = readFile(licenseFile);
		return new String(LicenseStringEncryption.decryptString(line));
	}

	private String readFile(File file)
	{
		byte buf[] = null;
		try
		{
			buf = getBytesFromFile(file);
		}
		catch (IOException e)
		{
			App.errorWithMessageBox(e);
		}
		return new String(buf);
	}

	/**
	 * Allocates an array of the file's reported length and loops on read, because one read may
	 * return fewer bytes than requested. The loop ends when the array is full or the stream
	 * reports its end (-1), and a short result then raises IOException.
	 */
	private static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		while ((offset < bytes.length)
				&& ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0))
		{
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length)
		{
			throw new IOException("Could not completely read file " + file.getName());
		}

		// Close the input stream and return bytes
		is.close();

		return bytes;
	}

	/**
	 * Looks for a license in the application's current directory. A non-null result marks the
	 * application registered and copies name, date, count, deletability and path into App; null
	 * marks it unregistered and clears all of these.
	 */
	public static void readLicense()
	{
		LicenseInfo licenseInfo = LicenseHelper.checkLicense(App.currentDir, null, LicenseConstants.licenseCodeFileAssistant, null, LicenseConstants.LICENSE_CHECK_STRING_ASSISTANT, L.get("UNLIMITED"));

		if (licenseInfo != null)
		{
			App.unregistered = false;
			// The three name lines are joined with HTML line breaks for display.
			App.licensingName = licenseInfo.name1 + "<br>" + licenseInfo.name2 + "<br>" + licenseInfo.name3;
			App.licensingDate = licenseInfo.licenseDate;
			App.licensingCount = licenseInfo.licenseCount;

			App.canDeleteLicense = licenseInfo.canDeleteLicense;
			App.licensePath = licenseInfo.path;

			return;
		} else
		{
			App.unregistered = true;
			App.licensingName = null;
			App.licensingDate = null;
			App.licensingCount = null;
			App.canDeleteLicense = false;
			App.licensePath = null;
		}
	}
}
