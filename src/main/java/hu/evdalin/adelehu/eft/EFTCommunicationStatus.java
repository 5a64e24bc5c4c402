/*
 * Outcome of the link to the terminal; only Success causes an answer to be stored.
 */
package hu.evdalin.adelehu.eft;

public enum EFTCommunicationStatus {
	Success,
	CannotOpen,
	SendFailed,
	SendTimeout,
	ReceFailed,
	ReceTimeout,
	ProtocolError,
	DataError
}
