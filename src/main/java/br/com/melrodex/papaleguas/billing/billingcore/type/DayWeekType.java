/*
 * Holds the day-of-week code 8 used for holidays.
 */
package br.com.melrodex.papaleguas.billing.billingcore.type;

public enum DayWeekType {
	holiday(8);
	
	private int value;
	
	private DayWeekType(int value) {
		this.value = value;
	}
	
	public int value() {
		return value;
	}
}
