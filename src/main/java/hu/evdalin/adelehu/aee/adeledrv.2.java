package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.service.CegjelzoCheckVatService;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Configuration
@PropertySources({
        // Missing files are skipped. For a key defined in several files, the source declared later
        // takes precedence. Config.FilePath and Key.FilePath default to the same files listed
        // above.
        @PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true)
})
public class adeledrv implements Runnable{
    // Assigned at the end of Init(); null until then.
    public static adeledrv drv = null;
    private static final Logger LOG = LogManager.getLogger(adeledrv.class);

    @Autowired
    Environment env;

    private CegjelzoCheckVatService cegjelzoCheckVatService;

    @Value("${application.name}-v${build.version}")
    private String middlewareVersion;

    // Locks and queues stay null until the end of Init().
    Lock  send = null;
    Lock fdata = null;
    LinkedBlockingQueue<QueueData> requestqueue = null;
    SynchronousQueue<AdeleBatchResult> responsequeue = null;

    Queue<QueueData> ejqueue = null;

    String port;
    int baudRate;
    static String CREGFILE;
    // Statics are overwritten from configuration by Init() and shared by all instances.
    static int CustomerDisplayType = 1;
    static int LineLength = 42;
    static String Key;
    static String PrinterType = "1";
    static String SubheaderReceipt = "";
    int CheckTime = 0;
    int SleepTime = 0;
    boolean Comlog = false;
    boolean CopyEnabled = false;
    String RTMO = "30";
    String TMO = "-1";
    boolean EjectAfterRv = false;
    boolean PrinterCache = false;

    static boolean EkasaForce = false;
    public String TimezoneConfig = "XXX";
    public int OfflineWait = 0;
    public int InvoiceCopy = 1;
    public static boolean sparfeature = false;

    public static boolean fiscenc = false;
    public static boolean total = true;
    public boolean dstoresim = false;
    public boolean printdocnum = true;

    public boolean extendedmiddleware=false;
    public boolean oldFiscal=false;

    public boolean printeuroban=false;

    private boolean printallvaluta=false;

    public boolean disableshortitemprint=false;

    public CashRegisterType CashRegisterType_2=CashRegisterType.Standard;
    public boolean autoKeyLoad = false;

    public boolean shortheader = false;

    public boolean turboprint = false;

    public boolean printlastcomm = false;

    public boolean printucc = true;

    public boolean showdatetime = true;

    public boolean silentprintenabled = false;

    public boolean printitemnonfiscal = false;

    public boolean disableitemheader = false;
    public int soapport = 4789;

    public boolean printqrdocid = false;

    public Boolean softmodemhandling = null;

    public Boolean softmodemhandling2 = null;

    public boolean JAdeleUI = false;

    public boolean EjShow = false;

    private DecimalFormat printingid_format = null;
    private boolean docanswer_invoiceid = false;

    public boolean newheadertype = false;

    public boolean newitemlinestyle = false;

    public boolean dtsync = false;
    ReentrantLock queue_delete = null;
    ReentrantLock queue_delete_ready = null;

    public boolean DisableCashNameOverwrite = false;

    private String newbaudrate = "-1";

    public String FormatStyle = "-1";

    int ejq_type = 0;
    // Slots 0..2 are filled from the flag files; slot 3 is not set here.
    String [] ejq_downloadpath = {"", "", "", ""};
    boolean ejq_isSupportOrigFilenameRequest = true;

    // Only slots 0 and 1 can be set, by a ";1" suffix; slot 2 stays false.
    boolean ejq_subdirs[] = {false, false, false};

    Avam avam = null;
    boolean avam_dump_needed = false;

    public List<String> PrintVatSummaryInfoOn = new ArrayList<>();

