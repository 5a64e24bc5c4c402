/*
 * Daily closure figures: the closure date, time and number, a grand total, five VAT totals A to E,
 * and counts of each voucher kind. Every numeric field starts at zero except ClosureNumber, which
 * starts null.
 */
package hu.evdalin.adelehu.service;

public class ZData {
	public String ClosureDate;
	public String Time;
	public Integer ClosureNumber;
	public double GrandTotal=0;
	public double VATA=0;
	public double VATB=0;
	public double VATC=0;
	public double VATD=0;
	public double VATE=0;
	public Integer NumberOfReceipts=0;
	public Integer NumberOfSimplifiedInvoices=0;
	public Integer NumberOfVoidVouchers=0;
	public Integer NumberOfRefundVouchers=0;
	public Integer NumberOfEmptiesRefundVouchers=0;
}
