/*
 * Drives fiscalService through the call sequences of the till windows and checks the lines each
 * job leaves in the device log, plus what the database stores. A single shared instance, till, is
 * built in @BeforeAll, after settings.ini has been copied into the working directory and
 * extendedmiddleware has been switched on. Each test starts with an open day and ends with
 * till.Book(). The class ends with the day closed and the flag reset. lines() returns only what a
 * job appended to the log, once any running print is over; closing() also waits for the journal
 * and the database upkeep that follow a closure.
 */
package fiscal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import hu.evdalin.adelehu.MiddlewareTestBase;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.service.Customer;
import hu.evdalin.adelehu.service.PaymentType;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import jadele.AdeleFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The till's jobs through the fiscalService calls jadele.opendialog and jadele.AdeleFrame
 * make, against the running driver and the device stand-in; the shipped settings.ini (master till).
 */
class FiscalServiceJobsTest extends MiddlewareTestBase
{
    /**
     * Lets a job throw the checked exceptions that the fiscalService calls declare, which Runnable
     * would not allow.
     */
    interface Job
    {
        void run() throws Exception;
    }

    static final Path SETTINGS = Paths.get(System.getProperty("basedir", "../.."), "settings.ini");
    static fiscalService till;

    @BeforeAll
    static void till() throws Exception
    {
        // Tests that need other settings overwrite this copy, build their own fiscalService and
        // restore the file at once, so till and every later instance see the shipped settings.
        Files.copy(SETTINGS, Paths.get("settings.ini"), StandardCopyOption.REPLACE_EXISTING);
        // the till runs with ExtendedMiddleware=true, as the README starts it; the SOAP tests keep the default
        drv.extendedmiddleware = true;
        till = new fiscalService();
    }

    @BeforeEach
    void dayOpen() throws Exception
    {
        if (!drv.GetStatus().OpenedDay)
        {
            // Goes through lines(), so the opening waits for a print still running from the
            // previous test.
            lines(FiscalServiceJobsTest::openDay);
        }
    }

    /** Leaves the day closed, as the harness starts it. */
    @AfterAll
    static void dayClosed() throws Exception
    {
        drv.extendedmiddleware = false;
        if (drv.GetStatus().OpenedDay)
        {
            // Uses closing(), so the journal read and the upkeep are finished before this class
            // returns.
            closing(drv::CloseFiscalDay);
        }
    }

    /** Abandons what a failed test left open. */
    @AfterEach
    void abandon()
    {
        till.Book();
    }

    /** opendialog's day opening: an opening amount paid by the first tender. */
    static void openDay() throws Exception
    {
        // A null contractor list starts the document with no flag; otherwise its first entry is
        // used, as in opendialog.
        List<BizFlag> flags = till.getAvailableContractor(bizTipus.Napnyitas);
        till.startBizonylat(bizTipus.Napnyitas, flags == null ? null : flags.get(0));
        till.PayIndex(0, 20000);
        till.Close(0);
    }

    /** AdeleFrame's item entry. */
    static void sell(fiscalService on, int type, String name, double qty, double price) throws Exception
    {
        // Only type, name, quantity and price vary; the other ItemRow arguments are fixed. The
        // tests pass 1 for goods, 3 for Kedvezmeny and 4 for Felar, with the quantity printed as
        // the percentage.
        on.SellItem(new ItemRow(type, name, 1, qty, "db", price, "", "0", "", 0));
    }

    /** The device lines one job caused, run once the previous print is over (a new one is refused meanwhile). */
    static List<String> lines(Job job) throws Exception
    {
        // Waits at most 300 × 100 ms, that is 30 s, for the driver to finish a print, and then
        // runs the job regardless.
        for (int i = 0; i < 300 && drv.isReceiptRunning(); i++)
        {
            Thread.sleep(100);
        }
        // Only lines appended after this mark belong to the job, so output from earlier tests
        // cannot satisfy an assertion.
        int n = device.log().size();
        job.run();
        List<String> log = device.log();
        return log.subList(n, log.size());
    }

