/*
 * Pairs the primary and secundary routing kinds with codes 39 and 40.
 */
package br.com.melrodex.papaleguas.billing.billingcore.type;

public enum RoutingType {
	primary(39),
	secundary(40);
	
	private final int value;
	
	private RoutingType(int value) {
		this.value = value;
	}
	
	public int value() {
		return value;
	}
}
