package hu.evdalin.adelehu.service;

public enum BarcodeTypes {
	UPCA,
	UPCE,
	EAN13,
	EAN8,
	CODE39,
	ITF,
	CODABAR,
	CODE93,
	CODE128;

	/**
	 * The device's one-digit barcode type, indexed by ordinal; 7 (CODE93) takes full ASCII data.
	 */
	static String[] efiscal_vals = {"0","1","2","3","4","5","6","7","8"};

	public String EFiscalValue() {
		return efiscal_vals[BarcodeTypes.valueOf(this.name()).ordinal()];
	}
}
