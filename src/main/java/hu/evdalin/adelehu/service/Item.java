/*
 * Describes one receipt line for XML binding, with nullable contractor and article number fields
 * and a value derived from price and quantity.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.ReceiptMaker;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(name="Item")
public class Item {
	/**
	 * The item type is marked required in the XML binding, unlike the other members.
	 */
	@XmlElement(required = true)
	public ItemTypes ItemType;
	public String Name;
	public double Price;
	public double Quantity;
	public double Value;
	public String QuantityUnit;
	public int VatRate;
	public int VatSub;
	public List<FreeLine> PreLines;
	public List<FreeLine> PostLines;
	public String ItemCode;
	public int NtakCategory=0;
	public Integer Contractor=null;
	public double getValue()
	{
		// Uses Quantity * Price when both are non-zero, otherwise the stored Value, and rounds the
		// result through ReceiptMaker.RoundValue; for example, Quantity 2 and Price 150.5 give 301
		// before rounding, while Price 0 falls back to Value.
		return ReceiptMaker.RoundValue(Quantity != 0 && Price != 0 ? Quantity * Price : Value, null);
		
	}
	public String ArticleNumber=null;
	
}
