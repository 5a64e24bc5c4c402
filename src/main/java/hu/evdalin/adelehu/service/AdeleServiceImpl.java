/*
 * SOAP service that passes each remote call to the shared fiscal driver adeledrv.drv, the SQL
 * store, the EFT communication service or the driver's tax lookup service, converting arguments
 * and answers on the way. It also holds access state: a static authCodeNeeded flag set from
 * outside, a per-instance authorized flag set by Authorization, and a service token with a
 * service-mode flag. Authorization and GetServiceToken read and decrypt config/authcode.dat on
 * each call. Document, DirectCommand (and through it DirectIO) and LightCOMmand refuse to work
 * while a code is needed and not yet given. Service mode takes GetServiceToken, then
 * StartServiceMode with that token, and CloseServiceMode ends it.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.ItemRow;
import hu.evdalin.adelehu.aee.ReceiptMaker;
import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SqlEFTTransaction;
import hu.evdalin.adelehu.eft.EFTCommunicationService;
import hu.evdalin.adelehu.eft.EFTPaymentType;
import hu.evdalin.adelehu.eft.EFTRequestValidationStatus;
import hu.evdalin.adelehu.eft.EFTTransaction;
import hu.evdalin.adelehu.eft.EFTTransactionAnswer;
import hu.evdalin.adelehu.eft.EFTTransactionResult;
import hu.evdalin.adelehu.eft.EFTTransactionType;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The SOAP endpoint published at /AdeleService. Every operation is done by the driver
 * (adeledrv.drv), the database, the EFT service or the lookup service; this class only converts
 * arguments and answers.
 */
@WebService(endpointInterface = "hu.evdalin.adelehu.service.AdeleService")
public class AdeleServiceImpl implements AdeleService
{
    private static final Logger LOG = LogManager.getLogger(AdeleServiceImpl.class);
    // TripleDES key and IV of config/authcode.dat, which /authkey=<code> writes.
    private static final byte[] AUTH_KEY = HexFormat.of().parseHex("C8AD9863C515A802A5FD854988D17ED235E8B3238C9BCBB2");
    /**
     * Eight bytes, one TripleDES block, as CBC needs for its IV.
     */
    private static final byte[] AUTH_IV = HexFormat.of().parseHex("51DB1092B360326B");
    private static final String AUTH_FILE = "config/authcode.dat";
    // E-journal query commands, allowed in DirectCommand only with DirectCommand.JournalCommands.
    private static final Pattern JOURNAL_COMMAND = Pattern.compile("(?i)(EJ\\w*|XMRD|\\?AVM)(;.*)?");
    // Set by AdeleRegisters.setFiscalId from the AP number.
    private static volatile boolean authCodeNeeded = false;

    /**
     * May be null; EFTTransaction then answers EftNotAvailable before looking at the request.
     */
    private final EFTCommunicationService eftService;
    /**
     * Source of the document lists and of the stored EFT transactions that PrintEftSlip prints.
     */
    private final SQL sql;
    /**
     * Set only by Authorization and kept per instance; volatile so the change is seen by other
     * request threads.
     */
    private volatile boolean authorized = false;
    /**
     * Null means no token is valid; each GetServiceToken call replaces it.
     */
    private volatile String serviceToken = null;
    /**
     * True from a successful StartServiceMode until CloseServiceMode.
     */
    private volatile boolean serviceMode = false;

    public AdeleServiceImpl(EFTCommunicationService eft, SQL sql)
    {
        this.eftService = eft;
        this.sql = sql;
    }

    public static byte[] getAuthKey()
    {
        // Hands out a copy, so a caller that changes the array leaves AUTH_KEY as it is.
        return AUTH_KEY.clone();
    }

    public static byte[] getAuthIv()
    {
        return AUTH_IV.clone();
    }

    public static void setAuthCodeNeeded(boolean needed)
    {
        // Static, so it applies to every instance of the service at once.
        authCodeNeeded = needed;
    }

