package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.aee.connection.Connection;
import hu.evdalin.adelehu.aee.connection.ConnectionFactory;
import hu.evdalin.adelehu.aee.connection.NativeLibConnection;
import hu.evdalin.adelehu.aee.rpg.Rpg;
import hu.evdalin.adelehu.service.AdeleInfo;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.EuroMode;
import hu.evdalin.adelehu.service.ModemDetails;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

@Component
@Configuration
@PropertySources({
        // Missing files are ignored. For the same key, a later source overrides an earlier one.
        @PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true),
})
public class adeledrv implements Runnable {

    private static Thread drvthread = null;
    private static final Logger LOG = LogManager.getLogger(adeledrv.class);
    String port;
    int baudRate;
            boolean Comlog = false;
    String RTMO = "30";
    String TMO = "-1";
    public static boolean DeveloperVersionNoChdu = false;
    public boolean oldFiscal = false;
    public CashRegisterType CashRegisterType_2 = CashRegisterType.Standard;

    public Boolean softmodemhandling = null;  // opa 2354, null means ignore
    public Boolean softmodemhandling2 = null; // opa 2353, null means ignore
    public boolean dtsync = false;
    private String newbaudrate = "-1";
    public String FormatStyle = "-1";
    public ErrorType deviceStatus;
    Connection adeleconnection;
    private FiscalCapabilities fiscap = null;
    private boolean papercut_enabled = false;

    public AdeleInfo adeleinfo = null;
    private boolean log_supressed = false;
    private PrinterRawStatus printerdetailedstatus = null;
    // The delay is in seconds and only positive values pause.
    @Value("${Chdu.PortOpenDelaySec:0}")
    private int PortOpenDelaySec;
    // The flag is volatile so a shutdown set from another thread ends the polling loop.
    private volatile boolean IsShuttingDown = false;
    static int CustomerDisplayType = 1;
    static String Key;
    static String PrinterType = "1";
    static int PrinterLineWidth = 46;


    // ByteBuffer is big-endian by default, so 258 becomes 00 00 00 00 00 00 01 02.
    public byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    // This needs the connection, so it must run after createConnection.
    private void UseAeeKey() {
        adeleconnection.setKey(Key, oldFiscal);
    }

    public static adeledrv drv = null;

