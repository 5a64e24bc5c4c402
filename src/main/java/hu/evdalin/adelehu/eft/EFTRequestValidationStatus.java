/*
 * Why a request was rejected before reaching the terminal, or Valid; in simplified mode the
 * service uses the name as the error text.
 */
package hu.evdalin.adelehu.eft;

public enum EFTRequestValidationStatus {
	Valid,
	RequestNotSet,
	RequestTypeNotSet,
	RequestTypeInvalid,
	AmountNotSet,
	AmountInvalid,
	ReferenceIdNotSet,
	ReferenceIdInvalid,
	CashierNotSet,
	CashierInvalid,
	CashierNotLogged,
	CashierLogged,
	EftNotAvailable,
	EftMethodNotAllowed
}
