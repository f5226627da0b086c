/*
 * Names the four ticket kinds, each with a stable id and a value label, and parses amount text
 * strictly for them.
 */
package com.daltedex.ticket;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public enum TicketType {
	VERIFY("verify", ""), CURRENCY("currency", "amount"), FUTURE("future", "goods"), FREE("free", "value");
	private static final Pattern DECIMAL = Pattern.compile("[0-9]+(?:\\.[0-9]+)?");
	private final String id, valueLabel; TicketType(String id, String valueLabel) {this.id = id; this.valueLabel = valueLabel;}
	/**
	 * Verify and future tickets come out of a wallet one at a time unless a count is typed.
	 */
	public String id() {return id;} public String valueLabel() {return valueLabel;} public boolean defaultsToSingleWithdrawal() {return this == VERIFY || this == FUTURE;}
	public static TicketType fromId(String id) {for (var type : values()) if (type.id.equals(id)) return type; throw new IllegalArgumentException("Invalid ticket type");}
	/**
	 * Accepts only unsigned digits with an optional fraction, up to 4096 characters, and no zero
	 * value, so "0.0" and "-1" both throw.
	 */
	public static BigDecimal amount(String text) {if (text.length() > 4096 || !DECIMAL.matcher(text).matches()) throw new IllegalArgumentException("Invalid ticket amount"); var amount = new BigDecimal(text); if (amount.signum() <= 0) throw new IllegalArgumentException("Ticket amount must be positive"); return amount;}
}
