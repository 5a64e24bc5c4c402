package hu.evdalin.adelehu.aee;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.service.AdeleError;
import hu.evdalin.adelehu.service.AdeleInfo;
import hu.evdalin.adelehu.service.AeeLedAnswer;
import hu.evdalin.adelehu.service.AssignType;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DrawerItem;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.IdentityData;
import hu.evdalin.adelehu.service.PaymentType;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

@Component
@Configuration
@PropertySources({
        @PropertySource(value = {"file:./config/aeefwupd.properties"}, ignoreResourceNotFound = true),
        @PropertySource(value = {"file:./config/chdu.properties"}, ignoreResourceNotFound = true),
        @PropertySource(value = {"file:./config/key.properties"}, ignoreResourceNotFound = true),
        @PropertySource(value = {"file:${Config.FilePath:./config/chdu.properties}"}, ignoreResourceNotFound = true),
        @PropertySource(value = {"file:${Key.FilePath:./config/key.properties}"}, ignoreResourceNotFound = true)

})
public class adeledrv implements Runnable {

    public static adeledrv drv = null;
    private static final Logger LOG = LogManager.getLogger(adeledrv.class);

    public SQL sql;

    private String DisplayContent = "";
    private Lock DisplayLock = new ReentrantLock();

    long lastcheck = 0;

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
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("LOG;"+((Cashier!=null && !Cashier.isEmpty())?"PÉNZTÁROS:;"+Cashier:";")+
                ((PosNumber!=null && !PosNumber.isEmpty())?";PÉNZTÁR:;"+PosNumber:";;"));
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaEUSBFailed, null, ans.getReturnCode());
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
                AdeleError=new AdeleError(ErrorType.errEkasaDUSBFailed, null, ans.getReturnCode());
            }};

        }
    }

    public boolean downloadElectronicJournal(int dayNumber, String targetPath) {
        return true;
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
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("OPA;5;debug\\x3d" + Filename);
        if (ans.getReturnCode() == 0){
            return new AdeleError(ErrorType.errOK, null, 0);
        }else{
            return new AdeleError(ErrorType.errEkasaUnblockFailed, null, ans.getReturnCode());
        }
    }

    public AdeleError RequestFirmware(String Technician) {
        LOG.info("AEE FW download request");
        drv.SendFiscalCommand("DSP;1;1;FW REQUEST;1");
        hu.evdalin.adelehu.aee.connection.AdeleAnswer ans = drv.SendFiscalCommand("RFW;" + Technician);
        if (ans.getReturnCode() == 0) {
            return new AdeleError(ErrorType.errOK, "Firmware request success!", 0);
        } else {
            LOG.info("Firmware request failed!");
            return new AdeleError(ErrorType.errEkasaEndOfAeeOperationFailed, "Firmware request failed!", ans.getReturnCode());
        }
    }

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
                    return drv.SendFiscalCommand("?GD;6").getFields()[4];
                case "GetBlockedStatus":
                    return GetStatus().Blocked ? "BLOCKED" : "NOTBLOCKED";
                case "GetMiddlewareMaintenanceStatus":
                    return getMaintenance() ? "RUNNING" : "NOTRUNNING";
                case "GetCashier":
                    return drv.SendFiscalCommand("?LOG").getFields()[3];
                case "GetRegisterNumber":
                    return drv.SendFiscalCommand("?LOG").getFields()[5];
                case "GetNextDayClosing":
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
            return "";
        }
    }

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
}
