/*
 * Jackson DTO for one uploaded receipt. Jackson takes the JSON property names from the snake_case
 * getters, e.g. getBlock_timestamp gives block_timestamp. Null fields are left out of the output.
 * id stays out of the JSON and is used only to update the row's upload status after the answer.
 */
package hu.evdalin.adelehu.receiptfinder;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.OffsetDateTime;

/**
 * DTO class for dataupload
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadData {
    /**
     * Database row id; JsonIgnore keeps it out of the body while SendReceipts uses it for status
     * updates.
     */
    @JsonIgnore int id;
    /**
     * Written with seconds and the UTC offset, e.g. 2022-02-04T10:15:30+01:00; XXX writes Z for a
     * zero offset.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ssXXX") OffsetDateTime block_timestamp;
    BlockType block_type;
    String ap_number;
    String receipt_number;
    String invoice_number;
    String block_content;
    String customer_name;
    String postal_code;
    String city;
    String street;
    String street_type;
    String house_number;
    String tax_number;

    {
        // Optional invoice and customer address fields start null, so NON_NULL omits them unless a
        // setter fills them.
        invoice_number = null;
        customer_name  = null;
        postal_code    = null;
        city           = null;
        street         = null;
        street_type    = null;
        house_number   = null;
    }

    public int                  getId() { return id; }
    public OffsetDateTime       getBlock_timestamp() { return block_timestamp; }
    public BlockType            getBlock_type() { return block_type; }
    public String               getAp_number() { return ap_number; }
    public String               getReceipt_number() { return receipt_number; }
    public String               getInvoice_number() { return invoice_number; }
    public String               getBlock_content() { return block_content; }
    public String               getCustomer_name() { return customer_name; }
    public String               getPostal_code() { return postal_code; }
    public String               getCity() { return city; }
    public String               getStreet() { return street; }
    public String               getStreet_type() { return street_type; }
    public String               getHouse_number() { return house_number; }
    public String               getTax_number() { return tax_number; }

    /**
     * JsonIgnore on the setter as well keeps id from being read from JSON.
     */
    @JsonIgnore public void setId(int theNewValue) { id = theNewValue; }
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ssXXX")
    public void setBlock_timestamp(OffsetDateTime theNewValue) { block_timestamp = theNewValue; }
    public void setBlock_type(BlockType theNewValue) { block_type = theNewValue; }
    public void setAp_number(String theNewValue) { ap_number = theNewValue; }
    public void setReceipt_number(String theNewValue) { receipt_number = theNewValue; }
    public void setInvoice_number(String theNewValue) { invoice_number = theNewValue; }
    public void setBlock_content(String theNewValue) { block_content = theNewValue; }
    public void setCustomer_name(String theNewValue) { customer_name = theNewValue; }
    public void setPostal_code(String theNewValue) { postal_code = theNewValue; }
    public void setCity(String theNewValue) { city = theNewValue; }
    public void setStreet(String theNewValue) { street = theNewValue; }
    public void setStreet_type(String theNewValue) { street_type = theNewValue; }
    public void setHouse_number(String theNewValue) { house_number = theNewValue; }
    public void setTax_number(String theNewValue) { tax_number = theNewValue; }
}
