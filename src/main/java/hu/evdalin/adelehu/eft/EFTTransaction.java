/*
 * Request shape for one EFT transaction; JAXB XML binding marks type and reference as required.
 */
package hu.evdalin.adelehu.eft;

import javax.xml.bind.annotation.XmlElement;

public class EFTTransaction {
	@XmlElement(required = true)
	public EFTTransactionType Type;
	@XmlElement(required = true)
	public String ReferenceId;
	public Double Amount;
	public String Cashier;
}
