/*
 * Wraps the Paynance REST endpoints for card sales, refunds, device search and session query or
 * abort. Every call goes through the same path: build an OkHttp request, attach a Bearer token
 * taken from the shared PaynanceTokenManager, then run it in execute. execute reads the whole body
 * as text and returns the status code and body without throwing on non-2xx codes. A 401 clears the
 * cached token so the next call logs in again. Gson turns the DTOs into JSON request bodies, and
 * parseSession turns a session response back into a SessionResponse.
 */
package hu.evdalin.adelehu.eft.paynance;

import com.google.gson.Gson;

import hu.evdalin.adelehu.eft.paynance.dto.DeviceSearchRequest;
import hu.evdalin.adelehu.eft.paynance.dto.RefundRequest;
import hu.evdalin.adelehu.eft.paynance.dto.SaleRequest;
import hu.evdalin.adelehu.eft.paynance.dto.SessionResponse;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paynance REST API kliens. Authentikált GET/POST/DELETE hívások.
 */
public class PaynanceClient {

    private static final Logger log = LoggerFactory.getLogger(PaynanceClient.class);
    /**
     * Content-Type for every POST body here, including the utf-8 charset.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final PaynanceTokenManager tokenManager;

    public PaynanceClient(String baseUrl,
                          OkHttpClient httpClient,
                          Gson gson,
                          PaynanceTokenManager tokenManager) {
        this.baseUrl = baseUrl;
        this.httpClient = httpClient;
        this.gson = gson;
        this.tokenManager = tokenManager;
    }

    /** POST /transactions/sale */
    public PaynanceHttpResponse sale(SaleRequest req) throws IOException {
        // The body is the Gson JSON of the request object's fields.
        return postAuthenticated("/transactions/sale", gson.toJson(req));
    }

    /** POST /transactions/refund */
    public PaynanceHttpResponse refund(RefundRequest req) throws IOException {
        return postAuthenticated("/transactions/refund", gson.toJson(req));
    }

    /** POST /devices/search */
    public PaynanceHttpResponse devicesSearch(DeviceSearchRequest req) throws IOException {
        return postAuthenticated("/devices/search", gson.toJson(req));
    }

    /** GET /sessions/{sessionId} */
    public PaynanceHttpResponse getSession(String sessionId) throws IOException {
        // sessionId is appended to the path as is, without encoding; the null builder makes
        // getAuthenticated use the parsed URL unchanged.
        return getAuthenticated("/sessions/" + sessionId, null);
    }

    /**
     * DELETE /sessions/{sessionId}?cashRegisterId=&lt;cashRegisterId&gt;
     */
    public PaynanceHttpResponse abortSession(String sessionId, String cashRegisterId) throws IOException {
        // HttpUrl.parse returns null for a malformed or non-http(s) URL, and that case is turned
        // into an IOException so callers handle only one exception type.
        HttpUrl url = HttpUrl.parse(baseUrl + "/sessions/" + sessionId);
        if (url == null) {
            throw new IOException("Érvénytelen Paynance base URL: " + baseUrl);
        }
        // addQueryParameter percent-encodes cashRegisterId, so any characters in it stay inside
        // the query value.
        HttpUrl finalUrl = url.newBuilder()
                .addQueryParameter("cashRegisterId", cashRegisterId)
                .build();

        Request request = new Request.Builder()
                .url(finalUrl)
                .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                .delete()
                .build();
        return execute(request);
    }

    /** Egy Paynance sessionhöz tartozó válasz parse-olása. */
    public SessionResponse parseSession(String body) {
        // Gson returns null for an empty body and ignores JSON keys that SessionResponse has no
        // field for.
        return gson.fromJson(body, SessionResponse.class);
    }

    private PaynanceHttpResponse postAuthenticated(String path, String jsonBody) throws IOException {
        // Unlike the GET and DELETE paths, a malformed URL string here makes OkHttp throw
        // IllegalArgumentException instead of IOException.
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                .post(RequestBody.create(jsonBody, JSON))
                .build();
        return execute(request);
    }

    private PaynanceHttpResponse getAuthenticated(String path, HttpUrl.Builder queryBuilder) throws IOException {
        HttpUrl url = HttpUrl.parse(baseUrl + path);
        if (url == null) {
            throw new IOException("Érvénytelen Paynance base URL: " + baseUrl);
        }
        Request request = new Request.Builder()
                .url(queryBuilder != null ? queryBuilder.build() : url)
                .header("Authorization", "Bearer " + tokenManager.getAccessToken())
                .get()
                .build();
        return execute(request);
    }

    private PaynanceHttpResponse execute(Request request) throws IOException {
        log.debug("Paynance kérés: {} {}", request.method(), request.url());
        // The call is synchronous, and try-with-resources closes the response and its connection
        // on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody respBody = response.body();
            // The body is read fully into memory; a missing body becomes the empty string.
            String text = respBody != null ? respBody.string() : "";
            if (log.isDebugEnabled()) {
                log.debug("Paynance válasz: HTTP {} body={}", response.code(), text);
            }
            // The request is not repeated: the 401 is still returned to the caller, and only the
            // next getAccessToken call fetches a fresh token.
            if (response.code() == 401) {
                // Token érvénytelen lehet - következő kérésnél frissüljön
                tokenManager.invalidate();
            }
            // Non-2xx codes come back as data, so callers must check the code themselves.
            return new PaynanceHttpResponse(response.code(), text);
        }
    }
}
