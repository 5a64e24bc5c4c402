package hu.evdalin.adelemidhu.rmsc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * The daily closure: the opening and closing time of the business day and the day itself.
 */
public class Closure {
	@JsonProperty("opened")
	private OffsetDateTime opened = null;

	@JsonProperty("closed")
	private OffsetDateTime closed = null;

	@JsonProperty("subjectday")
	private LocalDate subjectday = null;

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
	 * Get subjectday
	 * 
	 * @return subjectday
	 **/
	@Schema(description = "")

	public LocalDate getSubjectday() {
		return subjectday;
	}

	public void setSubjectday(LocalDate subjectday) {
		this.subjectday = subjectday;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Closure closure = (Closure) o;
		return Objects.equals(this.opened, closure.opened) && Objects.equals(this.closed, closure.closed)
				&& Objects.equals(this.subjectday, closure.subjectday);
	}

	@Override
	public int hashCode() {
		return Objects.hash(opened, closed, subjectday);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class Closure {\n");

		sb.append("    opened: ").append(toIndentedString(opened)).append("\n");
		sb.append("    closed: ").append(toIndentedString(closed)).append("\n");
		sb.append("    subjectday: ").append(toIndentedString(subjectday)).append("\n");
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
