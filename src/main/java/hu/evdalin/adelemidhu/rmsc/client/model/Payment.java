package hu.evdalin.adelemidhu.rmsc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * One payment of an order: the method code and the amount in whole units.
 */
public class Payment {
	@JsonProperty("method")
	private Integer method = null;

	@JsonProperty("amount")
	private Long amount = null;

	/**
	 * Get method
	 * 
	 * @return method
	 **/
	@Schema(description = "")

	public Integer getMethod() {
		return method;
	}

	public void setMethod(Integer method) {
		this.method = method;
	}

	/**
	 * Get amount
	 * 
	 * @return amount
	 **/
	@Schema(description = "")

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Payment payment = (Payment) o;
		return Objects.equals(this.method, payment.method) && Objects.equals(this.amount, payment.amount);
	}

	@Override
	public int hashCode() {
		return Objects.hash(method, amount);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class Payment {\n");

		sb.append("    method: ").append(toIndentedString(method)).append("\n");
		sb.append("    amount: ").append(toIndentedString(amount)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces (except the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}
}
