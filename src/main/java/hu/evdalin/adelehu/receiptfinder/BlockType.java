/*
 * Receipt categories; Jackson writes each by its constant name, e.g. "REFUND", in block_type.
 */
package hu.evdalin.adelehu.receiptfinder;

public enum BlockType {
    RECEIPT,
    INVOICE,
    REFUND,
    EMPTIES,
    VOID,
    NONFISCAL,
    PAYIN,
    PAYOUT,
    DAYOPENING,
    ORDER,
    FUELCARD,
    FUELCARDVOID,
    HEALTHCARD,
    HEALTHCARDVOID,
    CASHREPORT,
    CLOSURE;
}
