package hu.evdalin.adelemidhu.rmsc.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds the base path, the default headers and the RestTemplate shared by the API classes. Every
 * request goes out through invokeAPI with the default headers added.
 */
public class ApiClient {
	private static final Logger log = LogManager.getLogger(ApiClient.class);

	private HttpHeaders defaultHeaders = new HttpHeaders();

	private String basePath = "http://localhost:4790";

	private boolean debugging = false;

	private RestTemplate restTemplate;

	public ApiClient() {
		// Buffered, so that the debugging interceptor can read a response body and still pass it on.
		this.restTemplate = new RestTemplate(new BufferingClientHttpRequestFactory(new SimpleClientHttpRequestFactory()));
		addDefaultHeader("User-Agent", "Java-SDK");
	}

	public String getBasePath() {
		return basePath;
	}

	public ApiClient setBasePath(String basePath) {
		this.basePath = basePath;
		return this;
	}

	public boolean isDebugging() {
		return debugging;
	}

	/**
	 * When on, every request and response is logged with its headers and body.
	 */
	public ApiClient setDebugging(boolean debugging) {
		List<ClientHttpRequestInterceptor> currentInterceptors = this.restTemplate.getInterceptors();
		if (debugging) {
			if (currentInterceptors.stream().noneMatch(i -> i instanceof ApiClientHttpRequestInterceptor)) {
				currentInterceptors.add(new ApiClientHttpRequestInterceptor());
			}
		} else {
			currentInterceptors.removeIf(i -> i instanceof ApiClientHttpRequestInterceptor);
		}
		this.debugging = debugging;
		return this;
	}

	public ApiClient addDefaultHeader(String name, String value) {
		defaultHeaders.set(name, value);
		return this;
	}

	/**
	 * The format reaches the JSON mappers of the RestTemplate. Setting a format also turns off
	 * dates as timestamps, so java.time values go out as ISO strings.
	 */
	public ApiClient setDateFormat(DateFormat dateFormat) {
		for (HttpMessageConverter<?> converter : restTemplate.getMessageConverters()) {
			if (converter instanceof MappingJackson2HttpMessageConverter) {
				((MappingJackson2HttpMessageConverter) converter).getObjectMapper().setDateFormat(dateFormat);
			}
		}
		return this;
	}

	/**
	 * Invoke API by sending HTTP request with the given options.
	 *
	 * @param path The sub-path of the HTTP URL
	 * @param method The request method
	 * @param queryParams The query parameters
	 * @param body The request body object
	 * @param accept The request's Accept header
	 * @param contentType The request's Content-Type header
	 * @param returnType The return type into which to deserialize the response
	 * @return The response entity
	 * @throws RestClientException if the call fails or answers other than 2xx
	 */
	public <T> ResponseEntity<T> invokeAPI(String path, HttpMethod method, MultiValueMap<String, String> queryParams, Object body, MediaType accept, MediaType contentType, ParameterizedTypeReference<T> returnType) throws RestClientException {
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(basePath).path(path);
		if (queryParams != null) {
			builder.queryParams(queryParams);
		}

		RequestEntity.BodyBuilder requestBuilder = RequestEntity.method(method, builder.encode().build().toUri());
		requestBuilder.accept(accept);
		requestBuilder.contentType(contentType);
		defaultHeaders.forEach((name, values) -> requestBuilder.header(name, values.toArray(new String[0])));

		ResponseEntity<T> responseEntity = restTemplate.exchange(requestBuilder.body(body), returnType);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			return responseEntity;
		}
		// The default error handler throws for 4xx and 5xx; anything else non-2xx ends here.
		throw new RestClientException("API returned " + responseEntity.getStatusCode() + " and it wasn't handled by the RestTemplate error handler");
	}

	private class ApiClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
		@Override
		public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
			log.info("URI: " + request.getURI() + " HTTP Method: " + request.getMethod() + " Request Headers: " + request.getHeaders() + " Request Body: " + new String(body, StandardCharsets.UTF_8));
			ClientHttpResponse response = execution.execute(request, body);
			log.info("HTTP Status Code: " + response.getRawStatusCode() + " Response Headers: " + response.getHeaders() + " Response Body: " + StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8));
			return response;
		}
	}
}
