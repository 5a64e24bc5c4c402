/*
 * Gson target for a session answer. Numbers and success are boxed types, so a field missing from
 * the JSON stays null and can be told apart from 0 or false.
 */
package hu.evdalin.adelehu.eft.paynance.dto;

/**
 * A Paynance session válasz általunk használt mezői.
 */
public class SessionResponse {
    public Boolean success;
    public Integer eventId;
    public String  message;

    public String  terminalId;
    public String  authorizationId;
    public String  primaryAccountNumberMasked;
    public String  applicationLabel;
    public String  transactionDateTime;
    public String  sessionId;
    public Long    tipAmount;
    public String  cashRegisterId;
    public String  currencyCode;
    public String  customerTrns;
    public String  merchantReference;
    public Long    amount;
    public String  pspReference;

    public SessionAdditionalData additionalData;
}
