package hu.evdalin.adelehu.aee;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.receiptfinder.UploadClientService;
import hu.evdalin.adelehu.service.CegjelzoCheckVatService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

//
// Adele Main system
//
@Component
@Configuration
@PropertySources({
@PropertySource(value="file:./config/aeefwupd.properties",ignoreResourceNotFound = true),
@PropertySource(value="file:./config/chdu.properties",ignoreResourceNotFound = true),
@PropertySource(value="file:./config/key.properties",ignoreResourceNotFound = true),
@PropertySource(value="file:${Config.FilePath:./config/chdu.properties}",ignoreResourceNotFound = true),
@PropertySource(value="file:${Key.FilePath:./config/key.properties}",ignoreResourceNotFound = true)
})
public class adeledrv implements Runnable {
	
    @Value("${Soap.MaxConnection:2}")
	private int soapmaxconnection;		// SOAP kapcsolatok maximális száma
    @Value("${DirectCommand.JournalCommands:false}")
	private boolean journalCommandsEnabledInDirectCommand;		// Elektrinikus napló lekérdezési parancsok engedélyezése a direkt parancsok között
	public static adeledrv drv = null;
	private static final Logger LOG = LogManager.getLogger(adeledrv.class);
	public SQL sql;
	private CegjelzoCheckVatService cegjelzoCheckVatService;
	
	private String DisplayContent = "";
	private Lock DisplayLock =  new ReentrantLock();
	
	long lastcheck = 0;
	
	LinkedBlockingQueue<QueueData> requestqueue = null;
	SynchronousQueue<AdeleBatchResult> responsequeue = null;
	Queue<QueueData> ejqueue = null;
	int CheckTime = 0;
	int SleepTime = 0;
	private boolean maintenance = false;
	ReentrantLock queue_delete = null;
	ReentrantLock queue_delete_ready = null;
	String ejq_downloadpath[] = {"","","",""};
	boolean avam_dump_needed = false;
	boolean ejop_available = true;
	private String vatlabel[] = {"","","","",""};

    @Value("${DualContractor:false}")
    private boolean DualContractor;
	
	private boolean log_supressed = false;
	private PrinterRawStatus printerdetailedstatus = null;


    @Value("${DefaultNonFiscalDocumentName:}")
	private String DefaultNonFiscalDocumentName;
     // Vevő adatai, aláírás rész nyomtatásának tiltása
    @Value("${DisablePayToCustomerAndSignatureParts:false}")
	private boolean DisablePayToCustomerAndSignatureParts;
    // Aláírás részhez kiskereskedői megnevezés
    @Value("${AddManagerToSignatureParts:false}")
	private boolean AddManagerToSignatureParts;
    // Ha nincs megadva vevő adat, akkor kiskereskedői  hozzáadás
    @Value("${AddCustomerDataIfMissing:false}")
    private boolean AddCustomerDataIfMissing;
    // Belépési összeghiba kezelése
    @Value("${AutoDiscountOnAmountIssue:false}")
    private boolean AutoDiscountOnAmountIssue;
    // Vásárlói kedvezmény kedvezmény sor prefixe
    @Value("${LoyaltyCardLabel:}")
	private String LoyaltyCardLabel;
    // CORS engedélyezése
    @Value("${Cors.Enabled:false}")
    private boolean Cors_Enabled;
    
    @Value("${Https.Enabled:false}")
    private boolean Https_Enabled;
    

    @Value("${ConvertEmptiesOnReceipt:false}")
    private boolean ConvertEmptiesOnReceipt;
    
    // Pénzfiók automatikus kinyitási idő fix késleltetése.
    @Value("${DrawerOpenDelay:50}")
    private int DrawerOpenDelay;
       

    @Autowired
    UploadClientService rfinderservice;
    
    @Value("${EjQueryDelaySec:120}")
    private long backgroundEjQueryDelaySec=0;

    
  // Automatikus lezárás kezdete paraméter
    @Value("${AutoClosureAt:}")
    private String AutoClosureAt;

	// Synchronized because the maintenance flag is set from other threads and read by the worker
	// loop.
	private synchronized void setMaintenance(boolean on) {
		maintenance = on;
		LOG.info("Maintenance mode: "+(on?"ON":"OFF"));
	}
	private synchronized boolean getMaintenance() {
		return (maintenance);
	}
	