    static boolean has(List<String> lines, String start)
    {
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    /**
     * Runs a closure and waits until its journal is read (the journal query does not go back to a
     * closed day once the next one opens, and later documents wait for it) and the database upkeep
     * after it is over (documents are refused meanwhile).
     */
    static List<String> closing(Job closure) throws Exception
    {
        int n = device.log().size();
        lines(closure);
        // Polls every 100 ms for at most 30 s. It stops once the document returned for a null
        // printing id has its journal (Ej) filled and the log since the mark shows the
        // upkeep-finished display line. Both conditions must hold before the loop ends early.
        for (int i = 0; i < 300 && (sql.getDocumentByPrintingId(null).Ej == null
                || !has(device.log().subList(n, device.log().size()), "DSP;1;1;Karbantartás           befejezve")); i++)
        {
            Thread.sleep(100);
        }
        return device.log().subList(n, device.log().size());
    }

    static Customer customer(String name, String zip, String city, String street)
    {
        Customer customer = new Customer();
        customer.CustomerName = name;
        customer.AddressZip = zip;
        customer.AddressCity = city;
        customer.AddressPublicPlace = street;
        return customer;
    }

    static SQLDocument last(String type)
    {
        return sql.getLastDocumentByType(type, null);
    }

    @Test
    void dayOpening() throws Exception
    {
        // @BeforeEach has already opened the day, so the day is closed first to have an opening to
        // test.
        closing(drv::CloseFiscalDay);
        List<String> lines = lines(FiscalServiceJobsTest::openDay);
        // has() checks only that each line is present, not the order of the three.
        assertTrue(has(lines, "BDO -> RC=0") && has(lines, "TELI;0;") && has(lines, "EDO -> RC=0"));
        assertTrue(drv.GetStatus().OpenedDay);
    }

    @Test
    void receiptOfSeveralItemsInTwoTenders() throws Exception
    {
        List<String> lines = lines(() ->
        {
            till.startBizonylat(bizTipus.Nyugta, null);
            sell(till, 1, "Kenyer", 2, 450);
            sell(till, 1, "Tej", 3, 329);
            sell(till, 3, "Kedvezmeny", 10, 0);
            sell(till, 1, "Vaj", 1, 613);
            sell(till, 4, "Felar", 5, 0);
            // 2×450 = 900. 3×329 = 987, less its 10 percent (98.7, printed as 99), gives 888. Vaj
            // adds 613 and its 5 percent surcharge adds 31. The total is 900 + 888 + 613 + 31 =
            // 2432, matching the RIA and RT lines asserted below.
            assertEquals("2432", till.getTotal());
            // 1000 by tender 1 and 1435 by tender 0 make 2435, which covers the 2432, so the
            // receipt can be closed.
            till.PayIndex(1, 1000);
            till.PayIndex(0, 1435);
            assertTrue(till.isLezarhato());
            till.Close(0);
        });
        assertTrue(has(lines, "RIA;1;Kedvezmeny 10.0;99;") && has(lines, "RIA;2;Felar 5.0;31;") && has(lines, "RT;2432 -> RC=0"));
        assertTrue(has(lines, "TELI;1;Bankkartya:;;1000;") && has(lines, "TELI;0;KÉSZPÉNZ:;;1435;") && has(lines, "EFR -> RC=0"));
        assertEquals(2432, last("Receipt").Rt);
        assertFalse(last("Receipt").Canceled);
    }

    /** The window's Befejezés prints a receipt only once it is paid; before that nothing reaches the device. The middleware adds the change. */
    @Test
    void finishWaitsForPayment() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the till window needs a display");
        AdeleFrame frame = new AdeleFrame(till, true);
        JButton cash = button(frame, "Keszpenz"), finish = button(frame, "Befejezés");
        // The amount field is the second component of the cash button's grandparent, so this
        // lookup depends on AdeleFrame's layout.
        JTextField amount = (JTextField) cash.getParent().getParent().getComponent(1);
        List<String> unpaid = lines(() ->
        {
            button(frame, "Indítás").doClick();
            sell(till, 1, "Kenyer", 2, 450);
            sell(till, 1, "Tej", 1, 335);
            amount.setText("500");
            cash.doClick();
            // With 500 paid of 1235 the button is disabled. doClick on a disabled Swing button
            // fires no action, so nothing is printed.
            assertFalse(finish.isEnabled());
            finish.doClick();
        });
        assertFalse(has(unpaid, "BFR"));
        // getTotal gives what is still due: 2×450 + 335 = 1235, less the 500 paid, leaves 735.
        assertEquals("735", till.getTotal());
        double drawer = Double.parseDouble(drv.SendFiscalCommand("?DC;0").getFields()[2]);
        List<String> paid = lines(() ->
        {
            amount.setText("1000");
            cash.doClick();
            finish.doClick();
        });
        frame.dispose();
        // 500 + 1000 = 1500 paid against 1235 leaves 265 change. The change is shown on the
        // display and printed as a negative tender-0 line, so the drawer grows by 1235, not by
        // 1500.
        assertTrue(has(paid, "DSP;1;1;VISSZAJÁRÓ     265") && has(paid, "TELI;0;VISSZAJÁRÓ:;;-265") && has(paid, "EFR -> RC=0"));
        assertEquals(1235, last("Receipt").Rt);
        assertTrue(drv.getDrawerContent().stream().anyMatch(d -> d.PaymentType == PaymentType.Cash && d.Value == drawer + 1235));
    }

