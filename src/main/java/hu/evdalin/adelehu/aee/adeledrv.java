package hu.evdalin.adelehu.aee;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hu.evdalin.adelehu.aee.connection.Connection;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.eft.EFTCommunicationService;
import hu.evdalin.adelehu.receiptfinder.UploadClientService;
import hu.evdalin.adelehu.rms.RMSClient;
import hu.evdalin.adelehu.service.AdeleInfo;
import hu.evdalin.adelehu.service.AdeleServiceImpl;
import hu.evdalin.adelehu.service.CegjelzoCheckVatService;
import hu.evdalin.adelehu.service.ErrorType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.ws.Endpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Missing files are skipped. When a key appears in several of these files, the one declared later
 * wins, so the Config.FilePath and Key.FilePath locations override the fixed ./config files.
 */
@Component
@Configuration
@PropertySources({@PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true),
		@PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true),
		@PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true),
		@PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true),
		@PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true) })
public class adeledrv implements Runnable {

	// An empty default yields an empty array, not null.
	@Value("${aeefwtofix:}")
	private String[] aeefwtofix;

	public boolean getMcdEnableDirectCommand() {
		return McdEnableDirectCommand;
	}

	public boolean getPrintEuroban() {
		// Euro printing also reports true whenever all currencies are printed.
		return printeuroban || printallvaluta;
	}

	public boolean getPrintAllValuta() {
		return printallvaluta;
	}

	@Value("${Soap.MaxConnection:2}")
	private int soapmaxconnection;
	@Value("${mcd.enabledirectcommand:false}")
	private boolean McdEnableDirectCommand = false;
	
	@Value("${DirectCommand.JournalCommands:false}")
	private boolean journalCommandsEnabledInDirectCommand;
	
	public static enum DrawerOpenPosition {
		BEFORE,
		AFTER,
		NOWHERE,
	}

	private class QueueData {
		ArrayList<String> data;
		int dbid;
		String printingid = "";
		String documentid = "";
		String doctype = "";
		boolean queued = false;
		int fiscalday = 0;
		int ejoffs_start = 0;
		int ejoffs_end = 0;
		int value_mult = 1;
		double rt = 0;
		/**
		 * There are five VAT slots, the same count as the entries in vatlabel.
		 */
		double[] afa = { 0, 0, 0, 0, 0 };
		Date opened;
		Date closed;
		boolean addtorms = false;
		int contractor = 0;
		DrawerOpenPosition draweropen = DrawerOpenPosition.NOWHERE;
		
	};

	ReentrantLock queue_delete = null;
	ReentrantLock queue_delete_ready = null;
	private boolean log_supressed = false;
	
	
	@PreDestroy
	void ShutDown() {
		IsShuttingDown = true;
	}
	// This flag is volatile because the container thread sets it and the startup thread reads it.
	private volatile boolean IsShuttingDown = false;	
	
