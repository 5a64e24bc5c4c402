/*
 * Builds the command lines sent to a fiscal cash register driver. Each generator turns a Document,
 * a payment, EFT slip rows or report data into a list of semicolon-separated commands (BS, PN, RI,
 * TELI, RT, VS and others) plus MIDMACRO lines. GenerateReceipt drives the main path: it writes a
 * start command chosen by document type, then headers and items through CreateRI, totals and
 * currency lines, payments through CreateTeli, the VAT summary and free text, and finally the
 * close command. All methods read static state: the SQL, driver and RMS client set by the
 * constructor, and public formatters that start null and are not set in this class. Free text is
 * wrapped to the printer width by LinePrinting, FormatFreeLine and AddMultiFreeline. QR lines are
 * allowed only for firmware listed in config/qr.properties.
 */
package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.aee.rpg.Rpg;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SQLDocItemsSummaryByVatRate;
import hu.evdalin.adelehu.db.SQLDocumentItemsSummary;
import hu.evdalin.adelehu.db.SqlEFTTransaction;
import hu.evdalin.adelehu.eft.EFTPrintedReceipt;
import hu.evdalin.adelehu.eft.EFTPrinteredRowFormat;
import hu.evdalin.adelehu.rms.RMSClient;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.EuroMode;
import hu.evdalin.adelehu.service.FreeLine;
import hu.evdalin.adelehu.service.FreeLineAlignment;
import hu.evdalin.adelehu.service.FreeLineFormat;
import hu.evdalin.adelehu.service.FreeLineTypes;
import hu.evdalin.adelehu.service.Item;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;
import hu.evdalin.adelehu.service.PeriodicVatReportAnswer;
import hu.evdalin.adelehu.service.VatCategoryData;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring creates one instance so the container can inject dependencies, but every generator is
 * static and reads the fields the constructor fills in.
 */
@Component
public class ReceiptMaker {
    private static final Logger LOG = LogManager.getLogger(ReceiptMaker.class);
    /**
     * The path is relative, so it resolves against the process working directory.
     */
    private static final File PropertiesFile = new File("config/qr.properties");
    /**
     * Modification time of the last parsed qr.properties. Parsing happens only when the file's
     * time differs from this value.
     */
    private static long LastModifiedTime = 0;

    /**
     * Firmware hashes that may print QR codes, trimmed and upper-cased. Null means QR printing is
     * not restricted.
     */
    private static List<String> aeefwcapable = null;
    /**
     * Set to true at the start of every GenerateReceipt, so the first QR line of each receipt
     * reloads qr.properties exactly once.
     */
    private static boolean firstqr = false;

    /**
     * The constructor fills these static copies of the injected beans and every static generator
     * uses them. They are null until the bean has been built.
     */
    private static SQL sql;
    private static adeledrv adeledrv;
    private static RMSClient rmsclient;

    /**
     * Prints at most two decimals and no trailing zeros, so 1.5 prints as "1.5" and 2.0 as "2".
     * Used only for item lines on non-fiscal documents.
     */
    protected static DecimalFormat quantityFormatter = new DecimalFormat("0.##"); 
    /**
     * These formatters start null and are never assigned here, so a generator that uses one fails
     * until other code sets it.
     */
    public static DecimalFormat priceFormatter = null;
    public static DecimalFormat unitPriceFormatter = null;

    public static SimpleDateFormat dateFormat = null;
    public static SimpleDateFormat dateTimeFormat = null;

    /**
     * The amount formatters are chosen by euro mode: up to Preparation the code uses
     * osszegdfezres, and from Transition it uses osszegeuro.
     */
    public static DecimalFormat osszegdf = null;
    public static DecimalFormat osszegdcustomerdisplay = null;
    public static DecimalFormat osszeg_udw = null;
    public static DecimalFormat osszegeuro = null;
    public static DecimalFormat osszegeuroteli = null;
    public static DecimalFormat arfolyam = null;
    public static DecimalFormat arfolyamprint = null;
    public static DecimalFormat egysegarformat = null;
    public static DecimalFormat osszegdfezres = null;

    public static DecimalFormat mennyisegdf = null;
    
    /**
     * Maps a document Reason to the text printed under the void or refund reason heading. A reason
     * with no entry prints a null text.
     */
    public static Map<String, String> status;

    /**
     * Multiplier applied to every amount inside fiscal commands (RT, TELI, RI, RIA, CRI). It stays
     * 1 in forint mode and becomes 100 after the euro switch, so 12.34 is sent as 1234 before
     * formatting.
     */
    private static int szorzo = 1;
    /**
     * Currency suffix for printed amounts. SetCurrencyRelatedOptions changes it to the euro sign.
     */
    private static String mainCurrency = "Ft";

    /**
     * Each construction overwrites the shared static beans and then loads qr.properties once, so
     * QR restriction is known before the first receipt.
     */
    public ReceiptMaker(SQL sql,  adeledrv adeledrv,  RMSClient rmsclient) 
    {       
        this.sql = sql;
        this.adeledrv = adeledrv;
        this.rmsclient = rmsclient;
        LoadProperties();
    }

    /**
     * Reads the euro mode from the registers, not from the parameter. From Transition onward it
     * switches the suffix to the euro sign and the multiplier to 100, and nothing in this class
     * switches them back.
     */
    public static void SetCurrencyRelatedOptions(EuroMode euromode) {
        if (AdeleRegisters.registers.getEuroMode().ordinal() >= EuroMode.Transition.ordinal()) {
            mainCurrency = "€";
            szorzo = 100;
        }
    }

    /**
     * BigDecimal(double) keeps the exact binary value, so a number stored just below a half rounds
     * down under HALF_UP. RoundValue adds a small correction before calling this for that reason.
     */
    private static double _round(double value, int places) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    private static double _floor(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd.setScale(0, RoundingMode.FLOOR);
        return bd.doubleValue();
    }
    /**
     * Rounds to the given places, or to the mode default when places is null. It scales by
     * 10^(3+places), passes through _floor, scales back, adds a tiny correction with the sign of
     * the value and rounds HALF_UP. For 2.5 with 0 places the correction is 0.000001, so 2.500001
     * rounds to 3. For -2.5 the correction is negative and the result is -3.
     */
    public static double RoundValue(double value, Integer places) {
        if (places == null) {
            // Null places means 2 from euro Transition onward and 0 in forint modes, matching
            // whole forints versus euro cents.
            places = AdeleRegisters.registers.getEuroMode().ordinal() >= EuroMode.Transition.ordinal() ? 2 : 0;
        }
        // Gives 1000 for 0 places and 100000 for 2 places. The int cast is exact for these powers
        // of ten.
        int mult = (int)Math.pow(10, 3 + places);
        // The correction is 10^-(6+places): 1e-6 for 0 places and 1e-8 for 2. It is small enough
        // not to change any value that is not at a half.
        double correction = 1 * (Math.pow(10, -6 - places));
        // Flipping the sign makes negative halves round away from zero too, so a refund rounds the
        // same way as the matching sale.
        if (value < 0) {
            correction *= -1;
        }
        return _round(_floor(value * mult) / mult + correction, places);   
    }

    /**
     * Re-parses the properties only when the file's modification time changed. A missing file
     * clears the restriction. A read or parse error keeps the previous list. A property that is
     * absent from an existing file also clears it.
     */
    private static void LoadProperties() {
        // reset stays true only when the file does not exist. Both the exists path and the error
        // path clear it.
        boolean reset = true;
        try {
            if (PropertiesFile.exists()) {
                // An unchanged file skips parsing but still falls through to reset = false, so the
                // cached list stays in force.
                if (PropertiesFile.lastModified() != LastModifiedTime) {
                    LOG.info("qr.properties file modified");
                    Properties prop = new Properties();
                    // try-with-resources closes the stream even when load throws, and the outer
                    // catch then keeps the old list.
                    try (FileInputStream in = new FileInputStream(PropertiesFile)) {
                        prop.load(in);
                    }
                    String capablefw;
                    if ((capablefw = prop.getProperty("aeefwcapable")) != null) {
                        String[] fws = capablefw.split(",", 0);
                        aeefwcapable = new ArrayList<>();
                        if (fws != null) {
                            for (String fw : fws) {
                                // Entries are trimmed and upper-cased. LinePrinting compares them
                                // case-insensitively against the current firmware hash.
                                aeefwcapable.add(fw = fw.trim().toUpperCase());
                                LOG.info("QR capable fw found: " + fw);
                            }
                        }
                    } else {
                        aeefwcapable = null;
                        LOG.info("aeefwcapable property not found");
                    }
                    // The time is stored only after a successful parse, so a failed read is
                    // retried on the next call.
                    LastModifiedTime = PropertiesFile.lastModified();
                }
                reset = false;
            }
        } catch (Exception e) {
            LOG.error("Failed to load qr.properties", e);
            LOG.info("Previous qr restriction kept");
            reset = false;
        }
        // Reached only when the file is absent: QR codes are then allowed for every firmware.
        if (reset) {
            aeefwcapable = null;
            LOG.info("QR printing not restricted");
        }
    }