    static JButton button(AdeleFrame frame, String text)
    {
        // Returns the first button with exactly that text anywhere in the window; get() throws if
        // there is none.
        return (JButton) components(frame.getContentPane()).filter(c -> c instanceof JButton && text.equals(((JButton) c).getText())).findFirst().get();
    }

    @Test
    void foreignCurrencyTender() throws Exception
    {
        // Adds a third tender row, so PayIndex(2, …) below pays in it. The file is restored right
        // after the instance is built.
        Files.writeString(Paths.get("settings.ini"), Files.readString(SETTINGS) + "tender3=4,Dollar,,USD,350,0\n");
        fiscalService dollars = new fiscalService();
        Files.copy(SETTINGS, Paths.get("settings.ini"), StandardCopyOption.REPLACE_EXISTING);
        List<String> lines = lines(() ->
        {
            dollars.startBizonylat(bizTipus.Nyugta, null);
            sell(dollars, 1, "Kenyer", 1, 3500);
            dollars.PayIndex(2, 10);
            dollars.Close(0);
        });
        // 10 units at the row's rate of 350 give the 3500 the item costs, and the line prints both
        // amounts.
        assertTrue(has(lines, "TELI;4;USD:;;3500;USD;350,00;10,00;") && has(lines, "EFR -> RC=0"));
    }

    @Test
    void deletedDiscountAndCancel() throws Exception
    {
        List<String> lines = lines(() ->
        {
            till.startBizonylat(bizTipus.Nyugta, null);
            sell(till, 1, "Kenyer", 1, 1000);
            sell(till, 3, "Kedvezmeny", 10, 0);
            // A 10 percent discount on 1000 takes 100 off. deleteLastDiscount then prints it back
            // as a SZTORNÓ line of -100.
            assertEquals("900", till.getTotal());
            till.deleteLastDiscount();
            assertEquals("1000", till.getTotal());
            // Close(1) ends this receipt with RV and marks it canceledindoc, whereas Close(0)
            // elsewhere prints a paid document.
            till.Close(1);
        });
        assertTrue(has(lines, "RIA;1;Kedvezmeny 10.0 SZTORNÓ;-100;") && has(lines, "RV -> RC=0"));
        assertTrue(last("Receipt").canceledindoc);
    }

    /** The invoice is refused first for want of the city: the caller is told and it stays open, to be finished once put right. */
    @Test
    void invoiceAndItsVoid() throws Exception
    {
        Customer customer = customer("Minta Kft", "1111", "", "Fo utca 1");
        List<String> invoice = lines(() ->
        {
            till.startBizonylat(bizTipus.Eszamla, null);
            till.setCustomer(customer);
            sell(till, 1, "Toll", 4, 250);
            till.PayIndex(1, 1000);
            // The failed Close leaves the invoice open. The city is then set on the same Customer
            // object that was given to setCustomer, and the BFI line asserted below carries it.
            assertThrows(fiscalException.class, () -> till.Close(0));
            customer.AddressCity = "Budapest";
            till.Close(0);
        });
        assertTrue(has(invoice, "BFI;Minta Kft;1111;Budapest;Fo utca 1;") && has(invoice, "EFI -> RC=0"));
        String original = last("Invoice").DocumentId;
        List<String> voided = lines(() ->
        {
            till.startBizonylat(bizTipus.Sztorno, null);
            till.setCustomer(customer);
            till.setReason("S1");
            till.setOriginalDocument(original);
            till.setOriginalDocumentDate("2026.01.31");
            sell(till, 1, "Toll", 4, 250);
            till.PayIndex(0, 1000);
            till.Close(0);
        });
        assertTrue(has(voided, "BVR;" + original + ";2026.01.31;S1;Minta Kft;") && has(voided, "EVR -> RC=0"));
        // A void stores its total as negative: four items of 250 become -1000.
        assertEquals(-1000, last("Void").Rt);
    }

