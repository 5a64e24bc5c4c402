/*
 * Alignment choices; EFiscalValue returns the code at the constant's ordinal, so Center gives "1".
 */
package hu.evdalin.adelehu.service;

public enum BarcodeAlignments {
	Left,
	Center,
	Right;

	static String[] efiscal_vals = {"0","1","2"};

	public String EFiscalValue() {
		return efiscal_vals[BarcodeAlignments.valueOf(this.name()).ordinal()];
	}
}
