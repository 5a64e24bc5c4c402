/*
 * Status snapshot returned by GetAdeleInfo. It holds only public fields and has no logic of its
 * own, so whoever builds or reads it sets and reads each field directly.
 */
package hu.evdalin.adelehu.service;

import java.util.Date;

public class AdeleInfo {
	public boolean Registered;
	public AssignType Assigned;
	public String CashRegisterCode;
	public boolean StorageOnline;
	public boolean PrinterWork;
	public String PrinterStatus;
	public int MaxSpace;
	public int FreeSpace;
	public boolean DocPrintPending;
	public String MiddlewareVersion;
	public double VAT1;
	public double VAT2;
	public double VAT3;
	public double VAT4;
	public double VAT5;
	public EuroMode EuroMode;
	public Date Preparation;
	public Date Switch;
	public Date TransitionEnd;
	public double Rate;
}
