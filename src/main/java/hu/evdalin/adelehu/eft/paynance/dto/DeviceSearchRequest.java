/*
 * Gson body for the device search; statusId is boxed so it can be left null.
 */
package hu.evdalin.adelehu.eft.paynance.dto;

/** POST /devices/search */
public class DeviceSearchRequest {
    public Integer statusId;
    public String  sourceCode;
}
