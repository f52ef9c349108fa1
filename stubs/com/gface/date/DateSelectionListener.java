package com.gface.date;

/**
 * Stand-in for the third-party GFace SWT date picker, which no registry serves: told when a day is
 * picked in the calendar of a DatePickerCombo.
 */
public interface DateSelectionListener {

	void dateSelected(DateSelectedEvent event);
}