	// Spring calls this @Bean method once while the context starts. The work runs on its own
	// thread so that CHDU initialization and the server start do not hold up startup.
	@Bean
	void RunAdeleAndSoap() {
		new Thread(() -> {
			// Inicializáljuk a CHDU kommunikációs csatornát
			InitializeCHDUStatus();
			// No SOAP server starts if shutdown began during CHDU initialization or the device is
			// not errOK. The status is read from the static drv, not from this instance.
			if(IsShuttingDown || drv.deviceStatus != ErrorType.errOK)
				return;

			// Indítjuk a szervert
			HttpServer server = null;
			// HTTPS is tried first. Any failure leaves server null, and the code falls back to
			// plain HTTP on the same port.
			if(Https_Enabled) {
				try {
					// Készítjük a beállításokat			
					SSLContext ssl = SSLContext.getInstance("TLS");
					KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					KeyStore store = KeyStore.getInstance("JKS");
					store.load(new FileInputStream("config/adelemidhu.jks"), "<keystore-password>".toCharArray());
					keyFactory.init(store, "<keystore-password>".toCharArray());
					TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// The same keystore is used both for this server's key and as its trust store.
					trustFactory.init(store);
					ssl.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
					// A backlog of 0 makes the server use the system default backlog.
					server =  HttpsServer.create(new InetSocketAddress(soapport), 0);
					((HttpsServer)server).setHttpsConfigurator(new HttpsConfigurator(ssl));
				} catch (Exception e) {
					server = null;
					LOG.error("Failed to create https server", e);
					LOG.info("Back to http server");
				} 
				
			}
				
			// This is reached when HTTPS is disabled or its setup failed. If this bind also fails,
			// the thread ends and no endpoint is published.
			if (server == null) {
				try {
					server = HttpServer.create(new InetSocketAddress(soapport), 0);
				} catch (Exception e) {
					LOG.error("Failed to create http server", e);
					return;
				}
			}
			
			HttpContext ctx = server.createContext("/AdeleService");

			// A preflight OPTIONS request is answered here with 204 and never reaches the SOAP
			// handler. Other requests get the CORS headers and then pass down the chain.
			if (Cors_Enabled) {
				ctx.getFilters().add(new Filter() {
					@Override
					public String description() { return "Adds CORS headers"; }
		
					@Override
					public void doFilter(HttpExchange ex, Chain chain) throws IOException {
						Headers resp = ex.getResponseHeaders();
						resp.add("Access-Control-Allow-Origin", "*");
						resp.add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
						resp.add("Access-Control-Allow-Headers", "Content-Type, Authorization");
			
						if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
							// A length of -1 means the response has no body.
							ex.sendResponseHeaders(204, -1);
							return;
						}
						chain.doFilter(ex);
					}
				});
			}
			assert eftCommunicationServiceProvider != null;
			// The provider is @Nullable. getIfAvailable returns null when no
			// EFTCommunicationService bean exists, so the service can receive null.
			Endpoint endpoint = Endpoint.create(new AdeleServiceImpl(eftCommunicationServiceProvider.getIfAvailable(), sql));
			endpoint.publish(ctx);
			// With the default Soap.MaxConnection of 2, the pool has 2*2+2 = 6 threads.
			server.setExecutor(Executors.newFixedThreadPool(soapmaxconnection * 2 + 2));
			server.start();
			// The "s" is added only when the HTTPS server was actually created, not merely
			// enabled.
			LOG.info(String.format("SOAP endpont(http%s://0.0.0.0:%d/AdeleService) started", (server instanceof HttpsServer ? "s" : ""), soapport));
		}).start();
	}
	
	public static adeledrv drv = null;
	private static Thread drvthread = null;
	private static final Logger LOG = LogManager.getLogger(adeledrv.class);
	// The groups are letter prefix, optional A or B not followed by a digit, optional A/Y/Z plus 8
	// digits, 4 digits, and optional 5 digits. Slashes are optional. For "NY/A12345678/0001/00002"
	// the groups are "NY", none, "A12345678", "0001" and "00002". In that example the A is not
	// taken as group 2 because a digit follows it.
	private static final Pattern receiptnopattern = Pattern
			.compile("([A-Z]+)/?([AB](?!\\d))?/?([AYZ]\\d{8})?/?(\\d{4})/?(\\d{5})?");
	// This captures the four digits just before a final "/" plus five digits at the end of the
	// string. For "X/0012/00034" it gives "0012".
	private static final Pattern fiscaldayindocno = Pattern.compile("(\\d{4})/\\d{5}$");
	private static final Pattern invoicenopattern = Pattern.compile("(AB)?/?([AYZ]\\d{8})?/?(\\d{4})/?(\\d{5})");
	public SQL sql;
	// This one instance is shared by every caller. SimpleDateFormat is not thread-safe, so calls
	// must not overlap.
	private static final SimpleDateFormat csv_export_dt_format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	@Autowired
	Environment env;
	private AdeleRegisters adeleRegisters;
	private CegjelzoCheckVatService cegjelzoCheckVatService;
	RMSClient rmsclient;
	public adeledrv(SQL sql, RMSClient rmsclient, @Nullable @Lazy ObjectProvider<EFTCommunicationService> eftCommunicationServiceProvider) {
		this.sql = sql;
		this.rmsclient = rmsclient;
		this.eftCommunicationServiceProvider = eftCommunicationServiceProvider;
	}
	
	@Value("${application.name}-v${build.version}")
	private String middlewareVersion;
	
	private Date lastdocfinished = new Date(0);

	boolean ReceiptRunning = false;
	boolean NeedRun = true;
	Lock send = null;
	Lock fdata = null;

	private String DisplayContent = "";
	private Lock DisplayLock = new ReentrantLock();
	long lastcheck = 0;
	LinkedBlockingQueue<QueueData> requestqueue = null;
	SynchronousQueue<AdeleBatchResult> responsequeue = null;
	Queue<QueueData> ejqueue = null;
	String port;
	int baudRate;
	public int decimals = 0;
	static String CREGFILE;
	static int CustomerDisplayType = 1;
	static int LineLength = 42;
	static String Key;
	static String PrinterType = "1";
	static int PrinterLineWidth = 46;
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
	public static boolean DeveloperVersionNoChdu = false;
	public String TimezoneConfig = "XXX";
	public int OfflineWait = 0;
	public int InvoiceCopy = 1;
	public static boolean sparfeature = false;
	public static boolean fiscenc = false;
	public static boolean total = true;
	public boolean dstoresim = false;
	public boolean restaurantsim = false;
	public boolean printdocnum = true;
	public boolean extendedmiddleware = false;
	public boolean oldFiscal = false;
	public boolean printeuroban = false;
	private boolean printallvaluta = false;
	public boolean disableshortitemprint = false;
	public CashRegisterType CashRegisterType = hu.evdalin.adelehu.aee.CashRegisterType.Standard;
	public boolean autoKeyLoad = false;
	public boolean showIMSI = true;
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
	private DecimalFormat printingid_format = null; // if null use defaults...
	private final String printingid_default_format = "PRNID_000000";
	private boolean maintenance = false;
	private boolean docanswer_invoiceid = false;
	public boolean newheadertype = false;
	public boolean newitemlinestyle = false;
	public boolean dtsync = false;
	private String ldocnum = "";
	public boolean DisableCashNameOverwrite = false;
	private String newbaudrate = "-1";
	public String FormatStyle = "-1";
			

	boolean ejq_p7bcheckhole;
	int ejq_offset = 0;
	int ejq_phase = 0;
	int ejq_type = 0;
	int[] ejq_daynum = { 0, 0, 0, 0 };
	int[] ejq_pastdaycheck = { 0, 0, 0, 0 };
	long ejq_pausetime = 0;
	File ejq_file;
	File ejq_osfile = null;
	FileOutputStream ejq_os = null;
	String[] ejq_downloadpath = { "", "", "", "" };
	boolean ejq_paused = false;
	boolean ejq_isSupportOrigFilenameRequest = true;
	boolean[] ejq_subdirs = { false, false, false };
	boolean ejq_avamdump_capablefw = true;
	Avam avam = null;
	boolean avam_dump_needed = false;
	boolean ejop_available = true;
	public ErrorType deviceStatus;

	Connection adeleconnection;
	private FiscalCapabilities fiscap = null;
	private boolean papercut_enabled = false;
	private boolean popt_set = false;
	private static final String cbizends[] = { "EFR", "EFI", "ECIN", "ECOUT", "EVR", "ERF", "EFCR", "EVFCR", "EHCR",
			"EVHCR", "EDO", "ECL", "Z", "VS" };
	// This is a fixed-size list backed by cbizends, so elements cannot be added or removed.
	private static final List<String> bizEndCmds = Arrays.asList(cbizends);
	public List<String> PrintVatSummaryInfoOn = new ArrayList<>();
	public AdeleInfo adeleinfo = null;
	private String[] vatlabel = { "", "", "", "", "" };

	@Value("${DualContractor:false}")
	private boolean DualContractor;


	
	private PrinterRawStatus printerdetailedstatus = null;
	
	// FOOTER-BARCODE
	@Value("${FooterBarcode.Width:1}")
	private int FooterBarcode_Width;
	@Value("${FooterBarcode.Height:60}")
	private int FooterBarcode_Height;
	@Value("${FooterBarcode.HRIPos:1}")
	private int FooterBarcode_HRIPos;
	@Value("${FooterBarcode.Align:1}")
	private int FooterBarcode_Align;
	
	// FOOTER-QRCODE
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
	
	@Value("${Chdu.PortOpenDelaySec:0}")
	private int PortOpenDelaySec;
	
	
	@Value("${DefaultNonFiscalDocumentName:}")
	private String DefaultNonFiscalDocumentName;
	@Value("${DisablePayToCustomerAndSignatureParts:false}")
	private boolean DisablePayToCustomerAndSignatureParts;
	@Value("${AddManagerToSignatureParts:false}")
	private boolean AddManagerToSignatureParts;
	@Value("${AddCustomerDataIfMissing:false}")
	private boolean AddCustomerDataIfMissing;
	@Value("${AutoDiscountOnAmountIssue:false}")
	private boolean AutoDiscountOnAmountIssue;
	@Value("${LoyaltyCardLabel:}")
	private String LoyaltyCardLabel;
	
	@Value("${Cors.Enabled:false}")
	private boolean Cors_Enabled;

	@Value("${Https.Enabled:false}")
	private boolean Https_Enabled;

	@Value("${ConvertEmptiesOnReceipt:false}")
	private boolean ConvertEmptiesOnReceipt;
	
	private DrawerOpenPosition DrawerOpen;
	public List<String> DrawerOpenDocumentTypes = new ArrayList<>();
	private static final int  DEFAULT_DRAWER_OPEN_DELAY = 50;
	// The constant is concatenated into the placeholder, giving "${DrawerOpenDelay:50}".
	@Value("${DrawerOpenDelay:" + DEFAULT_DRAWER_OPEN_DELAY + "}")
	private int DrawerOpenDelay;

	private final ObjectProvider<EFTCommunicationService> eftCommunicationServiceProvider;

	// The groups are the text before, the macro name (A-Z and _), the argument, and the text
	// after. For "a${MIDMACRO_X(1)}b" they are "a", "X", "1" and "b". Because the first group is
	// greedy, the last macro on a line is the one matched.
	static final Pattern ptnMidMacro = Pattern.compile("(.*)\\$\\{MIDMACRO_([A-Z_]+)\\((.+)\\)\\}(.*)", Pattern.MULTILINE);
	// Digits come first, then uppercase, then lowercase, so a symbol's index is its base-62 value.
	// For example, 'A' is 10 and 'a' is 36.
	static final char[] base62_symbols = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
	// This matches "PBC;" followed by one digit, then a ${...} macro, with at least one character
	// after it. The greedy groups pick the last "${" and the last "}" on the line.
	private static final Pattern ptnMacroInBarcodeData = Pattern.compile("(PBC;\\d;.*)(\\$\\{.*\\})(.+)", Pattern.MULTILINE);

	@Autowired
	UploadClientService rfinderservice;

	// Injection replaces the 0 initializer. When the property is absent, the value is 120.
	@Value("${EjQueryDelaySec:120}")
	private long backgroundEjQueryDelaySec = 0;

	@Value("${AutoClosureAt:}")
	private String AutoClosureAt;
}
