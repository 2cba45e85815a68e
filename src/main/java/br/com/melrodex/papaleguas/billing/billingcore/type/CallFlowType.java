/*
 * Maps call flow codes 1 to 4 to description texts; the four description-only constants keep value
 * 0, so code lookup never returns them.
 */
package br.com.melrodex.papaleguas.billing.billingcore.type;

public enum CallFlowType {
	entry(1,"ENTRADA"),
	exit(2,"SAIDA"),
	internal(3,"INTERNA"),
	transit(4,"TRANSITO"),
	
	entryDescription("ENTRADA"),
	exitDescription("SAIDA"),
	internalDescription("INTERNA"),
	transitDescription("TRANSITO")
	;

	private int value;
	private String description;
	
	private CallFlowType(int value) {
		this.value = value;
	}
	
	private CallFlowType(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	private CallFlowType(String description) {
		this.description = description;
	}
	
	public int value() {
		return value;
	}
	
	public String description() {
		return description;
	}
	
	public static String getDescriptionByValue(int value) {
		for (CallFlowType callFlowType : CallFlowType.values()) {
			// The zero check skips description-only constants, so getDescriptionByValue(2) returns
			// "SAIDA", while codes such as 0 or 5 fall through to the empty string.
			if(callFlowType.value != 0 && callFlowType.value == value) {
				return callFlowType.description;
			}
		}
		return "";
	}
	
}
