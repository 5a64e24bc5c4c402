package hu.evdalin.adelehu.eft.paynance.dto;

/** POST /merchant-token response (csak a minket érdeklő mezők) */
public class MerchantTokenResponse {
    /**
     * Any other fields in the response are ignored when parsing.
     */
    public String accessToken;
}
