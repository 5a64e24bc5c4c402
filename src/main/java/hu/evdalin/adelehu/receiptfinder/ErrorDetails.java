/*
 * Jackson model of one per-item error in a ReceiptFinder 207 answer. validator maps field names to
 * their error messages, and details holds other named details such as already_exists. NON_NULL
 * leaves null maps out when the object is written back to JSON.
 */
package hu.evdalin.adelehu.receiptfinder;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

//example:
/*
{
      "0" : {
        "validator" : {
          "block_timestamp" : [ "Invalid date format: 2022-02-04" ],
          "house_number" : [ "Invalid value" ]
        },
        "details" : { }
      }
    }
 */
//example:
/*
{
      "0" : {
        "validator" : { },
        "details" : {
          "already_exists" : "block_type, invoice_type, invoice_number, timestamp, ap are not validated"
        }
      }
    }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorDetails {
    Map<String, List<String>> validator;

    /**
     * Top-level keys that have no property here, such as a per-item "message", are put into
     * details through the any-setter, and the any-getter writes its entries back as top-level
     * keys.
     */
    @JsonAnySetter
    @JsonAnyGetter
    Map<String, String> details;

    public void setValidator(Map<String, List<String>> theNewValue) {
        validator = theNewValue;
    }

    public void setDetails(Map<String, String> theNewValue) {
        details = theNewValue;
    }

    public Map<String, List<String>> getValidator() {
        return validator;
    }

    public Map<String, String> getDetails() {
        return details;
    }
}
