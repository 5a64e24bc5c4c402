/*
 * Builds the RestTemplate bean used to upload receipts. It uses an Apache HttpClient with a
 * default SSL context, and it adds UploadClientInterceptor when communication logging is on.
 */
package hu.evdalin.adelehu.receiptfinder;

import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class UploadClientConfig {
    private static final org.apache.logging.log4j.Logger log = LogManager.getLogger(UploadClientConfig.class);
    /**
     * Defaults to true, so the interceptor is added unless ReceiptFinder.LogCommunication is set
     * to false.
     */
    @Value("${ReceiptFinder.LogCommunication:true}") boolean logCommunication;

    /**
     * The method name is the bean name, which matches the ReceiptRestTemplate field injected in
     * UploadClientService.
     */
    @Bean public RestTemplate ReceiptRestTemplate() {
        try {
            // default trust store and hostname verification
            SSLContext sslContext = SSLContextBuilder.create().
                    build();
            CloseableHttpClient httpClient = HttpClients.custom().
                    setSslcontext(sslContext).
                    build();

            RestTemplate rest = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
            if (logCommunication) {
                List<ClientHttpRequestInterceptor> interceptorlist = rest.getInterceptors();
                // Interceptors run around every request made through this template.
                interceptorlist.add(new UploadClientInterceptor());
                rest.setInterceptors(interceptorlist);
            }
            return rest;
        }
        catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }
}
