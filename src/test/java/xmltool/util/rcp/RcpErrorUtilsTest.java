/*
 * Gives throwables hand-made stack traces and asks RcpErrorUtils.isIgnoredException whether it
 * knows them. Two setStackVisibility frames of ModelServiceImpl in a row are matched and titled by
 * class and method; one such frame followed by hideElement is not matched.
 */
package xmltool.util.rcp;

import org.junit.Assert;
import org.junit.Test;

import xmltool.misc.errors.StackTraceCompare;

/**
 * Known workbench exceptions are recognised by the frames of their stack traces.
 */
public class RcpErrorUtilsTest {

	private static final String MODEL = "org.eclipse.e4.ui.internal.workbench.ModelServiceImpl";

	private static StackTraceElement frame(String className, String method) {
		// File name and line are the same in every frame, so frames differ only by class and
		// method.
		return new StackTraceElement(className, method, "X.java", 1);
	}

	private static Throwable withTrace(Throwable t, StackTraceElement... frames) {
		t.setStackTrace(frames);
		return t;
	}

	@Test
	public void testStackVisibilityNeedsTwoFrames() {
		Throwable twice = withTrace(new NullPointerException(), frame("a.B", "c"), frame(MODEL, "setStackVisibility"),
				frame(MODEL, "setStackVisibility"), frame("d.E", "f"), frame("g.H", "i"));
		StackTraceCompare found = RcpErrorUtils.isIgnoredException(twice);
		Assert.assertEquals("ModelServiceImpl.setStackVisibility()", found.getTitle());

		Throwable once = withTrace(new NullPointerException(), frame("a.B", "c"), frame(MODEL, "setStackVisibility"),
				frame(MODEL, "hideElement"), frame("d.E", "f"), frame("g.H", "i"));
		Assert.assertNull(RcpErrorUtils.isIgnoredException(once));
	}
}
