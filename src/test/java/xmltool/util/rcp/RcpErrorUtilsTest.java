package xmltool.util.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import xmltool.misc.errors.StackTraceCompare;

/**
 * Known workbench exceptions are recognised by the frames of their stack traces.
 */
public class RcpErrorUtilsTest {

	private static final String MODEL = "org.eclipse.e4.ui.internal.workbench.ModelServiceImpl";

	private static StackTraceElement frame(String className, String method) {
		return new StackTraceElement(className, method, "X.java", 1);
	}

	private static Throwable withTrace(Throwable t, StackTraceElement... frames) {
		t.setStackTrace(frames);
		return t;
	}

	@Test
	public void stackVisibilityNeedsTwoFrames() {
		Throwable twice = withTrace(new NullPointerException(), frame("a.B", "c"), frame(MODEL, "setStackVisibility"),
				frame(MODEL, "setStackVisibility"), frame("d.E", "f"), frame("g.H", "i"));
		StackTraceCompare found = RcpErrorUtils.isIgnoredException(twice);
		assertEquals("ModelServiceImpl.setStackVisibility()", found.getTitle());

		Throwable once = withTrace(new NullPointerException(), frame("a.B", "c"), frame(MODEL, "setStackVisibility"),
				frame(MODEL, "hideElement"), frame("d.E", "f"), frame("g.H", "i"));
		assertNull(RcpErrorUtils.isIgnoredException(once));
	}

	@Test
	public void methodRequestorEntriesInOrder() {
		StackTraceElement execute = frame("org.eclipse.e4.core.internal.di.MethodRequestor", "execute");
		StackTraceElement handle = frame("org.eclipse.e4.core.di.internal.extensions.EventObjectSupplier$DIEventHandler", "handleEvent");
		Throwable inOrder = withTrace(new IllegalStateException(), frame("a.B", "c"), execute, frame("d.E", "f"), handle, frame("g.H", "i"));
		assertEquals("MethodRequestor EventObjectSupplier$DIEventHandler", RcpErrorUtils.isIgnoredException(inOrder).getTitle());

		Throwable reversed = withTrace(new IllegalStateException(), frame("a.B", "c"), handle, frame("d.E", "f"), execute, frame("g.H", "i"));
		assertNull(RcpErrorUtils.isIgnoredException(reversed));
	}
}
