/*
 * Contract for a terminal backend: five operations, each returning an answer object; the
 * transaction call takes a whole amount as an int and a reference id.
 */
package hu.evdalin.adelehu.eft;

import lombok.NonNull;

public interface EFTCommunication {
	EFTTransactionAnswer CashierLogin(@NonNull String username);
	EFTTransactionAnswer Transaction(@NonNull EFTTransactionType transactiontype, int value, @NonNull String transactionid);
	EFTTransactionAnswer CloseTerminal();
	EFTTransactionAnswer ParameterDownload();
	EFTTransactionAnswer Handshake();
}