    /**
     * Builds the full command sequence for one document. It mutates its input: it removes SU
     * placeholder free lines, CreateRI may rewrite item names, and LinePrinting may trim QR data.
     * For non-cancelled documents it also adds to the daily service charge in the registers. The
     * order of sections matters because the printer renders commands in sequence between the start
     * command and the type's close command.
     */
    public static ArrayList<String> GenerateReceipt(Document receiptData) {
        ArrayList<String> retval = new ArrayList<>();
        ArrayList<String> LineBuffer = new ArrayList<>();

        // Arms the once-per-receipt reload of qr.properties that happens at the first QR free
        // line.
        firstqr = true;
        
        if (receiptData.FreeLines != null) {
            // Drops text free lines holding a ${SU} or $(SU) placeholder before any printing pass.
            // This removes them from the caller's list, not from a copy.
            receiptData.FreeLines.removeIf(line -> FreeLineTypes.FreeLineText.equals(line.FreeLineType) && (line.FreeLineText.contains("${SU}") || line.FreeLineText.contains("$(SU)")));
        }

        // Becomes true only when an RT total is emitted. The ?GD query commands near the end are
        // written only after an RT.
        boolean haveRT = false;

        // Stays -1 when the item section is never entered. The final free-line pass then prints
        // every text, barcode and QR line whatever its ItemIndex.
        int itemindex = -1;
        // Holds the contractor number only in dual-contractor mode when the document names one
        // other than 3. Contractor 3 (both) and every other case give an empty field.
        String strcontractor = adeledrv.isDualContractor() && receiptData.Contractor != null && receiptData.Contractor != 3 ? Integer.toString(receiptData.Contractor) : "";

        // Invoice start command: Copy 0 takes the driver's InvoiceCopy default and any other value
        // passes through. Customer fields are cut to their command field widths with
        // StringUtils.left.
        if (receiptData.ReceiptType == DocumentType.Invoice) {
            int copy = 0;
            switch (receiptData.Copy) {
                case 0:
                    copy = adeledrv.InvoiceCopy;
                    break;
                default:
                    copy = receiptData.Copy;
                    break;
            }
            retval.add(String.format(
                "%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                receiptData.ReceiptType.FiscalStartValues(),
                StringUtils.left(StringUtils.left(receiptData.CustomerData.CustomerName, 100), 100),
                StringUtils.left(StringUtils.left(receiptData.CustomerData.AddressZip, 20), 20),
                StringUtils.left(StringUtils.left(receiptData.CustomerData.AddressCity, 50), 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlace, 50),
                StringUtils.left(StringUtils.left(receiptData.CustomerData.AddressPublicPlaceType, 20), 20),
                StringUtils.left(StringUtils.left(receiptData.CustomerData.AddressHouseNumber, 50), 50),
                StringUtils.left(StringUtils.left(receiptData.CustomerData.Taxid, 20), 20),
                copy,
                strcontractor));
        } else if (receiptData.ReceiptType == DocumentType.Receipt) {
            // Receipt copy count: -1 means no copy (0) and any other value means 1. Silent
            // printing, when the driver allows it and the document asks for it, forces 0.
            int copy = 0;
            switch (receiptData.Copy) {
                case -1:
                    copy = 0;
                    break;
                default:
                    copy = 1;
            }
                    
            if ((adeledrv.silentprintenabled) && (receiptData.SilentPrint)) {
                copy = 0;
            }        

            // In dual-contractor mode the second field carries the contractor string instead of
            // the copy count.
            retval.add(String.format("%s;%s", receiptData.ReceiptType.FiscalStartValues(), adeledrv.isDualContractor() ? strcontractor : copy));            
        } else if (receiptData.ReceiptType == DocumentType.PayIn || receiptData.ReceiptType == DocumentType.PayOut) {
            // Pay-in/pay-out copy field: -1 gives an empty field, 0 or 1 give "1", and larger
            // values pass through.
            String copy = "";
            switch (receiptData.Copy) {
                case -1:
                    copy = "";
                    break;
                case 0:
                case 1:
                    copy = "1";
                    break;
                default:
                    copy = String.valueOf(receiptData.Copy);
            }

            // When silent printing is enabled, the SilentPrint flag alone decides the copy field
            // (empty or "1") and overrides the Copy mapping above.
            if ((adeledrv.silentprintenabled)) {
                if (receiptData.SilentPrint) {
                    copy = "";
                } else {
                    copy = "1";
                }
            }          

            retval.add(String.format("%s;%s;%s;%s",
                receiptData.ReceiptType.FiscalStartValues(),
                receiptData.Reason,
                copy, strcontractor));   
        } else if (receiptData.ReceiptType == DocumentType.Refund || receiptData.ReceiptType == DocumentType.Void) {
            // Refund and void start lines name the original document, its issue date and the
            // reason, then the customer. Copy 0 is raised to 2.
            retval.add(String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                receiptData.ReceiptType.FiscalStartValues(),
                receiptData.OriginalDocument, 
                receiptData.IssueDate, 
                receiptData.Reason,
                StringUtils.left(receiptData.CustomerData.CustomerName, 100),
                StringUtils.left(receiptData.CustomerData.AddressZip, 20),
                StringUtils.left(receiptData.CustomerData.AddressCity, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlace, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlaceType, 20),
                StringUtils.left(receiptData.CustomerData.AddressHouseNumber, 50),
                StringUtils.left(receiptData.CustomerData.Taxid, 20),
                receiptData.Copy == 0 ? 2 : receiptData.Copy,
                strcontractor));
        } else if (receiptData.ReceiptType == DocumentType.FuelCard) {
            // Fuel card start: customer, plate number and copy, with 0 meaning 1. This command has
            // no contractor field.
            retval.add(String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                receiptData.ReceiptType.FiscalStartValues(),
                StringUtils.left(receiptData.CustomerData.CustomerName, 100),
                StringUtils.left(receiptData.CustomerData.AddressZip, 20),
                StringUtils.left(receiptData.CustomerData.AddressCity, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlace, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlaceType, 20),
                StringUtils.left(receiptData.CustomerData.AddressHouseNumber, 50),
                StringUtils.left(receiptData.CustomerData.Taxid, 20),
                receiptData.CustomerData.PlateNumber,
                receiptData.Copy == 0 ? 1 : receiptData.Copy));

        } else if (receiptData.ReceiptType == DocumentType.FuelCardVoid) {
            // Fuel card void adds the original document and issue date after the plate number.
            // Copy 0 becomes 2.
            retval.add(String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                receiptData.ReceiptType.FiscalStartValues(),
                StringUtils.left(receiptData.CustomerData.CustomerName, 100),
                StringUtils.left(receiptData.CustomerData.AddressZip, 20),
                StringUtils.left(receiptData.CustomerData.AddressCity, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlace, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlaceType, 20),
                StringUtils.left(receiptData.CustomerData.AddressHouseNumber, 50),
                StringUtils.left(receiptData.CustomerData.Taxid, 20),
                receiptData.CustomerData.PlateNumber,
                receiptData.OriginalDocument,
                receiptData.IssueDate,
                receiptData.Copy == 0 ? 2 : receiptData.Copy));
        } else if (receiptData.ReceiptType == DocumentType.HealthCard) {
            // Health card start carries the fund's name, address and code, each cut to its width,
            // before the customer data and membership. Copy 0 becomes 2.
            retval.add(String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                receiptData.ReceiptType.FiscalStartValues(),
                StringUtils.left(receiptData.HealthFundData.HealthFundName, 50),
                StringUtils.left(receiptData.HealthFundData.HealthFundAddress, 200),
                StringUtils.left(receiptData.HealthFundData.HealthFundCode, 50),
                StringUtils.left(receiptData.CustomerData.CustomerName, 100),
                StringUtils.left(receiptData.CustomerData.AddressZip, 20),
                StringUtils.left(receiptData.CustomerData.AddressCity, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlace, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlaceType, 20),
                StringUtils.left(receiptData.CustomerData.AddressHouseNumber, 50),
                StringUtils.left(receiptData.CustomerData.Taxid, 20),
                receiptData.HealthFundData.CustomerMembership, 
                receiptData.Copy == 0 ? 2 : receiptData.Copy));
        } else if (receiptData.ReceiptType == DocumentType.HealthCardVoid) {
            // The health card void passes the fund fields uncut, then adds the original document
            // and issue date. Copy 0 becomes 2.
            retval.add(String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                receiptData.ReceiptType.FiscalStartValues(),
                receiptData.HealthFundData.HealthFundName,
                receiptData.HealthFundData.HealthFundAddress,
                receiptData.HealthFundData.HealthFundCode,
                StringUtils.left(receiptData.CustomerData.CustomerName, 100),
                StringUtils.left(receiptData.CustomerData.AddressZip, 20),
                StringUtils.left(receiptData.CustomerData.AddressCity, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlace, 50),
                StringUtils.left(receiptData.CustomerData.AddressPublicPlaceType, 20),
                StringUtils.left(receiptData.CustomerData.AddressHouseNumber, 50),
                StringUtils.left(receiptData.CustomerData.Taxid, 20),
                receiptData.HealthFundData.CustomerMembership,
                receiptData.OriginalDocument,
                receiptData.IssueDate,
                receiptData.Copy == 0 ? 2 : receiptData.Copy));
        } else if (receiptData.ReceiptType == DocumentType.NonFiscal) {
            // An order on a non-fiscal document gets a fixed delivery heading with the reason
            // centred in 15 characters and no copy field.
            if (receiptData.IsOrderOnNonFisc()) {
                retval.add("BS;NAB;Rendelés");
                retval.add("PN;* " + StringUtils.center(receiptData.Reason, 15) + " *;11");
                retval.add("PN;* HÁZHOZSZÁLLÍTÁS *;11");
                retval.add("PN;*  HOME DELIVERY  *;11");
            }
            else {
                // Copy for other non-fiscal documents: "0" when printing silently, the given count
                // when it is 2 to 9, and "1" otherwise.
                String copy = "1";
                if ((adeledrv.silentprintenabled) && (receiptData.SilentPrint)) {
                    copy = "0";
                }
                else {
                    if ((receiptData.Copy > 1) && (receiptData.Copy < 10)) {
                        copy = Integer.toString(receiptData.Copy); 
                    }
                }

                // Name priority: the document's own non-empty name, then the driver default, then
                // "NAB". It is cut to 20 characters, so a 25-character name keeps its first 20.
                String docname = (receiptData.NonFiscalDocumentName != null) && (!receiptData.NonFiscalDocumentName.isEmpty()) ? receiptData.NonFiscalDocumentName : adeledrv.getDefaultNonFiscalDocumentName().isEmpty() ? "NAB" : adeledrv.getDefaultNonFiscalDocumentName();
                docname = docname.substring(0, Math.min(20, docname.length()));
                retval.add(String.format("%s;%s;%s;%s", "BS", docname, docname, copy));                
            }
        } else if (receiptData.ReceiptType == DocumentType.Empties && adeledrv.isDualContractor()) {
            // Empties has its own start only in dual-contractor mode, with copies raised to at
            // least 2. Otherwise Empties uses the generic start in the final else.
            retval.add(String.format("BRF;1;;;;;;;;;;;%s;%s", receiptData.Copy < 2 ? 2 : receiptData.Copy, strcontractor));
        } else if (receiptData.ReceiptType == DocumentType.Order) {
            retval.add(String.format("BFSN;%d", receiptData.Copy));            
        } else if (receiptData.ReceiptType == DocumentType.DayOpening) {

            // Day opening puts the RPG command for the current firmware hash ahead of the start
            // command, but only when one is composed.
            String rpgCommand = Rpg.getInstance().composeFiscalCommand(AdeleRegisters.registers.getAEEVersionHash());
            if (rpgCommand != null) {
                retval.add(rpgCommand);
            }

            retval.add(String.format("%s", receiptData.ReceiptType.FiscalStartValues()));                        
        } else {
            retval.add(String.format("%s", receiptData.ReceiptType.FiscalStartValues()));            
        }

        // Day-opening extras: UCC expiry warnings, the register type and the modem status, each
        // closed by a separator and a blank line.
        if (receiptData.ReceiptType == DocumentType.DayOpening) {
            if (adeledrv.printucc) {
                //ha a napnyitáskor valamelyik ucc 60 napon belül lejár, akkor kiírja a lejárat dátumát
                if (adeledrv.GetUCC()) {
                    // UCC dates are parsed as yyyy.MM.dd. An empty or unparsable value stays null
                    // and is left out of the warning.
                    SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy.MM.dd");
                    Date bat = null, maint = null;
                    String ucc_bat = AdeleRegisters.registers.getUCC1();//akkumulátor csere
                    String ucc_maint = AdeleRegisters.registers.getUCC2();//karbantartás
                    if (!ucc_bat.isEmpty()) {
                        try {
                            bat = datetimeformat.parse(ucc_bat);
                        }
                        catch (Exception e) {  
                        }
                    }
                    if (!ucc_maint.isEmpty()) {
                        try {
                            maint = datetimeformat.parse(ucc_maint);
                        }
                        catch (Exception e) {  
                        }
                    }
                    // 5184000 seconds is 60 days. Any date before now plus 60 days triggers the
                    // warning, and that includes dates already past.
                    Date exp = Date.from(Instant.now().plusSeconds(5184000));//60*60*24*60
                    if ((bat != null && bat.before(exp)) || (maint != null && maint.before(exp))) {

                        retval.add("PN;*** UCC KÓD LEJÁRAT ***;10");

                        if (bat != null && bat.before(exp)) {
                            retval.add("PN;Akkumulátor:;01;" + ucc_bat);
                        }
                        if (maint != null && maint.before(exp)) {
                            retval.add("PN;Karbantartás:;01;" + ucc_maint);
                        }
                        retval.add("PN;-;31");
                        retval.add("PN; ;0");
                    }
                }
            }

            // Only a non-standard register type gets a line, showing its text value.
            if (adeledrv.cashRegisterType != CashRegisterType.Standard) {
                retval.add("PN;Pénztárgép típusa:;");
                retval.add("PN;" + adeledrv.cashRegisterType.getTextVals());
                retval.add("PN;-;31");
                retval.add("PN; ;0");
            }

            // GetModem refreshes the modem registers first, so the signal and last-communication
            // values are current.
            if (adeledrv.printlastcomm) {
                adeledrv.GetModem();
                retval.add("PN;*** NAV KOMMUNIKÁCIÓS ÁLLAPOT ***;10");

                retval.add("PN;Térerő:;01;" + AdeleRegisters.registers.Modem.getCellSignalStrength() + " %");
                retval.add("PN;Utolsó kommunikáció:;01;" + AdeleRegisters.registers.Modem.getLastCommunication());

                retval.add("PN;-;31");
                retval.add("PN; ;0");
            }
        }   

        if ((adeledrv.dstoresim) && (receiptData.ReceiptType == DocumentType.DayOpening)) {
            retval.add("PN;-;31");            
        }

        // The item section runs for all fiscal sale, return and card types, and for non-fiscal
        // documents that carry items.
        if (receiptData.ReceiptType == DocumentType.Invoice || receiptData.ReceiptType == DocumentType.Receipt || receiptData.ReceiptType == DocumentType.Refund || receiptData.ReceiptType == DocumentType.Void || receiptData.ReceiptType == DocumentType.Empties || receiptData.ReceiptType == DocumentType.Order || receiptData.ReceiptType == DocumentType.FuelCard || receiptData.ReceiptType == DocumentType.FuelCardVoid || receiptData.ReceiptType == DocumentType.HealthCard || receiptData.ReceiptType == DocumentType.HealthCardVoid || receiptData.ItemOnNonFiscal()) {            
            if (receiptData.ReceiptType == DocumentType.Receipt)
            {            
                // A check number longer than 3 characters prints its characters at indexes 2 and 3
                // as a large order number, so "A1234" prints "23".
                if (receiptData.CheckNumber != null && receiptData.CheckNumber.length() > 3)
                {     
                    retval.add("PN;-;30");           
                    retval.add("PN;ORDER NUMBER - RENDELÉSED SZÁMA;10");  
                    retval.add("PN; ");                 
                    retval.add("PN; " + receiptData.CheckNumber.substring(2, 4) + ";0x1F");
                    retval.add("PN;-;30");                                    
                }
            }  
                        
            //csak a nyomtatni kivánt szabad szovegeket adjuk vissza most
            if ((receiptData.FreeLines != null) && (receiptData.FreeLines.size() > 0)) {
                // Free lines with ItemIndex -2 print before the item header.
                for (FreeLine item : receiptData.FreeLines) {
                    if ((item.FreeLineType == FreeLineTypes.FreeLineText) && (item.ItemIndex == -2)) {
                        LinePrinting(retval, LineBuffer, item);
                    }
                }
            }            

            // The item header is skipped for receipts when the driver disables it, and for every
            // document with no items.
            if (((receiptData.ReceiptType != DocumentType.Receipt) || (!adeledrv.disableitemheader)) && (receiptData.Items != null) && (!receiptData.Items.isEmpty())) {//ha üres, akkor nem irok semmit
                if (adeledrv.newitemlinestyle) {
                    retval.add("PN;Megnevezés;01");
                    retval.add("PN;Menny. Me. Egységár;01;Érték   ÁFA");
                }
                else {
                    retval.add("PN;  ÁFA Megnevezés;01");
                    retval.add("PN;Menny. Me. Egységár;01;Érték");
                }
                // An extra header line appears if any item has an article number. ExtraHeader
                // replaces the "Cikkszám" label and is cut to the printer line width.
                if (receiptData.Items.stream().filter((item) -> item.ArticleNumber != null && !item.ArticleNumber.isEmpty()).count() > 0) {
                    retval.add(String.format("PN;%s;01", receiptData.ExtraHeader != null && !receiptData.ExtraHeader.isEmpty() ? StringUtils.left(receiptData.ExtraHeader, adeledrv.getPrinterLineWidth()) : "Cikkszám"));
                }
                retval.add("PN;-;30");
            }

            // From here on itemindex is at least 0, so the closing free-line pass prints only
            // lines with ItemIndex -1.
            itemindex = 0;
            //csak a nyomtatni kivánt szabad szovegeket adjuk vissza most
            if ((receiptData.FreeLines != null) && (receiptData.FreeLines.size() > 0)) {
                for (FreeLine item : receiptData.FreeLines) {
                    // Free lines with ItemIndex 0 print after the header and before the first
                    // item.
                    if ((item.FreeLineType == FreeLineTypes.FreeLineText) && (item.ItemIndex == 0)) {
                        LinePrinting(retval, LineBuffer, item);
                    }
                }
            }

            if (receiptData.Items != null) {
                // itemindex counts non-null items from 1 and is raised before the skip check, so a
                // skipped item still takes its number. Its keyed free lines are skipped with it.
                for (Item item : receiptData.Items) {
                    if (item != null) {
                        itemindex++;
                        // The condition reduces to a zero value with a negative quantity. Value 0
                        // and quantity -1 is skipped, while value 0 and quantity 2 still prints.
                        if ((item.getValue() == 0 && !(item.getValue() == 0 && item.Quantity >= 0)) ) {
                            LOG.info("Item(" + item.Name + ") is skipped");
                            continue;//0 erteku, negativ mennyisegu sorokat nem irok
                        }
                        // Per item the order is: pre-lines, the item command, post-lines, then
                        // free lines keyed to this item's 1-based index.
                        retval.addAll(CreatePrePostLines(item.PreLines));
                        retval.addAll(CreateRI(item, receiptData));
                        retval.addAll(CreatePrePostLines(item.PostLines));
                                                
                        //csak a nyomtatni kivánt szabad szovegeket adjuk vissza most
                        if ((receiptData.FreeLines != null) && (receiptData.FreeLines.size() > 0)) {
                            for (FreeLine freeLine : receiptData.FreeLines) {
                                if ((freeLine.FreeLineType == FreeLineTypes.FreeLineText) && (freeLine.ItemIndex == itemindex)) {
                                    LinePrinting(retval, LineBuffer, freeLine);
                                }
                            }
                        }     
                        
                        // With NTAK debug on, the item code and category follow each item, closed
                        // by a filled line of asterisks.
                        if (rmsclient.isNtak_debug()) {
                            LOG.debug("NTAK_debug");
                            LinePrinting(retval, LineBuffer, new FreeLine("* NTAK debug item code: " + item.ItemCode));
                            LinePrinting(retval, LineBuffer, new FreeLine("* NtakCategory: " + item.NtakCategory));
                            LinePrinting(retval, LineBuffer, new FreeLine("*", FreeLineAlignment.LineFill));
                        }
                        
                    }
                }
            }

            // A non-fiscal document prints a PN total line instead of RT, so haveRT stays false
            // and no ?GD queries follow.
            if (receiptData.ItemOnNonFiscal()) {
                if ((receiptData.Items != null) && (!receiptData.Items.isEmpty())) {//ha üres, akkor nem irok semmit
                    retval.add("PN;-;30");            
                    retval.add(String.format("PN;ÖSSZEG:;1;%s %s", osszegdf.format(receiptData.getTotal()[0]), mainCurrency));
                    retval.add("PN; ;0");
                }
            }
            else {
                //RT val zarjuk a teliseket
                retval.add("RT;" + osszegdf.format(receiptData.Amount * szorzo));
                haveRT = true;
            }

            // Currency information: Preparation uses the register's euro rate, and Forint with
            // euro printing uses the rate from the payments. A zero rate prints nothing and leaves
            // currtype empty.
            double rate = 0;
            String currtype = "";                
            EuroMode euromode;
            
            if ((euromode = AdeleRegisters.registers.getEuroMode()) == EuroMode.Preparation || (AdeleRegisters.registers.getEuroMode() == EuroMode.Forint && adeledrv.getPrintEuroban())) {
                rate = (euromode == EuroMode.Preparation) ? AdeleRegisters.registers.getEuroRate() : receiptData.getEuroRateFromPayments();
                if (rate != 0) {
                    retval.add(String.format("PN;EURÓBAN:;0;%s%s EUR", receiptData.ReceiptType.IsRefundOrVoid() ? "-" : "", osszegeuro.format(receiptData.getTotal()[0] / rate)));
                    retval.add(String.format("PN;  ÁRFOLYAM: %s Ft/EUR;0", arfolyam.format(rate)));
                    currtype = "EUR";
                }
            }
            else if (euromode == EuroMode.Transition) {
                rate = 1 / AdeleRegisters.registers.getEuroRate();
                retval.add(String.format("PN;FORINTBAN:;0;%s%s Ft", receiptData.ReceiptType.IsRefundOrVoid() ? "-" : "", osszegdfezres.format(receiptData.getTotal()[0] / rate)));
                retval.add(String.format("PN;  ÁRFOLYAM: %s EUR/100 Ft;0", arfolyamprint.format(rate * 100)));
                currtype = "HUF";
            }
            if (receiptData.Payments != null) {
                // A local copy that the lambda can capture. It holds the currency already printed
                // above, so that currency is not repeated below.
                String ignoreCurrency = currtype;
                HashSet<String> curr = new HashSet<>();
                //az osszes idegen valutat kiiratjuk a PN-ben
                receiptData.Payments.stream().filter((Payment p) -> p.PaymentType == PaymentType.ForeignCurrency && !p.PaymentName.equalsIgnoreCase(ignoreCurrency)).forEach((p) -> {
                    if (!curr.contains(p.PaymentName)) {
                        String mult100 = "";
                        // A rate below 1 whose string form has more than 7 digits after the point
                        // is shown per 100 units. "0.00251234" has 8 digits (10 - 1 = 9 > 8) and
                        // gets the prefix, while "0.0025" does not.
                        if (p.PaymentRate < 1) {
                            String strRate = String.valueOf(p.PaymentRate);
                            int dec = strRate.indexOf('.');
                            if (dec > -1 && strRate.length() - dec > 8) {
                                mult100 = "100 ";
                            }
                        }
                    
                        // The total converted to the currency prints only with the driver's
                        // print-all-currencies option. The rate line always prints.
                        if (adeledrv.getPrintAllValuta()) {
                            retval.add(String.format("PN;%s:;0;%s%s %s", p.PaymentName, receiptData.ReceiptType.IsRefundOrVoid() ? "-" : "", osszegeuro.format(receiptData.getTotal()[0] / p.PaymentRate.doubleValue()), p.PaymentName));
                        }
                        // The home-currency label is mainCurrency before Transition and "EUR"
                        // after it. With the 100 prefix the rate is shown multiplied by 100.
                        retval.add(String.format("PN;  ÁRFOLYAM: %s %s/%s%s;0", arfolyamprint.format(p.PaymentRate.doubleValue() * (mult100.isEmpty() ? 1 : 100)), AdeleRegisters.registers.getEuroMode().ordinal() < EuroMode.Transition.ordinal() ? mainCurrency : "EUR", mult100, p.PaymentName));
                        curr.add(p.PaymentName);
                    }
                });
                if (receiptData.Payments.stream().filter((Payment p) -> p.PaymentType == PaymentType.ForeignCurrency).findFirst().isPresent()) {
                    retval.add("PN; ;0");
                }
            }
        }

        double payedtotal = 0;
        double change = 0;
        // "Paid to customer" line for void, refund and empties in extended middleware mode, unless
        // the pay-to-customer and signature parts are disabled. The amount format follows the euro
        // mode.
        if (adeledrv.extendedmiddleware && (!adeledrv.isDisablePayToCustomerAndSignatureParts()) && (receiptData.ReceiptType == DocumentType.Void || receiptData.ReceiptType == DocumentType.Refund || receiptData.ReceiptType == DocumentType.Empties)) { 
            FreeLine fl = new FreeLine();
            fl.FreeLineText = "VEVŐ RÉSZÉRE KIFIZETVE: ";
            fl.FreeLineRightAlignedText = String.format("%s %s", (AdeleRegisters.registers.getEuroMode().ordinal() < EuroMode.Transition.ordinal()) ? osszegdfezres.format(receiptData.getRefundedTotal()) : osszegeuro.format(receiptData.getRefundedTotal()), mainCurrency);
            LinePrinting(retval, LineBuffer, fl);
            FreeLine fl2 = new FreeLine();
            fl2.FreeLineText = "-";
            fl2.FreeLineAlignment = FreeLineAlignment.LineFill;
            LinePrinting(retval, LineBuffer, fl2);
       }
            
        // Payments are printed for every type except NonFiscal and Order. The first Received
        // payment comes first, then every other payment in list order.
        if ((receiptData.ReceiptType != DocumentType.NonFiscal) && (receiptData.Payments != null) && (receiptData.ReceiptType != DocumentType.Order)) {                
            Optional<Payment> received = receiptData.Payments.stream().filter((Payment pay) -> pay.PaymentType == PaymentType.Received).findFirst();
            if (received.isPresent()) {
                Payment pay = received.get();
                retval.addAll(CreateTeli(pay, receiptData.ReceiptType, receiptData.getPaymentContractor()));
                // The amount due is the document total plus the received amount, so a total of
                // 1000 with 200 received prints 1200.
                retval.add(String.format("PN;FIZETENDŐ:;0;%s %s", (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal() ? osszegdfezres : osszegeuro).format((receiptData.getTotal()[0] + pay.Amount)), mainCurrency));                    
                retval.add("PN; ;0");
            }
            receiptData.Payments.stream().filter((Payment pay) -> pay.PaymentType != PaymentType.Received).forEach((item) -> {
                retval.addAll(CreateTeli(item, receiptData.ReceiptType, receiptData.getPaymentContractor()));
            });

            retval.add("PN; ;0");            
            if (receiptData.Items != null) {
                // Items coded __CAT_5003__ get an extra bold line with name and value, always
                // suffixed "Ft" whatever the euro mode.
                receiptData.Items.forEach((t) -> {
                    if (t.ItemCode != null && t.ItemCode.equalsIgnoreCase("__CAT_5003__")) { 
                        retval.add("PN; ;0");            
                        retval.add(String.format("PN;%s:;1;%s Ft", t.Name, osszegdf.format(t.Value)));                
                    }
                });            
            }
        }

        // A loyalty card number prints as a label line and is also passed to the printer with the
        // NYL command.
        if (receiptData.ReceiptType == DocumentType.Receipt || receiptData.ReceiptType == DocumentType.Invoice) {
            if (receiptData.LoyaltyCardNumber != null && !receiptData.LoyaltyCardNumber.isEmpty()) {
                AddMultiFreeline(retval, adeledrv.getLoyaltyCardLabel(), receiptData.LoyaltyCardNumber, null);
                retval.add(String.format("NYL;%s", receiptData.LoyaltyCardNumber));
                retval.add("PN; ;0");            
            }
        }

        retval.addAll(CreateVatSummaryInfo(receiptData));

        // Void and refund in extended middleware mode print the reason heading, the status text
        // for the Reason and, unless disabled, signature spaces.
        if (adeledrv.extendedmiddleware && (receiptData.ReceiptType == DocumentType.Void || receiptData.ReceiptType == DocumentType.Refund)) {
            FreeLine fl2 = new FreeLine();
            fl2.FreeLineText = "-";
            fl2.FreeLineAlignment = FreeLineAlignment.LineFill;
            LinePrinting(retval, LineBuffer, fl2);
            FreeLine fl = new FreeLine();
            fl.FreeLineText = receiptData.ReceiptType == DocumentType.Void ? "SZTORNÓ OKA:" : "VISSZÁRU OKA:";
            LinePrinting(retval, LineBuffer, fl);
            FreeLine reason = new FreeLine();
            reason.FreeLineText = status.get(receiptData.Reason);
            LinePrinting(retval, LineBuffer, reason);
            //aláírás helyek
            if (!adeledrv.isDisablePayToCustomerAndSignatureParts()) {
                LinePrinting(retval, LineBuffer, fl2);
                LinePrinting(retval, LineBuffer, new FreeLine(" "));
                LinePrinting(retval, LineBuffer, new FreeLine(" "));
                LinePrinting(retval, LineBuffer, new FreeLine(" "));
                LinePrinting(retval, LineBuffer, new FreeLine(" "));
                LinePrinting(retval, LineBuffer, new FreeLine(" "));
                LinePrinting(retval, LineBuffer, new FreeLine("................    ................", FreeLineAlignment.CenterAligned));
                // With the manager option the first pair is cashier and manager, and a third line
                // for the customer follows. Otherwise it is seller and customer.
                LinePrinting(retval, LineBuffer, new FreeLine(adeledrv.isAddManagerToSignatureParts() ? "    KASSZÁS              VEZETŐ     " : "     ELADÓ                VEVŐ      ", FreeLineAlignment.CenterAligned));
                if (adeledrv.isAddManagerToSignatureParts()) {
                    LinePrinting(retval, LineBuffer, new FreeLine(" "));
                    LinePrinting(retval, LineBuffer, new FreeLine(" "));
                    LinePrinting(retval, LineBuffer, new FreeLine(" "));
                    LinePrinting(retval, LineBuffer, new FreeLine(" "));
                    LinePrinting(retval, LineBuffer, new FreeLine(" "));
                    LinePrinting(retval, LineBuffer, new FreeLine("................", FreeLineAlignment.CenterAligned));
                    LinePrinting(retval, LineBuffer, new FreeLine("VEVŐ", FreeLineAlignment.CenterAligned));
                }
                LinePrinting(retval, LineBuffer, new FreeLine(" "));
            }
        }

        //csak a nyomtatni kivánt szabad szovegeket adjuk vissza most
        if ((receiptData.FreeLines != null) && (!receiptData.FreeLines.isEmpty())) {
            // Closing pass: text, barcode and QR lines with ItemIndex -1. If the item section
            // never ran, every such line prints, whatever its index.
            for (FreeLine item : receiptData.FreeLines) {
                if (((item.FreeLineType == FreeLineTypes.FreeLineText) || (item.FreeLineType == FreeLineTypes.Barcode) || (item.FreeLineType == FreeLineTypes.Qrcode)) && ((item.ItemIndex == -1) || (itemindex == -1))) {
                    LinePrinting(retval, LineBuffer, item);
                }
            }
        }

        // In store simulation, day opening ends with a fixed cashier line carrying the transaction
        // ID.
        if ((adeledrv.dstoresim) && (receiptData.ReceiptType == DocumentType.DayOpening)) {
            retval.add("PN;-;31");               
            retval.add("PN;PÉNZTÁR:101 PÉNZTÁROS: 175222 TRSZ: " + AdeleRegisters.registers.getTransactionID(true));            
        }
        
        // Card-settled documents carry a fixed notice that they settle by invoice and do not
        // entitle cash.
        if (receiptData.ReceiptType == DocumentType.FuelCard || receiptData.ReceiptType == DocumentType.FuelCardVoid || receiptData.ReceiptType == DocumentType.HealthCard || receiptData.ReceiptType == DocumentType.HealthCardVoid) {                        
            retval.add("PN; ;0");
            retval.add("PN;A VÁSÁRLÁS ELLENÉRTÉKE SZÁMLA ALAPJÁN;10");            
            retval.add("PN;BANKI ÁTUTALÁSSAL KERÜL KIEGYENLÍTÉSRE;10");
            retval.add("PN; ;0");
            retval.add("PN;A BIZONYLAT KÉSZPÉNZ ÁTVÉTELÉRE;10");
            retval.add("PN;NEM JOGOSÍT;10");
        }

        // A check number longer than 1 character prints in full at the bottom of a receipt.
        if (receiptData.ReceiptType == DocumentType.Receipt && receiptData.CheckNumber != null && receiptData.CheckNumber.length() > 1)
        {
            retval.add("PN;");
            retval.add("PN;-;30");            
            retval.add("PN;CHECK NUMBER:;0;" + receiptData.CheckNumber);            
        } 
   
        // A cancelled document ends with RV instead of the close command. No service charge, UDW,
        // macro or ?GD lines are added.
        if (receiptData.Cancelled) {
            retval.add("RV");
        }
        else {
            
            // The store and restaurant simulations add fixed footers only for sale and return
            // types. The store one takes priority.
            if ((adeledrv.dstoresim) && ((receiptData.ReceiptType == DocumentType.Receipt) || (receiptData.ReceiptType == DocumentType.Invoice) || (receiptData.ReceiptType == DocumentType.Refund) || (receiptData.ReceiptType == DocumentType.Void) || (receiptData.ReceiptType == DocumentType.Empties)))
            {            
                retval.add("PN;.;31");            
                retval.add("PN;KÖSZÖNJÜK A VÁSÁRLÁST! WWW.BOLT.EXAMPLE;10");            
                retval.add("PN;A NETA KÖTELEZETTSÉG AZ ELADÓT TERHELI;10");
                retval.add("PN;KÖZV.SZOLG. ESETÉN AT ÁFA TV. 160. § SZERINT;10");
                retval.add("PN;.;31");            
                retval.add("PN;Nyitva tartás;10");            
                retval.add("PN;H-P: 06:30 - 20:00;10");            
                retval.add("PN;SZO: 06:30 - 20:00;10");            
                retval.add("PN;V: ZÁRVA;10");            
                retval.add("PN;.;31");            
                retval.add("PN;PÉNZTÁR:101 PÉNZTÁROS: 175222 TRSZ: " + AdeleRegisters.registers.getTransactionID(true));
            }
            else if ((adeledrv.restaurantsim) && ((receiptData.ReceiptType == DocumentType.Receipt) || (receiptData.ReceiptType == DocumentType.Invoice) || (receiptData.ReceiptType == DocumentType.Refund) || (receiptData.ReceiptType == DocumentType.Void) || (receiptData.ReceiptType == DocumentType.Empties)))
            {            
                retval.add("PN; ;0");
                retval.add("PN;-;31");
                retval.add("PN;RENDELÉSI TÍPUS:;0;HELYBEN");
                retval.add("PN;Értékesítőhely:;0;1 - Étterem");
                retval.add("PN;Check szám:;0;" + AdeleRegisters.registers.getTransactionID(true)); 
                retval.add("PN;ASZTALSZÁM:;0;1");
                retval.add("PN;-;31");
            }   
            
            // A positive service charge is added to the daily total in the registers, rounded in
            // the current mode. The new total is written to user data area 64, left-padded with
            // zeros to 64 characters.
            if (((receiptData.ReceiptType == DocumentType.Receipt) || (receiptData.ReceiptType == DocumentType.Invoice)) && (receiptData.getServiceCharge() > 0)) {
                AdeleRegisters.registers.setServiceCharge(RoundValue(AdeleRegisters.registers.getServiceCharge() + receiptData.getServiceCharge(), null));
                LOG.debug("Transaction service charge total: " + receiptData.getServiceCharge());
                LOG.debug("Daily service charge total: " + AdeleRegisters.registers.getServiceCharge());
                retval.add("UDW;64;" + Util.leftPad(osszeg_udw.format(AdeleRegisters.registers.getServiceCharge()), 64, '0'));
            }
                    
            // User data area 192 always gets the cash drawer amount recorded under the cash name.
            retval.add("UDW;192;" + Util.leftPad(osszeg_udw.format(AdeleRegisters.registers.cdm.getAmount("KÉSZPÉNZ")), 64, '0'));
            
            if ((receiptData.ReceiptType == DocumentType.Receipt || receiptData.ReceiptType == DocumentType.Invoice || receiptData.ReceiptType == DocumentType.Refund || receiptData.ReceiptType == DocumentType.Void) && rmsclient.isNtak_debug()) {
                retval.add("PN; ;0");                
                retval.add("PN;*;30");                
                retval.add("PN;* NTAK document open: " + dateTimeFormat.format(receiptData.DocumentOpen) + ";0;*");                
                retval.add("PN;* NTAK document close: " + dateTimeFormat.format(receiptData.DocumentClose) + ";0;*");                
                retval.add("PN;* NTAK takeaway: " + receiptData.Takeaway + ";0;*");                
                retval.add("PN;*;30");                
            }
            
            // Non-fiscal documents with items, and orders, get a "not valid for cash payment"
            // notice.
            if ((receiptData.ItemOnNonFiscal() && (!receiptData.Cancelled) && (receiptData.Items != null) && (receiptData.Items.size() > 0)) || (receiptData.ReceiptType == DocumentType.Order)) {
                retval.add("PN; ;0");
                retval.add("PN;KÉSZPÉNZ ÁTVÉTELÉRE NEM JOGOSÍT;11");            
                retval.add("PN;NOT VALID FOR CASH PAYMENT;11");   
            }
                
            // Sets paper cutting from DisableAutoCut before closing. Cutting is switched back on
            // after the close command, so the setting does not carry over to the next document.
            retval.add(String.format("${MIDMACRO_PAPERCUT_ENABLE(%s)}", !receiptData.DisableAutoCut));

            // The footer barcode macro is added only when all four POS identifiers are present on
            // a receipt or invoice.
            if (receiptData.StoreNumber != null && receiptData.PosInternalTransactionId != null && receiptData.PosNumber != null && receiptData.PosDate != null && (receiptData.ReceiptType == DocumentType.Receipt || receiptData.ReceiptType == DocumentType.Invoice)) {
                retval.add(String.format("${MIDMACRO_GENERATE_LIDLFOOTERBARCODE(%s|%s|%s|%s)}", receiptData.StoreNumber, receiptData.PosInternalTransactionId, receiptData.PosNumber, receiptData.PosDate));
            }

            // ?GD queries follow an RT only. In dual-contractor mode, contractor 3 queries both
            // contractors 1 and 2.
            if (haveRT) {
                if (adeledrv.isDualContractor()) {
                    if (receiptData.Contractor == 3) {
                        retval.add("?GD;103;;;1");
                        retval.add("?GD;103;;;2");
                    } else {
                        retval.add(String.format("?GD;103;;;%d", receiptData.Contractor));
                    }
                } else {
                    retval.add("?GD;103");
                }
            }
            
            retval.add(receiptData.ReceiptType.FiscalCloseValues());
            if (receiptData.DisableAutoCut) {
                retval.add("${MIDMACRO_PAPERCUT_ENABLE(true)}");                
            }            
        }
        
        if ((adeledrv.dstoresim) && (receiptData.ReceiptType == DocumentType.DayOpening) && (!receiptData.Cancelled)) {
            retval.add("BS;BEJELENTKEZÉS;BEJELENTKEZÉS");
            retval.add("PN;Bejelentkezés: 1;0;Elsz.sz.: 20032700");
            retval.add("PN;Név: Minta Béla");
            retval.add("PN;Pénztáros azonosító: 175222");
            retval.add("VS");
        }

        // In store simulation user data area 128 carries the transaction ID for every document,
        // cancelled ones included.
        if (adeledrv.dstoresim) {
            retval.add("UDW;128;" + Util.leftPad(osszeg_udw.format(AdeleRegisters.registers.getTransactionID(false)), 64, '0'));
        }        
        
        return retval;
    }

    /**
     * Builds per-VAT-rate gross, net and VAT lines for the document types listed in the driver
     * configuration. VAT rates are codes 1 to 5 that index the five driver percentages. Reversal
     * types multiply the printed sums by -1. Lines follow HashMap iteration order, not item order.
     */
    private static ArrayList<String> CreateVatSummaryInfo(Document doc) {
        ArrayList<String> res = new ArrayList<>();
        if (adeledrv.PrintVatSummaryInfoOn.contains(doc.ReceiptType.name()) && (doc.Items != null) && (adeledrv.adeleinfo != null) && !doc.IsOrderOnNonFisc()) {
            Map<Integer, double[]> vatmap = new HashMap<>();

            double[] vatrates = new double[]{adeledrv.adeleinfo.VAT1, adeledrv.adeleinfo.VAT2, adeledrv.adeleinfo.VAT3, adeledrv.adeleinfo.VAT4, adeledrv.adeleinfo.VAT5};            
            int mult = doc.ReceiptType == DocumentType.Void || doc.ReceiptType == DocumentType.Refund || doc.ReceiptType == DocumentType.Empties || doc.ReceiptType == DocumentType.FuelCardVoid || doc.ReceiptType == DocumentType.HealthCardVoid ? -1 : 1;
            int places = AdeleRegisters.registers.getEuroMode().ordinal() >= EuroMode.Transition.ordinal() ? 2 : 0;
            for (Item item : doc.Items) {
                        // The two-slot array holds the gross value and the VAT accumulated for one
                        // rate code.
                        double[] values = vatmap.get(item.VatRate);
                        if (values == null) {
                            vatmap.put(item.VatRate, values = new double[2]);
                        }
                        double itemvalue = item.getValue();
                        // VAT is taken out of the gross value and rounded in the current mode:
                        // 1270 at 27% gives 1270 × (1 − 1/1.27) = 270.
                        double vat = RoundValue(itemvalue * (1 - (1 / (1 + vatrates[item.VatRate - 1] / 100))), null);
                        // Empties, discount, non-business discount and loss items reduce both
                        // sums.
                        if ((item.ItemType == ItemTypes.Empties) || (item.ItemType == ItemTypes.Discount) || (item.ItemType == ItemTypes.NonBusinessDisocunt) || (item.ItemType == ItemTypes.Loss)) {
                            vat *= -1;
                            itemvalue *= -1;
                        }
                        values[0] += itemvalue;
                        values[1] += vat;                
            }
                
            String[] labels = adeledrv.getVatlabel();            
            vatmap.forEach((rate, value) -> {
                // A rate whose gross sums to exactly zero prints nothing.
                if (value[0] != 0) {
                    // A zero-percent rate with a non-empty label shows the label. Otherwise the
                    // percentage is shown, for example "(27.00%)".
                    String vatstr = (labels[rate - 1].length() > 0) && (vatrates[rate - 1] == 0) ? String.format("(%5s)", labels[rate - 1]) : String.format("(%5.2f%%)", vatrates[rate - 1]);
                    res.add(String.format("PN;Bruttó összeg  %7s:;0;%s %s", vatstr, (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal() ? osszegdfezres : osszegeuro).format(mult * value[0]), mainCurrency));                    
                    res.add(String.format("PN;Nettó összeg   %7s:;0;%s %s", vatstr, (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal() ? osszegdfezres : osszegeuro).format(mult * (value[0] - value[1])), mainCurrency));
                    res.add(String.format("PN;ÁFA-tartalom   %7s:;0;%s %s", vatstr, (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal() ? osszegdfezres : osszegeuro).format(mult * value[1]), mainCurrency));
                    res.add("PN; ;0");
                }
            });
        }

        return res;
    }

    /**
     * Builds a non-fiscal order summary. Regular and service items are listed and summed,
     * discounts are shown with a minus sign, and other types print nothing. CheckNumber must have
     * at least 4 characters for the order number slice.
     */
    public static ArrayList<String> GenerateTemplate(Document receiptData) {
        ArrayList<String> retval = new ArrayList<>();
        
        // total is an int, so each += on the item value narrows the sum to an int.
        int total = 0;

        retval.add("BS;ÖSSZESÍTŐ;ÖSSZESÍTŐ");
        retval.add("PN; ");
        retval.add("PN;ORDER SUMMARY - RENDELÉSI ÖSSZESÍTŐ;11");
        retval.add("PN;-;30");

        if (receiptData.Items != null) {
            for (Item itm : receiptData.Items) {
                switch (itm.ItemType) {
                    case Surcharge:
                        break;
                    case Item:
                    case ServiceCharge:                            
                        retval.add("PN;" + itm.Name);
                        // The item line layout comes from the Document.ItemFormat setting, with a
                        // built-in default that has fields for quantity, unit, unit price, value
                        // and a trailing space.
                        retval.add("PN;" + String.format(adeledrv.env.getProperty("Document.ItemFormat", "%10s %6s %13s %9s%s"), mennyisegdf.format(itm.Quantity), itm.QuantityUnit, unitPriceFormatter.format(itm.Price), priceFormatter.format(itm.Value), " "));                    
                        total += itm.Value;
                        break;
                    case Discount:
                        retval.add("PN;" + itm.Name);
                        retval.add("PN;;0;-" + priceFormatter.format(itm.Value));                    
                        break;
                    case NonBusinessDisocunt:
                        break;
                    case Loss:
                        break;
                    case Empties:
                        break;
                    default:
                        break;
                }               
            }
        }
        
        retval.add("PN;-;30");            
        retval.add("PN;TOTAL:;03;" + total);                
        retval.add("PN; ");                 
        retval.add("PN; ");                                     
        retval.add("PN;CHECK NUMBER:;0;" + receiptData.CheckNumber);
        retval.add("PN;ORDER NUMBER - RENDELÉSED SZÁMA;10");  
        retval.add("PN; ");                 
        // The order number is the characters at indexes 1 to 3, so "A1234" prints "123".
        retval.add("PN;" + receiptData.CheckNumber.substring(1, 4) + ";0x1F");
                      
        retval.add("VS");

        return retval;        
    }

    /**
     * Builds the day-closing sequence. In store simulation it first prints the drawer contents as
     * pay-out lines and a logout slip. In all cases it clears the drawer and the daily service
     * charge, zeroes user data areas 64 and 192, and then issues Z. The dictionary deletions run
     * while the list is built, before any command reaches the printer.
     */
    public static ArrayList<String> GenerateZ() {
        ArrayList<String> retval = new ArrayList<>();

        retval.add("DSP;1;1;NAPZÁRÁS               FOLYAMATBAN ...;1");

        if (adeledrv.dstoresim) {
            retval.add("BCOUT;31");
            retval.add("PN;-;31");
                        
            // Each drawer entry becomes a pay-out TELI line for contractor 2.
            AdeleRegisters.registers.cdm.getDrawerContent().forEach((item) -> {
                retval.addAll(CreateTeli(item.GetPayment(), DocumentType.PayOut, 2));
            });       
        
            AdeleRegisters.registers.cdm.getDrawerContent().forEach((item) -> {
                AdeleRegisters.registers.cdm.AddItem(item.GetPayment(), true);
            });        
                
            retval.add("ECOUT");            
        
            // The drawer is cleared only after both passes over its contents.
            AdeleRegisters.registers.cdm.Clear();
        
            retval.add("BS;KILÉPTETÉS;KILÉPTETÉS");
            retval.add("PN;Név: Minta Béla");
            retval.add("PN;Pénztáros azonosító: 175222");
            retval.add("PN;Titkos szám: 1234");
            retval.add("VS");
            retval.add("UDW;128;" + Util.leftPad(osszeg_udw.format(AdeleRegisters.registers.getTransactionID(false)), 64, '0'));
        }
        else {
            AdeleRegisters.registers.cdm.Clear();
        }

        // The daily service charge is reset and the zero written back to area 64 before Z.
        AdeleRegisters.registers.setServiceCharge(0);
        retval.add("UDW;64;" + Util.leftPad(osszeg_udw.format(AdeleRegisters.registers.getServiceCharge()), 64, '0'));
        
        retval.add("UDW;192;" + Util.leftPad(osszeg_udw.format(0), 64, '0'));

        retval.add("Z");                                 

        sql.delDictionaryName("Currency", true);
        sql.delDictionaryName("Temp-Currency", true);
        sql.delDictionaryName("PaymentType", true);

        retval.add("DSP;1;1;NAPZÁRÁS               BEFEJEZVE ...;1");                

        return retval;
    }
    
    /**
     * Builds a closing slip between BCL and ECL with the daily service charge. When that charge is
     * non-zero, it adds a per-VAT breakdown of service charge items read from SQL for the current
     * day, followed by free lines with ItemIndex -1.
     */
    public static ArrayList<String> GenerateBCL(ArrayList<FreeLine> freelines, boolean silentPrint)
    {
        ArrayList<String> LineBuffer = new ArrayList<>();
        ArrayList<String> retval = new ArrayList<>();
        // When silent printing is enabled, the copy field is empty for silent prints and "1"
        // otherwise. Without that option it is always empty.
        String copy = "";
        if ((adeledrv.silentprintenabled)) {
            if (silentPrint) {
                copy = "";
            } else {
                copy = "1";
            }
        }
        
        retval.add("BCL;;;;;" + osszegdf.format(AdeleRegisters.registers.getServiceCharge()) + ";;;;" + copy);                      

        if (AdeleRegisters.registers.getServiceCharge() != 0) {
            ArrayList<SQLDocItemsSummaryByVatRate> list = sql.getDocItemsSummaryByVatRate(AdeleRegisters.registers.getDayNumber(), ItemTypes.ServiceCharge.ordinal());
            if (list != null && !list.isEmpty()){
                retval.add("PN;FELSZOLGÁLÓI DÍJ ÁFA BONTÁSBAN:");            
        
                for (SQLDocItemsSummaryByVatRate item : list) {
                    // Rate codes map to letters as 64 + code, so code 1 prints "A" and code 3
                    // prints "C".
                    retval.add(String.format("PN;ÁFA %c:;0;%s Ft", (char)(64 + item.VatRate), osszegdfezres.format(item.Value)));                
                }
            }
        }
       
        //csak a nyomtatni kivánt szabad szovegeket adjuk vissza most
        if ((freelines != null) && (freelines.size() > 0)) {
            retval.add("PN; ;0");
            for (FreeLine item : freelines) {
                if ((item.FreeLineType == FreeLineTypes.FreeLineText) && (item.ItemIndex == -1)) {
                    LinePrinting(retval, LineBuffer, item);
                }
            }
        }       
        
        // Cutting is enabled explicitly so the slip is cut even if an earlier document disabled
        // it.
        retval.add("${MIDMACRO_PAPERCUT_ENABLE(true)}");
                
        retval.add("ECL");

        return retval;        
    }

    /**
     * Prints a register information slip with modem, version and UCC data. A personalization code
     * wraps it with BDO/EDO before and a BCL/ECL closing plus Z after, and also prints the code
     * and technician number.
     */
    public static ArrayList<String> GeneratePers(String PersonalizationCode, String Technician) {
        ArrayList<String> retval = new ArrayList<>();
        
        if (PersonalizationCode != null) {
            retval.add("BDO");        
            retval.add("EDO");        
        }        

        // Refreshes modem data before the many modem fields below are read.
        adeledrv.GetModem();

        retval.add("BS;PÉNZTÁRGÉP ADATAI;PÉNZTÁRGÉP ADATAI");

        retval.add("PN; ;");
        retval.add("PN;AP SZÁM:;0;" + AdeleRegisters.registers.getFiscalId());
       
        if (PersonalizationCode != null) {
            retval.add("PN;ÜZEMBEHELYEZÉSI KÓD: ;0;" + PersonalizationCode);
            retval.add("PN;MÛSZERÉSZ IGAZOLVÁNY SZÁMA: ;0;" + Technician);
        }
        
        retval.add("PN; ;");
        retval.add("PN;TÉRERŐ:;0;" + AdeleRegisters.registers.Modem.getCellSignalStrength() + " %");
        retval.add("PN;IMEI:;0;" + AdeleRegisters.registers.Modem.getIMEI());
        retval.add("PN;IMSI:;0;" + AdeleRegisters.registers.Modem.getIMSI());
        retval.add("PN;ICCID:;0;" + AdeleRegisters.registers.Modem.getICCID());
        retval.add("PN;CONSET:;0;" + AdeleRegisters.registers.Modem.getConset());
        retval.add("PN;GSM szolgáltató:;0;" + AdeleRegisters.registers.Modem.getOperator());
        retval.add("PN;-;30;");
        retval.add("PN;GSM returncode:;0;");
        retval.add("PN;" + AdeleRegisters.registers.Modem.getLastGSMError());
        retval.add("PN;Cella:;0;" + AdeleRegisters.registers.Modem.getCellInfo());
        retval.add("PN;IP:;0;" + AdeleRegisters.registers.Modem.getIP());
        retval.add("PN;-;30;");
        retval.add("PN;Utolsó kommunikáció:;0;" + AdeleRegisters.registers.Modem.getLastCommunication());
        retval.add("PN;Utolsó nyitott p7b:;0;" + AdeleRegisters.registers.Modem.getOpenedXMLNum());
        retval.add("PN;Utolsó küldött p7b:;0;" + AdeleRegisters.registers.Modem.getLastSentXMLNum());
        retval.add("PN;Küldés:;0;" + AdeleRegisters.registers.Modem.getLastSentXMLDate());        
        retval.add("PN;-;30;");
        
        retval.add("PN;AEE VERZIÓ:;0;" + AdeleRegisters.registers.getAEENavVersion());
        retval.add("PN;-;30;");        
        retval.add("PN;ÁFA A:;0;05,00%");
        retval.add("PN;ÁFA B:;0;18,00%");
        retval.add("PN;ÁFA C:;0;27,00%"); 
        retval.add("PN;ÁFA D:;0;00,00%");
        retval.add("PN;ÁFA E:;0;00,00%");
        retval.add("PN;-;30;");        
        retval.add("PN;ÉVES FELÜLVIZSGÁLAT:;01;" + AdeleRegisters.registers.getUCC2());
        retval.add("PN;AKKUMULÁTOR CSERE:;01;" + AdeleRegisters.registers.getUCC1());
        retval.add("PN;FW CSERE:;01;" + AdeleRegisters.registers.getUCC3());
        
        retval.add("VS");
        
        if (PersonalizationCode != null) {
            
            retval.add("BCL;;;;;" + osszegdf.format(AdeleRegisters.registers.getServiceCharge()) + ";;;");                      
            retval.add("ECL");

            retval.add("Z");
        }

        return retval;
    }
    
    /**
     * Only text free lines are formatted. A null list gives an empty result.
     */
    private static ArrayList<String> CreatePrePostLines(List<FreeLine> lines) {
        ArrayList<String> freelines = new ArrayList<>();
        
        if (lines != null) {
            lines.stream().filter((FreeLine line) -> line.FreeLineType == FreeLineTypes.FreeLineText).forEach((l) -> {
                freelines.addAll(FormatFreeLine(l));
            });
        }
        return freelines;
    }

    /**
     * Turns one payment into its TELI command with extra PN and EFT slip lines. Pre- and
     * post-lines surround it. A null payment or payment type yields an empty list.
     */
    private static ArrayList<String> CreateTeli(Payment payment, DocumentType receiptType, int contractor) {
        LOG.debug("Create teli");
        ArrayList<String> fiscaldata = new ArrayList<>();

        if (payment != null && payment.PaymentType != null) {
            fiscaldata.addAll(CreatePrePostLines(payment.PreLines));
            
            // The trailing fields are "0;<contractor>" in dual-contractor mode. Otherwise they are
            // "0" for foreign currency and "1" for all other types.
            String dualcontstr = adeledrv.isDualContractor() ? String.format("0;%d", contractor) : (payment.PaymentType == PaymentType.ForeignCurrency ? "0" : "1");
            String paymentname = null;
            switch (payment.PaymentType) {
                // Other and every type without its own case, Voucher among them, share this
                // branch. OtherName is added, cut to 14 characters, only for Other and Voucher.
                default:
                case Other:
                    fiscaldata.add(String.format(
                        "%s;%s;%s:;%s;%s;%s;%s;%s;%s",
                        "TELI", 
                        payment.PaymentType.FiscalStartValues(),
                        paymentname = StringUtils.left(payment.PaymentName, 20),
                        payment.PaymentType == PaymentType.Other || payment.PaymentType == PaymentType.Voucher ? StringUtils.left(payment.OtherName, 14) : "",
                        osszegdf.format(payment.Amount * szorzo),
                        "",
                        "",
                        "",
                        dualcontstr));
                    
                    fiscaldata.addAll(GenerateEftSlipLines(payment));
                    break;    
                // A carried-in amount uses TELI=9 with the source document name, then two lines
                // naming that document and the carried amount.
                case Received:
                    fiscaldata.add(String.format(
                        "TELI=9;%s;;%s;;;;0;2",
                        payment.PaymentName,
                        osszegdf.format(payment.Amount * szorzo)));
                    fiscaldata.add(String.format("PN;AZ %s BIZONYLATRÓL;0", payment.PaymentName));
                    fiscaldata.add(String.format("PN;ÁTHOZOTT ÖSSZEG:;0;%s %s", (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal() ? osszegdfezres : osszegeuro).format(payment.Amount), mainCurrency));
                    break;
                // A carried-out amount uses TELI=8 and prints the carried amount.
                case Carried:
                    fiscaldata.add(String.format(
                        "TELI=8;;;%s;;;;0;1",
                        osszegdf.format(payment.Amount * szorzo)));
                    fiscaldata.add(String.format("PN;ÁTVITEL ÖSSZEGE:;0;%s %s", (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal() ? osszegdfezres : osszegeuro).format(payment.Amount), mainCurrency));
                    break;
                // The home-currency amount is Amount × rate × szorzo rounded to 2 places: 10 units
                // at rate 400 with szorzo 1 gives 4000.00. The foreign amount follows as a
                // separate field.
                case ForeignCurrency:
                    fiscaldata.add(String.format(
                        "%s;%s;%s:;%s;%s;%s;%s;%s;%s",
                        "TELI", 
                        payment.PaymentType.FiscalStartValues(),
                        payment.PaymentName,
                        payment.PaymentType == PaymentType.Other ? payment.OtherName : "",
                        osszegdf.format(RoundValue(payment.Amount * payment.PaymentRate * szorzo, 2)),
                        payment.PaymentName,
                        arfolyam.format(payment.PaymentRate),
                        osszegeuroteli.format(RoundValue(payment.Amount, 2)),
                        dualcontstr));
                    // Up to Preparation the info line rounds the home amount to whole units. Both
                    // amounts get a minus sign for empties, refund and void.
                    if (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal()) {
                        fiscaldata.add(String.format(
                            "%s;%s %s%s %s:;0;%s%s %s", 
                            "PN", 
                            "KÉSZPÉNZ",
                            "",                        
                            (receiptType == DocumentType.Empties || receiptType == DocumentType.Refund || receiptType == DocumentType.Void ? "-" : "") + (osszegeuro.format(RoundValue(payment.Amount, 2))),
                            payment.PaymentName,
                            "", 
                            (receiptType == DocumentType.Empties || receiptType == DocumentType.Refund || receiptType == DocumentType.Void ? "-" : "") + (osszegdfezres.format(RoundValue(payment.Amount * payment.PaymentRate, 0))),
                            mainCurrency));                            
                    } else {
                        fiscaldata.add(String.format("PN;KÉSZPÉNZ %s %s:;0;%s %s", osszegeuro.format((receiptType.IsRefundOrVoid() ? -1 : 1) * payment.Amount), payment.PaymentName, osszegeuro.format((receiptType.IsRefundOrVoid() ? -1 : 1) * RoundValue(payment.PaymentRate * payment.Amount, 2)), mainCurrency));      
                    }                    
                    fiscaldata.addAll(GenerateEftSlipLines(payment));
                    break;
                case Change:
                    fiscaldata.add(String.format(
                        "%s;%s;%s:;%s;%s;%s;%s;%s;%s",
                        "TELI", 
                        payment.PaymentType.FiscalStartValues(),
                        paymentname = "VISSZAJÁRÓ",
                        payment.PaymentType == PaymentType.Other ? payment.OtherName : "",
                        osszegdf.format(payment.Amount * szorzo),
                        "",
                        "",
                        "",
                        dualcontstr));
                    break;
                // Rounding is negated for refund, void and empties, and it is the only TELI amount
                // here that the code negates.
                case Rounding:
                    fiscaldata.add(String.format(
                        "%s;%s;%s:;%s;%s;%s;%s;%s;%s",
                        "TELI", 
                        payment.PaymentType.FiscalStartValues(),
                        paymentname = "KEREKÍTÉS",
                        "",
                        osszegdf.format(payment.Amount * szorzo * (receiptType == DocumentType.Refund || receiptType == DocumentType.Void || receiptType == DocumentType.Empties ? -1 : 1)),
                        "",
                        "",
                        "",
                        dualcontstr));
                    break;
                // Cash is printed under the fixed cash name unless the driver keeps the payment's
                // own name.
                case Cash:
                    fiscaldata.add(String.format(
                        "%s;%s;%s:;%s;%s;%s;%s;%s;%s",
                        "TELI", 
                        payment.PaymentType.FiscalStartValues(),
                        paymentname = adeledrv.DisableCashNameOverwrite ? payment.PaymentName : "KÉSZPÉNZ",
                        "",
                        osszegdf.format(payment.Amount * szorzo),                                                
                        "",
                        "",
                        "",
                        dualcontstr));
                    break;
                // On card-settled document types a bank card becomes a CARD command. Its three
                // fields come from OtherName split on "~", so OtherName needs at least three
                // parts, each cut to 24 characters.
                case Bankcard:
                    if (receiptType != DocumentType.FuelCard && receiptType != DocumentType.FuelCardVoid && receiptType != DocumentType.HealthCard && receiptType != DocumentType.HealthCardVoid) {
                        fiscaldata.add(String.format(
                            "%s;%s;%s:;%s;%s;%s;%s;%s;%s",
                            "TELI", 
                            payment.PaymentType.FiscalStartValues(),
                            paymentname = StringUtils.left(payment.PaymentName, 20),
                            payment.PaymentType == PaymentType.Other ? StringUtils.left(payment.OtherName, 14) : "",
                            osszegdf.format(payment.Amount * szorzo),
                            "",
                            "",
                            "",
                            dualcontstr));
                        fiscaldata.addAll(GenerateEftSlipLines(payment));
                    }
                    else {
                        fiscaldata.add(String.format(
                            "%s;%s;%s;%s",
                            "CARD", 
                            StringUtils.left(payment.OtherName.split("~")[0], 24),
                            StringUtils.left(payment.OtherName.split("~")[1], 24),
                            StringUtils.left(payment.OtherName.split("~")[2], 24)));
                    }
                    break;
            }
            // In dual-contractor mode, payment types ordered before Carried get a visible amount
            // line. Change shows its absolute value, and other amounts are negated for refund and
            // void.
            if (adeledrv.isDualContractor()) {
                if (paymentname != null && payment.PaymentType.ordinal() < PaymentType.Carried.ordinal()) {
                    fiscaldata.add(String.format("PN;%s:;0;%s %s", paymentname, (AdeleRegisters.registers.getEuroMode().ordinal() <= EuroMode.Preparation.ordinal() ? osszegdfezres : osszegeuro).format(payment.PaymentType == PaymentType.Change ? Math.abs(payment.Amount) : payment.Amount * (receiptType.IsRefundOrVoid() ? -1 : 1)), mainCurrency));      
                }
            }
            fiscaldata.addAll(CreatePrePostLines(payment.PostLines));
            return fiscaldata;
        }
        
        return fiscaldata;
    }
    
    /**
     * Greedy word wrap. Words split on single spaces are packed into lines of at most linewidth,
     * each full line is emitted through formatstr, and a word longer than the width is cut into
     * width-sized pieces. The last partial line is returned for the caller to place. At width 8,
     * "aa bbb cc" emits "aa bbb" and returns "cc".
     */
    private static String AddMultiFreeline(List<String> cmdlist, String freeline, String formatstr, int linewidth) {
        String[] parts = freeline.split(" ");
        String str = "";
        int space = 0;
        for (int i = 0; i < parts.length;) {
            // An over-long word emits its first linewidth characters. i is not advanced, so the
            // remainder is checked again on the next pass.
            if (parts[i].length() > linewidth) {//a tul hosszu szot darabolva irjuk
                cmdlist.add(String.format(formatstr, parts[i].substring(0, linewidth)));
                parts[i] = parts[i].substring(linewidth);
            }
            else {
                space = 0;
                while ((i < parts.length) && ((str.length() + parts[i].length()) + space <= (linewidth - space))) {
                    if (space == 1) {
                        str += " ";                        
                    }
                    str += parts[i++];
                    space = 1;
                }
                // A full line is emitted only when words remain. The final line stays in str and
                // is returned.
                if (i < parts.length) {
                    cmdlist.add(String.format(formatstr, str));
                    str = "";
                }
            }
        }
        return str;
    }   
    
    //pl.: "PN;";%s;2;1,66EUR"
    private static void AddMultiFreeline(List<String> cmdlist, String freeline, String rightaligned, String format) {
        int linewidth = adeledrv.getPrinterLineWidth();
        if (format == null) {
            // A null format becomes the plain format code. The non-fiscal and loyalty callers pass
            // null.
            format = FreeLineFormat.None.EFiscalVals();
        } else {
            // The last character of the format is the font code. Double width and double
            // width-height halve the usable width, so 48 becomes 24.
            int start = format.length() - 1;
            if (format.substring(start, start + 1).equals(FreeLineFormat.DoubleWidth.EFiscalVals()) || format.substring(start, start + 1).equals(FreeLineFormat.DoubleWidthHeight.EFiscalVals())) {
                linewidth /= 2;
            }
        }
        if ((freeline.length() + (rightaligned == null ? 0 : rightaligned.length() + 1)) <= linewidth) {
            if (rightaligned == null) {
                cmdlist.add(String.format("PN;%s;%s", freeline, format));
            }
            else {
                cmdlist.add(String.format("PN;%s;%s;%s", freeline, format, rightaligned));
            }
        }
        else {
            // Right-aligned two-character formats wrap one character narrower than the line width.
            String str = AddMultiFreeline(cmdlist, freeline, String.format("PN;%%s;%s", format), linewidth - ((format.length() == 2) && format.substring(0, 1).equals(FreeLineAlignment.RightAligned.EFiscalVals()) ? 1 : 0));
            
            //jobbrol-balra irunk
            if (rightaligned != null) {
                if (((str.length() + 1) + rightaligned.length()) <= linewidth) {
                    cmdlist.add(String.format("PN;%s;%s;%s", str, format, rightaligned));
                }
                else {                    
                    if (!str.isEmpty()) {
                        cmdlist.add(String.format("PN;%s;%s", str, format));                        
                    }
                    
                    // The alignment code is swapped to right-aligned and the font code kept, so
                    // the right text wraps against the right edge.
                    if (format.length() > 1)  {
                        format = FreeLineAlignment.RightAligned.EFiscalVals() + format.substring(1);
                    }
                    else {
                        format = FreeLineAlignment.RightAligned.EFiscalVals()  + FreeLineFormat.None.EFiscalVals();
                    }
                    str = AddMultiFreeline(cmdlist, rightaligned, String.format("PN;%%s;%s", format), linewidth - 1);
                    if (!str.isEmpty()) {
                        cmdlist.add(String.format("PN;%s;%s", str, format));                        
                    }                    
                }
            }
            else {//balra irunk
                if (!str.isEmpty()) {
                    cmdlist.add(String.format("PN;%s;%s", str, format));
                }
            }
        }
    }

    /**
     * Converts one item to printer commands. Non-fiscal documents get wrapped PN lines with a VAT
     * label. Fiscal documents get RI, RRI, RIA or CRI commands with the value times szorzo, the
     * VAT code, the sub-code and the article number. Discount-like items have CR and LF in their
     * names replaced, and empty names replaced by defaults, which changes the Item itself.
     */
    private static List<String> CreateRI(Item item, Document doc) {
        ArrayList<String> retval = new ArrayList<>();
        String articelnumber = item.ArticleNumber == null ? "" : StringUtils.left(item.ArticleNumber, 50);
     
        if (doc.ItemOnNonFiscal()) {
            // The VAT label is the rate letter plus a two-digit sub-code: rate 3, sub 1 gives
            // "C01".
            String afa = String.format("%c%02d", (char)(65 + item.VatRate - 1), item.VatSub);
            
            if (item.ItemType == ItemTypes.Discount || item.ItemType == ItemTypes.NonBusinessDisocunt) {                
                // Discounts are shown negated on non-fiscal slips: quantity 2 at price 50 prints
                // -100 after rounding.
                AddMultiFreeline(retval, String.format(" e%s %s", afa, item.Name), osszegdf.format(RoundValue(item.Quantity * item.Price * szorzo * -1, null)), null);
            }
            else {
                AddMultiFreeline(retval, String.format("  %s %s", afa, item.Name), null, null);
                AddMultiFreeline(retval, String.format("%s %s * %s %s/%s", quantityFormatter.format(item.Quantity), item.QuantityUnit, quantityFormatter.format(item.Price), mainCurrency, item.QuantityUnit),
                osszegdf.format(RoundValue(item.Quantity * item.Price * szorzo, null)), null);
            }
        }
        else {
            // The contractor field uses the item's contractor and falls back to the document's. It
            // is empty outside dual-contractor mode.
            String dualcontstr = adeledrv.isDualContractor() ? String.format(";%d", item.Contractor == null ? doc.Contractor : item.Contractor) : "";
            if ((item.ItemType == ItemTypes.Item) || (item.ItemType == ItemTypes.ServiceCharge)) {
                // A single-unit receipt item leaves the quantity, unit, price and unit-label
                // fields empty. When the document is for both contractors and the item for
                // contractor 1, the name gets a "*" prefix.
                if ((item.Quantity == 1) && (doc.ReceiptType == DocumentType.Receipt)) {
                    retval.add(String.format(
                        "%s;%s;%s;%d;%s;%s;%s;%s;%s;%s%s",
                        doc.ReceiptType == DocumentType.Order ? "RI" : "RI", 
                        ((adeledrv.isDualContractor() && doc.Contractor == 3 && item.Contractor == 1) ? "*" : "") + item.Name,
                        osszegdf.format(item.getValue() * szorzo),
                        item.VatRate,
                        "",//item.Quantity,
                        "",//item.QuantityUnit,
                        "",//item.Price,
                        "",//mainCurrency + "/" + item.QuantityUnit,
                        item.VatSub,
                        articelnumber,
                        dualcontstr));
                }
                else {
                    retval.add(String.format(
                        "%s;%s;%s;%d;%s;%s;%s;%s;%s;%s%s",
                        doc.ReceiptType == DocumentType.Order ? "RI" : "RI", 
                        item.Name,
                        osszegdf.format(item.getValue() * szorzo),
                        item.VatRate,
                        mennyisegdf.format(item.Quantity),
                        item.QuantityUnit,
                        egysegarformat.format(item.Price),
                        mainCurrency + "/" + item.QuantityUnit,
                        item.VatSub,
                        articelnumber,
                        dualcontstr));
                }
            }
            else if (item.ItemType == ItemTypes.Empties) {
                retval.add(String.format(
                    "%s;%s;%s;%d;%s;%s;%s;%s;%s;%s;%s",
                    doc.ReceiptType == DocumentType.Order ? "RRI" : "RRI",
                    item.Name,
                    osszegdf.format(item.getValue() * szorzo),
                    item.VatRate,
                    mennyisegdf.format(item.Quantity),
                    item.QuantityUnit,
                    egysegarformat.format(item.Price),
                    mainCurrency + "/" + item.QuantityUnit,
                    item.VatSub, 
                    articelnumber, 
                    dualcontstr));
            }
            else if (item.ItemType == ItemTypes.Discount || item.ItemType == ItemTypes.Surcharge || item.ItemType == ItemTypes.NonBusinessDisocunt || item.ItemType == ItemTypes.Loss) {
                
                if (item.Name != null) {
                    // Line breaks inside the name would break the single-line command, so they
                    // become spaces.
                    item.Name = item.Name.replace("\r", " ").replace("\n", " ");
                }

                switch (item.ItemType) {
                    case Discount:
                        if (item.Name == null || item.Name.isEmpty()) {
                            item.Name = "ENGEDMÉNY";                           
                        }
                        // RIA type field: 1 for discount, 2 for surcharge, 3 for non-business
                        // discount.
                        retval.add(String.format("%s;%s;%s;%s;%d;%s;%s%s", doc.ReceiptType == DocumentType.Order ? "RIA" : "RIA", "1", item.Name, osszegdf.format(item.Value * szorzo), item.VatRate, item.VatSub, articelnumber, dualcontstr));
                        break;                        
                    case Surcharge:
                        if (item.Name == null || item.Name.isEmpty()) {
                            item.Name = "FELÁR";                           
                        }                            
                        retval.add(String.format("%s;%s;%s;%s;%d;%s;%s%s", doc.ReceiptType == DocumentType.Order ? "RIA" : "RIA", "2", item.Name, osszegdf.format(item.Value * szorzo), item.VatRate, item.VatSub, articelnumber, dualcontstr));
                        break;
                    case NonBusinessDisocunt:
                        if (item.Name == null || item.Name.isEmpty()) {
                            item.Name = "NEM Ü.P. KEDVEZMÉNY";
                        }
                        retval.add(String.format("%s;%s;%s;%s;%d;%s;%s%s", doc.ReceiptType == DocumentType.Order ? "RIA" : "RIA", "3", item.Name, osszegdf.format(item.Value * szorzo), item.VatRate, item.VatSub, articelnumber, dualcontstr));
                        break;
                    case Loss:
                        // Loss uses CRI with no contractor field. On a receipt a single unit
                        // leaves the quantity fields empty, as for regular items.
                        if ((item.Quantity == 1) && (doc.ReceiptType == DocumentType.Receipt)) {
                            retval.add(String.format(
                                "%s;%s;%s;%d;%s;%s;%s;%s;%s;%s", 
                                "CRI", 
                                item.Name,
                                osszegdf.format(item.getValue() * szorzo),
                                item.VatRate,
                                "",//item.Quantity,
                                "",//item.QuantityUnit,
                                "",//item.Price,
                                "",//mainCurrency + "/" + item.QuantityUnit,
                                item.VatSub,
                                articelnumber));
                        }
                        else {
                            retval.add(String.format(
                                "%s;%s;%s;%d;%s;%s;%s;%s;%s;%s", 
                                "CRI", 
                                item.Name,
                                osszegdf.format(item.getValue() * szorzo),
                                item.VatRate,
                                mennyisegdf.format(item.Quantity),
                                item.QuantityUnit,
                                egysegarformat.format(item.Price),
                                StringUtils.left(mainCurrency + "/" + item.QuantityUnit, 10),
                                item.VatSub,
                                articelnumber));                        
                            break;
                        }
                }
            }
            else if (item.ItemType == ItemTypes.ServiceCharge) {
                retval.add(String.format(
                    "%s;%s;%s;%d;%s;%s;%s;%s;%s;%s%s",
                    doc.ReceiptType == DocumentType.Order ? "RI" : "RI", 
                    item.Name,
                    osszegdf.format(item.getValue() * szorzo),
                    item.VatRate,
                    mennyisegdf.format(item.Quantity),
                    item.QuantityUnit,
                    egysegarformat.format(item.Price),
                    mainCurrency + "/" + item.QuantityUnit,
                    item.VatSub,
                    articelnumber,
                    dualcontstr));                
            }
        }
        return retval;
    }
    
    /**
     * Overload with no prefix added to each emitted command.
     */
    private static void LinePrinting(ArrayList<String> CommandList, ArrayList<String> LineBuffer, FreeLine PrintingLine) {
        LinePrinting(CommandList, LineBuffer, PrintingLine, "");
    }
    
    /**
     * Routes a free line by type. Plain left text and unmatched types are wrapped through
     * FormatFreeLine. Barcodes become PBC and QR codes become PQC, with any ";" in the data
     * escaped as \x3b so it cannot split the command. ExtraInfo is put in front of every command.
     */
    private static void LinePrinting(ArrayList<String> CommandList, ArrayList<String> LineBuffer, FreeLine PrintingLine, String ExtraInfo) {
        if ((PrintingLine.FreeLineType == FreeLineTypes.FreeLineText) && (PrintingLine.FreeLineFormat == FreeLineFormat.None) && (PrintingLine.FreeLineAlignment == FreeLineAlignment.LeftAligned)) {
            FormatFreeLine(PrintingLine).forEach((item) -> {
                CommandList.add(ExtraInfo + item);
            });            
        }
        else if ((PrintingLine.FreeLineType == FreeLineTypes.Barcode) && (PrintingLine.BarcodeData != null)) {
            CommandList.add(String.format(ExtraInfo + "PBC;%s;%s;%s;%s;%s;%s;%s", PrintingLine.BarcodeType.EFiscalValue(), PrintingLine.BarcodeData.replace(";", "\\x3b"), PrintingLine.BarcodeWidth, PrintingLine.BarcodeHeight, PrintingLine.BarcodeHRIPosition.EFiscalValue(), PrintingLine.BarcodeHRIFont, PrintingLine.BarcodeAlignment.EFiscalValue()));
        }
        else if ((PrintingLine.FreeLineType == FreeLineTypes.Qrcode) && (PrintingLine.QRData != null)) {
            // The first QR line of a receipt reloads qr.properties, so edits take effect without a
            // restart.
            if (firstqr) {
                LoadProperties();
                firstqr = false;
            }
            // When a firmware list exists, a QR line is dropped unless the current firmware hash
            // matches an entry ignoring case. Only a log entry records that it was dropped.
            if (aeefwcapable != null) {            
                boolean found = false;
                String aeefwhash = AdeleRegisters.registers.getAEEVersionHash();
                for (String fwhash : aeefwcapable) {
                    if (fwhash.equalsIgnoreCase(aeefwhash)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    LOG.info("QR code is not available in this aee fw version");
                    return;
                }
            }

            // A fixed marker suffix is cut from the QR data before printing. This changes the
            // FreeLine itself.
            if (PrintingLine.QRData.endsWith("QR_984KL_PW")) {
                PrintingLine.QRData = PrintingLine.QRData.substring(0, PrintingLine.QRData.length() - "QR_984KL_PW".length());
            }

            CommandList.add(String.format(ExtraInfo + "PQC;%s;%s;%s;%s", PrintingLine.QRModel, PrintingLine.QRSize, PrintingLine.QRCorrectionLevel, PrintingLine.QRData.replace(";", "\\x3b")));
        }
        else {
            FormatFreeLine(PrintingLine).forEach((item) -> {
                CommandList.add(ExtraInfo + item);
            });
        }        
    }
    
    /**
     * A LineFill line becomes one command that fills the row with the first character of the text,
     * or "-" when the text is empty. Other lines are wrapped with a two-character format made of
     * the alignment and font codes, and null alignment or format fall back to left and plain.
     */
    private static ArrayList<String> FormatFreeLine(FreeLine PrintingLine) {
        ArrayList<String> retval = new ArrayList<>();
        
        if (PrintingLine.FreeLineAlignment == FreeLineAlignment.LineFill) {
            retval.add(String.format("PN;%s;30", PrintingLine.FreeLineText == null || PrintingLine.FreeLineText.isEmpty() ? "-" : PrintingLine.FreeLineText.substring(0, 1)));                    
        }
        else {
            FreeLineAlignment fla = PrintingLine.FreeLineAlignment == null ? FreeLineAlignment.LeftAligned : PrintingLine.FreeLineAlignment;
            FreeLineFormat flf = PrintingLine.FreeLineFormat == null ? FreeLineFormat.None : PrintingLine.FreeLineFormat;
            AddMultiFreeline(retval, PrintingLine.FreeLineText == null ? "" : PrintingLine.FreeLineText, PrintingLine.FreeLineRightAlignedText, fla.EFiscalVals() + flf.EFiscalVals());
        }
        
        return retval;
    }
    
    /**
     * Splits the monthly service charge list into print jobs of up to 450 document lines. Each job
     * has its own header and a date line whenever the date changes. Only the last job carries the
     * grand total. This report uses "=" after the command name instead of ";". An empty list still
     * yields one job with a zero total.
     */
    public static ArrayList<ArrayList<String>> GenerateMonthlyServiceChargeReport(ArrayList<SQLDocumentItemsSummary> scitems, String period)
    {
        int maxline = 450;
        ArrayList<ArrayList<String>> retval = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        double sum = 0;

        String datestr = "";
        if (scitems.size() > 0) {
            for (int i = 0; i < scitems.size(); i++) {
                SQLDocumentItemsSummary item = scitems.get(i);
                // A new job header starts at indexes 0, 450, 900 and so on. The date tracker
                // resets, so each job repeats its first date.
                if ((i % maxline) == 0) {
                    list.add("BS=FELSZ.DIJ.LISTA;FELSZ.DIJ.LISTA");
                    list.add("PN= ;0");
                    list.add("PN=** Havi szintű felszolgálói díj lista **;11");
                    if (scitems.size() > maxline) {
                        // The page counter appears only when there are several jobs. With 1000
                        // items, index 450 prints "2/3", since (450+450)/450 = 2 and
                        // (1000+449)/450 = 3.
                        list.add(String.format("PN=%d/%d bizonylat;11", (i + maxline) / maxline, (scitems.size() + maxline - 1) / maxline));
                    }
                    list.add("PN= ;0");
                    list.add("PN=IDŐSZAK:;0;" + period);
                    list.add("PN= ;0");
                    list.add("PN=Dátum;0;Érték");
                    list.add("PN=Bizonylatszám;0");
                    list.add("PN=-;30");
                    datestr = "";
                }
                if (datestr.compareTo(item.FinishDate) != 0) {
                    list.add(String.format("PN=Dátum;0;%s", item.FinishDate));
                    datestr = item.FinishDate;
                }

                String value = osszegdfezres.format(item.Value);                
                // When ID and amount don't fit on one line, the ID is split at "#" (or at a space
                // when there is no "#"). The first part goes on its own line, and the second part
                // follows on the amount line as "  #part".
                if (item.DocumentId.length() + value.length() + 1 > adeledrv.getPrinterLineWidth()) {
                    String[] parts = item.DocumentId.split("#");
                    if (parts.length < 2) {
                        parts = item.DocumentId.split(" ");
                    }
                    list.add(String.format("PN=%s;0", parts[0]));
                    list.add(String.format("PN=%s;0;%s Ft", parts.length > 1 ? String.format("  #%s", parts[1]) : "", value));
                }
                else {
                    list.add(String.format("PN=%s;0;%s Ft", item.DocumentId, value));
                }
                sum += item.Value;
                
                // A job closes after every 450th item and after the last one. Only the last one
                // gets the "=" separator and the sum.
                if (((i + 1) % maxline) == 0 || (i == (scitems.size() - 1))) {
                    if (i == (scitems.size() - 1)) {
                        list.add("PN=\\x3d;30");
                        list.add(String.format("PN=ÖSSZESíTVE:;0;%s Ft", osszegdfezres.format(sum)));
                    }
                    list.add("VS");
                    retval.add(list);
                    
                    // A fresh list is started only when items remain, so the last job is never
                    // followed by an empty one.
                    if (i < (scitems.size() - 1)) {                            
                        list = new ArrayList<>();
                    }
                }
            }
        }
        else {//üres listát is illik visszaadni
            list = new ArrayList<>();
            list.add("BS=FELSZ.DIJ.LISTA;FELSZ.DIJ.LISTA");
            list.add("PN= ;0");
            list.add("PN=** Havi szintű felszolgálói díj lista **;11");
            list.add("PN= ;0");
            list.add("PN=IDŐSZAK:;0;" + period);
            list.add("PN= ;0");
            list.add("PN=Dátum;0;Érték");
            list.add("PN=Bizonylatszám;0");
            list.add("PN=-;30");
            list.add("PN=ÖSSZESíTVE:;0;0 Ft");
            list.add("VS");
            
            retval.add(list);
        }

        return retval;
    }
    
    /**
     * These maps translate EFT slip row formats into free-line font and alignment. Justify and
     * Paragraph variants map to left alignment, and the Bold variants map to bold.
     */
    private static final Map<EFTPrinteredRowFormat, FreeLineFormat> EftSlipFormatMap;
    private static final Map<EFTPrinteredRowFormat, FreeLineAlignment> EftSlipAlignMap;
    static {
        final Map<EFTPrinteredRowFormat, FreeLineFormat> tempformatmap = new HashMap<>();
        tempformatmap.put(EFTPrinteredRowFormat.Center, FreeLineFormat.None);
        tempformatmap.put(EFTPrinteredRowFormat.Right, FreeLineFormat.None);
        tempformatmap.put(EFTPrinteredRowFormat.Left, FreeLineFormat.None);
        tempformatmap.put(EFTPrinteredRowFormat.Justify, FreeLineFormat.None);
        tempformatmap.put(EFTPrinteredRowFormat.JustifyBold, FreeLineFormat.Bold);
        tempformatmap.put(EFTPrinteredRowFormat.Paragraph, FreeLineFormat.None);
        tempformatmap.put(EFTPrinteredRowFormat.CenterBold, FreeLineFormat.Bold);
        tempformatmap.put(EFTPrinteredRowFormat.RightBold, FreeLineFormat.Bold);
        tempformatmap.put(EFTPrinteredRowFormat.LeftBold, FreeLineFormat.Bold);
        tempformatmap.put(EFTPrinteredRowFormat.ParagraphBold, FreeLineFormat.Bold);
        EftSlipFormatMap = Collections.unmodifiableMap(tempformatmap);
        
        final Map<EFTPrinteredRowFormat, FreeLineAlignment> tempalignmap = new HashMap<>();
        tempalignmap.put(EFTPrinteredRowFormat.Center, FreeLineAlignment.CenterAligned);
        tempalignmap.put(EFTPrinteredRowFormat.Right, FreeLineAlignment.RightAligned);
        tempalignmap.put(EFTPrinteredRowFormat.Left, FreeLineAlignment.LeftAligned);
        tempalignmap.put(EFTPrinteredRowFormat.Justify, FreeLineAlignment.LeftAligned);
        tempalignmap.put(EFTPrinteredRowFormat.JustifyBold, FreeLineAlignment.LeftAligned);
        tempalignmap.put(EFTPrinteredRowFormat.Paragraph, FreeLineAlignment.LeftAligned);
        tempalignmap.put(EFTPrinteredRowFormat.CenterBold, FreeLineAlignment.CenterAligned);
        tempalignmap.put(EFTPrinteredRowFormat.RightBold, FreeLineAlignment.RightAligned);
        tempalignmap.put(EFTPrinteredRowFormat.LeftBold, FreeLineAlignment.LeftAligned);
        tempalignmap.put(EFTPrinteredRowFormat.ParagraphBold, FreeLineAlignment.LeftAligned);
        EftSlipAlignMap = Collections.unmodifiableMap(tempalignmap);
    }
    
    /**
     * Turns each EFT slip row into a free line, with the name on the left and the value
     * right-aligned, and appends the wrapped commands. A null receipt, null rows or an empty row
     * list add nothing. A row format missing from the maps gets left and plain through
     * FormatFreeLine's fallbacks.
     */
    public static void TranslateEftSlipLines(final List<String> cmdlist, final EFTPrintedReceipt eftPrintedReceipt) {
        if (eftPrintedReceipt != null && eftPrintedReceipt.PrintedRows != null && !eftPrintedReceipt.PrintedRows.isEmpty()) {
            eftPrintedReceipt.PrintedRows.forEach(eftPrintedRow -> {
                final FreeLine freeLine = new FreeLine(eftPrintedRow.LineName);
                freeLine.FreeLineRightAlignedText = eftPrintedRow.LineValue;
                freeLine.FreeLineAlignment = EftSlipAlignMap.get(eftPrintedRow.Format);
                freeLine.FreeLineFormat = EftSlipFormatMap.get(eftPrintedRow.Format);
                cmdlist.addAll(FormatFreeLine(freeLine));
            });
        }
    }
    
    /**
     * Fetches the stored EFT transaction by the payment's reference and returns its slip lines. A
     * missing reference, transaction or answer gives an empty list, and a null payment is not
     * allowed.
     */
    public static ArrayList<String> GenerateEftSlipLines(Payment payment) {
        final ArrayList<String> ret = new ArrayList<>();
        if (payment.EftReferenceId != null && !payment.EftReferenceId.isEmpty()) {
            final SqlEFTTransaction sqlEftTransaction = sql.getEftTransaction(payment.EftReferenceId);
            if (sqlEftTransaction != null && sqlEftTransaction.eftTransactionAnswer != null) {
                TranslateEftSlipLines(ret, sqlEftTransaction.eftTransactionAnswer.PrintedReceipt);
            }
        }
        return ret;
    }

    /**
     * Prints an EFT terminal slip as a standalone non-fiscal document, with copy banners before
     * and after the rows when isSlipCopy is set.
     */
    public static ArrayList<String> GenerateEftSlip(final EFTPrintedReceipt eftPrintedReceipt, final boolean isSlipCopy) {
        final ArrayList<String> retval = new ArrayList<>();
        retval.add("BS;TERMINÁL BIZONYLAT;TERMINÁL BIZONYLAT");
        retval.add("PN= ;0");
        if (isSlipCopy) {
            retval.add("PN=***** BIZONYLAT MÁSOLAT *****;11");
        }
        TranslateEftSlipLines(retval, eftPrintedReceipt);
        if (isSlipCopy) {
            retval.add("PN=***** BIZONYLAT MÁSOLAT VÉGE *****;11");
        }
        retval.add("VS");
        return retval;
    }
    
    /**
     * Prints a periodic VAT report: period dates, the last closure time when known, one line per
     * VAT category, and the overall sales total with the currency suffix.
     */
    public static ArrayList<String> GeneratePeriodicVatReportPrintSequence(final PeriodicVatReportAnswer answer) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        final ArrayList<String> retval = new ArrayList<>();
        
        retval.add("BS;Z;Z");
        retval.add("PN;IDŐSZAKI;11");
        retval.add("PN;ÁFA JELENTÉS;11");
        retval.add("PN; ;0");
        retval.add("PN;-;30");
        retval.add("PN;IDŐSZAK KEZDETE:;0;" + dateFormat.format(answer.PeriodStartDate));
        retval.add("PN;IDŐSZAK VÉGE:;0;" + dateFormat.format(answer.PeriodEndDate));
        retval.add("PN=-;30");
        if (answer.LastClosureDate != null) {
            retval.add("PN;UTOLSÓ ZÁRÁS:;0;" + datetimeFormat.format(answer.LastClosureDate));
            retval.add("PN;-;30");
        }
        answer.VatCategoryData.forEach((VatCategoryData item) -> {
            // The rate is printed with at least two integer digits and a comma decimal mark: 5
            // becomes "05,00" and 27 becomes "27,00".
            retval.add("PN;" + item.Label + " - " + String.format("%05.2f", item.VatRate).replace(".", ",") + "%;0;" + osszegdfezres.format(item.TotalAmount));
            // Base and VAT lines are printed only for categories whose VAT is non-zero.
            if (item.VatAmount.doubleValue() != 0.0) {
                retval.add("PN;    ÁFA ALAP :;0;" + osszegdfezres.format(item.BaseAmount));
                retval.add("PN;    ÁFA ÉRTÉK:;0;" + osszegdfezres.format(item.VatAmount));
            }
        });
        retval.add("PN;-;30");
        retval.add("PN;ÖSSZ. ELADÁS.:;0;" + osszegdfezres.format(answer.TotalAmount) + " " + mainCurrency);
        retval.add("PN;-;30");
        retval.add("VS");
        
        return retval;
    }
}
