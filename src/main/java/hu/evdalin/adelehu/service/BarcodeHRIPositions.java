/*
 * Barcode text positions; EFiscalValue indexes fiscal_vals by ordinal, so BothPlaces gives "3".
 */
package hu.evdalin.adelehu.service;

public enum BarcodeHRIPositions {
	None,
	Above,
	Below,
	BothPlaces;

	static String[] fiscal_vals = {"0","1","2","3"};

	public String EFiscalValue() {
		return fiscal_vals[BarcodeHRIPositions.valueOf(this.name()).ordinal()];
	}
}
