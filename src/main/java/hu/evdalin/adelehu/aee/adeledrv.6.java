package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.db.SQLDocumentItemsSummary;
import hu.evdalin.adelehu.db.SqlClosure;
import hu.evdalin.adelehu.eft.EFTPaymentType;
import hu.evdalin.adelehu.service.AdeleError;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelehu.service.PrinterStatusDetailsAnswer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

@Component
@Configuration
@PropertySources({
	// Every file is optional. When a key appears in more than one source, the later
	// @PropertySource wins, so the Config.FilePath and Key.FilePath files override the fixed ones.
	@PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true),
	@PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true),
	@PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true),
    @PropertySource(value="file:${Config.FilePath:./config/chdu.properties}",ignoreResourceNotFound=true),
    @PropertySource(value="file:${Key.FilePath:./config/key.properties}",ignoreResourceNotFound=true)
})
public class adeledrv implements Runnable {

    // Most methods call through this static reference rather than this, so it must be assigned
    // before they run.
    public static adeledrv drv = null; 

    private static final Logger LOG = LogManager.getLogger(adeledrv.class);

    // Groups: 1 type letters, 2 optional lone A or B not followed by a digit, 3 optional A/Y/Z
    // plus eight digits, 4 four-digit fiscal day, 5 optional five-digit serial. groupCount() is 5,
    // so "groupCount()-1" and "groupCount()" below mean groups 4 and 5. find() is unanchored, so a
    // match may start mid-string.
    private static final Pattern receiptnopattern = Pattern.compile( "([A-Z]+)/?([AB](?!\\d))?/?([AYZ]\\d{8})?/?(\\d{4})/?(\\d{5})?");
    private static final Pattern fiscaldayindocno = Pattern.compile( "(\\d{4})/\\d{5}$");

    public  SQL                                 sql;
    private static final SimpleDateFormat csv_export_dt_format   = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss");

    LinkedBlockingQueue<QueueData>              requestqueue = null;
    Queue<QueueData>                            ejqueue      = null;
    
    // PrinterReInit refuses to run while this is still "-1", so TMO must come from configuration.
    String TMO      = "-1"; // "-1" means not set

    private boolean docanswer_invoiceid = false;

    ReentrantLock queue_delete      = null;
    ReentrantLock queue_delete_ready = null;

    private boolean popt_set = false;
    
    private PrinterRawStatus printerdetailedstatus = null; 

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
            // Reduction happens only when group 5 is present. For example
            // "SZ/A12345678/0012/00034" becomes "0012/00034", while "SZ/A12345678/0012" is sent
            // unchanged.
            if((tip.equals("SZ") || tip.equals("NY") || tip.equals("FSZ")) && m.group(m.groupCount()) != null) { // reduce to fiscal day and serial number
               if(tip.equals("FSZ")) {
                   // the FSZ number is resolved through the matching SZ document
                   SQLDocument sqldoc;
                   // The lookup key is "%#" followed by the number with every "FSZ" turned into
                   // "SZ". If no SZ document is found or its id does not match, docno stays the
                   // full FSZ number.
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
                // A copy from a fiscal day beyond the printer's current day is refused before
                // anything is sent. Any exception in this check is swallowed and the copy is still
                // attempted.
                if(Integer.parseInt(m.group(1)) > AdeleRegisters.registers.getDayNumber()) { // fiscal day greater than current => error
                    return new AdeleError(ErrorType.errEkasaPrintFailed, "Receipt copy printing failed!", 133);
                }
            }
            catch(Exception ex1) { }
        }
        
