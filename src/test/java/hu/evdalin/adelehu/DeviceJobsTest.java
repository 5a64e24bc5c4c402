/*
 * Sends documents, reports, queries and device commands through the SOAP client soap. The tests
 * check the answers, the rows sql stores and the lines the device logs after a mark taken before
 * each job. Before every test, the day is opened if the driver reports it closed, using an opening
 * document with no items and a cash payment of 0. Methods run by @Order, so the closing, firmware
 * and automatic-closure test runs before the unordered ones. deviceSince joins the new log lines
 * with newlines, so a contains check can span several lines.
 */
package hu.evdalin.adelehu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evdalin.adelehu.aee.connection.Connection;
import hu.evdalin.adelehu.aee.connection.ConnectionFactory;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.service.AdeleError;
import hu.evdalin.adelehu.service.Customer;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.Item;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Every device job through the SOAP client against the fiscal-device stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceJobsTest extends MiddlewareTestBase
{
    /**
     * Runs before every test, so a closure in one test leaves the next test with a newly opened
     * day.
     */
    @BeforeEach
    void dayIsOpen() throws Exception
    {
        if (!drv.GetStatus().OpenedDay)
            assertEquals(ErrorType.errOK, print(doc(DocumentType.DayOpening, 0, List.of(), pay(PaymentType.Cash, 0))).Error.AdeleErrorType);
    }

    /** An item of a value alone (no price, no quantity), unlike the shared one. */
    protected static Item item(String name, double value, int vat)
    {
        Item item = new Item();
        item.ItemType = ItemTypes.Item;
        item.Name = name;
        item.Value = value;
        item.VatRate = vat;
        return item;
    }

    static Payment pay(PaymentType type, double amount)
    {
        Payment payment = new Payment();
        payment.PaymentType = type;
        // The enum name becomes the printed tender name, as the TELI;1;Bankcard: line checked
        // below shows.
        payment.PaymentName = type.name();
        payment.Amount = amount;
        return payment;
    }

    static Document doc(DocumentType type, double amount, List<Item> items, Payment... payments)
    {
        // Builds the document with the shared document() helper and then replaces its payments
        // with exactly those given; giving none yields an empty list.
        Document doc = document(type, amount, items.toArray(new Item[0]));
        doc.Payments = List.of(payments);
        return doc;
    }

    static Customer customer()
    {
        Customer c = new Customer();
        c.CustomerName = "Minta Kft";
        c.AddressZip = "1011";
        c.AddressCity = "Budapest";
        c.AddressPublicPlace = "Fő";
        c.AddressPublicPlaceType = "utca";
        c.AddressHouseNumber = "2";
        return c;
    }

    static String printed(Document doc) throws Exception
    {
        // A queued or refused document fails here rather than returning an id.
        DocumentAnswer answer = print(doc);
        assertEquals(ErrorType.errOK, answer.Error.AdeleErrorType);
        assertTrue(answer.PrintingFinished);
        return answer.DocumentID;
    }

    static String deviceSince(int mark)
    {
        List<String> log = device.log();
        return String.join("\n", log.subList(mark, log.size()));
    }

    static void ok(AdeleError error)
    {
        // The error description is used as the assertion message, so a failure shows why the call
        // was refused.
        assertEquals(ErrorType.errOK, error.AdeleErrorType, error.AdeleErrorDescription);
    }

    @Test
    void documentsArePrintedByTheDeviceAndStored() throws Exception
    {
        int mark = device.log().size();
        List<Item> items = List.of(item("Kenyér", 1000, 3), item("Tej", 700, 1));
        // Items 1000 + 700 = 1700 equal the total, and payments 500 + 1500 − 300 change also make
        // 1700.
        String receipt = printed(doc(DocumentType.Receipt, 1700, items, pay(PaymentType.Bankcard, 500), pay(PaymentType.Cash, 1500),
                pay(PaymentType.Change, -300)));
        assertTrue(receipt.startsWith("NY/"));
        assertEquals(1700, sql.getDocumentByDocumentId(receipt).Rt);
        Document invoice = doc(DocumentType.Invoice, 2540, List.of(item("Szolgáltatás", 2540, 3)), pay(PaymentType.Cash, 2540));
        invoice.CustomerData = customer();
        String invoiceId = printed(invoice);
        assertTrue(invoiceId.startsWith("SZ/"));
        // Refund and void both point at the receipt above and need a customer. Only the reason and
        // the id prefix, V/ or S/, differ.
        for (DocumentType type : new DocumentType[] { DocumentType.Refund, DocumentType.Void })
        {
            Document back = doc(type, 1000, List.of(item("Kenyér", 1000, 3)), pay(PaymentType.Cash, 1000));
            back.CustomerData = customer();
            back.OriginalDocument = receipt;
            back.Reason = type == DocumentType.Refund ? "V1" : "S1";
            assertTrue(printed(back).startsWith(type == DocumentType.Refund ? "V/" : "S/"));
        }
        // Empties get the same V/ prefix as a refund.
        assertTrue(printed(doc(DocumentType.Empties, 50, List.of(item("Üveg", 50, 3)), pay(PaymentType.Cash, 50))).startsWith("V/"));
        Document payIn = doc(DocumentType.PayIn, 5000, List.of(), pay(PaymentType.Cash, 5000));
        payIn.Reason = "01";
        assertTrue(printed(payIn).startsWith("M/"));
        Document payOut = doc(DocumentType.PayOut, 2000, List.of(), pay(PaymentType.Cash, 2000));
        payOut.Reason = "31";
        assertTrue(printed(payOut).startsWith("M/"));
        Document nonFiscal = doc(DocumentType.NonFiscal, 0, List.of());
        // A non-fiscal document carries no payments at all, rather than an empty list.
        nonFiscal.Payments = null;
        nonFiscal.NonFiscalDocumentName = "Rendelés";
        assertTrue(printed(nonFiscal).startsWith("NA/"));
        String log = deviceSince(mark);
        for (String line : new String[] { "BFR", "TELI;1;Bankcard:", "BFI;Minta Kft", "BRF;0;" + receipt, "BVR;" + receipt, "BRF;1",
                "BCIN;01", "BCOUT;31", "BS;Rendelés", "VS -> RC=0" })
            assertTrue(log.contains(line), line);
    }

    @Test
    void refusedDocumentComesBackWithItsErrorAndPrintsNothing() throws Exception
    {
        int mark = device.log().size();
        // The total of 999 does not match the item's 1000, so the document is refused as
        // errEkasaInvalidAmount.
        DocumentAnswer answer = print(doc(DocumentType.Receipt, 999, List.of(item("Alma", 1000, 3)), pay(PaymentType.Cash, 1000)));
        assertEquals(ErrorType.errEkasaInvalidAmount, answer.Error.AdeleErrorType);
        Document payOut = doc(DocumentType.PayOut, 1000, List.of(), pay(PaymentType.Cash, 1000));
        payOut.Reason = "4,";
        assertEquals(ErrorType.errEkasaInvalidOrMissingReason, print(payOut).Error.AdeleErrorType);
        // Refusals happen before the device is addressed: neither document's opening line reaches
        // the log.
        assertFalse(deviceSince(mark).contains("BFR"));
        assertFalse(deviceSince(mark).contains("BCOUT"));
    }

    @Test
    void documentWaitsWhileTheDeviceDoesNotAnswerAndPrintsWhenItIsBack() throws Exception
    {
        // a long receipt keeps the driver busy while the second one passes its checks and is queued;
        // the device then stops answering before the second one is printed
        List<Item> many = new ArrayList<>();
        // 30 items of 10 make the first receipt's 300 and keep the driver printing long enough for
        // the second receipt to be queued behind it.
        for (int i = 0; i < 30; i++)
            many.add(item("Tétel " + i, 10, 3));
        Document first = queued(doc(DocumentType.Receipt, 300, many, pay(PaymentType.Cash, 300)));
        Document waiting = queued(doc(DocumentType.Receipt, 300, List.of(item("Kifli", 300, 3)), pay(PaymentType.Cash, 300)));
        assertTrue(soap.Document(first).Queued);
        assertTrue(soap.Document(waiting).Queued);
        device.setAnswering(false);
        int mark = device.log().size();
        try
        {
            // While the device is silent for 3 s, the waiting receipt gets no DocumentId, so it
            // has not been printed.
            Thread.sleep(3000);
            assertEquals(null, sql.getDocumentByPrintingId(waiting.PrintingId).DocumentId);
        }
        finally
        {
            // Answering is restored even if the check fails; otherwise every later test would talk
            // to a silent device.
            device.setAnswering(true);
        }
        SQLDocument stored;
        long until = System.currentTimeMillis() + 30000;
        // Polls every 200 ms for up to 30 s until the queued receipt has been printed and stored.
        while ((stored = sql.getDocumentByPrintingId(waiting.PrintingId)).DocumentId == null && System.currentTimeMillis() < until)
            Thread.sleep(200);
        assertTrue(stored.DocumentId.startsWith("NY/"));
        // GetDocumentInfo, looked up by printing id, reports the same id the database holds.
        assertEquals(stored.DocumentId, soap.GetDocumentInfo(waiting.PrintingId, null).DocumentID);
        assertTrue(deviceSince(mark).contains("RI;Kifli;300"));
    }

    static Document queued(Document doc)
    {
        // System.nanoTime() keeps the printing ids of separate calls apart, so each lookup finds
        // its own document.
        doc.PrintingId = "PENDING-" + System.nanoTime();
        doc.QueuePrinting = true;
        return doc;
    }

    @Test
    @Order(1)
    void dayClosingAutoClosureAndFirmwareUpgradeAtDayOpening() throws Exception
    {
        int mark = device.log().size();
        // Field 2 of the ?GD;7 answer is the last closure number, which the test expects to grow
        // by one per closure.
        int z = Integer.parseInt(drv.SendFiscalCommand("?GD;7").getFields()[2]);
        ok(soap.CloseFiscalDay());
        assertTrue(deviceSince(mark).contains("BCL;"));
        // CloseFiscalDay prints a cashier report (BCL) and then closure z + 1, which
        // GetClosureData then finds.
        assertTrue(deviceSince(mark).contains("Z -> RC=0;Z;" + (z + 1)));
        assertEquals(z + 1, soap.GetClosureData(z + 1, null).ClosureNumber);

        // With firmware pending, the next day opening upgrades it: FRWUPD is logged, and ?GD;10
        // then reports 2.00.
        device.setPendingFirmware("2.00");
        dayIsOpen();
        assertTrue(deviceSince(mark).contains("FRWUPD -> RC=0"));
        assertTrue(drv.SendFiscalCommand("?GD;10").getAnswer().startsWith("RC=0;?GD;2.00;"));

        // The automatic closure closes the day as closure z + 2. The day is then reopened so later
        // tests find it open.
        drv.AutoCloure();
        assertFalse(drv.GetStatus().OpenedDay);
        assertTrue(deviceSince(mark).contains("Z -> RC=0;Z;" + (z + 2)));
        dayIsOpen();
    }

    @Test
    void reportsArePrintedByTheDevice() throws Exception
    {
        int mark = device.log().size();
        String receipt = printed(doc(DocumentType.Receipt, 100, List.of(item("Alma", 100, 1)), pay(PaymentType.Cash, 100)));
        // The current day follows the last closure, so day − 1 is the last closed day, which the
        // Z-range lists use as their end.
        int day = Integer.parseInt(drv.SendFiscalCommand("?GD;7").getFields()[2]) + 1;
        ok(soap.CashReport());
        assertEquals(ErrorType.errOK, soap.CashReport2(new ArrayList<>(), false).Error.AdeleErrorType);
        ok(soap.PrintAEEInfo());
        ok(soap.PrintDocumentList(day, null));
        ok(soap.PrintReceiptCopy(receipt));
        assertEquals(ErrorType.errOK, soap.PrintMonthlyServiceChargeReport(2026, 1).Error.AdeleErrorType);
        ok(soap.PrintFiscalMemoryListbyZ(1, day - 1, null));
        assertEquals(ErrorType.errOK, soap.PrintFiscalMemoryList(new Date(0), new Date(), null));
        // the SOAP answer holds VatCategoryData, which a JAX-WS client cannot build (no no-arg constructor)
        assertEquals(ErrorType.errOK, drv.GetPeriodicVatReport(1L, (long) day - 1, true, false).DocumentAnswer.Error.AdeleErrorType);
        String log = deviceSince(mark);
        // Each report is recognised by one line it prints; the LIST line confirms that the
        // document list covered the requested day.
        for (String line : new String[] { "BCL;", "BS;PÉNZTÁRGÉP ADATAI", "LIST;1;" + day + " -> RC=0", "CPY;", "BS;FELSZ.DIJ.LISTA", "ZL;1;" + (day - 1), "BS;Z;Z" })
            assertTrue(log.contains(line), line);
    }

    @Test
    void queriesAnswerFromTheDevice() throws Exception
    {
        assertTrue(soap.GetAdeleInfo().Registered);
        assertEquals("ADÓSZÁM: 12345678-2-41", soap.GetIdenData(1).Header5);
        assertEquals(ErrorType.errOK, soap.GetLedState().AdeleError.AdeleErrorType);
        assertEquals("0x00000000", soap.GetPrinterStatusDetails().PrinterStatus);
        assertNotNull(soap.getModemDetails());
        // The middleware's last closure number must match the one the device reports directly.
        assertEquals(drv.SendFiscalCommand("?GD;7").getFields()[2], soap.GetMiddlewareParameter("GetLastClosureNumber", ""));
        double cash = Double.parseDouble(drv.SendFiscalCommand("?DC;0").getFields()[2]);
        String receipt = printed(doc(DocumentType.Receipt, 200, List.of(item("Körte", 200, 3)), pay(PaymentType.Cash, 500),
                pay(PaymentType.Change, -300)));
        SQLDocument stored = sql.getDocumentByDocumentId(receipt);
        assertTrue(soap.getDocumentListByFiscalDay(stored.FiscalDay, stored.FiscalDay).list.stream().anyMatch(d -> receipt.equals(d.documentid)));
        ok(soap.GetDailyDocuments(stored.FiscalDay));
        // The day is padded to four digits in the exported file name; for example, day 7 gives
        // _0007.
        assertTrue(new File(String.format("export/DailyDocs_%s_%04d.csv", soap.GetAdeleInfo().CashRegisterCode, stored.FiscalDay)).exists());
        // DrawerItem has no no-arg constructor, so a JAX-WS client cannot read the SOAP answer; the change goes out
        assertTrue(drv.getDrawerContent().stream().anyMatch(d -> d.PaymentType == PaymentType.Cash && d.Value == cash + 200));
    }

    @Test
    void deviceOperations() throws Exception
    {
        int mark = device.log().size();
        ok(soap.OpenDrawer());
        ok(soap.LoginCashier("Anna", "1"));
        // A cashier name of 40 characters is refused, while the 4-character one above is accepted.
        assertEquals(ErrorType.errEkasaCashierLoginFailed, soap.LoginCashier("Anna".repeat(10), "1").AdeleErrorType);
        ok(soap.WriteCustomerDisplay("Hello", "World"));
        ok(soap.EnableUSB());
        assertEquals("ACTIVE", soap.GetMiddlewareParameter("GetUSBMode", ""));
        ok(soap.DisableUSB());
        ok(soap.BlockSystem());
        assertTrue(drv.GetStatus().Blocked);
        ok(soap.UnblockSystem(null));
        ok(soap.Ping());
        ok(soap.InitiateTRMRDY());
        ok(soap.PrinterReInit());
        ok(soap.RestartAEE("Tech"));
        // Ending operation is run again after ContinueOfAeeOperation, so an end that follows a
        // continue must also succeed.
        ok(soap.EndOfAeeOperation("2026.12.31", "Tech"));
        ok(soap.ContinueOfAeeOperation("Tech"));
        ok(soap.EndOfAeeOperation("2026.12.31", "Tech"));
        ok(soap.Personalization(drv.SendFiscalCommand("?GD;9").getFields()[2], "CODE1", "Tech"));
        ok(soap.SetUUC("Tech", "1234"));
        ok(soap.RequestFirmware("Tech"));
        ok(soap.StartComlog("127.0.0.1", "5555"));
        ok(soap.DeletePendingDocuments());
        // DirectCommand passes the command through and returns the device's raw answer, which must
        // match the driver's own call.
        assertEquals("RC=0;?GD;" + drv.SendFiscalCommand("?GD;7").getFields()[2], soap.DirectCommand("?GD;7"));
        // The LightCOMmand receipt string is printed as an RI line for Alma, which is checked with
        // the other lines below.
        assertTrue(soap.LightCOMmand("RECEIPT;ITEM~Alma~100~1~db~100;PAY~1~100").startsWith("RC;000;"));
        String log = deviceSince(mark);
        for (String line : new String[] { "DRW -> RC=0", "LOG;PÉNZTÁROS:;Anna;PÉNZTÁR:;1 -> RC=0", "DSP;2;1;World", "EUSB", "DUSB",
                "_BLK", "_UNBLK", "PING", "OPA;2;0", "TMO;30", "RES;3 -> RC=208", "STB;", "STF;Tech", "REE;", "UCC;Tech;1234", "RFW;Tech",
                "OPA;5;debug", "RI;Alma;100" })
            assertTrue(log.contains(line), line);
    }

    @Test
    void corsPreflightIsAnswered() throws Exception
    {
        // A CORS preflight to the service URL must get 204 with a wildcard allowed origin;
        // otherwise browsers would not send the SOAP request.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + SOAP_PORT + "/AdeleService").openConnection();
        connection.setRequestMethod("OPTIONS");
        assertEquals(204, connection.getResponseCode());
        assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    void receiptWithAShortCheckNumberIsPrinted() throws Exception
    {
        int mark = device.log().size();
        Document receipt = doc(DocumentType.Receipt, 100, List.of(item("Alma", 100, 3)), pay(PaymentType.Cash, 100));
        receipt.CheckNumber = "12";
        printed(receipt);
        // The two-digit check number still reaches the device, on a PN line.
        assertTrue(deviceSince(mark).contains("PN;CHECK NUMBER:;0;12"));
    }

    @Test
    void deviceWithoutItsNativeLibraryAnswersAsOffline()
    {
        // a port with no scheme is driven through the native library, which this host lacks
        Connection connection = ConnectionFactory.createConnection("COM1", 57600);
        assertTrue(connection.setKey(null, false));
        assertEquals(-500, connection.SendFiscalCommand("?ST").getReturnCode());
    }

    @Test
    void cancelledRefundsAreCountedApartFromCancelledVoids() throws Exception
    {
        String voids = soap.GetMiddlewareParameter("GetCancelledVoids", "");
        int refunds = Integer.parseInt(soap.GetMiddlewareParameter("GetCancelledRefunds", ""));
        // A refund opened and then cancelled with RV through raw commands raises the
        // cancelled-refund count by exactly one. The cancelled-void count stays as it was.
        assertTrue(soap.DirectCommand("BRF;0;NY/A12345678/0001/00001").startsWith("RC=0;BRF"));
        assertEquals("RC=0;RV", soap.DirectCommand("RV"));
        assertEquals(String.valueOf(refunds + 1), soap.GetMiddlewareParameter("GetCancelledRefunds", ""));
        assertEquals(voids, soap.GetMiddlewareParameter("GetCancelledVoids", ""));
    }

    @Test
    void fileReadIsSentAgainWhenTheDeviceFailsIt() throws Exception
    {
        // Even with the next two file reads failing, the checksum still arrives, so the read is
        // sent again at least twice.
        device.failFileReads(2);
        assertEquals("STUBCHK0001", drv.GetLastChecksum());
    }
}
