/*
 * Default backend that logs once when created; every operation returns null and no terminal is
 * contacted. Its package-private constructor is reached through the config class in this package.
 */
package hu.evdalin.adelehu.eft;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.PropertySource;

@PropertySource(value = { "file:./config/chdu.properties"}, ignoreResourceNotFound = true)
public class EFTTerminalMock implements EFTCommunication {
	private static final Logger log = LogManager.getLogger(EFTTerminalMock.class);

	EFTTerminalMock() {
		log.info("EFT Terminal mock implementation started");
	}

	@Override
	public EFTTransactionAnswer CashierLogin(String username) {
		return null;
	}

	// Lombok inserts null checks for the two @NonNull parameters, so a null type or id throws
	// NullPointerException before null is returned.
	@Override
	public EFTTransactionAnswer Transaction(@NonNull EFTTransactionType transactiontype, int value, @NonNull String transactionid) {
		return null;
	}

	@Override
	public EFTTransactionAnswer CloseTerminal() {
		return null;
	}

	@Override
	public EFTTransactionAnswer ParameterDownload() {
		return null;
	}

	@Override
	public EFTTransactionAnswer Handshake() {
		return null;
	}

}