    @Value("${FooterBarcode.Width:1}")
    private int FooterBarcode_Width;
    @Value("${FooterBarcode.Height:60}")
    private int FooterBarcode_Height;
    @Value("${FooterBarcode.HRIPos:1}")
    private int FooterBarcode_HRIPos;
    @Value("${FooterBarcode.Align:1}")
    private int FooterBarcode_Align;
    @Value("${FooterQR.Enabled:false}")
    private boolean FooterQR_Enabled;
    @Value("${FooterQR.Model:49}")
    private int FooterQR_Model;
    @Value("${FooterQR.Size:5}")
    private int FooterQR_Size;
    @Value("${FooterQR.CorrectionLevel:48}")
    private int FooterQR_CorrectionLevel;
    @Value("${FooterPdf417.Enabled:false}")
    private boolean FooterPdf417_Enabled;
    @Value("${FooterPdf417.Columns:0}")
    private int FooterPdf417_Columns;
    @Value("${FooterPdf417.Rows:0}")
    private int FooterPdf417_Rows;
    @Value("${FooterPdf417.ModuleWidth:3}")
    private int FooterPdf417_ModuleWidth;
    @Value("${FooterPdf417.RowHeight:4}")
    private int FooterPdf417_RowHeight;
    @Value("${FooterPdf417.CorrectionLevel:50}")
    private int FooterPdf417_CorrectionLevel;
    @Value("${FooterPdf417.Options:0}")
    private int FooterPdf417_Options;

    @Value("${DefaultNonFiscalDocumentName:}")
    private String DefaultNonFiscalDocumentName;

    @Value("${LoyaltyCardLabel:}")
    private String LoyaltyCardLabel;

    public enum DrawerOpenPosition {
        BEFORE, AFTER, NOWHERE
    }

    private DrawerOpenPosition DrawerOpen;
    public List<String> DrawerOpenDocumentTypes = new ArrayList<String>();
    @Value("${DrawerOpenDelay:50}")
    private int DrawerOpenDelay;

