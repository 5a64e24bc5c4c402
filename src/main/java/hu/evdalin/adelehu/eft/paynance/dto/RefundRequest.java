/*
 * Refund body; amount is a primitive long, so an unset amount is sent as 0.
 */
package hu.evdalin.adelehu.eft.paynance.dto;

/** POST /transactions/refund */
public class RefundRequest {
    public String sessionId;
    public String terminalId;
    public String cashRegisterId;
    public String parentSessionId;
    public long   amount;
    public String currencyCode;
    public String merchantReference;
    public String customerTrns;
}
