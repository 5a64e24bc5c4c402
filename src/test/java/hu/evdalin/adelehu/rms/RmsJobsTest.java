/*
 * Checks that documents printed through the SOAP service are reported by the context's RMSClient
 * to an RmsStub concentrator, with each sending period triggered by hand. The tests then check the
 * concentrator's log and each record's status in the rms table. The static rms and concentrator
 * are shared by all tests. @BeforeAll first pushes records queued by earlier test classes to a
 * throwaway concentrator, so the log of the one the tests use holds only their own traffic. The
 * @Order values matter: test 3 closes the day, and test 4 then needs a new concentrator and stops
 * and restarts it.
 */
package hu.evdalin.adelehu.rms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evdalin.adelehu.MiddlewareTestBase;
import hu.evdalin.adelehu.db.SQLRms;
import hu.evdalin.adelehu.service.Customer;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.Item;
import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.rms.RmsStub;

/**
 * Documents printed over SOAP are reported by the RMSClient the context built (its
 * SendToServer called directly; the harness sets its period to an hour) to the RMS concentrator
 * stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RmsJobsTest extends MiddlewareTestBase
{
    /**
     * The RMSClient bean of the shared context, the instance on which printed documents are
     * queued.
     */
    static RMSClient rms;
    static RmsStub concentrator;

    @BeforeAll
    static void concentrator() throws Exception
    {
        rms = ctx.getBean(RMSClient.class);
        // what earlier tests left queued (a closure of today among it) goes to a concentrator of its own
        concentrator = standIn();
        // Sends until a period adds no log lines; heard starts at -1, so at least one send
        // happens. Example: sizes 0, then 3 after the first send, then 3 after the second: two
        // sends, then the loop ends.
        for (int heard = -1; heard != concentrator.log().size(); )
        {
            heard = concentrator.log().size();
            send(rms);
        }
        // The fresh concentrator starts with an empty log, so later contains checks cannot match
        // leftovers.
        concentrator.stop();
        concentrator = standIn();
    }

    @AfterAll
    static void stop()
    {
        concentrator.stop();
    }

    @BeforeEach
    void dayIsOpen() throws Exception
    {
        // Test 3 closes the fiscal day, and every test prints, so the day is reopened before each
        // one.
        openDayIfClosed();
    }

    static RmsStub standIn() throws Exception
    {
        // The concentrator is started on RMS_PORT with the registration number from the
        // rms.ntakregno property.
        RmsStub stub = new RmsStub(RMS_PORT, ctx.getEnvironment().getProperty("rms.ntakregno"), null);
        stub.start();
        return stub;
    }

    static void send(RMSClient client)
    {
        // SendToServer is invoked reflectively, so each test decides exactly when a sending period
        // runs instead of waiting for the scheduled one.
        ReflectionTestUtils.invokeMethod(client, "SendToServer");
    }

    /** Prints a document paid in cash, waiting out the database upkeep that follows a closure; returns its id. */
    static String print(DocumentType type, double amount, String original, String reason, Item... items) throws Exception
    {
        Document doc = document(type, amount, items);
        doc.OriginalDocument = original;
        doc.Reason = reason;
        doc.Payments = List.of(cash(amount));
        // Customer data is filled in only for types that need it, such as the Invoice in test 1.
        if (type.IsCustomerDataNeeded())
        {
            doc.CustomerData = new Customer();
            doc.CustomerData.CustomerName = "Minta Kft";
            doc.CustomerData.AddressZip = "1011";
            doc.CustomerData.AddressCity = "Budapest";
            doc.CustomerData.AddressPublicPlace = "Fő";
            doc.CustomerData.AddressPublicPlaceType = "utca";
            doc.CustomerData.AddressHouseNumber = "2";
        }
        DocumentAnswer answer = print(doc);
        // Checked here so that no later status lookup runs against a refused document that has no
        // record.
        assertEquals(ErrorType.errOK, answer.Error.AdeleErrorType);
        return answer.DocumentID;
    }

    /** The rms record of a document: its sid is the document id (an invoice's adds '#' and the invoice number). */
    static SQLRms row(String documentId) throws Exception
    {
        // Reads the sid straight from the SQLite file, matching the id exactly or the id followed
        // by '#' and anything, then loads the full record by that sid. It returns null when there
        // is no record, so a missing row fails at .status.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:db/adele_mid.db");
                PreparedStatement st = c.prepareStatement("SELECT sid FROM rms WHERE sid = ? OR sid LIKE ?"))
        {
            st.setString(1, documentId);
            st.setString(2, documentId + "#%");
            ResultSet rs = st.executeQuery();
            return rs.next() ? sql.getRmsBySid(rs.getString(1)) : null;
        }
    }

    static String log()
    {
        // Joined with newlines so that contains matches within the log, and indexOf in test 3
        // compares the order in which lines arrived.
        return String.join("\n", concentrator.log());
    }

    @Test
    @Order(1)
    void ordersAndTheDeletionGoOutInOneSendingPeriod() throws Exception
    {
        String receipt = print(DocumentType.Receipt, 1020, null, null, item("Kávé", 900, 3), item("Kifli", 120, 1));
        String invoice = print(DocumentType.Invoice, 1500, null, null, item("Ebéd", 1500, 3));
        String voided = print(DocumentType.Receipt, 300, null, null, item("Víz", 300, 3));
        String voiding = print(DocumentType.Void, 300, voided, "S1", item("Víz", 300, 3));
        send(rms);
        // The receipt's line carries today's date, the 1020 total (900 + 120) and its 2 item
        // lines.
        assertTrue(log().contains("accepted order " + receipt + " " + receipt + " day " + LocalDate.now() + " total 1020 items 2"));
        assertTrue(log().contains("accepted order " + invoice));
        assertTrue(log().contains("deleted order " + voided));
        // The voiding document's own record must also end as sent, even though only the deletion
        // of the voided order shows in the log.
        for (String doc : List.of(receipt, invoice, voided, voiding))
            assertEquals(SQLRms.RmsStatus.rmssSent, row(doc).status, doc);
    }

    @Test
    @Order(2)
    void aRefusedOrderKeepsItsErrorAndDoesNotBlockTheOthers() throws Exception
    {
        String sold = print(DocumentType.Receipt, 500, null, null, item("Tea", 500, 3));
        // This send reports the sale first, so the later void has a known order to delete.
        send(rms);
        // The refund points to an original document the concentrator was never given, so it is
        // refused with OrderIdUnknown and marked not to be retried.
        String refused = print(DocumentType.Refund, 120, "NY/A99900001/0009/00999", "V1", item("Kifli", 120, 1));
        String voiding = print(DocumentType.Void, 500, sold, "S1", item("Tea", 500, 3));
        send(rms);
        assertEquals(SQLRms.RmsStatus.rmssSendFailNoRetry, row(refused).status);
        assertTrue(row(refused).fail_reason.contains("OrderIdUnknown"));
        // The void in the same period still goes out: one refused record does not stop the others.
        assertEquals(SQLRms.RmsStatus.rmssSent, row(voiding).status);
        assertTrue(log().contains("deleted order " + sold));
    }

    @Test
    @Order(2)
    void aCardPaymentWithoutANameIsReported() throws Exception
    {
        Document doc = document(DocumentType.Receipt, 600, item("Süti", 600, 3));
        Payment card = new Payment();
        card.PaymentType = PaymentType.Bankcard;
        card.Amount = 600.0;
        doc.Payments = List.of(card);
        String receipt = print(doc).DocumentID;
        send(rms);
        // The trailing space keeps this id from matching as the prefix of a longer id.
        assertTrue(log().contains("accepted order " + receipt + " "));
        assertEquals(SQLRms.RmsStatus.rmssSent, row(receipt).status);
    }

    @Test
    @Order(3)
    void theDayClosingGoesOutAfterTheOrders() throws Exception
    {
        String receipt = print(DocumentType.Receipt, 800, null, null, item("Sör", 800, 3));
        assertEquals(ErrorType.errOK, soap.CloseFiscalDay().AdeleErrorType);
        send(rms);
        String log = log();
        int order = log.indexOf("accepted order " + receipt);
        int closure = log.indexOf("closure of " + LocalDate.now());
        // The closure must be logged after the receipt's accepted order, even though both were
        // sent in the same period.
        assertTrue(order >= 0 && closure > order);
        // Only the closure's own line, up to the next newline, must end with ": OK".
        assertTrue(log.substring(closure, log.indexOf('\n', closure)).endsWith(": OK"));
        assertEquals(SQLRms.RmsStatus.rmssSent, row(sql.getLastDocumentByType("CloseFiscalDay", null).DocumentId).status);
    }

    @Test
    @Order(4)
    void recordsWaitForTheConcentratorAndGoOutOnceAfterARestart() throws Exception
    {
        // the device's next day has today's date, which the concentrator has closed: a new concentrator
        concentrator.stop();
        concentrator = standIn();
        String sold = print(DocumentType.Receipt, 400, null, null, item("Pogácsa", 400, 1));
        send(rms);
        // With the concentrator stopped, the next period fails, and the void stays rmssSendFail,
        // which is retryable, unlike test 2's NoRetry.
        concentrator.stop();
        String voiding = print(DocumentType.Void, 400, sold, "S1", item("Pogácsa", 400, 1));
        send(rms);
        assertEquals(SQLRms.RmsStatus.rmssSendFail, row(voiding).status);
        assertEquals(SQLRms.RmsStatus.rmssSent, row(sold).status);

        // the restarted middleware: a new RMSClient, configured by Spring, requeues what is unsent
        RMSClient restarted = new RMSClient(sql);
        // Gives the new instance the injected fields that Spring gives the bean; Init then
        // requeues the unsent records.
        ctx.getAutowireCapableBeanFactory().autowireBean(restarted);
        restarted.Init();
        // The same stub is restarted, so its log still holds the sale from the first send.
        concentrator.start();
        // Up to five periods, stopping as soon as the void is sent; the assertion below reports it
        // if it never is.
        for (int i = 0; i < 5 && row(voiding).status != SQLRms.RmsStatus.rmssSent; i++)
            send(restarted);
        assertEquals(SQLRms.RmsStatus.rmssSent, row(voiding).status);
        // Exactly one accepted line for the sale shows that the restart did not resend a record
        // that had already been sent.
        assertEquals(1, concentrator.log().stream().filter(l -> l.startsWith("accepted order " + sold + " ")).count());
        assertTrue(log().contains("deleted order " + sold));
    }
}