        PaperCutEnable(true);
        // Paper cut is enabled before the copy, whereas PrinterReInit disables it.
        ans = drv.SendFiscalCommand("CPY;" + docno);
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, "Receipt copy printing success!", 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPrintFailed, "Receipt copy printing failed!", ans.getReturnCode());
        }
    }

    public AdeleError EndOfAEEOperation(String Date, String Technician) {
        LOG.info("End of AEE operataion");
        // The same display text is shown before both STB and STF, and its result is ignored.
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
        // A successful RES;3 is reported as 208, not 0. Registers are reloaded only in that case.
        if(ans.getReturnCode() == 208) {
            LOG.info("Reload registerts");
            LoadRegisters();
            return new AdeleError(ErrorType.errOK, "Fiscal printer restart success!", 0);
        } else {
            return new AdeleError(ErrorType.errEkasaRestartFailed, "Fiscal printer restart failed!", ans.getReturnCode());
        }
    }

    public AdeleError PrinterReInit() {
        LOG.info("Printer reinit");

        if(TMO.equals("-1")) {
            LOG.error("TMO not set in chdu.properties file");
            return new AdeleError(ErrorType.errTMOPropertyNotSet, null, 0);
        }
        // Order matters: poll, disable paper cut, send POPT, then TMO. POPT's result is ignored
        // and popt_set is set regardless, so only the TMO code decides the returned status.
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
            // Needs at least three answer fields, and printerdetailedstatus must already be
            // assigned because it starts null.
            answer.PrinterStatus = ans.getFields()[2];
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
        // The contractor is appended only in dual mode, where CheckContractor has already ensured
        // it is non-null. For example, day 12 gives "LIST;1;12;2", or "LIST;1;12" in single mode.
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand(String.format("LIST;1;%d%s",FiscalDay, drv.isDualContractor() ? ";" + Contractor.toString() : ""));
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, null, 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPrintFailed, null, ans.getReturnCode());
        }
    }

    // Returns null when the contractor is acceptable. Only in dual-contractor mode must it be
    // non-null and 1 or 2; otherwise any value, including null, passes.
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
        // In single-contractor mode the third field is empty, so the command ends with a trailing
        // ";".
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand(String.format("ZL;%s;%s;%s",formatter.format(Start),
                                                                                formatter.format(End),
                                                                                drv.isDualContractor() ? Contractor.toString() : ""));
        if(ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, null, 0);
        } else {
            return new AdeleError(ErrorType.errEkasaPrintFailed, null, ans.getReturnCode());
        }
    }

    public DocumentAnswer PrintMonthlyServiceCargeReport(int year, int month) {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }
        ArrayList<SQLDocumentItemsSummary> sclist = sql.getDocItemsMontlyList(year, month, ItemTypes.ServiceCharge.ordinal());
        if(sclist != null) {
            // Each generated receipt is printed in turn, and answer is replaced by every PrintDoc
            // call, so the result of the last print is returned. Month 5 is formatted as "05".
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
        // Start and End are passed to the printer as given, without any check.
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

    public DocumentAnswer PayEft(EFTPaymentType eftpaymenttype, Double amount, String payid) {
        DocumentAnswer answer = new DocumentAnswer();

        return answer;
    }

    // Callers return answer unchanged when this yields true. As shown it yields false, so callers
    // always continue.
    private boolean CheckMaintenanceMode(DocumentAnswer answer) {
        return false;
    }

    public DocumentAnswer GetDocumentInfo(String PrintingId, int RequestVersion) {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }
        SQLDocument doc = new SQLDocument();
        if((doc = sql.getDocumentByPrintingId(PrintingId)) != null) {
            answer.Error = new AdeleError(ErrorType.errOK, null, 0);
            answer.DocumentID = doc.DocumentId;
            // InvoiceID is filled only when docanswer_invoiceid is set, which defaults to false.
            if(docanswer_invoiceid)
                answer.InvoiceID = doc.InvoiceId;
            answer.Ej            = doc.Ej;
            answer.PrintingFinished = doc.Finished_At != null;
            answer.PrintingId = doc.PrintingId;
            answer.ProcessDate = doc.Finished_At;
            answer.Queued = doc.Queued;
            // Printed and CancelledInDocument are filled only for RequestVersion 2 and above.
            // Printed requires the document to be finished and not canceled.
            if(RequestVersion > 1) {
                answer.Printed          = answer.PrintingFinished && (doc.Canceled == false);
                answer.CancelledInDocument = doc.canceledindoc;
            }
        } else {
            answer.Error = new AdeleError(ErrorType.errPrintingIdNotFound, null, 0);
        }
        return answer;
    }

    public DocumentAnswer DeletePendingDocuments() {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }

        LOG.debug("Initate delete pending docs");

        // The locks are taken in the order queue_delete, then queue_delete_ready, and released in
        // reverse. Any other code that holds both must use the same order, or the two can
        // deadlock. Both locks start null and must be created before this runs.
        queue_delete.lock();
        queue_delete_ready.lock();
        try {
            // Pending documents are marked deleted in the db first. The in-memory queues are
            // cleared and RV is sent only if that succeeds, and the RV result is ignored.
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

    public DocumentAnswer GetDailyDocuments(int fiscalday) {
        DocumentAnswer answer = new DocumentAnswer();
        if(CheckMaintenanceMode(answer)) {
            return answer;
        }
        // Valid days run from 1 to the printer's current day number inclusive.
        if((fiscalday <= 0)  || (fiscalday > AdeleRegisters.registers.getDayNumber())) {
            answer.Error = new AdeleError(ErrorType.errInvalidFiscalDay, null, 0);
        } else {
            List<SQLDocument> docs = sql.getDailyDocuments(fiscalday);
            if(docs != null) {
                String strFiscalday = Integer.toString(fiscalday);
                // With fiscal id F and day 7 the file is "export/DailyDocs_F_0007.csv", relative
                // to the working directory. An existing file is overwritten.
                String path = String.format("export/DailyDocs_%s_%04d.csv", AdeleRegisters.registers.getFiscalId(), fiscalday);
                try {
                    File file = new File(path);
                    file.getParentFile().mkdirs();
                    PrintWriter writer = new PrintWriter(file);
                    writer.println( String.format("\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\"",
                            "Created_At", "FiscalDay", "PrintingId", "DocumentId", "Type", "Canceled", "Sum", "VAT A", "VAT B", "VAT C", "VAT D", "VAT E"));
                    for(SQLDocument doc : docs) {
                        // Every field is quoted and separated by ", ". A document is marked "I" if
                        // it was canceled by either flag, otherwise "N". Amounts use two decimals
                        // in the default locale, and Vat must hold at least five entries.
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

    // Brings the db closures for the current fiscal id in line with the printer. Returns the
    // printer's latest closure number, or null on any failure, including parse exceptions.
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

            // Only counts are compared. If the db holds more closures than the printer reports,
            // all closures for this fiscal id are deleted and rebuilt from day 1. With equal
            // counts nothing is checked, even if the day numbers differ.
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

                // Every day from 1 to lastClosure that is missing is fetched and inserted one at a
                // time. A failure stops the loop, and days inserted earlier stay in the db.
                for(int fisday = 1; fisday <= lastClosure; fisday++) {
                    if(!closureInDb.contains(fisday)) {
                        LOG.info("Get closure: " + fisday);
                        ans = SendFiscalCommand("?ZL;" + fisday);
                        // A ?ZL answer needs at least 12 fields. Field 2 is a dotted date, which
                        // is turned into dashes and joined with the time in field 3. Fields 5 and
                        // 7 to 11 are the amounts, and fields 4 and 6 are not used.
                        if(ans.getReturnCode() != 0 || ans.getFields().length < 12) {
                            LOG.error("Cannot get closure: " + fisday);
                            return null;
                        }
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
}
