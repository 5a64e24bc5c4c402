/*
 * Runs card-terminal transactions through two AdeleService paths and checks the same outcomes on
 * both. One path is the SOAP client of the running middleware, which uses the terminal named in
 * the settings. The other is an AdeleServiceImpl built here around a Paynance terminal and the
 * Paynance stub. Each test checks the answer, the newest efttransaction row read straight from the
 * SQLite file, and the request logs of the Paynance stub and the device stub. The tests share one
 * database and one pair of stub logs. For that reason the checks look at the newest row or compare
 * log sizes taken before and after, rather than absolute contents.
 */
package hu.evdalin.adelehu.eft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evdalin.adelehu.MiddlewareTestBase;
import hu.evdalin.adelehu.service.AdeleService;
import hu.evdalin.adelehu.service.AdeleServiceImpl;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.paynance.PaynanceStub;

/**
 * The card-terminal jobs. The middleware runs with EftTerminal.Type=OtpBankSerial (the ospi stand-in) and is
 * reached over SOAP; the Paynance terminal is built as EFTCommunicationConfig builds it and reached
 * through the same AdeleServiceImpl, against the Paynance stand-in.
 */
class EftJobsTest extends MiddlewareTestBase
{
    /**
     * Serves PAYNANCE_PORT from the first test to the last; its log lists each request with its
     * response code, which the tests search.
     */
    static PaynanceStub paynance;
    /**
     * Built in this JVM rather than reached over SOAP, but it shares sql and drv with the running
     * middleware, so its rows land in the table lastRow reads.
     */
    static AdeleService payn;

    @BeforeAll
    static void paynance() throws Exception
    {
        // The merchant, password, source code and terminal id passed here are the same values the
        // base class writes into the Paynance.* settings.
        paynance = new PaynanceStub(PAYNANCE_PORT, "merchant", "secret", "SRC1", "T0001");
        paynance.start();
        Environment env = ctx.getEnvironment();
        // Builds the terminal through the same factory method the configuration class exposes,
        // feeding it the context's Environment values; the poll interval and timeout are read as
        // Long, 20 and 5000 here.
        EFTCommunication terminal = new EFTCommunicationConfig().EFTTerminalPaynance(env.getProperty("Paynance.MerchantId"),
                env.getProperty("Paynance.Password"), env.getProperty("Paynance.SourceCode"), env.getProperty("Paynance.TerminalId"),
                env.getProperty("Paynance.CashRegisterId"), env.getProperty("Paynance.BaseUrl"),
                env.getProperty("Paynance.PollIntervalMs", Long.class), env.getProperty("Paynance.PollTimeoutMs", Long.class));
        // Reuses the context's ExecutorService bean so the service runs its work on the
        // middleware's own executor.
        payn = new AdeleServiceImpl(new EFTCommunicationService(terminal, ctx.getBean(ExecutorService.class), sql, drv), sql);
        // Opens the fiscal day once before any test, since cardSaleBacksOneReceipt prints receipts
        // and needs an open day.
        openDayIfClosed();
    }

    @AfterAll
    static void stopPaynance()
    {
        paynance.stop();
    }

    /**
     * Every request carries the cashier "anna"; callers pass a null amount and an empty reference
     * for requests without them, such as handshake, login, closing and parameter download.
     */
    static EFTTransactionAnswer eft(AdeleService service, EFTTransactionType type, Double amount, String referenceId)
    {
        EFTTransaction request = new EFTTransaction();
        request.Type = type;
        request.Amount = amount;
        request.ReferenceId = referenceId;
        request.Cashier = "anna";
        return service.EFTTransaction(request);
    }

    static String ref()
    {
        // A nanosecond clock reading gives a distinct reference on each call within a run, for
        // example "R83412009123".
        return "R" + System.nanoTime();
    }

