/*
 * Keeps a running total per tender in a list of CashDrawerItem entries, starting from one Cash
 * entry named "KÉSZPÉNZ" at zero. AddItem folds each Payment into a matching entry or appends a
 * new one, and Negative flips its sign. getAmount reads a total back by entry name. The
 * constructor and Clear seed the same Cash entry, so it is present and first after either call,
 * and getDrawerContent hands out the live list that AddItem walks.
 */
package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CashDrawerManagement
{
	private final static Logger LOG = LogManager.getLogger(CashDrawerManagement.class);
	
	private ArrayList<CashDrawerItem> drawerContent;

	/**
	 * Resets to the single zero Cash entry rather than to an empty list, so later Change payments
	 * still find a Cash entry to add to.
	 */
	public void Clear()
	{
		drawerContent.clear();
		LOG.debug("Clear drawer content");
		CashDrawerItem cdi = new CashDrawerItem();
		cdi.PaymentType = PaymentType.Cash;
		cdi.Name = "KÉSZPÉNZ";
		cdi.Amount = 0.0;
		drawerContent.add(cdi);
	}

	public CashDrawerManagement() {
		this.drawerContent = new ArrayList<>();
		CashDrawerItem cdi = new CashDrawerItem();
		cdi.PaymentType = PaymentType.Cash;
		cdi.Name = "KÉSZPÉNZ";
		cdi.Amount = 0.0;
		drawerContent.add(cdi);
	}
	
	public void AddItem(Payment PaymentItem, boolean Negative)
	{
		// correction is -1.0 when Negative is true, so the signed product is what gets rounded and
		// added, and the entry goes down instead of up.
		double correction = Negative ? -1.0 : 1.0;
		boolean foundtype = false;

		// Rounding payments neither change an entry nor create one.
		if (PaymentItem.PaymentType == PaymentType.Rounding)
			return;
		
		for (CashDrawerItem cashdraweritem : this.getDrawerContent())
		{
			if (PaymentItem.PaymentType == PaymentType.Cash 
					|| PaymentItem.PaymentType == PaymentType.Bankcard)
			{
				if (cashdraweritem.PaymentType == PaymentItem.PaymentType)
				{
					LOG.debug("item is in the drawer list");
					cashdraweritem.Amount += Util.round(PaymentItem.Amount * correction, 2);
					LOG.debug(cashdraweritem.Name + " new total: " + cashdraweritem.Amount);
					foundtype = true;
					break;
				}
			}
			else if (PaymentItem.PaymentType == PaymentType.Change)
			{
				// Change has no entry of its own: it is added, with the caller's sign, to the
				// first Cash entry.
				if (cashdraweritem.PaymentType == PaymentType.Cash)
				{
					LOG.debug("item is in the drawer list");
					cashdraweritem.Amount += Util.round(PaymentItem.Amount * correction, 2);
					LOG.debug(cashdraweritem.Name + " new total: " + cashdraweritem.Amount);
					foundtype = true;
					break;
				}
			}
			/*
			 * The name of a ForeignCurrency payment identifies the currency
			 */
			else if (PaymentItem.PaymentType == PaymentType.ForeignCurrency)
			{
				// ForeignTotal takes the currency amount. Amount takes the amount times this
				// payment's PaymentRate, rounded with 0 digits and only then signed, so the
				// entry's stored Rate plays no part here.
				if (cashdraweritem.Name.equals( PaymentItem.PaymentName ))
				{
					LOG.debug("item is in the drawer list");
					LOG.debug("ForeignTotal from transaction: " + PaymentItem.Amount);
					cashdraweritem.ForeignTotal += Util.round(PaymentItem.Amount * correction, 2);
					LOG.debug(cashdraweritem.Name + " new ForeignTotal: " + cashdraweritem.ForeignTotal);
					cashdraweritem.Amount += Util.round(PaymentItem.Amount * PaymentItem.PaymentRate, 0) * correction;
					LOG.debug(cashdraweritem.Name + " new total: " + cashdraweritem.Amount);
					foundtype = true;
					break;
				}
			}
			// This check runs for every entry after the chain above, but only an Other payment can
			// pass it, and both PaymentName and OtherName must match.
			if (cashdraweritem.PaymentType == PaymentType.Other)
			{
				if (cashdraweritem.PaymentType == PaymentItem.PaymentType)
					if (cashdraweritem.Name.equals(PaymentItem.PaymentName))
						if (cashdraweritem.OtherName.equals(PaymentItem.OtherName))
						{
							LOG.debug("item is in the drawer list");
							cashdraweritem.Amount += Util.round(PaymentItem.Amount * correction, 2);
							LOG.debug(cashdraweritem.Name + " new total: " + cashdraweritem.Amount);
							foundtype = true;
							break;
						}
			}
		}
		// The append comes after the for-each loop ends, because adding to the ArrayList during
		// iteration would throw ConcurrentModificationException on the next step.
		if (!foundtype)
		{
			LOG.debug("item is not in the drawer list");
			CashDrawerItem cdi = new CashDrawerItem();
			cdi.PaymentType = PaymentItem.PaymentType;
			switch (PaymentItem.PaymentType)
			{
			case Cash:
			case Change:
				cdi.Name = "KÉSZPÉNZ";
				cdi.Amount = Util.round(PaymentItem.Amount * correction, 2);
				break;
			case Bankcard:
				cdi.Name = "BANKKÁRTYA";
				cdi.Amount = Util.round(PaymentItem.Amount * correction, 2);
				break;
			case Other:
				cdi.Name = PaymentItem.PaymentName;
				cdi.OtherName = PaymentItem.OtherName ;
				cdi.Amount = Util.round(PaymentItem.Amount * correction, 2);
				break;
			case ForeignCurrency:
				cdi.Name = PaymentItem.PaymentName;
				// A new foreign entry rounds the amount before signing it, and Rate keeps the rate
				// of this first payment.
				cdi.ForeignTotal = Util.round(PaymentItem.Amount, 2) * correction;
				cdi.Amount += Util.round(PaymentItem.Amount * PaymentItem.PaymentRate, 0) * correction;
				cdi.Rate = PaymentItem.PaymentRate;
				
				LOG.debug(cdi.Name + " new ForeignTotal: " + cdi.ForeignTotal);
				LOG.debug(cdi.Name + " new total: " + cdi.Amount);
				break;
			default:
				break;
			}
			drawerContent.add(cdi);
		}
	}
	
	/**
	 * Returns the Amount of the first entry whose Name equals Tender exactly, or 0.0 when none
	 * matches.
	 */
	public double getAmount(String Tender)
	{
		double ret = 0.0;
		for (CashDrawerItem cashdraweritem : drawerContent)
		{
			if (cashdraweritem.Name.equals(Tender))
			{
				ret = cashdraweritem.Amount;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the list itself, not a copy, so callers in this package see and can change the live
	 * entries.
	 */
	ArrayList<CashDrawerItem> getDrawerContent() {
		return drawerContent;
	}
	
	
}
