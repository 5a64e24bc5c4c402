package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.aee.connection.Connection;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.db.SqlClosure;
import hu.evdalin.adelehu.rms.RMSClient;
import hu.evdalin.adelehu.service.AdeleError;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.PaymentType;
import hu.evdalin.adelehu.service.PeriodicVatReportAnswer;
import hu.evdalin.adelehu.service.VatCategoryData;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Missing property files are ignored. Config.FilePath and Key.FilePath may point elsewhere and
 * default to the same files under ./config. When a key appears in several sources, the last one
 * listed wins.
 */
@Component
@Configuration
@PropertySources({@PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true)})
public class adeledrv implements Runnable {
    RMSClient rmsclient;
    // Shared instance used by the static helpers and by the report printing.
    public static adeledrv drv = null;
    private static final Logger LOG = LogManager.getLogger(adeledrv.class);
    public SQL sql;
    // Starts at the epoch, so the first generated open time has no effective lower bound.
    private Date lastdocfinished = new Date(0L);
    LinkedBlockingQueue<QueueData> requestqueue = null;
    // A hand-off queue with no capacity: each non-queued PrintDoc waits here for its own result.
    SynchronousQueue<AdeleBatchResult> responsequeue = null;
    Queue<QueueData> ejqueue = null;
    static String CREGFILE;
    public static boolean DeveloperVersionNoChdu = false;
    private DecimalFormat printingid_format = null;
    private boolean docanswer_invoiceid = false;
    String[] ejq_downloadpath = {"", "", "", ""};
    Connection adeleconnection;
    private boolean log_supressed = false;
    private DrawerOpenPosition DrawerOpen;
    public List<String> DrawerOpenDocumentTypes = new ArrayList<>();
    // Digit order is 0-9, then A-Z, then a-z. The index equals the digit value.
    static final char[] base62_symbols = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    public enum DrawerOpenPosition {
        BEFORE,
        AFTER,
        NOWHERE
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
        double[] afa = {0, 0, 0, 0, 0};
        Date opened;
        Date closed;
        boolean addtorms = false;
        int contractor = 0;
        DrawerOpenPosition draweropen = DrawerOpenPosition.NOWHERE;
    }

    public PeriodicVatReportAnswer GetPeriodicVatReport(Long from, Long to, boolean print, boolean byDate) {
        PeriodicVatReportAnswer answer = new PeriodicVatReportAnswer();
        // A null result means the closures could not be synchronised, and the report fails as an
        // internal error.
        Integer lastClosureNo = EnsureAllClosureInDb();
        if(lastClosureNo != null) {
            Date dateFrom, dateTo;
            List<Double> vatSum;
            if(byDate) {
                dateFrom = new Date(from);
                dateTo = new Date(to);
                vatSum = sql.getPeriodicVatByApAndDateBetween(AdeleRegisters.registers.getFiscalId(), dateFrom, dateTo);
            } else {
                // In closure mode the period dates come from the closure records and fall back to
                // now when a closure is missing.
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
                    // The i-th VAT sum belongs to category i+1. Field 3 holds the rate with a
                    // comma decimal, and field 4 holds the label.
                    hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = SendFiscalCommand("?AB;" + (i+1));
                    if(ans.getReturnCode() != 0 || ans.getFields().length <= 4) {
                        LOG.error("Cannot get vat category data");
                        answer.DocumentAnswer = new DocumentAnswer(ErrorType.errChduOffline);
                        return answer;
                    }
                    double vatRate = ReceiptMaker.RoundValue(Double.parseDouble(ans.getFields()[3].replace(",", ".")), 2);
                    // Net is gross divided by (1 + rate/100), rounded to whole units. For example,
                    // 1270 at 27% gives net 1000 and VAT 270.
                    double baseAmount = ReceiptMaker.RoundValue(vatSum.get(i)/(1+(vatRate/100d)), 0);
                    LOG.debug("Vat category: " + ans.getFields()[4]);
                    answer.VatCategoryData.add(new VatCategoryData(
                            String.format("%c - %6s", 'A' + i, ans.getFields()[4]),
                            new BigDecimal(vatRate),
                            new BigDecimal(vatSum.get(i)),
                            new BigDecimal(baseAmount),
                            new BigDecimal(ReceiptMaker.RoundValue(vatSum.get(i) - baseAmount, Integer.valueOf(0))) ));
                }
                SqlClosure sqlClosure;
                // Zero means no closure exists yet, so LastClosureDate stays unset.
                if(lastClosureNo > 0 && (sqlClosure = sql.getClosureByApAndFiscalday(AdeleRegisters.registers.getFiscalId(), lastClosureNo)) != null) {
                    answer.LastClosureDate = sqlClosure.getClosuredate();
                }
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

    protected boolean fillqueue(Queue<QueueData> queue, ArrayList<SQLDocument> doclist) {
        boolean result = false;

        for (SQLDocument doc : doclist) {
            QueueData qitem = new QueueData();
            qitem.data = new ArrayList<>();
            if (doc.Cmd != null) {
                // Splits on any line break. A null Cmd leaves an empty command list.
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
                // Refunds and voids carry -1 so their amounts count negatively. An unknown type
                // name falls back to 1.
                qitem.value_mult = (doctype != null && doctype.IsRefundOrVoid() ? -1 : 1);
            } catch (IllegalArgumentException e) {
                qitem.value_mult = 1;
            }
            queue.add(qitem);
        }
        // Always reports success once every row is queued.
        result = true;

        return result;
    }

    protected boolean presend() {
        LOG.info("Fiscal presend check");
        if (DeveloperVersionNoChdu) {
            return true;
        }

        return fillqueue(requestqueue, sql.getPendingDocuments())
                && (ejq_downloadpath[0].isEmpty() || fillqueue(ejqueue, sql.getPendingEJQuery()));
    }

    public boolean updRequired() {
        // Resolved against the working directory.
        File f = new File("upd.f");
        if (f.exists()) {
            LOG.info("upd.f exists, update required");
            return true;
        }
        return false;
    }

    public hu.evdalin.adelehu.aee.connection.AdeleAnswer SendFiscalCommand(String Data) {
        if (!log_supressed) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack != null && stack.length >= 3) {
                // Index 2 is the caller: 0 is getStackTrace and 1 is this method. Through the
                // retry overload, the logged caller is that overload.
                LOG.debug(String.format("Command from %s:%d", StringUtils.unqualify(stack[2].getClassName()), stack[2].getLineNumber()));
            }
        }
        return adeleconnection.SendFiscalCommand(Data);
    }

