/*
 * Steps a search time forward or back from one Ov in jumps of TIME_OFFSET minutes, counted by
 * offsetCount. The adjusted-time getters take the clock part after the first space of the
 * departure or arrival string, parse it as hours:minutes:seconds, and add TIME_OFFSET times
 * offsetCount minutes. They then format the result with two-digit fields.
 */
package com.Beltemex.model;

import android.util.Log;

import java.util.Calendar;

public class SummaryCursor {

	/**
	 * This is a public static field that is not final, so assigning it changes the step size for
	 * every cursor.
	 */
	public static int TIME_OFFSET = 20; // jump 20 minutes per step
	public static int MIN_TIME_OFFSET = 5;
	private int offsetCount = 0;
	private Ov ov;
	private int ovArrayLength = 0;

	public SummaryCursor(Ov ov, int ovArraySize) {
		setOv(ov);
		setOvArrayLength(ovArraySize);
	}
	
	public static long secondsBetweenCalendars(Calendar cal1, Calendar cal2) {
		// The result is positive when cal1 is later; integer division drops leftover milliseconds
		// toward zero.
		return (cal1.getTimeInMillis() - cal2.getTimeInMillis()) / 1000;
	}
	
	public static Calendar toCalendar(String time) {
		String[] timeSplit = time.split(":");
		String hours = timeSplit[0];
		String minutes = timeSplit[1];
		String seconds = timeSplit[2];
		
		Calendar cal = Calendar.getInstance();
		// clear resets every field first, so only the parsed time of day is set. The input needs
		// at least three colon-separated numbers.
		cal.clear();
		cal.set(Calendar.SECOND, Integer.parseInt(seconds));
		cal.set(Calendar.MINUTE, Integer.parseInt(minutes));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
		return cal;
	}
	
	public static String addLeadingZeros(String target, int number) {
		if (target.length() < number) { // should add some zeros before
			int length = target.length();
			for (int i = 0; i < number - length; i++) {
				target = "0" + target;
			}
			return target;
		} else {
			return target;
		}
	}
	
	public static String addLeadingZeros(int target, int number) {
		String result = target + "";
		int length = result.length();
		if (length < number) {
			for (int i = 0; i < number - length; i++) {
				result = "0" + result;
			}
			return result;
		} else {
			return result;
		}
	}
	
	public static String calendarToString(Calendar cal) {
		return 
				addLeadingZeros(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ addLeadingZeros(cal.get(Calendar.MINUTE), 2) + ":"
				+ addLeadingZeros(cal.get(Calendar.SECOND), 2);
	}
	
	public String getAdjustedTime() {
		String start = ov.getDeparturetime().split(" ")[1];
		Calendar cal = toCalendar(start);
		// A negative offsetCount moves earlier. For example, "x 23:50:00" with offsetCount 1 gives
		// "00:10:00", since only the time of day is formatted.
		cal.add(Calendar.MINUTE, TIME_OFFSET * offsetCount);
		return calendarToString(cal);
	}
	
	public String getAdjustedTimeBack() {
		String start = ov.getArrivaltime().split(" ")[1];
		Calendar cal = toCalendar(start);
		cal.add(Calendar.MINUTE, TIME_OFFSET * offsetCount);
		return calendarToString(cal);
	}

	public int getOffsetCount() {
		return offsetCount;
	}

	public void setOffsetCount(int offsetCount) {
		this.offsetCount = offsetCount;
	}

	public void increaseOffsetCount() {
		Log.v("9292ov", "Increasing cursor from " + offsetCount
				+ " to " + (offsetCount + 1));
		this.offsetCount++;
	}

	public void decreaseOffsetCount() {
		Log.v("9292ov", "Decreasing cursor from " + offsetCount + " to "
				+ (offsetCount - 1));
		this.offsetCount--;
	}

	public Ov getOv() {
		return ov;
	}

	public void setOv(Ov ov) {
		this.ov = ov;
	}

	public int getOvArrayLength() {
		return ovArrayLength;
	}

	public void setOvArrayLength(int ovArrayLength) {
		this.ovArrayLength = ovArrayLength;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null) {
			// Two cursors are equal when neither holds an Ov or their Ov objects are equal;
			// offsetCount and ovArrayLength are ignored.
			if (o instanceof SummaryCursor) {
				SummaryCursor cursor = (SummaryCursor) o;
				if (cursor.getOv() == null && this.getOv() == null) {
					return true;
				}
				if (cursor.getOv() != null && cursor.getOv().equals(this.getOv())) {
					return true;
				}
			}
		}
		return false;
	}

}
