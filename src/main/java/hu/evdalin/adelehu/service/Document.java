/*
 * Checks, normalises and books one point-of-sale document, which arrives as public fields through
 * the XML binding. Validate rewrites the document in place (contractor, order reasons, empties
 * lines, auto discounts, the latest-receipt reference, a default order payment) and returns the
 * first failure as an AdeleError, or errOK after recording the payment types used. GenerateChange
 * then sums the payments into change and rounding lines and sets the flag read by isCloseable,
 * Book posts the payments to the register totals, and ItemsAndPaymentsToDb flips signs for refunds
 * and voids before saving. Besides the fields, these steps share the global
 * AdeleRegisters.registers, the adeledrv.drv settings and the SQL dictionary.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.AdeleRegisters;
import hu.evdalin.adelehu.aee.CashRegisterType;
import hu.evdalin.adelehu.aee.ReceiptMaker;
import hu.evdalin.adelehu.aee.ValidationException;
import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.db.SqlEFTTransaction;
import hu.evdalin.adelehu.eft.EFTTransactionType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * With PUBLIC_MEMBER access JAXB binds the public fields, so they form the XML DocumentContainer
 * type, while the private running totals below are filled only by the methods of this class.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(name = "DocumentContainer")
public class Document implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlElement(required = true)
    public DocumentType ReceiptType;
    /**
     * Expected document total from the request. For item-bearing types Validate requires it to
     * equal the rounded item total, and the empties conversion may negate or raise it first.
     */
    public Double Amount;
    @XmlElement(required = true)
    public String IssueDate;
    public String OriginalDocument;
    public String Reason;
    /**
     * A cancelled document skips most of Validate, all of Book and the change calculation, and
     * isCloseable reports it as closeable.
     */
    public boolean Cancelled = false;
    public String ExtraHeader = null;
    public Customer CustomerData;
    public List<Item> Items;
    public List<Payment> Payments;
    public List<FreeLine> FreeLines;
    public HealthFundData HealthFundData;
    /**
     * Contractor code. In dual-contractor mode Validate turns it into 1, 2 or 3 (3 meaning both);
     * otherwise it stays as supplied, and getTotal books everything under slot 1.
     */
    public Integer Contractor = 0;
    public String PrintingId = null;
    public Boolean QueuePrinting = null;
    public String NonFiscalDocumentName = null;
    private static final Logger LOG = LogManager.getLogger(Document.class);
    /**
     * ChangeAmount, PayedTotal and Closeable are written only by GenerateChange and read by
     * isCloseable and getRefundedTotal.
     */
    private double ChangeAmount = 0d;
    private double PayedTotal = 0d;
    private boolean Closeable = false;
    private double ServiceCharge = 0d;
    private boolean OrderOnNonFisc = false;
    public int Copy = 0;
    public Date DocumentOpen = null;
    public Date DocumentClose = null;
    public Boolean Takeaway = null;
    public Date BusinessDay = null;
    public Boolean SilentPrint = false;
    public String CheckNumber = null;
    public Boolean DisableAutoCut = false;
    public String Template;
    public String StoreNumber = null;
    public String PosInternalTransactionId = null;
    public String PosNumber = null;
    public String PosDate = null;
    public String LoyaltyCardNumber = null;
    /**
     * Indexed by Contractor - 1, so it is only read after Contractor has been brought into 1..3.
     */
    private static String[] ContractorLabel = {"Fuel", "Shop", "Fuel & Shop"};
    /**
     * Exact-length digit formats for the optional POS reference fields checked in Validate: four
     * digits for the store, five for the transaction id, two for the POS number.
     */
    private static Pattern ptnStoreNumber = Pattern.compile("^\\d{4}$");
    private static Pattern ptnPosInternalTransactionId = Pattern.compile("^\\d{5}$");
    private static Pattern ptnPosNumber = Pattern.compile("^\\d{2}$");
    /**
     * The POS date must parse as day, month and two-digit year with no separators.
     */
    private static SimpleDateFormat sdfPosDate = new SimpleDateFormat("ddMMyy");
    /**
     * Contractor that carries the payments: the document's own, or on a combined document (3) the
     * one chosen from the items in Validate.
     */
    public int getPaymentContractor() {
        return PaymentContractor;
    }
    /**
     * Stays 2 until Validate overwrites it.
     */
    private int PaymentContractor = 2;

    /**
     * Matches a whole Reason that is either a non-blank token between two @ signs (group 1) or the
     * fixed word of the second group (group 2), in any letter case.
     */
    private static final Pattern OrderPattern = Pattern.compile("^@(\\S+)@|(WOLT)$", Pattern.CASE_INSENSITIVE);

    /**
     * Each check returns straight away, so only the first failure is reported. The checks are not
     * side-effect free: fields, items and payments are rewritten before later checks read them,
     * and a document that fails may already be changed.
     */
    public AdeleError Validate() {
        long healthpaymentcount = 0L;

        // Make sure, that register data are loaded
        if (ReceiptType == DocumentType.DayOpening || !AdeleRegisters.registers.getLoaded()) {
            adeledrv.drv.LoadRegisters();
        }
        if (!AdeleRegisters.registers.getLoaded()) {
            return new AdeleError(ErrorType.errChduRegisterNotLoaded, null, 0);
        }

        if(ReceiptType == DocumentType.NonFiscal && Reason != null) {
            Matcher matcher = OrderPattern.matcher(Reason);
            if(matcher.matches()) {
                // For "@A12@" Reason becomes "A12"; for the second alternative the matched word
                // itself is kept. The flag later adds a default payment and makes ItemOnNonFiscal
                // true.
                Reason = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
                OrderOnNonFisc = true;
            }
        }
        if (adeledrv.drv.isDualContractor()) {
            if (Contractor == null) {
                // Tries 3, then 2, using the first contractor whose index the document type
                // allows; if neither 3 nor 2 is allowed the loop ends with 1 without asking.
                int cnt = 3;
                Contractor = cnt;
                while (cnt > 1) {
                    if (ReceiptType.IsAvailableForContractor(cnt - 1)) {
                        break;
                    }
                    Contractor = --cnt;
                }
                if (Contractor == 0) {
                    return new AdeleError(ErrorType.errDocumentTypeUnavailable, null, 0);
                }
            } else {
                // Keeps only the two low bits, so 5 becomes 1 and 4 becomes 0, and 0 is then read
                // as 2.
                Contractor &= 3;
                Contractor = (Contractor == 0)? 2 : Contractor;
                if (!ReceiptType.IsAvailableForContractor(Contractor - 1)) {
                    return new AdeleError(ErrorType.errDocumentTypeNotAllowedForContractor, null, 0);
                }
            }
            LOG.info("Contractor = " + ContractorLabel[Contractor - 1]);
        }
        // Empties handling runs only when the driver enables it, for the four listed types, with
        // at least one item and a non-null Amount; it runs before the Cancelled check.
        if(adeledrv.drv.isConvertEmptiesOnReceipt() && (ReceiptType == DocumentType.Receipt || ReceiptType == DocumentType.Invoice || ReceiptType == DocumentType.Void || ReceiptType == DocumentType.Refund )&& Items!=null && Items.size() > 0 && Amount != null){
            long empties_count;
            //ha csak gongyölegből áll a tétel akkor átvarázsoljuk
            if((empties_count=Items.stream().filter(item->item.ItemType!=null && item.ItemType == ItemTypes.Empties).count())==Items.size()){
                if(ReceiptType == DocumentType.Receipt){
                    ReceiptType = DocumentType.Empties;
                    Items.forEach(item->item.ItemType = ItemTypes.Item);
                    // getTotal subtracts empties lines but, once retyped as plain items, adds
                    // them, so Amount is negated to keep the later total comparison matching.
                    Amount = Amount * -1;
                    if(Payments == null){
                        Payments = new ArrayList<>();
                    }
                    Optional<Payment> CashPayment = Payments.stream().filter(p->p.PaymentType == PaymentType.Cash).findFirst();
                    if(CashPayment.isPresent()){
                        Payment payment = CashPayment.get();
                        // The empties value is paid out as cash, added to the first cash line or
                        // put on a new cash line.
                        payment.Amount += Items.stream().mapToDouble(Item::getValue).sum();
                    }else{
                        Payment pay = new Payment();
                        pay.PaymentType = PaymentType.Cash;
                        pay.PaymentName = "KÉSZPÉNZ";
                        pay.Amount = Items.stream().mapToDouble(Item::getValue).sum();
                        Payments.add(pay);
                    }
                }
            }
            //Ha csak ez van ezen kívül még van más is
            else if(empties_count>0){
                List<Item> emptieslist = Items.stream().filter(item->item.ItemType!=null && item.ItemType == ItemTypes.Empties).collect(Collectors.toList());
                Payment pay = new Payment();
                pay.PaymentType = PaymentType.Other;
                pay.PaymentName = "GÖNGYÖLEG";
                pay.OtherName = "GONGY";
                pay.Amount = emptieslist.stream().mapToDouble(Item::getValue).sum();
                // Example: goods 1000 and empties 50 give an item total of 950 and Amount 950.
                // After the empties line is removed the total is 1000, so Amount is raised by 50
                // to 1000, with 50 of it paid by the new payment line.
                Amount += pay.Amount;
                if(Payments == null){
                    Payments = new ArrayList<>();
                }
                Payments.add(pay);
                Items.removeAll(emptieslist);
            }
        }
        LOG.debug("Validate document");

        // Everything up to the end of this block is skipped for cancelled documents, including all
        // payment checks.
        if (!Cancelled) {
            LOG.debug("Copy: " + Copy);
            if (ReceiptType == DocumentType.Receipt) {

                // Receipts allow -1 as a Copy value; other types must not go below 0.
                if (Copy < -1) {
                    return new AdeleError(ErrorType.errEkasaInvalidCopy, null, 0);
                }

            } else {

                if (Copy < 0) {
                    return new AdeleError(ErrorType.errEkasaInvalidCopy, null, 0);
                }

                // On non-petrol registers a NonFiscal document with no copy count is printed once.
                if (adeledrv.drv.cashRegisterType != CashRegisterType.Petrol
                        && ReceiptType == DocumentType.NonFiscal) {
                    if (Copy == 0) {
                        Copy = 1;
                    }
                }

            }

            // A positive Copy must be exactly 1 for day openings and receipts, and 2 to 5 for the
            // refund and void types; other types take any positive value.
            if (Copy >= 1) {
                if (ReceiptType == DocumentType.DayOpening
                        || ReceiptType == DocumentType.Receipt) {
                    if (Copy != 1) {
                        return new AdeleError(ErrorType.errEkasaInvalidCopy, null, 0);
                    }
                } else if (ReceiptType == DocumentType.Refund
                        || ReceiptType == DocumentType.Void
                        || ReceiptType == DocumentType.FuelCardVoid
                        || ReceiptType == DocumentType.HealthCardVoid) {
                    if (Copy == 1 || Copy > 5) {
                        return new AdeleError(ErrorType.errEkasaInvalidCopy, null, 0);
                    }
                }
            }

            // Apart from NonFiscal, FuelCard and FuelCardVoid, a missing payment list is rejected
            // here.
            if (ReceiptType != DocumentType.NonFiscal && ReceiptType != DocumentType.FuelCard && ReceiptType != DocumentType.FuelCardVoid && Payments == null) {
                return new AdeleError(ErrorType.errEkasaPaymentLinesMissing, null, 0);
            }

            boolean hasValidPayment = false;
            // Stops at the first non-null payment that has a type; NonFiscal documents are never
            // checked and so keep false.
            if (ReceiptType != DocumentType.NonFiscal) {
                if (Payments != null) {
                    for (Payment payment : Payments) {
                        if (hasValidPayment) {
                            break;
                        }
                        if (payment != null && payment.PaymentType != null) {
                            hasValidPayment = true;
                        }
                    }
                }

            }
            if (!hasValidPayment) { // ezen a ponton hasValidPayment = false
                LOG.debug("Transaction doesn't have valid payment line");
            }
            if (ReceiptType != DocumentType.NonFiscal && !hasValidPayment) {
                return new AdeleError(ErrorType.errEkasaPaymentLinesMissing, null, 0);
            }

            if (Payments != null) {
                // At most one health card payment, and none on day openings or receipts.
                healthpaymentcount = Payments.stream().filter(x -> x.PaymentType == PaymentType.HealthCard).count();
                if (healthpaymentcount > 0) {
                    if(ReceiptType == DocumentType.DayOpening || ReceiptType == DocumentType.Receipt) {
                        return new AdeleError(ErrorType.errInvalidPaymentType, null, 0);
                    }

                    if(healthpaymentcount > 1) {
                        return new AdeleError(ErrorType.errPaymentTypeOverUsed, null, 0);
                    }
                }

                boolean HaveCarriedPaymentType
                        = Payments.stream().filter(x -> x.PaymentType == PaymentType.Carried).findFirst().isPresent();
                boolean HaveReceivedPaymentType
                        = Payments.stream().filter(x -> x.PaymentType == PaymentType.Received).findFirst().isPresent();
                // Carried or Received payments are rejected without dual-contractor mode, on a
                // combined document (3), or when the type disallows them; contractor 1 may not use
                // Received and contractor 2 may not use Carried.
                if ((!adeledrv.drv.isDualContractor() || Contractor == 3 || !ReceiptType.isCarriedReceivedPaymentTypeValid())
                        && (HaveCarriedPaymentType || HaveReceivedPaymentType)
                        || (Contractor == 1 && HaveReceivedPaymentType)
                        || (Contractor == 2 && HaveCarriedPaymentType)) {
                    return new AdeleError(ErrorType.errInvalidPaymentType, null, 0);
                }
            }
            if ((Payments != null)
                    && Payments.stream()
                            .filter(x -> x.PaymentType == PaymentType.Carried
                            || x.PaymentType == PaymentType.Received).findFirst().isPresent()
                    && (!adeledrv.drv.isDualContractor() || !ReceiptType.isCarriedReceivedPaymentTypeValid())) {
                return new AdeleError(ErrorType.errInvalidPaymentType, null, 0);
            }

            // On a combined document every item must name its contractor, and payments go to
            // contractor 2 if any item is 2's, else to 1.
            if (Items != null) {
                if (Contractor == 3) {
                    if (Items.stream().filter(x -> x.Contractor == null).findFirst().isPresent()) {
                        return new AdeleError(ErrorType.errItemContractorNotSet, null, 0);
                    } else {
                        PaymentContractor = (Items.stream().filter(x -> x.Contractor == 2).findFirst().isPresent()) ? 2 : 1;
                    }
                } else {
                    PaymentContractor = Contractor;
                }
                
                // An item contractor must be 1 or 2 and share a bit with the document's: with
                // Contractor 1 an item marked 2 gives 2 & 1 = 0 and fails, while Contractor 3
                // accepts both.
                if(Items.stream().filter(x -> x.Contractor != null &&
                        ((x.Contractor != 1 && x.Contractor != 2) || (x.Contractor & Contractor) == 0)).findFirst().isPresent())
                    return new AdeleError(ErrorType.errItemContractorWrong, null, 0);
            } else if (adeledrv.drv.isDualContractor() && Contractor == 1) {
                PaymentContractor = 1;
            }
            
            // The marker, in any letter case, is replaced by the id of the last stored Receipt and
            // its finish time with dashes turned into dots; with no such receipt the reference
            // becomes null, which the Refund and Void check below then rejects.
            if (OriginalDocument != null && OriginalDocument.equalsIgnoreCase("__LATEST_RECEIPT__")) {
                SQLDocument doc=SQL.getSql().getLastDocumentByType("Receipt",null);
                if (doc != null) {
                    OriginalDocument = doc.DocumentId;
                    IssueDate = doc.Finished_At.toString().replace("-", ".");
                } else {
                    OriginalDocument = null;
                }
            }
            
            // Per-payment checks; the list collects EFT ids already claimed within this document
            // so each one is used once.
            if (ReceiptType != DocumentType.NonFiscal && Payments != null) {
                List<String> eftUsedTransactionIds = new ArrayList<>();
                for (Payment payment : Payments) {

                    if (payment.PaymentType == null) {
                        return new AdeleError(ErrorType.errEkasaPaymentLinesMissing, null, 0);
                    }
                    if(payment.PaymentType == PaymentType.Other && (payment.OtherName == null || payment.PaymentName == null)){
                        LOG.error("PaymentName or OtherName missing for other payment type");
                        return new AdeleError(ErrorType.errEkasaPaymentLinesMissing, null, 0);
                    }
                    // Foreign currency needs a rate. With no stored rate (missing or "0") the
                    // given rate is kept under a Temp- key and accepted.
                    if (payment.PaymentType == PaymentType.ForeignCurrency) {
                        if (payment.PaymentRate == null) {
                            LOG.info("Payment rate is null");
                            return new AdeleError(ErrorType.errEkasaChangeRateNotSet, null, 0);
                        } else {
                            String dbpay = SQL.getSql().getDictionaryValue("Currency" + payment.PaymentName);
                            if (dbpay == null || dbpay.equals("0")) {
                                // Nincs még árfolyam, ideiglenesen eltároljuk
                                SQL.getSql().setDictionaryValue("Temp-" + "Currency" + payment.PaymentName, String.valueOf(payment.PaymentRate));
                            } else {
                                try {
                                    double dbrate = Double.parseDouble(dbpay);
                                    LOG.debug("dbrate= " + dbrate);
                                    // A stored rate must be matched exactly as a double; any
                                    // difference rejects the document.
                                    if (dbrate != payment.PaymentRate) {
                                        LOG.info("Payment rate difference rate={} dbrate={}", payment.PaymentRate, dbrate);
                                        return new AdeleError(ErrorType.errEkasaInvalidChangeRate, null, 0);
                                    }
                                } catch (Exception ex) {
                                    LOG.error(ex);
                                }
                            }
                        }
                    }
                    // A payment with an EFT reference must point to a known transaction that no
                    // document owns yet, with the same amount (compareTo equal to 0).
                    if(payment.PaymentType == PaymentType.Bankcard || payment.PaymentType == PaymentType.Other || payment.PaymentType == PaymentType.ForeignCurrency){
                        if(payment.EftReferenceId != null && !payment.EftReferenceId.isEmpty()){
                            SqlEFTTransaction sqlEftTransaction = adeledrv.drv.sql.getEftTransaction(payment.EftReferenceId);
                            if(sqlEftTransaction == null){
                                return new AdeleError(ErrorType.errEftUnknowTransactionId, null, 0);
                            }
                            if(sqlEftTransaction.documentId > 0 || eftUsedTransactionIds.contains(payment.EftReferenceId)){
                                return new AdeleError(ErrorType.errEftTransactionAlreadyUsed, null, 0);
                            }
                            if(sqlEftTransaction.eftTransactionAnswer.Amount.compareTo(payment.Amount) != 0){
                                return new AdeleError(ErrorType.errEftTransactionAmountMissmatch, null, 0);
                            }
                            // Refunds and voids need a non-purchase transaction and every other
                            // type needs a purchase; the XOR is true exactly when these disagree.
                            if((ReceiptType.IsRefundOrVoid()) ^ (sqlEftTransaction.eftTransactionType != EFTTransactionType.Purchase)){
                                return new AdeleError(ErrorType.errEftPaymentType, null, 0);
                            }
                            eftUsedTransactionIds.add(payment.EftReferenceId);
                        }
                    }
                }
                // Refunds and voids need a reference to the original document; this is checked
                // only when a payment list exists.
                if(ReceiptType == DocumentType.Refund || ReceiptType == DocumentType.Void){
                    if(OriginalDocument == null || OriginalDocument.isEmpty()){
                        return new AdeleError(ErrorType.errEkasaInvalidOriginalDocument, null, 0);
                    }
                }
            }
        }

        // These types need customer data; any ValidationException from Customer.Validate is turned
        // into its carried error.
        if (ReceiptType == DocumentType.Refund
                || ReceiptType == DocumentType.Void
                || ReceiptType == DocumentType.Invoice
                || ReceiptType == DocumentType.FuelCard
                || ReceiptType == DocumentType.FuelCardVoid
                || ReceiptType == DocumentType.HealthCard
                || ReceiptType == DocumentType.HealthCardVoid) {
            try {
                if (CustomerData == null) {
                    // Only refunds and voids may get placeholder customer data, and only when the
                    // driver allows it; every field is set to "_".
                    if(adeledrv.drv.isAddCustomerDataIfMissing() && (ReceiptType == DocumentType.Refund|| ReceiptType == DocumentType.Void)) {
                        CustomerData = new Customer();
                        CustomerData.CustomerName = "_";
                        CustomerData.AddressZip = "_";
                        CustomerData.AddressCity = "_";
                        CustomerData.AddressPublicPlace = "_";
                        CustomerData.AddressPublicPlaceType = "_";
                        CustomerData.AddressHouseNumber = "_";
                    }else{
                        return new AdeleError(ErrorType.errEkasaCustomerDataInvalidOrMissing, "Vevő adatok hiányoznak", 0);
                    }
                }
                CustomerData.Validate();
            } catch (ValidationException e) {
                return e.getError();
            }
        }
        if(ReceiptType == DocumentType.HealthCard || ReceiptType == DocumentType.HealthCardVoid) {
            try {
                if(HealthFundData == null) {
                    
                    return new AdeleError(ErrorType.errEkasaHealthFundDataInvalidOrMissing, "Egészségpénztári adatok hiányoznak", 0);
                }
                HealthFundData.Validate();
            } catch (ValidationException e) {
                return e.getError();
            }
        }

        // Item-bearing types: item, VAT, amount and payment-total checks.
        if (ReceiptType == DocumentType.Empties
                || ReceiptType == DocumentType.Invoice
                || ReceiptType == DocumentType.Receipt
                || ReceiptType == DocumentType.Refund
                || ReceiptType == DocumentType.Void
                || ReceiptType == DocumentType.FuelCard
                || ReceiptType == DocumentType.FuelCardVoid
                || ReceiptType == DocumentType.HealthCard
                || ReceiptType == DocumentType.HealthCardVoid) {
            // sor tipus
            if (adeledrv.drv.cashRegisterType != CashRegisterType.Petrol) {
                // Only petrol registers accept these types without an item list.
                if (Items == null) {
                    return new AdeleError(ErrorType.errEkasaItemInvalidOrMissing, null, 0);
                }
            }

            // ÁFA check
            if (Items != null) {
                HashMap<Integer, Double> vatvalues = new HashMap<>();
                for (Item item : Items) {
                    // Writes the value getValue returns back into Value, so later readers of the
                    // field see the same number the checks use.
                    item.Value = item.getValue();
                    // VatRate must be 1..5 and VatSub 0..99.
                    if (item.VatRate < 1 || item.VatRate > 5) {
                        return new AdeleError(ErrorType.errEkasaInvalidVatRate, null, 0);
                    }
                    if (item.VatSub < 0 || item.VatSub > 99) {
                        return new AdeleError(ErrorType.errEkasaInvalidVatRate, null, 0);
                    }
                    // Each rate/sub pair gets its own key, for example rate 2 with sub 7 gives
                    // 207, so sub-rates are summed apart.
                    int vat = item.VatRate * 100 + item.VatSub;

                    Double vatvalue = vatvalues.get(vat);
                    vatvalue = (vatvalue != null) ? vatvalue : 0d;
                    // The per-key sum is checked after each line, so order matters. A line that
                    // drives its key below zero fails even if later lines would bring the sum back
                    // up. Discounts subtract, as in getTotal.
                    vatvalue += (item.ItemType == ItemTypes.Discount || item.ItemType == ItemTypes.NonBusinessDisocunt) ? -item.getValue() : item.getValue();
                    if (vatvalue < 0) {
                        return new AdeleError(ErrorType.errEkasaVatCannotBeNegative, null, 0);
                    }
                    vatvalues.put(vat, vatvalue);
                }
            }

            //Amount check
            double total = getTotal()[0];

            //Ha a tételek nagyobbak mint az esetleg átadott fizetendő összeg,
            //és ez engedélyezett a műberben, akkor készülnek a kedvezmények
            if(adeledrv.drv.isAutoDiscountOnAmountIssue() && Amount != null && total > Amount){
                LOG.info(String.format("Need to make auto discount. Items total(%f) greater then Amount(%f)",total,Amount));
                GenerateDiscountOnAmountIssue();
                total = getTotal()[0];
                LOG.info("Auto discount generated");
            }

            // Both sides are rounded sums compared exactly. A missing Amount never matches.
            if (Amount == null || total != Amount) {
                LOG.warn("Amount mismatch");
                LOG.warn("Calculated: " + total);
                LOG.warn("From the request: " + Amount);
                return new AdeleError(ErrorType.errEkasaInvalidAmount, null, 0);
            }

            // Reached only when total equals Amount, so this rejects negative totals.
            if (total < 0) {
                LOG.warn("Total less than zero");
                return new AdeleError(ErrorType.errEkasaItemTotalMustBePositive, null, 0);
            }

            // While the euro mode is Preparation, a EUR payment rate must equal the register's
            // euro rate; with no EUR payment the rate is 0 and the check is skipped.
            if (AdeleRegisters.registers.getEuroMode() == EuroMode.Preparation
                    && getEuroRateFromPayments() > 0
                    && getEuroRateFromPayments() != AdeleRegisters.registers.getEuroRate()) {

                LOG.warn("Euro rate is different");

                return new AdeleError(ErrorType.errEkasaInvalidChangeRate, null, 0);
            }

            // Health card payments may not exceed the document total, so no change can come from
            // them.
            if(healthpaymentcount > 0 && Payments.stream().filter(x -> x.PaymentType == PaymentType.HealthCard).mapToDouble(p->p.getAmount()).sum() > total){
                return new AdeleError(ErrorType.errOverpayedNotEnabledForPaymentType, null, 0);
            }
        }

        // These types need a reason code whose format depends on the type.
        if (ReceiptType == DocumentType.PayIn
                || ReceiptType == DocumentType.PayOut
                || ReceiptType == DocumentType.Void
                || ReceiptType == DocumentType.Refund) {

            if (Reason == null || Reason.isEmpty()) {
                return new AdeleError(ErrorType.errEkasaInvalidOrMissingReason, null, 0);
            }
            if (ReceiptType == DocumentType.PayIn) {
                // Pay-in codes 01 to 08.
                if (!Pattern.compile("^0[1-8]$").matcher(Reason).matches()) {
                    return new AdeleError(ErrorType.errEkasaInvalidOrMissingReason, null, 0);
                }
            } else if (ReceiptType == DocumentType.PayOut) {
                // With matches() the whole text must fit one alternative, giving pay-out codes 31
                // to 39, 40 and 41.
                if (!Pattern.compile("^3[1-9]|4[01]$").matcher(Reason).matches()) {
                    return new AdeleError(ErrorType.errEkasaInvalidOrMissingReason, null, 0);
                }
            } else if (ReceiptType == DocumentType.Void) {
                // Void codes S0 to S8.
                if (!Pattern.compile("^S[0-8]$").matcher(Reason).matches()) {
                    return new AdeleError(ErrorType.errEkasaInvalidOrMissingReason, null, 0);
                }
            } else if (ReceiptType == DocumentType.Refund) {
                // Refund codes V1 to V3.
                if (!Pattern.compile("^V[1-3]$").matcher(Reason).matches()) {
                    return new AdeleError(ErrorType.errEkasaInvalidOrMissingReason, null, 0);
                }
            }
        }

        if (ReceiptType == DocumentType.Receipt || ReceiptType == DocumentType.Invoice) {
            // The four POS reference fields go together: once any is set all four are required and
            // checked in order, and only the first missing or badly formatted one is reported.
            if (StoreNumber != null || PosInternalTransactionId != null || PosNumber != null || PosDate != null) {
                ErrorType error = ErrorType.errOK;
                if (StoreNumber == null) {
                    error = ErrorType.errStoreNumberNotSet;
                } else if (PosInternalTransactionId == null) {
                    error = ErrorType.errPosInternalTransactionIdNotSet;
                } else if (PosNumber == null) {
                    error = ErrorType.errPosNumberNotSet;
                } else if (PosDate == null) {
                    error = ErrorType.errPosDateNotSet;
                }
                if (error == ErrorType.errOK) {
                    if (!ptnStoreNumber.matcher(StoreNumber).matches()) {
                        error = ErrorType.errStoreNumberFormatError;
                    } else if (!ptnPosInternalTransactionId.matcher(PosInternalTransactionId).matches()) {
                        error = ErrorType.errPosInternalTransactionIdFormatError;
                    } else if (!ptnPosNumber.matcher(PosNumber).matches()) {
                        error = ErrorType.errPosNumberFormatError;
                    } else {
                        try {
                            // SimpleDateFormat.parse throws ParseException for text it cannot
                            // read, and that becomes the date format error.
                            sdfPosDate.parse(PosDate);
                        } catch (Exception e) {
                            error = ErrorType.errPosDateFormatError;
                        }
                    }
                }
                if (error != ErrorType.errOK) {
                    return new AdeleError(error, null, 0);
                }
            }

            // An empty or null loyalty card number passes; a set one may have at most 20
            // characters.
            if(LoyaltyCardNumber != null && !LoyaltyCardNumber.isEmpty()){
                //Maximális hossza 20 karakter
                if(LoyaltyCardNumber.length() > 20 ){
                    return new AdeleError(ErrorType.errLoyaltyCardNumberLength, null, 0);
                }
            }
        }

        // A NonFiscal order without payments gets one Other payment equal to the current item
        // total.
        if(OrderOnNonFisc){
            if(Payments == null || Payments.isEmpty()){
                if (Payments == null) {
                    Payments = new ArrayList<>();
                }
                Payment payment = new Payment();
                payment.PaymentName = "EGYÉB";
                payment.PaymentType = PaymentType.Other;
                payment.Amount = getTotal()[0];
                Payments.add(payment);
            }
        }

        // Reached only after every check passed, so payment types are recorded only for valid
        // documents.
        storePaymentType();

        return new AdeleError(ErrorType.errOK, "Validation is OK", 0);
    }

    /**
     * Returns three rounded sums: index 0 is the whole document and indexes 1 and 2 are the two
     * contractors. Items are changed on the way, since some lines get Quantity 1 and Price copied
     * from Value. Example with dual contractors: item 1000 for 1, item 300 for 2 and discount 100
     * for 1 give [1200, 900, 300].
     */
    public double[] getTotal() {
        double[] retval = new double[3];
        if (Items != null) {
            for (Item item : Items) {
                if (item == null) {
                    continue;
                }
                double value;
                // Without a dual contractor, everything is booked under 1. Otherwise an item
                // without its own contractor uses the document's, or on a combined document (3)
                // the payment contractor.
                int contractor=adeledrv.drv.isDualContractor()?(item.Contractor==null)?(Contractor==3?PaymentContractor:Contractor):item.Contractor:1;
                
                // Discount and surcharge lines always become one unit at their Value.
                if(item.ItemType == ItemTypes.Discount || item.ItemType == ItemTypes.Surcharge || item.ItemType == ItemTypes.NonBusinessDisocunt){
                    //Kedvezmények esetén Quantity kötelező mező, 1 lesz
                        item.Quantity = 1d;
                        item.Price = item.Value;
                }else if(item.Price == 0d && item.Quantity == 0d){
                    item.Quantity = 1d;
                    item.Price = item.Value;
                }
                
                // Empties, discounts, non-business discounts and losses lower the totals; every
                // other type raises them.
                if ((item.ItemType == ItemTypes.Empties) || (item.ItemType == ItemTypes.Discount) || (item.ItemType == ItemTypes.NonBusinessDisocunt) || (item.ItemType == ItemTypes.Loss)) {
                    value = item.getValue();
                    retval[0] -= value;
                    retval[contractor]-=value;
                    LOG.debug("value: " + value);
                    LOG.debug("rt temp: " + retval[0]);
                } else {
                    value = item.getValue();
                    retval[0] += value;
                    retval[contractor]+=value;
                    LOG.debug("value: " + value);
                    LOG.debug("rt temp: " + retval[0]);
                }
            }
        }
        // Each slot is rounded once after summing, not per line.
        for (int i = 0; i < 3; i++) {
            retval[i] = ReceiptMaker.RoundValue(retval[i], null);

        }
        return retval;
    }

    /**
     * Sums the payment amounts, each rounded, skipping null entries and Received lines, and rounds
     * the sum again.
     */
    public double getPayTotal() {
        double retval = 0d;
        if (Payments != null) {
            for (Payment pay : Payments) {
                if (pay != null) {
                    //Recceived fizetési módnál nem adjuk az értékét a visszajáró visszaforgatásánál
                    if (pay.PaymentType == PaymentType.Received) {
                        continue;
                    }

                    // Only Received is skipped here, while Change and Rounding lines are counted.
                    retval += ReceiptMaker.RoundValue(pay.Amount, null);
                }
            }
        }

        return ReceiptMaker.RoundValue(retval, null);
    }

    /**
     * Marks in the SQL dictionary each payment type used, building one key per type; Other and
     * ForeignCurrency keys include the payment's own names. Types not listed are not recorded.
     */
    public void storePaymentType() {
        if (Payments != null) {
            for (Payment pay : Payments) {
                if (pay != null) {
                    switch (pay.PaymentType) {
                        case Cash:
                            dbStore("0|KÉSZPÉNZ:||", "1");
                            break;
                        case Bankcard:
                            dbStore("1|BANKKÁRTYA:||", "1");
                            break;
                        case Other:
                            // Other payments are told apart by both PaymentName and OtherName.
                            dbStore("2|" + pay.PaymentName + ":|" + pay.OtherName + "|", "1");
                            break;
                        case ForeignCurrency:
                            dbStore("4|" + pay.PaymentName + ":||", "1");
                            break;
                        case HealthCard:
                            dbStore("7|EGÉSZSÉGKÁRTYA:||", "1");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Writes "1" under "PaymentType|" plus the key when the entry is missing or "0"; an existing
     * non-zero entry is left unchanged.
     */
    public void dbStore(String Key, String Value) {
        String dbpay = SQL.getSql().getDictionaryValue("PaymentType|" + Key);
        if (dbpay == null || dbpay.equals("0")) {
            SQL.getSql().setDictionaryValue("PaymentType|" + Key, "1");
        }

    }

    /**
     * Works out change and rounding from the payments and sets the Closeable flag. Sums go into
     * the PayedTotal field rather than a local, so each further call adds the payments again and
     * may add more lines.
     */
    public void GenerateChange() {

        LOG.debug("Generate change");

        // NonFiscal, day openings, documents without payments and cancelled documents get no
        // change.
        if (ReceiptType != DocumentType.NonFiscal && Payments != null && ReceiptType != DocumentType.DayOpening) {

            if (Cancelled) {
                LOG.info("Canceled -> skip change");
                return;
            }

            // Foreign currency counts at amount times rate; Rounding, Change and Received lines
            // that this method or the caller added are left out of the paid total.
            for (Payment pay : Payments) {
                if (pay.PaymentType == PaymentType.ForeignCurrency) {
                    LOG.debug("Payed total before: " + PayedTotal);
                    PayedTotal += ReceiptMaker.RoundValue(pay.Amount * pay.PaymentRate, null);
                    LOG.debug("pay.Amount: " + pay.Amount);
                    LOG.debug("pay.PaymentRate: " + pay.PaymentRate);
                    LOG.debug("Payed total after: " + PayedTotal);
                } else if (pay.PaymentType == PaymentType.Rounding
                        || pay.PaymentType == PaymentType.Change
                        || pay.PaymentType == PaymentType.Received) {
                    continue;
                } else {
                    LOG.debug("Payed total before: " + PayedTotal);
                    PayedTotal += ReceiptMaker.RoundValue(pay.Amount, null);
                    LOG.debug("Payed total after: " + PayedTotal);
                }
            }
            // Local copy of the expected total; a Received payment raises what has to be covered.
            double Amount = this.Amount;

            Optional<Payment> received = Payments.stream().filter(x -> x.PaymentType == PaymentType.Received).findFirst();
            if (received.isPresent()) {
                Amount += received.get().Amount;
            }

            // Before the euro Transition mode cash is settled in steps of 5 and a shortfall of up
            // to 2 is still closeable; from Transition onwards the amount must be fully paid and
            // change is exact.
            if (AdeleRegisters.registers.getEuroMode().ordinal() < EuroMode.Transition.ordinal()) {
                if ((Math.abs(PayedTotal - Amount) >= 0 && Math.abs(PayedTotal - Amount) <= 2) || PayedTotal >= Amount) {
                    // Example: Amount 1233, paid 2000. (1233 - 2000) / 5 = -153.4 rounds to -153,
                    // so ChangeAmount is -765 and a Change line of -765 is added.
                    ChangeAmount = 5l * Math.round((Amount - PayedTotal) / 5);
                    Closeable = true;
                    LOG.debug("Closeable");
                    if (ChangeAmount < 0) {
                        // Vissza jár, tehát valamit valamire vett.
                        Payment p = new Payment();
                        p.Amount = ChangeAmount;
                        p.PaymentType = PaymentType.Change;
                        p.PaymentName = "VISSZAJÁRÓ";
                        Payments.add(p);
                    }
                    
                    // Adds a rounding line when the step-of-5 change differs from the exact
                    // difference. In the example, -765 against -767 differs, so the line is (2000
                    // - 765) - 1233 = 2. With Amount 1002 and 1000 paid, change is 0 and the
                    // rounding line is -2.
                    if(5l * Math.round((Amount - PayedTotal) / 5)-(Amount - PayedTotal) != 0){
                        Payment p = new Payment();
                        p.Amount = (PayedTotal + ChangeAmount) - Amount;
                        p.PaymentType = PaymentType.Rounding;
                        p.PaymentName = "KEREKÍTÉS";
                        Payments.add(p);
                    }
                    
                }
            } else {
                // Exact mode: a negative difference becomes a Change line and no rounding line is
                // made.
                if (PayedTotal >= Amount) {
                    ChangeAmount = Amount - PayedTotal;
                    Closeable = true;
                    LOG.debug("Closeable");
                    if (ChangeAmount < 0) {
                        // Vissza jár, tehát valamit valamire vett.
                        Payment p = new Payment();
                        p.Amount = ChangeAmount;
                        p.PaymentType = PaymentType.Change;
                        p.PaymentName = "VISSZAJÁRÓ";
                        Payments.add(p);
                    }
                }
            }
        }

        LOG.debug("Amount: " + this.Amount);
        LOG.debug("Payed total: " + PayedTotal);

    }
    
    /**
     * Adds discount lines that bring the item total down to Amount, split by VAT rate. Only rates
     * 1 to 3 share the discount; if no item has such a rate, nothing is added.
     */
    private void GenerateDiscountOnAmountIssue(){
        Map<Integer,Double> vatvalues = new HashMap<>();
        //Csak az áfás tételekre készül kedvezmény
        Items.stream().filter(item->item.VatRate <= 3).forEach(item->{
            // Net value per rate, with empties, discounts and losses counted negative as in
            // getTotal.
            Double vatvalue = vatvalues.get(item.VatRate);
            if(vatvalue==null){
                vatvalue = new Double(0d);
            }
            int mult = ((item.ItemType == ItemTypes.Empties) || (item.ItemType == ItemTypes.Discount) || (item.ItemType == ItemTypes.NonBusinessDisocunt) || (item.ItemType == ItemTypes.Loss)?-1:1);
            vatvalues.put(item.VatRate, vatvalue += item.getValue() * mult);
        });
        Double calceddiscount = 0d;
        // The whole discount needed, for example 1000 - 900 = 100.
        Double totaldiscount = getTotal()[0] - this.Amount;
        Double vatsum = vatvalues.values().stream().mapToDouble(Double::doubleValue).sum();
        
        // Each rate but the last remaining one gets its share of the discount. Example: rate 1 at
        // 600 and rate 2 at 400 give 100 x 600 / 1000 = 60 for rate 1; the loop then stops because
        // one rate is left.
        for(int vat = 1;vat <= 3 && vatvalues.size() > 1; vat++){
            Double vatvalue;
            if((vatvalue = vatvalues.get(vat))!= null){
                Double vatdiscount = ReceiptMaker.RoundValue(totaldiscount * (vatvalue/vatsum),null);
                // A zero or negative share adds no line, but its rate is still removed, so its
                // part moves into the remainder.
                if(vatdiscount > 0){
                     Item item = new Item();
                     item.Name = "KEDVEZMÉNY";
                     item.ItemType = ItemTypes.Discount;
                     item.Value = vatdiscount;
                     item.VatRate = vat;
                     item.VatSub = 0;
                     Items.add(item);
                     calceddiscount += vatdiscount;
                }
                vatvalues.remove(vat);
            }
        }
        
        // Whatever the shares did not cover goes to the rate that is left: 100 - 60 = 40 for rate
        // 2 in the example, which also absorbs rounding differences.
        final double remainingdiscount = totaldiscount - calceddiscount;
        
        vatvalues.forEach((key, value) -> {
            Item item = new Item();
            item.Name = "KEDVEZMÉNY";
            item.ItemType = ItemTypes.Discount;
            item.Value = ReceiptMaker.RoundValue(remainingdiscount,null);
            item.VatRate = key;
            item.VatSub = 0;
            Items.add(item);
        });
    }

    /**
     * Posts the payments to the register's payment totals; a day opening first starts a new fiscal
     * day. Cancelled documents change nothing.
     */
    public void Book() {

        LOG.debug("Book");
        if (Cancelled) {
            return;
        }

        if (ReceiptType == DocumentType.DayOpening) {
            AdeleRegisters.registers.setDayNumber(AdeleRegisters.registers.getDayNumber() + 1);
            LOG.debug("New fiscal day: " + AdeleRegisters.registers.getDayNumber());
        }

        boolean negative = false;

        if (ReceiptType != DocumentType.NonFiscal
                && Payments != null) {
            for (Payment payment : Payments) {
                if (payment != null
                        && payment.PaymentType != null) {
                    // The sign depends only on the document type, so all payments of one document
                    // are posted the same way.
                    if (ReceiptType == DocumentType.Empties
                            || ReceiptType == DocumentType.Refund
                            || ReceiptType == DocumentType.Void
                            || ReceiptType == DocumentType.PayOut) {
                        negative = true;
                    } else {
                        negative = false;
                    }
                    AdeleRegisters.registers.cdm.AddItem(payment, negative);
                }
            }
        }
    }

    /**
     * Fiscal, non-cancelled documents report the flag set by GenerateChange, so they stay false
     * until that has run; cancelled, day-opening and NonFiscal documents are always closeable.
     */
    public boolean isCloseable() {
        if (!Cancelled) {
            if (ReceiptType != DocumentType.DayOpening
                    && ReceiptType != DocumentType.NonFiscal) {
                return Closeable;
            }
        }
        return true;
    }

    /**
     * ChangeAmount is negative when change is given, so paying 2000 with -765 change gives 1235.
     */
    public double getRefundedTotal() {
        return PayedTotal + ChangeAmount;
    }

    /**
     * Sums only ServiceCharge lines, rounding each line and the result with 0 as the second
     * RoundValue argument.
     */
    public double getServiceCharge() {
        double retval = 0d;
        if (Items != null) {
            for (Item item : Items) {
                if (item != null) {
                    if (item.ItemType == ItemTypes.ServiceCharge) {
                        retval += ReceiptMaker.RoundValue(item.Value, 0);
                    }
                }
            }
        }
        return ReceiptMaker.RoundValue(retval, 0);
    }

    /**
     * Rate of the first foreign-currency payment named EUR in any letter case, or 0 when there is
     * none.
     */
    public double getEuroRateFromPayments() {
        double retval = 0d;

        if (Payments != null) {
            for (Payment payment : Payments) {
                if (payment.PaymentType == PaymentType.ForeignCurrency) {
                    if (payment.PaymentName.equalsIgnoreCase("EUR")) {
                        retval = payment.PaymentRate;
                        break;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Saves items and payments with stored signs. NonFiscal documents that carry no items return
     * true without saving.
     */
    public boolean ItemsAndPaymentsToDb(int docid) {
        if(ReceiptType == DocumentType.NonFiscal && !ItemOnNonFiscal()){
            return true;
        }
        // Refunds and voids store negative values.
        int mult = ReceiptType.IsRefundOrVoid()?-1:1;
        if(Items != null){
            Items.forEach(item->{
                // Discount lines take the opposite sign. Example: a void item of 500 is stored as
                // -500 and its discount of 50 as +50; on a normal receipt the discount is stored
                // as -50.
                int itemmult = mult * (item.ItemType != ItemTypes.Discount
                        && item.ItemType != ItemTypes.NonBusinessDisocunt?1:-1);
                item.Value *= itemmult;
                item.Price *= itemmult;
            });
        }
            
        // Payments are negated only for refunds and voids, including any converted amount. Values
        // are changed in place, so a second call flips them back.
        if(mult == -1 && Payments != null){
            Payments.forEach(payment->{
                payment.Amount *= -1;
                if(payment.ConvertedAmount != null){
                    payment.ConvertedAmount *= -1;
                }
            });
        }
        
        // The result is whatever the SQL insert reports.
        return adeledrv.drv.sql.insertDocumentItemsAndPayments(docid, Items, Payments);
    }

    public void PaymentRateToDb() {
    }

    public boolean IsOrderOnNonFisc(){
        return OrderOnNonFisc;
    }
    
    /**
     * True for NonFiscal documents that are orders, or when the driver prints items on non-fiscal
     * documents.
     */
    public boolean ItemOnNonFiscal(){
        return ReceiptType == DocumentType.NonFiscal && (IsOrderOnNonFisc() || adeledrv.drv.printitemnonfiscal);
    }
}