    public hu.evdalin.adelehu.aee.connection.AdeleAnswer SendFiscalCommand(String Data, int TryNum) {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = null;
        // With TryNum at zero or below, no command is sent and null is returned. Otherwise the
        // last failed answer is returned.
        while (TryNum-- > 0) {
            answer = SendFiscalCommand(Data);
            if (answer.getReturnCode() == 0) {
                return answer;
            }
        }
        return answer;
    }

    protected static boolean Exists(String Filename) {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer chduanswer = drv.SendFiscalCommand("FRD;0;" + Filename);
        // Only return code 170 counts as absent. Every other code is reported as found.
        if (chduanswer.getReturnCode() == 170) {
            LOG.debug("File not found! " + Filename);
            return false;
        } else {
            LOG.debug("File found! " + Filename);
            return true;
        }
    }

    public CHDUStatus GetStatus() {
        CHDUStatus status = new CHDUStatus(SendFiscalCommand("?ST"));
        if (status.Blocked) {
            // The answer to ?BLK is discarded.
            SendFiscalCommand("?BLK");
        }
        status.UpdateWithPrinter(SendFiscalCommand("?PS"));

        return status;
    }

    private String[] ReadFileAllLines(String Filename) throws Exception {
        // max starts at 1 so the first request is always sent. Each answer then supplies the total
        // size in field 3, the chunk length in field 4, and Base64 data in field 5.
        int max = 1;
        int act = 0;
        LOG.info("Read file: " + Filename);
        String data = "";
        while (act < max) {
            LOG.debug("Acutal offset: " + act);
            hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = null;
            int retrynum = 0;
            if (retrynum > 4) {
                throw new Exception("File download error! ");
            }
            answer = SendFiscalCommand(String.format("%s;%d;%s;%s", "FRD", act, Filename, "1"));
            if (answer.getReturnCode() != 0) {
                retrynum++;
            }
            max = Integer.parseInt(answer.getFields()[3]);
            LOG.debug("Max offset: " + max);
            // '=' padding arrives escaped as the text \x3D and must be restored before decoding.
            data += new String(Base64.getDecoder().decode(answer.getFields()[5].replaceAll("\\\\x3D", "=")));
            act += Integer.parseInt(answer.getFields()[4]);
        }
        // Any run of CR/LF splits, so blank lines are dropped.
        return data.split("[\\r\\n]+");
    }

    public String GetLastChecksum() throws Exception {
        String[] data = ReadFileAllLines(CREGFILE);

        LOG.info(data);

        return data[data.length - 1].split("\\s*;\\s*")[19];
    }

