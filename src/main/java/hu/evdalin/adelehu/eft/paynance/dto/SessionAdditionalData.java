package hu.evdalin.adelehu.eft.paynance.dto;

/** A Paynance session válaszban szereplő {@code additionalData} blokk. */
public class SessionAdditionalData {
    /**
     * All plain strings; fields absent from the JSON stay null.
     */
    public String store;
    public String authCode;
    public String tenderReference;
    public String terminalId;
    public String fundingSource;
    public String reason;
    public String result;
    public String errorCondition;
}
