/*
 * Checks the middleware's background journal jobs after receipts are printed over SOAP. These are
 * the journal query that stores each receipt's journal text, the receiptfinder upload to the
 * upload stub, and the NAV XML and AVAM records fetched after a day closing. Each job runs on its
 * own, so the tests poll with await until the expected row, file or device log line appears. They
 * read the receiptfinder table straight from the SQLite file and look at the files in the ej, p7b
 * and avam folders. The upload stub runs across all tests, and one test stops and restarts it
 * itself.
 */
package hu.evdalin.adelehu.receiptfinder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evdalin.adelehu.MiddlewareTestBase;
import hu.evdalin.adelehu.aee.Avam;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.db.SqlReceiptUploaderStatus;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.upload.UploadStub;

/**
 * Journal jobs: the harness starts the middleware with ej.flag, p7b.flag and avam.flag naming the
 * folders ej, p7b and avam, and the ReceiptFinder.* settings pointing at the upload stand-in.
 */
class JournalJobsTest extends MiddlewareTestBase
{
    /**
     * Journal files and AVAM register text are decoded as windows-1250; the stored journal offsets
     * index into text decoded this way.
     */
    static final Charset CP1250 = Charset.forName("windows-1250");
    static UploadStub upload;

    @BeforeAll
    static void uploadServer() throws Exception
    {
        upload = new UploadStub(UPLOAD_PORT, "upload", "secret");
        upload.start();
    }

    @AfterAll
    static void stopUploadServer()
    {
        upload.stop();
    }

