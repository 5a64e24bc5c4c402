/*
 * SOAP web service contract in document style, listing each remote operation that clients can
 * call. It is only an interface: each call is handled by whatever implementation is published for
 * it, and the types in its signatures travel as XML. Most operations report their outcome as an
 * AdeleError, two return a bare ErrorType, and the rest return their own answer or result objects.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.ItemRow;
import hu.evdalin.adelehu.eft.EFTPaymentType;
import hu.evdalin.adelehu.eft.EFTTransaction;
import hu.evdalin.adelehu.eft.EFTTransactionAnswer;

import java.util.ArrayList;
import java.util.Date;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@SOAPBinding(style = SOAPBinding.Style.DOCUMENT)
@WebService
public interface AdeleService {

	/**
	 * Returns a DocumentAnswer rather than an AdeleError; ValidateDocument below takes the same
	 * Document type.
	 */
	@WebMethod DocumentAnswer Document(Document document);
	@WebMethod AdeleError WriteCustomerDisplay(String line1,String line2);
	@WebMethod AdeleError LoginCashier(String id,String pwd);
	/**
	 * Returns a bare ErrorType, so callers get no fiscal error code or formatted description here,
	 * unlike the AdeleError results.
	 */
	@WebMethod ErrorType CustomerDisplayShowitem(ItemRow item);
	@WebMethod AdeleError OpenDrawer();
	/**
	 * Boxed parameters such as this Integer can arrive as null when the client leaves them out,
	 * while primitive int parameters cannot be null.
	 */
	@WebMethod IdentityData GetIdenData(Integer idInfo);
	@WebMethod AdeleInfo GetAdeleInfo();
	@WebMethod AeeLedAnswer GetLedState();
	@WebMethod AdeleError CloseFiscalDay();
	@WebMethod AdeleError CashReport();
	@WebMethod DocumentAnswer CashReport2(ArrayList<FreeLine> freeLines,boolean twoform);
	@WebMethod AdeleError PrintAEEInfo();
	@WebMethod AdeleError Ping();
	@WebMethod AdeleError PrintDocumentList(int type, Integer num);
	/**
	 * Takes the range as Date objects and returns a bare ErrorType, while the by-Z variant below
	 * takes closure numbers and returns an AdeleError.
	 */
	@WebMethod ErrorType PrintFiscalMemoryList(Date startTime,Date endTime,Integer packageSize);
	@WebMethod AdeleError PrintFiscalMemoryListbyZ(Integer startZ,Integer endZ,Integer packageSize);
	@WebMethod AdeleError EnableUSB();
	@WebMethod AdeleError DisableUSB();
	@WebMethod AdeleError EndOfAeeOperation(String op, String token);
	@WebMethod AdeleError ContinueOfAeeOperation(String token);
	@WebMethod String GetServiceToken(String code);
	@WebMethod AdeleError StartServiceMode(String token);
	@WebMethod AdeleError CloseServiceMode();
	@WebMethod AdeleError Personalization(String controlData, String tax, String fantasyName);
	@WebMethod AdeleError RestartAEE(String token);
	@WebMethod AdeleError BlockSystem();
	@WebMethod AdeleError UnblockSystem(String token);
	@WebMethod AdeleError StartComlog(String ip,String port);
	@WebMethod AdeleError RequestFirmware(String ip);
	@WebMethod String GetMiddlewareParameter(String key, String defaultValue);
	@WebMethod boolean DownloadElectronicJorunal(int zBegin, String fileName);
	@WebMethod ZData GetClosureData(int zBegin, Integer skipRecord);
	@WebMethod ModemDetails getModemDetails();
	@WebMethod DocumentAnswer GetDocumentInfo(String receiptNumber, Integer copyNo);
	@WebMethod AdeleError DeletePendingDocuments();
	@WebMethod AdeleError GetDailyDocuments(int type);
	@WebMethod AdeleError SetUUC(String value, String test);
	@WebMethod AdeleError PrintReceiptCopy(String code);
	@WebMethod ArrayList<DrawerItem> getDrawerContent();
	
	/**
	 * DirectIO, DirectCommand and LightCOMmand pass raw strings in and out, with no typed result
	 * or AdeleError.
	 */
	@WebMethod String DirectIO(String inputxml);
	@WebMethod String DirectCommand(String cmd);
	@WebMethod DocumentAnswer PrintMonthlyServiceChargeReport(int year, int month);
	@WebMethod String LightCOMmand(String cmd);
	@WebMethod Customer GetCustomerByTaxId(String tax);
	@WebMethod ViesAnswer ViesCheckVat(String countryCodeIso2, String customerVatNumber);
	@WebMethod TaxInfoAnswer GetTaxInfo(String tax_id);
	/**
	 * Takes the date range as Strings, while the fiscal-day variant below takes int bounds; both
	 * return a DocumentListResponse.
	 */
	@WebMethod DocumentListResponse GetDocumentListByDate(String eqDate, String lqDate);
	@WebMethod DocumentListResponse getDocumentListByFiscalDay(int first, int last);
	@WebMethod AdeleError PrinterReInit();
	@WebMethod PrinterStatusDetailsAnswer GetPrinterStatusDetails();
	@WebMethod TotalValidationResult ValidateItem(Item item);
	@WebMethod TotalValidationResult ValidateDocument(Document document);
	@WebMethod boolean Authorization(String password);

	// eft
	@WebMethod EFTTransactionAnswer EFTTransaction(EFTTransaction eft);
	@WebMethod AdeleError InitiateTRMRDY();
	@WebMethod DocumentAnswer PayEft(EFTPaymentType payType,Double amount,String orderId);
	@WebMethod DocumentAnswer PrintEftSlip(String transactionId);

	//periodic vat report
	@WebMethod PeriodicVatReportAnswer GetPeriodicVatReportByDate(String from, String to, Boolean isDetailed);
	/**
	 * Picks the report by fiscal-day numbers instead of dates; isDetailed is a Boolean, so it may
	 * be null.
	 */
	@WebMethod PeriodicVatReportAnswer GetPeriodicVatReportByFiscalDay(int from, int to, Boolean isDetailed);

}
