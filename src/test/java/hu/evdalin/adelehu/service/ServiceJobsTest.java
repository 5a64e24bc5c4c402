/*
 * Exercises the non-printing service calls of the SOAP interface against the device stub:
 * validation, cashier and customer display commands (checked in the device log), service-mode
 * tokens, direct and light commands, authorization gating, message dumps, the maintenance refusal
 * and a dual-register total. @BeforeAll starts the application with the /authkey argument and
 * opens the day. Tests that change driver fields reflectively first hold the driver's DisplayLock
 * until the driver loop queues on it, so the loop is parked. They restore the fields in finally
 * because the context is shared with other test classes.
 */
package hu.evdalin.adelehu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evdalin.adelehu.AdeleMidHuApplication;
import hu.evdalin.adelehu.MiddlewareTestBase;
import hu.evdalin.adelehu.aee.AdeleRegisters;
import hu.evdalin.adelehu.aee.ItemRow;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

/**
 * Service jobs over SOAP: validation, cashier and customer display, service mode, direct commands,
 * the authorisation code and the maintenance refusal.
 */
class ServiceJobsTest extends MiddlewareTestBase
{
    /**
     * The key passed as /authkey at start; only it yields a service token or a successful
     * Authorization.
     */
    static final String CODE = "Titok123";

    @BeforeAll
    static void authCodeAndOpenDay() throws Exception
    {
        // The token and authorization checks below rely on this start having set CODE as the key.
        AdeleMidHuApplication.main(new String[] { "/authkey=" + CODE });
        openDayIfClosed();
    }

    /**
     * Price 300 times Quantity 3 gives the 900 that the validation tests expect as Calculated;
     * only the VAT rate varies, with 3 accepted and 9 refused.
     */
    static Item item(int vatRate)
    {
        Item item = new Item();
        item.ItemType = ItemTypes.Item;
        item.Name = "Tej";
        item.Price = 300;
        item.Quantity = 3;
        item.VatRate = vatRate;
        return item;
    }

    /**
     * A NonFiscal document with one text line and no items or payments, the smallest document used
     * to probe the authorization and maintenance refusals.
     */
    static Document nonFiscal()
    {
        FreeLine line = new FreeLine();
        line.FreeLineType = FreeLineTypes.FreeLineText;
        line.FreeLineText = "Rendelés";
        Document doc = new Document();
        doc.ReceiptType = DocumentType.NonFiscal;
        doc.FreeLines = List.of(line);
        return doc;
    }

    static boolean deviceGot(String command)
    {
        // Prefix match on the command followed by " -> RC=0", so only commands the device accepted
        // with return code 0 count.
        return device.log().stream().anyMatch(line -> line.startsWith(command + " -> RC=0"));
    }

    @Test
    void validationGivesTheTotalAndRefusesWrongVatAndAmount()
    {
        TotalValidationResult valid = soap.ValidateItem(item(3));
        assertTrue(valid.Valid);
        assertEquals(900.0, valid.Calculated);
        // The same item with VAT rate 9 is refused.
        assertFalse(soap.ValidateItem(item(9)).Valid);
        Document receipt = document(DocumentType.Receipt, 800, item(3));
        receipt.Payments = List.of(cash(800));
        // An 800 amount against the 900 item is refused, but the result still reports the 900 it
        // computed.
        TotalValidationResult wrong = soap.ValidateDocument(receipt);
        assertFalse(wrong.Valid);
        assertEquals(900.0, wrong.Calculated);
    }

    @Test
    void cashierLoginAndCustomerDisplayReachTheDevice()
    {
        assertEquals(ErrorType.errOK, soap.LoginCashier("Anna", "01").AdeleErrorType);
        assertEquals(ErrorType.errOK, soap.WriteCustomerDisplay("Első sor", "Második sor").AdeleErrorType);
        assertEquals(ErrorType.errOK, soap.CustomerDisplayShowitem(new ItemRow(1, "Kenyér", 3, 2, "db", 450, null, null, "")));
        assertTrue(deviceGot("LOG;PÉNZTÁROS:;Anna;PÉNZTÁR:;01"));
        assertTrue(deviceGot("DSP;1;1;Első sor;1") && deviceGot("DSP;2;1;Második sor;0"));
        // The single display line must show the item name, 20 spaces, quantity times price (2*450)
        // and the 900 line total.
        assertTrue(device.log().stream().anyMatch(line -> line.matches("DSP;1;1;Kenyér {20}2\\*450 +900;1 -> RC=0.*")));
    }

