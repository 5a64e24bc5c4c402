/*
 * Validates terminal requests from the rest of the application, runs accepted ones one at a time
 * on the shared executor, and returns futures of a result that pairs the terminal answer with an
 * optional document answer. Rejected requests never reach the terminal: they come back as an
 * already completed future holding a failed answer with its validation status. Calls routed
 * through RunOnResult store successful communications in the database. In simplified mode,
 * RunOnResult also turns the outcome into a document error or a printed slip. In simplified mode,
 * Init logs the configured user in at startup.
 */
package hu.evdalin.adelehu.eft;

import hu.evdalin.adelehu.aee.ReceiptMaker;
import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.service.AdeleError;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class EFTCommunicationService {
	private static final Logger log = LogManager.getLogger(EFTCommunicationService.class);

	private final EFTCommunication eftCommunication;

	private final ExecutorService eftComExecutor;
	private final SQL sql;
	private final adeledrv adeledrv;

	@Value("${EftTerminal.Simplified:false}")
	private boolean Simplified;

	@Value("${EftTerminal.User:termuser}")
	private String TerminalUser;

	/**
	 * Only these three types pass Transaction validation; login, close, parameter download and
	 * handshake have their own methods.
	 */
	private static final Set<EFTTransactionType> ValidTransactionTypes = Collections.unmodifiableSet(new HashSet<EFTTransactionType>(Arrays.asList(EFTTransactionType.Purchase, EFTTransactionType.MerchandiseReturn, EFTTransactionType.Cancel)));
	/**
	 * Millisecond timestamp pattern giving 17 characters, within the 24-character id limit that
	 * Transaction checks.
	 */
	private static final DateTimeFormatter TransactionIdFormater = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	public EFTCommunicationService(EFTCommunication eftCommunication, ExecutorService eftComExecutor, SQL sql, adeledrv adeledrv) {
		this.eftComExecutor = eftComExecutor;
		this.eftCommunication = eftCommunication;
		this.sql = sql;
		this.adeledrv = adeledrv;
	}

	/**
	 * Runs after injection, so the property fields are already set; it calls the backend directly
	 * on the startup thread, bypassing the executor, and only logs the outcome, storing nothing.
	 */
	@PostConstruct
	private void Init() {
		if (Simplified) {
			log.info("Simplified terminal handling is active");
			if (TerminalUser == null || TerminalUser.isEmpty()) {
				log.info("User(EftTerminal.User) was not set properly, cannot log it to terminal");
			} else {
				log.info("Try to log into terminal with defined user");
				EFTTransactionAnswer transactionAnswer = eftCommunication.CashierLogin(TerminalUser);
				if (transactionAnswer.TransactionSuccess) {
					log.info("User logged in successfully");
				} else {
					log.error("Failed to log the user into the terminal");
				}
			}
		}
	}

	/**
	 * A null user falls back to the configured one only in simplified mode; null then gives
	 * CashierNotSet and empty gives CashierInvalid. A valid login passes no callback, so it is
	 * neither stored nor printed.
	 */
	public CompletableFuture<EFTTransactionResult> CashierLogin(String terminaluser) {
		if (terminaluser == null && Simplified) {
			terminaluser = this.TerminalUser;
		}
		EFTRequestValidationStatus eftRequestValidationStatus;
		if (terminaluser == null) {
			eftRequestValidationStatus = EFTRequestValidationStatus.CashierNotSet;
		} else {
			if (!terminaluser.isEmpty()) {
				// The lambda needs an effectively final copy because terminaluser may be
				// reassigned above.
				final String FinalTerminaluser = terminaluser;
				return supplyOn(() -> {
							return eftCommunication.CashierLogin(FinalTerminaluser);
						}
						, new ConsumerParam(false, EFTTransactionType.CashierLogin, null)
						, null);
			} else {
				eftRequestValidationStatus = EFTRequestValidationStatus.CashierInvalid;
			}
		}
		// Unlike Transaction, no document error is attached here, even in simplified mode.
		CompletableFuture<EFTTransactionResult> completableFuture = new CompletableFuture<EFTTransactionResult>();
		EFTTransactionAnswer eftTransactionAnswer = new EFTTransactionAnswer();
		eftTransactionAnswer.TransactionSuccess=false;
		eftTransactionAnswer.ValidationStatus=eftRequestValidationStatus;
		EFTTransactionResult eftTransactionResult = new EFTTransactionResult(eftTransactionAnswer, null);
		completableFuture.complete(eftTransactionResult);
		return completableFuture;
	}

	/**
	 * Closing goes through RunOnResult, and a slip is printed only in simplified mode.
	 */
	public CompletableFuture<EFTTransactionResult> CashierLogout() {
		return supplyOn(eftCommunication::CloseTerminal,
				new ConsumerParam(Simplified, EFTTransactionType.CloseTerminal, null),
				this::RunOnResult);
	}

	/**
	 * Runs on the executor thread before the future completes, so callers already see
	 * documentAnswer set. The checks go in order: validation, then communication, then transaction
	 * outcome, and the first failure becomes the error. Example: a Valid answer with ComStatus
	 * ReceTimeout yields errEftCommunication with the text ReceTimeout.
	 */
	private void RunOnResult(ConsumerParam consumerParam) {
		EFTTransactionResult result = consumerParam.getResult();
		if (result.eftTransactionAnswer.ComStatus == EFTCommunicationStatus.Success) {
			// The answer is stored whenever the terminal was reached, even if the transaction was
			// declined.
			sql.insertEFTTransaction(consumerParam.getTransactionType(), result.eftTransactionAnswer);
		}
		if (Simplified) {
			result.documentAnswer = new DocumentAnswer();
			if (result.eftTransactionAnswer.ValidationStatus != EFTRequestValidationStatus.Valid) {
				result.documentAnswer.Error = new AdeleError(ErrorType.errEftValidation, result.eftTransactionAnswer.ValidationStatus.name(), 0);
			} else if (result.eftTransactionAnswer.ComStatus != EFTCommunicationStatus.Success) {
				result.documentAnswer.Error = new AdeleError(ErrorType.errEftCommunication, result.eftTransactionAnswer.ComStatus.name(), 0);
			} else if (!result.eftTransactionAnswer.TransactionSuccess) {
				result.documentAnswer.Error = new AdeleError(ErrorType.errEftTransaction, String.format("%s-%s(%s)", result.eftTransactionAnswer.ResponseCode, result.eftTransactionAnswer.ResponseText, result.eftTransactionAnswer.SupplementaryErrorCode), 0);
			} else {
				// Print is false for transactions with a caller-supplied id, so those report
				// errEftPayedButNotPrinted with the reference id instead of printing.
				if (consumerParam.isPrint()) {
					// The fresh DocumentAnswer is passed in and replaced by the print result; the
					// reference id is passed twice.
					result.documentAnswer = adeledrv.PrintDoc(ReceiptMaker.GenerateEftSlip(result.eftTransactionAnswer.PrintedReceipt, false), null, DocumentType.NonFiscal.name(), result.documentAnswer, result.eftTransactionAnswer.ReferenceId, result.eftTransactionAnswer.ReferenceId);
				} else {
					result.documentAnswer.Error = new AdeleError(ErrorType.errEftPayedButNotPrinted,result.eftTransactionAnswer.ReferenceId, 0);
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order, and the first failing one decides the status.
	 */
	public CompletableFuture<EFTTransactionResult> Transaction(EFTTransactionType eftTransactionType, Double value, @Nullable String transactionId) {
		EFTRequestValidationStatus eftRequestValidationStatus;
		if (eftTransactionType == null) {
			eftRequestValidationStatus = EFTRequestValidationStatus.RequestTypeNotSet;
		} else if (!ValidTransactionTypes.contains(eftTransactionType)) {
			eftRequestValidationStatus = EFTRequestValidationStatus.RequestTypeInvalid;
		} else if (value == null) {
			eftRequestValidationStatus = EFTRequestValidationStatus.AmountNotSet;
		} else if (value < 0 || value > Integer.MAX_VALUE || value % 1 != 0) {
			eftRequestValidationStatus = EFTRequestValidationStatus.AmountInvalid;
		} else if (transactionId != null && (transactionId.isEmpty() || transactionId.length() > 24 || sql.existsEftTransaction(transactionId))) {
			eftRequestValidationStatus = EFTRequestValidationStatus.ReferenceIdInvalid;
		} else { // Request validation OK
			final String FinalTransactionId;
			if (transactionId == null) {
				String transid;
				// Loops until the timestamp is not yet in the database, so a repeat within the
				// same millisecond spins until the clock moves on.
				do {
					transid = TransactionIdFormater.format(LocalDateTime.now());
				} while (sql.existsEftTransaction(transid));
				FinalTransactionId = transid;
			} else {
				FinalTransactionId = transactionId;
			}
			// A slip is printed only for generated ids. The terminal takes whole amounts within
			// the int range, as checked above.
			return supplyOn(() -> {
				return eftCommunication.Transaction(eftTransactionType, value.intValue(), FinalTransactionId);
			}, new ConsumerParam(transactionId == null, eftTransactionType, null), this::RunOnResult);
		}
		CompletableFuture<EFTTransactionResult> completableFuture = new CompletableFuture<EFTTransactionResult>();
		EFTTransactionAnswer eftTransactionAnswer = new EFTTransactionAnswer();
		eftTransactionAnswer.TransactionSuccess = false;
		eftTransactionAnswer.ValidationStatus = eftRequestValidationStatus;
		EFTTransactionResult eftTransactionResult = new EFTTransactionResult(eftTransactionAnswer, null);
		// Here, a validation failure also carries a document error in simplified mode.
		if (Simplified) {
			eftTransactionResult.documentAnswer = new DocumentAnswer();
			eftTransactionResult.documentAnswer.Error = new AdeleError(ErrorType.errEftValidation, eftTransactionAnswer.ValidationStatus.name(), 0);
		}
		completableFuture.complete(eftTransactionResult);
		return completableFuture;
	}

	public CompletableFuture<EFTTransactionResult> ParameterDownload() {
		// Parameter download goes through RunOnResult, so it is stored and, in simplified mode,
		// printed.
		return supplyOn(eftCommunication::ParameterDownload,
				new ConsumerParam(Simplified, EFTTransactionType.ParameterDownload, null),
				this::RunOnResult);
	}

	public CompletableFuture<EFTTransactionResult> Handshake() {
		// Handshake is recorded under the HandshakeRequest type.
		return supplyOn(eftCommunication::Handshake,
				new ConsumerParam(Simplified, EFTTransactionType.HandshakeRequest, null),
				this::RunOnResult);
	}

	/**
	 * Builds the future by hand and completes it only after runOnResult has finished, so any side
	 * effects happen before callers resume. Any throwable from the backend or the callback
	 * completes the future exceptionally instead of being lost in the executor.
	 */
	private CompletableFuture<EFTTransactionResult> supplyOn(Supplier<EFTTransactionAnswer> supplier, ConsumerParam consumerParam, Consumer<ConsumerParam> runOnResult) {
		CompletableFuture<EFTTransactionResult> cf = new CompletableFuture<>();
		eftComExecutor.submit(() -> {
			try {
				EFTTransactionAnswer eftTransactionAnswer = supplier.get();
				EFTTransactionResult transactionResult = new EFTTransactionResult(eftTransactionAnswer, null);
				if (runOnResult != null) {
					// ConsumerParam is immutable, so a new one is built with the result filled in.
					runOnResult.accept(new ConsumerParam(consumerParam.isPrint(), consumerParam.getTransactionType(), transactionResult));
				}
				cf.complete(transactionResult);
			} catch (Throwable t) {
				cf.completeExceptionally(t);
			}
		});
		return cf;
	}

	public boolean isSimplified() {
		return Simplified;
	}

	/**
	 * Lombok makes the fields private and final, with getters and an all-args constructor; result
	 * stays null until supplyOn builds the filled-in copy.
	 */
	@lombok.Value
	private static class ConsumerParam {
		boolean print;
		EFTTransactionType transactionType;
		EFTTransactionResult result;
	}
}
