/*
 * Same three names as the transaction types the service accepts; the service does not use this
 * enum.
 */
package hu.evdalin.adelehu.eft;

public enum EFTPaymentType {
	Purchase,
	MerchandiseReturn,
	Cancel
}
