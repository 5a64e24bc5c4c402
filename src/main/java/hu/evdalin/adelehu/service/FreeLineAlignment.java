/*
 * Maps each alignment by ordinal to a printer code string from "0" to "3".
 */
package hu.evdalin.adelehu.service;

public enum FreeLineAlignment { LeftAligned, CenterAligned, RightAligned, LineFill;

    static String[] fiscal_vals = new String[] {"0", "1", "2", "3"};

    public String EFiscalVals()  {
        return fiscal_vals[FreeLineAlignment.valueOf(this.name()).ordinal()];
    }
}
