/*
 * Carries a VAT rate together with a value in public fields.
 */
package hu.evdalin.adelehu.db;

public class SQLDocItemsSummaryByVatRate {
    public int VatRate;
    public double Value;
}
