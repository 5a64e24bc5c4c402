package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.ItemRow;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.eft.EFTCommunicationService;
import hu.evdalin.adelehu.eft.EFTPaymentType;
import hu.evdalin.adelehu.eft.EFTTransaction;
import hu.evdalin.adelehu.eft.EFTTransactionAnswer;

import java.util.ArrayList;
import java.util.Date;

import javax.jws.WebService;

// SCAFFOLD for the first build only; replaced by the real implementation.
@WebService(endpointInterface = "hu.evdalin.adelehu.service.AdeleService")
public class AdeleServiceImpl implements AdeleService {
	public AdeleServiceImpl(EFTCommunicationService eft, SQL sql) {}
	public static byte[] getAuthKey() { throw new UnsupportedOperationException(); }
	public static byte[] getAuthIv() { throw new UnsupportedOperationException(); }
	public static void setAuthCodeNeeded(boolean b) {}
	public DocumentAnswer Document(Document document) { throw new UnsupportedOperationException(); }
	public AdeleError WriteCustomerDisplay(String line1,String line2) { throw new UnsupportedOperationException(); }
	public AdeleError LoginCashier(String id,String pwd) { throw new UnsupportedOperationException(); }
	public ErrorType CustomerDisplayShowitem(ItemRow item) { throw new UnsupportedOperationException(); }
	public AdeleError OpenDrawer() { throw new UnsupportedOperationException(); }
	public IdentityData GetIdenData(Integer idInfo) { throw new UnsupportedOperationException(); }
	public AdeleInfo GetAdeleInfo() { throw new UnsupportedOperationException(); }
	public AeeLedAnswer GetLedState() { throw new UnsupportedOperationException(); }
	public AdeleError CloseFiscalDay() { throw new UnsupportedOperationException(); }
	public AdeleError CashReport() { throw new UnsupportedOperationException(); }
	public DocumentAnswer CashReport2(ArrayList<FreeLine> freeLines,boolean twoform) { throw new UnsupportedOperationException(); }
	public AdeleError PrintAEEInfo() { throw new UnsupportedOperationException(); }
	public AdeleError Ping() { throw new UnsupportedOperationException(); }
	public AdeleError PrintDocumentList(int type, Integer num) { throw new UnsupportedOperationException(); }
	public ErrorType PrintFiscalMemoryList(Date startTime,Date endTime,Integer packageSize) { throw new UnsupportedOperationException(); }
	public AdeleError PrintFiscalMemoryListbyZ(Integer startZ,Integer endZ,Integer packageSize) { throw new UnsupportedOperationException(); }
	public AdeleError EnableUSB() { throw new UnsupportedOperationException(); }
	public AdeleError DisableUSB() { throw new UnsupportedOperationException(); }
	public AdeleError EndOfAeeOperation(String op, String token) { throw new UnsupportedOperationException(); }
	public AdeleError ContinueOfAeeOperation(String token) { throw new UnsupportedOperationException(); }
	public String GetServiceToken(String code) { throw new UnsupportedOperationException(); }
	public AdeleError StartServiceMode(String token) { throw new UnsupportedOperationException(); }
	public AdeleError CloseServiceMode() { throw new UnsupportedOperationException(); }
	public AdeleError Personalization(String controlData, String tax, String fantasyName) { throw new UnsupportedOperationException(); }
	public AdeleError RestartAEE(String token) { throw new UnsupportedOperationException(); }
	public AdeleError BlockSystem() { throw new UnsupportedOperationException(); }
	public AdeleError UnblockSystem(String token) { throw new UnsupportedOperationException(); }
	public AdeleError StartComlog(String ip,String port) { throw new UnsupportedOperationException(); }
	public AdeleError RequestFirmware(String ip) { throw new UnsupportedOperationException(); }
	public String GetMiddlewareParameter(String key, String defaultValue) { throw new UnsupportedOperationException(); }
	public boolean DownloadElectronicJorunal(int zBegin, String fileName) { throw new UnsupportedOperationException(); }
	public ZData GetClosureData(int zBegin, Integer skipRecord) { throw new UnsupportedOperationException(); }
	public ModemDetails getModemDetails() { throw new UnsupportedOperationException(); }
	public DocumentAnswer GetDocumentInfo(String receiptNumber, Integer copyNo) { throw new UnsupportedOperationException(); }
	public AdeleError DeletePendingDocuments() { throw new UnsupportedOperationException(); }
	public AdeleError GetDailyDocuments(int type) { throw new UnsupportedOperationException(); }
	public AdeleError SetUUC(String value, String test) { throw new UnsupportedOperationException(); }
	public AdeleError PrintReceiptCopy(String code) { throw new UnsupportedOperationException(); }
	public ArrayList<DrawerItem> getDrawerContent() { throw new UnsupportedOperationException(); }
	public String DirectIO(String inputxml) { throw new UnsupportedOperationException(); }
	public String DirectCommand(String cmd) { throw new UnsupportedOperationException(); }
	public DocumentAnswer PrintMonthlyServiceChargeReport(int year, int month) { throw new UnsupportedOperationException(); }
	public String LightCOMmand(String cmd) { throw new UnsupportedOperationException(); }
	public Customer GetCustomerByTaxId(String tax) { throw new UnsupportedOperationException(); }
	public ViesAnswer ViesCheckVat(String countryCodeIso2, String customerVatNumber) { throw new UnsupportedOperationException(); }
	public TaxInfoAnswer GetTaxInfo(String tax_id) { throw new UnsupportedOperationException(); }
	public DocumentListResponse GetDocumentListByDate(String eqDate, String lqDate) { throw new UnsupportedOperationException(); }
	public DocumentListResponse getDocumentListByFiscalDay(int first, int last) { throw new UnsupportedOperationException(); }
	public AdeleError PrinterReInit() { throw new UnsupportedOperationException(); }
	public PrinterStatusDetailsAnswer GetPrinterStatusDetails() { throw new UnsupportedOperationException(); }
	public TotalValidationResult ValidateItem(Item item) { throw new UnsupportedOperationException(); }
	public TotalValidationResult ValidateDocument(Document document) { throw new UnsupportedOperationException(); }
	public boolean Authorization(String password) { throw new UnsupportedOperationException(); }
	public EFTTransactionAnswer EFTTransaction(EFTTransaction eft) { throw new UnsupportedOperationException(); }
	public AdeleError InitiateTRMRDY() { throw new UnsupportedOperationException(); }
	public DocumentAnswer PayEft(EFTPaymentType payType,Double amount,String orderId) { throw new UnsupportedOperationException(); }
	public DocumentAnswer PrintEftSlip(String transactionId) { throw new UnsupportedOperationException(); }
	public PeriodicVatReportAnswer GetPeriodicVatReportByDate(String from, String to, Boolean isDetailed) { throw new UnsupportedOperationException(); }
	public PeriodicVatReportAnswer GetPeriodicVatReportByFiscalDay(int from, int to, Boolean isDetailed) { throw new UnsupportedOperationException(); }
}
