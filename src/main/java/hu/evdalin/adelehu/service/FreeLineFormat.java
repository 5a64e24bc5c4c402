package hu.evdalin.adelehu.service;

/**
 *  Megadja, hogy milyen grafikus változatban legyen nyomtatva a sor.
 */
public enum FreeLineFormat { None, Bold, DoubleWidth, DoubleHeigt, DoubleWidthHeight;

    /**
     * Indexed by ordinal. The codes are not consecutive: DoubleHeigt is "4" and DoubleWidthHeight
     * is "7".
     */
    static String[] fiscal_vals = new String[] {"0", "1", "2", "4", "7"};

    public String EFiscalVals()  {
        return fiscal_vals[FreeLineFormat.valueOf(this.name()).ordinal()];
    }
}
