/*
 * Sale body; amount and tipAmount are primitives, so unset values are sent as 0.
 */
package hu.evdalin.adelehu.eft.paynance.dto;

/** POST /transactions/sale */
public class SaleRequest {
    public String sessionId;
    public String sourceCode;
    public String terminalId;
    public String cashRegisterId;
    public long   amount;
    public String currencyCode;
    public String merchantReference;
    public String customerTrns;
    public int    tipAmount;
}
