/*
 * Payment kinds, each mapped by position to a fiscal start value string.
 */
package hu.evdalin.adelehu.service;

public enum PaymentType {
	Cash,
	Bankcard,
	Other,
	ForeignCurrency,
	Change,
	Rounding,
	Voucher,
	Carried,
	Received,
	HealthCard;
	static String[] fiscal_start_vals= {"0", "1", "2", "4", "0", "3", "2", "8", "9", "7"};
	public String FiscalStartValues() {
		// valueOf(this.name()) resolves to this same constant, so the lookup is by this constant's
		// ordinal; the array must keep one entry per constant in declaration order. For example,
		// Voucher, with ordinal 6, gives "2", the same value as Other.
		return fiscal_start_vals[valueOf(this.name()).ordinal()];
	}
}
