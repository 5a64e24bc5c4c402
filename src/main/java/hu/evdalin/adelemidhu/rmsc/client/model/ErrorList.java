/*
 * Holds the result of a validation as a Jackson-mapped object: codes about the base data go in
 * error, and per-item and per-payment codes go in itemerror and paymenterror as SubError entries.
 * Each field is read and written under the JSON key given in its @JsonProperty, and every field
 * starts as null, so an absent value stays distinct from zero or an empty list. The fluent methods
 * set a field and return this so calls can be chained, and the add methods create their list on
 * first use. equals and hashCode compare all five fields, and toString nests SubError output one
 * indent level deeper.
 */
package hu.evdalin.adelemidhu.rmsc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ErrorList {
	/**
	 * Boxed Integer, so a missing index stays null instead of defaulting to 0.
	 */
	@JsonProperty("itemindex")
	private Integer itemindex = null;

	@JsonProperty("paymentindex")
	private Integer paymentindex = null;

	/**
	 * Gets or Sets error
	 */
	public enum ErrorEnum {
		/**
		 * Each constant carries its exact wire string, which differs from the constant name only
		 * in case: INTERNALERROR maps to "InternalError".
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

		/**
		 * Set once by the constructor and read by getValue, toString and fromValue.
		 */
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
		 * Jackson calls this when reading JSON. It scans values() in declaration order and
		 * compares strings case-sensitively, so "orderidnotset", an unknown code or a null input
		 * all return null rather than throwing, and that null ends up as an element of the list.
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
	 * Stays null until set or until addErrorItem is first called. Because List.equals is used in
	 * equals, a null list and an empty list make two objects unequal.
	 */
	@JsonProperty("error")
	private List<ErrorEnum> error = null;

	@JsonProperty("itemerror")
	private List<SubError> itemerror = null;

	@JsonProperty("paymenterror")
	private List<SubError> paymenterror = null;

	/**
	 * Stores the value and returns this for chaining, for example new
	 * ErrorList().itemindex(2).paymentindex(0).
	 */
	public ErrorList itemindex(Integer itemindex) {
		this.itemindex = itemindex;
		return this;
	}

	/**
	 * Get itemindex
	 * 
	 * @return itemindex
	 **/
	@Schema(description = "")

	public Integer getItemindex() {
		return itemindex;
	}

	public void setItemindex(Integer itemindex) {
		this.itemindex = itemindex;
	}

	public ErrorList paymentindex(Integer paymentindex) {
		this.paymentindex = paymentindex;
		return this;
	}

	/**
	 * Get paymentindex
	 * 
	 * @return paymentindex
	 **/
	@Schema(description = "")

	public Integer getPaymentindex() {
		return paymentindex;
	}

	public void setPaymentindex(Integer paymentindex) {
		this.paymentindex = paymentindex;
	}

	/**
	 * The given list is stored as is, not copied, so later changes through either reference are
	 * seen by both.
	 */
	public ErrorList error(List<ErrorEnum> error) {
		this.error = error;
		return this;
	}

	/**
	 * Creates an ArrayList on first use. If a list was already set through error or setError, the
	 * code appends to that list, so an unmodifiable list there makes add throw
	 * UnsupportedOperationException.
	 */
	public ErrorList addErrorItem(ErrorEnum errorItem) {
		if (this.error == null) {
			this.error = new ArrayList<ErrorEnum>();
		}
		this.error.add(errorItem);
		return this;
	}

	/**
	 * Errorcode, validation errors for based data
	 * 
	 * @return error
	 **/
	@Schema(description = "Errorcode, validation errors for based data")

	public List<ErrorEnum> getError() {
		return error;
	}

	public void setError(List<ErrorEnum> error) {
		this.error = error;
	}

	/**
	 * ErrorList and SubError each declare their own ErrorEnum, so SubError entries hold
	 * SubError.ErrorEnum values and cannot take ErrorList.ErrorEnum constants directly.
	 */
	public ErrorList itemerror(List<SubError> itemerror) {
		this.itemerror = itemerror;
		return this;
	}

	/**
	 * Same lazy creation as addErrorItem; order of adds is kept, which matters to equals.
	 */
	public ErrorList addItemerrorItem(SubError itemerrorItem) {
		if (this.itemerror == null) {
			this.itemerror = new ArrayList<SubError>();
		}
		this.itemerror.add(itemerrorItem);
		return this;
	}

	/**
	 * Errorcode, validation errors for order items
	 * 
	 * @return itemerror
	 **/
	@Schema(description = "Errorcode, validation errors for order items")

	public List<SubError> getItemerror() {
		return itemerror;
	}

	public void setItemerror(List<SubError> itemerror) {
		this.itemerror = itemerror;
	}

	public ErrorList paymenterror(List<SubError> paymenterror) {
		this.paymenterror = paymenterror;
		return this;
	}

	public ErrorList addPaymenterrorItem(SubError paymenterrorItem) {
		if (this.paymenterror == null) {
			this.paymenterror = new ArrayList<SubError>();
		}
		this.paymenterror.add(paymenterrorItem);
		return this;
	}

	/**
	 * Get paymenterror
	 * 
	 * @return paymenterror
	 **/
	@Schema(description = "")

	public List<SubError> getPaymenterror() {
		return paymenterror;
	}

	public void setPaymenterror(List<SubError> paymenterror) {
		this.paymenterror = paymenterror;
	}

	/**
	 * The getClass comparison means an instance of a subclass is never equal to a plain ErrorList.
	 * The lists are compared element by element in order, so the same codes in another order are
	 * unequal.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ErrorList errorList = (ErrorList) o;
		return Objects.equals(this.itemindex, errorList.itemindex) && Objects.equals(this.paymentindex, errorList.paymentindex)
				&& Objects.equals(this.error, errorList.error) && Objects.equals(this.itemerror, errorList.itemerror)
				&& Objects.equals(this.paymenterror, errorList.paymenterror);
	}

	/**
	 * Hashes the same five fields that equals compares, which keeps equal objects with equal
	 * hashes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(itemindex, paymentindex, error, itemerror, paymenterror);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ErrorList {\n");

		sb.append("    itemindex: ").append(toIndentedString(itemindex)).append("\n");
		sb.append("    paymentindex: ").append(toIndentedString(paymentindex)).append("\n");
		sb.append("    error: ").append(toIndentedString(error)).append("\n");
		sb.append("    itemerror: ").append(toIndentedString(itemerror)).append("\n");
		sb.append("    paymenterror: ").append(toIndentedString(paymenterror)).append("\n");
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
		// Nested values such as SubError print several lines. Replacing each newline with a
		// newline plus four spaces shifts their inner lines right, so "class SubError {\n
		// index: 1" is printed with index at eight spaces under the itemerror line.
		return o.toString().replace("\n", "\n    ");
	}
}
