package hu.evdalin.adelehu.receiptfinder;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

//example:
/*
{
  "status" : "Validation Fail",
  "message" : "There are some important Error",
  "errors" :/ "multiple key - errors mapping" /
    {
      "0" : {
        "message" : "Invalid value",
        "validator" : {
          "block_timestamp" : [ "Invalid date format: 2022-02-04" ],
          "house_number" : [ "Invalid value" ]
        },
        "details" : { }
      }
    }
}
*/
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {
    String status;
    String message; // Invalid value message
    /**
     * Keys are zero-based indexes into the uploaded list. Jackson turns JSON string keys such as
     * "0" into Integer.
     */
    Map<Integer, ErrorDetails> errors;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Map<Integer, ErrorDetails> getErrors() {
        return errors;
    }

    public void setStatus(String theNewValue) {
        status = theNewValue;
    }

    public void setMessage(String theNewValue) {
        message = theNewValue;
    }

    public void setErrors(Map<Integer, ErrorDetails> theNewValue) {
        errors = theNewValue;
    }
}
