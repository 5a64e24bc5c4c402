/*
 * Tax number lookup result: status text, a nullable validity flag and the matched customer.
 */
package hu.evdalin.adelehu.service;

public class TaxInfoAnswer {
	public String Status;
	public Boolean Valid;
	public Customer Customer;
}