    /**
     * The stored authorisation code, or null when the file is missing or cannot be decrypted.
     * The writer pads the code with spaces to the cipher block, so they are trimmed here.
     */
    private static String readAuthCode()
    {
        try
        {
            // With NoPadding the file length must be a multiple of 8 bytes; otherwise doFinal
            // throws and the catch below returns null.
            Cipher cipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getAuthKey(), "TripleDES"), new IvParameterSpec(getAuthIv()));
            // The file is read anew on each call, so a rewritten code counts from the next call
            // on; trim strips the padding spaces.
            String code = new String(cipher.doFinal(Files.readAllBytes(Paths.get(AUTH_FILE))), StandardCharsets.UTF_8).trim();
            // A file holding only padding gives null rather than an empty code.
            return code.isEmpty() ? null : code;
        }
        catch (Exception e)
        {
            // Only the exception's text is logged, without its stack trace.
            LOG.error("Failed to read " + AUTH_FILE + ": " + e);
            return null;
        }
    }

    private static AdeleError error(DocumentAnswer answer)
    {
        // Turns a driver DocumentAnswer into its error; a missing error becomes errInternalError,
        // so the SOAP caller never receives null from this path.
        return answer.Error != null ? answer.Error : new AdeleError(ErrorType.errInternalError, null, 0);
    }

    @Override
    public DocumentAnswer Document(Document document)
    {
        // The driver is not called at all while a code is needed and not yet given.
        if (authCodeNeeded && !authorized)
        {
            return new DocumentAnswer(ErrorType.errAuthorization);
        }
        return adeledrv.drv.PrintDocu(document);
    }

    @Override
    public AdeleError WriteCustomerDisplay(String line1, String line2)
    {
        AdeleError ret = adeledrv.drv.WriteCustomerDisplay(StringUtils.defaultString(line1));
        adeledrv.drv.SendFiscalCommand("DSP;2;1;" + StringUtils.defaultString(line2) + ";0");
        return ret;
    }

    @Override
    public AdeleError LoginCashier(String id, String pwd)
    {
        return adeledrv.drv.LoginCashier(id, pwd);
    }

    /**
     * Shows the item the way fiscalService.SellItem does: name, then quantity*unit price and
     * value for items, or name and value for other rows.
     */
    @Override
    public ErrorType CustomerDisplayShowitem(ItemRow item)
    {
        String ertek = ReceiptMaker.osszegdcustomerdisplay.format(item.getErtek());
        String text;
        // Rows of type up to 2 get the name line plus the quantity*price line; other rows get name
        // and value on one line.
        if (item.getType() <= 2)
        {
            String masodiksor = StringUtils.rightPad(ReceiptMaker.mennyisegdf.format(item.getMennyiseg()) + "*" + ReceiptMaker.egysegarformat.format(item.getEgysegar()), 20);
            // Name padded or cut to 26 characters, then the quantity*price text cut to 19 minus
            // the value's length, a space and the value, so the second part is always 20
            // characters; for a value of 3 characters, 16 characters of "2*350" and its padding
            // come before it.
            text = StringUtils.rightPad(item.getLeiras(), 26).substring(0, 26) + masodiksor.substring(0, 19 - ertek.length()) + " " + ertek;
        }
        else
        {
            // Padding before substring keeps short names from failing; the name fills exactly 20
            // characters and the value is right-aligned in the next 20, 40 in all.
            text = StringUtils.rightPad(item.getLeiras(), 40).substring(0, 20) + StringUtils.leftPad(ertek, 20);
        }
        // Return code 0 means errOK; any other code is reported as errEkasaDisplayDisconnected.
        return adeledrv.drv.SendFiscalCommand("DSP;1;1;" + text + ";1").getReturnCode() == 0 ? ErrorType.errOK : ErrorType.errEkasaDisplayDisconnected;
    }

    @Override
    public AdeleError OpenDrawer()
    {
        return adeledrv.drv.OpenCashDrawer();
    }

    @Override
    public IdentityData GetIdenData(Integer idInfo)
    {
        return adeledrv.drv.GetHeader(idInfo);
    }

    @Override
    public AdeleInfo GetAdeleInfo()
    {
        return adeledrv.drv.GetAdeleInfo();
    }

    @Override
    public AeeLedAnswer GetLedState()
    {
        return adeledrv.drv.GetLedStatus();
    }

    @Override
    public AdeleError CloseFiscalDay()
    {
        return error(adeledrv.drv.CloseFiscalDay());
    }

    @Override
    public AdeleError CashReport()
    {
        // silent, as the cashier report of the day closure
        return error(adeledrv.drv.CashierReport(null, true));
    }

    @Override
    public DocumentAnswer CashReport2(ArrayList<FreeLine> freeLines, boolean twoform)
    {
        // two forms = not silent, so a copy is printed when silent printing is enabled
        return adeledrv.drv.CashierReport(freeLines, !twoform);
    }

    @Override
    public AdeleError PrintAEEInfo()
    {
        return error(adeledrv.drv.PrintAEEInfo());
    }

    @Override
    public AdeleError Ping()
    {
        return adeledrv.drv.PingNAV();
    }

    @Override
    public AdeleError PrintDocumentList(int type, Integer num)
    {
        return adeledrv.drv.PrintList(type, num);
    }

    @Override
    public ErrorType PrintFiscalMemoryList(Date startTime, Date endTime, Integer packageSize)
    {
        // A missing bound is refused here without calling the driver.
        if (startTime == null || endTime == null)
        {
            return ErrorType.errInvalidDate;
        }
        return adeledrv.drv.PrintFiscalMemoryList(startTime, endTime, packageSize).AdeleErrorType;
    }

    @Override
    public AdeleError PrintFiscalMemoryListbyZ(Integer startZ, Integer endZ, Integer packageSize)
    {
        if (startZ == null || endZ == null)
        {
            return new AdeleError(ErrorType.errInvalidClosureNumber, null, 0);
        }
        // Closure numbers go to the driver as decimal text; 15 becomes "15".
        return adeledrv.drv.PrintFiscalMemoryListbyZ(String.valueOf(startZ), String.valueOf(endZ), packageSize);
    }

    @Override
    public AdeleError EnableUSB()
    {
        return adeledrv.drv.EnableUSB();
    }

    @Override
    public AdeleError DisableUSB()
    {
        return adeledrv.drv.DisableUSB();
    }

    @Override
    public AdeleError EndOfAeeOperation(String op, String token)
    {
        return adeledrv.drv.EndOfAEEOperation(op, token);
    }

    @Override
    public AdeleError ContinueOfAeeOperation(String token)
    {
        return adeledrv.drv.ContinueAEEOperation(token);
    }

    /**
     * Issues a new service token for the stored authorisation code; any other code gets null and
     * voids the token issued before.
     */
    @Override
    public String GetServiceToken(String code)
    {
        String authcode = readAuthCode();
        // Each call replaces the token, so after two successful calls only the second token starts
        // service mode, and a wrong code leaves none.
        serviceToken = (authcode != null && authcode.equals(code)) ? UUID.randomUUID().toString() : null;
        return serviceToken;
    }

    @Override
    public AdeleError StartServiceMode(String token)
    {
        // With no token issued, serviceToken is null and every token, null included, is refused.
        if (token == null || !token.equals(serviceToken))
        {
            return new AdeleError(ErrorType.errTokenError, null, 0);
        }
        // The token stays valid, so it can start service mode again until CloseServiceMode or
        // another GetServiceToken.
        serviceMode = true;
        return new AdeleError(ErrorType.errOK, null, 0);
    }

    /**
     * Ends the service mode and voids its token.
     */
    @Override
    public AdeleError CloseServiceMode()
    {
        // Closing outside service mode changes nothing and reports errTokenError.
        if (!serviceMode)
        {
            return new AdeleError(ErrorType.errTokenError, null, 0);
        }
        serviceMode = false;
        serviceToken = null;
        return new AdeleError(ErrorType.errOK, null, 0);
    }

    @Override
    public AdeleError Personalization(String controlData, String tax, String fantasyName)
    {
        return adeledrv.drv.Personalization(controlData, tax, fantasyName);
    }

    @Override
    public AdeleError RestartAEE(String token)
    {
        return adeledrv.drv.RestartAEE(token);
    }

    @Override
    public AdeleError BlockSystem()
    {
        return adeledrv.drv.BlockAEE();
    }

    @Override
    public AdeleError UnblockSystem(String token)
    {
        return adeledrv.drv.UnblockAEE();
    }

    @Override
    public AdeleError StartComlog(String ip, String port)
    {
        // The driver gets "ip:port"; a null part appears as the text "null".
        return adeledrv.drv.StartComlog(ip + ":" + port);
    }

    @Override
    public AdeleError RequestFirmware(String ip)
    {
        return adeledrv.drv.RequestFirmware(ip);
    }

    @Override
    public String GetMiddlewareParameter(String key, String defaultValue)
    {
        return adeledrv.drv.GetMiddlewareParameter(key, defaultValue);
    }

    @Override
    public boolean DownloadElectronicJorunal(int zBegin, String fileName)
    {
        return adeledrv.drv.downloadElectronicJournal(zBegin, fileName);
    }

    @Override
    public ZData GetClosureData(int zBegin, Integer skipRecord)
    {
        return adeledrv.drv.GetClosureData(zBegin, skipRecord);
    }

    @Override
    public ModemDetails getModemDetails()
    {
        return adeledrv.drv.GetModem();
    }

    @Override
    public DocumentAnswer GetDocumentInfo(String receiptNumber, Integer copyNo)
    {
        // A missing copy number means copy 1.
        return adeledrv.drv.GetDocumentInfo(receiptNumber, copyNo == null ? 1 : copyNo);
    }

    @Override
    public AdeleError DeletePendingDocuments()
    {
        return error(adeledrv.drv.DeletePendingDocuments());
    }

    @Override
    public AdeleError GetDailyDocuments(int type)
    {
        return error(adeledrv.drv.GetDailyDocuments(type));
    }

    @Override
    public AdeleError SetUUC(String value, String test)
    {
        return adeledrv.drv.SetUUC(value, test);
    }

    @Override
    public AdeleError PrintReceiptCopy(String code)
    {
        return adeledrv.drv.PrintReceiptCopy(code);
    }

    @Override
    public ArrayList<DrawerItem> getDrawerContent()
    {
        return adeledrv.drv.getDrawerContent();
    }

    /**
     * Each Command element of the request, e.g. &lt;DirectIO&gt;&lt;Command&gt;?ST&lt;/Command&gt;&lt;/DirectIO&gt;,
     * goes through DirectCommand and gets its answer in an Answer element after it (empty when
     * refused); the request document is returned with the answers, or null when it is not XML.
     */
    @Override
    public String DirectIO(String inputxml)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE in the request makes parse throw, so the whole call answers null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Document xml = factory.newDocumentBuilder().parse(new InputSource(new StringReader(inputxml)));
            // The list stays live, but the inserted Answer elements add no Command elements, so
            // its length is fixed and commands run in document order.
            NodeList commands = xml.getElementsByTagName("Command");
            for (int i = 0; i < commands.getLength(); i++)
            {
                Element answer = xml.createElement("Answer");
                // A refused command (null) gets an empty Answer.
                answer.setTextContent(StringUtils.defaultString(DirectCommand(commands.item(i).getTextContent())));
                // When the Command is the last child its next sibling is null, and insertBefore
                // then appends the Answer at the end.
                commands.item(i).getParentNode().insertBefore(answer, commands.item(i).getNextSibling());
            }
            StringWriter out = new StringWriter();
            // The default transformer copies the whole document unchanged apart from the new
            // Answer elements.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            LOG.error("DirectIO failed", e);
            return null;
        }
    }

    /**
     * The device's raw answer, or null when direct commands are off (mcd.enabledirectcommand) or
     * the command is a journal query that DirectCommand.JournalCommands does not allow.
     */
    @Override
    public String DirectCommand(String cmd)
    {
        // Checked in this order: null command, direct commands switched off, missing
        // authorisation, then a journal query while journal commands are off; "ej;1", "EJX" and
        // "?avm" match the whole-command pattern in any case, "XEJ" does not.
        if (cmd == null || !adeledrv.drv.getMcdEnableDirectCommand() || (authCodeNeeded && !authorized)
                || (!adeledrv.drv.isJournalCommandsEnabledInDirectCommand() && JOURNAL_COMMAND.matcher(cmd).matches()))
        {
            LOG.info("Direct command refused: " + cmd);
            return null;
        }
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = adeledrv.drv.SendFiscalCommand(cmd);
        // A null answer from the driver becomes null here too.
        return answer != null ? answer.getAnswer() : null;
    }

    @Override
    public DocumentAnswer PrintMonthlyServiceChargeReport(int year, int month)
    {
        return adeledrv.drv.PrintMonthlyServiceCargeReport(year, month);
    }

    @Override
    public String LightCOMmand(String cmd)
    {
        // Its commands print documents, so it is refused like Document until authorised.
        if (authCodeNeeded && !authorized)
        {
            // The refusal is sent as the text answer "RC;006;;errAuthorization".
            return "RC;006;;" + ErrorType.errAuthorization.name();
        }
        return USysBridge.RunCommand(cmd);
    }

    @Override
    public Customer GetCustomerByTaxId(String tax)
    {
        return adeledrv.drv.getCegjelzoCheckVatService().lookupTaxInfo(tax).Customer;
    }

    @Override
    public ViesAnswer ViesCheckVat(String countryCodeIso2, String customerVatNumber)
    {
        return adeledrv.drv.getCegjelzoCheckVatService().lookupHungarian(customerVatNumber);
    }

    @Override
    public TaxInfoAnswer GetTaxInfo(String tax_id)
    {
        return adeledrv.drv.getCegjelzoCheckVatService().lookupTaxInfo(tax_id);
    }

    /**
     * Dates as yyyy-MM-dd, both days included; a date that does not parse gives an empty list.
     */
    @Override
    public DocumentListResponse GetDocumentListByDate(String eqDate, String lqDate)
    {
        DocumentListResponse response = new DocumentListResponse();
        try
        {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. It parses
            // leniently by default, so an out-of-range month rolls over instead of failing; a null
            // date becomes empty text, which fails to parse.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            response.list = sql.getDocumentListByDate(format.parse(StringUtils.defaultString(eqDate)), format.parse(StringUtils.defaultString(lqDate)));
        }
        catch (ParseException e)
        {
            // The response goes back with list left at its default.
            LOG.error("Invalid date: " + eqDate + " - " + lqDate);
        }
        return response;
    }

    @Override
    public DocumentListResponse getDocumentListByFiscalDay(int first, int last)
    {
        DocumentListResponse response = new DocumentListResponse();
        response.list = sql.getDocumentListByFiscalDay(first, last);
        return response;
    }

    @Override
    public AdeleError PrinterReInit()
    {
        return adeledrv.drv.PrinterReInit();
    }

    @Override
    public PrinterStatusDetailsAnswer GetPrinterStatusDetails()
    {
        return adeledrv.drv.GetPrinterStatusDetails();
    }

    /**
     * The item is validated as the only item of a cash receipt of its own value.
     */
    @Override
    public TotalValidationResult ValidateItem(Item item)
    {
        Document document = new Document();
        // A cash payment equal to the item's value makes the totals balance, so validation turns
        // on the item itself.
        document.ReceiptType = DocumentType.Receipt;
        document.Items = new ArrayList<>(Collections.singletonList(item));
        Payment payment = new Payment();
        payment.PaymentType = PaymentType.Cash;
        payment.Amount = document.Amount = item.getValue();
        document.Payments = new ArrayList<>(Collections.singletonList(payment));
        TotalValidationResult result = ValidateDocument(document);
        // Replaces the total ValidateDocument computed with the item's own value.
        result.Calculated = item.getValue();
        return result;
    }

    @Override
    public TotalValidationResult ValidateDocument(Document document)
    {
        TotalValidationResult result = new TotalValidationResult();
        try
        {
            // Valid only when Validate reports errOK; Calculated is the first element of getTotal.
            result.Valid = document.Validate().AdeleErrorType == ErrorType.errOK;
            result.Calculated = document.getTotal()[0];
        }
        catch (RuntimeException e)
        {
            // A runtime failure leaves Valid and Calculated at their defaults.
            LOG.error("Validation failed", e);
        }
        return result;
    }

    /**
     * True only when the password equals the stored authorisation code. A failed attempt also
     * withdraws an earlier success.
     */
    @Override
    public boolean Authorization(String password)
    {
        String authcode = readAuthCode();
        // A null password never matches, because equals(null) is false on the stored code.
        authorized = authcode != null && authcode.equals(password);
        LOG.info("Authorization " + (authorized ? "succeeded" : "refused"));
        return authorized;
    }

    @Override
    public EFTTransactionAnswer EFTTransaction(EFTTransaction eft)
    {
        // One refusal object serves the three checks below, each with its own ValidationStatus.
        EFTTransactionAnswer refused = new EFTTransactionAnswer();
        refused.TransactionSuccess = false;
        if (eftService == null)
        {
            refused.ValidationStatus = EFTRequestValidationStatus.EftNotAvailable;
            return refused;
        }
        if (eft == null)
        {
            refused.ValidationStatus = EFTRequestValidationStatus.RequestNotSet;
            return refused;
        }
        if (eft.ReferenceId == null)
        {
            refused.ValidationStatus = EFTRequestValidationStatus.ReferenceIdNotSet;
            return refused;
        }
        CompletableFuture<EFTTransactionResult> result;
        // CloseTerminal and CashierLogoutAndCloseTerminal both go to CashierLogout; every other
        // type goes to Transaction with amount and reference.
        if (eft.Type == EFTTransactionType.CashierLogin)
        {
            result = eftService.CashierLogin(eft.Cashier);
        }
        else if (eft.Type == EFTTransactionType.CloseTerminal || eft.Type == EFTTransactionType.CashierLogoutAndCloseTerminal)
        {
            result = eftService.CashierLogout();
        }
        else if (eft.Type == EFTTransactionType.ParameterDownload)
        {
            result = eftService.ParameterDownload();
        }
        else if (eft.Type == EFTTransactionType.HandshakeRequest)
        {
            result = eftService.Handshake();
        }
        else
        {
            // Purchase, MerchandiseReturn, Cancel; a missing type is refused by Transaction
            result = eftService.Transaction(eft.Type, eft.Amount, eft.ReferenceId);
        }
        try
        {
            // get blocks the SOAP request thread until the EFT future completes.
            return result.get().eftTransactionAnswer;
        }
        catch (Exception e)
        {
            LOG.error("EFT transaction failed", e);
            // Failures and interruptions reach the client as a WebServiceException, a SOAP fault,
            // instead of an answer object.
            throw new WebServiceException(e);
        }
    }

    @Override
    public AdeleError InitiateTRMRDY()
    {
        return adeledrv.drv.InitiateTRMRDY();
    }

    @Override
    public DocumentAnswer PayEft(EFTPaymentType payType, Double amount, String orderId)
    {
        return adeledrv.drv.PayEft(payType, amount, orderId);
    }

    /**
     * Prints a copy of the stored slip. The copy is not linked to the transaction, so the
     * transaction stays usable in a Document.
     */
    @Override
    public DocumentAnswer PrintEftSlip(String transactionId)
    {
        SqlEFTTransaction transaction = sql.getEftTransaction(transactionId);
        if (transaction == null)
        {
            // An unknown transaction id prints nothing.
            return new DocumentAnswer(ErrorType.errEftUnknowTransactionId);
        }
        // The slip goes out as a NonFiscal document, with a fresh DocumentAnswer to collect the
        // result.
        return adeledrv.drv.PrintDoc(ReceiptMaker.GenerateEftSlip(transaction.eftTransactionAnswer.PrintedReceipt, true), null, DocumentType.NonFiscal.name(), new DocumentAnswer(), null, null);
    }

    /**
     * Dates as yyyy-MM-dd; isDetailed prints the report.
     */
    @Override
    public PeriodicVatReportAnswer GetPeriodicVatReportByDate(String from, String to, Boolean isDetailed)
    {
        long start, end;
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Each date becomes epoch milliseconds at local midnight, and the final driver
            // argument true marks them as times.
            start = format.parse(StringUtils.defaultString(from)).getTime();
            end = format.parse(StringUtils.defaultString(to)).getTime();
        }
        catch (ParseException e)
        {
            PeriodicVatReportAnswer answer = new PeriodicVatReportAnswer();
            answer.DocumentAnswer = new DocumentAnswer(ErrorType.errInvalidDate);
            return answer;
        }
        // A null isDetailed counts as false.
        return adeledrv.drv.GetPeriodicVatReport(start, end, Boolean.TRUE.equals(isDetailed), true);
    }

    @Override
    public PeriodicVatReportAnswer GetPeriodicVatReportByFiscalDay(int from, int to, Boolean isDetailed)
    {
        // The same driver call with fiscal day numbers widened to long and the final flag false,
        // where the date version passes milliseconds and true.
        return adeledrv.drv.GetPeriodicVatReport((long) from, (long) to, Boolean.TRUE.equals(isDetailed), false);
    }

}
