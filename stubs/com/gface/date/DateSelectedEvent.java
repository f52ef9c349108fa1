package com.gface.date;

import java.util.Date;
import java.util.EventObject;

/**
 * Stand-in for the third-party GFace SWT date picker, which no registry serves: the day picked in
 * the calendar, at midnight.
 */
public class DateSelectedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public Date date;

	public DateSelectedEvent(Object source, Date date) {
		super(source);
		this.date = date;
	}
}