    /**
     * Polls every 200 ms and fails with "timed out" after 30 seconds; an exception thrown by the
     * condition ends the wait at once.
     */
    static void await(Callable<Boolean> condition) throws Exception
    {
        long until = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            assertTrue(System.currentTimeMillis() < until, "timed out");
            Thread.sleep(200);
        }
    }

    /** Prints a receipt and gives its row once the journal query has stored its journal text. */
    static SQLDocument receipt(double amount) throws Exception
    {
        Document doc = document(DocumentType.Receipt, amount, item("Kenyér", amount, 3));
        doc.Payments = List.of(cash(amount));
        // Several tests close the fiscal day, so each receipt first opens it again if needed.
        openDayIfClosed();
        assertEquals(ErrorType.errOK, soap.Document(doc).Error.AdeleErrorType);
        SQLDocument[] row = new SQLDocument[1];
        // The one-element array lets the lambda hand out the row it read last, the one whose Ej
        // was no longer null.
        await(() -> (row[0] = sql.getDocumentByPrintingId(null)).Ej != null);
        return row[0];
    }

    /** status of the document's receiptfinder row */
    static int status(int document) throws Exception
    {
        // Gives -1 when the document has no receiptfinder row; the id is put into the SQL text
        // directly.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:db/adele_mid.db");
             ResultSet rs = c.createStatement().executeQuery("SELECT status FROM receiptfinder WHERE document=" + document))
        {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    static long count(List<String> log, String text)
    {
        return log.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void journalOfTheDayIsStoredAndUploaded() throws Exception
    {
        SQLDocument doc = receipt(1000);
        String journal = new String(Files.readAllBytes(drv.getEJFilePath(doc.FiscalDay)), CP1250);
        // The start and end offsets stored with the row cut exactly the receipt's text out of the
        // day's journal.
        assertEquals(journal.substring(doc.EjOffs_Start, doc.EjOffs_End), doc.Ej);
        // The text holds the item name and the document id followed by a line starting "NAV
        // Ellenőrző kód:"; on failure the message shows the whole text.
        assertTrue(doc.Ej.contains("Kenyér") && doc.Ej.contains(doc.DocumentId + "\nNAV Ellenőrző kód:"), doc.Ej);
        await(() -> status(doc.Id) == SqlReceiptUploaderStatus.rusDone.ordinal());
        // The trailing space after the id keeps, for example, id 12 from also matching 123, so
        // exactly one stored upload is counted.
        assertEquals(1, count(upload.log(), "stored [0] A12345678 RECEIPT " + doc.DocumentId + " "));
    }

    @Test
    void heldReceiptIsNotSentAgainAndReceiptsWaitForTheServer() throws Exception
    {
        // With the server stopped the upload fails and the row is held as rusResend until the
        // server is back.
        upload.stop();
        SQLDocument doc = receipt(500);
        await(() -> status(doc.Id) == SqlReceiptUploaderStatus.rusResend.ordinal());
        upload.start();
        await(() -> status(doc.Id) == SqlReceiptUploaderStatus.rusDone.ordinal());
        // as when the answer got lost: the row asks for a resend of what the server already holds
        sql.updateReceiptFinder(rowId(doc.Id), SqlReceiptUploaderStatus.rusResend, null);
        // The server already holds the receipt, so the resend ends as rusAlreadySent. The log then
        // shows one stored and one already_exists entry for it.
        await(() -> status(doc.Id) == SqlReceiptUploaderStatus.rusAlreadySent.ordinal());
        List<String> log = upload.log();
        assertEquals(1, count(log, "stored [0] A12345678 RECEIPT " + doc.DocumentId + " "));
        assertEquals(1, count(log, "already_exists [0] A12345678 RECEIPT " + doc.DocumentId));
    }

    /**
     * Requires the document to have a receiptfinder row; this is the id that updateReceiptFinder
     * takes.
     */
    static int rowId(int document) throws Exception
    {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:db/adele_mid.db");
             ResultSet rs = c.createStatement().executeQuery("SELECT id FROM receiptfinder WHERE document=" + document))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void dayClosingBringsTheNavXml() throws Exception
    {
        SQLDocument doc = receipt(2540);
        assertEquals(ErrorType.errOK, soap.CloseFiscalDay().AdeleErrorType);
        // The folder holds fiscal days in groups of 100. Day 123 gives
        // p7b/D001/A12345678_0123.p7b, and day 1234 gives p7b/D012/A12345678_1234.p7b.
        Path p7b = Paths.get(String.format("p7b/D%03d/A12345678_%04d.p7b", doc.FiscalDay / 100, doc.FiscalDay));
        // Waiting for the closing napi_adatok tag keeps the test from reading a file that is still
        // being written.
        await(() -> Files.exists(p7b) && new String(Files.readAllBytes(p7b), "UTF-8").endsWith("</napi_adatok>\n"));
        String xml = new String(Files.readAllBytes(p7b), "UTF-8");
        assertTrue(xml.startsWith("<?xml") && xml.contains("nap=\"" + doc.FiscalDay + "\"") && xml.contains("azonosito=\"" + doc.DocumentId + "\""), xml);
    }

    @Test
    void dayClosingBringsTheAvamRecords() throws Exception
    {
        receipt(300);
        assertEquals(ErrorType.errOK, soap.CloseFiscalDay().AdeleErrorType);
        // Takes the last successful Z answer and drops its 12-character prefix "Z -> RC=0;Z;",
        // leaving the number. For example "Z -> RC=0;Z;57" gives 57 and index 58.
        String z = device.log().stream().filter(line -> line.startsWith("Z -> RC=0;Z;")).reduce((a, b) -> b).get().substring(12);
        int index = Integer.parseInt(z) + 1;
        // The device answers the ?AVM query with the next index and then the record in Base64, in
        // which an escaped \x3D stands for "=".
        String answer = "?AVM;0 -> RC=0;?AVM;0;" + index + ";";
        await(() -> device.log().stream().anyMatch(line -> line.startsWith(answer)));
        Path file = Paths.get("avam/avam.dat");
        await(() -> Files.exists(file));
        byte[] record = Base64.getDecoder().decode(device.log().stream().filter(line -> line.startsWith(answer)).findFirst().get()
                .substring(answer.length()).replace("\\x3D", "="));
        // The downloaded record has to land at its index in avam.dat; the record at index 1 starts
        // with the registration text checked below.
        await(() -> Arrays.equals(record, cell(file, index, record.length)));
        assertEquals("REG;A12345678", new String(cell(file, 1, 13), CP1250));
    }

    /** the first len bytes of record index of an avam file, read through the program's Avam */
    static byte[] cell(Path file, int index, int len)
    {
        // Reads the private avam array of a fresh Avam. Records are 512 bytes and numbered from 1,
        // so index 3 starts at byte 1024.
        byte[] avam = (byte[]) ReflectionTestUtils.getField(new Avam(file.toString()), "avam");
        return Arrays.copyOfRange(avam, (index - 1) * 512, (index - 1) * 512 + len);
    }

    @Test
    void dayOpenedRightAfterTheClosureKeepsItsJournalAndThe2030sDate() throws Exception
    {
        // the journal walk has ended, as the NAV XML walk after it shows, before the day is closed
        int mark = device.log().size();
        receipt(400);
        // Only device lines written after the mark count, so an XMRD from an earlier receipt does
        // not end the wait.
        await(() -> device.log().stream().skip(mark).anyMatch(line -> line.startsWith("XMRD")));
        assertEquals(ErrorType.errOK, soap.CloseFiscalDay().AdeleErrorType);
        // Moves the device clock to 2031-06-15 so the receipt printed in the new day carries that
        // date.
        drv.SendFiscalCommand("DT;2031.06.15;10:00:00;3");
        try
        {
            SQLDocument doc = receipt(600);
            // The upload of that receipt has to carry a 2031-06-15T timestamp, exactly once.
            await(() -> count(upload.log(), "A12345678 RECEIPT " + doc.DocumentId + " 2031-06-15T") == 1);
        }
        finally
        {
            // Closes the 2031 day and puts the device clock back to the current time, so later
            // tests print with today's date.
            assertEquals(ErrorType.errOK, soap.CloseFiscalDay().AdeleErrorType);
            drv.SendFiscalCommand("DT;" + new SimpleDateFormat("yyyy.MM.dd;HH:mm:ss").format(new Date()) + ";3");
        }
    }

    @Test
    void downloadElectronicJournalWritesTheDay() throws Exception
    {
        SQLDocument doc = receipt(800);
        // An absolute path, so the file lands in the test's working directory whatever directory
        // the service resolves relative paths against.
        Path target = Paths.get("download.ej").toAbsolutePath();
        assertTrue(soap.DownloadElectronicJorunal(doc.FiscalDay, target.toString()));
        Path ej = drv.getEJFilePath(doc.FiscalDay);
        // The copy is written in the background, so equal sizes are awaited before the bytes are
        // compared.
        await(() -> Files.size(ej) == Files.size(target));
        assertArrayEquals(Files.readAllBytes(ej), Files.readAllBytes(target));
        assertTrue(new String(Files.readAllBytes(target), CP1250).contains(doc.Ej));
    }
}
