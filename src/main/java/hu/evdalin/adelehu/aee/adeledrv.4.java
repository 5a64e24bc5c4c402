package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.aee.connection.Connection;
import hu.evdalin.adelehu.eft.EFTCommunicationService;
import hu.evdalin.adelehu.rms.RMSClient;
import hu.evdalin.adelehu.service.AdeleError;
import hu.evdalin.adelehu.service.AdeleInfo;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.EuroMode;
import hu.evdalin.adelehu.service.FreeLine;
import hu.evdalin.adelehu.service.ZData;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/*
 * Driver for the fiscal device.
 */
@Component
@Configuration
@PropertySources(value = {
        @PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true)
        , @PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true)
        , @PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true)
        , @PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true)
        , @PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true)
})
public class adeledrv  implements Runnable {

    RMSClient rmsclient;

    // Firmware hash prefixes that need the server key before an upgrade.
    @Value("${aeefwtofix:}")
    private  String[] aeefwtofix;


    public static adeledrv drv = null;
    private static final Logger LOG = LogManager.getLogger(adeledrv.class);

    @Value("${application.name}-v${build.version}")
    private  String middlewareVersion;



    public static boolean DeveloperVersionNoChdu = false;

    public  boolean oldFiscal = false;





    private DecimalFormat printingid_format = null;











    public ErrorType deviceStatus;


    Connection adeleconnection;

    // Five VAT labels; index n-1 holds the label of rate n, filled by GetAdeleInfo.
    private String[] vatlabel = {"", "", "", "", ""};

    @Value("${DualContractor:false}")
    private boolean DualContractor;

    private final ObjectProvider<EFTCommunicationService> eftCommunicationServiceProvider;





    public AdeleInfo GetAdeleInfo() {
        AdeleInfo ai = new AdeleInfo();
        ai.StorageOnline = false;
        // The status and every device command go through the static drv instance.
        if (drv.deviceStatus == ErrorType.errOK) {

            // With DualContractor on, each VAT query gets ";1", so "?AB;1" becomes "?AB;1;1".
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

                // Field 2 is read only on return code 0; any other code gives "ERROR".
                ai.PrinterStatus = answer.getReturnCode() == 0 ? answer.getFields()[2] : "ERROR";
                hu.evdalin.adelehu.aee.connection.AdeleAnswer fiscal = drv.SendFiscalCommand("EJST");
                if (fiscal.getReturnCode() == 0) {
                    // On a non-zero EJST return code, MaxSpace and FreeSpace keep their defaults.
                    ai.MaxSpace = Integer.parseInt(fiscal.getFields()[3]);
                    ai.FreeSpace = Integer.parseInt(fiscal.getFields()[4]);
                }
                hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
                // Rates come with a decimal comma, so "27,00" is parsed as 27.0. Field 4 holds the
                // label, stored at index n-1 for rate n.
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
                // Field 4 is used as an ordinal of EuroMode and must be in range.
                ai.EuroMode = EuroMode.values()[Integer.parseInt(drv.SendFiscalCommand("?EUR").getFields()[4].replace(",", "."))];
                SimpleDateFormat dateformat =  new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                // Parsing stops at the first bad date, which also leaves Rate unset.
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
        // These two fields are filled even when the device is not OK or offline.
        ai.DocPrintPending = drv.isReceiptRunning();
        ai.MiddlewareVersion = middlewareVersion;

        return ai;
    }

    public ZData GetClosureData(int ZNum, Integer Contractor) {
        if (CheckContractor(Contractor) != null)
            return null;
        ZData retval = new ZData();
        try {
            // The contractor is appended only in dual mode, so ZNum 12 with contractor 2 gives
            // "?ZL;12;2", otherwise "?ZL;12;".
            hu.evdalin.adelehu.aee.connection.AdeleAnswer aa = drv.SendFiscalCommand(String.format("?ZL;%d;%s", ZNum, drv.isDualContractor() ? Contractor : ""));
            retval.ClosureNumber = aa.getFieldInteger(4,-1);
            // Date and time arrive as separate fields and are joined with a space.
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
        catch (Exception ex) { return null; }
    }

    // Both commands are sent before any check. Fewer than 3 fields in the ?GD;997 answer means no
    // closure deadline.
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
            // A closure is due only when the device clock is strictly after the deadline. An equal
            // time, or a parse failure, returns false.
            if (actual.compareTo(required) <= 0)
                return false;
            LOG.debug("Daily closure required!");
            return true;
        } catch (ParseException e) {
            LOG.error(e);
        }
        return false;
    }

