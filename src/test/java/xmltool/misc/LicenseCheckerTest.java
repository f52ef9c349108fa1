package xmltool.misc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.lang.L;

/**
 * The test period check on installation folders whose xmlassistant.dat holds the installation date
 * (yyyy-MM-dd) of today, 61 days ago and 160 days ago. No licence is ever found.
 */
public class LicenseCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TimeZone zone;

	@Before
	public void setUp() {
		// a fixed zone without daylight saving keeps the day count exact at any hour
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private void checkInstalledDaysAgo(int days) throws Exception {
		File dir = folder.newFolder();
		Files.write(new File(dir, "xmlassistant.dat").toPath(), LocalDate.now().minusDays(days).toString().getBytes(StandardCharsets.US_ASCII));
		App.currentDir = dir;
		App.expired = false;
		App.fullExpired = false;
		App.daysLeftGracePeriod = -1;
		new LicenseChecker().checkLicense();
		Assert.assertTrue(App.unregistered);
	}

	@Test
	public void testInstalledTodayIsDayOne() throws Exception {
		checkInstalledDaysAgo(0);
		Assert.assertFalse(App.expired);
		Assert.assertEquals(L.get("TEST_VERSION_ASSISTANT_DAYS", "1", "60"), App.licensingText);
	}

	@Test
	public void testExpiredWithGraceDaysLeft() throws Exception {
		checkInstalledDaysAgo(61);
		Assert.assertTrue(App.expired);
		Assert.assertFalse(App.fullExpired);
		// day 62 of 160
		Assert.assertEquals(98, App.daysLeftGracePeriod);
		Assert.assertEquals(L.get("TEST_VERSION_EXPIRED_ASSISTANT_TITLE"), App.licensingText);
	}

	@Test
	public void testFullyExpired() throws Exception {
		checkInstalledDaysAgo(160);
		Assert.assertTrue(App.expired);
		Assert.assertTrue(App.fullExpired);
		Assert.assertEquals(0, App.daysLeftGracePeriod);
	}
}
