/*
 * Result of a VIES VAT number check: status text, a nullable validity flag, and the registered
 * name and address.
 */
package hu.evdalin.adelehu.service;

public class ViesAnswer {
	public String Status;
	public Boolean Valid;
	public String Name;
	public String Address;
	
}