    @Test
    void serviceModeStartsOnlyWithTheTokenIssuedForTheCode()
    {
        // A wrong code gets no token at all.
        assertNull(soap.GetServiceToken("wrong"));
        String token = soap.GetServiceToken(CODE);
        // Only the token issued for the code starts service mode; after CloseServiceMode the same
        // token is refused again.
        assertEquals(ErrorType.errTokenError, soap.StartServiceMode("other").AdeleErrorType);
        assertEquals(ErrorType.errOK, soap.StartServiceMode(token).AdeleErrorType);
        assertEquals(ErrorType.errOK, soap.CloseServiceMode().AdeleErrorType);
        assertEquals(ErrorType.errTokenError, soap.StartServiceMode(token).AdeleErrorType);
        assertEquals(ErrorType.errOK, soap.StartComlog("127.0.0.1", "9999").AdeleErrorType);
        // The expected OPA command carries the host and port given to StartComlog, joined by a
        // colon.
        assertTrue(deviceGot("OPA;5;debug\\x3d127.0.0.1:9999"));
    }

    @Test
    void directCommandsAnswerFromTheDeviceButNoJournalQueries()
    {
        // ?ST is passed to the device and its raw answer is returned; EJOP;1 gets null instead.
        assertTrue(soap.DirectCommand("?ST").startsWith("RC=0;?ST;"));
        assertNull(soap.DirectCommand("EJOP;1"));
        String answer = soap.DirectIO("<DirectIO><Command>?ST</Command><Command>EJOP;1</Command></DirectIO>");
        // DirectIO answers each Command in turn; the refused one gets an empty Answer element.
        assertTrue(answer.contains("<Command>?ST</Command><Answer>RC=0;?ST;") && answer.contains("<Command>EJOP;1</Command><Answer/>"), answer);
        assertTrue(soap.LightCOMmand("GETSTATUS").startsWith("RC;000;GETSTATUS;Opened;"));
    }

    @Test
    void documentsWaitForTheAuthorisationCodeWhereTheApNumberNeedsIt()
    {
        // Forces the authorization requirement: documents and a light PAYIN are refused until
        // Authorization(CODE) succeeds, and a later wrong password both returns false and
        // withdraws it.
        AdeleServiceImpl.setAuthCodeNeeded(true);
        try
        {
            assertEquals(ErrorType.errAuthorization, soap.Document(nonFiscal()).Error.AdeleErrorType);
            assertTrue(soap.LightCOMmand("PAYIN;PAY~1~100").endsWith(ErrorType.errAuthorization.name()));
            assertTrue(soap.Authorization(CODE));
            assertEquals(ErrorType.errOK, soap.Document(nonFiscal()).Error.AdeleErrorType);
            assertFalse(soap.Authorization("Titok124"));
            assertEquals(ErrorType.errAuthorization, soap.Document(nonFiscal()).Error.AdeleErrorType);
        }
        finally
        {
            // Writes the current fiscal id back, so the requirement forced above does not outlive
            // this test.
            AdeleRegisters.registers.setFiscalId(AdeleRegisters.registers.getFiscalId());
        }
    }

    @Test
    void theAuthorizationPasswordStaysOutOfTheMessageDumps() throws Exception
    {
        // The directory is created before the calls and removed in finally together with every
        // dump.
        Path messages = Files.createDirectories(Paths.get("messages"));
        try
        {
            soap.Authorization("Titok125");
            soap.GetLedState();
            // The call made after the wrong-password Authorization is dumped, but the password
            // itself appears in no dump.
            assertTrue(dumps(messages).contains("GetLedState"));
            assertFalse(dumps(messages).contains("Titok125"));
        }
        finally
        {
            FileSystemUtils.deleteRecursively(messages);
        }
    }

    static String dumps(Path messages) throws Exception
    {
        StringBuilder dumps = new StringBuilder();
        // Concatenates every file in the directory; the order is whatever the directory stream
        // gives, which suits contains checks only.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(messages))
        {
            for (Path file : files)
            {
                dumps.append(Files.readString(file));
            }
        }
        return dumps.toString();
    }

    @Test
    void documentsAreRefusedWhileTheDatabaseMaintenanceRuns() throws Exception
    {
        // The driver loop runs (and ends) the maintenance after a day closure on its next idle pass;
        // holding its display lock keeps the loop from getting there while the request comes in.
        ReentrantLock display = (ReentrantLock) ReflectionTestUtils.getField(drv, "DisplayLock");
        display.lock();
        try
        {
            // Polls every 10 ms, with no timeout, until the driver loop waits on the lock; only
            // then is it sure to be parked away from the maintenance step.
            while (!display.hasQueuedThreads())
            {
                Thread.sleep(10);
            }
            ReflectionTestUtils.invokeMethod(drv, "setMaintenance", true);
            assertEquals(ErrorType.errMaintenanceInProgress, soap.Document(nonFiscal()).Error.AdeleErrorType);
        }
        finally
        {
            // The flag is cleared before the lock is released, so the freed loop never finds it
            // still set.
            ReflectionTestUtils.invokeMethod(drv, "setMaintenance", false);
            display.unlock();
        }
    }

