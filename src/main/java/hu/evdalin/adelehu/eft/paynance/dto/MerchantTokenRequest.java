/*
 * Login body for /merchant-token; the no-argument constructor lets JSON libraries create empty
 * instances.
 */
package hu.evdalin.adelehu.eft.paynance.dto;

/** POST /merchant-token request body */
public class MerchantTokenRequest {
    public String merchantId;
    public String password;

    public MerchantTokenRequest() {}

    public MerchantTokenRequest(String merchantId, String password) {
        this.merchantId = merchantId;
        this.password = password;
    }
}
