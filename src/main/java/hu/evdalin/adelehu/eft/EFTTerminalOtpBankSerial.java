/*
 * Drives a card payment terminal over a serial port through the `EftDriver` from ospi.integration,
 * and turns its results into `EFTTransactionAnswer` objects. `Init` opens the port from the
 * configured port name and baud rate, and leaves `eftdriver` null when it cannot. Each operation
 * then checks that driver, calls it, and converts the returned `EftResult` or `EftShiftDetails`,
 * sorting its return code into a success, declined or communication-status answer. The shared
 * `cashierloggedin` flag enforces call order: `CashierLogin` sets it, `Transaction` and
 * `CloseTerminal` require it, `CloseTerminal` clears it, `ParameterDownload` requires it to be
 * clear and `Handshake` ignores it.
 */
package hu.evdalin.adelehu.eft;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;

import ospi.integration.AppReturnCode;
import ospi.integration.EftDriver;
import ospi.integration.EftResult;
import ospi.integration.EftShiftDetails;
import ospi.integration.TransactionType;

/**
 * With ignoreResourceNotFound, a missing properties file does not stop the context from starting;
 * when present it supplies the EftTerminal.* values below.
 */
@PropertySource(
		value = "file:./config/chdu.properties",
		ignoreResourceNotFound = true
		)
public class EFTTerminalOtpBankSerial implements EFTCommunication {

	private final static Logger log = LogManager.getLogger(EFTTerminalOtpBankSerial.class);
	
