/*
 * Holds one order line for Jackson: each field maps by @JsonProperty to a lowercase JSON key, and
 * the nested VatEnum writes itself through getValue and reads back through fromValue. The getters
 * and setters only store and return the boxed values, so any of them may be null. equals, hashCode
 * and toString all walk the same ten fields, and toString hands each one to toIndentedString so
 * nested text stays aligned.
 */
package hu.evdalin.adelemidhu.rmsc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * One line of an order. Every field starts null and nulls are serialized.
 */
public class Item {
	@JsonProperty("template")
	private String template = null;

	@JsonProperty("category")
	private Integer category = null;

	@JsonProperty("quantityunit")
	private Integer quantityunit = null;

	@JsonProperty("quantity")
	private Double quantity = null;

	@JsonProperty("count")
	private Double count = null;

	@JsonProperty("unitprice")
	private Double unitprice = null;

	@JsonProperty("name")
	private String name = null;

	/**
	 * VAT group of the item, in the order A..E of the fiscal device's VAT rates, so values()[VatRate-1]
	 * gives the group of VatRate 1..5.
	 */
	public enum VatEnum {
		/**
		 * Declaration order is part of the mapping: inserting or moving a constant shifts every
		 * later index, so VatRate 2 would no longer reach B.
		 */
		A("A"),

		B("B"),

		C("C"),

		D("D"),

		E("E");

		private String value;

		VatEnum(String value) {
			this.value = value;
		}

		/**
		 * Jackson writes the stored string, so the JSON form of a constant is tied to value rather
		 * than to the constant's name.
		 */
		@JsonValue
		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}

		/**
		 * Jackson builds the enum from JSON through this method. It scans linearly and compares
		 * the exact, case-sensitive string, so "c", "F" or null all fall through to the null at
		 * the end instead of throwing.
		 */
		@JsonCreator
		public static VatEnum fromValue(String input) {
			for (VatEnum b : VatEnum.values()) {
				if (b.value.equals(input)) {
					return b;
				}
			}
			return null;
		}
	}

	/**
	 * Null until set; an unknown letter in incoming JSON also ends up here as null, through
	 * fromValue.
	 */
	@JsonProperty("vat")
	private VatEnum vat = null;

	@JsonProperty("value")
	private Long value = null;

	@JsonProperty("time")
	private OffsetDateTime time = null;

	/**
	 * Item template code
	 * 
	 * @return template
	 **/
	@Schema(description = "Item template code")

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Get category
	 * 
	 * @return category
	 **/
	@Schema(description = "")

	public Integer getCategory() {
		return category;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}

	/**
	 * Get quantityunit
	 * 
	 * @return quantityunit
	 **/
	@Schema(description = "")

	public Integer getQuantityunit() {
		return quantityunit;
	}

	public void setQuantityunit(Integer quantityunit) {
		this.quantityunit = quantityunit;
	}

	/**
	 * Get quantity
	 * 
	 * @return quantity
	 **/
	@Schema(description = "")

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	/**
	 * Get count
	 * 
	 * @return count
	 **/
	@Schema(description = "")

	public Double getCount() {
		return count;
	}

	public void setCount(Double count) {
		this.count = count;
	}

	/**
	 * Get unitprice
	 * 
	 * @return unitprice
	 **/
	@Schema(description = "")

	public Double getUnitprice() {
		return unitprice;
	}

	public void setUnitprice(Double unitprice) {
		this.unitprice = unitprice;
	}

	/**
	 * Get name
	 * 
	 * @return name
	 **/
	@Schema(description = "")

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get vat
	 * 
	 * @return vat
	 **/
	@Schema(description = "")

	public VatEnum getVat() {
		return vat;
	}

	public void setVat(VatEnum vat) {
		this.vat = vat;
	}

	/**
	 * Get value
	 * 
	 * @return value
	 **/
	@Schema(description = "")

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	/**
	 * Get time
	 * 
	 * @return time
	 **/
	@Schema(description = "")

	public OffsetDateTime getTime() {
		return time;
	}

	public void setTime(OffsetDateTime time) {
		this.time = time;
	}

	/**
	 * Only another exact Item can match, since the getClass test rejects subclasses.
	 * Objects.equals lets a null field match null, so two freshly built Items are equal.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Item item = (Item) o;
		// The Double fields use Double.equals, so 0.0 and -0.0 differ while NaN matches NaN,
		// unlike ==.
		return Objects.equals(this.template, item.template) && Objects.equals(this.category, item.category)
				&& Objects.equals(this.quantityunit, item.quantityunit) && Objects.equals(this.quantity, item.quantity)
				&& Objects.equals(this.count, item.count) && Objects.equals(this.unitprice, item.unitprice)
				&& Objects.equals(this.name, item.name) && Objects.equals(this.vat, item.vat)
				&& Objects.equals(this.value, item.value) && Objects.equals(this.time, item.time);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares. A field added to one must be added to the
		// other, or equal Items could land in different hash buckets.
		return Objects.hash(template, category, quantityunit, quantity, count, unitprice, name, vat, value, time);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class Item {\n");

		sb.append("    template: ").append(toIndentedString(template)).append("\n");
		sb.append("    category: ").append(toIndentedString(category)).append("\n");
		sb.append("    quantityunit: ").append(toIndentedString(quantityunit)).append("\n");
		sb.append("    quantity: ").append(toIndentedString(quantity)).append("\n");
		sb.append("    count: ").append(toIndentedString(count)).append("\n");
		sb.append("    unitprice: ").append(toIndentedString(unitprice)).append("\n");
		sb.append("    name: ").append(toIndentedString(name)).append("\n");
		sb.append("    vat: ").append(toIndentedString(vat)).append("\n");
		sb.append("    value: ").append(toIndentedString(value)).append("\n");
		sb.append("    time: ").append(toIndentedString(time)).append("\n");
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
		// For a value whose toString is "a\nb" this yields "a\n    b", so continuation lines sit
		// under the four-space field indent used above.
		return o.toString().replace("\n", "\n    ");
	}
}
