package com.gface.date;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Stand-in for the third-party GFace SWT date picker, which no registry serves: a text field showing
 * the date in the set DateFormat (typing stays possible) and an arrow button that drops down a
 * DatePicker calendar. Focus, mouse, key and modify events of the inner controls are sent on with
 * the combo itself as source, as for SWT's CCombo. The picker style bits are not interpreted.
 */
public class DatePickerCombo extends Composite {

	private static final int[] FORWARDED_EVENTS = { SWT.KeyDown, SWT.KeyUp, SWT.MouseDown, SWT.MouseUp,
			SWT.MouseDoubleClick, SWT.MouseMove, SWT.MouseEnter, SWT.MouseExit, SWT.MouseHover };

	private final Text text;
	private final Button arrow;
	private final DatePicker datePicker;
	private final ArrayList<DateSelectionListener> dateSelectionListeners = new ArrayList<DateSelectionListener>();
	private DateFormat dateFormat = DateFormat.getDateInstance();
	// true between the combo's FocusIn and FocusOut, however focus moves inside it and its popup
	private boolean hasFocus = false;

	public DatePickerCombo(Composite parent, int style, int datePickerStyle) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		text = new Text(this, SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		arrow.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		datePicker = new DatePicker(this);

		arrow.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (datePicker.isOpen()) {
					datePicker.close();
					text.setFocus();
				} else {
					datePicker.open(getShownDay(), getDisplay().map(getParent(), null, getBounds()));
				}
			}
		});

		Listener forward = new Listener() {
			public void handleEvent(Event event) {
				forwardEvent(event);
			}
		};
		for (int type : FORWARDED_EVENTS) {
			text.addListener(type, forward);
		}
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				notifyListeners(SWT.Modify, new Event());
			}
		});

		Listener focus = new Listener() {
			public void handleEvent(Event event) {
				if (event.type == SWT.FocusIn) {
					if (!hasFocus) {
						hasFocus = true;
						notifyListeners(SWT.FocusIn, new Event());
					}
				} else {
					// decided once the focus has landed, so moves to the arrow or popup stay inside
					getDisplay().asyncExec(new Runnable() {
						public void run() {
							checkFocusLost();
						}
					});
				}
			}
		};
		text.addListener(SWT.FocusIn, focus);
		text.addListener(SWT.FocusOut, focus);
		arrow.addListener(SWT.FocusIn, focus);
		arrow.addListener(SWT.FocusOut, focus);

		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				datePicker.close();
			}
		});
	}

	public void addDateSelectionListener(DateSelectionListener listener) {
		checkWidget();
		dateSelectionListeners.add(listener);
	}

	public void addModifyListener(final ModifyListener listener) {
		checkWidget();
		addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				listener.modifyText(new ModifyEvent(event));
			}
		});
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Shows the date in the text field; date selection listeners are not told.
	 */
	public void setDate(Date date) {
		checkWidget();
		text.setText(date == null ? "" : dateFormat.format(date));
	}

	public String getText() {
		checkWidget();
		return text.getText();
	}

	public Point getSelection() {
		checkWidget();
		return text.getSelection();
	}

	@Override
	public boolean setFocus() {
		checkWidget();
		return text.setFocus();
	}

	@Override
	public boolean isFocusControl() {
		checkWidget();
		return text.isFocusControl() || arrow.isFocusControl();
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		arrow.setEnabled(enabled);
		if (!enabled) {
			datePicker.close();
		}
	}

	/**
	 * Called by the popup when a day is picked: shows it, then tells the date selection listeners.
	 */
	void datePicked(Date date) {
		if (isDisposed()) {
			return;
		}
		text.setText(dateFormat.format(date));
		// a modify listener may have rebuilt the pane around this combo
		if (isDisposed()) {
			return;
		}
		DateSelectedEvent event = new DateSelectedEvent(this, date);
		for (DateSelectionListener listener : new ArrayList<DateSelectionListener>(dateSelectionListeners)) {
			listener.dateSelected(event);
		}
		if (!isDisposed()) {
			text.setFocus();
		}
	}

	void popupClosed() {
		checkFocusLost();
	}

	boolean isArrowUnderCursor() {
		return !isDisposed() && getDisplay().getCursorControl() == arrow;
	}

	private void checkFocusLost() {
		if (isDisposed() || !hasFocus || isFocusControl() || datePicker.isOpen()) {
			return;
		}
		hasFocus = false;
		notifyListeners(SWT.FocusOut, new Event());
	}

	/**
	 * The day the calendar opens on: the typed date if it parses, else today.
	 */
	private Calendar getShownDay() {
		Calendar day = new GregorianCalendar();
		ParsePosition position = new ParsePosition(0);
		Date date = dateFormat.parse(text.getText(), position);
		if (date != null) {
			day.setTime(date);
		}
		return day;
	}

	private void forwardEvent(Event event) {
		Event copy = new Event();
		copy.time = event.time;
		copy.stateMask = event.stateMask;
		copy.doit = event.doit;
		if (event.type == SWT.KeyDown || event.type == SWT.KeyUp) {
			copy.character = event.character;
			copy.keyCode = event.keyCode;
			copy.keyLocation = event.keyLocation;
		} else {
			Rectangle bounds = text.getBounds();
			copy.button = event.button;
			copy.count = event.count;
			copy.x = event.x + bounds.x;
			copy.y = event.y + bounds.y;
		}
		notifyListeners(event.type, copy);
		event.doit = copy.doit;
	}
}
