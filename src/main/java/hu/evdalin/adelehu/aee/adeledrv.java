/*
 * Drives a fiscal device and the SOAP service that fronts it. Init loads configuration into fields
 * and into ReceiptMaker's static formatters and sets the static drv reference. RunAdeleAndSoap's
 * thread then brings the device up through InitializeCHDUStatus and publishes AdeleServiceImpl,
 * whose calls land in the public methods here. A print request is stored in the database by
 * PrintDoc, put on requestqueue and consumed by the single worker in run(), which sends its
 * command lines through PrintProc and, unless the request is queued, hands the batch result back
 * over the synchronous responsequeue to the caller blocked in PrintDoc. Between jobs the same
 * worker scrolls the customer display, advances the EJQuery state machine that copies journal, p7b
 * and AVAM data into folders named by flag files, stores each printed document's journal slice
 * from ejqueue in the database, and runs database maintenance after a day closure.
 */
package hu.evdalin.adelehu.aee;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hu.evdalin.adelehu.aee.connection.Connection;
import hu.evdalin.adelehu.aee.connection.ConnectionFactory;
import hu.evdalin.adelehu.aee.connection.NativeLibConnection;
import hu.evdalin.adelehu.aee.rpg.Rpg;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.db.SQLDocumentItemsSummary;
import hu.evdalin.adelehu.db.SQLRms;
import hu.evdalin.adelehu.db.SqlClosure;
import hu.evdalin.adelehu.eft.EFTCommunicationService;
import hu.evdalin.adelehu.eft.EFTPaymentType;
import hu.evdalin.adelehu.receiptfinder.UploadClientService;
import hu.evdalin.adelehu.rms.RMSClient;
import hu.evdalin.adelehu.service.AdeleError;
import hu.evdalin.adelehu.service.AdeleInfo;
import hu.evdalin.adelehu.service.AdeleServiceImpl;
import hu.evdalin.adelehu.service.AeeLedAnswer;
import hu.evdalin.adelehu.service.AssignType;
import hu.evdalin.adelehu.service.CegjelzoCheckVatService;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.DrawerItem;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.EuroMode;
import hu.evdalin.adelehu.service.FreeLine;
import hu.evdalin.adelehu.service.IdentityData;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelehu.service.ModemDetails;
import hu.evdalin.adelehu.service.PaymentType;
import hu.evdalin.adelehu.service.PeriodicVatReportAnswer;
import hu.evdalin.adelehu.service.PrinterStatusDetailsAnswer;
import hu.evdalin.adelehu.service.VatCategoryData;
import hu.evdalin.adelehu.service.ZData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.annotation.PostConstruct;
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
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Each property file is optional. The last two take their path from Config.FilePath and
 * Key.FilePath and default to the same files as the two before them. Under Spring's rule, a source
 * declared later wins when the same key appears in more than one file.
 */
@Component
@Configuration
@PropertySources({@PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true),
		@PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true),
		@PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true),
		@PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true),
		@PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true) })
public class adeledrv implements Runnable {

	// Firmware hash prefixes that need the key-swap step in FirmwareUpgrade. The device hash and
	// each prefix are upper-cased before the startsWith test, so case does not matter. An empty
	// value leaves nothing to match, so that upgrade goes ahead without the key step.
	@Value("${aeefwtofix:}")
	private String[] aeefwtofix;

	public boolean getMcdEnableDirectCommand() {
		return McdEnableDirectCommand;
	}

	// Returns true when either the euro total or all currency totals are to be printed, so turning
	// on Ekasa.PrintAllCurrencyTotal also turns on the euro total.
	public boolean getPrintEuroban() {
		return printeuroban || printallvaluta;
	}

	public boolean getPrintAllValuta() {
		return printallvaluta;
	}

	// Sizes the SOAP server's thread pool as twice this value plus two. The default of 2 gives 6
	// worker threads (see RunAdeleAndSoap).
	@Value("${Soap.MaxConnection:2}")
	private int soapmaxconnection;
	@Value("${mcd.enabledirectcommand:false}")
	private boolean McdEnableDirectCommand = false;
	
	@Value("${DirectCommand.JournalCommands:false}")
	private boolean journalCommandsEnabledInDirectCommand;
	
	// Where PrintProc opens the cash drawer for a job: BEFORE sends DRW before the first command
	// line, AFTER sends it once the batch has been handled, and NOWHERE sends nothing. PrintDoc
	// picks DrawerOpen only for document types listed in DrawerOpenDocumentTypes.
	public static enum DrawerOpenPosition {
		BEFORE,
		AFTER,
		NOWHERE,
	}

