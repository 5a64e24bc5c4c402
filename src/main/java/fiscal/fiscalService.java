/*
 * Drives a fiscal cash register one document at a time. startBizonylat opens a document, SellItem
 * and Pay fill it, and Close finishes it. On a master till Close hands the document to the fiscal
 * printer driver; on any other till it writes the document to an XML order file, which
 * processOrder can later read back and pass to Close. All of these methods share the single
 * Bizonylat in biz and the flags and running totals kept beside it, so only one document can be
 * open at a time, and Book resets that state. Settings, number formats, tender definitions and the
 * rules for each document type are loaded once, in the constructor, from settings.ini.
 */
package fiscal;

import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.service.AdeleInfo;
import hu.evdalin.adelehu.service.Customer;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentAnswer;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;
import hu.evdalin.adelehu.service.EuroMode;
import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class fiscalService{

    private static final Logger LOG = LogManager.getLogger(fiscalService.class);
    private static final int PAD_LIMIT = 8192;
    public boolean isEuroMode;
    private List<Teli> _drawer;
    /**
     * Footer lines taken from the keys footer1 to footer200 of settings.ini, in key order, with
     * missing keys skipped.
     */
    private ArrayList <String> footer = new ArrayList<>();
    /**
     * Holds one comma-separated tender definition per entry, read from tender1 to tender200.
     * PayIndex selects an entry by its position in this list, so a gap in the key numbering moves
     * every later tender down one index.
     */
    private ArrayList <String> tendertable = new ArrayList<>();
    DecimalFormat osszegdf;
    DecimalFormat osszegdcustomerdisplay;
    DecimalFormat osszegeuro;
    DecimalFormat osszegeuroteli;
    DecimalFormat arfolyam;
    DecimalFormat arfolyamprint;
    DecimalFormat egysegarformat;
    DecimalFormat osszegdfezres;
    DecimalFormat mennyisegdf;
    /**
     * Pay sets this to true once the payments cover the document closely enough to close it;
     * startBizonylat sets it back to false for each new document.
     */
    private boolean _lezarhato=false;
    /**
     * Euro handling mode, kept as text. "0" and "1" make Pay round to 5 under forint rules; "2"
     * and "3" make tizedes 2. The value is read from settings only on a non-master till, so a
     * master till keeps "0".
     */
    private String euromode="0";
    private String mainCurrency="";
    /**
     * Exchange rate taken from the driver's AdeleInfo, and only on a master till.
     */
    private double arf;
    private int szorzo=0;
    /**
     * Decimal places that roundAvoid uses for totals and converted payments: 0 by default, 2 in
     * euromode "2" or "3".
     */
    private int tizedes=0;
    private boolean mastertill=false;
    /**
     * Upper limit that SellItem enforces on the running total of a receipt (Nyugta) only.
     */
    private double maxreceipttotal=0;
    private double _cash=0;
    /**
     * Signed sum of every amount passed to Pay since the last Book. For document types whose
     * configuration marks cash as negative, the amount is subtracted instead.
     */
    private double _tempcash=0;
    private Customer _customer;
    private String OriginalDocument;
    private String OriginalDocumentDate;

    public String getOriginalDocument() {
        return OriginalDocument;
    }

    public void setOriginalDocument(String originalDocument) {
        OriginalDocument = originalDocument;
    }

    public String getOriginalDocumentDate() {
        return OriginalDocumentDate;
    }

    public void setOriginalDocumentDate(String originalDocumentDate) {
        OriginalDocumentDate = originalDocumentDate;
    }

    public Customer getCustomer() {
        return _customer;
    }

    public void setCustomer(Customer _customer) {
        this._customer = _customer;
    }
    /**
     * The document being built. Book clears it, and processOrder replaces the whole object with
     * one read from a file.
     */
    Bizonylat biz = new Bizonylat();
    Properties settings;

    /**
     * Per-document-type rules. Pay and Close take the first entry whose type matches the open
     * document, so every type that can be opened needs an entry here.
     */
    private List<BizConfig> _bizConfig;
    /**
     * Maps short reason codes to their display texts: codes S0 to S8 and codes V1 to V3.
     */
    private Map<String,String> status = new HashMap<String,String>();

    public String getCustomerdata() {
        return biz._customerdata;
    }

    public void setCustomerdata(String _customerdata) {
        biz._customerdata = _customerdata;
    }

    public int getContractor() {
        return biz.getContractor();
    }

    public boolean isIsEuroMode() {
        return isEuroMode;
    }

    public bizTipus getBizTipus() {
        return biz._bizTipus;
    }

    public String getReason()
    {
        return biz.getReason();
    }
    /**
     * Amount still owed: the document total minus what Pay has recorded as paid, in the thousands
     * format. It turns negative once the customer has overpaid.
     */
    public String getTotal()
    {
        return osszegdfezres.format(biz.getTotal()-biz.getPayedtotal());
    }

    public void setReason(String _reason) {
        biz.setReason(_reason);
    }

    public boolean isLezarhato() {
        return _lezarhato;
    }

    public ArrayList<String> getTendertable() {
        return tendertable;
    }

    public fiscalService() throws fiscalException, IOException
    {
        status.put("S1", "Ügyfél elállása");
        status.put("S2", "kezelői hiba: téves bevitel");
        status.put("S3", "kezelői hiba: téves fizetőeszköz bevitel");
        status.put("S4", "kezelői hiba: termék nincs készleten");
        status.put("S5", "technikai: téves bizonylattípus kibocsátása");
        status.put("S6", "technikai: sikertelen fizetőeszköz használat");
        status.put("S7", "technikai: téves ügyfél adat/hibás bevitel ");
        status.put("S8", "technikai: próbavásárlás");
        status.put("S0", "egyéb");
        
        status.put("V1", "hibás áru");
        status.put("V2", "ügyfél elállása a vásárlástól");
        status.put("V3", "egyéb");
        
        // Any failure while reading settings.ini or building the formats is logged and rethrown as
        // a fiscalException carrying the same message.
        try{
            settings = new Properties();
            try (FileInputStream in = new FileInputStream("settings.ini")) {
                settings.load(in);
            }
            mastertill=Boolean.parseBoolean(settings.getProperty("mastertill"));
            if (mastertill){
            }
            final Locale locale = new Locale("hu", "HU");

            DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols(locale);
            // The decimal separator is forced to a comma. SellItem relies on this when it turns a
            // formatted amount back into a number by replacing commas with dots.
            unusualSymbols.setDecimalSeparator(',');
            
            osszegdf = new DecimalFormat(settings.getProperty("osszegformat"),unusualSymbols);
            osszegdcustomerdisplay = new DecimalFormat(settings.getProperty("osszegformatvevokijelzo"),unusualSymbols);
            egysegarformat = new DecimalFormat(settings.getProperty("egysegarformat"),unusualSymbols);
            osszegeuro = new DecimalFormat(settings.getProperty("osszegvalutaformat"),unusualSymbols);
            osszegeuroteli = new DecimalFormat(settings.getProperty("osszegvalutaformatteli"),unusualSymbols);
            arfolyam = new DecimalFormat(settings.getProperty("arfolyamformat"),unusualSymbols); 
            arfolyamprint = new DecimalFormat(settings.getProperty("arfolyamformatprint"),unusualSymbols); 
            osszegdfezres = new DecimalFormat(settings.getProperty("osszegezresformat"),unusualSymbols);
            mennyisegdf = new DecimalFormat(settings.getProperty("mennyisegformat"),unusualSymbols);
            // Only the key numbers 1 to 200 are probed. A missing key is skipped, not treated as
            // the end of the list, so footer1, footer3 and footer4 still yield three lines.
            for (int i=0;i<200;i++)  
            if (settings.getProperty("footer"+String.valueOf(1+i))!=null) footer.add(settings.getProperty("footer"+String.valueOf(1+i)));
            for (int i=0;i<200;i++)  
            if (settings.getProperty("tender"+String.valueOf(1+i))!=null) tendertable.add(settings.getProperty("tender"+String.valueOf(1+i)));
            // A master till leaves euromode at "0" here; its euro state is instead checked against
            // the driver further down.
            if (!mastertill) euromode=settings.getProperty("euromode");  
        } catch (Exception ex)
        {
            LOG.error(ex);
            throw new fiscalException(ex.getMessage(), ex);
        }
        
        _drawer=new ArrayList<Teli>();
        _bizConfig=new ArrayList<BizConfig>();
        // Each entry holds the document type, its printed title, begin and end command strings, a
        // flag set, a number and a final boolean. Pay reads isNegativecash from these entries to
        // decide whether a type's payments count negatively toward _tempcash.
        _bizConfig.add(new BizConfig(bizTipus.Napnyitas,"**NAPNYITÁS***","BDO","EDO",EnumSet.of(BizFlag.PRINT_PAY,BizFlag.SHOW_MONEY,BizFlag.AVAILABLE_FOR_CONTRACTOR_COMMON),1,false));
        _bizConfig.add(new BizConfig(bizTipus.Befizetes,"***BEFIZETÉS***","BCIN=-REASON","ECIN",EnumSet.of(BizFlag.PRINT_PAY,BizFlag.SHOW_MONEY,BizFlag.AVAILABLE_FOR_CONTRACTOR_COMMON),2,false));
        _bizConfig.add(new BizConfig(bizTipus.Kifizetes,"***KIFIZETÉS***","BCOUT=-REASON","ECOUT",EnumSet.of(BizFlag.PRINT_PAY,BizFlag.SHOW_MONEY,BizFlag.AVAILABLE_FOR_CONTRACTOR_COMMON),3,true));
        _bizConfig.add(new BizConfig(bizTipus.Nyugta,"***NYUGTA***","BFR","EFR",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.PRINT_PAY,BizFlag.PRINT_SUBTOTAL,BizFlag.PRINT_TOTAL,BizFlag.PRINT_CHANGE,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL,BizFlag.AVAILABLE_FOR_CONTRACTOR_SHOP,BizFlag.AVAILABLE_FOR_CONTRACTOR_COMMON),4,false));
        _bizConfig.add(new BizConfig(bizTipus.Eszamla,"***SZAMLA***","BFI=CUSTOMER","EFI",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.PRINT_PAY,BizFlag.PRINT_SUBTOTAL,BizFlag.PRINT_TOTAL,BizFlag.PRINT_CHANGE,BizFlag.PRINT_TETEL_FEJLEC,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL,BizFlag.AVAILABLE_FOR_CONTRACTOR_SHOP),5,false));
        _bizConfig.add(new BizConfig(bizTipus.Sztorno,"***SZTORNÓ BIZ***","BVR=CUSTOMER","EVR",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.PRINT_PAY,BizFlag.PRINT_SUBTOTAL,BizFlag.PRINT_TOTAL,BizFlag.PRINT_CHANGE,BizFlag.PRINT_REFUNDTOTAL,BizFlag.INVERT_CHANGE,BizFlag.PRINT_TETEL_FEJLEC,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL,BizFlag.AVAILABLE_FOR_CONTRACTOR_SHOP),6,true));
        _bizConfig.add(new BizConfig(bizTipus.Visszaru,"***VISSZÁRU BIZ***","BRF=0;CUSTOMER","ERF",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.PRINT_PAY,BizFlag.PRINT_SUBTOTAL,BizFlag.PRINT_TOTAL,BizFlag.PRINT_CHANGE,BizFlag.PRINT_REFUNDTOTAL,BizFlag.INVERT_CHANGE,BizFlag.PRINT_TETEL_FEJLEC,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL,BizFlag.AVAILABLE_FOR_CONTRACTOR_SHOP),7,true));
        _bizConfig.add(new BizConfig(bizTipus.Gongyoleg,"***GÖNGYÖLEGJEGY***","BRF=1","ERF",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.PRINT_PAY,BizFlag.PRINT_SUBTOTAL,BizFlag.PRINT_TOTAL,BizFlag.PRINT_CHANGE,BizFlag.PRINT_REFUNDTOTAL,BizFlag.INVERT_CHANGE,BizFlag.PRINT_TETEL_FEJLEC,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL,BizFlag.AVAILABLE_FOR_CONTRACTOR_SHOP),8,true));
        _bizConfig.add(new BizConfig(bizTipus.Penztarjelentes,"***PÉNZTÁRJELENTÉS***","BCL","ECL",EnumSet.of(BizFlag.NOTHING),9,false));
        _bizConfig.add(new BizConfig(bizTipus.Napzaras,"***NAPZÁRÁS***","?ST","Z",EnumSet.of(BizFlag.PRINT_BCL),10,false));
        _bizConfig.add(new BizConfig(bizTipus.Egeszsegkartya,"***EGÉSZSÉGKÁTYA***","BHCR","EHCR",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL),4,false));
        _bizConfig.add(new BizConfig(bizTipus.EgeszsegkartyaSztorno,"***EGÉSZSÉGKÁTYA SZTORNÓ***","BVHCR","EVHCR",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL),4,false));
        _bizConfig.add(new BizConfig(bizTipus.UzemanyagKartya,"***ÜZEMANYAGKÁRTYA***","BFCR","EFCR",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL),4,false));
        _bizConfig.add(new BizConfig(bizTipus.UzemanyagKartyaSztorno,"***ÜZEMANYAGKÁRTYA SZTORNÓ***","BVFCR","EVFCR",EnumSet.of(BizFlag.PRINT_TETELEK,BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL),4,false));
        // Only these three formats round half up, so 2.5 printed with pattern "0" becomes "3". The
        // other formats keep DecimalFormat's default half-even rounding and would print "2".
        osszegdf.setRoundingMode(RoundingMode.HALF_UP);
        osszegeuro.setRoundingMode(RoundingMode.HALF_UP);
        osszegdcustomerdisplay.setRoundingMode(RoundingMode.HALF_UP);
        if(mastertill)
        {

            // On a master till the driver's euro mode must match the configured main currency.
            // Transition or Euro mode requires "EUR", Forint or Preparation mode requires "Ft",
            // and a mismatch aborts construction.
            AdeleInfo ai=adeledrv.drv.GetAdeleInfo();
            arf=ai.Rate;
            if (ai.EuroMode==EuroMode.Transition||ai.EuroMode==EuroMode.Euro)
            {
                if(!settings.getProperty("maincurrency").equals("EUR")) throw new fiscalException("Nem eurós konfiguráció");           
            } else
            if (ai.EuroMode==EuroMode.Forint||ai.EuroMode==EuroMode.Preparation)
            {
                if(!settings.getProperty("maincurrency").equals("Ft")) throw new fiscalException("Nem forintos konfiguráció");
            }
        }
        mainCurrency=settings.getProperty("maincurrency");
        // These parses run outside the try block above. A missing or malformed fiscalmultip or
        // maxreceipttotal key therefore surfaces as an unchecked exception, not as a
        // fiscalException.
        szorzo=Integer.parseInt(settings.getProperty("fiscalmultip"));
        maxreceipttotal=Double.parseDouble(settings.getProperty("maxreceipttotal"));
        
        if (euromode.equals("2") || euromode.equals("3")) tizedes=2;
    }
    /**
     * Always returns false; no connection is made here.
     */
    public boolean connect()
    {
        
        return false;
    }
    
    /**
     * Returns the contractor flags allowed for a document type, meaning the flags whose ordinals
     * lie between AVAILABLE_FOR_CONTRACTOR_FUEL and AVAILABLE_FOR_CONTRACTOR_COMMON. The result is
     * null when the driver reports a single contractor or the type has no configuration entry.
     */
    public List<BizFlag> getAvailableContractor(bizTipus biztip)
    {
        List<BizFlag> ret=null;
        Optional<BizConfig> config;
        if (adeledrv.drv.isDualContractor() && (config=_bizConfig.stream().filter(bc->bc.getBizTipus()==biztip).findFirst()).isPresent())
        {
            ret=config.get().getBizFlags().stream().filter(f->f.ordinal()>=BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL.ordinal()&&f.ordinal()<=BizFlag.AVAILABLE_FOR_CONTRACTOR_COMMON.ordinal()).collect(Collectors.toList());
        }
        return ret;
    }
    
    private int getContractorFromBizFlag(BizFlag bizflag)
    {
        int ret=0;
        // Converts a contractor flag to a 1-based contractor number by its distance from
        // AVAILABLE_FOR_CONTRACTOR_FUEL: FUEL gives 1 and each later flag in the range one more.
        // Any flag outside the range gives 0.
        if (bizflag.ordinal()>=BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL.ordinal()&&bizflag.ordinal()<=BizFlag.AVAILABLE_FOR_CONTRACTOR_COMMON.ordinal()) ret=bizflag.ordinal()-BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL.ordinal()+1;
        return ret;
    }
    
    /**
     * Opens a new document of the given type. It fails if a document is already open. On a master
     * till it also fails when day opening is requested on an already opened day, or any other type
     * is requested before the day is opened.
     */
    public void startBizonylat(bizTipus BizTipus,BizFlag bizcontractorflag) throws fiscalException{
        if (this.biz._bizTipus!=null) throw new fiscalException("Bizonylat már van nyitva!");
        if (this.mastertill)
        {
            if (BizTipus==bizTipus.Napnyitas)
            {
                if (adeledrv.drv.GetStatus().OpenedDay) throw new fiscalException("Nap már nyitva");
            } else
            {
                if (!adeledrv.drv.GetStatus().OpenedDay) throw new fiscalException("Napnyitás szükséges");
            }
        }
        // The document is cleared before the contractor is stored, so the clear cannot wipe the
        // newly chosen contractor.
        this.biz.Clear(false);
        if (adeledrv.drv.isDualContractor()&&bizcontractorflag!=null)
        {
            Optional<BizConfig> config=_bizConfig.stream().filter(bc->bc.getBizTipus()==BizTipus).findFirst();
            if (config.isPresent())
            {
                EnumSet<BizFlag> testset=EnumSet.of(BizFlag.AVAILABLE_FOR_CONTRACTOR_FUEL,BizFlag.AVAILABLE_FOR_CONTRACTOR_SHOP,BizFlag.AVAILABLE_FOR_CONTRACTOR_COMMON);
                // After removing the type's own flags, a test set smaller than three means the
                // type lists at least one contractor flag, so the requested flag must be one of
                // them. A type that lists no contractor flag accepts any flag.
                testset.removeAll(config.get().getBizFlags());
                if (testset.size()<3)
                {
                    if (!config.get().getBizFlags().contains(bizcontractorflag)) throw new fiscalException("Hibás adózó");
                }
                biz.setContractor(getContractorFromBizFlag(bizcontractorflag));
            }
        }
        this.biz._bizTipus=BizTipus;
        // A fresh document starts unpayable until Pay finds the total covered.
        this._lezarhato=false;
    }
    /**
     * Ends the current document: the type goes back to null, so startBizonylat and processOrder
     * accept a new one, and the document and the temporary cash sum are cleared.
     */
    public void Book(){
        this.biz._bizTipus=null;
        this.biz.Clear(true);
                

        this._tempcash=0;
    }
    /**
     * Adds one row to the open document. Types 1 and 4 raise the total and types 2, 3 and 5 lower
     * it; types above 2 act as modifiers on the preceding row. The row is shown on the customer
     * display before it is stored.
     */
    public void SellItem(ItemRow Itemrow) throws fiscalException{
        LOG.debug("SellItem: "+Itemrow);
        if (this.biz._bizTipus == null) throw new fiscalException("Nincs nyitott bizonylat!");
        // A modifier needs an existing row. A positive-quantity modifier may not follow another
        // modifier, and nothing of a type above 2 is accepted after a modifier row whose quantity
        // is negative.
        if (Itemrow.getType()>2)
        {
            if (this.biz.getTetelek().size()==0) throw new fiscalException("Nem szerepel tétel a bizonylaton!");
            ItemRow last=this.biz.getTetelek().get(this.biz.getTetelek().size()-1);
            if (Itemrow.getMennyiseg()>0 && last.getType()>2) throw new fiscalException("Utolsó sor nem tétel");
            if (last.getType()>2 && last.getMennyiseg() <0) throw new fiscalException("Utolsó sor nem módosító");
            if (Itemrow.getMennyiseg() > 0)
            {
                // A positive modifier quantity is a percentage from 0.01 to 100. The modifier
                // takes its VAT data from the previous row and its unit price from that row's
                // value. Entering 10 appends " 10.0" to the description and stores the quantity as
                // 0.1.
                if (Itemrow.getMennyiseg()>100||Itemrow.getMennyiseg()<0.01) throw new fiscalException("Érvénytelen érték");
                Itemrow.setAfa(last.getAfa());
                Itemrow.setAfaAlcsoport(last.getAfaAlcsoport());
                Itemrow.setEgysegar(last.getErtek());
                Itemrow.setLeiras(Itemrow.getLeiras()+" "+String.valueOf(Itemrow.getMennyiseg()));
                Itemrow.setMennyiseg(Itemrow.getMennyiseg()/100);
            }
        }
        if (biz._bizTipus==bizTipus.Nyugta)
        {
            // The cap uses quantity times unit price before any display rounding. With a cap of
            // 100000 and a total of 99000, adding 2 * 600 is refused.
            if (biz.getTotal()+Itemrow.getMennyiseg()*Itemrow.getEgysegar()>this.maxreceipttotal) throw new fiscalException("Nyugta maximális összege elérve! Művelet nem engedélyezett!");    
        }
        String ertek = osszegdcustomerdisplay.format(Itemrow.getErtek());
        if (Itemrow.getType() <= 2) {

            // The second display line is exactly 20 characters: quantity*price cut to make room,
            // then a space and the right-aligned value. The first line is the description padded
            // or cut to 26 characters.
            String masodiksor = StringUtils.rightPad(mennyisegdf.format(Itemrow.getMennyiseg()) + "*" + egysegarformat.format(Itemrow.getEgysegar()), 20);
            masodiksor = masodiksor.substring(0, 19 - ertek.length()) + " " + ertek;
            if (this.mastertill) {
                adeledrv.drv.SendFiscalCommand(WriteDisplay(1, 1, StringUtils.rightPad(Itemrow.getLeiras(),26).substring(0,26)+masodiksor, 1));
            }
        } else {
            String money = StringUtils.rightPad(Itemrow.getLeiras(), 40);
            // A modifier is shown as the first 20 characters of its description followed by its
            // value right-aligned in 20 characters.
            money = money.substring(0, 20) + leftPad(ertek, 20, ' ');
            if (this.mastertill) {
                adeledrv.drv.SendFiscalCommand(WriteDisplay(1, 1, money, 1));
            }
        }
        this.biz.tetelek.add(Itemrow);
        if (Itemrow.getType() == 1 || Itemrow.getType() == 4) {
            // The total grows by the value as shown on the display, parsed back and rounded to
            // tizedes places, so the stored total matches what the customer saw rather than the
            // raw product.
            biz._total += roundAvoid(Double.parseDouble(ertek.replaceAll(",", ".")), tizedes);
        } else if (Itemrow.getType() == 2 || Itemrow.getType() == 3 || Itemrow.getType() == 5) {
            biz._total -= roundAvoid(Double.parseDouble(ertek.replaceAll(",", ".")), tizedes);
        }
    }
    /**
     * Reverses the last discount (type 3) or surcharge (type 4) by selling a copy with the
     * quantity negated. The negative quantity lets the copy skip the percentage handling in
     * SellItem. An empty row list makes get(-1) throw IndexOutOfBoundsException, not
     * fiscalException.
     */
    public void deleteLastDiscount() throws fiscalException{
        ItemRow last=biz.tetelek.get(biz.tetelek.size()-1);
        ItemRow voidtemp=new ItemRow();
        if (last.getType()!=3&&last.getType()!=4) throw new fiscalException("Az utolsó tétel nem kedvezmény vagy felár!");
        if(last.getMennyiseg()<0) throw new fiscalException("Az utolsó tétel nem kedvezmény vagy felár!");
        voidtemp.setType(last.getType());
        voidtemp.setAfa(last.getAfa());
        voidtemp.setAfaAlcsoport(last.getAfaAlcsoport());
        voidtemp.setEgysegar(last.getEgysegar());
        voidtemp.setMennyiseg(-1*last.getMennyiseg());
        voidtemp.setLeiras(last.getLeiras()+" SZTORNÓ");
        this.SellItem(voidtemp);
    }    
    /**
     * Prepends padCharacter until the string reaches length; a string already that long or longer
     * comes back unchanged.
     */
    private static String leftPad(String originalString, int length, char padCharacter) {
    String paddedString = originalString;
    while (paddedString.length() < length) {
        paddedString = padCharacter + paddedString;
    }
    return paddedString;
}
    /**
     * Pays using the tender at position Index in tendertable. Fields 0 to 5 of the entry are read,
     * so an entry with fewer than six comma-separated fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public void PayIndex(int Index,double total) throws fiscalException{
        String[] tender = tendertable.get(Index).split(",");
        if (tender[5]!=null) 
        {
            if (tender[5].equals("1")) // kerekites
            {
                // With rounding flag "1", only totals divisible by 5 are accepted: 1235 passes,
                // 1232 is refused.
                if ((total%5)!=0) throw new fiscalException("Hibás érték!");
            }                
        }

        Teli pr;
        // For a code ending in 4, total is passed as the foreign amount together with the rate
        // from field 4, and the local amount starts at 0 for Pay to compute. For other codes total
        // is the local amount, and field 2 is kept only when the code ends in 2.
        if (tender[0].endsWith("4")) pr = new Teli(Integer.parseInt(tender[0]), tender[1], tender[2], 0, tender[3], Double.parseDouble(tender[4]), total);
        else pr = new Teli(Integer.parseInt(tender[0]), tender[1], tender[0].endsWith("2") ? tender[2] : "", total, "", 0, 0);
        this.Pay(pr);
    }
    
    /**
     * Records one payment on the open document. When the document type prints change, Pay updates
     * the paid amount, shows the still-due amount or change on the display, and decides whether
     * the document may be closed, adding change and rounding rows to the pending payments.
     */
    public void Pay(Teli PayRow) throws fiscalException{
        if (this.biz._bizTipus==null) throw new fiscalException("Nincs nyitott bizonylat!");
        List<BizConfig> bizctemp=_bizConfig.stream().filter(u->u.getBizTipus()==this.biz._bizTipus).collect(Collectors.toList());
        if (bizctemp.get(0).getBizFlags().contains(BizFlag.CHECK_DRAWER_CONTENT))
        {
            List<Teli> draweritems=_drawer.stream().filter(u->u.getLeiras().equals(PayRow._leiras)).collect(Collectors.toList());
            //TODO ellenorzes
        }
        double paytotal=0;
        // The sign for _tempcash is taken from the amount before any currency conversion further
        // down.
        if (bizctemp.get(0).isNegativecash()) paytotal=-1*PayRow.getOsszeg();
        else  paytotal=PayRow.getOsszeg();
        // A type 4 payment's local amount becomes rate times foreign amount, rounded to tizedes
        // places; a rate of 400 and 12.5 foreign units give 5000.
        if (PayRow.getTipus()==4) PayRow._osszeg=roundAvoid(PayRow._arfolyam*PayRow._valutaosszeg,tizedes);
        this.biz._drawertemp.add(PayRow);
        if (bizctemp.get(0).getBizFlags().contains(BizFlag.SHOW_MONEY))
        {
            String money = StringUtils.rightPad(PayRow.getLeiras(), 18);
            money = money.substring(0, 17 - osszegdcustomerdisplay.format(PayRow.getOsszeg()).length()) + " " + osszegdcustomerdisplay.format(PayRow.getOsszeg());
            if (this.mastertill) adeledrv.drv.SendFiscalCommand(WriteDisplay(1, 1, money, 1));
        }            
        if (bizctemp.get(0).getBizFlags().contains(BizFlag.PRINT_CHANGE))
        {
            this.biz._payedtotal+=PayRow._osszeg;
            // The remainder is rounded to the nearest 5. With a total of 1002 and 2000 paid: (1002
            // - 2000) / 5 = -199.6, which rounds to -200, so -1000 and the display reads change
            // 1000.
            double visszajaro2=roundAvoid(5*Math.round((this.biz._total-this.biz._payedtotal)/5),tizedes);
            String megfizet="";
            if (visszajaro2<=0) megfizet = StringUtils.rightPad("VISSZAJÁRÓ", 18); 
            else  megfizet = StringUtils.rightPad("MÉG FIZET:", 18);
            if (visszajaro2<=0) megfizet=megfizet.substring(0, 17 - osszegdcustomerdisplay.format(Math.abs(visszajaro2)).length()) + " " + osszegdcustomerdisplay.format(Math.abs(visszajaro2));
            else megfizet=megfizet.substring(0, 17 - osszegdcustomerdisplay.format(this.biz._total-this.biz._payedtotal).length()) + " " + osszegdcustomerdisplay.format(this.biz._total-this.biz._payedtotal);
            String fizetes=StringUtils.rightPad(PayRow.getLeiras(), 18); 
            fizetes=megfizet+"  "+fizetes.substring(0, 17 - osszegdcustomerdisplay.format(PayRow.getOsszeg()).length()) + " " + osszegdcustomerdisplay.format(PayRow.getOsszeg());
            if (this.mastertill) adeledrv.drv.SendFiscalCommand(WriteDisplay(1, 1, fizetes, 1));
        
        
            if (euromode.equals("0") || euromode.equals("1")) //forint - szabalyok szerint
            {
                // Under the forint rules the document can close when paid and total differ by at
                // most 2 or when paid reaches the total. The first test of the difference against
                // 0 always holds.
                if (Math.abs(this.biz._payedtotal-this.biz._total)>=0&&Math.abs(this.biz._payedtotal-this.biz._total)<=2||(this.biz._payedtotal>=this.biz._total)) // le lehet zarni
                {
                    // Change rounded to 5, negative when overpaid. A total of 1002 with 1000 paid
                    // gives 5 * round(0.4) = 0, so no change row is added.
                    double visszajaro=5*Math.round((this.biz._total-this.biz._payedtotal)/5); 
                    this._lezarhato=true;
                    if (visszajaro<0)  this.biz._drawertemp.add(new Teli(9, "VISSZAJÁRÓ", "", visszajaro, "", 0, 0));
                    if (((5*Math.round((this.biz._total-this.biz._payedtotal)/5))-(this.biz._total-this.biz._payedtotal))!=0)
                    {
                        // When rounding to 5 changes the remainder, a rounding row of paid +
                        // change - total is added: -2 for total 1002 with 1000 or 2000 paid. Types
                        // flagged INVERT_CHANGE store the opposite sign. The paid amount is
                        // shifted by the change only inside this branch.
                        this.biz._drawertemp.add(new Teli(3, "KEREKÍTÉS", "", bizctemp.get(0).getBizFlags().contains(BizFlag.INVERT_CHANGE)?(this.biz._payedtotal+visszajaro-this.biz._total)*-1:this.biz._payedtotal+visszajaro-this.biz._total, "", 0, 0));
                        this.biz._payedtotal=this.biz._payedtotal+visszajaro;
                    }
                }

            }
            else if(this.biz._payedtotal-roundAvoid(this.biz._total,2)>=0){// le lehet zarni euroban
                    // In euro modes the document can close once the amount paid reaches the total
                    // rounded to two decimals. A change row is added only on a real overpayment,
                    // and the paid amount is then set equal to the unrounded total.
                    this._lezarhato=true;
                    double visszajaro=this.biz._total-this.biz._payedtotal;
                    if (this.biz._payedtotal-this.biz._total>0)  this.biz._drawertemp.add(new Teli(9, "VISSZAJÁRÓ", "", visszajaro, "", 0, 0));
                    this.biz._payedtotal=this.biz._payedtotal+visszajaro;
            }
        }
        // Every payment reaches the running cash sum, whatever the document's flags.
        this._tempcash+=paytotal;
        
        
    }
    
    /**
     * Scales by 10^places, rounds with Math.round and scales back: 7.126 with 2 places gives
     * 712.6, then 713, then 7.13. Math.round rounds halves toward positive infinity, so -2.5 with
     * 0 places gives -2.
     */
    public static double roundAvoid(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    private String WriteDisplay(int Row,int Column,String Text,int Torles)
    {
        // Builds a display command such as "DSP;1;1;text;1": row, column, text and the clear flag,
        // separated by semicolons.
        return String.format("%s;%d;%d;%s;%d", "DSP",Row,Column,Text,Torles);
    }
    
    /**
     * Throws a fiscalException with the driver's error type and description on two lines whenever
     * the answer is not errOK.
     */
    private static void checkAnswer(DocumentAnswer dans) throws fiscalException
    {
        if (dans.Error.AdeleErrorType!=ErrorType.errOK) throw new fiscalException(dans.Error.AdeleErrorType+"\r\n"+dans.Error.AdeleErrorDescription);
    }

    /**
     * Finishes the open document. Cancel == 1 marks it as cancelled. A master till builds a driver
     * Document from the document type and its rows and payments; any other till saves the document
     * to an order file.
     */
    public  void Close(int Cancel) throws fiscalException{
        if (this.biz._bizTipus==null) throw new fiscalException("Nincs nyitott bizonylat!");
        if (this.mastertill)
        {
            List<BizConfig> bizctemp=_bizConfig.stream().filter(u->u.getBizTipus()==this.biz._bizTipus).collect(Collectors.toList());
            Document doc=new Document();
            doc.Contractor=biz.getContractor();
            doc.Payments=new ArrayList<Payment>();
            
            
            
            switch (biz._bizTipus)
            {
                case Napzaras:
                    // Day closing and the cashier report go straight to the driver. The document
                    // is dropped by Book before the answer is checked, so it is gone even when the
                    // driver reports an error.
                    DocumentAnswer zans=adeledrv.drv.CloseFiscalDay();
                    this.Book();
                    checkAnswer(zans);
                    return;
                case Penztarjelentes:
                    DocumentAnswer cans=adeledrv.drv.CashierReport(null, false);
                    this.Book();
                    checkAnswer(cans);
                    return;
                
                case Napnyitas:
                        doc.ReceiptType=DocumentType.DayOpening;
                        break;
                case Nyugta:
                        doc.ReceiptType=DocumentType.Receipt;
                        doc.Items=new ArrayList<>();
                        break;
                case Befizetes:
                        doc.ReceiptType=DocumentType.PayIn;
                        // Pay-ins are sent with reason code "01" and pay-outs with "31"; refunds
                        // and voids take their reason and original document from the setters.
                        doc.Reason="01";
                        break;
                case Kifizetes:
                        doc.ReceiptType=DocumentType.PayOut;
                        doc.Reason="31";
                        break;
                case Eszamla:
                        doc.ReceiptType=DocumentType.Invoice;
                        doc.Items=new ArrayList<>();
                        doc.CustomerData=this.getCustomer();
                        break;
                case Gongyoleg:
                        doc.ReceiptType=DocumentType.Empties;
                        doc.Items=new ArrayList<>();
                        break;
                case Visszaru:
                        doc.ReceiptType=DocumentType.Refund;
                        doc.Items=new ArrayList<>();
                        doc.CustomerData=this.getCustomer();
                        doc.Reason=this.getReason();
                        doc.OriginalDocument=this.getOriginalDocument();
                        doc.IssueDate=this.getOriginalDocumentDate();
                        break;
                case Sztorno:
                    doc.ReceiptType=DocumentType.Void;
                        doc.Items=new ArrayList<>();
                        doc.CustomerData=this.getCustomer();
                        doc.Reason=this.getReason();
                        doc.OriginalDocument=this.getOriginalDocument();
                        doc.IssueDate=this.getOriginalDocumentDate();
                        break;

            }
            // With no payment recorded, a zero cash payment is sent. Otherwise every pending
            // payment except change and rounding rows is sent, since those are derived from the
            // others.
            if (bizctemp.get(0).getBizFlags().contains(BizFlag.PRINT_PAY))
            {
                if (biz._drawertemp.isEmpty())
                {
                    biz._drawertemp.add( new Teli(0, "KÉSZPÉNZ", "", 0, "", 0, 0));
                    doc.Payments.add(biz._drawertemp.get(0).getPayment());
                } 
                else {
                    for (Teli teli : biz._drawertemp) 
                    {
                        Payment pay=teli.getPayment();
                        if (pay.PaymentType!=PaymentType.Change&&pay.PaymentType!=PaymentType.Rounding) doc.Payments.add(pay);
                    }
                }
                LOG.debug("doc.Amount: "+doc.Amount);
                // Amount is first the sum of the sent payments. For types flagged PRINT_SUBTOTAL
                // the later step replaces it with the document total, so the order of these two
                // steps decides which value wins.
                doc.Amount=doc.getPayTotal();
                LOG.debug("doc.Amount: "+doc.Amount);
            }
            if (bizctemp.get(0).getBizFlags().contains(BizFlag.PRINT_TETELEK))
            {
                biz.tetelek.forEach(item -> {
                    doc.Items.add(item.getItem());
                });
            }
            if(bizctemp.get(0).getBizFlags().contains(BizFlag.PRINT_SUBTOTAL))
            {
                doc.Amount=biz._total;
            }
            doc.Cancelled=Cancel==1;
            DocumentAnswer dans = adeledrv.drv.PrintDocu(doc);
            if (dans.Error.AdeleErrorType!=ErrorType.errOK)
            {
                // a refused document stays open to be finished again; a refused cancel is dropped
                if (Cancel==1) this.Book();
                checkAnswer(dans);
            }
            this.Book();
        } else {
            // On a non-master till a cancelled document is cleared before being written, so the
            // file holds the cleared document.
            if (Cancel == 1) this.biz.Clear(true);
            try {
                // Each order file is named after the current time in milliseconds.
                // XMLEncoder.close also closes the file stream.
                FileOutputStream fos = new FileOutputStream("order" + String.valueOf(System.currentTimeMillis()) + ".xml");
                XMLEncoder xe = new XMLEncoder(fos);
                xe.writeObject(this.biz);
                xe.close();
                this.biz.Clear(true);
            } catch (FileNotFoundException ex) {
                LOG.error(ex);
            }
    }   }

    /**
     * Loads a document saved by a non-master till's Close and finishes it at once through
     * Close(0). The check runs before the file is read, so an open document is never replaced.
     */
    public void processOrder(String filename) throws fiscalException{
        try
        {
            if (this.biz._bizTipus!=null) throw new fiscalException("Van nyitott bizonylat");
            XMLDecoder s = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)));
            this.biz=(Bizonylat) s.readObject();
            s.close();
            this.Close(0);
    } catch (FileNotFoundException ex) {
            LOG.error(ex);
            // A missing file is only logged and reported in a Swing error dialog; no exception
            // reaches the caller.
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
        }

            }
}
