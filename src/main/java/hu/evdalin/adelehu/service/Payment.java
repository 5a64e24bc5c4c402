/*
 * One payment line of a document: the type is required in XML binding, the amounts are nullable
 * Double so an unset amount stays null rather than zero, and free lines can surround it.
 */
package hu.evdalin.adelehu.service;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Payment {
	@XmlElement(required = true)
	public PaymentType PaymentType;
	public String OtherName;
	public String PaymentName;
	public Double Amount;
	public Double PaymentRate;
	public Double ConvertedAmount;
	public List<FreeLine> PreLines;
	public List<FreeLine> PostLines;
	public Double getAmount() { return Amount; }
	

	public String EftReferenceId=null;
	
}
