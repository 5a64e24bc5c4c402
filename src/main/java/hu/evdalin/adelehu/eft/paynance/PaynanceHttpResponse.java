package hu.evdalin.adelehu.eft.paynance;

/**
 * A Paynance válasz: HTTP státusz és a teljes body szöveg.
 */
public class PaynanceHttpResponse {

    public final int code;
    public final String body;

    public PaynanceHttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code <= 299;
    }
}