    /** transactiontype, transactionsuccess, amount, referenceid and document of the newest efttransaction row */
    static String lastRow() throws Exception
    {
        // Opens its own JDBC connection on the database file relative to the working directory.
        // Example result: "Purchase 1 1500.0 R42 0", where 1 is transactionsuccess and the last 0
        // is the unbound document (getInt gives 0 for NULL). It returns "none" when the table is
        // empty.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:db/adele_mid.db");
             ResultSet rs = c.createStatement().executeQuery("SELECT transactiontype, transactionsuccess, amount, referenceid, document FROM efttransaction ORDER BY id DESC LIMIT 1"))
        {
            return rs.next() ? rs.getString(1) + " " + rs.getInt(2) + " " + rs.getDouble(3) + " " + rs.getString(4) + " " + rs.getInt(5) : "none";
        }
    }

    /**
     * Builds a receipt with one item at the full amount and one Bankcard payment per reference id,
     * each tied to its EFT transaction through EftReferenceId.
     */
    static Document receipt(double amount, String... eftReferenceIds)
    {
        Document doc = document(DocumentType.Receipt, amount, item("Kenyér", amount, 3));
        doc.Payments = new ArrayList<>();
        for (String id : eftReferenceIds)
        {
            Payment payment = new Payment();
            payment.PaymentType = PaymentType.Bankcard;
            payment.PaymentName = "BANKKÁRTYA";
            // Splits the amount evenly. receipt(3000, otp, pay) gives two payments of 1500.0; with
            // no ids the payment list stays empty.
            payment.Amount = amount / eftReferenceIds.length;
            payment.EftReferenceId = id;
            doc.Payments.add(payment);
        }
        return doc;
    }

    @Test
    void handshakeAndCashierLogin() throws Exception
    {
        for (AdeleService service : List.of(soap, payn))
        {
            // The handshake sends no amount and no reference, so the row shows amount 0.0,
            // referenceid null and document 0.
            EFTTransactionAnswer handshake = eft(service, EFTTransactionType.HandshakeRequest, null, "");
            assertEquals(EFTCommunicationStatus.Success, handshake.ComStatus);
            assertTrue(handshake.TransactionSuccess);
            assertEquals("HandshakeRequest 1 0.0 null 0", lastRow());
            assertTrue(eft(service, EFTTransactionType.CashierLogin, null, "").TransactionSuccess);
        }
        // Only the Paynance path talks HTTP; the handshake on it has to have posted to
        // /devices/search and got 200.
        assertTrue(paynance.log().stream().anyMatch(line -> line.startsWith("POST /devices/search") && line.contains("-> 200")));
    }

    @Test
    void cardSaleBacksOneReceipt() throws Exception
    {
        List<EFTTransactionAnswer> sales = new ArrayList<>();
        for (AdeleService service : List.of(soap, payn))
        {
            eft(service, EFTTransactionType.CashierLogin, null, "");
            String id = ref();
            EFTTransactionAnswer sale = eft(service, EFTTransactionType.Purchase, 1500.0, id);
            // A successful sale echoes both the requested amount and the reference id.
            assertEquals(List.of(true, 1500.0, id), List.of(sale.TransactionSuccess, sale.Amount, sale.ReferenceId));
            assertEquals("Purchase 1 1500.0 " + id + " 0", lastRow());
            sales.add(sale);
        }
        String otp = sales.get(0).ReferenceId, pay = sales.get(1).ReferenceId;
        // The Paynance request body carries 150000 for the 1500.0 sale, a factor of 100, next to
        // the reference as merchantReference.
        assertTrue(paynance.log().stream().anyMatch(line -> line.contains("\"merchantReference\":\"" + pay + "\",\"amount\":150000")));
        // With a 4000 receipt each payment is 2000.0 against a 1500.0 sale, so the amounts
        // mismatch. The 3000 receipt splits into 1500.0 each, which matches both sales.
        assertEquals(ErrorType.errEftTransactionAmountMissmatch, soap.Document(receipt(4000, otp, pay)).Error.AdeleErrorType);
        assertEquals(ErrorType.errOK, soap.Document(receipt(3000, otp, pay)).Error.AdeleErrorType);
        // Printing the receipt sends the OTP sale's approval code to the device, and the device
        // answers RC=0.
        assertTrue(device.log().contains("PN;APPROVAL;00;" + sales.get(0).ApprovalCode + " -> RC=0;PN"));
        // After the print, both transactions point at the printed document.
        assertTrue(sql.getEftTransaction(otp).documentId > 0 && sql.getEftTransaction(pay).documentId > 0);
        // A transaction already bound to a receipt is refused for a second one.
        assertEquals(ErrorType.errEftTransactionAlreadyUsed, soap.Document(receipt(1500, otp)).Error.AdeleErrorType);
    }

    @Test
    void refundAndCancel() throws Exception
    {
        for (AdeleService service : List.of(soap, payn))
        {
            eft(service, EFTTransactionType.CashierLogin, null, "");
            assertTrue(eft(service, EFTTransactionType.Purchase, 2000.0, ref()).TransactionSuccess);
            // The refund carries its own fresh reference and is not linked to the preceding
            // purchase.
            EFTTransactionAnswer refund = eft(service, EFTTransactionType.MerchandiseReturn, 700.0, ref());
            assertEquals(List.of(true, 700.0), List.of(refund.TransactionSuccess, refund.Amount));
            assertTrue(lastRow().startsWith("MerchandiseReturn 1 700.0"));
            assertTrue(eft(service, EFTTransactionType.Cancel, 2000.0, ref()).TransactionSuccess);
            assertTrue(lastRow().startsWith("Cancel 1"));
        }
        List<String> log = paynance.log();
        assertTrue(log.stream().anyMatch(line -> line.contains("Approved (stand-alone refund)")));
        // The cancel on the Paynance path is the last request of the loop, so the newest log line
        // is its DELETE of the session, marked REVERSED.
        assertTrue(log.get(log.size() - 1).startsWith("DELETE /sessions/") && log.get(log.size() - 1).contains("REVERSED"));
    }

    @Test
    void closingWithShiftTotalsAndParameterDownload() throws Exception
    {
        eft(soap, EFTTransactionType.CashierLogin, null, "");
        // Closing once first zeroes the shift totals, so only the three transactions that follow
        // are counted.
        eft(soap, EFTTransactionType.CloseTerminal, null, "");
        eft(soap, EFTTransactionType.CashierLogin, null, "");
        eft(soap, EFTTransactionType.Purchase, 1200.0, ref());
        eft(soap, EFTTransactionType.Purchase, 800.0, ref());
        eft(soap, EFTTransactionType.MerchandiseReturn, 300.0, ref());
        EFTTransactionAnswer close = eft(soap, EFTTransactionType.CloseTerminal, null, "");
        for (EFTClosingData totals : List.of(close.ClosingInformation.LocalData, close.ClosingInformation.HostData))
        {
            // 1200 + 800 gives two purchases worth 2000.0, and one return of 300.0. The terminal's
            // local totals and the host totals have to agree.
            assertEquals(List.of(2, 2000.0, 1, 300.0), List.of(totals.NumberOfPurchase, totals.ValueOfPurchase, totals.NumberOfReturnTransaction, totals.ValueOfReturnTransaction));
        }
        assertEquals("CloseTerminal 1 0.0 null 0", lastRow());
        assertTrue(eft(soap, EFTTransactionType.ParameterDownload, null, "").TransactionSuccess);
        assertEquals("ParameterDownload 1 0.0 null 0", lastRow());
        // Counts the Paynance requests so far, so the check below shows that closing and parameter
        // download on that terminal succeed without any HTTP request.
        int requests = paynance.log().size();
        assertTrue(eft(payn, EFTTransactionType.CloseTerminal, null, "").TransactionSuccess);
        assertTrue(eft(payn, EFTTransactionType.ParameterDownload, null, "").TransactionSuccess);
        assertEquals(requests, paynance.log().size());
    }

    @Test
    void simplifiedPayEftPrintsAndReprintsTheSlip() throws Exception
    {
        EFTCommunicationService service = ctx.getBean(EFTCommunicationService.class);
        // Turns on the private Simplified flag of the context's service bean by reflection; the
        // finally block turns it off again for the other tests.
        ReflectionTestUtils.setField(service, "Simplified", true);
        try
        {
            eft(soap, EFTTransactionType.CashierLogin, null, "");
            var paid = soap.PayEft(EFTPaymentType.Purchase, 2500.0, null);
            assertEquals(ErrorType.errOK, paid.Error.AdeleErrorType);
            // In this mode PayEft gives back the new transaction's reference id in
            // AdeleErrorDescription, and the reprint below uses it.
            String id = paid.Error.AdeleErrorDescription;
            assertTrue(lastRow().startsWith("Purchase 1 2500.0 " + id));
            assertEquals(ErrorType.errOK, soap.PrintEftSlip(id).Error.AdeleErrorType);
            // The reprint reaches the device with the copy header "BIZONYLAT MÁSOLAT".
            assertTrue(device.log().stream().anyMatch(line -> line.contains("BIZONYLAT MÁSOLAT")));
            assertEquals(ErrorType.errEftTransaction, soap.PayEft(EFTPaymentType.Purchase, 1999.0, null).Error.AdeleErrorType);
        }
        finally
        {
            ReflectionTestUtils.setField(service, "Simplified", false);
        }
    }

    @Test
    void refusedRequestsReachNoTerminal() throws Exception
    {
        // Takes the newest row and the Paynance log size first, so the checks below can show that
        // no request reached the terminal and no row was written.
        String row = lastRow();
        int requests = paynance.log().size();
        // Validation runs before any terminal call: a null amount, a negative amount and an empty
        // reference each get their own status.
        assertEquals(EFTRequestValidationStatus.AmountNotSet, eft(payn, EFTTransactionType.Purchase, null, ref()).ValidationStatus);
        assertEquals(EFTRequestValidationStatus.AmountInvalid, eft(payn, EFTTransactionType.Purchase, -5.0, ref()).ValidationStatus);
        assertEquals(EFTRequestValidationStatus.ReferenceIdInvalid, eft(payn, EFTTransactionType.Purchase, 100.0, "").ValidationStatus);
        assertEquals(requests, paynance.log().size());
        assertEquals(row, lastRow());
    }
}
