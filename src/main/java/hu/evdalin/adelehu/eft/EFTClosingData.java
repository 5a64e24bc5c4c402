/*
 * Holds purchase and return counts and totals as public boxed fields that start null.
 */
package hu.evdalin.adelehu.eft;

public class EFTClosingData {
	public Integer NumberOfPurchase;
	public Double ValueOfPurchase;
	public Integer NumberOfReturnTransaction;
	public Double ValueOfReturnTransaction;
}