    public DocumentAnswer PrintDoc(
            ArrayList<String> Data, Document document, String type,
            DocumentAnswer answer, String OKdescription, String efttransactionid) {

        Boolean Queued = (document == null ? null : document.QueuePrinting);
        String printingid = null;
        int dbid;
        if (document == null) {
            // Without a document there is no printing id. The single EFT id is passed even when it
            // is null.
            dbid = sql.insertDocument(null, false, type, String.join("\n", Data), false, new Date(), new Date(), null, null, rmsclient.getSubjectday(), null, 0, Collections.singletonList(efttransactionid));
        } else {
            if (rmsclient.getSubjectday_base() != null && !rmsclient.getSubjectday_base().isEmpty()) {
                if (document.ReceiptType == DocumentType.DayOpening) {
                    // A missing Amount counts as 1.
                    rmsclient.setSubjectday(LocalDate.now(), (document.Amount == null ? 1 : document.Amount.intValue()));
                    drv.SendFiscalCommand("DT;"+(new SimpleDateFormat("yyyy.MM.dd;HH:mm:ss")).format(rmsclient.ChangeDate(new Date(), 0))+";3");
                }

                // open time slightly before now, but not before the last finished document
                Random rand = new Random();
                // Picks an open time 0 to 29 ms before now, retrying until it is not earlier than
                // the last finished document, so open times never go backwards. Close is now, and
                // it becomes the new lower bound.
                do {
                    document.DocumentOpen = new Date(new Date().getTime() - rand.nextInt(30));
                } while (document.DocumentOpen.getTime() < lastdocfinished.getTime());
                document.DocumentClose = lastdocfinished = new Date();
            } else {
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

            // Fills in times only when the business-day branch above did not. A missing close time
            // copies the open time.
            if (document.DocumentOpen == null) {
                Random rand = new Random();
                do {
                    document.DocumentOpen = new Date(new Date().getTime() - rand.nextInt(30));
                } while (document.DocumentOpen.getTime() < lastdocfinished.getTime());
                document.DocumentClose = lastdocfinished = new Date();
            } else if (document.DocumentClose == null) {
                document.DocumentClose = document.DocumentOpen;
            }

            // Only distinct, non-empty bank card EFT references are stored.
            List<String> eftTransactionIds = Optional.ofNullable(document.Payments).orElse(Collections.emptyList()).stream()
                    .filter(payment ->
                            payment.PaymentType == PaymentType.Bankcard
                            && payment.EftReferenceId != null
                            && !payment.EftReferenceId.isEmpty())
                    .map(p -> p.EftReferenceId)
                    .distinct().collect(Collectors.toList());

            // A printing id is generated only when a format is configured and the document has
            // none. For example, with format "000000" and a next auto-increment of 42, the id is
            // "000042".
            dbid = sql.insertDocument(
                    (printingid = ((printingid_format != null && (document.PrintingId == null || document.PrintingId.trim().isEmpty())) ?
                            printingid_format.format(sql.getNextDocumentAutoIncrementValue()) : document.PrintingId)),
                    Queued != null && Queued, type, String.join("\n", Data),
                    document.Cancelled, document.DocumentOpen, document.DocumentClose, document.Takeaway, document.OriginalDocument,
                    rmsclient.getSubjectday(), document.Contractor, document.ReceiptType.IsCustomerDataNeeded() ? sql.getCustomerId(document.CustomerData) : 0,
                    eftTransactionIds);
        }

        // The insert result is a code: -1 means the printing id is already taken, 0 means a
        // database failure, and anything else is the new row id.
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
            // The type is upper-cased before lookup, so DrawerOpenDocumentTypes entries must be
            // upper-case to match.
            qd.draweropen = DrawerOpenDocumentTypes.contains(type.toUpperCase()) ? DrawerOpen : DrawerOpenPosition.NOWHERE;
            qd.queued = (Queued != null && Queued == true);
            if (document != null) {
                qd.opened = document.DocumentOpen;
                qd.closed = document.DocumentClose;
                qd.addtorms = true;
            }
            qd.value_mult = (document != null && document.ReceiptType.IsRefundOrVoid() ? -1 : 1);
            qd.contractor = (document == null ? 0 : document.Contractor.intValue());
            if (Queued != null && Queued == true) {
                answer.PrintingId = qd.printingid;
                answer.Queued = true;
            } else if (document != null && document.QueuePrinting != null) {
                answer.Queued = false;
            }

            try {
                answer.Error = new AdeleError(ErrorType.errOK, OKdescription, 0);
                requestqueue.put(qd);
                if (!qd.queued) {
                    // Blocks until the worker hands back a result through the synchronous queue.
                    // Queued documents skip this and return at once with only their PrintingId.
                    AdeleBatchResult abr = responsequeue.take();
                    // Finished when a closing tag was seen, when the batch failed, or when a
                    // cancelled document's rv was found.
                    answer.PrintingFinished = (abr.closingtag || abr.isPbcFailed() || (document != null && document.Cancelled && abr.isRvFound()));
                    if (!abr.isPbcFailed()) {
                        answer.DocumentID = abr.getDocumentNumber();
                        if (answer.DocumentID != null) {
                            // The returned number may carry "document#invoice". For "123#INV1",
                            // DocumentID becomes "123", and InvoiceID "INV1" is set only when
                            // docanswer_invoiceid is on.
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

    private int GetEJFileSize(int fiscalday) {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
        if ((answ = SendFiscalCommand(String.format("EJOP;%d", fiscalday))) != null && answ.getReturnCode() == 0) {
            return Integer.parseInt(answ.getFields()[3]);
        } else {
            // Also returned when there is no answer at all.
            return -1;
        }
    }

    private ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> ProcessDataCopy(ArrayList<String> Data) throws fiscalException {
        ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> answers = new ArrayList<>();
        PrintProc_Copy(Data, answers);
        return answers;
    }

    // Most significant digit first. For example, 125 = 2*62 + 1 gives "21". Zero yields an empty
    // string. A negative number gives a negative remainder, the lookup throws, and the buffer is
    // cleared, so the result is empty. Non-numeric input also returns "".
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
}