    @PostConstruct
    public void Init() {
        try{

            ejq_isSupportOrigFilenameRequest = !isDualContractor();

            JAdeleUI = Boolean.parseBoolean(env.getProperty("AdeleUI", "false"));

            if(Boolean.parseBoolean(env.getProperty("PrintingId.Generate", "false")))
            {
                String format = "PRNID_000000";
                try{
                    // The assignment inside the constructor call lets the catch log the configured
                    // pattern that failed. With "PRNID_000000", id 42 formats as "PRNID_000042".
                    printingid_format = new DecimalFormat(format = env.getProperty("PrintingId.Format", "PRNID_000000"));
                }
                catch (IllegalArgumentException e)
                {
                    LOG.error("Failed to parse PrintingId.Format: " + format);
                    printingid_format = new DecimalFormat("PRNID_000000");
                }
                LOG.info("PrintingId.Format=" + format);
            }

            docanswer_invoiceid = Boolean.parseBoolean(env.getProperty("DocAnswer.InvoiceId", "false"));

            queue_delete = new ReentrantLock();
            queue_delete_ready = new ReentrantLock();

            port            = env.getProperty("Chdu.Port", "COM1");
            // A non-numeric value throws NumberFormatException, which ends configuration reading
            // at the outer catch.
            baudRate        = Integer.parseInt(env.getProperty("Chdu.Baudrate", "57600"));
            CustomerDisplayType = Integer.parseInt(env.getProperty("Chdu.CustomerDisplayType", "1"));
            LineLength = Integer.parseInt(env.getProperty("Document.LineLength", "42"));
            CREGFILE        = env.getProperty("Chdu.RegistrationFile", "cfg/creg.cfg");
            SubheaderReceipt = env.getProperty("Document.Subheader.Receipt", (String)null);
            Key             = env.getProperty("Chdu.Key", (String)null);
            PrinterType     = env.getProperty("PrinterType", "1");
            CheckTime       = Integer.parseInt(env.getProperty("Chdu.CheckTime", "1000"));
            SleepTime       = Integer.parseInt(env.getProperty("Chdu.SleepTime", "100"));
            Comlog          = Boolean.parseBoolean(env.getProperty("Chdu.Comlog", "false"));
            CopyEnabled     = Boolean.parseBoolean(env.getProperty("CopyEnabled", "false"));
            DisableCashNameOverwrite = Boolean.parseBoolean(env.getProperty("DisableCashNameOverwrite", "false"));
            sparfeature = Boolean.parseBoolean(env.getProperty("SparFeature", "false"));
            disableitemheader = Boolean.parseBoolean(env.getProperty("DisableItemHeaderPrint", "false"));
            soapport = Integer.parseInt(env.getProperty("Soap.Port", "4789"));
            FormatStyle = env.getProperty("FormatStyle", "-1");
            newbaudrate = env.getProperty("NewBaudrate", "-1");

            OfflineWait     = Integer.parseInt(env.getProperty("Ekasa.OfflineWait", "0"));
            InvoiceCopy     = Integer.parseInt(env.getProperty("Ekasa.CopyNumInvoice", "1"));
            LOG.debug("Invoice copy: " + InvoiceCopy);
            total           = Boolean.parseBoolean(env.getProperty("VatTotal", "false"));
            newheadertype   = Boolean.parseBoolean(env.getProperty("NewHeaderType", "false"));
            newitemlinestyle = Boolean.parseBoolean(env.getProperty("NewItemLineStyle", "false"));
            showdatetime    = Boolean.parseBoolean(env.getProperty("ShowDateTime", "true"));
            shortheader    = Boolean.parseBoolean(env.getProperty("ShortHeader", "false"));
            turboprint    = Boolean.parseBoolean(env.getProperty("SpecialPrinting", "false"));
            printlastcomm    = Boolean.parseBoolean(env.getProperty("PrintLastCommunication", "false"));

            printucc    = Boolean.parseBoolean(env.getProperty("PrintUCC", "true"));
            printqrdocid    = Boolean.parseBoolean(env.getProperty("PrintQRDocID", "false"));

            silentprintenabled = Boolean.parseBoolean(env.getProperty("SilentPrintEnabled", "false"));
            printitemnonfiscal = Boolean.parseBoolean(env.getProperty("PrintItemOnNonFiscal", "false"));
            dtsync = Boolean.parseBoolean(env.getProperty("TimeSync", "false"));

            RTMO = env.getProperty("Printer.RTMO", "30");
            TMO = env.getProperty("Printer.TMO", "-1");
            EjectAfterRv = Boolean.parseBoolean(env.getProperty("Printer.EjectAfterRv", "false"));
            PrinterCache = Boolean.parseBoolean(env.getProperty("Printer.Cache", "false"));

            EkasaForce = Boolean.parseBoolean(env.getProperty("Force", "true"));

            autoKeyLoad    = Boolean.parseBoolean(env.getProperty("AutoKeyLoad", "false"));

            // SMH and SMH2 stay null when the key is absent, so null means "not configured" rather
            // than false.
            if(env.getProperty("SMH", (String)null)!=null)
                softmodemhandling = Boolean.parseBoolean(env.getProperty("SMH", (String)null));

            if(env.getProperty("SMH2", (String)null)!=null)
                softmodemhandling2 = Boolean.parseBoolean(env.getProperty("SMH2", (String)null));


            Boolean.parseBoolean(env.getProperty("Force", "false"));
            TimezoneConfig  = env.getProperty("TimezoneConfig", "XXX");

            String cegJelzoBaseUrl  = env.getProperty("CegJelzo.BaseUrl", "https://dev.api.cegjelzo.com/api/v2");
            String cegJelzoApiKey   = env.getProperty("CegJelzo.ApiKey", "");
            String cegJelzoClientId = env.getProperty("CegJelzo.ClientId", "");
            // The service is created even without credentials; isConfigured() only controls the
            // warning.
            cegjelzoCheckVatService = new CegjelzoCheckVatService(cegJelzoBaseUrl, cegJelzoApiKey, cegJelzoClientId);
            if (!cegjelzoCheckVatService.isConfigured()) {
                LOG.warn("CegJelzo.ApiKey or CegJelzo.ClientId not set in chdu.properties; ViesCheckVat will return 'ERROR: External api was not set properly' until configured");
            }


            // The position in this array selects the slot in ejq_downloadpath and ejq_subdirs: 0
            // for the EJ path, 1 for p7b, 2 for avam. A missing or unreadable file leaves its slot
            // as "".
            String []flagfiles = {"ej.flag", "p7b.flag", "avam.flag"};
            for(int i = 0; i < flagfiles.length; ++i)
                try{
                    String content = new String(Files.readAllBytes(Paths.get(flagfiles[i])));
                    ejq_downloadpath[i] = content.trim();
                    LOG.debug("flagfiles[i]: " + ejq_downloadpath[i]);
                    // The avam slot skips the ";1" handling. avam_dump_needed is set only if the
                    // Avam constructor for "<path>//avam.dat" returns without throwing.
                    if(i != 2)
                    {
                        // a ";1" suffix in the flag file requests subdirectories with original file names
                        int pos = ejq_downloadpath[i].indexOf(";1");
                        if(pos > -1)
                        {
                            ejq_subdirs[i] = true;
                            // Strips the marker, so "ejdir;1" becomes path "ejdir" with
                            // subdirectories enabled.
                            ejq_downloadpath[i] = ejq_downloadpath[i].substring(0, pos);
                            LOG.debug("files will be stored in subdir with original file name");
                        }
                    }
                    else
                        if((avam = new Avam(String.format("%s//avam.dat", ejq_downloadpath[2]))) != null)
                            avam_dump_needed = true;
                }
                catch(Exception ejx)
                {
                    LOG.info("flagfile('" + flagfiles[i] + ") not loaded");
                }

            // Without an ej.flag path, ejidletime=true falls back to the relative "EJ" path.
            if(ejq_downloadpath[0].isEmpty() && Boolean.parseBoolean(env.getProperty("ejidletime", "false")))
                ejq_downloadpath[0] = "EJ";

            // ejq_type is 1 when there is no EJ download path and 0 otherwise. EjShow can be true
            // only when a path exists.
            ejq_type = ejq_downloadpath[0].isEmpty() ? 1: 0;
            EjShow = ejq_downloadpath[0].isEmpty() ? false : Boolean.parseBoolean(env.getProperty("ejshow", "false"));

            ReceiptMaker.priceFormatter2 = new DecimalFormat(env.getProperty("UnitpriceFormat", "0.00#"));
            ReceiptMaker.priceFormatter = new DecimalFormat(env.getProperty("PriceFormat", "0.00"));
            ReceiptMaker.dateFormat = new SimpleDateFormat(env.getProperty("DateFormat", "yyyy-MM-dd"));
            ReceiptMaker.dateTimeFormat = new SimpleDateFormat(env.getProperty("DateTimeFormat", "yyyy-MM-dd HH:mm"));
            // Hungarian variant
            Locale hu= new Locale("hu", "HU");
            // The amount formats use a comma decimal separator and a space grouping separator. For
            // example, pattern "#,##0.00" renders 1234.5 as "1 234,50".
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(hu);
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator(' ');
            // These format keys have no default. If one is absent, DecimalFormat gets a null
            // pattern and throws, and the outer catch then skips every setting from here on.
            ReceiptMaker.osszegdf=new DecimalFormat(env.getProperty("osszegformat"),otherSymbols);
            ReceiptMaker.osszeg_udw = new DecimalFormat(env.getProperty("osszeg_udw"),otherSymbols);
            // Hungarian variant for the customer display
            ReceiptMaker.osszegdcustomerdisplay=new DecimalFormat(env.getProperty("osszegformatvevokijelzo"),otherSymbols);
            ReceiptMaker.egysegarformat=new DecimalFormat(env.getProperty("egysegarformat"),otherSymbols);
            ReceiptMaker.osszegeuro=new DecimalFormat(env.getProperty("osszegvalutaformat"),otherSymbols);
            ReceiptMaker.osszegeuroteli=new DecimalFormat(env.getProperty("osszegvalutaformatteli"),otherSymbols);
            ReceiptMaker.arfolyam=new DecimalFormat(env.getProperty("arfolyamformat"),otherSymbols);
            // Exchange rates are truncated, not rounded. With pattern "0.00", 385.679 prints as
            // "385,67".
            ReceiptMaker.arfolyam.setRoundingMode(RoundingMode.DOWN);
            ReceiptMaker.arfolyamprint=new DecimalFormat(env.getProperty("arfolyamformatprint"),otherSymbols);
            ReceiptMaker.arfolyamprint.setRoundingMode(RoundingMode.DOWN);
            ReceiptMaker.osszegdfezres=new DecimalFormat(env.getProperty("osszegezresformat"),otherSymbols);
            ReceiptMaker.mennyisegdf=new DecimalFormat(env.getProperty("mennyisegformat"),otherSymbols);
            fiscenc = Boolean.parseBoolean(env.getProperty("Fiscenc", "false"));

            extendedmiddleware = Boolean.parseBoolean(env.getProperty("ExtendedMiddleware", "false"));
            oldFiscal = Boolean.parseBoolean(env.getProperty("oldFiscal", "false"));

            try{
                CashRegisterType_2=CashRegisterType.fromString(env.getProperty("CashRegisterType", "Standard"));
            }catch(Exception e){
                CashRegisterType_2=CashRegisterType.Standard;
            }
            printeuroban=Boolean.parseBoolean(env.getProperty("Ekasa.PrintEuroTotal", "false"));
            printallvaluta=Boolean.parseBoolean(env.getProperty("Ekasa.PrintAllCurrencyTotal","false"));
            disableshortitemprint=Boolean.parseBoolean(env.getProperty("DisableShortItemPrint","false"));

            dstoresim = Boolean.parseBoolean(env.getProperty("dstoresim", "false"));
            printdocnum=Boolean.parseBoolean(env.getProperty("Ekasa.PrintDocNum","true"));

            // This is set after the priceFormatter is created and overrides the default HALF_EVEN.
            // With "0.00", 2.125 becomes "2.13" instead of "2.12". The separator follows the JVM
            // default locale, because no symbols are passed.
            ReceiptMaker.priceFormatter.setRoundingMode(RoundingMode.HALF_UP);

            ReceiptMaker.status = new HashMap<>();
            ReceiptMaker.status.put("S1","ÜGYFÉL ELÁLLÁSA");
            ReceiptMaker.status.put("S2","KEZELŐI HIBA: TÉVES BEVITEL");
            ReceiptMaker.status.put("S3","KEZELŐI HIBA: TÉVES FIZETŐESZKÖZ BEVITEL");
            ReceiptMaker.status.put("S4","KEZELŐI HIBA: TERMÉK NINCS KÉSZLETEN");
            ReceiptMaker.status.put("S5","TECHNIKAI: TÉVES BIZONYLATTÍPUS KIBOCSÁTÁSA");
            ReceiptMaker.status.put("S6","TECHNIKAI: SIKERTLEN FIZETŐESZKÖZ HASZNÁLAT");
            ReceiptMaker.status.put("S7","TECHNIKAI: TÉVES ÜGYFÉL ADAT/HIBÁS BEVITEL");
            ReceiptMaker.status.put("S8","TECHNIKAI: PRÓBAVÁSÁRLÁS");
            ReceiptMaker.status.put("S0","EGYÉB");
            ReceiptMaker.status.put("V1","HIBÁS ÁRU");
            ReceiptMaker.status.put("V2","ÜGYFÉL ELÁLLÁSA A VÁSÁRLÁSTÓL");
            ReceiptMaker.status.put("V3","EGYÉB");

            // Splitting "" yields one empty element, which is dropped, so an absent key gives an
            // empty list. " A, ,B" gives [A, B].
            List<String> tmp = Arrays.asList(env.getProperty("PrintVatSummaryInfoOn", "").split(","));
            tmp.forEach(item -> {
                String tmp2 = item.trim();
                if( !tmp2.isEmpty())
                    PrintVatSummaryInfoOn.add(tmp2);
            });

            // Only one footer code type is validated: PDF417 wins over QR, and QR over the plain
            // barcode. Out-of-range values are replaced with fixed defaults rather than rejected.
            if(FooterPdf417_Enabled)
            {
                if(FooterPdf417_Columns < 0 || FooterPdf417_Columns > 30) FooterPdf417_Columns = 0;
                if(FooterPdf417_Rows < 0 || FooterPdf417_Rows > 90) FooterPdf417_Rows = 0;
                if(FooterPdf417_ModuleWidth < 1 || FooterPdf417_ModuleWidth > 8) FooterPdf417_ModuleWidth = 4;
                if(FooterPdf417_RowHeight < 2 || FooterPdf417_RowHeight > 8) FooterPdf417_RowHeight = 4;
                // The valid range is 0x30..0x38, i.e. 48..56. The fallback 0x32 equals the
                // property default of 50.
                if(FooterPdf417_CorrectionLevel < 0x30 || FooterPdf417_CorrectionLevel > 0x38) FooterPdf417_CorrectionLevel = 0x32;
                if(FooterPdf417_Options < 0 || FooterPdf417_Options > 1) FooterPdf417_Options = 0;
            }
            else if(FooterQR_Enabled)
            {
                // The fallbacks 0x31 and 0x30 equal the property defaults of 49 and 48.
                if(FooterQR_Model < 0 || FooterQR_Model > 50) FooterQR_Model = 0x31;
                if(FooterQR_Size < 0 || FooterQR_Size > 40) FooterQR_Size = 0x05;
                if(FooterQR_CorrectionLevel < 0 || FooterQR_CorrectionLevel > 0x33) FooterQR_CorrectionLevel = 0x30;
            }
            else
            {
                if(FooterBarcode_Align < 0 || FooterBarcode_Align > 2) FooterBarcode_Align = 1;
                // An out-of-range value falls back to 0 here, although the property default is 1.
                if(FooterBarcode_HRIPos < 0 || FooterBarcode_HRIPos > 3) FooterBarcode_HRIPos = 0;
                if(FooterBarcode_Height < 1 || FooterBarcode_Height > 255) FooterBarcode_Height = 60;
                if(FooterBarcode_Width < 1 || FooterBarcode_Width > 5) FooterBarcode_Width = 1;
            }

            // property values arrive as ISO-8859-1; re-decode them as UTF-8
            if(!DefaultNonFiscalDocumentName.isEmpty())
                try {
                    // If conversion fails, the value is kept as read.
                    DefaultNonFiscalDocumentName = new String(DefaultNonFiscalDocumentName.getBytes(Charset.forName("ISO8859-1")), Charset.forName("UTF-8"));
                } catch (Exception ee) {
                }

            try {
                // For example, "Á" read as two ISO-8859-1 characters is turned back into the
                // single character "Á". If conversion fails, the label is cleared and then
                // replaced by the default below.
                LoyaltyCardLabel = new String(LoyaltyCardLabel.getBytes(Charset.forName("ISO8859-1")), Charset.forName("UTF-8"));
            } catch (Exception ee) {
                LOG.error("Failed to convert charset of LoyaltyCardLabel");
                LoyaltyCardLabel = "";
            }
            if(LoyaltyCardLabel.isEmpty())
                LoyaltyCardLabel = "KÁRTYASZÁM:";

            try{
            // Entries are stored upper-cased, so lookups against this list must use upper-case
            // document types.
            List<String> tmp2 = Arrays.asList(env.getProperty("DrawerOpenDocumentTypes", "").split(","));
            tmp2.forEach(item -> {
                String tmp3 = item.trim();
                if( !tmp3.isEmpty())
                    DrawerOpenDocumentTypes.add(tmp3.toUpperCase());
            });
            }
            catch(Exception ee)
            {
            }

            try{
                // Trimming and upper-casing accept values like " after ". An unknown name makes
                // valueOf throw, which selects NOWHERE and also skips the delay check.
                DrawerOpen = DrawerOpenPosition.valueOf(env.getProperty("DrawerOpen", "BEFORE").trim().toUpperCase());
                if(DrawerOpenDelay < 0)
                {
                    LOG.warn(String.format("DrawerOpenDelay has invalid value(%d), set it to %d as default value", DrawerOpenDelay, 50));
                    // A negative delay is reset to 50, the same as the property default.
                    DrawerOpenDelay = 50;
                }
            }
            catch(Exception ee)
            {
                DrawerOpen = DrawerOpenPosition.NOWHERE;
            }
        }catch(Exception ex){
            LOG.error("chdu.ini config file missing");
            LOG.error(ex);
            LOG.error(ex.getStackTrace());
            ex.printStackTrace();
        }

        send=new ReentrantLock();
        requestqueue = new LinkedBlockingQueue<QueueData>();
        // A SynchronousQueue has no capacity, so each put waits until another thread takes the
        // result.
        responsequeue = new SynchronousQueue<AdeleBatchResult>();
        fdata = new ReentrantLock();

        ejqueue= new LinkedList<>();

        // The static handle is published only after the locks and queues exist, so code reaching
        // the driver through drv never sees them null.
        drv = this;

        try {
            // Overwrites middleware.ver in the working directory on every start with
            // "<application.name>-v<build.version>".
            FileWriter myWriter = new FileWriter("middleware.ver");
            myWriter.write(middlewareVersion);
            myWriter.flush();
            myWriter.close();
        } catch (IOException e) {
            LOG.error(e);
        }
    }

}