    @Test
    void aReplyIsDumpedEvenWhenAnAuthorizationComesInMeanwhile() throws Exception
    {
        Path messages = Files.createDirectories(Paths.get("messages"));
        try
        {
            // Runs a command that sleeps on another thread so that its request is still in
            // progress.
            CompletableFuture<String> slow = CompletableFuture.supplyAsync(() -> soap.LightCOMmand("SLEEP~2"));
            // Waits until the request is dumped, so the Authorization below arrives after it and
            // before its reply.
            while (!dumps(messages).contains("SLEEP~2"))
            {
                Thread.sleep(20);
            }
            soap.Authorization("Titok126");
            assertEquals("RC;000;SLEEP;", slow.get());
            // The reply written after the Authorization must still reach the dumps.
            assertTrue(dumps(messages).contains("RC;000;SLEEP;"));
        }
        finally
        {
            FileSystemUtils.deleteRecursively(messages);
        }
    }

    @Test
    void lightCommandsPrintTheReceiptBeforeAnyDayCloseAndAnswerAnEmptyCommand() throws Exception
    {
        // An empty light command is answered at once with return code -3.
        assertEquals("RC;-3;<empty command>", soap.LightCOMmand(""));
        // Only device lines logged after this mark belong to the light command.
        int mark = device.log().size();
        try
        {
            // the close may still find the driver finishing the receipt (errEkasaDocPrintPending)
            soap.LightCOMmand("RECEIPT;ITEM~Tej~300~1~db~300;PAY~1~300;CLOSEFISCALDAY");
            String log = String.join("\n", device.log().subList(mark, device.log().size()));
            int receipt = log.indexOf("RI;Tej;300");
            // No line from the day close (Z) may precede the receipt's item line.
            assertTrue(receipt >= 0 && !log.substring(0, receipt).contains("Z -> "), log);
        }
        finally
        {
            // The light command may have closed the day, so it is reopened for other tests.
            openDayIfClosed();
        }
    }

    @Test
    void aDiscountAboveItsVatGroupAndAMissingAmountAreRefused() throws Exception
    {
        Item discount = item("Kedvezmény", 700, 1);
        discount.ItemType = ItemTypes.Discount;
        // The 700 discount, built with the same third argument as the 500 bread line, exceeds that
        // line, and the amount is 900 + 500 - 700 = 700.
        Document receipt = document(DocumentType.Receipt, 700, item(3), item("Kenyér", 500, 1), discount);
        receipt.Payments = List.of(cash(700));
        assertEquals(ErrorType.errEkasaVatCannotBeNegative, print(receipt).Error.AdeleErrorType);
        receipt = document(DocumentType.Receipt, 900, item(3));
        // The same receipt without an Amount is refused with errEkasaInvalidAmount.
        receipt.Amount = null;
        receipt.Payments = List.of(cash(900));
        assertEquals(ErrorType.errEkasaInvalidAmount, print(receipt).Error.AdeleErrorType);
    }

    @Test
    void aCancelledCombinedDocumentIsTotalledOnADualRegister() throws Exception
    {
        // the driver loop reads the setting too (journal download); holding its display lock keeps it parked meanwhile
        ReentrantLock display = (ReentrantLock) ReflectionTestUtils.getField(drv, "DisplayLock");
        display.lock();
        try
        {
            // As in the maintenance test, waits until the driver loop is queued on the lock before
            // changing DualContractor.
            while (!display.hasQueuedThreads())
            {
                Thread.sleep(10);
            }
            ReflectionTestUtils.setField(drv, "DualContractor", true);
            Document cancelled = document(DocumentType.Receipt, 900, item(3));
            cancelled.Contractor = 3;
            cancelled.Cancelled = true;
            cancelled.Payments = List.of(cash(900));
            // On a dual register, a cancelled document for contractor 3 still validates, with the
            // 900 total of its item.
            TotalValidationResult total = soap.ValidateDocument(cancelled);
            assertTrue(total.Valid);
            assertEquals(900.0, total.Calculated);
        }
        finally
        {
            // The setting is restored before unlocking, so the freed loop never reads it as true.
            ReflectionTestUtils.setField(drv, "DualContractor", false);
            display.unlock();
        }
    }
}
