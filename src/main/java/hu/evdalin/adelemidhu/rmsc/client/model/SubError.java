/*
 * Holds the codes for one entry that failed validation: an index and a list of codes from its own
 * ErrorEnum, mapped to JSON through the @JsonProperty keys. Fields start null, fluent methods set
 * a value and return this, and addErrorItem creates the list on first use. equals, hashCode and
 * toString follow the same pattern as ErrorList, and that pattern lets these objects print
 * indented inside an ErrorList.
 */
package hu.evdalin.adelemidhu.rmsc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SubError {
	/**
	 * Boxed so that a missing index reads as null, not 0. In ErrorList these entries sit in the
	 * itemerror and paymenterror lists.
	 */
	@JsonProperty("index")
	private Integer index = null;

	/**
	 * Gets or Sets error
	 */
	public enum ErrorEnum {
		/**
		 * Each constant pairs with the string used on the wire, which matches the constant name
		 * apart from case.
		 */
		OK("OK"),

		INTERNALERROR("InternalError"),

		NTAKIDUNKNOWN("NTAKIdUnknown"),

		NTAKIDDISABLED("NTAKIdDisabled"),

		USERDISABLED("UserDisabled"),

		ORDERIDNOTSET("OrderIdNotSet"),

		ORDERIDNOTUNIQUE("OrderIdNotUnique"),

		ORDERIDUNKNOWN("OrderIdUnknown"),

		ORDERNOTMODIFIABLE("OrderNotModifiable"),

		ORDERDOCUMENTIDNOTSET("OrderDocumentIdNotSet"),

		ORDERDOCUMENTIDALREADYEXISTS("OrderDocumentIdAlreadyExists"),

		SUBJETCDAYNOTSET("SubjetcDayNotSet"),

		SUBJECTDAYCLOSED("SubjectDayClosed"),

		SUBJECTDAYOVERLAPPED("SubjectDayOverlapped"),

		ORDERSUMMARYREASONUNKNOWN("OrderSummaryReasonUnknown"),

		ORDERTAKEAWAYNOTSET("OrderTakeAwayNotSet"),

		ORDERTOTALAMOUNTNOTSET("OrderTotalAmountNotSet"),

		ORDERTOTALAMOUNTINVALID("OrderTotalAmountInvalid"),

		ORDERTOTALAMOUNTMISSMATCH("OrderTotalAmountMissmatch"),

		ORDERITEMERROR("OrderItemError"),

		ORDERACCEPTEDWITHTEMPLATEERROR("OrderAcceptedWithTemplateError"),

		ORDERPAYMENTERROR("OrderPaymentError"),

		ITEMTEMPLATEUNKNOWN("ItemTemplateUnknown"),

		ITEMTEMPLATEUNFILLED("ItemTemplateUnfilled"),

		ITEMSKIPPED("ItemSkipped"),

		ITEMNAMENOTSET("ItemNameNotSet"),

		ITEMCATEGORYNOTSET("ItemCategoryNotSet"),

		ITEMCATEGORYUNKNOWN("ItemCategoryUnknown"),

		ITEMVATNOTSET("ItemVatNotSet"),

		ITEMUNITPRICENOTSET("ItemUnitPriceNotSet"),

		ITEMUNITPRICELESSTHANALLOWED("ItemUnitPriceLessThanAllowed"),

		ITEMQUANTITYNOTSET("ItemQuantityNotSet"),

		ITEMQUANTITYLESSTHANALLOWED("ItemQuantityLessThanAllowed"),

		ITEMQUANTITYUNITNOTSET("ItemQuantityUnitNotSet"),

		ITEMQUANTITYUNITUNKNOWN("ItemQuantityUnitUnknown"),

		ITEMCOUNTNOTSET("ItemCountNotSet"),

		ITEMCOUNTLESSTHANALLOWED("ItemCountLessThanAllowed"),

		ITEMDATETIMENOTSET("ItemDateTimeNotSet"),

		PAYMENTMETHODNOTSET("PaymentMethodNotSet"),

		PAYMENTMETHODUNKNOWN("PaymentMethodUnknown"),

		PAYMENTAMOUNTNOTSET("PaymentAmountNotSet"),

		CLOSUREOPENEDDATETIMENOTSET("ClosureOpenedDateTimeNotSet"),

		CLOSURECLOSEDDATETIMENOTSET("ClosureClosedDateTimeNotSet"),

		CLOSUREDATETIMESINVALIDRELATION("ClosureDateTimesInvalidRelation");

		private String value;

		ErrorEnum(String value) {
			this.value = value;
		}

		@JsonValue
		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}

		/**
		 * A linear, case-sensitive scan; any string that matches no constant, null included,
		 * yields null instead of an exception.
		 */
		@JsonCreator
		public static ErrorEnum fromValue(String input) {
			for (ErrorEnum b : ErrorEnum.values()) {
				if (b.value.equals(input)) {
					return b;
				}
			}
			return null;
		}
	}

	/**
	 * null until set or first added to; compared with List.equals, so null and empty differ.
	 */
	@JsonProperty("error")
	private List<ErrorEnum> error = null;

	public SubError index(Integer index) {
		this.index = index;
		return this;
	}

	/**
	 * Get index
	 * 
	 * @return index
	 **/
	@Schema(description = "")

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * Keeps the caller's list itself, with no copy made.
	 */
	public SubError error(List<ErrorEnum> error) {
		this.error = error;
		return this;
	}

	/**
	 * Lazily creates an ArrayList; appending to a list supplied through error or setError changes
	 * that caller-owned list and fails if it is unmodifiable.
	 */
	public SubError addErrorItem(ErrorEnum errorItem) {
		if (this.error == null) {
			this.error = new ArrayList<ErrorEnum>();
		}
		this.error.add(errorItem);
		return this;
	}

	/**
	 * Get error
	 * 
	 * @return error
	 **/
	@Schema(description = "")

	public List<ErrorEnum> getError() {
		return error;
	}

	public void setError(List<ErrorEnum> error) {
		this.error = error;
	}

	/**
	 * Exact class match required, then index and error compared with Objects.equals, so two null
	 * fields count as equal.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SubError subError = (SubError) o;
		return Objects.equals(this.index, subError.index) && Objects.equals(this.error, subError.error);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals so hashing stays consistent.
		return Objects.hash(index, error);
	}

	/**
	 * Produces a multi-line block that ErrorList's toIndentedString indents further when this
	 * object is nested there.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class SubError {\n");

		sb.append("    index: ").append(toIndentedString(index)).append("\n");
		sb.append("    error: ").append(toIndentedString(error)).append("\n");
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
		// Indents every line after the first by four spaces so nested multi-line values line up
		// under their label.
		return o.toString().replace("\n", "\n    ");
	}
}
