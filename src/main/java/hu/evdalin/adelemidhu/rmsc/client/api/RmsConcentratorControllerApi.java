package hu.evdalin.adelemidhu.rmsc.client.api;

import hu.evdalin.adelemidhu.rmsc.client.ApiClient;
import hu.evdalin.adelemidhu.rmsc.client.model.Closure;
import hu.evdalin.adelemidhu.rmsc.client.model.ErrorList;
import hu.evdalin.adelemidhu.rmsc.client.model.OrderData;

import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

/**
 * The four operations of the RMS concentrator. Each posts its body as JSON to the base path plus
 * one of the paths below, with the checkout as a query parameter.
 */
public class RmsConcentratorControllerApi {
	/**
	 * The paths and the query parameter name, kept in one place. The RMS stand-in serves the same.
	 */
	public static final String PATH_ORDER = "/order";
	public static final String PATH_ORDER_MODIFY = "/orderModify";
	public static final String PATH_ORDER_DELETE = "/orderDelete";
	public static final String PATH_DAILY_CLOSURE = "/dailyClosure";
	public static final String PARAM_CHECKOUT = "checkout";

	private ApiClient apiClient;

	public RmsConcentratorControllerApi() {
		this(new ApiClient());
	}

	public RmsConcentratorControllerApi(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public ApiClient getApiClient() {
		return apiClient;
	}

	/**
	 * Sends new orders. The answer holds one error list per order sid.
	 */
	public Map<String, ErrorList> order(List<OrderData> body, String checkout) throws RestClientException {
		return post(PATH_ORDER, body, checkout, MediaType.APPLICATION_JSON, new ParameterizedTypeReference<Map<String, ErrorList>>() {});
	}

	/**
	 * Sends modifications of orders already sent. The answer is keyed by the sid of the modified order.
	 */
	public Map<String, ErrorList> orderModify(List<OrderData> body, String checkout) throws RestClientException {
		return post(PATH_ORDER_MODIFY, body, checkout, MediaType.APPLICATION_JSON, new ParameterizedTypeReference<Map<String, ErrorList>>() {});
	}

	/**
	 * Deletes orders by sid. The answer holds one code per sid, or an empty key for the whole request.
	 */
	public Map<String, String> orderDelete(List<String> body, String checkout) throws RestClientException {
		return post(PATH_ORDER_DELETE, body, checkout, MediaType.APPLICATION_JSON, new ParameterizedTypeReference<Map<String, String>>() {});
	}

	/**
	 * Closes the business day. The answer is the plain text code.
	 */
	public String dailyClosure(Closure body, String checkout) throws RestClientException {
		return post(PATH_DAILY_CLOSURE, body, checkout, MediaType.ALL, new ParameterizedTypeReference<String>() {});
	}

	private <T> T post(String path, Object body, String checkout, MediaType accept, ParameterizedTypeReference<T> returnType) throws RestClientException {
		// verify the required parameters are set
		if (body == null) {
			throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "Missing the required parameter 'body' when calling " + path);
		}
		if (checkout == null) {
			throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "Missing the required parameter 'checkout' when calling " + path);
		}
		MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
		queryParams.add(PARAM_CHECKOUT, checkout);
		return apiClient.invokeAPI(path, HttpMethod.POST, queryParams, body, accept, MediaType.APPLICATION_JSON, returnType).getBody();
	}
}
