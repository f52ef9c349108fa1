/*
 * Sets each output preference through AppOptions and reads its effect from Global.appSpecific,
 * which AppSpecific.initTest must set up first.
 */
package xmltool.misc;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.consumer.Global;

import org.junit.Assert;
import org.junit.Test;

/**
 * Extras › Options, output: what each line separator choice and the indent placeholders write.
 */
public class OutputOptionsTest {

	@Test
	public void testEveryOutputChoiceTakesEffect() {
		AppSpecific.initTest();
		String shown = "";
		// "system" gives the platform separator and the other keys fixed sequences; "|" marks each
		// reading so one assert checks all four.
		for (String key : new String[] { "system", "windows", "linux", "mac" }) {
			AppOptions.setUserPreference("output.lineSeparator", key);
			shown += Global.appSpecific.getLineSeparator() + "|";
		}
		Assert.assertEquals(System.lineSeparator() + "|\r\n|\n|\r|", shown);

		AppOptions.setUserPreference("output.indentString", "[tab][space]");
		// "[tab][space]" expands to a tab followed by a space.
		Assert.assertEquals("\t ", Global.appSpecific.getPrettyFormat("UTF-8").getIndent());
	}
}
