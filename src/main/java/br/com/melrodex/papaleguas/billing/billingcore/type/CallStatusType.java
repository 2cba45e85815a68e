/*
 * Lists call processing outcomes with numeric codes: ok is 1 and each error kind has its own
 * negative code.
 */
package br.com.melrodex.papaleguas.billing.billingcore.type;

public enum CallStatusType {
	ok(1), 
	prefix_error(-8), 
	matrix_error(-9), 
	service_error(-11), 
	hour_error(-13), 
	calculate_group_error(-14), 
	calculate_error(-15);

	private final int value;
	
	public int value() {
		return value;
	}

	private CallStatusType(int value) {
		this.value = value;
	}
}