    // The checks run in a fixed order and the first failure is returned: developer bypass, cached
    // device status, poll, day state, print readiness, due closure, customer display.
    public AdeleError CheckCHDUStatusExt(boolean OpenedDay, boolean checkClosingRequired, boolean checkOpenedDocument)
    {
        LOG.debug(String.format("CheckCHDUStatusExt(%s, %s)", OpenedDay, checkClosingRequired));

        // This static flag returns OK without touching the device.
        if (DeveloperVersionNoChdu) {
            return new AdeleError(ErrorType.errOK, "", 0);
        }

        if (deviceStatus != ErrorType.errOK) {
            return new AdeleError(deviceStatus, "", 0);
        }

        if (!PollCHDU())
            return new AdeleError(ErrorType.errChduOffline, null, -1);

        CHDUStatus cs = GetStatus();

        // If the device day is open but the caller wants it closed, errEkasaClosedDayRequired is
        // returned, and the reverse gives errEkasaOpenedDayRequired.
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

        // ClosureRequired sends its two commands whenever OpenedDay is true, because
        // checkClosingRequired is tested after it.
        if (OpenedDay && drv.ClosureRequired() && checkClosingRequired) {
            return new AdeleError(ErrorType.errEkasaDayCloseRequired, null, 0);
        }

        if (!cs.CustomerDisplayConnected)
            return new AdeleError(ErrorType.errEkasaDisplayDisconnected, null, 0);


        return new AdeleError(ErrorType.errOK, null, 0);
    }

    // Order: maintenance check, pending print check, status check, EFT cashier logout, cashier
    // report, then Z report. Both prints fill the same answer object.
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
        // Up to two attempts; any non-OK result, day-state errors included, is retried once.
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
                    // get() waits for the logout to finish before the Z report. A failed logout is
                    // ignored so the closure still proceeds.
                    eftCommunicationService.CashierLogout().get();
                } catch (Exception ignored) {

                }
            }
        }
        drv.PrintDoc(ReceiptMaker.GenerateBCL(null, true), null, "CashierReport", answer, "", null);
        drv.PrintDoc(ReceiptMaker.GenerateZ(), null, "CloseFiscalDay", answer, "Z success", null);
        return answer;
    }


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
            // Only a body starting with "0 - " carries a key; the text after those 4 characters is
            // returned. For example "0 - K1" gives "K1". Any other body, a missing server path or
            // an exception gives null.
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

    // An upgrade starts only when field 4 of the ?GD;10 answer is non-empty. If the hash in field
    // 3 starts with any aeefwtofix entry (ignoring case), a server key is needed first. Without
    // that key, no upgrade is made.
    private void FirmwareUpgrade() {

        hu.evdalin.adelehu.aee.connection.AdeleAnswer ansfw = SendFiscalCommand("?GD;10");
        if (ansfw.getFields()[4] != null && !ansfw.getFields()[4].isEmpty())
        {
            String fwhash = ansfw.getFields()[3].toUpperCase();
            String godkey = null;
            for(String fwhsh : aeefwtofix)
                if (fwhash.startsWith(fwhsh.toUpperCase()))
                {
                    // An empty godkey only marks a match here; it is replaced by the server key
                    // below.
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
                        // UseAeeKey runs on both outcomes of the key command, so the key set above
                        // is not left active.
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
                SendFiscalCommand("FRWUPD");
                // The first wait is 50 s, then 20 s, for at most 4 status polls (50+20+20+20 = 110
                // s). The first ?ST with return code 0 reloads the registers and ends the wait.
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


    public DocumentAnswer PrintDocu(Document document) {
        DocumentAnswer answer = new DocumentAnswer();
        if (CheckMaintenanceMode(answer)) return answer;
        // A null QueuePrinting counts as false, so a document without the flag takes the
        // non-queued path.
        boolean queueprinting = Boolean.TRUE.equals(document.QueuePrinting);
        if (queueprinting) {
            // A queued document needs its own PrintingId unless printingid_format is set.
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
            // Day opening needs a closed day. Every other type needs an opened day, and only
            // fiscal types also check for a due daily closure.
            if (document.ReceiptType == DocumentType.DayOpening)
                ret = drv.CheckCHDUStatusExt(false, false, !queueprinting);
            else
                ret = drv.CheckCHDUStatusExt(true, document.ReceiptType != DocumentType.NonFiscal, !queueprinting);
            // A wrong day state will not change on a second try, so the loop stops at once on
            // those two errors.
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
        // The firmware check runs only on day opening, after the device checks pass and before the
        // document is validated.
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
            // GenerateChange must run before isCloseable so that change is counted toward full
            // payment.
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
        // The document is booked before printing starts.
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
        // Registers are reloaded right before the info receipt is generated.
        LoadRegisters();
        return drv.PrintDoc(ReceiptMaker.GeneratePers(null, ""), null, "AEEInfo", answer, null, null);
    }
}
