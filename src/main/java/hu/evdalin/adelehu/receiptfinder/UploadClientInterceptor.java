package hu.evdalin.adelehu.receiptfinder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Logs each upload request and the status of its response. The response body is left unread,
 * so the caller still gets it.
 */
public class UploadClientInterceptor implements ClientHttpRequestInterceptor {
    private static final org.apache.logging.log4j.Logger log = LogManager.getLogger(UploadClientInterceptor.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        log.info("Upload request: " + request.getMethod() + " " + request.getURI() + " " + new String(body, StandardCharsets.UTF_8));
        ClientHttpResponse response = execution.execute(request, body);
        log.info("Upload response: " + response.getRawStatusCode() + " " + response.getStatusText());
        return response;
    }
}