	// One print job as it travels from PrintDoc or fillqueue through requestqueue and then
	// ejqueue. data holds the device command lines and dbid the database row. ejoffs_start and
	// ejoffs_end bound the job's bytes in that day's journal file, and ejoffs_end of -1 marks a
	// job the device answered with code 111 and is still processing. value_mult is -1 for refunds
	// and voids so stored totals come out negative.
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
		/**
		 * rt and afa are filled from the job's own RT; line and the following ?GD;103 answer while
		 * PrintProc runs, and written to the database only when both were captured.
		 */
		double rt = 0;
		/**
		 * Five slots for VAT groups A to E, in the order of fields 2 to 6 of the ?GD;103 answer.
		 */
		double[] afa = { 0, 0, 0, 0, 0 };
		Date opened;
		Date closed;
		/**
		 * When true, a finished sale-type job is reported to rmsclient. PrintDoc sets it for jobs
		 * that have a document, and fillqueue sets it when the stored row has a takeaway value.
		 */
		boolean addtorms = false;
		int contractor = 0;
		/**
		 * PrintProc sets this to null once DRW has been sent, so a job passing through PrintProc a
		 * second time after a 111 answer does not open the drawer again.
		 */
		DrawerOpenPosition draweropen = DrawerOpenPosition.NOWHERE;
		
	};

	// Lock pair for the handshake between DeletePendingDocuments and the worker thread. The worker
	// holds queue_delete_ready while it runs, and a deleting thread takes queue_delete first to
	// make the worker stand aside (see run).
	ReentrantLock queue_delete = null;
	ReentrantLock queue_delete_ready = null;
	private boolean log_supressed = false;
	
	
	// Called by Spring on context shutdown. Setting the flag ends the polling loop in
	// InitializeCHDUStatus and keeps RunAdeleAndSoap's thread from starting the server.
	@PreDestroy
	void ShutDown() {
		IsShuttingDown = true;
	}
	// Volatile because the container thread writes it while the startup thread reads it.
	private volatile boolean IsShuttingDown = false;	
	
	// Spring calls this @Bean method while building the configuration. The work runs on a new
	// thread because InitializeCHDUStatus can poll the device for an unbounded time. The SOAP
	// server is started only when initialization leaves deviceStatus at errOK, so with an
	// unregistered or unreachable device no endpoint is published until the next start.
	@Bean
	void RunAdeleAndSoap() {
		new Thread(() -> {
			// Inicializáljuk a CHDU kommunikációs csatornát
			InitializeCHDUStatus();
			if(IsShuttingDown || drv.deviceStatus != ErrorType.errOK)
				return;

			// Indítjuk a szervert
			HttpServer server = null;
			// The JKS file under config serves as both the key store and the trust store. A
			// failure at any step logs the error and leaves server null, which makes the code
			// below fall back to plain HTTP on the same port.
			if(Https_Enabled) {
				try {
					// Készítjük a beállításokat			
					SSLContext ssl = SSLContext.getInstance("TLS");
					KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					KeyStore store = KeyStore.getInstance("JKS");
					store.load(new FileInputStream("config/adelemidhu.jks"), "<keystore-password>".toCharArray());
					keyFactory.init(store, "<keystore-password>".toCharArray());
					TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustFactory.init(store);
					ssl.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
					// A backlog of 0 lets the JDK's HttpServer use its system default.
					server =  HttpsServer.create(new InetSocketAddress(soapport), 0);
					((HttpsServer)server).setHttpsConfigurator(new HttpsConfigurator(ssl));
				} catch (Exception e) {
					server = null;
					LOG.error("Failed to create https server", e);
					LOG.info("Back to http server");
				} 
				
			}
				
			// server is null here either because HTTPS is off or because building the HTTPS server
			// failed. A failure to bind plain HTTP ends the thread with no endpoint.
			if (server == null) {
				try {
					server = HttpServer.create(new InetSocketAddress(soapport), 0);
				} catch (Exception e) {
					LOG.error("Failed to create http server", e);
					return;
				}
			}
			
			HttpContext ctx = server.createContext("/AdeleService");

			// The filter adds the CORS headers to every response from this context. It answers an
			// OPTIONS preflight itself with 204 and no body (length -1) and does not pass that
			// request on to the SOAP endpoint.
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
							ex.sendResponseHeaders(204, -1);
							return;
						}
						chain.doFilter(ex);
					}
				});
			}
			assert eftCommunicationServiceProvider != null;
			// getIfAvailable yields null when no EFT bean exists, so the service implementation
			// can receive a null EFT service. The assert above runs only when the JVM enables
			// assertions.
			Endpoint endpoint = Endpoint.create(new AdeleServiceImpl(eftCommunicationServiceProvider.getIfAvailable(), sql));
			// The handlers run in list order on inbound messages: logging first, then the request
			// regulator.
			endpoint.getBinding().setHandlerChain(Arrays.asList(new hu.evdalin.adelehu.service.LogHandler(), new hu.evdalin.adelehu.service.RequestRegulator()));
			endpoint.publish(ctx);
			// Pool size is 2 × Soap.MaxConnection + 2, for example 6 threads with the default of
			// 2.
			server.setExecutor(Executors.newFixedThreadPool(soapmaxconnection * 2 + 2));
			server.start();
			LOG.info(String.format("SOAP endpont(http%s://0.0.0.0:%d/AdeleService) started", (server instanceof HttpsServer ? "s" : ""), soapport));
		}).start();
	}
	
	// The instance Init registers. Many methods call through drv instead of this, so they reach
	// the device connection and state of that registered instance.
	public static adeledrv drv = null;
	private static Thread drvthread = null;
	private static final Logger LOG = LogManager.getLogger(adeledrv.class);
	// Splits a document number into groups. Group 1 is the type letters, group 2 an optional A or
	// B not followed by a digit, group 3 an optional register id (A, Y or Z plus 8 digits), group
	// 4 the 4-digit fiscal day and group 5 an optional 5-digit serial. "NY/A12345678/0012/00034"
	// gives NY, null, A12345678, 0012, 00034. In that example group 2 stays null because the A is
	// followed by a digit.
	private static final Pattern receiptnopattern = Pattern
			.compile("([A-Z]+)/?([AB](?!\\d))?/?([AYZ]\\d{8})?/?(\\d{4})/?(\\d{5})?");
	// Captures the fiscal day from a number that ends in "dddd/ddddd", e.g. "0012" from
	// ".../0012/00034". PrintReceiptCopy uses it to reject days after the current one.
	private static final Pattern fiscaldayindocno = Pattern.compile("(\\d{4})/\\d{5}$");
	private static final Pattern invoicenopattern = Pattern.compile("(AB)?/?([AYZ]\\d{8})?/?(\\d{4})/?(\\d{5})");
	public SQL sql;
	// Timestamp format of the Created_At column in the CSV that GetDailyDocuments writes.
	private static final SimpleDateFormat csv_export_dt_format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	@Autowired
	Environment env;
	private AdeleRegisters adeleRegisters;
	private CegjelzoCheckVatService cegjelzoCheckVatService;
	RMSClient rmsclient;
	// The EFT provider is injected lazily and may be null. Methods that need the EFT service check
	// for null and call getIfAvailable at the moment of use.
	public adeledrv(SQL sql, RMSClient rmsclient, @Nullable @Lazy ObjectProvider<EFTCommunicationService> eftCommunicationServiceProvider) {
		this.sql = sql;
		this.rmsclient = rmsclient;
		this.eftCommunicationServiceProvider = eftCommunicationServiceProvider;
	}
	
	@Value("${application.name}-v${build.version}")
	private String middlewareVersion;
	
	// Close time of the latest document that had its times generated. PrintDoc repeats drawing an
	// open time until it is not earlier than this, so generated timestamps do not go backwards. It
	// starts at the epoch.
	private Date lastdocfinished = new Date(0);

	// True while the worker is handling a job. Request methods read it through the synchronized
	// isReceiptRunning and refuse non-queued documents with errEkasaDocPrintPending.
	boolean ReceiptRunning = false;
	// Cleared by doStop to end the loop in run().
	boolean NeedRun = true;
	Lock send = null;
	Lock fdata = null;

	private String DisplayContent = "";
	private Lock DisplayLock = new ReentrantLock();
	// 0 turns scrolling off. Otherwise it holds the time of the last scroll step.
	// WriteCustomerDisplay sets it to 1 so that the next idle tick draws at once.
	long lastcheck = 0;
	// Unbounded queue filled by PrintDoc and fillqueue and drained by the worker. responsequeue is
	// a SynchronousQueue, so the worker's put blocks until the caller waiting in PrintDoc takes
	// the result: one hand-over per non-queued job. ejqueue holds printed jobs whose journal slice
	// is still to be copied into the database.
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
	// CheckTime is the scroll interval and SleepTime the requestqueue poll timeout, both in
	// milliseconds.
	int CheckTime = 0;
	int SleepTime = 0;
	boolean Comlog = false;
	boolean CopyEnabled = false;
	// Sent to the device as RTMO; and TMO; commands. A TMO value of "-1" means not configured: it
	// is not sent, and PrinterReInit refuses to run.
	String RTMO = "30";
	String TMO = "-1";
	// With printer type "22", an eject is sent a few seconds after a void or when paper is left in
	// the presenter (see checkPrintPrereq2).
	boolean EjectAfterRv = false;
	boolean PrinterCache = false;
	static boolean EkasaForce = false;
	// When true, the device-facing checks in InitializeCHDUStatus, PollCHDU, CheckCHDUStatusExt,
	// presend, PrintProc and checkPrintPrereq2 return success without contacting the device.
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
	public CashRegisterType cashRegisterType = CashRegisterType.Standard;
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
	// Each field is sent as its OPA option in InitializeCHDUStatus only when the matching SMH or
	// SMH2 property is present. Otherwise the field stays null and the device setting is left
	// alone.
	public Boolean softmodemhandling = null;  // opa 2354, null means ignore
	public Boolean softmodemhandling2 = null; // opa 2353, null means ignore
	public boolean JAdeleUI = false;
	public boolean EjShow = false;
	// Set by Init when PrintingId.Generate is on. PrintDoc then fills a blank printing id by
	// formatting the next auto-increment value, and PrintDocu accepts queued requests that carry
	// no id.
	private DecimalFormat printingid_format = null; // if null use defaults...
	private final String printingid_default_format = "PRNID_000000";
	// Set by PrintProc after a CloseFiscalDay job. While it is set the worker keeps calling
	// sql.dbCleanUp, and CheckMaintenanceMode refuses most requests.
	private boolean maintenance = false;
	private boolean docanswer_invoiceid = false;
	public boolean newheadertype = false;
	public boolean newitemlinestyle = false;
	public boolean dtsync = false;
	// Holds the receipt or invoice counter from the last BFR or BFI answer. With printqrdocid,
	// PrintProc pads it into a full document number when it reaches the EFR or EFI line.
	private String ldocnum = "";
	public boolean DisableCashNameOverwrite = false;
	// "-1" keeps the device's current baud rate. Any other value is sent as C;1;<rate> during
	// initialization.
	private String newbaudrate = "-1";
	public String FormatStyle = "-1";
			

	// Set once a finished p7b walk (pastdaycheck -1) finds the newest day already complete. It
	// makes the query step back over earlier days while files still have to be fetched.
	// EJQDayToCheck or AvamDump clears it when the query ends.
	boolean ejq_p7bcheckhole;
	// Byte offset of the next segment to request for ejq_file.
	int ejq_offset = 0;
	/*
	 ejq_phase: 0 - query the day to start from, 1 - open the ej file of the day, 2 - download the file segments
	 in case of dual eer the types are: 0 - ej, 1 - p7b (contractor A), 2 - p7b (contractor B)
	*/
	int ejq_phase = 0;
	// Index into the per-type arrays: 0 journal, 1 and 2 p7b, and 3 for the AVAM dump, which
	// EJQuery hands to AvamDump. It starts at 1 when no journal folder is configured.
	int ejq_type = 0;
	// Per type, the day being fetched. Slot 2 is also used by AvamDump as the record index.
	// ejq_pastdaycheck holds per type the day to resume from: 0 means not set yet, and -1 means
	// the walk has gone below day 1.
	int[] ejq_daynum = { 0, 0, 0, 0 };
	int[] ejq_pastdaycheck = { 0, 0, 0, 0 };
	// Epoch milliseconds before which EJQuery returns without doing anything. It is set 10 seconds
	// ahead after a device error, and 0 means no pause.
	long ejq_pausetime = 0;
	File ejq_file;
	// The append stream stays open across EJQuery calls for the file currently being written. It
	// is reopened when ejq_file changes, and closed before that file is deleted.
	File ejq_osfile = null;
	FileOutputStream ejq_os = null;
	// Folders read from ej.flag, p7b.flag and avam.flag. An empty entry turns off that kind of
	// download.
	String[] ejq_downloadpath = { "", "", "", "" };
	boolean ejq_paused = false;
	// Cleared in dual-contractor mode, or when the device rejects the XMRD;<day> name query. p7b
	// files then get generated names.
	boolean ejq_isSupportOrigFilenameRequest = true;
	// Set from a ";1" suffix in ej.flag or p7b.flag. Files then go into hundred-day subfolders,
	// and p7b files keep the name the device reports.
	boolean[] ejq_subdirs = { false, false, false };
	// Cleared when an ?AVM query fails or returns no record, so later AVAM dumps are skipped.
	boolean ejq_avamdump_capablefw = true;
	Avam avam = null;
	// Set at startup when avam.flag loads, and by the worker after each day-closure journal slice
	// is stored. EJQSetAvamDump consumes it.
	boolean avam_dump_needed = false;
	// Cleared when an EJOP query fails. After that, PrintProc stops recording journal offsets and
	// the worker stops copying journal slices.
	boolean ejop_available = true;
	public ErrorType deviceStatus;

	Connection adeleconnection;
	private FiscalCapabilities fiscap = null;
	private boolean papercut_enabled = false;
	private boolean popt_set = false;
	// Commands that end a document. After PrinterReInit disables paper cutting, PrintProc turns it
	// back on once a line equal to one of these has been sent. The whole line must match, so "Z"
	// matches but "Z;1" does not.
	private static final String cbizends[] = { "EFR", "EFI", "ECIN", "ECOUT", "EVR", "ERF", "EFCR", "EVFCR", "EHCR",
			"EVHCR", "EDO", "ECL", "Z", "VS" };
	private static final List<String> bizEndCmds = Arrays.asList(cbizends);
	public List<String> PrintVatSummaryInfoOn = new ArrayList<>();
	public AdeleInfo adeleinfo = null;
	// Labels of the five VAT groups, taken from field 4 of the ?AB answers in GetAdeleInfo.
	private String[] vatlabel = { "", "", "", "", "" };

	// Two taxpayers share the device. Many commands then carry contractor 1 or 2, and
	// CheckContractor enforces that range.
	@Value("${DualContractor:false}")
	private boolean DualContractor;


	
	// Built from field 4 of the ?SP answer during initialization. GetPrinterStatusDetails uses it
	// to expand a ?PS status into a map.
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
	
	// Seconds to wait before opening the device port in InitializeCHDUStatus. 0 means no wait.
	@Value("${Chdu.PortOpenDelaySec:0}")
	private int PortOpenDelaySec;
	
	
	// Re-decoded as UTF-8 in Init, since Spring reads property files as ISO-8859-1.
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
	
	// Drawer position used for the document types listed in DrawerOpenDocumentTypes. Init stores
	// those types upper-cased and compares them against the upper-cased type that PrintDoc
	// receives.
	private DrawerOpenPosition DrawerOpen;
	public List<String> DrawerOpenDocumentTypes = new ArrayList<>();
	private static final int  DEFAULT_DRAWER_OPEN_DELAY = 50;
	// Milliseconds between DRW and the document, or between the document and DRW. Init resets a
	// negative value to 50.
	@Value("${DrawerOpenDelay:" + DEFAULT_DRAWER_OPEN_DELAY + "}")
	private int DrawerOpenDelay;

	private final ObjectProvider<EFTCommunicationService> eftCommunicationServiceProvider;

	// Matches a whole line of the form prefix${MIDMACRO_NAME(params)}suffix. Groups 1 to 4 are the
	// prefix, name, parameters and suffix. "X${MIDMACRO_PAPERCUT_ENABLE(true)}Y" gives X,
	// PAPERCUT_ENABLE, true and Y. Because group 1 is greedy, the last macro on the line is the
	// one matched.
	static final Pattern ptnMidMacro = Pattern.compile("(.*)\\$\\{MIDMACRO_([A-Z_]+)\\((.+)\\)\\}(.*)", Pattern.MULTILINE);
	// Digit values for ConvertToBase62: 0 to 9 first, then A=10 to Z=35, then a=36 to z=61.
	static final char[] base62_symbols = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
	// Finds a ${...} placeholder in a PBC barcode line that is followed by at least one more
	// character. "PBC;7;12${FIDAY}3;1" splits into "PBC;7;12", "${FIDAY}" and "3;1".
	private static final Pattern ptnMacroInBarcodeData = Pattern.compile("(PBC;\\d;.*)(\\$\\{.*\\})(.+)", Pattern.MULTILINE);

	@Autowired
	UploadClientService rfinderservice;

	// The worker holds back EJQuery for this many seconds after it starts, unless a job finishes
	// earlier and clears the wait.
	@Value("${EjQueryDelaySec:120}")
	private long backgroundEjQueryDelaySec = 0;

	// When the property is absent, the @Scheduled default still fires daily at 01:00, but this
	// empty field makes AutoCloure return without closing.
	@Value("${AutoClosureAt:}")
	private String AutoClosureAt;

    // Runs after injection. It copies properties into fields and into ReceiptMaker's statics,
    // loads the flag files and clamps the footer-code settings. An exception anywhere in the large
    // try, such as a missing format property passed to DecimalFormat, skips the remaining
    // settings. The code after the catch still creates the locks and queues, sets drv and writes
    // middleware.ver.
    @PostConstruct
    public void Init() {
        try{

            // In dual-contractor mode p7b files are never given the device's own names.
            ejq_isSupportOrigFilenameRequest = !isDualContractor();

            JAdeleUI = Boolean.parseBoolean(env.getProperty("AdeleUI", "false"));

            // PrintingId.Format is a DecimalFormat pattern. With the default, 42 formats as
            // PRNID_000042. An invalid pattern is logged and replaced by the default, but the
            // later info line still shows the configured text.
            if(Boolean.parseBoolean(env.getProperty("PrintingId.Generate", "false")))
            {
                String format = "PRNID_000000";
                try{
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

            // Created here rather than at declaration. DeletePendingDocuments and run() both
            // expect them to be non-null.
            queue_delete = new ReentrantLock();
            queue_delete_ready = new ReentrantLock();

            port            = env.getProperty("Chdu.Port", "COM1");
            // Integer.parseInt throws on a non-numeric value, which sends control to the outer
            // catch and leaves later settings at their field defaults.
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

            // Defaults to true, unlike most flags here.
            EkasaForce = Boolean.parseBoolean(env.getProperty("Force", "true"));

            autoKeyLoad    = Boolean.parseBoolean(env.getProperty("AutoKeyLoad", "false"));

            // A present SMH or SMH2 becomes true or false. An absent one leaves the field null, so
            // the matching OPA option is not sent.
            if(env.getProperty("SMH", (String)null)!=null)
                softmodemhandling = Boolean.parseBoolean(env.getProperty("SMH", (String)null));

            if(env.getProperty("SMH2", (String)null)!=null)
                softmodemhandling2 = Boolean.parseBoolean(env.getProperty("SMH2", (String)null));


            Boolean.parseBoolean(env.getProperty("Force", "false"));
            TimezoneConfig  = env.getProperty("TimezoneConfig", "XXX");

            // A missing key or client id only logs a warning. The service is still created.
            String cegJelzoBaseUrl  = env.getProperty("CegJelzo.BaseUrl", "https://dev.api.cegjelzo.com/api/v2");
            String cegJelzoApiKey   = env.getProperty("CegJelzo.ApiKey", "");
            String cegJelzoClientId = env.getProperty("CegJelzo.ClientId", "");
            cegjelzoCheckVatService = new CegjelzoCheckVatService(cegJelzoBaseUrl, cegJelzoApiKey, cegJelzoClientId);
            if (!cegjelzoCheckVatService.isConfigured()) {
                LOG.warn("CegJelzo.ApiKey or CegJelzo.ClientId not set in chdu.properties; ViesCheckVat will return 'ERROR: External api was not set properly' until configured");
            }


            // Each flag file holds a folder path. A missing or unreadable file leaves that kind of
            // download off and is logged at info level.
            String []flagfiles = {"ej.flag", "p7b.flag", "avam.flag"};
            for(int i = 0; i < flagfiles.length; ++i)
                try{
                    String content = new String(Files.readAllBytes(Paths.get(flagfiles[i])));
                    ejq_downloadpath[i] = content.trim();
                    LOG.debug("flagfiles[i]: " + ejq_downloadpath[i]);
                    // Slots 0 and 1 (journal, p7b) may carry the ";1" suffix. Slot 2 is the AVAM
                    // folder that holds avam.dat.
                    if(i != 2)
                    {
                        // a ";1" suffix in the flag file requests subdirectories with original file names
                        int pos = ejq_downloadpath[i].indexOf(";1");
                        if(pos > -1)
                        {
                            ejq_subdirs[i] = true;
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

            // With no ej.flag, ejidletime=true still turns on journal download, into a folder
            // named EJ.
            if(ejq_downloadpath[0].isEmpty() && Boolean.parseBoolean(env.getProperty("ejidletime", "false")))
                ejq_downloadpath[0] = "EJ";

            // Without a journal folder the query starts with p7b files, and EjShow is forced off.
            ejq_type = ejq_downloadpath[0].isEmpty() ? 1: 0;
            EjShow = ejq_downloadpath[0].isEmpty() ? false : Boolean.parseBoolean(env.getProperty("ejshow", "false"));

            // These formatters are static on ReceiptMaker, so they apply to every receipt built
            // after Init.
            ReceiptMaker.unitPriceFormatter = new DecimalFormat(env.getProperty("UnitpriceFormat", "0.00#"));
            ReceiptMaker.priceFormatter = new DecimalFormat(env.getProperty("PriceFormat", "0.00"));
            ReceiptMaker.dateFormat = new SimpleDateFormat(env.getProperty("DateFormat", "yyyy-MM-dd"));
            ReceiptMaker.dateTimeFormat = new SimpleDateFormat(env.getProperty("DateTimeFormat", "yyyy-MM-dd HH:mm"));
            // Hungarian variant
            Locale hu= new Locale("hu", "HU");
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(hu);
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator(' ');
            ReceiptMaker.osszegdf=new DecimalFormat(env.getProperty("osszegformat"),otherSymbols);
            ReceiptMaker.osszeg_udw = new DecimalFormat(env.getProperty("osszeg_udw"),otherSymbols);
            // Hungarian variant for the customer display
            ReceiptMaker.osszegdcustomerdisplay=new DecimalFormat(env.getProperty("osszegformatvevokijelzo"),otherSymbols);
            ReceiptMaker.egysegarformat=new DecimalFormat(env.getProperty("egysegarformat"),otherSymbols);
            ReceiptMaker.osszegeuro=new DecimalFormat(env.getProperty("osszegvalutaformat"),otherSymbols);
            ReceiptMaker.osszegeuroteli=new DecimalFormat(env.getProperty("osszegvalutaformatteli"),otherSymbols);
            ReceiptMaker.arfolyam=new DecimalFormat(env.getProperty("arfolyamformat"),otherSymbols);
            // Exchange rates are truncated rather than rounded. With pattern "0.00", 385.129
            // prints as "385,12".
            ReceiptMaker.arfolyam.setRoundingMode(RoundingMode.DOWN);
            ReceiptMaker.arfolyamprint=new DecimalFormat(env.getProperty("arfolyamformatprint"),otherSymbols);
            ReceiptMaker.arfolyamprint.setRoundingMode(RoundingMode.DOWN);
            ReceiptMaker.osszegdfezres=new DecimalFormat(env.getProperty("osszegezresformat"),otherSymbols);
            ReceiptMaker.mennyisegdf=new DecimalFormat(env.getProperty("mennyisegformat"),otherSymbols);
            fiscenc = Boolean.parseBoolean(env.getProperty("Fiscenc", "false"));

            extendedmiddleware = Boolean.parseBoolean(env.getProperty("ExtendedMiddleware", "false"));
            oldFiscal = Boolean.parseBoolean(env.getProperty("oldFiscal", "false"));

            // An unknown register type name falls back to Standard instead of failing Init.
            try{
                cashRegisterType=CashRegisterType.fromString(env.getProperty("CashRegisterType", "Standard"));
            }catch(Exception e){
                cashRegisterType=CashRegisterType.Standard;
            }
            printeuroban=Boolean.parseBoolean(env.getProperty("Ekasa.PrintEuroTotal", "false"));
            printallvaluta=Boolean.parseBoolean(env.getProperty("Ekasa.PrintAllCurrencyTotal","false"));
            disableshortitemprint=Boolean.parseBoolean(env.getProperty("DisableShortItemPrint","false"));

            dstoresim = Boolean.parseBoolean(env.getProperty("dstoresim", "false"));
            printdocnum=Boolean.parseBoolean(env.getProperty("Ekasa.PrintDocNum","true"));

            // HALF_UP replaces DecimalFormat's default HALF_EVEN. With "0.00", 2.125 prints as
            // 2.13 instead of 2.12.
            ReceiptMaker.priceFormatter.setRoundingMode(RoundingMode.HALF_UP);

            // Maps reason codes S0 to S8 and V1 to V3 to the texts ReceiptMaker prints for them.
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

            // An empty property splits into a single empty string, which the isEmpty check drops,
            // leaving the list empty.
            Arrays.asList(env.getProperty("PrintVatSummaryInfoOn", "").split(",")).forEach(item -> {
                String trimmed = item.trim();
                if( !trimmed.isEmpty())
                    PrintVatSummaryInfoOn.add(trimmed);
            });

            // Out-of-range values are replaced rather than rejected. Example: a PDF417 correction
            // level outside 0x30 to 0x38 (48 to 56) becomes 0x32, and a QR model above 50 becomes
            // 0x31. Only the branch for the code kind in use is clamped.
            if(FooterPdf417_Enabled)
            {
                if(FooterPdf417_Columns < 0 || FooterPdf417_Columns > 30) FooterPdf417_Columns = 0;
                if(FooterPdf417_Rows < 0 || FooterPdf417_Rows > 90) FooterPdf417_Rows = 0;
                if(FooterPdf417_ModuleWidth < 1 || FooterPdf417_ModuleWidth > 8) FooterPdf417_ModuleWidth = 4;
                if(FooterPdf417_RowHeight < 2 || FooterPdf417_RowHeight > 8) FooterPdf417_RowHeight = 4;
                if(FooterPdf417_CorrectionLevel < 0x30 || FooterPdf417_CorrectionLevel > 0x38) FooterPdf417_CorrectionLevel = 0x32;
                if(FooterPdf417_Options < 0 || FooterPdf417_Options > 1) FooterPdf417_Options = 0;
            }
            else if(FooterQR_Enabled)
            {
                if(FooterQR_Model < 0 || FooterQR_Model > 50) FooterQR_Model = 0x31;
                if(FooterQR_Size < 0 || FooterQR_Size > 40) FooterQR_Size = 0x05;
                if(FooterQR_CorrectionLevel < 0 || FooterQR_CorrectionLevel > 0x33) FooterQR_CorrectionLevel = 0x30;
            }
            else
            {
                if(FooterBarcode_Align < 0 || FooterBarcode_Align > 2) FooterBarcode_Align = 1;
                if(FooterBarcode_HRIPos < 0 || FooterBarcode_HRIPos > 3) FooterBarcode_HRIPos = 0;
                if(FooterBarcode_Height < 1 || FooterBarcode_Height > 255) FooterBarcode_Height = 60;
                if(FooterBarcode_Width < 1 || FooterBarcode_Width > 5) FooterBarcode_Width = 1;
            }

            // property values arrive as ISO-8859-1; re-decode them as UTF-8
            if(!DefaultNonFiscalDocumentName.isEmpty())
                try {
                    DefaultNonFiscalDocumentName = new String(DefaultNonFiscalDocumentName.getBytes(Charset.forName("ISO8859-1")), Charset.forName("UTF-8"));
                } catch (Exception ee) {
                }

            try {
                LoyaltyCardLabel = new String(LoyaltyCardLabel.getBytes(Charset.forName("ISO8859-1")), Charset.forName("UTF-8"));
            } catch (Exception ee) {
                LOG.error("Failed to convert charset of LoyaltyCardLabel");
                LoyaltyCardLabel = "";
            }
            // An empty label, including one cleared by a failed conversion, falls back to the
            // built-in card-number label.
            if(LoyaltyCardLabel.isEmpty())
                LoyaltyCardLabel = "KÁRTYASZÁM:";

            try{
            Arrays.asList(env.getProperty("DrawerOpenDocumentTypes", "").split(",")).forEach(item -> {
                String trimmed = item.trim();
                if( !trimmed.isEmpty())
                    DrawerOpenDocumentTypes.add(trimmed.toUpperCase());
            });
            }
            catch(Exception ee)
            {
            }

            try{
                // An unknown DrawerOpen name makes valueOf throw, which leaves the drawer off
                // (NOWHERE). A negative delay is logged and reset to 50 ms.
                DrawerOpen = DrawerOpenPosition.valueOf(env.getProperty("DrawerOpen", "BEFORE").trim().toUpperCase());
                if(DrawerOpenDelay < 0)
                {
                    LOG.warn(String.format("DrawerOpenDelay has invalid value(%d), set it to %d as default value", DrawerOpenDelay, DEFAULT_DRAWER_OPEN_DELAY));
                    DrawerOpenDelay = DEFAULT_DRAWER_OPEN_DELAY;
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

        // The queues exist before drv is published, which InitializeCHDUStatus needs: its presend
        // fills requestqueue and ejqueue.
        send=new ReentrantLock();
        requestqueue = new LinkedBlockingQueue<QueueData>();
        responsequeue = new SynchronousQueue<AdeleBatchResult>();
        fdata = new ReentrantLock();

        ejqueue= new LinkedList<>();

        drv = this;

        // Writes the application name and build version to middleware.ver in the working
        // directory, replacing any earlier content.
        try {
            FileWriter myWriter = new FileWriter("middleware.ver");
            myWriter.write(middlewareVersion);
            myWriter.flush();
            myWriter.close();
        } catch (IOException e) {
            LOG.error(e);
        }
    }

    // Big-endian eight-byte form of x, so 1 becomes seven zero bytes followed by 01.
    public byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    // Reinstalls the configured key. FirmwareUpgrade installs a different key for one command and
    // calls this to switch back.
    private void UseAeeKey() {
        adeleconnection.setKey(Key, oldFiscal);
    }

    // Polls the device once a second until it answers ?ST or shutdown begins. It then reads its
    // status and printer data, loads registers and capabilities, pushes display and option
    // settings, and clears a document left open. The worker thread is started only when
    // deviceStatus is still errOK and presend loaded the pending jobs. deviceStatus ends as
    // errChduNotInitialized for an unregistered device, errPrinterError when ?SP fails, or
    // errDbError when presend fails.
    public void InitializeCHDUStatus() {
        if (DeveloperVersionNoChdu) {
            deviceStatus = ErrorType.errOK;
            return;
        }

        LOG.debug("Initialize AEE status");

        try {

            if (PortOpenDelaySec>0) {
                LOG.info(String.format("Port opening is suspended for %d second(s)", PortOpenDelaySec));
                TimeUnit.SECONDS.sleep(PortOpenDelaySec);
            }
            // The communication log setting is applied before the connection is created.
            NativeLibConnection.setChdulog(Comlog);
            adeleconnection = ConnectionFactory.createConnection(port, baudRate);
            UseAeeKey();

            LOG.debug("Polling AEE");
            while (!IsShuttingDown) {

                if (PollCHDU()) {
                    deviceStatus = ErrorType.errOK;
                    break;
                }
                deviceStatus = ErrorType.errChduOffline;
                TimeUnit.SECONDS.sleep(1); //retry delay
            }

            if (IsShuttingDown) {
                return;
            }

            // An unregistered device only gets a warning here. The setup below still runs, but
            // because deviceStatus is no longer errOK the worker is not started and
            // RunAdeleAndSoap does not publish the endpoint.
            CHDUStatus cs = drv.GetStatus();
            if(!cs.Registered){
                deviceStatus = ErrorType.errChduNotInitialized;
                LOG.warn("AEE is not registered, register and personalize the fiscal module");
            }
            else {
                LOG.debug("AEE is registered");
            }


            drv.SendFiscalCommand("?GD;10"); //egyébb adatok GD képpen

            hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("?SP");
            if (ans.getReturnCode() != 0) {
                LOG.error("Get printer type returned with error");
                deviceStatus = ErrorType.errPrinterError;
                return;
            }

            // Field 3 of the ?SP answer is the printer line width. A non-numeric value falls back
            // to 46 characters.
            try {
                PrinterLineWidth = Integer.parseInt(ans.getFields()[3]);
            } catch (NumberFormatException e) {
                PrinterLineWidth = 46;
            }
            try {
                printerdetailedstatus = new PrinterRawStatus(Integer.parseInt(ans.getFields()[4]));
                ans = drv.SendFiscalCommand("?PS");
            } catch (Exception e) {
                LOG.error("Failed to initialize PrinterRawStatus");
            }

            // Registers are loaded before the Rpg command because that command is built from the
            // firmware version hash the load stores.
            LoadRegisters();

            String rpgCommand = Rpg.getInstance().composeFiscalCommand(AdeleRegisters.registers.getAEEVersionHash());
            if(rpgCommand != null) {
                drv.SendFiscalCommand(rpgCommand);
            }

            // Capabilities must exist before PaperCutEnable, which does nothing while fiscap is
            // null.
            fiscap = new FiscalCapabilities(drv);
            PaperCutEnable(true);
            adeleinfo = GetAdeleInfo();
            drv.SendFiscalCommand("D;1");

            if(dtsync){
                drv.SendFiscalCommand("DT;" + new SimpleDateFormat("yyyy.MM.dd;HH:mm:ss").format(new Date()) + ";3");
            }
            hu.evdalin.adelehu.aee.connection.AdeleAnswer lineDispType = SendFiscalCommand("?SD");
            // SD is sent only when the device's display type differs from the configured one.
            if(lineDispType.getFieldInteger(2, -1) != CustomerDisplayType){
                SendFiscalCommand("SD;" + CustomerDisplayType);
            }

            drv.SendFiscalCommand("DSP;1;1;ACME POS;1");
            drv.SendFiscalCommand("DSP;2;1;LOADING...;0");
            // Option 26 takes FormatStyle, or 15 when it is "-1".
            SendFiscalCommand("OPA;26;"+(FormatStyle.equals("-1")?15:drv.FormatStyle));
            if(!this.newbaudrate.equals("-1"))
            {
                SendFiscalCommand("C;1;"+drv.newbaudrate);
            }            
            SendFiscalCommand("OPA;33;"+(drv.newheadertype?"0x65494":"0")); //új fejléc opció (opa 33) 0x65494 uj, 0 regi fejléc 
            SendFiscalCommand("OPA;34;"+(drv.newitemlinestyle?"1":"0")); //új tétel sor kinézet (opa 34) 1: bekapcsolva, 0: kikapcsolva
            SendFiscalCommand("OPA;30;"+(drv.shortheader?"1":"0")); //Rövid/hosszú fejléc
            SendFiscalCommand("OPA;53;"+(drv.turboprint?"1":"0")); // Turbó nyugta nyomtatás
            SendFiscalCommand("OPA;54;"+(drv.turboprint?"1":"0")); // Turbó nyugta nyomtatás
            // Option 31 is on for pharmacy and petrol registers. Option 35 is set for petrol only.
            SendFiscalCommand("OPA;31;"+ (cashRegisterType == CashRegisterType.Pharmacy || cashRegisterType == CashRegisterType.Petrol?"1":"0"));
            if(cashRegisterType == CashRegisterType.Petrol){
                SendFiscalCommand("OPA;35;1");
            }
            if(softmodemhandling2!=null){
                SendFiscalCommand("OPA;2353;"+(drv.softmodemhandling2?"1":"0"));
            }
            if(softmodemhandling!=null){
                SendFiscalCommand("OPA;2354;"+(drv.softmodemhandling?"1":"0"));
            }
            SendFiscalCommand("D;"+(drv.showdatetime?"1":"0"));
            if(PrinterType.equals("22"))
                drv.SendFiscalCommand("RTMO;"+RTMO);

            // A document left open is voided through forceAutoCancel. If that fails, the device is
            // reset with RES;3, the code waits 50 seconds for it to come back, and tries once more
            // without checking the result.
            if(cs.Document > 0) {
                LOG.info("AEE has opened document, trying to autocancel...");
                if(!forceAutoCancel()) {
                    LOG.info("Autocancel failed, try to reset aee ( takes 1 min) ...");
                    drv.SendFiscalCommand("RES;3");
                    try {
                        Thread.sleep(50000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    forceAutoCancel();
                }
            }
            else{
                LOG.info("AEE has not opened document");
            }

            if(!TMO.equals("-1"))
            {
                drv.SendFiscalCommand("TMO;"+TMO);
            }

            // presend reloads unfinished jobs from the database into the queues before the worker
            // starts, so they are printed first.
            if (deviceStatus == ErrorType.errOK) {
                if (!presend()) {
                    deviceStatus = ErrorType.errDbError;
                } else {
                    //start driver thread
                    drvthread = new Thread(this, "AdeleDrv");
                    drvthread.start();
                }
            }
            drv.SendFiscalCommand("DSP;1;1;ACME POS;1");
            drv.SendFiscalCommand("DSP;2;1;STARTED;0");
        } catch (InterruptedException ex) {
            LOG.error("Initialazation interrupted", ex);
        }



    }

    // Sends RV until the answer is something other than 132, which means an open document. Any
    // other code counts as success. After six RV commands that all return 132 it gives up and
    // returns false.
    private boolean forceAutoCancel() {
        int rvnum = 0;
        while ( drv.SendFiscalCommand("RV").getReturnCode() == 132) { //error 132 = there is opened document
            if(++rvnum > 5)
            {
                LOG.error("Autocancel failed");
                return false;
            }
        }
        return true;
    }

    // Treats return code 0 to ?ST as online. The first failure is logged and then log_supressed is
    // set, which silences further failure messages and SendFiscalCommand's caller tracing until
    // the device answers again.
    private boolean PollCHDU() {
        if (DeveloperVersionNoChdu) {
            return true;
        }

        hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = drv.SendFiscalCommand("?ST");

        if (answer.getReturnCode() != 0) {
            if (!log_supressed) {
                LOG.error("No answer from CHDU!");
                LOG.info("CHDU not found, but polling will continue in the background without additional log messages");
            }
            log_supressed = true;
            return false;
        } else {
            if (log_supressed) {
                LOG.info("CHDU appeared, logging continues");
            }
            log_supressed = false;
            return true;
        }
    }

    // Clears the loaded flag, then calls GetStatus up to 22 times waiting for Online. If the
    // device never comes online it returns with the flag still false, and EJQuery stays idle.
    // Otherwise it fills AdeleRegisters from device queries and sets the flag last, once
    // everything has been read.
    public void LoadRegisters() {
        LOG.debug("Load fiscal registers");
        AdeleRegisters.registers.setLoaded(false);
        int retry = 0;
        CHDUStatus status;
        while (!(status = GetStatus()).Online) {
            if (retry++ > 20) {
                return;
            }
        }

        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ = SendFiscalCommand("?GD;10");
        AdeleRegisters.registers.setAEEVerzio(answ.getFields()[2]);
        AdeleRegisters.registers.setAEEVersionHash(answ.getFields()[3]);
        AdeleRegisters.registers.setAEENavVersion(answ.getFields()[5]);
        AdeleRegisters.registers.setFiscalId(drv.SendFiscalCommand("?GD;9").getFields()[2]);
        // The day number starts as the last closure number from ?GD;7. It is raised by one below
        // when a day is open, so closure 41 with an open day gives day 42.
        AdeleRegisters.registers.setDayNumber(Integer.parseInt(drv.SendFiscalCommand("?GD;7").getFields()[2]));

        hu.evdalin.adelehu.aee.connection.AdeleAnswer euransw = drv.SendFiscalCommand("?EUR"); 
        // Field 4 of ?EUR is used as an index into EuroMode's constants.
        AdeleRegisters.registers.setEuroMode(EuroMode.values()[Integer.parseInt(euransw.getFields()[4].replace(",", "."))]);
        LOG.info("Euro mode: " + AdeleRegisters.registers.getEuroMode());
        try{
            AdeleRegisters.registers.setEuroRate(Double.parseDouble(euransw.getFields()[8].replace(",", ".")));
        } catch (Exception e) {
        }
        LOG.info("Euro rate: " + AdeleRegisters.registers.getEuroRate());
        
        
        if(status.OpenedDay) AdeleRegisters.registers.setDayNumber(AdeleRegisters.registers.getDayNumber()+1);
        // User data register text with literal "\x00" escapes removed. An empty result gives a
        // service charge of 0.0, and unparsable text also gives 0.0.
        String temp = drv.SendFiscalCommand("UDR;64;64").getFields()[2].replaceAll("\\\\x00", "");
        try{
        AdeleRegisters.registers.setServiceCharge((temp.length()>0?Double.parseDouble(temp):0.0));
        }
        catch(Exception exception){
            AdeleRegisters.registers.setServiceCharge(0.0);
        }
        // An unparsable transaction id register falls back to 200000.
        temp  = drv.SendFiscalCommand("UDR;128;64").getFields()[2].replaceAll("\\\\x00", "");
        
        try{
            AdeleRegisters.registers.setTransactionID(Integer.parseInt(temp));
        }
        catch(Exception exception){
             AdeleRegisters.registers.setTransactionID(200000);
        }
        hu.evdalin.adelehu.aee.connection.AdeleAnswer gsmansw = drv.SendFiscalCommand("?GD;105");
        AdeleRegisters.registers.Modem.setCellSignalStrength(Integer.parseInt(gsmansw.getFields()[2]));
        AdeleRegisters.registers.Modem.setIMEI(gsmansw.getFields()[5]);
        AdeleRegisters.registers.Modem.setIMSI(gsmansw.getFields()[6]);
        AdeleRegisters.registers.Modem.setLastCommunication(gsmansw.getFields()[7] + " " + gsmansw.getFields()[8]);
        AdeleRegisters.registers.Modem.setICCID(gsmansw.getFields()[9]);
        AdeleRegisters.registers.Modem.setVersion(gsmansw.getFields()[4]);

        LOG.debug("Modem details:");
        LOG.debug("\tVersion: " + AdeleRegisters.registers.Modem.getVersion());
        LOG.debug("\tCellSignalStrength: " + AdeleRegisters.registers.Modem.getCellSignalStrength());
        LOG.debug("\tOperator: " + AdeleRegisters.registers.Modem.getOperator());
        LOG.debug("\tICCID: " + AdeleRegisters.registers.Modem.getICCID());
        LOG.debug("\tIMEI: " + AdeleRegisters.registers.Modem.getIMEI());
        LOG.debug("\tIMSI: " + AdeleRegisters.registers.Modem.getIMSI());
        LOG.debug("\tLastCommunication: " + AdeleRegisters.registers.Modem.getLastCommunication());
        LOG.debug("\tLastComError: " + AdeleRegisters.registers.Modem.getLastComError());
        LOG.debug("\tLastGSMError: " + AdeleRegisters.registers.Modem.getLastGSMError());

        GetUCC();
        GetLedStatus();

        AdeleRegisters.registers.setLoaded(true);
    }

    // Acts only when the device reports the paper-cut capability and the requested state differs
    // from the current one. POPT;0 enables cutting and POPT;1 disables it. It returns true only
    // when a command was sent and accepted, so asking for the current state also returns false.
    public boolean PaperCutEnable(boolean enable) {
        if (fiscap != null && fiscap.IsCapable(FiscalCapabilities.Capablity.CAP_PAPERCUTSWITCH)) {
            if (papercut_enabled != enable) {
                hu.evdalin.adelehu.aee.connection.AdeleAnswer ans;
                if ((ans = drv.SendFiscalCommand(enable ? "POPT;0" : "POPT;1")) != null && ans.getReturnCode()==0) {
                    papercut_enabled = enable;
                    LOG.info(String.format("Paper cut %s", enable ? "enabled" : "disabled"));
                    return true;
                }
                LOG.error(String.format("Failed to %s paper cut", enable ? "enable" : "disable"));
            }
        }
        return false;
    }

    // Stores field 4 of the ?UCC;1 and ?UCC;2 answers when they are long enough. It returns true
    // unless an exception occurs, even if neither answer was usable.
    public boolean GetUCC() {
        boolean ret = false;
        try {
            hu.evdalin.adelehu.aee.connection.AdeleAnswer answ = drv.SendFiscalCommand("?UCC;1");
            if ((answ.getReturnCode() == 0) && (answ.getFields().length > 4)) {
                AdeleRegisters.registers.setUCC1(answ.getFields()[4]);
            }
            answ = drv.SendFiscalCommand("?UCC;2");
            if ((answ.getReturnCode() == 0) && (answ.getFields().length > 4)) {
                AdeleRegisters.registers.setUCC2(answ.getFields()[4]);
            }
            ret = true;
        } catch (Exception e){
            LOG.error("Failed to query UCC code.", e);
        }
        return ret;
    }

    // The ;2 form of ?GD;105 carries the extra fields 10 to 14. Missing cell info or IP fields
    // make the IP a single space instead of failing the call. The ?GD;111 date and time fields are
    // parsed as one timestamp.
    public ModemDetails GetModem() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer gsmansw = drv.SendFiscalCommand("?GD;105;2");
        AdeleRegisters.registers.Modem.setCellSignalStrength(Integer.parseInt(gsmansw.getFields()[2]));
        AdeleRegisters.registers.Modem.setIMEI(gsmansw.getFields()[5]);
        AdeleRegisters.registers.Modem.setIMSI(gsmansw.getFields()[6]);
        AdeleRegisters.registers.Modem.setLastCommunication(gsmansw.getFields()[7] + " " + gsmansw.getFields()[8]);
        AdeleRegisters.registers.Modem.setICCID(gsmansw.getFields()[9]);
        AdeleRegisters.registers.Modem.setOperator(gsmansw.getFields()[10]);
        AdeleRegisters.registers.Modem.setConset(gsmansw.getFields()[12]);
        AdeleRegisters.registers.Modem.setLastGSMError(gsmansw.getFields()[11]);
        try {
            AdeleRegisters.registers.Modem.setCellInfo(gsmansw.getFields()[13]);
            AdeleRegisters.registers.Modem.setIP(gsmansw.getFields()[14]);
        } catch (Exception e)
        {
            AdeleRegisters.registers.Modem.setIP(" ");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        hu.evdalin.adelehu.aee.connection.AdeleAnswer xmlanswer = drv.SendFiscalCommand("?GD;111");
        try {
            AdeleRegisters.registers.Modem.setLastSentXMLDate(sdf.parse(xmlanswer.getFields()[2] + " " + xmlanswer.getFields()[3]));
        } catch (ParseException e) {
            LOG.error(e);
        }
        AdeleRegisters.registers.Modem.setLastSentXMLNum(xmlanswer.getFields()[4]);
        AdeleRegisters.registers.Modem.setOpenedXMLNum(xmlanswer.getFields()[6]);


        return AdeleRegisters.registers.Modem;
    }

    // Device data is gathered only when deviceStatus is errOK and the device reports Online.
    // Otherwise the result carries StorageOnline false, the pending flag and the version. In
    // dual-contractor mode the ?AB queries carry ";1", so the rates and labels are those of
    // contractor 1.
    public AdeleInfo GetAdeleInfo() {
        AdeleInfo ai = new AdeleInfo();
        ai.StorageOnline = false;
        if (drv.deviceStatus == ErrorType.errOK) {

            String dualreq =  DualContractor ? ";1" : "";

            CHDUStatus status = drv.GetStatus();
            ai.StorageOnline = status.Online;
            if (status.Online) {
                ai.Registered = status.Registered;
                ai.Assigned = status.Assigned;

                drv.SendFiscalCommand("?GD;10");
                ai.PrinterWork = status.PrinterReady;
                ai.CashRegisterCode = AdeleRegisters.registers.getFiscalId();
                hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = drv.SendFiscalCommand("?PS");

                ai.PrinterStatus = answer.getReturnCode() == 0 ? answer.getFields()[2] : "ERROR";
                hu.evdalin.adelehu.aee.connection.AdeleAnswer fiscal = drv.SendFiscalCommand("EJST");
                if (fiscal.getReturnCode() == 0) {
                    ai.MaxSpace = Integer.parseInt(fiscal.getFields()[3]);
                    ai.FreeSpace = Integer.parseInt(fiscal.getFields()[4]);
                }
                hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
                // Rates come back with a comma decimal, so "27,00" becomes 27.0. Field 4 of the
                // same answer is kept as the group label.
                ai.VAT1 = Double.parseDouble(( answ = drv.SendFiscalCommand("?AB;1" + dualreq)).getFields()[3].replace(",", "."));
                vatlabel[0] = answ.getFields()[4];
                ai.VAT2 = Double.parseDouble(( answ = drv.SendFiscalCommand("?AB;2" + dualreq)).getFields()[3].replace(",", "."));
                vatlabel[1] = answ.getFields()[4];
                ai.VAT3 = Double.parseDouble(( answ = drv.SendFiscalCommand("?AB;3" + dualreq)).getFields()[3].replace(",", "."));
                vatlabel[2] = answ.getFields()[4];
                ai.VAT4 = Double.parseDouble(( answ = drv.SendFiscalCommand("?AB;4" + dualreq)).getFields()[3].replace(",", "."));
                vatlabel[3] = answ.getFields()[4];
                ai.VAT5 = Double.parseDouble(( answ = drv.SendFiscalCommand("?AB;5" + dualreq)).getFields()[3].replace(",", "."));
                vatlabel[4] = answ.getFields()[4];
                ai.EuroMode = EuroMode.values()[Integer.parseInt(drv.SendFiscalCommand("?EUR").getFields()[4].replace(",", "."))];
                SimpleDateFormat dateformat =  new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                try {
                    hu.evdalin.adelehu.aee.connection.AdeleAnswer aa = drv.SendFiscalCommand("?EUR");
                    ai.Preparation = dateformat.parse(aa.getFields()[5]);
                    ai.Switch = dateformat.parse(aa.getFields()[6]);
                    ai.TransitionEnd = dateformat.parse(aa.getFields()[7]);
                    ai.Rate = AdeleRegisters.registers.getEuroRate();
                } catch (ParseException e) {
                    LOG.error(e);
                }

                ClosureRequired();
            }
        }
        ai.DocPrintPending = drv.isReceiptRunning();
        ai.MiddlewareVersion = middlewareVersion;

        return ai;
    }

    // Returns null for a bad contractor or when the query throws. In single-contractor mode the
    // command ends with an empty field, e.g. "?ZL;5;". Missing numeric fields come back as -1 or
    // 0.0 through the getField helpers.
    public ZData GetClosureData(int ZNum, Integer Contractor) {
        if (CheckContractor(Contractor) != null)
            return null;
        ZData retval = new ZData();
        try {
            hu.evdalin.adelehu.aee.connection.AdeleAnswer aa = drv.SendFiscalCommand(String.format("?ZL;%d;%s", ZNum, drv.isDualContractor() ? Contractor : ""));
            retval.ClosureNumber = aa.getFieldInteger(4,-1);
            retval.ClosureDate = aa.getFields()[2] + " " + aa.getFields()[3];
            retval.GrandTotal = aa.getFieldDouble(5,0.0);
            retval.VATA = aa.getFieldDouble(7,0.0);
            retval.VATB = aa.getFieldDouble(8,0.0);
            retval.VATC = aa.getFieldDouble(9,0.0);
            retval.VATD = aa.getFieldDouble(10,0.0);
            retval.VATE = aa.getFieldDouble(11,0.0);
            retval.NumberOfReceipts = aa.getFieldInteger(12,-1);
            retval.NumberOfSimplifiedInvoices = aa.getFieldInteger(13,-1);
            retval.NumberOfVoidVouchers = aa.getFieldInteger(14,-1);
            retval.NumberOfRefundVouchers = aa.getFieldInteger(15,-1);
            retval.NumberOfEmptiesRefundVouchers = aa.getFieldInteger(16,-1);
            return retval;
        }
        catch (Exception ex) {
            LOG.error("Failed to get closure data of Z " + ZNum, ex);
            return null;
        }
    }

    // ?GD;997 gives the deadline for the next closure and ?DT the device clock. A closure is
    // required only when the clock is strictly later, so equal times give false. An answer with
    // fewer than three fields means there is no deadline.
    public boolean ClosureRequired() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = drv.SendFiscalCommand("?GD;997");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answer2 = drv.SendFiscalCommand("?DT");
        if (answer.getFields().length < 3) {
            LOG.debug("Daily closure not required");
            return false;
        }
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        try {
            Date actual = dateformat.parse(answer2.getFields()[2] + " " + answer2.getFields()[3]);
            Date required = dateformat.parse(answer.getFields()[2] + " " + answer.getFields()[3]);
            if (actual.compareTo(required) <= 0)
                return false;
            LOG.debug("Daily closure required!");
            return true;
        } catch (ParseException e) {
            LOG.error(e);
        }
        return false;
    }

    // Checks in a fixed order, returning the first error found: device status, a fresh poll, day
    // state against OpenedDay, readiness to print, an overdue closure (for opened-day requests
    // when checkClosingRequired is true), and the customer display connection.
    public AdeleError CheckCHDUStatusExt(boolean OpenedDay, boolean checkClosingRequired, boolean checkOpenedDocument)
    {
        LOG.debug(String.format("CheckCHDUStatusExt(%s, %s)", OpenedDay, checkClosingRequired));

        if (DeveloperVersionNoChdu) {
            return new AdeleError(ErrorType.errOK, "", 0);
        }

        if (deviceStatus != ErrorType.errOK) {
            return new AdeleError(deviceStatus, "", 0);
        }

        if (!PollCHDU())
            return new AdeleError(ErrorType.errChduOffline, null, -1);

        CHDUStatus cs = GetStatus();

        // A request that needs an opened day on a closed device gets errEkasaOpenedDayRequired,
        // and the reverse gets errEkasaClosedDayRequired.
        if (cs.OpenedDay != OpenedDay)
            if (cs.OpenedDay) {
                LOG.info("Closed fiscal state is required");
                return new AdeleError(ErrorType.errEkasaClosedDayRequired, "Napzárt állapot szükséges", 0);
            } else {
                LOG.info("Opened fiscal state is required");
                return new AdeleError(ErrorType.errEkasaOpenedDayRequired, "Nyitott nap szükséges", 0);
            }

        ErrorType error;
        if ((error = cs.ReadyForPrint(checkOpenedDocument)) != ErrorType.errOK)
            return new AdeleError(error, null, 0);

        if (OpenedDay && drv.ClosureRequired() && checkClosingRequired) {
            return new AdeleError(ErrorType.errEkasaDayCloseRequired, null, 0);
        }

        if (!cs.CustomerDisplayConnected)
            return new AdeleError(ErrorType.errEkasaDisplayDisconnected, null, 0);


        return new AdeleError(ErrorType.errOK, null, 0);
    }

    // Refuses during maintenance or while a job runs, and checks the device state twice. It logs
    // the cashier out of a simplified EFT service, waiting for that to finish and ignoring its
    // failure. It then prints the cashier report and the Z report in that order, sharing one
    // answer object, so the Z result is what the caller receives. The CloseFiscalDay type makes
    // PrintProc start maintenance and report the closure to rmsclient.
    public DocumentAnswer CloseFiscalDay() {
        //Check if the last receipt successfully completed
        DocumentAnswer answer = new DocumentAnswer();
        if (CheckMaintenanceMode(answer)) return answer;
        if (drv.isReceiptRunning()) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = new AdeleError(ErrorType.errEkasaDocPrintPending, "", 0);
            retval.PrintingFinished = false;
            return retval;
        }
        //Check the communication
        AdeleError ret = new AdeleError(ErrorType.errChduOffline, "Adóügyi nyomtató offline", -1);
        for (int trynum = 0; trynum < 2; trynum++) {
            ret = drv.CheckCHDUStatusExt(true,false, true);
            if (ret.AdeleErrorType == ErrorType.errOK)
                break;
        }
        if (ret.AdeleErrorType != ErrorType.errOK) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = ret;
            retval.PrintingFinished = false;
            return retval;
        }
        if (eftCommunicationServiceProvider != null) {
            EFTCommunicationService eftCommunicationService = eftCommunicationServiceProvider.getIfAvailable();
            if (eftCommunicationService != null && eftCommunicationService.isSimplified()) {
                try {
                    eftCommunicationService.CashierLogout().get();
                } catch (Exception ignored) {

                }
            }
        }
        drv.PrintDoc(ReceiptMaker.GenerateBCL(null, true), null, "CashierReport", answer, "", null);
        drv.PrintDoc(ReceiptMaker.GenerateZ(), null, "CloseFiscalDay", answer, "Z success", null);
        return answer;
    }

    // Sends a GET to the RMS server base on a fixed port, passing the modem IMSI and today's date,
    // with its own Host header. A body starting "0 - " carries the key after those four
    // characters. Anything else, including an exception, yields null.
    private String getPkiKeyFromServer() {
        String server = rmsclient.getServerBasePath();
        if (server != null) try {
            RestTemplate rest = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("Host", "keys.vendor.example");

            ResponseEntity<String> response = rest.exchange(
                    String.format("%s:4787/index.php?fromprg=1&iddqd=1&imsi=%s&usedate=%s", server, AdeleRegisters.registers.Modem.getIMSI(), ReceiptMaker.dateFormat.format(new Date())), // the REST api URL
                    HttpMethod.GET, // HTTP method to call
                    new HttpEntity<MultiValueMap<String, Object>>(null, headers), // request parameters and headers
                    String.class, headers);
            String answ;
            if (response != null && (answ = response.getBody()) != null && answ.startsWith("0 - ")) {
                String key  = answ.substring(4);
                LOG.info( "Key got from server");
                return key;
            }
        }
        catch (Exception e)
        {
            LOG.error("Failed to get pki key from server:" + e.getMessage());
            return null;
        }
        return null;
    }

    // Runs before a day opening. It acts only when field 4 of the ?GD;10 answer is nonempty. If
    // the firmware hash starts with a listed prefix, a key from getPkiKeyFromServer is installed
    // for one OPA=51 command and the configured key is restored. The upgrade is skipped if that
    // key cannot be fetched or the command fails.
    private void FirmwareUpgrade() {

        hu.evdalin.adelehu.aee.connection.AdeleAnswer ansfw = SendFiscalCommand("?GD;10");
        if (ansfw.getFields()[4] != null && !ansfw.getFields()[4].isEmpty())
        {
            String fwhash = ansfw.getFields()[3].toUpperCase();
            String godkey = null;
            for(String fwhsh : aeefwtofix)
                if (fwhash.startsWith(fwhsh.toUpperCase()))
                {
                    godkey = "";
                    LOG.info("AEE Fw upgrade have to fix");
                    break;
                }

            boolean doupdate = false;
            if (godkey != null)
            {
                godkey = getPkiKeyFromServer();
                if(godkey != null)
                {
                    adeleconnection.setKey(godkey, oldFiscal);
                    hu.evdalin.adelehu.aee.connection.AdeleAnswer ansa = SendFiscalCommand("OPA=51;0x40006CB8;1;1;0");
                    if (ansa.getReturnCode()!=0)
                    {
                        LOG.error("AEE Fw upgrade key usage failed");
                        UseAeeKey();
                        return;
                    }
                    UseAeeKey();
                    doupdate = true;
                    LOG.info("AEE Fw upgrade fixed");
                }
                else
                {
                    LOG.error("AEE Fw upgrade failed because of key");
                    doupdate = false;
                }
            }
            else {
                doupdate = true;
            }
            if (doupdate)
            {
                // After FRWUPD it waits 50 seconds and then up to three more 20-second spells,
                // checking ?ST after each, so it gives up after 110 seconds. Registers are
                // reloaded as soon as the device answers.
                SendFiscalCommand("FRWUPD");
                int cnt = 4;
                while (cnt>0)
                {
                    try {
                        Thread.sleep(cnt==4?50000:20000);
                        if(SendFiscalCommand("?ST").getReturnCode()==0)
                        {
                            LoadRegisters();
                            return;
                        }
                        else
                            cnt--;

                    } catch (InterruptedException e) {
                        LOG.error(e);
                        return;
                    }
                }
            }
        }
    }

    // Queued requests need a printing id or a generated one, and skip the busy check. A day
    // opening is refused while upd.f exists. A day opening needs a closed day. Other types need an
    // opened day, and all of them except NonFiscal also need no overdue closure. The open-document
    // check is skipped for queued requests, since a queued job may be printing at that moment.
    public DocumentAnswer PrintDocu(Document document) {
        DocumentAnswer answer = new DocumentAnswer();
        if (CheckMaintenanceMode(answer)) return answer;
        boolean queueprinting = Boolean.TRUE.equals(document.QueuePrinting);
        if (queueprinting) {
            if ((document.PrintingId == null || document.PrintingId.isEmpty()) && printingid_format == null) {
                //If PrintingId not set no queue
                DocumentAnswer retval = new DocumentAnswer();
                retval.ProcessDate = new Date();
                retval.Error = new AdeleError(ErrorType.errPrintingIdMustBeSet, null, 0);
                answer.PrintingFinished = false;
                return retval;
            }
        }
        else {
            //Check if the last receipt successfully completed
            if (drv.isReceiptRunning()) {
                DocumentAnswer retval = new DocumentAnswer();
                retval.ProcessDate = new Date();
                retval.Error = new AdeleError(ErrorType.errEkasaDocPrintPending, "Előző nyomtatás folyamatban", 0);
                answer.PrintingFinished = false;
                return retval;
            }
        }
        if (document.ReceiptType == DocumentType.DayOpening && updRequired()) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = new AdeleError(ErrorType.errEkasaMiddlewareUpdateRequired, null, 0);
            answer.PrintingFinished = false;
            return retval;
        }
        //Check the communication
        AdeleError ret = new AdeleError(ErrorType.errChduOffline, "Adóügyi nyomtató offline", -1);
        for (int trynum = 0; trynum < 2; trynum++) {
            if (document.ReceiptType == DocumentType.DayOpening)
                ret = drv.CheckCHDUStatusExt(false, false, !queueprinting);
            else
                ret = drv.CheckCHDUStatusExt(true, document.ReceiptType != DocumentType.NonFiscal, !queueprinting);
            // The day-state errors end the retry loop early, since a second check would give the
            // same answer.
            if (ret.AdeleErrorType == ErrorType.errOK || ret.AdeleErrorType == ErrorType.errEkasaOpenedDayRequired || ret.AdeleErrorType == ErrorType.errEkasaClosedDayRequired)
                break;
        }
        if (ret.AdeleErrorType != ErrorType.errOK) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = ret;
            answer.PrintingFinished = false;
            return retval;
        }
        if (document.ReceiptType == DocumentType.DayOpening)
            FirmwareUpgrade();

        ret = document.Validate();
        if (ret.AdeleErrorType != ErrorType.errOK){
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = ret;
            answer.PrintingFinished = false;
            return retval;
        }
        if (drv.extendedmiddleware) {
            document.GenerateChange();
            LOG.debug("isCloseable" + document.isCloseable());
            if (!document.isCloseable()) {
                DocumentAnswer retval = new DocumentAnswer();
                retval.ProcessDate = new Date();
                retval.Error = new AdeleError(ErrorType.errEkasaDocumentIsNotPayedTotally, null, 0);
                answer.PrintingFinished = false;
                return retval;
            }
        }
        // The document is booked before printing. The command lines are generated from it and
        // PrintDoc stores and queues them under an order type name when IsOrderOnNonFisc holds,
        // otherwise under the receipt type's name.
        document.Book();
        answer.DocumentID = "";
        answer.ProcessDate = new Date();
        answer.PrintingFinished = false;
        answer.Error = null;
        return drv.PrintDoc(ReceiptMaker.GenerateReceipt(document), document, document.IsOrderOnNonFisc() ? "WoltOrder" : document.ReceiptType.name(), answer, null, null);
    }

    public DocumentAnswer CashierReport(ArrayList<FreeLine> freelines, boolean silentPrint) {
        DocumentAnswer answer = new DocumentAnswer();
        if (CheckMaintenanceMode(answer)) return answer;
        if (drv.isReceiptRunning()) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = new AdeleError(ErrorType.errEkasaDocPrintPending, null, 0);
            retval.PrintingFinished = false;
            return retval;
        }
        //Check the communication
        AdeleError ret = new AdeleError(ErrorType.errChduOffline, null, -1);
        for (int trynum = 0; trynum < 2; trynum++) {
            ret = drv.CheckCHDUStatusExt(true,false, true);
            if (ret.AdeleErrorType == ErrorType.errOK)
                break;
        }
        if (ret.AdeleErrorType != ErrorType.errOK) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = ret;
            retval.PrintingFinished = false;
            return retval;
        }
        // The cashier report goes through the same PrintDoc path as receipts, with no Document, so
        // it is stored with an unknown open time and is not reported to rmsclient.
        return drv.PrintDoc(ReceiptMaker.GenerateBCL(freelines, silentPrint), null, "CashierReport", answer, null, null);
    }

    public DocumentAnswer PrintAEEInfo() {
        DocumentAnswer answer = new DocumentAnswer();
        if (CheckMaintenanceMode(answer)) return answer;
        if (drv.isReceiptRunning()) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = new AdeleError(ErrorType.errEkasaDocPrintPending, null, 0);
            retval.PrintingFinished = false;
            return retval;
        }
        //Check the communication
        AdeleError ret = new AdeleError(ErrorType.errChduOffline, null, -1);
        for (int trynum = 0; trynum < 2; trynum++) {
            ret = drv.CheckCHDUStatusExt(true,false, true);
            if (ret.AdeleErrorType == ErrorType.errOK)
                break;
        }
        if (ret.AdeleErrorType != ErrorType.errOK) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error = ret;
            retval.PrintingFinished = false;
            return retval;
        }
        // Registers are reloaded so that the printed information is current.
        LoadRegisters();
        return drv.PrintDoc(ReceiptMaker.GeneratePers(null, ""), null, "AEEInfo", answer, null, null);
    }

    public DocumentAnswer PersPrint(String PersonalizationCode, String Technician) {
        DocumentAnswer answer = new DocumentAnswer();
        if (drv.isReceiptRunning()) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate=new Date();
            retval.Error=new AdeleError(ErrorType.errEkasaDocPrintPending, null, 0);
            retval.PrintingFinished=false;
            return retval;
        }

        AdeleError ret = new AdeleError(ErrorType.errChduOffline, null, -1);
        for (int trynum = 0; trynum < 2; trynum++) {
            // Personalization printing needs a closed day, and unlike the other print methods it
            // does not check maintenance mode.
            ret = drv.CheckCHDUStatusExt(false, false, true);
            if (ret.AdeleErrorType == ErrorType.errOK) break;
        }
        if (ret.AdeleErrorType != ErrorType.errOK) {
            DocumentAnswer retval = new DocumentAnswer();
            retval.ProcessDate = new Date();
            retval.Error=ret;
            retval.PrintingFinished=false;
            return retval;
        }

        return drv.PrintDoc(ReceiptMaker.GeneratePers(PersonalizationCode, Technician), null, "PersInfo", answer, null, null);
    }

    // A leading '$' stores the text for scrolling with 18 spaces appended, matching the
    // 18-character window the worker shows. "$HELLO" becomes "HELLO" plus 18 spaces, shown from
    // its first 18 characters and rotated one place left on each step. Plain text is sent at once
    // and stops scrolling.
    public AdeleError WriteCustomerDisplay(String Text) {
        DisplayLock.lock();
        try {
            // A leading '$' stores the text in DisplayContent instead of sending it directly
            if (Text.startsWith("$")) {
                DisplayContent = Text.substring(1) + "                  ";
                lastcheck = 1;
            } else {
                lastcheck = 0;
                drv.SendFiscalCommand("DSP;1;1;" + Text + ";1");
            }
        } finally {
            DisplayLock.unlock();
        }
        return new AdeleError(ErrorType.errOK, null, 0);
    }

    public AdeleError LoginCashier(String Cashier, String PosNumber) {
        // With cashier "K1" and register "3" the command is "LOG;PÉNZTÁROS:;K1;PÉNZTÁR:;3". When
        // both are null or empty it becomes "LOG;;;;".
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("LOG;"+((Cashier!=null && !Cashier.isEmpty())?"PÉNZTÁROS:;"+Cashier:";")+
                ((PosNumber!=null && !PosNumber.isEmpty())?";PÉNZTÁR:;"+PosNumber:";;"));
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaCashierLoginFailed, null, ans.getReturnCode());
        }
    }

    public AdeleError OpenCashDrawer() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("DRW");
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaDrawerOpenFailed, null, ans.getReturnCode());
        }
    }

    public AdeleError EnableUSB() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("EUSB");
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaEUSBFailed, null, ans.getReturnCode());
        }
    }

    public AdeleError DisableUSB() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("DUSB");
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaDUSBFailed, null, ans.getReturnCode());
        }
    }

    public AeeLedAnswer GetLedStatus() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("?LED");
	    // The LED state is updated from field 2 even when the query fails, in which case the
	    // default of 0 is stored.
	    AdeleRegisters.registers.led.SetState(ans.getFieldInteger(2, 0));
        if (ans.getReturnCode() == 0){
            return new AeeLedAnswer(){{
                AdeleError=new AdeleError(ErrorType.errOK, null, 0);
                Red = AdeleRegisters.registers.led.GetLedState(AeeLeds.AeeLed.RED);
                Green = AdeleRegisters.registers.led.GetLedState(AeeLeds.AeeLed.GREEN);
                Yellow = AdeleRegisters.registers.led.GetLedState(AeeLeds.AeeLed.YELLOW);
            }};
        }else{
            return new AeeLedAnswer(){{
                AdeleError=new AdeleError(ErrorType.errChduCommandFailed, null, ans.getReturnCode());
            }};

        }
    }

    // Writes the day's journal to targetPath as EJQuery reads it: EJOP opens the day ([3] size),
    // EJRD reads from an offset ([2] offset, [4] segment length, [5] segment with \xHH escapes).
    public boolean downloadElectronicJournal(int dayNumber, String targetPath) {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ = SendFiscalCommand(String.format("EJOP;%d", dayNumber));
        if (answ == null || answ.getReturnCode() != 0) return false;
        Pattern escape = Pattern.compile("\\\\x([a-fA-F0-9]{2})");
        try (FileOutputStream os = new FileOutputStream(targetPath)) {
            // The loop runs from offset 0 up to the size in EJOP field 3. Each EJRD must echo the
            // requested offset, and a segment length of zero or less ends the download, so it
            // cannot loop in place. With size 2500 and 1024-byte segments, the requests are at 0,
            // 1024 and 2048.
            for (int offset = 0, size = Integer.parseInt(answ.getFields()[3]), segmentlen; offset < size; offset += segmentlen) {
                answ = SendFiscalCommand(String.format("EJRD;%d", offset));
                if (answ == null || answ.getReturnCode() != 0 || Integer.parseInt(answ.getFields()[2]) != offset) return false;
                if ((segmentlen = Integer.parseInt(answ.getFields()[4])) <= 0) return false;
                // Each \xHH escape becomes one character, the text is encoded as CP1250, and the
                // first segmentlen bytes are written. "A\x0DB" becomes A, CR, B.
                os.write(escape.matcher(answ.getFields()[5]).replaceAll(m -> Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(m.group(1), 16)))).getBytes(Charset.forName("CP1250")), 0, segmentlen);
            }
            return true;
        } catch (Exception e) {
            LOG.error("Failed to download the electronic journal of day " + dayNumber, e);
            return false;
        }
    }

    public AdeleError BlockAEE() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("_BLK");
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaBlockFailed, null, ans.getReturnCode());
        }
    }

    public AdeleError UnblockAEE() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("_UNBLK");
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaUnblockFailed, null, ans.getReturnCode());
        }
    }

    public AdeleError StartComlog(String Filename) {
        // The device text escape \x3d stands for '=', so the option sent reads debug=<Filename>.
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("OPA;5;debug\\x3d" + Filename);
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errChduCommandFailed, null, ans.getReturnCode());
        }
    }

    public AdeleError RequestFirmware(String Technician) {
        LOG.info("AEE FW download request");
        drv.SendFiscalCommand("DSP;1;1;FW REQUEST;1");
        // The technician value is sent as the RFW parameter without checks. A nonzero return code
        // is passed back in the error.
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("RFW;" + Technician);
        if (ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, "Firmware request success!", 0);
        } else {
            LOG.info("Firmware request failed!");
            return new AdeleError(ErrorType.errEkasaEndOfAeeOperationFailed, "Firmware request failed!", ans.getReturnCode());
        }
    }

    // Maps a parameter name to a device query or local state. An unknown name returns "NOT
    // IMPLEMENTED". An exception, such as an answer with too few fields, returns an empty string.
    // GetGD takes the GD index from Parameter2.
    public String GetMiddlewareParameter(String Parameter, String Parameter2 ) {
        try{
            switch (Parameter) {
                case "FiscaldayState":
                    return GetStatus().OpenedDay ? "OPENED" : "CLOSED";
                case "GetPrinterStatus":
                    return drv.SendFiscalCommand("?PS").getAnswer();
                case "GetCashregisterCode":
                    return drv.SendFiscalCommand("?GD;9").getFields()[2];
                case "Drawer.Amount.Cash":
                    return drv.SendFiscalCommand("?DC;0").getFields()[2];
                case "GetLastClosureNumber":
                    return drv.SendFiscalCommand("?GD;7").getFields()[2];
                case "GetMaintenanceValidity":
                    return drv.SendFiscalCommand("?UCC;2").getFields()[4];
                case "GetBatteryValidity":
                    return drv.SendFiscalCommand("?UCC;1").getFields()[4];
                case "GetFirmwareValidity":
                    return drv.SendFiscalCommand("?UCC;3").getFields()[4];
                case "GetLastCommunicationDate":
                    hu.evdalin.adelehu.aee.connection.AdeleAnswer ans=drv.SendFiscalCommand("?GD;105");
                    return ans.getFields()[7] + " " + ans.getFields()[8];
                case "GetFiscalDate":
                    hu.evdalin.adelehu.aee.connection.AdeleAnswer ans2=drv.SendFiscalCommand("?DT");
                    return ans2.getFields()[2] + " " + ans2.getFields()[3];
                case "GetDailyTotal":
                    return drv.SendFiscalCommand("?GD;2").getFields()[2];
                case "GetGrandTotal":
                    return drv.SendFiscalCommand("?GD;8").getFields()[2];
                case "GetFMZMax":
                    return drv.SendFiscalCommand("?GD;101").getFields()[2];
                case "GetFMZUsed":
                    return drv.SendFiscalCommand("?GD;101").getFields()[3];
                case "GetFMZAvailable":
                    return drv.SendFiscalCommand("?GD;101").getFields()[4];
                case "GetReceiptNumbers":
                    return drv.SendFiscalCommand("?GD;3").getFields()[2];
                case "GetInvoiceNumbers":
                    return drv.SendFiscalCommand("?GD;3").getFields()[3];
                case "GetCancelledReceipts":
                    return drv.SendFiscalCommand("?GD;6").getFields()[2];
                case "GetCancelledInvoices":
                    return drv.SendFiscalCommand("?GD;6").getFields()[3];
                case "GetCancelledVoids":
                    return drv.SendFiscalCommand("?GD;6").getFields()[4];
                case "GetCancelledRefunds":
                    return drv.SendFiscalCommand("?GD;6").getFields()[5];
                case "GetBlockedStatus":
                    return GetStatus().Blocked ? "BLOCKED" : "NOTBLOCKED";
                case "GetMiddlewareMaintenanceStatus":
                    return getMaintenance() ? "RUNNING" : "NOTRUNNING";
                case "GetCashier":
                    return drv.SendFiscalCommand("?LOG").getFields()[3];
                case "GetRegisterNumber":
                    return drv.SendFiscalCommand("?LOG").getFields()[5];
                case "GetNextDayClosing":
                    // Sends ?GD;997 twice, taking the date from the first answer and the time from
                    // the second.
                    return drv.SendFiscalCommand("?GD;997").getFields()[2] + " " +
                            drv.SendFiscalCommand("?GD;997").getFields()[3];
                case "DayClosingRequired":
                    return ClosureRequired() ? "TRUE" : "FALSE";
                case "GetUSBMode":
                    return drv.SendFiscalCommand("?ST").getFields()[5].equals("1") ? "ACTIVE" : "INACTIVE";
                case "GetModemType":
                    return drv.SendFiscalCommand("?OPA;2354").getFields()[2];
                case "GetFiscalStatus":
                    return drv.SendFiscalCommand("?ST").getAnswer();
                case "GetVAT1":
                    return drv.SendFiscalCommand("?AB;1").getAnswer();
                case "GetVAT2":
                    return drv.SendFiscalCommand("?AB;2").getAnswer();
                case "GetVAT3":
                    return drv.SendFiscalCommand("?AB;3").getAnswer();
                case "GetVAT4":
                    return drv.SendFiscalCommand("?AB;4").getAnswer();
                case "GetVAT5W":
                    return drv.SendFiscalCommand("?AB;5").getAnswer();
                case "GetFirmwareDetails":
                    return drv.SendFiscalCommand("?GD;10").getAnswer();
                case "GetGD":
                    return drv.SendFiscalCommand("?GD;"+Parameter2).getAnswer();
                case "Upos.RecNearEnd":
                    return GetStatus().PaperNearEnd? "1":"0";
                case "Upos.RecEmpty":
                    return GetStatus().PaperEnd? "1":"0";
                default:
                    return "NOT IMPLEMENTED";
            }
        }catch (Exception e){
            LOG.error("Failed to get middleware parameter " + Parameter, e);
            return "";
        }
    }

    // The first four header lines come from ?SNM fields 2 to 5 and the next four from ?SAD. A
    // RequestVersion above 1 adds the tax id from ?A when that answer has one.
    public IdentityData GetHeader(Integer RequestVersion) {
        IdentityData id = new IdentityData();
        hu.evdalin.adelehu.aee.connection.AdeleAnswer snm = drv.SendFiscalCommand("?SNM");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer sad = drv.SendFiscalCommand("?SAD");
        id.Header1 = snm.getFields()[2];
        id.Header2 = snm.getFields()[3];
        id.Header3 = snm.getFields()[4];
        id.Header4 = snm.getFields()[5];
        id.Header5 = sad.getFields()[2];
        id.Header6 = sad.getFields()[3];
        id.Header7 = sad.getFields()[4];
        id.Header8 = sad.getFields()[5];
        if (RequestVersion != null && RequestVersion>1) {
            hu.evdalin.adelehu.aee.connection.AdeleAnswer a = drv.SendFiscalCommand("?A");
            if (a != null && a.getReturnCode()==0 && a.getFields().length>2) id.Taxid = a.getFields()[2];
        }
        return id;
    }

    // Each PaymentType dictionary entry is split on runs of '|'. Field 1 picks the kind: 0 cash, 1
    // bank card, 4 foreign currency, 2 other. Field 2 is the label or code, and field 3 is an
    // extra query field for "other". A currency entry with "EUR:" queries "?DC;4;;EUR". Entries of
    // other kinds are skipped.
    public ArrayList<DrawerItem> getDrawerContent() {
        double d;
        ArrayList <DrawerItem> ret = new ArrayList<>();
        ArrayList<String> paytipes = sql.getDictionaryNames("PaymentType");
        if (paytipes!=null){
            for (String s : paytipes){
                String [] vals = s.split("\\|+",0);
                d=0;
                switch (vals[1]){
                    case "0":
                        d = Double.parseDouble(drv.SendFiscalCommand("?DC;0").getFields()[2]);
                        ret.add(new DrawerItem(PaymentType.Cash, "KÉSZPÉNZ:", null, d));
                        break;
                    case "1":
                        d = Double.parseDouble(drv.SendFiscalCommand("?DC;1").getFields()[2]);
                        ret.add(new DrawerItem(PaymentType.Bankcard, "BANKKÁRTYA:", null, d));
                        break;
                    case "4":
                        d = Double.parseDouble(drv.SendFiscalCommand("?DC;4;;" + vals[2].replace(":", "")).getFields()[2]);
                        ret.add(new DrawerItem(PaymentType.ForeignCurrency, vals[2], null, d));
                        break;
                    case "2":
                        d = Double.parseDouble(drv.SendFiscalCommand("?DC;2;" + vals[2] + ";" + vals[3]).getFields()[2]);
                        ret.add(new DrawerItem(PaymentType.Other, vals[2], vals[3], d));
                        break;
                }
            }
        }
        return ret;
    }

    // Chooses the steps from registration and assignment. A registered and assigned device is
    // refused. An unregistered one gets REG first. An assignment whose operation ended gets REE.
    // An unassigned one gets E followed by the personalization printout.
    public AdeleError Personalization(String Ap, String PersonalizationCode, String Technician) {
        AdeleError retAdeleError = new AdeleError(ErrorType.errOK, null, 0);
        drv.SendFiscalCommand("DSP;1;1;AEE ÉLESÍTÉS      AP: " + Ap + ";1");
        AdeleInfo temp = GetAdeleInfo();
        if (temp.Registered && temp.Assigned==AssignType.Assigned) {
            LOG.info("Fiscal printer registered and assigned!");
            return new AdeleError(ErrorType.errEkasaPersonalizationFailed, "Fiscal printer registered and assigned!", 0);
        }
        if(!temp.Registered) {
            LOG.info("Fiscal printer is not registered!");
            hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("REG;" + Ap + ";" + Technician);
            if (ans.getReturnCode() == 0) {
                retAdeleError.AdeleErrorType = ErrorType.errOK;
            } else {
                return new AdeleError(ErrorType.errEkasaPersonalizationFailed, "Error from fiscal printer (REG failed)", ans.getReturnCode());
            }
        }else{
            LOG.info("Fiscal printer is registered!");
        }

        if (temp.Assigned==AssignType.OperataionEnded){
            LOG.info("");
            hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("REE;" + PersonalizationCode + ";" + Technician);
            if(ans.getReturnCode()==0){
                retAdeleError.AdeleErrorType=ErrorType.errOK;
                return retAdeleError;
            }else {
                return new AdeleError(ErrorType.errEkasaPersonalizationFailed, "Error from fiscal printer (REE failed)", ans.getReturnCode());
            }
        }else if (temp.Assigned==AssignType.NotAssigned) {
            LOG.info("");
            hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("E;" + PersonalizationCode + ";" + Technician);
            if (ans.getReturnCode() == 0) {
                retAdeleError.AdeleErrorType = ErrorType.errOK;
                PersPrint(PersonalizationCode,Technician);
                return retAdeleError;
            } else {
                return new AdeleError(ErrorType.errEkasaPersonalizationFailed, "Error from fiscal printer (E failed)", ans.getReturnCode());
            }
        }else {
            return retAdeleError;
        }
    }

    public AdeleError SetUUC(String Technician, String Ucc) {
        LOG.info("Set UCC code");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("UCC;" + Technician + ";" + Ucc);
        if(ans.getReturnCode()==0){
            return new AdeleError(ErrorType.errOK, "Set UCC code success!", 0);
        } else {
            LOG.info("UCC failed!");
            return new AdeleError(ErrorType.errEkasaUCCFailed, "End of fiscal printer operataion failed!", ans.getReturnCode());
        }
    }

    // With no document number, the number of the document the database returns for a null printing
    // id is used. SZ, NY and FSZ numbers with a serial are reduced to day/serial, so
    // "NY/A12345678/0012/00034" becomes "0012/00034". NNY is sent as NY. A day after the current
    // one is refused with code 133 before anything is sent.
    public AdeleError PrintReceiptCopy(String OriginalDocument) {
        LOG.info("Print receipt copy");
        String docno = OriginalDocument;
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans;
        if((docno == null) || (docno.isEmpty())) {
            SQLDocument sqldoc = sql.getDocumentByPrintingId(null);
            if(sqldoc == null) {
                return new AdeleError(ErrorType.errLastDocumentIdNotFound, null, 0);
            }
            docno = sqldoc.DocumentId;
            LOG.info("Found last document: " + docno);
        }
        Matcher m = receiptnopattern.matcher(docno);
        if(m.find()) {
            String tip = m.group(1);
            if((tip.equals("SZ") || tip.equals("NY") || tip.equals("FSZ")) && m.group(m.groupCount()) != null) { // reduce to fiscal day and serial number
               if(tip.equals("FSZ")) {
                   // the FSZ number is resolved through the matching SZ document
                   SQLDocument sqldoc;
                   // An FSZ number is looked up as the stored SZ document. The % is a LIKE
                   // wildcard before the "#" that separates it from the invoice number, and the
                   // day and serial are taken from that stored number.
                   sqldoc = sql.getDocumentByDocumentId(String.format("%%#%s", docno.replace("FSZ", "SZ")));
                   if(sqldoc != null) {
                       Matcher m2 = receiptnopattern.matcher(sqldoc.DocumentId);
                       if(m2.find()) {
                           docno = String.format("%s/%s", m2.group(m2.groupCount()-1), m2.group(m2.groupCount()));
                       }
                   }
               } else {
                   docno = String.format("%s/%s", m.group(m.groupCount()-1), m.group(m.groupCount()));
               }
            } else {
                if(tip.equals("NNY")) { // NNY is sent to the printer as NY
                    docno = docno.replace("NNY", "NY");
                }
            }
        }
        m = fiscaldayindocno.matcher(docno);
        if(m.find()) {
            try {
                if(Integer.parseInt(m.group(1)) > AdeleRegisters.registers.getDayNumber()) { // fiscal day greater than current => error
                    return new AdeleError(ErrorType.errEkasaPrintFailed, "Receipt copy printing failed!", 133);
                }
            }
            catch(Exception ex1) { }
        }
        
        // Paper cutting is turned back on in case PrinterReInit left it off.
        PaperCutEnable(true);
        ans = drv.SendFiscalCommand("CPY;" + docno);
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, "Receipt copy printing success!", 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPrintFailed, "Receipt copy printing failed!", ans.getReturnCode());
        }
    }

    public AdeleError EndOfAEEOperation(String Date, String Technician) {
        LOG.info("End of AEE operataion");
        drv.SendFiscalCommand("DSP;1;1;AEE SZÜNETELTETÉS;1");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("STB;" + Date + ";" + Technician);
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, "End of fiscal printer operataion success!", 0);
        } else {
            LOG.info("End of fiscal printer operataion failed!");
            return new AdeleError(ErrorType.errEkasaEndOfAeeOperationFailed, "End of fiscal printer operataion failed!", ans.getReturnCode());
        }
    }

    public AdeleError ContinueAEEOperation(String Technician) {
        LOG.info("Continue of AEE operataion");
        drv.SendFiscalCommand("DSP;1;1;AEE SZÜNETELTETÉS;1");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("STF;" + Technician);
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, "Continue of fiscal printer operataion success!", 0);
        } else {
            return new AdeleError(ErrorType.errEkasaContinueOfAeeOperationFailed, "Continue of fiscal printer operataion failed!", ans.getReturnCode());
        }
    }

    public AdeleError RestartAEE(String Technician) {
        LOG.info("Restart AEE");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("RES;3");
        // A successful restart answers 208 rather than 0, after which the registers are reloaded.
        if(ans.getReturnCode() == 208) {
            LOG.info("Reload registerts");
            LoadRegisters();
            return new AdeleError(ErrorType.errOK, "Fiscal printer restart success!", 0);
        } else {
            return new AdeleError(ErrorType.errEkasaRestartFailed, "Fiscal printer restart failed!", ans.getReturnCode());
        }
    }

    // Needs a configured TMO and a responding device. Disabling the paper cut must report a
    // change, so a cut that is already off gives the 0xff error. popt_set then makes PrintProc
    // re-enable cutting after the next document-ending command.
    public AdeleError PrinterReInit() {
        LOG.info("Printer reinit");

        if(TMO.equals("-1")) {
            LOG.error("TMO not set in chdu.properties file");
            return new AdeleError(ErrorType.errTMOPropertyNotSet, null, 0);
        }
        if(PollCHDU() == true) {
            if(PaperCutEnable(false) == true) {
                hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = SendFiscalCommand("POPT;1;15");
                popt_set = true;
                ans = drv.SendFiscalCommand("TMO;" + TMO);
                return new AdeleError(ans.getReturnCode() == 0 ? ErrorType.errOK : ErrorType.errChduCommandFailed, null, ans.getReturnCode());
            } else {
                return new AdeleError(ErrorType.errChduCommandFailed, null, 0xff);
            }
        } else {
            return new AdeleError(ErrorType.errChduOffline, "Adóügyi nyomtató offline", -1);
        }
    }

    public PrinterStatusDetailsAnswer GetPrinterStatusDetails() {
        PrinterStatusDetailsAnswer answer = new PrinterStatusDetailsAnswer();
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = SendFiscalCommand("?PS");
        if(ans.getReturnCode() == 0) {
            answer.Error = new AdeleError(ErrorType.errOK, null, 0);
            answer.PrinterStatus = ans.getFields()[2];
            // printerdetailedstatus is built during initialization from the ?SP answer and turns
            // the status string into named details.
            answer.StatusDetails = (HashMap)printerdetailedstatus.getAsMap(answer.PrinterStatus);
        } else {
            answer.Error = new AdeleError(ErrorType.errPrinterError, null, ans.getReturnCode());
        }
        return answer;
    }

    public AdeleError PrintList(Integer FiscalDay, Integer Contractor) {
        AdeleError adeleerror = CheckContractor(Contractor);
        if(adeleerror != null) {
            return adeleerror;
        }

        drv.checkPrintPrereq2(true);
        drv.SendFiscalCommand("DSP;1;1;  BIZONYLAT LISTA   FISKÁLIS NAP: " + FiscalDay + ";1");
        // The command is LIST;1;<day>, with ";<contractor>" appended in dual-contractor mode.
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand(String.format("LIST;1;%d%s",FiscalDay, drv.isDualContractor() ? ";" + Contractor.toString() : ""));
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, null, 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPrintFailed, null, ans.getReturnCode());
        }
    }

    // Returns null when the contractor is acceptable. In single-contractor mode any value,
    // including null, passes. In dual mode it must be 1 or 2.
    private AdeleError CheckContractor(Integer Contractor) {
        if(drv.isDualContractor()) { 
            if(Contractor == null)
            {
                LOG.error("Contractor not set");
                return new AdeleError(ErrorType.errContractorNotSet, null, 0);                
            }
            if(Contractor < 1 || Contractor > 2)
            {
                LOG.error("Contractor wrong");
                return new AdeleError(ErrorType.errContractorWrong, null, 0);                
            }
        } 
        return null;
    }

    public AdeleError PrintFiscalMemoryList(Date Start, Date End, Integer Contractor) {
        AdeleError adeleerror = CheckContractor(Contractor);
        if(adeleerror != null) {
            return adeleerror;
        }
        drv.checkPrintPrereq2(true);
        Format formatter = new SimpleDateFormat("yyyy.MM.dd");
        // Dates go as yyyy.MM.dd. In single-contractor mode the command ends with an empty field.
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand(String.format("ZL;%s;%s;%s",formatter.format(Start),
                                                                                formatter.format(End),
                                                                                drv.isDualContractor() ? Contractor.toString() : ""));
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, null, 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPrintFailed, null, ans.getReturnCode());
        }
    }

    // Returns errDbError when the summary query fails. Otherwise each document generated for the
    // month is printed through PrintDoc in turn, and the answer of the last one is returned.
    public DocumentAnswer PrintMonthlyServiceCargeReport(int year, int month) {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }
        ArrayList<SQLDocumentItemsSummary> sclist = sql.getDocItemsMontlyList(year, month, ItemTypes.ServiceCharge.ordinal());
        if(sclist != null) {
            for(ArrayList<String> biz : ReceiptMaker.GenerateMonthlyServiceChargeReport(sclist, String.format("%04d-%02d", year, month))) {
                answer = drv.PrintDoc(biz, null, "MonthlyServiceChargeReport", answer, null, null);
            }
        } else {
            answer.Error = new AdeleError(ErrorType.errDbError, null, 0);
        }
        return answer;
    }

    public AdeleError PrintFiscalMemoryListbyZ(String Start, String End, Integer Contractor) {
        AdeleError adeleerror = CheckContractor(Contractor);
        if(adeleerror != null) {
            return adeleerror;
        }
        drv.checkPrintPrereq2(true);
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand(String.format("ZL;%s;%s;%s",Start,End,
                                                                                drv.isDualContractor() ? Contractor.toString() : ""));        
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, null, 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPrintFailed, null, ans.getReturnCode());
        }
    }

    // Initiate TRMRDY
    public AdeleError InitiateTRMRDY() {
        AdeleError adeleerror = null;
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = SendFiscalCommand("OPA;2;0");
        if(ans.getReturnCode() == 0) {
            adeleerror = new AdeleError(ErrorType.errOK, null, 0);
        } else {
            adeleerror = new AdeleError(ErrorType.errInitiateTRMRDYFailed, null, ans.getReturnCode());
        }
        return adeleerror;
    }

    // Perform PING
    public AdeleError PingNAV() {
        drv.SendFiscalCommand("DSP;1;1;  PING NAV SZERVER      FOLYAMATBAN;1");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("PING");
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, null, 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPingFailed, null, ans.getReturnCode());
        }
    }

    // Simplified card payment. A given payid is the transaction's reference id, and its slip is
    // printed in the document paid with it; without one an id is generated and the slip printed.
    public DocumentAnswer PayEft(EFTPaymentType eftpaymenttype, Double amount, String payid) {
        DocumentAnswer answer = new DocumentAnswer();
        EFTCommunicationService eft = eftCommunicationServiceProvider == null ? null : eftCommunicationServiceProvider.getIfAvailable();
        if (eft == null) {
            answer.Error = new AdeleError(ErrorType.errEftNotAvailable, null, 0);
        } else if (!eft.isSimplified()) {
            answer.Error = new AdeleError(ErrorType.errEftSimplifiedMethodNotEnabled, null, 0);
        } else try {
            // The EFT transaction type is taken by matching enum name, and a null type stays null.
            // The call blocks until the transaction future completes. Its failure, or an
            // interrupt, becomes errInternalError.
            answer = eft.Transaction(eftpaymenttype == null ? null : hu.evdalin.adelehu.eft.EFTTransactionType.valueOf(eftpaymenttype.name()), amount, payid).get().documentAnswer;
        } catch (Exception e) {
            LOG.error(e);
            answer.Error = new AdeleError(ErrorType.errInternalError, null, 0);
        }
        return answer;
    }

    // Callers return answer unchanged when this yields true: while the database maintenance after
    // a day closure runs, answer gets errMaintenanceInProgress.
    private boolean CheckMaintenanceMode(DocumentAnswer answer) {
        if (!getMaintenance()) return false;
        answer.Error = new AdeleError(ErrorType.errMaintenanceInProgress, null, 0);
        return true;
    }

    // Looks up the stored document by printing id. PrintingFinished means a finish time was
    // recorded. For RequestVersion above 1, Printed also requires that the document was not
    // cancelled.
    public DocumentAnswer GetDocumentInfo(String PrintingId, int RequestVersion) {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }
        SQLDocument doc;
        if((doc = sql.getDocumentByPrintingId(PrintingId)) != null) {
            answer.Error = new AdeleError(ErrorType.errOK, null, 0);
            answer.DocumentID = doc.DocumentId;
            if(docanswer_invoiceid)
                answer.InvoiceID = doc.InvoiceId;
            answer.Ej            = doc.Ej;
            answer.PrintingFinished = doc.Finished_At != null;
            answer.PrintingId = doc.PrintingId;
            answer.ProcessDate = doc.Finished_At;
            answer.Queued = doc.Queued;
            if(RequestVersion > 1) {
                answer.Printed          = answer.PrintingFinished && (doc.Canceled == false);
                answer.CancelledInDocument = doc.canceledindoc;
            }
        } else {
            answer.Error = new AdeleError(ErrorType.errPrintingIdNotFound, null, 0);
        }
        return answer;
    }

    // Holding queue_delete makes the worker's tryLock fail. The worker then voids, releases
    // queue_delete_ready and waits for queue_delete. Taking queue_delete_ready therefore tells
    // this thread that the worker is parked, so the database rows and both queues can be cleared
    // safely. The two locks must be taken in this order and released in reverse.
    public DocumentAnswer DeletePendingDocuments() {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }

        LOG.debug("Initate delete pending docs");

        queue_delete.lock();
        queue_delete_ready.lock();
        try {
            if(sql.setPendingDocumentsDeleted()) {
                requestqueue.clear();
                ejqueue.clear();
                answer.Error = new AdeleError(ErrorType.errOK, null, 0);
                SendFiscalCommand("RV");
            } else
                answer.Error = new AdeleError(ErrorType.errDbError, null, 0);
        }
        finally {
            queue_delete_ready.unlock();
            queue_delete.unlock();
        }
        LOG.debug("Pending docs deleting ends with result: " + answer.Error.AdeleErrorType);
        return answer;
    }

    // The day must be from 1 to the current day number. The file goes to export/DailyDocs_<fiscal
    // id>_<day as 4 digits>.csv. A row is marked "I" when it was cancelled or cancelled inside the
    // document, otherwise "N", and amounts are written with two decimals.
    public DocumentAnswer GetDailyDocuments(int fiscalday) {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }
        if((fiscalday <= 0)  || (fiscalday > AdeleRegisters.registers.getDayNumber())) {
            answer.Error = new AdeleError(ErrorType.errInvalidFiscalDay, null, 0);
        } else {
            List<SQLDocument> docs = sql.getDailyDocuments(fiscalday);
            if(docs != null) {
                String strFiscalday = Integer.toString(fiscalday);
                String path = String.format("export/DailyDocs_%s_%04d.csv", AdeleRegisters.registers.getFiscalId(), fiscalday);
                try {
                    File file = new File(path);
                    file.getParentFile().mkdirs();
                    PrintWriter writer = new PrintWriter(file);
                    writer.println( String.format("\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\"",
                            "Created_At", "FiscalDay", "PrintingId", "DocumentId", "Type", "Canceled", "Sum", "VAT A", "VAT B", "VAT C", "VAT D", "VAT E"));
                    for(SQLDocument doc : docs) {
                        writer.println( String.format("\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%.2f\", \"%.2f\", \"%.2f\", \"%.2f\", \"%.2f\", \"%.2f\"",
                                                    csv_export_dt_format.format(doc.Created_At),
                                                    strFiscalday,
                                                    doc.PrintingId != null ? doc.PrintingId : "",
                                                    doc.DocumentId != null ? doc.DocumentId : "",
                                                    doc.Type,
                                                    (doc.Canceled == true || doc.canceledindoc == true) ? "I" : "N",
                                                    doc.Rt,
                                                    doc.Vat[0], doc.Vat[1], doc.Vat[2], doc.Vat[3], doc.Vat[4]));
                    }
                    writer.close();
                    answer.Error = new AdeleError(ErrorType.errOK, null, 0);
                } catch(FileNotFoundException ex3) {
                    LOG.error("Cannot write csv file: " + path, ex3);
                    answer.Error = new AdeleError(ErrorType.errFileIO, null, 0);
                }
            } else {
                answer.Error = new AdeleError(ErrorType.errDbError, null, 0);
            }
        }
        return answer;
    }

    // Brings the closures stored for this register in line with the device. If the database holds
    // more closures than the device reports, it assumes the register was reassigned and deletes
    // them. It then fetches every missing day from 1 to the last closure with ?ZL. With last
    // closure 5 and {1,2,4} stored, days 3 and 5 are fetched. It returns the last closure number,
    // or null on any failure.
    private Integer EnsureAllClosureInDb() {

        LOG.info("Ensure all closure in db");

        Integer lastClosure = null;

        try {

            hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = SendFiscalCommand("?GD;7");
            if(ans.getReturnCode() != 0 || ans.getFields().length < 3) {
                LOG.error("Cannot get latest closure number from printer");
                return null;
            }

            lastClosure = Integer.parseInt(ans.getFields()[2]);
            LOG.info("Latest closure number: " + lastClosure);
            List<Integer> closureInDb = drv.sql.getClosureDaysByAp(AdeleRegisters.registers.getFiscalId());
            if(closureInDb == null) {
                LOG.error("Cannot get closure days from db");
                return null;
            }
            LOG.info("Db closure days: " + closureInDb.size());

            if(lastClosure < closureInDb.size()) {
                LOG.info("There are more closures in db than on fiscal. Reassigment has taken. Delete closures from db: " + lastClosure + " vs " + closureInDb.size());
                if(!drv.sql.delClosuresByAp(AdeleRegisters.registers.getFiscalId())) {
                    LOG.error("Cannot delete closures from db");
                    return null;
                }
                closureInDb.clear();
            }

            if(lastClosure > closureInDb.size()) {
                LOG.info("Some closures miss from db: " + lastClosure + " vs " + closureInDb.size());

                for(int fisday = 1; fisday <= lastClosure; fisday++) {
                    if(!closureInDb.contains(fisday)) {
                        LOG.info("Get closure: " + fisday);
                        ans = SendFiscalCommand("?ZL;" + fisday);
                        if(ans.getReturnCode() != 0 || ans.getFields().length < 12) {
                            LOG.error("Cannot get closure: " + fisday);
                            return null;
                        }
                        // The device date "yyyy.MM.dd" has its dots turned into dashes before
                        // parsing with the database's datetime format.
                        if(!drv.sql.insertClosure(new SqlClosure(0, AdeleRegisters.registers.getFiscalId(), fisday,
                            SQL.getDatetimeformat().parse(ans.getFields()[2].replace(".", "-") + " " + ans.getFields()[3]),
                            Double.parseDouble(ans.getFields()[5]),
                            Double.parseDouble(ans.getFields()[7]),
                            Double.parseDouble(ans.getFields()[8]),
                            Double.parseDouble(ans.getFields()[9]),
                            Double.parseDouble(ans.getFields()[10]),
                            Double.parseDouble(ans.getFields()[11])))) {
                            LOG.error("Cannot insert closure to db: " + fisday);
                            return null;
                        }
                        LOG.info("Closure inserted: " + fisday);
                    }
                }
            } 

        } catch(Exception ex1) {
            LOG.error("Failed to ensure all closure in db", ex1);
            return null;
        }
        return lastClosure;
    }

    // byDate takes from and to as epoch milliseconds. Otherwise they are closure numbers, and the
    // period dates come from the stored closures, falling back to now when a closure is missing. A
    // failed closure sync gives errInternalError and a failed sum query gives errDbError.
    public PeriodicVatReportAnswer GetPeriodicVatReport(Long from, Long to, boolean print, boolean byDate) {
        PeriodicVatReportAnswer answer = new PeriodicVatReportAnswer();
        Integer lastClosureNo = EnsureAllClosureInDb();
        if(lastClosureNo != null) {
            Date dateFrom, dateTo;
            List<Double> vatSum;
            if(byDate) {
                dateFrom = new Date(from);
                dateTo = new Date(to);
                vatSum = sql.getPeriodicVatByApAndDateBetween(AdeleRegisters.registers.getFiscalId(), dateFrom, dateTo);
            } else {
                vatSum = sql.getPeriodicVatByApAndClosureBetween(AdeleRegisters.registers.getFiscalId(), from.intValue(), to.intValue());
                SqlClosure sqlClosure = sql.getClosureByApAndFiscalday(AdeleRegisters.registers.getFiscalId(), from.intValue());
                dateFrom = sqlClosure != null ? sqlClosure.getClosuredate() : new Date();
                sqlClosure = sql.getClosureByApAndFiscalday(AdeleRegisters.registers.getFiscalId(), to.intValue());
                dateTo = sqlClosure != null ? sqlClosure.getClosuredate() : new Date();
            }
            if(vatSum != null) {
                answer.ApNumber = AdeleRegisters.registers.getFiscalId();
                answer.PeriodStartDate = dateFrom;
                answer.PeriodEndDate = dateTo;
                answer.VatCategoryData = new ArrayList<>();
                answer.TotalAmount = new BigDecimal(0);
                for(int i = 0; i < vatSum.size(); i++) {
                    answer.TotalAmount = answer.TotalAmount.add(new BigDecimal(vatSum.get(i)));
                    hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = SendFiscalCommand("?AB;" + (i+1));
                    if(ans.getReturnCode() != 0 || ans.getFields().length <= 4) {
                        LOG.error("Cannot get vat category data");
                        answer.DocumentAnswer = new DocumentAnswer(ErrorType.errChduOffline);
                        return answer;
                    }
                    // The net amount is the gross divided by 1 plus rate/100, rounded to a whole
                    // number, and the VAT is the gross minus that. Gross 12700 at 27% gives net
                    // 10000 and VAT 2700. The label becomes "A - " followed by the group label
                    // right-aligned in six characters.
                    double vatRate = ReceiptMaker.RoundValue(Double.parseDouble(ans.getFields()[3].replace(",", ".")), 2);
                    double baseAmount = ReceiptMaker.RoundValue(vatSum.get(i)/(1+(vatRate/100d)), 0);
                    LOG.debug("Vat category: " + ans.getFields()[4]);
                    answer.VatCategoryData.add(new VatCategoryData(
                            String.format("%c - %6s", 'A' + i, ans.getFields()[4]),
                            new BigDecimal(vatRate),
                            new BigDecimal(vatSum.get(i)),
                            new BigDecimal(baseAmount),
                            new BigDecimal(ReceiptMaker.RoundValue(vatSum.get(i) - baseAmount, 0)) ));
                }
                SqlClosure sqlClosure;
                if(lastClosureNo > 0 && (sqlClosure = sql.getClosureByApAndFiscalday(AdeleRegisters.registers.getFiscalId(), lastClosureNo)) != null) {
                    answer.LastClosureDate = sqlClosure.getClosuredate();
                }
                // When print is set the report goes through PrintDoc as a NonFiscal document, so
                // the caller waits for it to print.
                if(print) {
                    answer.DocumentAnswer = drv.PrintDoc(
                            ReceiptMaker.GeneratePeriodicVatReportPrintSequence(answer),
                            null, DocumentType.NonFiscal.name(), new DocumentAnswer(ErrorType.errOK), null, null);
                } else {
                    answer.DocumentAnswer = new DocumentAnswer(ErrorType.errOK);
                }
            } else {
                answer.DocumentAnswer = new DocumentAnswer(ErrorType.errDbError);
            }
        } else {
            answer.DocumentAnswer = new DocumentAnswer(ErrorType.errInternalError);
        }

        return answer;
    }

    // Rebuilds jobs from stored rows, splitting the stored commands on line breaks. Each rebuilt
    // job is marked queued because no caller is waiting for its result. A type name DocumentType
    // does not know gives a value multiplier of 1.
    protected boolean fillqueue(Queue<QueueData> queue, ArrayList<SQLDocument> doclist) {
        for (SQLDocument doc : doclist) {
            QueueData qitem = new QueueData();
            qitem.data = new ArrayList<>();
            if (doc.Cmd != null) {
                qitem.data.addAll(Arrays.asList(doc.Cmd.split("\\R")));
            }
            qitem.dbid = doc.Id;
            qitem.doctype = doc.Type;
            qitem.ejoffs_end = doc.EjOffs_End;
            qitem.ejoffs_start = doc.EjOffs_Start;
            qitem.fiscalday = doc.FiscalDay;
            qitem.printingid = doc.PrintingId;
            qitem.queued = true;
            qitem.opened = doc.opened;
            qitem.closed = doc.closed;
            qitem.addtorms = doc.takeaway != null;
            try {
                DocumentType doctype = DocumentType.valueOf(doc.Type);
                qitem.value_mult = (doctype != null && doctype.IsRefundOrVoid() ? -1 : 1);
            } catch (IllegalArgumentException e) {
                qitem.value_mult = 1;
            }
            queue.add(qitem);
        }
        return true;
    }

    // Reloads unfinished print jobs, and the rows whose journal slice is still missing when a
    // journal folder is configured.
    protected boolean presend() {
        LOG.info("Fiscal presend check");
        if (DeveloperVersionNoChdu) {
            return true;
        }

        return fillqueue(requestqueue, sql.getPendingDocuments())
                && (ejq_downloadpath[0].isEmpty() || fillqueue(ejqueue, sql.getPendingEJQuery()));
    }

    // The upd.f file in the working directory blocks day opening until it is removed.
    public boolean updRequired() {
        File f = new File("upd.f");
        if (f.exists()) {
            LOG.info("upd.f exists, update required");
            return true;
        }
        return false;
    }

    // Unless logging is suppressed, the debug log names the caller. In the stack trace, frame 0 is
    // getStackTrace, frame 1 this method and frame 2 the caller. When the call comes through the
    // retry overload, that overload is what gets logged.
    public hu.evdalin.adelehu.aee.connection.AdeleAnswer SendFiscalCommand(String Data) {
        if (!log_supressed) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack != null && stack.length >= 3) {
                LOG.debug(String.format("Command from %s:%d", StringUtils.unqualify(stack[2].getClassName()), stack[2].getLineNumber()));
            }
        }
        return adeleconnection.SendFiscalCommand(Data);
    }

    // Sends up to TryNum times and stops at the first answer with code 0, otherwise returning the
    // last answer. A TryNum of zero or less sends nothing and returns null.
    public hu.evdalin.adelehu.aee.connection.AdeleAnswer SendFiscalCommand(String Data, int TryNum) {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = null;
        while (TryNum-- > 0) {
            answer = SendFiscalCommand(Data);
            if (answer.getReturnCode() == 0) {
                return answer;
            }
        }
        return answer;
    }

    // Code 170 from a zero-offset file read means the file is missing. Any other code, including
    // other errors, counts as found.
    protected static boolean Exists(String Filename) {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer chduanswer = drv.SendFiscalCommand("FRD;0;" + Filename);
        if (chduanswer.getReturnCode() == 170) {
            LOG.debug("File not found! " + Filename);
            return false;
        } else {
            LOG.debug("File found! " + Filename);
            return true;
        }
    }

    // A blocked device also gets ?BLK, whose answer is not used. The printer state from ?PS is
    // merged into the result.
    public CHDUStatus GetStatus() {
        CHDUStatus status = new CHDUStatus(SendFiscalCommand("?ST"));
        if (status.Blocked) {
            SendFiscalCommand("?BLK");
        }
        status.UpdateWithPrinter(SendFiscalCommand("?PS"));

        return status;
    }

    // Each FRD answer carries the total size in field 3, the segment length in field 4 and Base64
    // data in field 5, with '=' escaped as \x3D. max starts at 1 so that the first request is
    // sent. A 3000-byte file read in 1000-byte segments takes three requests. Runs of CR and LF
    // split the text, so empty lines disappear.
    private String[] ReadFileAllLines(String Filename) throws Exception {
        int max = 1;
        int act = 0;
        LOG.info("Read file: " + Filename);
        String data = "";
        int retrynum = 0;
        while (act < max) {
            LOG.debug("Acutal offset: " + act);
            hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = null;
            if (retrynum > 4) {
                throw new Exception("File download error! ");
            }
            answer = SendFiscalCommand(String.format("%s;%d;%s;%s", "FRD", act, Filename, "1"));
            // A failed request is repeated at the same offset; after five failures the read
            // throws above.
            if (answer.getReturnCode() != 0) {
                retrynum++;
                continue;
            }
            max = Integer.parseInt(answer.getFields()[3]);
            LOG.debug("Max offset: " + max);
            // Segments are decoded and appended one by one, so a segment boundary inside a
            // multi-byte character would split that character.
            data += new String(Base64.getDecoder().decode(answer.getFields()[5].replaceAll("\\\\x3D", "=")));
            act += Integer.parseInt(answer.getFields()[4]);
        }
        return data.split("[\\r\\n]+");
    }

    // Returns field 19, counting from 0, of the registration file's last line, split on semicolons
    // with surrounding spaces trimmed.
    public String GetLastChecksum() throws Exception {
        String[] data = ReadFileAllLines(CREGFILE);

        LOG.info(data);

        return data[data.length - 1].split("\\s*;\\s*")[19];
    }

    // Stores the job in the database, then puts it on requestqueue for the worker. For a
    // non-queued job the caller then blocks in responsequeue.take until the worker hands back the
    // batch result. A queued job returns at once with its printing id. The OKdescription becomes
    // the error text when printing succeeds.
    public DocumentAnswer PrintDoc(
            ArrayList<String> Data, Document document, String type,
            DocumentAnswer answer, String OKdescription, String efttransactionid) {

        Boolean Queued = (document == null ? null : document.QueuePrinting);
        String printingid = null;
        int dbid;
        if (document == null) {
            // Without a document, the row gets no printing id, now as its open and close times,
            // the current subject day and a single EFT id, which is null when none was given.
            dbid = sql.insertDocument(null, false, type, String.join("\n", Data), false, new Date(), new Date(), null, null, rmsclient.getSubjectday(), null, 0, Collections.singletonList(efttransactionid));
        } else {
            // When rmsclient has a subject-day base, a day opening sets the subject day from
            // Amount (default 1) and sets the device clock to ChangeDate(now, 0). The document's
            // open time is then regenerated, whatever the caller sent.
            if (rmsclient.getSubjectday_base() != null && !rmsclient.getSubjectday_base().isEmpty()) {
                if (document.ReceiptType == DocumentType.DayOpening) {
                    rmsclient.setSubjectday(LocalDate.now(), (document.Amount == null ? 1 : document.Amount.intValue()));
                    drv.SendFiscalCommand("DT;"+(new SimpleDateFormat("yyyy.MM.dd;HH:mm:ss")).format(rmsclient.ChangeDate(new Date(), 0))+";3");
                }

                // open time slightly before now, but not before the last finished document
                Random rand = new Random();
                // The open time is now minus 0 to 29 milliseconds, drawn again until it is not
                // earlier than lastdocfinished. The close time is now and becomes the new
                // lastdocfinished.
                do {
                    document.DocumentOpen = new Date(new Date().getTime() - rand.nextInt(30));
                } while (document.DocumentOpen.getTime() < lastdocfinished.getTime());
                document.DocumentClose = lastdocfinished = new Date();
            } else {
                // A business day sent with the document sets the subject day. Without one, a day
                // opening uses today's date.
                if (document.BusinessDay != null) {
                    try {
                        LocalDate lc = LocalDateTime.ofInstant(document.BusinessDay.toInstant(), ZoneId.systemDefault()).toLocalDate();
                        LOG.info("Business day got from document: " + ReceiptMaker.dateFormat.format(document.BusinessDay));
                        rmsclient.setSubjectday(lc, 0);
                    } catch (Exception e) {
                        LOG.error("Business day got from document but failed to convert date", e);
                    }
                } else if (document.ReceiptType == DocumentType.DayOpening) {
                    rmsclient.setSubjectday(LocalDate.now(), 0);
                }
            }

            // A caller-supplied open time is kept. A missing close time then copies the open time.
            if (document.DocumentOpen == null) {
                Random rand = new Random();
                do {
                    document.DocumentOpen = new Date(new Date().getTime() - rand.nextInt(30));
                } while (document.DocumentOpen.getTime() < lastdocfinished.getTime());
                document.DocumentClose = lastdocfinished = new Date();
            } else if (document.DocumentClose == null) {
                document.DocumentClose = document.DocumentOpen;
            }

            // Collects the distinct, non-empty EFT reference ids of bank card payments so they are
            // stored with the row.
            List<String> eftTransactionIds = Optional.ofNullable(document.Payments).orElse(Collections.emptyList()).stream()
                    .filter(payment ->
                            payment.PaymentType == PaymentType.Bankcard
                            && payment.EftReferenceId != null
                            && !payment.EftReferenceId.isEmpty())
                    .map(p -> p.EftReferenceId)
                    .distinct().collect(Collectors.toList());

            // A blank printing id is generated only when a format is configured, e.g. PRNID_000042
            // for next value 42. The customer id is resolved only for document types that need
            // customer data, otherwise 0.
            dbid = sql.insertDocument(
                    (printingid = ((printingid_format != null && (document.PrintingId == null || document.PrintingId.trim().isEmpty())) ?
                            printingid_format.format(sql.getNextDocumentAutoIncrementValue()) : document.PrintingId)),
                    Queued != null && Queued, type, String.join("\n", Data),
                    document.Cancelled, document.DocumentOpen, document.DocumentClose, document.Takeaway, document.OriginalDocument,
                    rmsclient.getSubjectday(), document.Contractor, document.ReceiptType.IsCustomerDataNeeded() ? sql.getCustomerId(document.CustomerData) : 0,
                    eftTransactionIds);
        }

        // insertDocument returns -1 for a printing id that already exists and 0 for a database
        // error. The job is queued only after the document's items and payments were stored as
        // well.
        if (dbid == -1) {
            answer.Error = new AdeleError(ErrorType.errPrintingIdAlreadyExists, null, 0);
        } else if (dbid == 0) {
            answer.Error = new AdeleError(ErrorType.errDbError, null, 0);
        } else if (document == null || document.ItemsAndPaymentsToDb(dbid)) {
            QueueData qd = new QueueData();
            qd.data = Data;
            qd.dbid = dbid;
            qd.printingid = printingid;
            qd.doctype = type;
            qd.draweropen = DrawerOpenDocumentTypes.contains(type.toUpperCase()) ? DrawerOpen : DrawerOpenPosition.NOWHERE;
            qd.queued = (Queued != null && Queued == true);
            if (document != null) {
                qd.opened = document.DocumentOpen;
                qd.closed = document.DocumentClose;
                qd.addtorms = true;
            }
            // Refunds and voids get -1, so PrintProc stores their totals as negative numbers.
            qd.value_mult = (document != null && document.ReceiptType.IsRefundOrVoid() ? -1 : 1);
            qd.contractor = (document == null ? 0 : document.Contractor.intValue());
            if (Queued != null && Queued == true) {
                answer.PrintingId = qd.printingid;
                answer.Queued = true;
            } else if (document != null && document.QueuePrinting != null) {
                answer.Queued = false;
            }

            // The answer is set to OK before queuing. It is overwritten below if the worker
            // reports a failed barcode line.
            try {
                answer.Error = new AdeleError(ErrorType.errOK, OKdescription, 0);
                requestqueue.put(qd);
                if (!qd.queued) {
                    AdeleBatchResult abr = responsequeue.take();
                    // Printing counts as finished when the closing tag was seen, when a failed
                    // line made PrintProc void the document, or when a cancelled document's RV was
                    // found.
                    answer.PrintingFinished = (abr.closingtag || abr.isPbcFailed() || (document != null && document.Cancelled && abr.isRvFound()));
                    if (!abr.isPbcFailed()) {
                        answer.DocumentID = abr.getDocumentNumber();
                        if (answer.DocumentID != null) {
                            // The document number may carry the invoice id after a '#'. With
                            // DocAnswer.InvoiceId on, that part goes into InvoiceID.
                            String[] docid = answer.DocumentID.split("#");
                            answer.DocumentID = docid[0];
                            if(docanswer_invoiceid && docid.length > 1) answer.InvoiceID = docid[1];
                        }
                    } else {
                        answer.Error = new AdeleError(ErrorType.errPbcFailed, null, abr.getLastFiscalError());
                    }
                }
            } catch (InterruptedException e) {
                LOG.error(e);
                answer.Error = new AdeleError(ErrorType.errInternalError, null, 0);
            }
        } else {
            answer.Error = new AdeleError(ErrorType.errDbError, null, 0);
        }

        return answer;
    }

    // Returns the size of the day's journal file from EJOP field 3, or -1 on failure. PrintProc
    // uses it as the job's start and end offsets in the journal.
    private int GetEJFileSize(int fiscalday) {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
        if ((answ = SendFiscalCommand(String.format("EJOP;%d", fiscalday))) != null && answ.getReturnCode() == 0) {
            return Integer.parseInt(answ.getFields()[3]);
        } else {
            return -1;
        }
    }

    private ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> ProcessDataCopy(ArrayList<String> Data) throws fiscalException {
        ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> answers = new ArrayList<>();
        PrintProc_Copy(Data, answers);
        return answers;
    }

    // Converts a decimal string by repeated division by 62, putting the least significant digit
    // last. "62" gives "10" and "3843" (61×62+61) gives "zz". Zero gives an empty string, and so
    // do a non-numeric or negative input, through the catches.
    private static String ConvertToBase62(String num) {
        try {
            BigInteger bi = new BigInteger(num);
            BigInteger bi62 = new BigInteger("62");
            StringBuffer base62 = new StringBuffer(22);

            try {
                while (!bi.equals(BigInteger.ZERO)) {
                    BigInteger[] bidv = bi.divideAndRemainder(bi62);
                    base62.insert(0, base62_symbols[bidv[1].intValue()]);
                    bi = bidv[0];
                }
            } catch (Exception e) {
                base62.delete(0, base62.length());
                LOG.error("Failed to convert to base62", e);
            }

            return base62.toString();

        } catch (Exception e) {
            LOG.error("Failed to convert to Base62", e);
        }

        return "";
    }

	// Handles one job. It returns null when the device is not ready or a fatal code arrives, so
	// run() retries it. It returns a pbc-failed result after voiding on other errors, and
	// otherwise the batch result. A job entering with ejoffs_end -1 already got a 111 answer, so
	// nothing is sent again; the pass only finishes offsets, the database row and the RMS report.
	private AdeleBatchResult PrintProc(QueueData queuedata)
	{
		if (DeveloperVersionNoChdu)
			return new AdeleBatchResult(null,null);

		if (!checkPrintPrereq2(true))
			return null;
		
		AdeleBatchResult abr = null;
		
		boolean CheckDrawerOpen = false;
		int setvalues = 0;
		
		if (queuedata.ejoffs_end != -1)
		{
			if (ejop_available)
			{				
				// A day opening starts a new journal file, so its start offset is 0. It also logs
				// the cashier in to a simplified EFT service.
				if (DocumentType.DayOpening.name().equals(queuedata.doctype))
				{
					queuedata.ejoffs_start = 0;

					if (eftCommunicationServiceProvider != null) {
						EFTCommunicationService eftCommunicationService = eftCommunicationServiceProvider.getIfAvailable();
						if (eftCommunicationService != null && eftCommunicationService.isSimplified()) {
							eftCommunicationService.CashierLogin(null);
						}
					}
				}
				else
				{
					// Otherwise the job starts where the current day's journal ends. A failed
					// query stores 0 and stops offset queries for the rest of the run.
					queuedata.ejoffs_start = GetEJFileSize(AdeleRegisters.registers.getDayNumber());
					if (queuedata.ejoffs_start == -1)
					{
						LOG.debug("failed to get ej start offset, ej offset query suspended");
						queuedata.ejoffs_start = 0;
						ejop_available = false;						
					}
				}
			}
			// The start offset is stored before printing, so it is on record even if printing is
			// cut short.
			sql.setDocumentEjOffset(queuedata.dbid, queuedata.ejoffs_start, queuedata.ejoffs_end, queuedata.fiscalday);
			
			ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> answers = new ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer>();

			int retcode = 0;

			if (queuedata.draweropen != null && queuedata.draweropen == DrawerOpenPosition.BEFORE)
			{
				SendFiscalCommand("DRW");
				queuedata.draweropen = null;
				if (DrawerOpenDelay > 0)
					try {
						TimeUnit.MILLISECONDS.sleep(DrawerOpenDelay);
					} catch (InterruptedException ex)
					{}

			}
			
			for(String item : queuedata.data)
			{
				// "--doctype--" marker lines carry the document type for other readers and are not
				// sent to the device.
				if (item.startsWith("--doctype--"))
				{
					continue;
				}

            // Before the closing EFR or EFI line, the counter kept from BFR or BFI is padded into
            // a full number and printed as a QR code and a text line. Fiscal id A12345678, day 12
            // and counter 34 give "NY/A12345678/0012/00034".
            if ( drv.printqrdocid) {
                if (item.startsWith("EFR")) {
                    ldocnum = String.format("NY/%s/%s/%s",
                            AdeleRegisters.registers.getFiscalId(),
                            Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
                            Util.padLeftZeros(ldocnum, 5));
                    SendFiscalCommand("PQC;49;5;48;" + ldocnum); // QR code with the document number
                    SendFiscalCommand("PN;" + ldocnum + ";10");
                }
                if (item.startsWith("EFI")) {
                    ldocnum = String.format("SZ/%s/%s/%s",
                            AdeleRegisters.registers.getFiscalId(),
                            Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
                            Util.padLeftZeros(ldocnum, 5));
                    SendFiscalCommand("PQC;49;5;48;" + ldocnum); // QR code with the document number
                    SendFiscalCommand("PN;" + ldocnum + ";10");
                }
            }
				
				Matcher matcher = ptnMidMacro.matcher(item);
				
				// Lines without a MIDMACRO pass through the barcode placeholder loop, which
				// repeats until no placeholder remains before the last character.
				if (!matcher.matches())
				{
					
					while( (matcher = ptnMacroInBarcodeData.matcher(item)).matches() )
					{
						if (matcher.group(2).equals("${FIDAY}"))
						{
							// ${FIDAY} becomes the 4-digit day, so "PBC;7;12${FIDAY}3;1" on day 5
							// becomes "PBC;7;1200053;1".
							item = String.format("%s%04d%s",matcher.group(1),AdeleRegisters.registers.getDayNumber(),matcher.group(3));
						}
						else if (matcher.group(2).equals("${DOCNUM}"))
						{
							AdeleBatchResult adeleBatchResult = new AdeleBatchResult(answers, queuedata.contractor);
							// ${DOCNUM} becomes the 5-digit receipt counter that AdeleBatchResult
							// derives from the answers collected so far. Other placeholders are
							// removed.
							item = String.format("%s%05d%s", matcher.group(1), adeleBatchResult.getReceiptcounter(), matcher.group(3));
						}
						else
						{
							item = matcher.group(1)+matcher.group(3);
						}
					}
				}
				else
				{
					String macro_output = "";
				
					final String[] macroparams = matcher.group(3)!=null ? matcher.group(3).split("\\|") : null;
					if( matcher.group(3)!=null )
					{
						// The footer-barcode macro needs four parameters. It builds a decimal
						// string from: "5", the four parameters, the 4-digit day, "1" for Invoice
						// or "2" otherwise, 3, 2 or 1 for a register id starting with A, Z or
						// another letter, the id without its first letter, and the 5-digit
						// counter. Parameters 1, 2, 3 and 4, day 12, a receipt, id A12345678 and
						// counter 34 give 512340012231234567800034.
						if( matcher.group(2).equals("GENERATE_LIDLFOOTERBARCODE") )
						{
							if( macroparams!=null && macroparams.length==4 )
							{				
								final String ap = AdeleRegisters.registers.getFiscalId();
								AdeleBatchResult ab = new AdeleBatchResult(answers, queuedata.contractor);

								if( ap!=null ) 
								{
									try
									{
										String barcodedata = String.format("5%s%s%s%s%04d%s%s%s%05d",
												macroparams[0],macroparams[1],macroparams[2],macroparams[3],
												AdeleRegisters.registers.getDayNumber(),
												queuedata.doctype.compareToIgnoreCase("Invoice")==0 ? "1" : "2",
											    ap.charAt(0) == 'A' ? "3" : ap.charAt(0) == 'Z' ? "2" : "1",
														ap.substring(1),ab.getReceiptcounter());
										// The base62 form shortens the digit string before it is
										// wrapped in a PDF417, QR or PBC barcode command, in that
										// order of precedence.
										String b62str = ConvertToBase62(barcodedata);
										if ( FooterPdf417_Enabled )
										{
											macro_output = String.format("PDF417=%d;%d;%d;%d;%d;%d;%s",
											FooterPdf417_Columns,
											FooterPdf417_Rows,
											FooterPdf417_ModuleWidth,
											FooterPdf417_RowHeight,
											FooterPdf417_CorrectionLevel,
											FooterPdf417_Options,
											b62str );										
										}
										else
										{
											if ( FooterQR_Enabled )
										 	{
												macro_output = String.format("PQC;%d;%d;%d;%s",
												FooterQR_Model,
												FooterQR_Size,
												FooterQR_CorrectionLevel,
												b62str );
											} else
											{
												macro_output = String.format("PBC;7;%s;%d;%d;%d;0;%d",
														b62str,
														FooterBarcode_Width,
														FooterBarcode_Height,
														FooterBarcode_HRIPos,
														FooterBarcode_Align);
										    }
										}
										LOG.info("Footer bc data: " + barcodedata);
										LOG.info("Footer bc b62 : " + b62str);
									}
									catch(Exception e) { LOG.error("Failed to format footerbarcode",e); }
								}							
							} 
							else
							{
								LOG.error("Parameter error in macro explanation");
							}							
						} 
						else if( matcher.group(2).equals("PAPERCUT_ENABLE") )
						{
							// No parameters, or "true", enables cutting and anything else disables
							// it. The macro produces no output, so the line is skipped.
							PaperCutEnable(macroparams==null || macroparams[0].equalsIgnoreCase("true"));
						}
					}
					// An empty result, from an unknown macro, bad parameters or a formatting
					// failure, drops the whole line instead of sending it.
					if (macro_output.isEmpty())
						continue;
					
					item = String.format("%s%s%s",matcher.group(1),macro_output,matcher.group(4));
				}
				
				hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = SendFiscalCommand(item);
				
				answers.add(answer);

				// Keeps the counter from a successful BFR or BFI answer for the QR document number
				// built at EFR or EFI.
				if (answer.getReturnCode() == 0 && answer.getCommand().equals("BFR")) // grabbing receipt counter number from result to build qr code later
					ldocnum = answer.getFields()[2];
				if (answer.getReturnCode() == 0 && answer.getCommand().equals("BFI")) // grabbing receipt counter number for invoice
					ldocnum = answer.getFields()[2];
				
				// A line equal to a document-ending command, sent after PrinterReInit turned
				// cutting off, turns it back on once.
				if (popt_set && bizEndCmds.contains(item))
				{
					popt_set = false;
					PaperCutEnable(true);
				}
				
				// Code 111 means the device accepted the line but is still working, and it is not
				// treated as an error.
				if ((retcode = answer.getReturnCode()) != 0 && retcode != 111 )
				{
					// These codes abort the job with null and without voiding it, and run() tries
					// the job again after 500 ms.
					if (retcode == 61 || retcode == 63 || retcode == 78 || retcode == 44 || retcode == -1
							|| retcode == -2)
					{
						LOG.error("Fiscal printer error! " + answer.getAnswer());
						return null;						
					}
					
					// A failed PBC or PQC barcode line is ignored and printing continues.
					if (item.startsWith("PBC;") || item.startsWith("PQC;"))
						continue;
					
					// Any other error voids the document, marks its row finished and cancelled,
					// sets ejoffs_end to -1 so no journal slice is copied, and drops the temporary
					// currency entries.
					abr = new AdeleBatchResult(answers,queuedata.contractor);
					abr.setPbcFailed(true);
					
					SendFiscalCommand("RV");
					sql.setDocumentFinished(queuedata.dbid, abr!=null ? abr.getDocumentNumber() : queuedata.documentid, null, true);										
					queuedata.ejoffs_end = -1;
					sql.delDictionaryName("Temp-Currency",true);
					
					return abr;
				} 
				else if (retcode == 111)
				{
					// ejoffs_end -1 makes run() call PrintProc for this job again until it
					// finishes. The document id is captured from the answers so far.
					queuedata.ejoffs_end = -1;
					queuedata.documentid = new AdeleBatchResult(answers,queuedata.contractor).getDocumentNumber();
					LOG.debug("RC111 started");
				} 
				else if (item.startsWith("RT;"))
				{
					// "RT;1234,50" stores 1234.5 as the total. setvalues 1 lets the following
					// ?GD;103 answer with seven fields supply the five VAT amounts; that step is
					// skipped in dual-contractor mode.
					queuedata.rt = Double.parseDouble(item.substring(3).replace(",", "."));
					setvalues = 1;
				}
				else if (setvalues == 1 && item.startsWith("?GD;103") && answer.getFields().length == 7 && !isDualContractor())
				{
					for(int i = 0; i < queuedata.afa.length; i++)
						queuedata.afa[i] = Double.parseDouble(answer.getFields()[i+2].replace(",", "."));
					setvalues = 2;
				}
				
			}
			abr = new AdeleBatchResult(answers, queuedata.contractor);
			CheckDrawerOpen = true;
		}
		else
		{
			// Second pass for a job that got 111. Its ejoffs_end becomes 0 so the end offset is
			// read below, and abr stays null.
			queuedata.ejoffs_end = 0;
			LOG.debug("RC111 finished");
			CheckDrawerOpen = true;
		}

		if (CheckDrawerOpen)
		{
			// The delay goes before DRW here, so the drawer opens after the document is finished.
			if (queuedata.draweropen != null && queuedata.draweropen == DrawerOpenPosition.AFTER)
			{
				if (DrawerOpenDelay > 0)
					try {
						TimeUnit.MILLISECONDS.sleep(DrawerOpenDelay);
					} catch (InterruptedException ex)
					{

					}
				SendFiscalCommand("DRW");
				queuedata.draweropen = null;
			}
		}

		if (queuedata.ejoffs_end != -1)
		{
			// A day opening waits 50 ms before its journal size is read.
			if (DocumentType.DayOpening.name().equals(queuedata.doctype))
			{
				try {
					TimeUnit.MILLISECONDS.sleep(50);
				} catch (InterruptedException ex)
				{

				}
			}

			if (ejop_available)
			{
				queuedata.ejoffs_end = GetEJFileSize(AdeleRegisters.registers.getDayNumber());
				if (queuedata.ejoffs_end == -1)
				{
					LOG.debug("failed to get ej end offset, ej offset query suspended");
					queuedata.ejoffs_start = 0;						
					queuedata.ejoffs_end = 0;
					ejop_available = false;
				}
			}
		}
		
		// A closure starts maintenance. A day opening sets the day number to the last closure plus
		// one.
		if (queuedata.ejoffs_end != -1) {
			if ("CloseFiscalDay".equals(queuedata.doctype)) {
				setMaintenance(true);
			} else if ("DayOpening".equals(queuedata.doctype)) {
				AdeleRegisters.registers.setDayNumber(1 + Integer.parseInt(drv.SendFiscalCommand("?GD;7").getFields()[2]));
			}
		}

		// Totals are stored only when both the RT value and the VAT amounts were captured. A
		// refund of 1000 is stored as -1000.
		if (setvalues == 2)
		{
			queuedata.rt *= queuedata.value_mult;
			for(int i = 0; i < queuedata.afa.length; i++)
				queuedata.afa[i] *= queuedata.value_mult;
			sql.setDocumentValues(queuedata.dbid, queuedata.rt, queuedata.afa);
		}
			
		String documentid = null;
		
		sql.setDocumentEjOffset(queuedata.dbid, queuedata.ejoffs_start, queuedata.ejoffs_end, queuedata.fiscalday = AdeleRegisters.registers.getDayNumber());
		// The row is finished with the batch's document number. With a subject-day base, the
		// finish time is ChangeDate(now, 5), which also becomes lastdocfinished.
		sql.setDocumentFinished(queuedata.dbid, documentid = (abr!=null ? abr.getDocumentNumber() : queuedata.documentid), rmsclient.getSubjectday_base() == null ? null : (lastdocfinished = rmsclient.ChangeDate(new Date(), 5)), false);
		// After a finished job, the temporary currency entries replace the permanent ones. A
		// voided job deleted them instead.
		sql.replaceDictionaryName("Temp-Currency", "Currency");
		
		// Sale-type jobs with open and close times that are flagged for RMS, and every closure,
		// are reported. Refund maps to modifier, Void to void and a closure to closure. The &&
		// binds tighter than ||, so closures need no times.
		if (
				("Receipt".equals(queuedata.doctype) || "Invoice".equals(queuedata.doctype) || "WoltOrder".equals(queuedata.doctype) || "Refund".equals(queuedata.doctype) || "Void".equals(queuedata.doctype))
				&& 
					(queuedata.opened != null && queuedata.closed != null && queuedata.addtorms) 
			|| 
				("CloseFiscalDay".equals(queuedata.doctype))
				)
		{
			SQLRms.RmsType rmstype = SQLRms.RmsType.rmstNormal;
			
			if ("Refund".equals(queuedata.doctype))
				rmstype = SQLRms.RmsType.rmstModifier;
			else if ("Void".equals(queuedata.doctype))
				rmstype = SQLRms.RmsType.rmstVoid;
			else if ("CloseFiscalDay".equals(queuedata.doctype))
				rmstype = SQLRms.RmsType.rmstClosure;
			
			rmsclient.addDocument(queuedata.dbid,documentid,rmstype);
		}
				
		return abr;
	}

	private boolean PrintProc_Copy(ArrayList<String> Data, ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> answers) throws fiscalException
	{
		checkPrintPrereq();
		
		answers.clear();
		for(String item : Data)
		{
			if (item.startsWith("--doctype") && !item.startsWith("--doctype--receipt"))
			{
				LOG.error("Invalid document type!");
				return false; // only receipts can be copied
			}
			if (item.startsWith("RRPN;")||item.startsWith("RRPQC;")||item.startsWith("--doctype"))
			{
				continue;
			}
			if (item.startsWith("RRRPN;"))
			{
				SendFiscalCommand("PN;POKLADNI\u00c8N\u00dd DOKLAD K\u00d3PIA;11");
				continue;
			}
			hu.evdalin.adelehu.aee.connection.AdeleAnswer answer;
			answers.add(answer = SendFiscalCommand(item));
			if (answer.getReturnCode() != 0 && answer.getReturnCode() != 111)
			{
				LOG.error("Fiscal printer error! " + answer.getAnswer());
				return false;						
			}			
		}
		
		return true;
	}

	// Voids an open document, turns on the date display, sets the device clock from the host in
	// dd.MM.yyyy form, and applies the display type and, where configured, the printer timeouts.
	public void checkPrintPrereq() throws fiscalException
	{
		if (GetStatus().Document != 0)
		{
			SendFiscalCommand("RV");
		}
		SendFiscalCommand("D;1");
		SendFiscalCommand("DT;"+new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss").format(new Date()));
		
		hu.evdalin.adelehu.aee.connection.AdeleAnswer LineDispType = SendFiscalCommand("?SD");
		if (LineDispType.getFieldInteger(2, -1) != CustomerDisplayType)
			SendFiscalCommand("SD;"+CustomerDisplayType);
		
		if(PrinterType.equals("22"))
		{
			SendFiscalCommand("RTMO;" + RTMO);
		}

		if(!TMO.equals("-1"))
		{
		    SendFiscalCommand("TMO;" + TMO);
		}
	}

    // Returns true when the device can print. It returns false when the device is offline. With
    // printer type "22", a printer error triggers RES;2 and a 20-second wait, and paper left in
    // the presenter triggers an optional eject. Otherwise the status is read again: errOK or
    // errChduOpened is accepted, and an open document from the first read is voided, with an
    // optional eject and long waits. These sleeps block the worker.
    public boolean checkPrintPrereq2(boolean checkOpenedDocument) {
        if (DeveloperVersionNoChdu) return true;
        CHDUStatus d2 = GetStatus();
        if (d2 == null) {
            return false;
        }
        ErrorType e = d2.ReadyForPrint(checkOpenedDocument);
        if (e == ErrorType.errChduOffline) {
            return false;
        }
        if (e != ErrorType.errOK) {
            if (e==ErrorType.errPrinterError && PrinterType.equals("22")){
                LOG.debug("printer error handling star");
                SendFiscalCommand("RES;2");
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException p) {
                    p.printStackTrace();
                }
                return false;
            }
            if (PrinterType.equals("22") && d2.PaperInPresenter){
                LOG.debug("Paper in presenter");
                if (EjectAfterRv) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException p) {
                        p.printStackTrace();
                    }
                    SendFiscalCommand("EJECT");
                }
                return false;
            }
            if (e==ErrorType.errPrinterError && PrinterType.equals("22")){
                LOG.debug("printer error handling star");
                SendFiscalCommand("RES;2");
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException p) {
                    p.printStackTrace();
                }
                return false;
            }
            CHDUStatus d3 = GetStatus();
            if (d3 == null) {
                return false;
            }
            ErrorType e2;
            LOG.error(e2 = d3.ReadyForPrint(checkOpenedDocument));
            if (e2 != ErrorType.errOK && e2 != ErrorType.errChduOpened) {
                return false;
            }
            if (d2.Document != 0) {
                if (SendFiscalCommand("RV").getReturnCode()!=0) return false;
                if (EjectAfterRv) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException p) {
                        p.printStackTrace();
                    }
                    SendFiscalCommand("EJECT");
                    try {
                        Thread.sleep(9000);
                    } catch (InterruptedException p) {
                        p.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    // Clears the flag and waits for the worker, which stops after its current iteration, at most
    // one SleepTime poll later when idle.
    public synchronized void doStop() {
        NeedRun = false;
        try {
            drvthread.join();
           } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized boolean needRun() {
        return NeedRun;
    }

    // Synchronized because the worker writes the flag while request threads read it.
    public synchronized boolean isReceiptRunning() {
        return ReceiptRunning;
    }

    private synchronized void setReceiptRunning(boolean xreceiptrunning) {
        ReceiptRunning=xreceiptrunning;
    }

    public boolean EkasaForceEnabled(){
        return EkasaForce;
    }

    public int getPrinterLineWidth()
    {
        return PrinterLineWidth;
    }

    // Day 0 means the current day. With subfolders, day 1234 and fiscal id A12345678 give
    // <path>/E012/56781234.ej. Without them the same day gives <path>/A12345678_1234.ej. With no
    // fiscal id the root path is returned.
    public Path getEJFilePath(int iDay) {
        if (AdeleRegisters.registers.getFiscalId()!=null) {
            if (iDay==0) iDay=AdeleRegisters.registers.getDayNumber();
            if (ejq_subdirs[0] == true) return Paths.get(String.format("%s/E%03d/%s%04d.ej", ejq_downloadpath[0], iDay/100, AdeleRegisters.registers.getFiscalId().substring(5), iDay));
            else return Paths.get(String.format("%s/%s_%04d.ej", ejq_downloadpath[0], AdeleRegisters.registers.getFiscalId(), iDay));
        }
        else return Paths.get("/");

    }

    // Returns the file only when name, resolved and normalized, stays under base and is not base
    // itself. "../x" gives null, and "day.p7b" gives base/day.p7b. Device-reported p7b names go
    // through this.
    private static File resolveInside(Path base, String name) {
        Path file = base.resolve(name);
        Path absBase = base.toAbsolutePath().normalize();
        Path absFile = file.toAbsolutePath().normalize();
        if (!absFile.startsWith(absBase) || absFile.equals(absBase)) return null;
        return file.toFile();
    }

    // Called by the worker when the job queue empties, so the next EJQuery starts again from the
    // current day.
    private void EJQueryDownloadLast() {
        // An ej day left unfinished before the current one, e.g. the closed day when the next one
        // is opened at once, is walked back to after the current day (see EJQDayToCheck).
        if (ejq_type == 0 && ejq_phase > 0 && ejq_daynum[0] < AdeleRegisters.registers.getDayNumber())
            ejq_pastdaycheck[0] = ejq_daynum[0];
        ejq_phase = 0;
        ejq_pausetime = 0L;
        ejq_type = ejq_downloadpath[0].isEmpty() ? 1 : 0;
    }

    // Switches the query to the AVAM dump when an Avam store exists, the firmware supports it and
    // a dump is due. The due flag is consumed.
    private boolean EJQSetAvamDump() {
        boolean e = false;
        if (avam != null && ejq_avamdump_capablefw && avam_dump_needed) {
            ejq_type = 3;
            ejq_phase = 0;
            avam_dump_needed = false;
            e = true;
        }
        return e;
    }

    /**
     * Indicates which day is to be checked
     */
    private void EJQDayToCheck() {
        // Resumes at the remembered day when it differs from the current one, otherwise steps back
        // one day. After day 10 with day 9 remembered, day 9 is next. Once a type has gone below
        // day 1, the remembered day is -1, so later runs fetch the current day and stop.
        if (ejq_daynum[ejq_type] != ejq_pastdaycheck[ejq_type]) {
            ejq_daynum[ejq_type] = ejq_pastdaycheck[ejq_type];
        } else {
            ejq_daynum[ejq_type]--;
        }
        ejq_pastdaycheck[ejq_type] = ejq_daynum[ejq_type];
        if (ejq_daynum[ejq_type] > 0) {
            // Journal days start at EJOP, phase 1, to compare sizes. p7b days go straight to
            // segment reads, phase 2.
            ejq_phase = ejq_type==0 ? 1 : 2;
            ejq_offset = 0;
        }
        else {
            ejq_pastdaycheck[ejq_type] = -1;
            // After the last p7b type, or after the journal when no p7b folder is set, the query
            // ends unless an AVAM dump is due. Otherwise the next type starts at phase 0.
            if (ejq_type==(isDualContractor()?2:1)) {
                if (!EJQSetAvamDump()){
                    ejq_phase = -1;
                    ejq_p7bcheckhole = false;
                }
            }
            else if (ejq_downloadpath[1].isEmpty()) {
                if (!EJQSetAvamDump()) {
                    ejq_phase = -1;
                }
            } else {
                ejq_type++;
                ejq_phase = 0;
            }
        }
    }

      public synchronized void setEJQueryPaused(boolean e) {
        ejq_paused = e;
    }

    private synchronized boolean getEJQueryPaused() {
        return ejq_paused;
    }

    // Phase 0 asks for the newest record and later calls ask for a given index, with field 3 as
    // the index and field 4 the Base64 data. Each record is saved and the query moves to the
    // previous empty index. When none is left the file is saved. A failed query or an index of 0
    // or less disables further dumps. A null answer changes nothing, so the step runs again.
    private void AvamDump() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
        if ((answ = SendFiscalCommand(ejq_phase == 0 ? "?AVM;0" : String.format("?AVM;0;%d", ejq_daynum[2]))) != null) {
            if (answ.getReturnCode() == 0) {
                if ((ejq_daynum[2] = answ.getFieldInteger(3, -1)) > 0) {
                    byte[] b = Base64.getDecoder().decode(answ.getFields()[4].replace("\\x3D", "="));
                    avam.SaveRecord(ejq_daynum[2], b);
                    if ((ejq_daynum[2] = avam.GetPreviousEmptyRecordIndex(ejq_daynum[2])) > 0) {
                        ejq_phase = 1;
                        return;
                    }
                    avam.Save();
                } else ejq_avamdump_capablefw = false;
            }
            else ejq_avamdump_capablefw = false;
            ejq_type = 0;
            ejq_phase = -1;
            ejq_p7bcheckhole = false;
        }

    }

    // Performs one step per worker iteration. It does nothing without a configured folder, before
    // the registers are loaded, or while paused.
    private void EJQuery() {
        if ((ejq_downloadpath[0].isEmpty() && ejq_downloadpath[1].isEmpty()) || !AdeleRegisters.registers.getLoaded() || getEJQueryPaused()) return;
        if (ejq_type==3) {
            AvamDump();
            return;
        }
        if (ejq_pausetime != 0 && System.currentTimeMillis() < ejq_pausetime) return;
        ejq_pausetime = 0L;
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
        switch (ejq_phase) {
            // Journal uses the current day number. p7b types ask XMRD for the newest day, with the
            // contractor type in dual mode. A 0xff answer ends that type, and other failures pause
            // the query for 10 seconds.
            case 0:
                if (ejq_type==0) {
                    ejq_daynum[ejq_type] = AdeleRegisters.registers.getDayNumber();
                    if (ejq_daynum[ejq_type] > 0) {
                        if (ejq_pastdaycheck[ejq_type] == 0) ejq_pastdaycheck[ejq_type] = ejq_daynum[ejq_type];
                        ejq_phase++;
                    }
                    else {
                        ejq_phase = -1;
                    }
                }
                else {
                    if ((answ = SendFiscalCommand(isDualContractor()?String.format("XMRD;;;;%d", ejq_type):"XMRD")) != null && answ.getReturnCode()==0) {
                        ejq_daynum[ejq_type] = Integer.parseInt(answ.getFields()[2]);
                        if (ejq_pastdaycheck[ejq_type] == 0) ejq_pastdaycheck[ejq_type] = ejq_daynum[ejq_type];
                        ejq_phase = 2;
                        ejq_offset = 0;
                    } else {
                        if (answ!=null && answ.getReturnCode()==0xff){
                            ejq_phase = -1;
                            ejq_pastdaycheck[ejq_type] = -1;
                        }
                        else
                            ejq_pausetime = System.currentTimeMillis() + 10000L;
                    }
                }
                break;
            // Compares the local file size with the device's EJOP size. A difference resumes the
            // download from the local size, and equal sizes move to the previous day.
            case 1:
                if ((answ = SendFiscalCommand(String.format("EJOP;%d", ejq_daynum[ejq_type]))) != null && answ.getReturnCode()==0) {
                    LOG.debug("getEJFilePath");
                    ejq_file = getEJFilePath(ejq_daynum[ejq_type]).toFile();
                    LOG.debug("ejq_file.getParentFile().mkdirs()");
                    ejq_file.getParentFile().mkdirs();
                    LOG.debug("get ejq_offset(1)");
                    ejq_offset = (int) ejq_file.length();
                    LOG.debug("get ejq_offset(1)="+ejq_offset);
                    if (ejq_offset != Integer.parseInt(answ.getFields()[3])) ejq_phase++;
                    else EJQDayToCheck();
                } else {
                    // On the current day, an invalid-filename code means the firmware cannot take
                    // a day parameter, so journal, p7b and AVAM queries and journal offsets are
                    // switched off. On an older day the file is skipped.
                    if (answ != null && answ.getReturnCode() == 0x3e) { //62 = invalid filename
                        if (ejq_daynum[ejq_type] == AdeleRegisters.registers.getDayNumber()) {
                            ejq_downloadpath[1] = ejq_downloadpath[0] = "";
                            ejq_avamdump_capablefw = false;
                            ejop_available = false;
                            LOG.info(String.format("EJOP failed with invalid filename(%d). Firmware cannot handle ejop command with daynum param. Ej, p7b, avam queries are suspended.", ejq_daynum[ejq_type]));
                        } else {
                            LOG.info(String.format("EJOP failed with invalid filename(%d), maybe it's an sd error, skip ej file reading", ejq_daynum[ejq_type]));
                            EJQDayToCheck();
                        }
                    } else ejq_pausetime = System.currentTimeMillis() + 10000L;
                }
                break;
            case 2:
                // an unanswered EJRD is followed by an XMRD query
                if ((ejq_type==0 && (answ = SendFiscalCommand(String.format("EJRD;%d", ejq_offset))) != null)
                        || (answ = SendFiscalCommand(String.format("XMRD;%d;%d;1%s", ejq_daynum[ejq_type], ejq_offset, isDualContractor()?String.format(";%d", ejq_type):""))) != null) {
                    // Code 5 restarts the type at phase 0. Code 0 carries field 2 as the offset,
                    // field 3 as the total size, field 4 as the segment length and field 5 as the
                    // data. If the echoed offset differs from the one requested, control falls
                    // through to case 4, which restarts the file from offset 0.
                    switch (answ.getReturnCode()) {
                        case 5: // rewrite log file
                            ejq_phase = 0;
                            return;
                        case 0:
                            int offs = Integer.parseInt(answ.getFields()[2]);
                            if (ejq_offset == offs) {
                                if (offs == 0) {
                                    // At offset 0 a p7b file's name is chosen: the device's own
                                    // name inside D<day/100> when supported, otherwise
                                    // <p7b>/D012/A12345678_1234.p7b for day 1234, with _<type>
                                    // added in dual mode.
                                    if (ejq_type>0) {
                                        ejq_file=null;
                                        if (ejq_subdirs[1] && ejq_isSupportOrigFilenameRequest) {
                                            hu.evdalin.adelehu.aee.connection.AdeleAnswer xmrdansw = SendFiscalCommand(String.format("XMRD;%d", ejq_daynum[ejq_type]));
                                            if (xmrdansw != null && xmrdansw.getReturnCode() == 0)
                                                ejq_file = resolveInside(Paths.get(String.format("%s/D%03d", ejq_downloadpath[1], ejq_daynum[ejq_type] / 100)), xmrdansw.getFields()[2]);
                                            else if (xmrdansw == null || xmrdansw.getReturnCode()==5 || xmrdansw.getReturnCode()==3) {
                                                    ejq_isSupportOrigFilenameRequest=false;
                                            }
                                            else {
                                                ejq_pausetime = System.currentTimeMillis() + 10000L;
                                                return;
                                            }
                                        }

                                        if (ejq_file == null)
                                            ejq_file = Paths.get(String.format("%s/%s%s_%04d%s.p7b", ejq_downloadpath[1],String.format("D%03d/", ejq_daynum[ejq_type] / 100), AdeleRegisters.registers.getFiscalId(), ejq_daynum[ejq_type], isDualContractor() ? String.format("_%d", ejq_type) : "")).toFile();
                                        LOG.debug("ejq_file.getParentFile().mkdirs()");
                                        ejq_file.getParentFile().mkdirs();
                                        LOG.debug("get ejq_offset(2)");
                                        ejq_offset = (int) ejq_file.length();
                                        LOG.debug("get ejq_offset(2)="+ejq_offset);
                                        // A local file that already has the full size is complete.
                                        // A finished walk then checks one earlier day for a hole
                                        // before moving on.
                                        if (ejq_offset == Integer.parseInt(answ.getFields()[3])) {
                                            if (!ejq_p7bcheckhole && ejq_pastdaycheck[ejq_type]==-1 && ejq_daynum[ejq_type]>1) {
                                                    ejq_p7bcheckhole = true;
                                                ejq_daynum[ejq_type]--;
                                                ejq_offset = 0;
                                                return;
                                            }
                                            EJQDayToCheck();
                                            return;
                                        }
                                        if (ejq_offset < ejq_file.length()) {
                                            return;
                                        }
                                        // An incomplete p7b file is fetched again from the start,
                                        // not resumed.
                                        ejq_offset = 0;
                                    }
                                    //recreate the file
                                    //close file before deletion
                                    if (ejq_osfile != null && ejq_osfile.compareTo(ejq_file)==0) {
                                        try {
                                            if (ejq_os!=null) ejq_os.close();
                                        }
                                        catch (Exception e)
                                        {
                                            LOG.error(String.format("failed to close file (%s)", ejq_osfile.toString()));
                                            LOG.error(e);
                                        }
                                        finally {
                                            ejq_os = null;
                                            ejq_osfile = null;
                                        }
                                    }
                                    ejq_file.delete();
                                }
                                int segmentlen;
                                if ((segmentlen = Integer.parseInt(answ.getFields()[4])) > 0) {
                                    String segment = answ.getFields()[5];
                                    // A stream open for another file is closed, and this one is
                                    // opened in append mode so that resumed journal downloads
                                    // extend the local file.
                                    if (ejq_osfile==null || ejq_osfile.compareTo(ejq_file)!=0) {
                                        if (ejq_os!=null){
                                            try {ejq_os.close();}
                                            catch (Exception e){
                                                LOG.error(String.format("failed to close previously opened file (%s)", ejq_file.toString()));
                                                LOG.error(e);
                                            }
                                            finally {
                                                ejq_os = null;
                                                ejq_osfile = null;
                                            }
                                        }
                                        try {
                                            LOG.debug("new FileOutputStream : "+ejq_file);
                                            ejq_os = new FileOutputStream(ejq_file, true);
                                            LOG.debug("new FileOutputStream finished");
                                            ejq_osfile = ejq_file;
                                        }
                                        catch (Exception e){
                                            LOG.error(String.format("failed to open file to write/append (%s)", ejq_file.toString()));
                                            LOG.error(e);
                                            ejq_os = null;
                                            ejq_osfile = null;
                                        }
                                    }
                                    if (ejq_os!=null &&  ejq_osfile!=null && ejq_osfile.compareTo(ejq_file)==0) try{
                                        byte[] b=null;
                                        if (ejq_type==0) {
                                            // the ej segment carries \xHH escapes, decoded here
                                            Pattern pattern = Pattern.compile("\\\\x");
                                            Pattern esctag = Pattern.compile("^([a-fA-F0-9]{2}).*");
                                            StringBuilder unesc = new StringBuilder();
                                            pattern
                                                    .splitAsStream(segment)
                                                    .forEach(x -> {
                                                        // Splitting on \x leaves each escape's two hex
                                                        // digits at the start of a piece. The first piece is
                                                        // plain text unless the segment itself starts with
                                                        // an escape, in which case that first piece is
                                                        // empty. "AB\x0Dcd" becomes AB, CR, cd.
                                                        if ((unesc.length() > 0 || segment.charAt(0) == '\\') && esctag.matcher(x).find()) {
                                                            unesc.append(Character.toString((char)Integer.parseInt(x.substring(0,2),16)));
                                                            unesc.append(x.substring(2));
                                                        }
                                                        else unesc.append(x);
                                                    });
                                            b = unesc.toString().getBytes(Charset.forName("CP1250"));
                                        }
                                        else b = Base64.getDecoder().decode(segment.replace("\\x3D", "="));
                                        if (b != null) {
                                            if (b.length != segmentlen)
                                                LOG.error(String.format("Segmentlen(%d) and decoded length(%d) not equal", segmentlen, b.length));
                                            LOG.debug("ejq_os.write(b, 0, segmentlen)");
                                            ejq_os.write(b, 0, segmentlen);
                                            LOG.debug("ejq_os.write(b, 0, segmentlen) finished");
                                            LOG.debug("ejq_os.flush()");
                                            ejq_os.flush();
                                            LOG.debug("ejq_os.flush() finished");
                                            ejq_offset += segmentlen;
                                        int filesize = Integer.parseInt(answ.getFields()[3]);
                                        // At end of file, a p7b walk in hole-check mode steps back
                                        // one more day. Otherwise EJQDayToCheck picks the next
                                        // day.
                                        if (ejq_offset>=filesize) {
                                            if (ejq_type==1 && ejq_p7bcheckhole && ejq_daynum[ejq_type]>1) {
                                                ejq_daynum[ejq_type]--;
                                                ejq_offset = 0;
                                            }
                                            else EJQDayToCheck();
                                        }
                                    }
                                    else LOG.error("Segment decoder is null !!");
                                }catch (IOException ioe) {
                                        // The offset is not advanced, so the same segment is
                                        // requested again. Closing the stream and clearing its
                                        // fields makes the next segment reopen the file.
                                        LOG.error(String.format("failed to write file (%s)", ejq_file.toString()));
                                        LOG.error(ioe);
                                        try {ejq_os.close();}
                                        catch (Exception e) {LOG.error(e);}
                                        ejq_os = null;
                                        ejq_osfile = null;
                                    }
                                    catch (NumberFormatException nfe) {
                                        LOG.error(String.format("failed to conver param to number (%s)", answ.getFields()[3]));
                                        LOG.error(nfe);
                                        ejq_offset = 0;
                                    }
                                    catch (Exception e) {LOG.error(e);}

                                }
                                else {
                                    if (ejq_type==1 && ejq_p7bcheckhole && ejq_daynum[ejq_type]>1) {
                                        ejq_daynum[ejq_type]--;
                                        ejq_offset = 0;
                                    }
                                    else EJQDayToCheck();
                                }
                                return;
                            }
                        // Code 4 restarts the current file from offset 0, deleting the local copy.
                        case 4:
                            ejq_offset = 0;
                            LOG.debug("ejq_file.delete()");
                            ejq_file.delete();
                            LOG.debug("ejq_file.delete() finished");
                            break;
                        // Code 0x7b means the device has no such file, so the day is skipped.
                        case 0x7b: /*file need not to be exists*/
                            LOG.info("XMRD failed with file not found. Skip xml file");
                            EJQDayToCheck();
                            break;
                        default:
                            ejq_pausetime = System.currentTimeMillis() + 10000L;
                    }
                }
                else ejq_pausetime = System.currentTimeMillis() + 10000L;
        }
    }

	// Synchronized because PrintProc on the worker turns maintenance on, the worker turns it off,
	// and request threads read it.
	private synchronized void setMaintenance(boolean on) {
		maintenance = on;
		LOG.info("Maintenance mode: "+(on?"ON":"OFF"));
	}

	private synchronized boolean getMaintenance() {
		return (maintenance);
	}

	// Worker loop. Each iteration yields to a pending delete, then takes or keeps a job. When idle
	// it scrolls the display; when a job's retry time has come it runs PrintProc. It then performs
	// one EJQuery step, copies at most one journal slice from ejqueue into the database, and
	// performs one maintenance step.
	@Override
	public void run() {
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy.MM.dd. HH:mm");
		QueueData requestitem = null;
		QueueData ejqueueitem = null;
		long recheck = 0;
		File ejfile = null;
		int fiscalday = 0;
		
		// Patterns over journal text: VAT group lines A to E ending in an amount, the daily
		// turnover line, the NAV check code line (five hex characters), the issue date and time
		// line, and the closure number line.
		Pattern ptnafa = Pattern.compile("^[A-E]-.+ (\\d+)$",Pattern.MULTILINE);
		Pattern ptnnapi = Pattern.compile("^NAPI FORGALOM.+ (\\d+)$",Pattern.MULTILINE);
		Pattern ptnnavcode	= Pattern.compile("^\\s*NAV Ellenőrző kód:([A-F\\d]{5})\\s*$",Pattern.MULTILINE);
		Pattern ptnkelte = Pattern.compile("^(20[2-4]\\d\\.\\d{2}\\.\\d{2}\\.) +(\\d{2}:\\d{2})$",Pattern.MULTILINE);
		Pattern ptnZarasSorszama = Pattern.compile("^ZÁRÁS SORSZÁMA:.+ (\\d+)$",Pattern.MULTILINE);
		
		boolean maintenance_inprogress = false;
		// EJQuery waits backgroundEjQueryDelaySec after start. waitBeforeEjQueryRun is set to 0
		// when a job ends, which lifts the wait at once.
		long waitBeforeEjQueryRun = System.currentTimeMillis() + backgroundEjQueryDelaySec * 1000;
		// The worker holds queue_delete_ready for its whole run and releases it only while it
		// yields to another thread that holds queue_delete, and when the run ends.
		queue_delete_ready.lock();
		while(needRun()) {
			try {
				// A failed tryLock means a delete is in progress. The worker drops its current
				// job, voids any open document, and waits on queue_delete with queue_delete_ready
				// released, then takes queue_delete_ready back.
				if (!queue_delete.tryLock(10, TimeUnit.MILLISECONDS)) {
					LOG.debug("Stop item processing");
					requestitem = null;
					setReceiptRunning(false);
					waitBeforeEjQueryRun = 0;
					drv.SendFiscalCommand("RV");
					queue_delete_ready.unlock();
					queue_delete.lock();
					LOG.debug("Ready to serve new requests");
					queue_delete.unlock();
					queue_delete_ready.lock();
				} else {
					queue_delete.unlock();
				}

				// A job being retried stays in requestitem. Otherwise the poll waits up to
				// SleepTime ms, and an empty result means idle time, used for display scrolling.
				if (requestitem == null && (requestitem = requestqueue.poll(SleepTime, TimeUnit.MILLISECONDS)) == null) {
					// Szöveges kijelző frissítése
					DisplayLock.lock();
					try {
						// The display shows the first 18 characters and then rotates left by one.
						// "HELLO" plus 18 spaces becomes "ELLO", 18 spaces and "H".
						if (this.lastcheck != 0 && System.currentTimeMillis() > this.lastcheck + this.CheckTime) {
							this.lastcheck = System.currentTimeMillis();
							drv.SendFiscalCommand("DSP;1;1;" + this.DisplayContent.substring(0, 18) + ";1");
							this.DisplayContent = this.DisplayContent.substring(1) + this.DisplayContent.substring(0, 1);
						}
					} finally {
						DisplayLock.unlock();
					}
	
				} else if (recheck < System.currentTimeMillis()) {
					setReceiptRunning(true);
					try {
						// Read before PrintProc changes ejoffs_end. It tells whether this pass was
						// the follow-up to a 111 answer.
						final boolean waitprinting = requestitem.ejoffs_end == -1;
						
						AdeleBatchResult abr;
						if ((abr = PrintProc(requestitem)) != null) {
							if (!requestitem.queued) {
								responsequeue.put(abr);
								LOG.debug("Answer queued");
							} else {
								LOG.debug("Answer not sent directly because of queued request");
							}
							// A finished job goes to ejqueue when a journal folder is configured,
							// and the next job is taken at once without waiting.
							if (requestitem.ejoffs_end != -1) {
								LOG.debug("Document printed: " + requestitem.printingid);
								if (!ejq_downloadpath[0].isEmpty())
									ejqueue.add(requestitem);
								requestitem = requestqueue.poll();
							} else {
								// With ejoffs_end -1, a voided job moves on, while a 111 job stays
								// and is sent through PrintProc again on the next iteration.
								if (abr.isPbcFailed()) {
									LOG.debug("Pbc failed with unrecoverable error");
									requestitem = requestqueue.poll();
								} else {
									LOG.debug("Printer sent an RC111 answer, waiting for printer to process document");
								}
							}
						} else {
							// A null result on a 111 follow-up means the job finished, or that the
							// device is not ready yet, which is retried in 500 ms. On a first pass
							// the waiting caller gets an empty result, and the job is marked
							// queued so it is not answered twice, then retried.
							if (waitprinting) {
								if (requestitem.ejoffs_end != -1) {
									LOG.debug("Printer processed document: " + requestitem.printingid);
									if (!ejq_downloadpath[0].isEmpty())
										ejqueue.add(requestitem);
									requestitem = requestqueue.poll();
								} else {
									recheck = System.currentTimeMillis() + 500;
								}
							} else {
								if (!requestitem.queued) {
									responsequeue.put(new AdeleBatchResult(null, null));
									requestitem.queued = true;
									LOG.debug("Document queued status set because of printing error");
								}
								recheck = System.currentTimeMillis() + 500;
							}
						}
					} finally {
						// With no job left, the running flag clears, EJQuery may run at once and
						// restarts from the current day, and the rest of this iteration is
						// skipped.
						if (requestitem == null) {
							setReceiptRunning(false);
							waitBeforeEjQueryRun = 0;
							EJQueryDownloadLast();
							continue;
						}
					}
				} else {
					TimeUnit.MILLISECONDS.sleep(50);
				}
				if (waitBeforeEjQueryRun == 0 || System.currentTimeMillis() > waitBeforeEjQueryRun)
					EJQuery();
	
				// The head of ejqueue is handled only when its offsets are valid and the
				// downloaded journal file has reached its end offset. Otherwise it waits for
				// EJQuery to fetch more. The file is looked up again only when the fiscal day
				// changes.
				if (!ejq_downloadpath[0].isEmpty() && (ejqueueitem = ejqueue.peek()) != null && ejop_available && ejqueueitem.ejoffs_end > 0 && ejqueueitem.ejoffs_end > ejqueueitem.ejoffs_start && ejqueueitem.fiscalday > 0) {
					if (fiscalday != ejqueueitem.fiscalday)
						ejfile = getEJFilePath(ejqueueitem.fiscalday).toFile();
					fiscalday = ejqueueitem.fiscalday;
					if (ejfile != null && ejfile.length() >= ejqueueitem.ejoffs_end) {
						try {
							FileInputStream finp = new FileInputStream(ejfile);
							try {
								finp.getChannel().position(ejqueueitem.ejoffs_start);
								int len = ejqueueitem.ejoffs_end - ejqueueitem.ejoffs_start;
								byte buf[] = new byte[len];
								if (finp.read(buf, 0, len) == len) {
									// The bytes from ejoffs_start to ejoffs_end are decoded as
									// CP1250, with tabs widened to eight spaces.
									String ej = new String(buf, Charset.forName("CP1250")).replace("\t", "        ");
									// A closure slice is cut to start on the line after the fiscal
									// id that follows the last report-interruption marker, and to
									// end before the fiscal id line that opens the signature
									// block.
									if ("CloseFiscalDay".equals(ejqueueitem.doctype)) {
										try {
											int pos = ej.lastIndexOf("** JELENTÉS-MEGSZAKÍTÁS **");
											if (pos > -1) {
												pos = ej.indexOf(AdeleRegisters.registers.getFiscalId(), pos);
												if (pos > -1) {
													pos = ej.indexOf("\n", pos + AdeleRegisters.registers.getFiscalId().length());
													if (pos > -1 && pos + 1 < ej.length())
														ej = ej.substring(pos+1);
												}
											}
										} catch (Exception e) {
											
										}
										int pos = ej.indexOf(AdeleRegisters.registers.getFiscalId() + "\r-----BEGIN SHA1 SIGNATURE-----\r");
										if (pos > -1)
											ej = ej.substring(0, pos);
									}
									sql.setDocumentEj(ejqueueitem.dbid, ej);
									// A closure with five VAT lines and a daily turnover line gets
									// its totals stored. Its closure number becomes the document
									// id, so 41 gives "Z/0041". An AVAM dump is then requested.
									if ("CloseFiscalDay".equals(ejqueueitem.doctype)) {
										double afa[] = { 0, 0, 0, 0, 0 };
										Matcher matcher = ptnafa.matcher(ej);
										int found;
										for (found = 0; found < 5; found++) {
											if (!matcher.find())
												break;
											afa[found] = Double.parseDouble(matcher.group(1).replace(",", "."));
										}
										if (found == 5) {
											matcher = ptnnapi.matcher(ej);
											if (matcher.find()) {
												sql.setDocumentValues(ejqueueitem.dbid, Double.parseDouble(matcher.group(1).replace(",", ".")), afa);
											}
										}
										
										try {
											matcher = ptnZarasSorszama.matcher(ej);
											if (matcher.find()) {
												ejqueueitem.documentid = String.format("Z/%04d",Integer.parseInt(matcher.group(1)));
												sql.setDocumentFinished(ejqueueitem.dbid, ejqueueitem.documentid, null, false);
											}
										} catch (Exception e) {
											LOG.error("Failed to parse closure number from ej fragment");
										}
										
										avam_dump_needed = true;
									}
									// The last matching date and time line in the slice is stored
									// as the issue date.
									Date kelte = null;
									try {
										Matcher matcher = ptnkelte.matcher(ej);
										if (matcher.find()) {
											do {
												if (matcher.groupCount() == 2) {
													kelte = datetimeformat.parse(String.format("%s %s", matcher.group(1), matcher.group(2)));
												}
											} while (matcher.find());
										}
										if (kelte != null) {
											sql.setDocumentIssueDate(ejqueueitem.dbid, kelte);
										}
									} catch (Exception e) {
										kelte = null;
										LOG.error("Failed to parse ej fragment for datetime", e);
									}
									
									Matcher matcher = ptnnavcode.matcher(ej);
									if (matcher.find()) {
										sql.setDocumentNavCode(ejqueueitem.dbid, matcher.group(1));
									}
									
									// The receipt is handed to the upload service and only then
									// removed from ejqueue. A short read or an exception leaves it
									// at the head, to be tried again next iteration.
									rfinderservice.AddReceipt(AdeleRegisters.registers.getFiscalId(), ejqueueitem.dbid);

									ejqueue.poll();
								}
							} finally {
								finp.close();
							}
						} catch (IOException e) {
							LOG.error("Failed to open ej file: " + (ejfile != null ? ejfile.getAbsolutePath() : "null"));
							LOG.error(e);						
						} catch (Exception ex) {
							LOG.error(ex);
						}
					}
				}
				// One dbCleanUp call runs per iteration, and true means more work remains. When it
				// returns false, the display shows completion and maintenance ends, which lets
				// requests through again.
				if (getMaintenance()) {
					if (!maintenance_inprogress) {
						LOG.info("Maintenance start");
						WriteCustomerDisplay("Karbantartás           folyamatban...");
					}
					if (!(maintenance_inprogress = sql.dbCleanUp())) {
						WriteCustomerDisplay("Karbantartás           befejezve...");
						setMaintenance(false);
						LOG.info("Maintenance end");
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Released when the loop ends, so a later delete request is not left waiting on it.
		queue_delete_ready.unlock();
	}

	// Closes the day only when ?ST reports the device online with an opened day, going through
	// CloseFiscalDay with its usual checks.
	@Scheduled(cron="${AutoClosureAt:00 00 01 * * *}")
	public void AutoCloure() {
		if(!AutoClosureAt.isEmpty()) {
			LOG.info("AutoClosue time arraived");
			CHDUStatus status=new CHDUStatus(SendFiscalCommand("?ST"));
			if(status.Online && status.OpenedDay) {
				LOG.info("Sending clousure reguest");
				CloseFiscalDay();
			} else {
				LOG.info("Prerequisites not met, AutoClouse cannot work");
			}
		}
	}

    // The SOAP thread-pool input exposed to other classes.
    public int getSoapmaxconnection() {
		return soapmaxconnection;
	}

    public boolean isJournalCommandsEnabledInDirectCommand() {
		return journalCommandsEnabledInDirectCommand;
	}

    public CegjelzoCheckVatService getCegjelzoCheckVatService() {
		return cegjelzoCheckVatService;
	}

	// Returns the array itself, so callers see later updates from GetAdeleInfo, and a change made
	// by a caller is visible here too.
	public String[] getVatlabel() {
		return vatlabel;
	}

	// Read by the command builders above to decide whether to append a contractor field.
	public boolean isDualContractor() {
		return DualContractor;
	}

	// Lets other classes skip their own logging while the device is unreachable.
	public boolean isLog_supressed() {
		return log_supressed;
	}

	public PrinterRawStatus getPrinterdetailedstatus() {
		return printerdetailedstatus;
	}

	public String getDefaultNonFiscalDocumentName() {
		return DefaultNonFiscalDocumentName;
	}

	// Vevő adatai, aláírás rész nyomtatásának tiltása
	public boolean isDisablePayToCustomerAndSignatureParts() {
		return DisablePayToCustomerAndSignatureParts;
	}

	// Aláírás részhez kiskereskedői megnevezés
	public boolean isAddManagerToSignatureParts() {
		return AddManagerToSignatureParts;
	}

	public boolean isAddCustomerDataIfMissing() {
		return AddCustomerDataIfMissing;
	}	

	public boolean isAutoDiscountOnAmountIssue() {
        return AutoDiscountOnAmountIssue;
    }

	public String getLoyaltyCardLabel() {
        return LoyaltyCardLabel;
    }

	public boolean isCors_Enabled() {
        return Cors_Enabled;
    }

	public boolean isHttps_Enabled() {
        return Https_Enabled;
    }

	public boolean isConvertEmptiesOnReceipt() {
        return ConvertEmptiesOnReceipt;
    }

	// Already clamped to 50 ms or more by Init when a negative value was configured.
	public int getDrawerOpenDelay() {
        return DrawerOpenDelay;
    }
}
