/*
 * Carries one order as a JSON model: header fields plus lists of Item and Payment that Jackson
 * serializes as nested arrays. Setters store the given objects as they are, so a list passed to
 * setItem or setPayment stays shared with the caller, and later changes to it show in this order.
 * equals and hashCode reach into the lists through List.equals and List.hashCode, which in turn
 * call Item and Payment.
 */
package hu.evdalin.adelemidhu.rmsc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

/**
 * One order as sent to the RMS concentrator. Every field starts null and nulls are serialized,
 * so an unset field goes out as a JSON null.
 */
public class OrderData {
	@JsonProperty("sid")
	private String sid = null;

	@JsonProperty("documentid")
	private String documentid = null;

	@JsonProperty("opened")
	private OffsetDateTime opened = null;

	@JsonProperty("closed")
	private OffsetDateTime closed = null;

	@JsonProperty("takeaway")
	private Boolean takeaway = null;

	@JsonProperty("subjectday")
	private LocalDate subjectday = null;

	/**
	 * A Long, like Item.value and Payment.amount; nothing here checks that it matches the sum of
	 * the items or of the payments.
	 */
	@JsonProperty("totalamount")
	private Long totalamount = null;

	/**
	 * A null list and an empty list differ: null goes out as JSON null, an empty list as [], and
	 * equals treats the two as unequal.
	 */
	@JsonProperty("item")
	private List<Item> item = null;

	@JsonProperty("payment")
	private List<Payment> payment = null;

	/**
	 * Order identifier
	 * 
	 * @return sid
	 **/
	@Schema(description = "Order identifier")

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Identifier of the document of the order or of its modification
	 * 
	 * @return documentid
	 **/
	@Schema(description = "Identifier of the document of the order or of its modification")

	public String getDocumentid() {
		return documentid;
	}

	public void setDocumentid(String documentid) {
		this.documentid = documentid;
	}

	/**
	 * Get opened
	 * 
	 * @return opened
	 **/
	@Schema(description = "")

	public OffsetDateTime getOpened() {
		return opened;
	}

	public void setOpened(OffsetDateTime opened) {
		this.opened = opened;
	}

	/**
	 * Get closed
	 * 
	 * @return closed
	 **/
	@Schema(description = "")

	public OffsetDateTime getClosed() {
		return closed;
	}

	public void setClosed(OffsetDateTime closed) {
		this.closed = closed;
	}

	/**
	 * Get takeaway
	 * 
	 * @return takeaway
	 **/
	@Schema(description = "")

	public Boolean getTakeaway() {
		return takeaway;
	}

	public void setTakeaway(Boolean takeaway) {
		this.takeaway = takeaway;
	}

	/**
	 * Business day the order belongs to
	 * 
	 * @return subjectday
	 **/
	@Schema(description = "Business day the order belongs to")

	public LocalDate getSubjectday() {
		return subjectday;
	}

	public void setSubjectday(LocalDate subjectday) {
		this.subjectday = subjectday;
	}

	/**
	 * Get totalamount
	 * 
	 * @return totalamount
	 **/
	@Schema(description = "")

	public Long getTotalamount() {
		return totalamount;
	}

	public void setTotalamount(Long totalamount) {
		this.totalamount = totalamount;
	}

	/**
	 * Get item
	 * 
	 * @return item
	 **/
	@Schema(description = "")

	public List<Item> getItem() {
		return item;
	}

	/**
	 * Keeps the caller's reference without copying, so adding to that list afterwards adds lines
	 * to this order.
	 */
	public void setItem(List<Item> item) {
		this.item = item;
	}

	/**
	 * Get payment
	 * 
	 * @return payment
	 **/
	@Schema(description = "")

	public List<Payment> getPayment() {
		return payment;
	}

	public void setPayment(List<Payment> payment) {
		this.payment = payment;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		OrderData orderData = (OrderData) o;
		// List.equals compares position by position, so the same items in another order make two
		// orders unequal. Each position then uses Item.equals or Payment.equals.
		return Objects.equals(this.sid, orderData.sid) && Objects.equals(this.documentid, orderData.documentid)
				&& Objects.equals(this.opened, orderData.opened) && Objects.equals(this.closed, orderData.closed)
				&& Objects.equals(this.takeaway, orderData.takeaway)
				&& Objects.equals(this.subjectday, orderData.subjectday)
				&& Objects.equals(this.totalamount, orderData.totalamount) && Objects.equals(this.item, orderData.item)
				&& Objects.equals(this.payment, orderData.payment);
	}

	@Override
	public int hashCode() {
		// Mixes in List.hashCode, which depends on element order and on each element's hash.
		// Mutating a stored list after using the order as a map key therefore changes its hash.
		return Objects.hash(sid, documentid, opened, closed, takeaway, subjectday, totalamount, item, payment);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class OrderData {\n");

		sb.append("    sid: ").append(toIndentedString(sid)).append("\n");
		sb.append("    documentid: ").append(toIndentedString(documentid)).append("\n");
		sb.append("    opened: ").append(toIndentedString(opened)).append("\n");
		sb.append("    closed: ").append(toIndentedString(closed)).append("\n");
		sb.append("    takeaway: ").append(toIndentedString(takeaway)).append("\n");
		sb.append("    subjectday: ").append(toIndentedString(subjectday)).append("\n");
		sb.append("    totalamount: ").append(toIndentedString(totalamount)).append("\n");
		// A list prints through each element's multi-line toString, and toIndentedString pushes
		// those lines four spaces right so the Item blocks nest under this field.
		sb.append("    item: ").append(toIndentedString(item)).append("\n");
		sb.append("    payment: ").append(toIndentedString(payment)).append("\n");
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
		// Only newlines are shifted; the first line of the value stays right after the field
		// label.
		return o.toString().replace("\n", "\n    ");
	}
}
