/*
 * Caches the Paynance access token and fetches a new one only when the cached one is missing or
 * past its local deadline. getAccessToken and invalidate share the instance lock, so a refresh,
 * which runs inside that lock, makes other callers wait and then reuse the new token. Login posts
 * MerchantId and Password as JSON to /merchant-token with no Authorization header. A failed or
 * empty answer throws IOException and leaves the old state, so the next call tries again.
 */
package hu.evdalin.adelehu.eft.paynance;

import com.google.gson.Gson;

import hu.evdalin.adelehu.eft.paynance.dto.MerchantTokenRequest;
import hu.evdalin.adelehu.eft.paynance.dto.MerchantTokenResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paynance token menedzser.
 *
 * A Paynance {@code /merchant-token} endpoint JSON body-val MerchantId + Password
 * párost kér, és egy {@code accessToken}-t ad vissza. Ezt a tokent kell minden
 * további hívásnál Bearer headerként elküldeni. 55 percig cacheljük és frissítjük,
 * ha lejárt.
 */
public class PaynanceTokenManager {

    private static final Logger log = LoggerFactory.getLogger(PaynanceTokenManager.class);
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** 55 perc után a tokent frissítjük. */
    private static final long TOKEN_LIFETIME_MS = 55L * 60L * 1000L;

    private final String baseUrl;
    private final String merchantId;
    private final String password;
    private final OkHttpClient httpClient;
    private final Gson gson;

    private String accessToken;
    /**
     * Epoch milliseconds after which the token counts as expired; 0 forces a refresh.
     */
    private long expiresAtMs;

    public PaynanceTokenManager(String baseUrl,
                                String merchantId,
                                String password,
                                OkHttpClient httpClient,
                                Gson gson) {
        this.baseUrl = baseUrl;
        this.merchantId = merchantId;
        this.password = password;
        this.httpClient = httpClient;
        this.gson = gson;
    }

    /**
     * Holding the lock during the network call means two threads that find the token expired cause
     * one login, not two.
     */
    public synchronized String getAccessToken() throws IOException {
        if (accessToken != null && System.currentTimeMillis() < expiresAtMs) {
            return accessToken;
        }
        refresh();
        return accessToken;
    }

    public synchronized void invalidate() {
        this.accessToken = null;
        this.expiresAtMs = 0L;
    }

    private void refresh() throws IOException {
        // Checked before any network call, so missing credentials fail fast on every
        // getAccessToken call until they are configured.
        if (merchantId == null || merchantId.isEmpty() || password == null || password.isEmpty()) {
            throw new IOException("Paynance.MerchantId / Paynance.Password nincs konfigurálva");
        }

        String body = gson.toJson(new MerchantTokenRequest(merchantId, password));
        Request request = new Request.Builder()
                .url(baseUrl + "/merchant-token")
                .post(RequestBody.create(body, JSON))
                .build();

        log.info("Paynance access token lekérése: {}", baseUrl);
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String respBody = responseBody != null ? responseBody.string() : "";
            // The error body is logged but left out of the exception message; the cached token
            // fields stay unchanged.
            if (!response.isSuccessful()) {
                log.error("Paynance token lekérés sikertelen: HTTP {} - {}", response.code(), respBody);
                throw new IOException("Paynance /merchant-token sikertelen: HTTP " + response.code());
            }
            // Gson yields null for an empty body, which the check below also catches.
            MerchantTokenResponse parsed = gson.fromJson(respBody, MerchantTokenResponse.class);
            if (parsed == null || parsed.accessToken == null || parsed.accessToken.isEmpty()) {
                throw new IOException("Paynance /merchant-token nem adott vissza accessToken-t");
            }
            this.accessToken = parsed.accessToken;
            // The deadline is counted from when the answer is processed: 55 × 60 × 1000 =
            // 3,300,000 ms, so a token fetched at 12:00:00 is reused until 12:55:00.
            this.expiresAtMs = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
            log.info("Paynance access token sikeresen lekérve (érvényes ~{} percig)", TOKEN_LIFETIME_MS / 60000L);
        }
    }
}
