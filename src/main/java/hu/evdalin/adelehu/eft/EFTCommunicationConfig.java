/*
 * Chooses which terminal backend Spring creates from the EftTerminal.Type property, and provides
 * the single-thread executor that runs terminal calls. Properties are read from an external config
 * file that may be absent, in which case the defaults below apply. With the property unset the
 * mock backend is chosen; the values OtpBankSerial and Paynance select the other two, and any
 * other value matches none of them.
 */
package hu.evdalin.adelehu.eft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = { "file:./config/chdu.properties"}, ignoreResourceNotFound = true)
public class EFTCommunicationConfig {

	@Bean
	@ConditionalOnProperty(name = "EftTerminal.Type", havingValue = "OtpBankSerial")
	EFTCommunication EFTTerminalOtpBankSerial() {
		return new EFTTerminalOtpBankSerial();
	}

	@Bean
	@ConditionalOnProperty(name = "EftTerminal.Type", havingValue = "Paynance")
	EFTCommunication EFTTerminalPaynance(
		@Value("${Paynance.MerchantId:}") String merchantId,
		@Value("${Paynance.Password:}") String password,
		@Value("${Paynance.SourceCode:}") String sourceCode,
		@Value("${Paynance.TerminalId:}") String terminalId,
		@Value("${Paynance.CashRegisterId:}") String cashRegisterId,
		@Value("${Paynance.BaseUrl:https://ecr-api-tst.paynance.hu}") String baseUrl,
		@Value("${Paynance.PollIntervalMs:1500}") long pollIntervalMs,
		@Value("${Paynance.PollTimeoutMs:180000}") long pollTimeoutMs) {
		// Missing credentials fall back to empty strings; the base URL defaults to a test host,
		// and polling runs every 1500 ms for at most 180000 ms, which is three minutes.
		return new EFTTerminalPaynance(merchantId, password, sourceCode, terminalId, cashRegisterId, baseUrl, pollIntervalMs, pollTimeoutMs);
	}

	// One terminal, one thread: terminal requests run one after another.
	@Bean(destroyMethod = "shutdownNow")
	ExecutorService eftComExecutor() {
		return Executors.newSingleThreadExecutor();
	}

	@Bean
	@ConditionalOnProperty(name = "EftTerminal.Type", havingValue = "Mock", matchIfMissing = true)
	EFTCommunication EFTTerminalMock() {
		// matchIfMissing makes this the backend when no type is configured at all.
		return new EFTTerminalMock();
	}
}