    @Test
    void refund() throws Exception
    {
        List<String> lines = lines(() ->
        {
            till.startBizonylat(bizTipus.Visszaru, null);
            till.setCustomer(customer("Vevo", "2000", "Szentendre", "Ut 2"));
            till.setReason("V1");
            till.setOriginalDocument("NY/A12345678/0001/00001");
            till.setOriginalDocumentDate("2026.01.31");
            sell(till, 1, "Bogre", 1, 800);
            till.PayIndex(0, 800);
            till.Close(0);
        });
        // A refund begins with BRF;0 followed by the original document's id, and is stored with a
        // negative total of -800.
        assertTrue(has(lines, "BRF;0;NY/A12345678/0001/00001;2026.01.31;V1;Vevo;") && has(lines, "ERF -> RC=0"));
        assertEquals(-800, last("Refund").Rt);
    }

    @Test
    void empties() throws Exception
    {
        List<String> lines = lines(() ->
        {
            till.startBizonylat(bizTipus.Gongyoleg, null);
            sell(till, 1, "Uveg", 2, 50);
            till.PayIndex(0, 100);
            till.Close(0);
        });
        // Empties also use BRF, with 1 where a refund has 0, and store -2×50 = -100.
        assertTrue(has(lines, "BRF;1") && has(lines, "ERF -> RC=0"));
        assertEquals(-100, last("Empties").Rt);
    }

    @Test
    void payInAndPayOut() throws Exception
    {
        List<String> payIn = lines(() ->
        {
            till.startBizonylat(bizTipus.Befizetes, null);
            till.PayIndex(0, 5000);
            till.Close(0);
        });
        List<String> payOut = lines(() ->
        {
            till.startBizonylat(bizTipus.Kifizetes, null);
            till.PayIndex(0, 1000);
            till.Close(0);
        });
        assertTrue(has(payIn, "BCIN;01;") && has(payIn, "ECIN -> RC=0") && has(payOut, "BCOUT;31;") && has(payOut, "ECOUT -> RC=0"));
    }

    @Test
    void cashReport() throws Exception
    {
        List<String> lines = lines(() ->
        {
            till.startBizonylat(bizTipus.Penztarjelentes, null);
            till.Close(0);
        });
        assertTrue(has(lines, "BCL;") && has(lines, "ECL -> RC=0"));
        assertTrue(last("CashierReport").DocumentId.startsWith("PJ/"));
    }

    @Test
    void dayClosing() throws Exception
    {
        // closing() is needed because the next @BeforeEach reopens the day, and this day's journal
        // must be read first.
        List<String> lines = closing(() ->
        {
            till.startBizonylat(bizTipus.Napzaras, null);
            till.Close(0);
        });
        assertTrue(has(lines, "Z -> RC=0"));
        assertFalse(drv.GetStatus().OpenedDay);
        // The closure first stores a cashier report and then the CloseFiscalDay document with the
        // next id.
        assertEquals(last("CashierReport").Id + 1, last("CloseFiscalDay").Id);
    }

    @Test
    void slaveOrderFilePrintedOnMaster() throws Exception
    {
        // With mastertill=false, the instance built here writes an order file instead of printing.
        Files.writeString(Paths.get("settings.ini"), Files.readString(SETTINGS).replace("mastertill=true", "mastertill=false"));
        fiscalService slave = new fiscalService();
        Files.copy(SETTINGS, Paths.get("settings.ini"), StandardCopyOption.REPLACE_EXISTING);
        // Old order files are removed so that exactly one is found after the sale.
        for (File old : new File(".").listFiles((dir, name) -> name.startsWith("order")))
        {
            old.delete();
        }
        List<String> onSlave = lines(() ->
        {
            slave.startBizonylat(bizTipus.Nyugta, null);
            sell(slave, 1, "Kave", 2, 390);
            slave.PayIndex(0, 780);
            slave.Close(0);
        });
        assertFalse(has(onSlave, "BFR"));
        File[] orders = new File(".").listFiles((dir, name) -> name.startsWith("order"));
        assertEquals(1, orders.length);
        // The master prints the slave's sale: 2 × 390 = 780.
        List<String> onMaster = lines(() -> till.processOrder(orders[0].getPath()));
        assertTrue(has(onMaster, "RI;Kave;780;1;2;db;390;") && has(onMaster, "EFR -> RC=0"));
        assertEquals(780, last("Receipt").Rt);
    }
}