    public void InitializeCHDUStatus() {
        // Developer mode skips the device entirely and reports OK.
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
            NativeLibConnection.setChdulog(Comlog);
            adeleconnection = ConnectionFactory.createConnection(port, baudRate);
            UseAeeKey();

            LOG.debug("Polling AEE");
            // Polling retries every second with no limit, reporting offline, until ?ST answers or
            // shutdown begins.
            while (!IsShuttingDown) {

                if (PollCHDU()) {
                    deviceStatus = ErrorType.errOK;
                    break;
                }
                deviceStatus = ErrorType.errChduOffline;
                TimeUnit.SECONDS.sleep(1); //retry delay
            }

            // Shutdown during polling skips all remaining setup.
            if (IsShuttingDown) {
                return;
            }

            CHDUStatus cs = drv.GetStatus();
            // Initialization goes on when the module is unregistered, but this status is not
            // errOK, so the driver thread below is not started.
            if(!cs.Registered){
                deviceStatus = ErrorType.errChduNotInitialized;
                LOG.warn("AEE is not registered, register and personalize the fiscal module");
            }
            else {
                LOG.debug("AEE is registered");
            }


            drv.SendFiscalCommand("?GD;10"); //egyébb adatok GD képpen

            hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("?SP");
            // A failed printer query aborts the setup here, so the driver thread is never started.
            if (ans.getReturnCode() != 0) {
                LOG.error("Get printer type returned with error");
                deviceStatus = ErrorType.errPrinterError;
                return;
            }

            try {
                PrinterLineWidth = Integer.parseInt(ans.getFields()[3]);
            } catch (NumberFormatException e) {
                PrinterLineWidth = 46;
            }
            try {
                // Any failure here, including a missing field, is only logged, and
                // printerdetailedstatus stays null.
                printerdetailedstatus = new PrinterRawStatus(Integer.parseInt(ans.getFields()[4]));
                ans = drv.SendFiscalCommand("?PS");
            } catch (Exception e) {
                LOG.error("Failed to initialize PrinterRawStatus");
            }

            // Registers must be loaded first, because the RPG command below is built from the AEE
            // version hash.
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
            // The display type is written only when the device reports a different one.
            if(lineDispType.getFieldInteger(2, -1) != CustomerDisplayType){
                SendFiscalCommand("SD;" + CustomerDisplayType);
            }

            drv.SendFiscalCommand("DSP;1;1;ACME POS;1");
            drv.SendFiscalCommand("DSP;2;1;LOADING...;0");
            // The value "-1" means unset, and 15 is sent instead.
            SendFiscalCommand("OPA;26;"+(FormatStyle.equals("-1")?15:drv.FormatStyle));
            // The value "-1" keeps the device's current baud rate.
            if(!this.newbaudrate.equals("-1"))
            {
                SendFiscalCommand("C;1;"+drv.newbaudrate);
            }            
            SendFiscalCommand("OPA;33;"+(drv.newheadertype?"0x65494":"0")); //új fejléc opció (opa 33) 0x65494 uj, 0 regi fejléc 
            SendFiscalCommand("OPA;34;"+(drv.newitemlinestyle?"1":"0")); //új tétel sor kinézet (opa 34) 1: bekapcsolva, 0: kikapcsolva
            SendFiscalCommand("OPA;30;"+(drv.shortheader?"1":"0")); //Rövid/hosszú fejléc
            SendFiscalCommand("OPA;53;"+(drv.turboprint?"1":"0")); // Turbó nyugta nyomtatás
            SendFiscalCommand("OPA;54;"+(drv.turboprint?"1":"0")); // Turbó nyugta nyomtatás
            // Pharmacy and Petrol set option 31, and Petrol also sets option 35.
            SendFiscalCommand("OPA;31;"+ (CashRegisterType_2 == CashRegisterType.Pharmacy || CashRegisterType_2 == CashRegisterType.Petrol?"1":"0"));
            if(CashRegisterType_2 == CashRegisterType.Petrol){
                SendFiscalCommand("OPA;35;1");
            }
            if(softmodemhandling2!=null){
                SendFiscalCommand("OPA;2353;"+(drv.softmodemhandling2?"1":"0"));
            }
            if(softmodemhandling!=null){
                SendFiscalCommand("OPA;2354;"+(drv.softmodemhandling?"1":"0"));
            }
            SendFiscalCommand("D;"+(drv.showdatetime?"1":"0"));
            // RTMO is sent only for printer type "22".
            if(PrinterType.equals("22"))
                drv.SendFiscalCommand("RTMO;"+RTMO);

            // The fallback sends a reset, waits 50 seconds and cancels once more. The result of
            // that second attempt is not checked, and an interrupt during the wait only cuts the
            // wait short.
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

            // The value "-1" keeps the device's own timeout.
            if(!TMO.equals("-1"))
            {
                drv.SendFiscalCommand("TMO;"+TMO);
            }

            // The thread starts only if every earlier step left the status at errOK and presend
            // succeeds.
            if (deviceStatus == ErrorType.errOK) {
                if (!presend()) {
                    deviceStatus = ErrorType.errDbError;
                } else {
                    //start driver thread
                    drvthread = new Thread(this, "AdeleDrv");
                    drvthread.start();
                }
            }
            // STARTED is shown even when the driver thread did not start.
            drv.SendFiscalCommand("DSP;1;1;ACME POS;1");
            drv.SendFiscalCommand("DSP;2;1;STARTED;0");
        } catch (InterruptedException ex) {
            LOG.error("Initialazation interrupted", ex);
        }



    }

    // RV is resent while it returns 132. Six 132 answers in a row give false. Any other code,
    // including other errors, ends the loop with true.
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

    // The log is written only on a change between offline and online, so the one-second polling
    // loop does not flood it.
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

    // The loaded flag stays false unless the whole load finishes. Status is checked up to 22 times
    // with no delay, and an offline device returns early. A missing field or a parse error throws
    // and also leaves the flag false.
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
        AdeleRegisters.registers.setDayNumber(Integer.parseInt(drv.SendFiscalCommand("?GD;7").getFields()[2]));

        hu.evdalin.adelehu.aee.connection.AdeleAnswer euransw = drv.SendFiscalCommand("?EUR"); 
        // Field 4 is used as an index into EuroMode. An out-of-range value throws out of
        // LoadRegisters.
        AdeleRegisters.registers.setEuroMode(EuroMode.values()[Integer.parseInt(euransw.getFields()[4].replace(",", "."))]);
        LOG.info("Euro mode: " + AdeleRegisters.registers.getEuroMode());
        try{
            // A decimal comma is accepted, so "310,5" becomes 310.5. On failure the previous rate
            // is kept.
            AdeleRegisters.registers.setEuroRate(Double.parseDouble(euransw.getFields()[8].replace(",", ".")));
        } catch (Exception e) {
        }
        LOG.info("Euro rate: " + AdeleRegisters.registers.getEuroRate());
        
        
        // An opened day counts as the next day, so a reported 41 is stored as 42.
        if(status.OpenedDay) AdeleRegisters.registers.setDayNumber(AdeleRegisters.registers.getDayNumber()+1);
        // The regex matches the literal text backslash-x-0-0, not a NUL character, so escaped
        // padding in the register text is removed. An empty result gives 0.0, and any parse
        // failure also gives 0.0.
        String temp = drv.SendFiscalCommand("UDR;64;64").getFields()[2].replaceAll("\\\\x00", "");
        try{
        AdeleRegisters.registers.setServiceCharge((temp.length()>0?Double.parseDouble(temp):0.0));
        }
        catch(Exception exception){
            AdeleRegisters.registers.setServiceCharge(0.0);
        }
        temp  = drv.SendFiscalCommand("UDR;128;64").getFields()[2].replaceAll("\\\\x00", "");
        
        try{
            // An unreadable transaction ID falls back to 200000.
            AdeleRegisters.registers.setTransactionID(Integer.parseInt(temp));
        }
        catch(Exception exception){
             AdeleRegisters.registers.setTransactionID(200000);
        }
        hu.evdalin.adelehu.aee.connection.AdeleAnswer gsmansw = drv.SendFiscalCommand("?GD;105");
        // This query does not set the operator, so the Operator line logged below shows whatever
        // an earlier GetModem stored.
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

    // POPT;0 enables and POPT;1 disables the cutter. The method returns true only when this call
    // changed the state. An unsupported feature, an unchanged state or a failed command all give
    // false.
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

    // The result is true unless a query throws. Error or short answers leave the stored UCC
    // unchanged.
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


    // This query returns extra fields (10 and above). If field 13 or 14 is missing, the IP is set
    // to a single space. A bad XML date is only logged. The shared Modem object is returned.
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

}
