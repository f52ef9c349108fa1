package com.gface.date;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Stand-in for the third-party GFace SWT date picker, which no registry serves: the drop-down
 * calendar of a DatePickerCombo, built from SWT's own DateTime (SWT.CALENDAR) in a popup shell, with
 * buttons for the previous/next year and month and for today. A click on another day of the shown
 * month, a double click or Enter picks that day; the popup closes when it loses focus or on Escape.
 */
public class DatePicker {

	private final DatePickerCombo combo;
	private String textToday = "Today";
	private String textPrevMonth = "";
	private String textPrevYear = "";
	private String textNextMonth = "";
	private String textNextYear = "";
	private Shell shell = null;
	private DateTime calendar = null;
	private Listener outsideClick = null;
	// day shown before the last selection event
	private int shownYear;
	private int shownMonth;
	private int shownDay;

	DatePicker(DatePickerCombo combo) {
		this.combo = combo;
	}

	/**
	 * Label of the today button and tooltips of the navigation buttons.
	 */
	public void setTexts(String today, String prevMonth, String prevYear, String nextMonth, String nextYear) {
		textToday = today;
		textPrevMonth = prevMonth;
		textPrevYear = prevYear;
		textNextMonth = nextMonth;
		textNextYear = nextYear;
	}

	boolean isOpen() {
		return shell != null && !shell.isDisposed();
	}

	void close() {
		if (outsideClick != null) {
			combo.getDisplay().removeFilter(SWT.MouseDown, outsideClick);
			outsideClick = null;
		}
		if (isOpen()) {
			shell.dispose();
		}
		shell = null;
		calendar = null;
	}

	/**
	 * Opens the calendar on the given day below (or above) the given display rectangle.
	 */
	void open(Calendar start, Rectangle below) {
		close();
		shell = new Shell(combo.getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		shell.setLayout(layout);

		calendar = new DateTime(shell, SWT.CALENDAR);
		showDay(start);

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout buttonLayout = new GridLayout(5, false);
		buttonLayout.marginWidth = 0;
		buttonLayout.marginHeight = 0;
		buttons.setLayout(buttonLayout);
		addNavigationButton(buttons, "<<", textPrevYear, Calendar.YEAR, -1);
		addNavigationButton(buttons, "<", textPrevMonth, Calendar.MONTH, -1);
		Button today = new Button(buttons, SWT.PUSH);
		today.setText(textToday);
		today.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		today.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				pick(new GregorianCalendar());
			}
		});
		addNavigationButton(buttons, ">", textNextMonth, Calendar.MONTH, 1);
		addNavigationButton(buttons, ">>", textNextYear, Calendar.YEAR, 1);

		calendar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// month changes (by the calendar's own arrows or by showDay, reported later) also come
				// as selections: only another day of the month already shown counts as a pick
				boolean otherDay = calendar.getYear() == shownYear && calendar.getMonth() == shownMonth && calendar.getDay() != shownDay;
				rememberShownDay();
				if (otherDay) {
					pick(getCalendarDay());
				}
			}
		});
		calendar.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				pick(getCalendarDay());
			}
		});
		calendar.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = false;
					close();
					combo.setFocus();
				}
			}
		});
		// the popup closes on a click anywhere else but on the arrow button, which closes it itself
		shell.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event) {
				if (!combo.isArrowUnderCursor()) {
					closeLater();
				}
			}
		});
		outsideClick = new Listener() {
			public void handleEvent(Event event) {
				Widget widget = event.widget;
				if (widget instanceof Control && ((Control) widget).getShell() != shell && !combo.isArrowUnderCursor()) {
					closeLater();
				}
			}
		};
		combo.getDisplay().addFilter(SWT.MouseDown, outsideClick);

		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = combo.getMonitor().getClientArea();
		int x = Math.max(area.x, Math.min(below.x, area.x + area.width - size.x));
		int y = below.y + below.height;
		if (y + size.y > area.y + area.height) {
			y = below.y - size.y;
		}
		shell.setBounds(x, y, size.x, size.y);
		shell.open();
		calendar.setFocus();
	}

	private void addNavigationButton(Composite parent, String label, String toolTip, final int field, final int amount) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.setToolTipText(toolTip);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Calendar day = getCalendarDay();
				day.add(field, amount);
				showDay(day);
			}
		});
	}

	private void closeLater() {
		combo.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (isOpen()) {
					close();
					combo.popupClosed();
				}
			}
		});
	}

	private void showDay(Calendar day) {
		calendar.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		rememberShownDay();
	}

	private void rememberShownDay() {
		shownYear = calendar.getYear();
		shownMonth = calendar.getMonth();
		shownDay = calendar.getDay();
	}

	private Calendar getCalendarDay() {
		return new GregorianCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay());
	}

	private void pick(Calendar day) {
		Calendar midnight = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		close();
		combo.datePicked(midnight.getTime());
	}
}