	@Override
	public void run() {
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy.MM.dd. HH:mm");
		QueueData requestitem = null;
		QueueData ejqueueitem = null;
		long recheck = 0;
		File ejfile = null;
		int fiscalday = 0;
		
		Pattern ptnafa = Pattern.compile("^[A-E]-.+ (\\d+)$",Pattern.MULTILINE);
		Pattern ptnnapi = Pattern.compile("^NAPI FORGALOM.+ (\\d+)$",Pattern.MULTILINE);
		Pattern ptnnavcode	= Pattern.compile("^\\s*NAV Ellenőrző kód:([A-F\\d]{5})\\s*$",Pattern.MULTILINE);
		Pattern ptnkelte = Pattern.compile("^(20[2..4]\\d\\.\\d{2}\\.\\d{2}\\.) +(\\d{2}:\\d{2})$",Pattern.MULTILINE);
		Pattern ptnZarasSorszama = Pattern.compile("^ZÁRÁS SORSZÁMA:.+ (\\d+)$",Pattern.MULTILINE);
		
		boolean maintenance_inprogress = false;
		long waitBeforeEjQueryRun = System.currentTimeMillis() + backgroundEjQueryDelaySec * 1000;
		// The worker holds queue_delete_ready for its whole run and releases it only while it
		// yields to another thread that holds queue_delete.
		queue_delete_ready.lock();
		while(needRun()) {
			try {
				// tryLock fails only while another thread holds queue_delete; the 10 ms bound
				// keeps an uncontended pass from stalling.
				if (!queue_delete.tryLock(10, TimeUnit.MILLISECONDS)) {
					LOG.debug("Stop item processing");
					// The current request is dropped, "RV" is sent to the printer, and the worker
					// then blocks on queue_delete until the other holder releases it, before
					// taking queue_delete_ready back.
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

				// A new request is taken only when none is pending; a pending one is retried on
				// later passes. SleepTime is the idle wait in milliseconds.
				if (requestitem == null && (requestitem = requestqueue.poll(SleepTime, TimeUnit.MILLISECONDS)) == null) {
					// Szöveges kijelző frissítése
					DisplayLock.lock();
					try {
						// No refresh happens while lastcheck is 0. DisplayContent must hold at
						// least 18 characters here, or substring throws.
						if (this.lastcheck != 0 && System.currentTimeMillis() > this.lastcheck + this.CheckTime) {
							this.lastcheck = System.currentTimeMillis();
							drv.SendFiscalCommand("DSP;1;1;" + this.DisplayContent.substring(0, 18) + ";1");
							// Rotates the text left by one character per refresh, so "ABCDE"
							// becomes "BCDEA" and the display scrolls.
							this.DisplayContent = this.DisplayContent.substring(1) + this.DisplayContent.substring(0, 1);
						}
					} finally {
						DisplayLock.unlock();
					}
	
				} else if (recheck < System.currentTimeMillis()) {
					setReceiptRunning(true);
					try {
						// Captured before PrintProc, which can fill in ejoffs_end. -1 means the
						// printer has not yet reported where the document ends in the journal.
						final boolean waitprinting = requestitem.ejoffs_end == -1;
						
						AdeleBatchResult abr;
						if ((abr = PrintProc(requestitem)) != null) {
							// responsequeue is a SynchronousQueue, so put blocks until the caller
							// takes the answer. A request already marked queued got its empty
							// answer below, so it gets no second one.
							if (!requestitem.queued) {
								responsequeue.put(abr);
								LOG.debug("Answer queued");
							} else {
								LOG.debug("Answer not sent directly because of queued request");
							}
							if (requestitem.ejoffs_end != -1) {
								LOG.debug("Document printed: " + requestitem.printingid);
								if (!ejq_downloadpath[0].isEmpty())
									ejqueue.add(requestitem);
								requestitem = requestqueue.poll();
							} else {
								if (abr.isPbcFailed()) {
									LOG.debug("Pbc failed with unrecoverable error");
									requestitem = requestqueue.poll();
								} else {
									LOG.debug("Printer sent an RC111 answer, waiting for printer to process document");
								}
							}
						} else {
							if (waitprinting) {
								if (requestitem.ejoffs_end != -1) {
									LOG.debug("Printer processed document: " + requestitem.printingid);
									ejqueue.add(requestitem);
									requestitem = requestqueue.poll();
								} else {
									// Polls the printer again in 500 ms. Until then the pass only
									// sleeps 50 ms.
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
						// When the queue is drained, the journal query is let run at once. The
						// continue also discards any exception thrown in the try block.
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
				// The first journal query waits backgroundEjQueryDelaySec after start, 120 s by
				// default, which is 120000 ms. Once the queue has drained, it runs on every pass.
				if (waitBeforeEjQueryRun == 0 || System.currentTimeMillis() > waitBeforeEjQueryRun)
					EJQuery();
	
				// Only peeks. The item leaves ejqueue only after its journal text is fully read
				// and stored, so a short file or a failed read retries it on a later pass.
				if (!ejq_downloadpath[0].isEmpty() && (ejqueueitem = ejqueue.peek()) != null && ejop_available && ejqueueitem.ejoffs_end > 0 && ejqueueitem.ejoffs_end > ejqueueitem.ejoffs_start && ejqueueitem.fiscalday > 0) {
					// The journal file path is looked up once per fiscal day and reused while
					// items share that day.
					if (fiscalday != ejqueueitem.fiscalday)
						ejfile = getEJFilePath(ejqueueitem.fiscalday).toFile();
					fiscalday = ejqueueitem.fiscalday;
					// Waits until the journal file has grown past the document's end offset.
					if (ejfile != null && ejfile.length() >= ejqueueitem.ejoffs_end) {
						try {
							FileInputStream finp = new FileInputStream(ejfile);
							try {
								finp.getChannel().position(ejqueueitem.ejoffs_start);
								int len = ejqueueitem.ejoffs_end - ejqueueitem.ejoffs_start;
								byte buf[] = new byte[len];
								if (finp.read(buf, 0, len) == len) {
									// The journal is CP1250 text. Tabs are expanded to eight
									// spaces.
									String ej = new String(buf, Charset.forName("CP1250")).replace("\t", "        ");
									if (ejqueueitem.doctype == "CloseFiscalDay") {
										try {
											// Keeps only the text after the line with the fiscal
											// id that follows the last report-interruption marker,
											// so an interrupted earlier attempt is dropped.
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
										// Cuts off the signature block that starts right after the
										// fiscal id.
										int pos = ej.indexOf(AdeleRegisters.registers.getFiscalId() + "\r-----BEGIN SHA1 SIGNATURE-----\r");
										if (pos > -1)
											ej = ej.substring(0, pos);
									}
									sql.setDocumentEj(ejqueueitem.dbid, ej);
									if (ejqueueitem.doctype == "CloseFiscalDay") {
										double afa[] = { 0, 0, 0, 0, 0 };
										Matcher matcher = ptnafa.matcher(ej);
										int found;
										// Expects the five VAT lines A to E in order. Comma
										// decimals are converted, so "1234,50" becomes 1234.5.
										for (found = 0; found < 5; found++) {
											if (!matcher.find())
												break;
											afa[found] = Double.parseDouble(matcher.group(1).replace(",", "."));
										}
										// Totals are stored only when all five VAT amounts and the
										// daily turnover line are found.
										if (found == 5) {
											matcher = ptnnapi.matcher(ej);
											if (matcher.find()) {
												sql.setDocumentValues(ejqueueitem.dbid, Double.parseDouble(matcher.group(1).replace(",", ".")), afa);
											}
										}
										
										try {
											matcher = ptnZarasSorszama.matcher(ej);
											if (matcher.find()) {
												// Zero-pads the closure number, so 7 becomes
												// "Z/0007".
												ejqueueitem.documentid = String.format("Z/%04d",Integer.parseInt(matcher.group(1)));
												sql.setDocumentFinished(ejqueueitem.dbid, ejqueueitem.documentid, null, false);
											}
										} catch (Exception e) {
											LOG.error("Failed to parse closure number from ej fragment");
										}
										
										avam_dump_needed = true;
									}
									Date kelte = null;
									try {
										Matcher matcher = ptnkelte.matcher(ej);
										if (matcher.find()) {
											// When several date lines are present, the last one
											// wins.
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
				if (getMaintenance()) {
					if (!maintenance_inprogress) {
						LOG.info("Maintenance start");
						WriteCustomerDisplay("Karbantartás           folyamatban...");
					}
					// dbCleanUp is called on every pass while it returns true. The first false
					// ends maintenance mode.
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
	}


	// The default schedule fires daily at 01:00, but nothing happens unless AutoClosureAt is set,
	// because that property's own default is empty.
	@Scheduled(cron="${AutoClosureAt:00 00 01 * * *}")
	public void AutoCloure() {
		if(!AutoClosureAt.isEmpty()) {
			LOG.info("AutoClosue time arraived");
			CHDUStatus status=new CHDUStatus(SendFiscalCommand("?ST"));
			// Closes the day only when the printer is online and a fiscal day is open.
			if(status.Online && status.OpenedDay) {
				LOG.info("Sending clousure reguest");
				CloseFiscalDay();
			} else {
				LOG.info("Prerequisites not met, AutoClouse cannot work");
			}
		}
	}

    public int getSoapmaxconnection() {
		return soapmaxconnection;
	}
    public boolean isJournalCommandsEnabledInDirectCommand() {
		return journalCommandsEnabledInDirectCommand;
	}
    public CegjelzoCheckVatService getCegjelzoCheckVatService() {
		return cegjelzoCheckVatService;
	}
    
   
	public String[] getVatlabel() {
		return vatlabel;
	}
	
	public boolean isDualContractor() {
		return DualContractor;
	}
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
	public int getDrawerOpenDelay() {
        return DrawerOpenDelay;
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
		/**
		 * -1 marks a document the printer has accepted but not yet finished. A usable range needs
		 * ejoffs_end greater than ejoffs_start.
		 */
		int ejoffs_end = 0;
		int value_mult = 1;
		double rt = 0;
		double[] afa = {0,0,0,0,0};
		Date opened;
		Date closed;
		boolean addtorms = false;
		int contractor = 0;
		DrawerOpenPosition draweropen = DrawerOpenPosition.NOWHERE;
	}
	public enum DrawerOpenPosition {
		BEFORE,AFTER,NOWHERE
	}

}
