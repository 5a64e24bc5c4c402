/*
 * Kinds of EFT request; the driver's Transaction method handles only Purchase, MerchandiseReturn
 * and Cancel.
 */
package hu.evdalin.adelehu.eft;

public enum EFTTransactionType {
	Purchase,
	MerchandiseReturn,
	CashierLogin,
	CashierLogoutAndCloseTerminal,
	CloseTerminal,
	//Terminal adatok beolvasasa szerver-tol
	ParameterDownload,
	HandshakeRequest,
	Cancel
}
