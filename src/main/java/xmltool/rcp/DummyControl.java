package xmltool.rcp;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A Label subclass that adds no behaviour of its own.
 */
public class DummyControl extends Label {

	public DummyControl(Composite composite, int style) {
		super(composite, style);
	}

	@Override
	protected void checkSubclass() {
		// SWT refuses subclasses of its widgets unless this check is turned off.
	}

}
