/*
 * Holds one tender entry of the cash drawer and turns it into a Payment, choosing its name and
 * amount by payment type.
 */
package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

public class CashDrawerItem {
	PaymentType PaymentType;
	String Name = "";
	String OtherName = "";
	double Amount = 0;
	double ForeignTotal = 0;
	double Rate = 0;

	public Payment GetPayment() {
		Payment retval = new Payment();

		retval.PaymentType = PaymentType;
		retval.Amount = Amount;
		// A null PaymentType makes this switch throw NullPointerException.
		switch (PaymentType) {
		case Cash:
			retval.PaymentName = "KÉSZPÉNZ";
			break;
		case Bankcard:
			retval.PaymentName = "BANKKÁRTYA";
			break;
		case Other:
			retval.PaymentName = Name;
			retval.OtherName = OtherName;
			break;
		case ForeignCurrency:
			retval.PaymentName = Name;
			// Foreign currency reports the total in the foreign currency instead of Amount,
			// together with its rate; any other type leaves PaymentName unset.
			retval.Amount = ForeignTotal;
			retval.PaymentRate = Rate;
			break;
		default:
			break;
		}
		return retval;
	}
}
