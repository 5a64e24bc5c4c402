package hu.evdalin.adelehu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.service.AdeleService;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.Item;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.device.FiscalDeviceStub;

/**
 * Starts the middleware once per test JVM the way its users do (AdeleMidHuApplication.main, working
 * directory target/run), against the fiscal-device stand-in, and gives the tests a SOAP client of the
 * published AdeleService. HTTP stand-ins are started by the tests that need them, on the ports below.
 */
public abstract class MiddlewareTestBase
{
    public static final int DEVICE_PORT = freePort();
    public static final int SOAP_PORT = freePort();
    public static final int PAYNANCE_PORT = freePort();
    public static final int RMS_PORT = freePort();
    public static final int UPLOAD_PORT = freePort();
    public static final int REGISTRY_PORT = freePort();

    protected static FiscalDeviceStub device;
    protected static AdeleService soap;
    protected static ConfigurableApplicationContext ctx;
    protected static adeledrv drv;
    protected static SQL sql;

    /** RPG record stored with /rpg_add= before the start, keyed by the device stand-in's firmware hash (?GD;10 field 3). */
    static final String RPG_PROMPT = "A123;V0100;1.00;5354554230303031000000000000000000000000000000000000000000000000;HWT1;V0001;SW1.0;" + "AB".repeat(32);

    /** Settings the jobs under test need, on top of the shipped config/chdu.properties. */
    static String[][] settings()
    {
        return new String[][] {
            { "Chdu.Port", "tcp://127.0.0.1:" + DEVICE_PORT },
            { "Soap.Port", String.valueOf(SOAP_PORT) },
            { "EjQueryDelaySec", "1" },
            { "ReceiptFinder.UploadUrl", "http://127.0.0.1:" + UPLOAD_PORT + "/upload" },
            { "ReceiptFinder.LoginName", "upload" },
            { "ReceiptFinder.LoginPass", "secret" },
            { "ReceiptFinder.SendingRateInSec", "1" },
            { "CegJelzo.BaseUrl", "http://127.0.0.1:" + REGISTRY_PORT + "/api/v2" },
            { "CegJelzo.ApiKey", "test-key" },
            { "CegJelzo.ClientId", "test-client" },
            { "mcd.enabledirectcommand", "true" },
            { "Cors.Enabled", "true" },
            { "AutoClosureAt", "0 0 3 1 1 *" },
            { "Printer.TMO", "30" },
            { "EftTerminal.Type", "OtpBankSerial" },
            { "EftTerminal.Comport", "COM1" },
            { "Paynance.BaseUrl", "http://127.0.0.1:" + PAYNANCE_PORT },
            { "Paynance.MerchantId", "merchant" },
            { "Paynance.Password", "secret" },
            { "Paynance.SourceCode", "SRC1" },
            { "Paynance.TerminalId", "T0001" },
            { "Paynance.CashRegisterId", "POS1" },
            { "Paynance.PollIntervalMs", "20" },
            { "Paynance.PollTimeoutMs", "5000" },
            { "rms.basepath", "http://127.0.0.1:" + RMS_PORT },
            { "rms.ntakregno", "NTAK0001" },
            { "rms.sendingdelaysec", "3600" },
        };
    }

    /** Captures the context that AdeleMidHuApplication.main starts (registered in META-INF/spring.factories). */
    public static class Capture implements ApplicationContextInitializer<ConfigurableApplicationContext>
    {
        @Override
        public void initialize(ConfigurableApplicationContext applicationContext)
        {
            ctx = applicationContext;
        }
    }

    static
    {
        try
        {
            start();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("middleware did not start", e);
        }
    }

    private static void start() throws Exception
    {
        // the windows' tests need a display (xvfb-run); without one they are skipped (the start would set headless off)
        System.setProperty("java.awt.headless", String.valueOf(System.getenv("DISPLAY") == null));
        for (String dir : new String[] { "db", "config", "export", "messages", "ej", "p7b", "avam" })
        {
            deleteTree(Paths.get(dir));
        }
        Files.createDirectories(Paths.get("config"));
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("basedir", "../.."), "config/chdu.properties")))
        {
            props.load(in);
        }
        for (String[] setting : settings())
        {
            props.setProperty(setting[0], setting[1]);
        }
        try (FileOutputStream out = new FileOutputStream("config/chdu.properties"))
        {
            props.store(out, "written by MiddlewareTestBase");
        }

        // journal, NAV XML and AVAM download: each flag file names its folder
        for (String flag : new String[] { "ej", "p7b", "avam" })
        {
            Files.write(Paths.get(flag + ".flag"), flag.getBytes());
        }
        device = new FiscalDeviceStub(DEVICE_PORT, System.getProperty("device.ap", "A12345678"));
        device.start();
        AdeleMidHuApplication.main(new String[] { "/rpg_add=" + RPG_PROMPT });
        AdeleMidHuApplication.main(new String[0]);

        URL wsdl = new URL("http://127.0.0.1:" + SOAP_PORT + "/AdeleService?wsdl");
        long until = System.currentTimeMillis() + 60000;
        while (!answers(wsdl))
        {
            if (System.currentTimeMillis() > until)
            {
                throw new IllegalStateException("SOAP endpoint not published");
            }
            Thread.sleep(200);
        }
        Service service = Service.create(wsdl, new QName("http://service.adelehu.evdalin.hu/", "AdeleServiceImplService"));
        soap = service.getPort(AdeleService.class);
        drv = adeledrv.drv;
        sql = drv.sql;
    }

    /** A cash payment of the amount. */
    protected static Payment cash(double amount)
    {
        Payment cash = new Payment();
        cash.PaymentType = PaymentType.Cash;
        cash.Amount = amount;
        return cash;
    }

    /** One piece of the named item at the value. */
    protected static Item item(String name, double value, int vat)
    {
        Item item = new Item();
        item.ItemType = ItemTypes.Item;
        item.Name = name;
        item.Price = item.Value = value;
        item.Quantity = 1;
        item.VatRate = vat;
        return item;
    }

    /** A document of the type and amount with the items (without items it has no item list). */
    protected static Document document(DocumentType type, double amount, Item... items)
    {
        Document document = new Document();
        document.ReceiptType = type;
        document.Amount = amount;
        document.Items = items.length == 0 ? null : List.of(items);
        return document;
    }

    /** Prints a document over SOAP, waiting out the database upkeep that follows a closure. */
    protected static DocumentAnswer print(Document document) throws Exception
    {
        DocumentAnswer answer;
        while ((answer = soap.Document(document)).Error.AdeleErrorType == ErrorType.errMaintenanceInProgress)
        {
            Thread.sleep(200);
        }
        return answer;
    }

    /** The components of a window's container, nested ones included. */
    protected static Stream<Component> components(Container container)
    {
        return Stream.of(container.getComponents()).flatMap(c -> c instanceof Container ? Stream.concat(Stream.of(c), components((Container) c)) : Stream.of(c));
    }

    /** Opens the day over SOAP (no opening cash) when it is closed. */
    protected static void openDayIfClosed() throws Exception
    {
        if (!drv.GetStatus().OpenedDay)
        {
            Document dayOpening = new Document();
            dayOpening.ReceiptType = DocumentType.DayOpening;
            dayOpening.Payments = List.of(cash(0));
            assertEquals(ErrorType.errOK, print(dayOpening).Error.AdeleErrorType);
        }
    }

    private static boolean answers(URL url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(500);
            return connection.getResponseCode() == 200;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static int freePort()
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteTree(Path path) throws Exception
    {
        if (Files.exists(path))
        {
            try (Stream<Path> walk = Files.walk(path))
            {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