	/**
	 * Used only for the fallback timestamp in MakeDateTime, when the terminal's date or time
	 * cannot be parsed.
	 */
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Whole-string patterns (used with matches()): eight digits split 4-2-2 for the date, six
	 * digits split 2-2-2 for the time.
	 */
	private static final Pattern ptnDate = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
	private static final Pattern ptnTime = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})");
	
	/**
	 * Only these three types are supported; for any other type Transaction returns at once with
	 * TransactionSuccess false and no statuses set.
	 */
	private static final Map<EFTTransactionType,TransactionType> TransactionPairs;
	static {
		Map<EFTTransactionType,TransactionType> tempmap = new HashMap<>();
		tempmap.put(EFTTransactionType.Purchase, TransactionType.Debit);
		tempmap.put(EFTTransactionType.Cancel, TransactionType.Cancel);
		tempmap.put(EFTTransactionType.MerchandiseReturn, TransactionType.Return);
		TransactionPairs = Collections.unmodifiableMap(tempmap);
	}
	
	/**
	 * Keys are the first field of each receipt line. An empty code falls back to Justify, and both
	 * "B" and "JB" give JustifyBold.
	 */
	private static final Map<String,EFTPrinteredRowFormat> PrintedRowFormat;
	static {
		Map<String,EFTPrinteredRowFormat> rfmap = new HashMap<>();
		rfmap.put("C", EFTPrinteredRowFormat.Center);
		rfmap.put("R", EFTPrinteredRowFormat.Right);
		rfmap.put("L", EFTPrinteredRowFormat.Left);
		rfmap.put("J", EFTPrinteredRowFormat.Justify);
		rfmap.put("B", EFTPrinteredRowFormat.JustifyBold);
		rfmap.put("P", EFTPrinteredRowFormat.Paragraph);
		rfmap.put("CB", EFTPrinteredRowFormat.CenterBold);
		rfmap.put("RB", EFTPrinteredRowFormat.RightBold);
		rfmap.put("LB", EFTPrinteredRowFormat.LeftBold);
		rfmap.put("JB", EFTPrinteredRowFormat.JustifyBold);
		rfmap.put("PB", EFTPrinteredRowFormat.ParagraphBold);
		rfmap.put("", EFTPrinteredRowFormat.Justify);
		PrintedRowFormat = Collections.unmodifiableMap(rfmap);
	}
	
	/**
	 * Null whenever the port is not open; every public operation checks it and reports CannotOpen
	 * instead of calling the driver.
	 */
	private EftDriver eftdriver = null;
	/**
	 * Set by CashierLogin and cleared only by a successful or declined CloseShift. It gates
	 * Transaction and CloseTerminal, and blocks ParameterDownload.
	 */
	private boolean cashierloggedin = false;

	@Value("${EftTerminal.Comport}") private String comport = null;
	/**
	 * Defaults to 115200 when the property is absent.
	 */
	@Value("${EftTerminal.Baudrate:115200}") private int baudrate = 0;
			
	EFTTerminalOtpBankSerial() {
		log.info("EftTerminalOtpBankSerial created");
	}
	
	@PostConstruct
	public void Init() {
		if( comport != null && !comport.isEmpty() && baudrate > 0 ) {
			log.info("Opening communication port. Comport={}, Baudrate={}", comport, baudrate);
			try {
	    		eftdriver = new EftDriver();
	    		log.info("OSPI driver version: {}", eftdriver.Version);
				if( eftdriver.Open(comport, baudrate) ) {
		    		log.info("Communication port opened successfully");
				}else {
					// Drops a driver whose port failed to open, so later calls take the CannotOpen
					// path.
					eftdriver = null;	
		    		log.error("Failed to open communication port");
				}
			}catch(Exception e) {
				log.error("Failed to configure terminal communication", e);
				eftdriver = null;
			}
		}else {
			log.info("Terminal configuration was not set properly(EftTerminal.Comport, EftTerminal.Baudrate). Card payment is not available");
		}
	}
	
	/**
	 * Reformats the terminal's compact date and time with dots and colons, e.g. "12345678" and
	 * "010203" become "1234.56.78 01:02:03". Null or non-matching input yields the current time in
	 * the dash-separated simpleDateFormat style instead.
	 */
	private static String MakeDateTime( String date, String time ) {
		if( date != null && time != null ) {
			Matcher matchDate = ptnDate.matcher(date);
			Matcher matchTime = ptnTime.matcher(time);
			if( matchDate.matches() && matchTime.matches() ) {
				try {
					return String.format("%s.%s.%s %s:%s:%s",matchDate.group(1),matchDate.group(2),matchDate.group(3),matchTime.group(1),matchTime.group(2),matchTime.group(3));
				} catch (Exception e) {					
				}
			}
		}
		return simpleDateFormat.format(new Date());
	}
	
	/**
	 * Parses receipt text into rows. Each line is split on '|' or '~'; the first field picks the
	 * format, the next is the name and the one after is the value. Lines with an unknown format
	 * code are dropped. Returns null rather than an empty list when nothing is kept, and callers
	 * test for null to leave PrintedReceipt unset.
	 */
	private static List<EFTPrintedRow> MakePrintedRows( String printString ) {
		if( printString != null && !printString.isEmpty() ) {
			List<EFTPrintedRow> printedRows = new ArrayList<>();
			String[] lines = printString.split("\n");
			Arrays.asList(lines).forEach((line)->
			{
				if( !line.isEmpty() ) {
					// String.split drops trailing empty fields, so a line made only of separators
					// gives an empty array, hence the length check.
					String[] part = line.split("[|~]");
					if( part.length > 0 ) {
						// A repeated format code in the first two fields is skipped, e.g.
						// "C|C|Total|100" gives Center, "Total", "100", while "L|Shop" gives Left,
						// "Shop" and a null value.
						int offset = (part.length > 1 && part[0].equals(part[1])) ? 1 : 0;
						EFTPrintedRow eftPrintedRow = new EFTPrintedRow();
						eftPrintedRow.Format = PrintedRowFormat.get(part[offset]);
						if( eftPrintedRow.Format != null ) {
							eftPrintedRow.LineName = ( part.length > (1+offset) ) ? part[1+offset] : "";
							eftPrintedRow.LineValue = ( part.length > (2+offset) ) ? part[2+offset] : null;
							printedRows.add(eftPrintedRow);
						}
					}
				}
			});
			if( !printedRows.isEmpty() ) {
				return printedRows;
			}
		}
		return null;
	}
	
	/**
	 * Builds a full answer from a driver result and always marks it Valid, Success and successful;
	 * callers then overwrite TransactionSuccess from the return code. ResponseCode and
	 * ResponseText carry the terminal's own code and description.
	 */
	private EFTTransactionAnswer EFTResultToEFTTransactionAnswer( EftResult eftResult ) {
		EFTTransactionAnswer answer = new EFTTransactionAnswer();
		answer.ResponseCode = eftResult.EftReturnCode.ReturnCode;
		answer.SupplementaryErrorCode = null;
		answer.ResponseText = eftResult.EftReturnCode.Description;
		answer.TerminalId = eftResult.TerminalIdentifier;
		answer.ReferenceId = eftResult.Reference;
		answer.CashierId = eftResult.CashierIdentifier;
		answer.CardType = eftResult.CardType;
		answer.CardNumber = eftResult.CardNumber;
		// The driver amount is in hundredths, e.g. 12345 becomes 123.45.
		answer.Amount = eftResult.Amount / 100.0;
		answer.CardReadMethod = null;
		answer.ApprovalCode = eftResult.ApprovalCode;
		answer.AcquirerName = eftResult.AcquirersName;
		answer.TransactionNumber = eftResult.TransactionNumber;
		answer.TransactionDateTime = MakeDateTime( eftResult.Date, eftResult.Time );
		List<EFTPrintedRow> printedRows = MakePrintedRows( eftResult.Printing );
		if( printedRows != null ) {
			answer.PrintedReceipt = new EFTPrintedReceipt();
			answer.PrintedReceipt.PrintedRows = printedRows;
		}
		answer.ClosingInformation = null;
		answer.ValidationStatus = EFTRequestValidationStatus.Valid;
		answer.ComStatus = EFTCommunicationStatus.Success;		
		answer.TransactionSuccess = true;
		return answer;
	}
	
	@Override
	public EFTTransactionAnswer CashierLogin(@NonNull String username) {
		EFTTransactionAnswer answer = new EFTTransactionAnswer();
		answer.TransactionSuccess = false;
		answer.ValidationStatus = EFTRequestValidationStatus.Valid;
		if( eftdriver != null ) {
			try {
				EftResult eftResult = eftdriver.CashierLogin(username);
				if( eftResult.ReturnCode == AppReturnCode.SUCCESS || eftResult.ReturnCode == AppReturnCode.TRANSACTION_DECLINED ) {
					answer = EFTResultToEFTTransactionAnswer(eftResult);
					answer.ComStatus = EFTCommunicationStatus.Success;
					// a declined login with terminal code L32 also counts as logged in
					cashierloggedin = (eftResult.ReturnCode == AppReturnCode.SUCCESS) || ("L32".equals(eftResult.EftReturnCode.ReturnCode)) ;
					answer.TransactionSuccess = cashierloggedin;
				}else {
					if( eftResult.ReturnCode == AppReturnCode.PORT_NOT_OPENED ) {
						answer.ComStatus = EFTCommunicationStatus.CannotOpen;
					}else if( eftResult.ReturnCode == AppReturnCode.EFT_ANSWER_PROCESS_FAILED ) {
						answer.ComStatus = EFTCommunicationStatus.DataError;
					}else {
						answer.ComStatus = EFTCommunicationStatus.SendTimeout;
					}
				}
			}catch (IOException e) {
				log.error("Failed in CashierLogin", e);
				answer.ComStatus = EFTCommunicationStatus.ProtocolError;
			}
		}else {
			answer.ComStatus = EFTCommunicationStatus.CannotOpen;
		}
		return answer;
	}

	@Override
	public EFTTransactionAnswer Transaction(@NonNull EFTTransactionType transactiontype, int value, @NonNull String referenceid) {
		EFTTransactionAnswer answer = new EFTTransactionAnswer();
		answer.TransactionSuccess = false;
		TransactionType transactionType = TransactionPairs.get(transactiontype);
		if( transactionType != null ) {
			if( eftdriver != null ) {
				if( cashierloggedin ) {
					try {
						answer.ValidationStatus = EFTRequestValidationStatus.Valid;
						EftResult eftResult = eftdriver.Transaction(transactionType, value, referenceid);
						// Falls back to the caller's reference when the terminal returns none, so
						// the converted answer still carries an id.
						if( eftResult.Reference == null || eftResult.Reference.isEmpty()) {
							eftResult.Reference = referenceid;
						}
						if( eftResult.ReturnCode == AppReturnCode.SUCCESS || eftResult.ReturnCode == AppReturnCode.TRANSACTION_DECLINED ) {
							answer = EFTResultToEFTTransactionAnswer(eftResult);
							answer.TransactionSuccess = (eftResult.ReturnCode == AppReturnCode.SUCCESS);
						}else {
							// Unlike the other operations, every failure code except
							// PORT_NOT_OPENED maps to DataError here, not SendTimeout.
							if( eftResult.ReturnCode == AppReturnCode.PORT_NOT_OPENED ) {
								answer.ComStatus = EFTCommunicationStatus.CannotOpen;
							}else {
								answer.ComStatus = EFTCommunicationStatus.DataError;
							}
						}
					}catch (IOException e) {
						log.error("Failed to process selling transaction", e);
						answer.ComStatus = EFTCommunicationStatus.ProtocolError;
					}
				}else {
					answer.ValidationStatus = EFTRequestValidationStatus.CashierNotLogged;
					log.info("Cashier not logged in. Cannot use Transaction function");
				}
			}else {
				answer.ComStatus = EFTCommunicationStatus.CannotOpen;
			}
		}
		return answer;
	}

	@Override
	public EFTTransactionAnswer CloseTerminal() {
		EFTTransactionAnswer answer = new EFTTransactionAnswer();
		answer.TransactionSuccess = false;
		answer.ValidationStatus = EFTRequestValidationStatus.Valid;
		if( eftdriver != null ) {
			if( cashierloggedin ) {
				try {
					EftShiftDetails eftShiftDetails = eftdriver.CloseShift();
					if( eftShiftDetails.ReturnCode == AppReturnCode.SUCCESS || eftShiftDetails.ReturnCode == AppReturnCode.TRANSACTION_DECLINED ) {
						cashierloggedin = false;
						answer.ClosingInformation = new EFTClosingInformation();
						// Local and host counters are copied side by side; values are only cast to
						// double, without the 1/100 scaling applied to transaction amounts.
						answer.ClosingInformation.LocalData = new EFTClosingData();
						answer.ClosingInformation.LocalData.NumberOfPurchase = eftShiftDetails.PurchaseTransaction;
						answer.ClosingInformation.LocalData.ValueOfPurchase = (double)eftShiftDetails.PurchaseTransactionValue;
						answer.ClosingInformation.LocalData.NumberOfReturnTransaction = eftShiftDetails.ReturnTransactions;
						answer.ClosingInformation.LocalData.ValueOfReturnTransaction = (double)eftShiftDetails.ReturnTransactionValue;
						answer.ClosingInformation.HostData = new EFTClosingData();
						answer.ClosingInformation.HostData.NumberOfPurchase = eftShiftDetails.PurchaseTransactionHost;
						answer.ClosingInformation.HostData.ValueOfPurchase = (double)eftShiftDetails.PurchaseTransactionValueHost;
						answer.ClosingInformation.HostData.NumberOfReturnTransaction = eftShiftDetails.ReturnTransactionsHost;
						answer.ClosingInformation.HostData.ValueOfReturnTransaction = (double)eftShiftDetails.ReturnTransactionValueHost;
						List<EFTPrintedRow> printedRows = MakePrintedRows( eftShiftDetails.Printing );
						if( printedRows != null ) {
							answer.PrintedReceipt = new EFTPrintedReceipt();
							answer.PrintedReceipt.PrintedRows = printedRows;
						}
						answer.ComStatus = EFTCommunicationStatus.Success;
						answer.TransactionSuccess = (eftShiftDetails.ReturnCode == AppReturnCode.SUCCESS);						
					}else {
						if( eftShiftDetails.ReturnCode == AppReturnCode.PORT_NOT_OPENED ) {
							answer.ComStatus = EFTCommunicationStatus.CannotOpen;
						}else if( eftShiftDetails.ReturnCode == AppReturnCode.EFT_ANSWER_PROCESS_FAILED ) {
							answer.ComStatus = EFTCommunicationStatus.DataError;
						}else {
							answer.ComStatus = EFTCommunicationStatus.SendTimeout;
						}
					}
				}catch (IOException e) {
					log.error("Failed in CloseTerminal", e);
					answer.ComStatus = EFTCommunicationStatus.ProtocolError;
				}
			}else {
				answer.ValidationStatus = EFTRequestValidationStatus.CashierNotLogged;
				log.info("Cashier not logged in. Cannot use CloseTerminal function");
			}
		}else {
			answer.ComStatus = EFTCommunicationStatus.CannotOpen;
		}
		return answer;
	}

	@Override
	public EFTTransactionAnswer ParameterDownload() {
		EFTTransactionAnswer answer = new EFTTransactionAnswer();
		answer.TransactionSuccess = false;
		answer.ValidationStatus = EFTRequestValidationStatus.Valid;
		if( eftdriver != null ) {
			if( !cashierloggedin ) {
				try {
					EftResult eftResult = eftdriver.ParameterDownload();
					answer = getEftTransactionAnswer(answer, eftResult);
				}catch (IOException e) {
					log.error("Failed in ParameterDownload", e);
					answer.ComStatus = EFTCommunicationStatus.ProtocolError;
				}
			}else {
				answer.ValidationStatus = EFTRequestValidationStatus.CashierLogged;
				log.info("Cashier logged in. Cannot use ParameterDownload function");
			}
		}else {
			answer.ComStatus = EFTCommunicationStatus.CannotOpen;
		}
		return answer;
	}

	/**
	 * Shared reply mapping. On SUCCESS or TRANSACTION_DECLINED the passed answer is replaced by a
	 * freshly converted one; otherwise only its ComStatus is set: CannotOpen, DataError, or
	 * SendTimeout for any other code.
	 */
	private EFTTransactionAnswer getEftTransactionAnswer(EFTTransactionAnswer answer, EftResult eftResult) {
		if( eftResult.ReturnCode == AppReturnCode.SUCCESS || eftResult.ReturnCode == AppReturnCode.TRANSACTION_DECLINED ) {
			answer = EFTResultToEFTTransactionAnswer(eftResult);
			answer.TransactionSuccess = (eftResult.ReturnCode == AppReturnCode.SUCCESS);
		}else {
			if( eftResult.ReturnCode == AppReturnCode.PORT_NOT_OPENED ) {
				answer.ComStatus = EFTCommunicationStatus.CannotOpen;
			}else if( eftResult.ReturnCode == AppReturnCode.EFT_ANSWER_PROCESS_FAILED ) {
				answer.ComStatus = EFTCommunicationStatus.DataError;
			}else {
				answer.ComStatus = EFTCommunicationStatus.SendTimeout;
			}
		}
		return answer;
	}

	@Override
	public EFTTransactionAnswer Handshake() {
		EFTTransactionAnswer answer = new EFTTransactionAnswer();
		answer.TransactionSuccess = false;
		answer.ValidationStatus = EFTRequestValidationStatus.Valid;
		if( eftdriver != null ) {			
			try {
				EftResult eftResult = eftdriver.HandshakeRequest();
				answer = getEftTransactionAnswer(answer, eftResult);
			}catch (IOException e) {
				log.error("Failed in Handshake", e);
				answer.ComStatus = EFTCommunicationStatus.ProtocolError;
			}
		}else {
			answer.ComStatus = EFTCommunicationStatus.CannotOpen;
		}
		return answer;
	}

}
