/*
 * Enumerates cache key names, each holding its own text, and builds composite row keys by joining
 * arguments with the SEPARATOR constant's pipe character.
 */
package br.com.melrodex.papaleguas.billing.billingcore.type;

public enum Cache {
	SEPARATOR("|"),
	CENTER_COLLECT("CENTER_COLLECT"),
	MCDU("MCDU"),
	PRIMARY_ROUTING("PRIMARY_ROUTING"),
	SECONDARY_ROUTING("SECONDARY_ROUTING"),
	PREFIX("PREFIX"),
	MATRIX("MATRIX"),
	MATRIX_ID("MATRIX_ID"),
	AREA_GROUP("AREA_GROUP"),
	HOLIDAY("HOLIDAY"),
	LOCALITY("LOCALITY"),
	DAY_WEEK("DAY_WEEK"),
	HOUR_DAY_DETAIL("HOUR_DAY_DETAIL"),
	FEE("FEE"),
	CALCULATE("CALCULATE"),
	LOCALITY_TAX_VALIDITY("LOCALITY_TAX_VALIDITY"),
	CONTRACT_BILLING_DETAIL("CONTRACT_BILLING_DETAIL"),
	DEFAULT_CONTRACT("DEFAULT_CONTRACT"),
	COUNTRY_GROUP("COUNTRY_GROUP"),
	RESOURCE_CONTRACT("RESOURCE_CONTRACT")
	;
	
	private final static int ZERO = 0;
	private final static int ONE = 1;
	
	private String value;
	
	private Cache(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Appends each argument's toString plus "|" and then cuts the final character, so
	 * buildRowKey("FEE", 7) gives "FEE|7"; a null argument throws NullPointerException, and no
	 * arguments makes substring(0, -1) throw.
	 */
	public static String buildRowKey(Object ...args) {
		StringBuffer result = new StringBuffer();
		
		for (Object arg : args) 
			result.append(arg.toString().concat(Cache.SEPARATOR.getValue()));
		
		return result.toString().substring(ZERO, result.length() - ONE);
	}
}
