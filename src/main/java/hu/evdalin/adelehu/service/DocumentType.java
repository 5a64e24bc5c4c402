/*
 * Lists the fiscal document types and ties each constant, through its ordinal, to an opening and a
 * closing printer command and to several categories. Both command arrays are indexed by ordinal,
 * so their entry order must match the constant order exactly. Each category is an int bitmask with
 * bit n set for the constant of ordinal n. IsInCategory tests that bit, and the Is… methods and
 * IsAvailableForContractor all go through it.
 */
package hu.evdalin.adelehu.service;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Elérhető bizonylat típusok
 *     Invoice: Számla.
 *     Receipt: Nyugta.
 *     Refund: Visszárú.
 *     Empties: Visszaváltás.
 *     Void: Sztornó.
 *     NonFiscal: nem fiskális bizonylat.
 *     PayIn: Pénzbefizetés
 *     PayOut: Pénzkiadás
 *     DayOpening: Napnyitás.
 *     Order: Rendelési bizonylat.
 *     FuelCard: Tankolás tranzakció. Kötelezően kitöltendő a vevői adatállomány.
 *     FuelCardVoid: A tranzakció törlése.
 * FiscalStartValues / FiscalCloseValues: a bizonylat nyitó és záró parancsa.
 */

@XmlEnum(String.class)
public enum DocumentType { Receipt, Invoice, Refund, Empties, Void, NonFiscal, PayIn, PayOut, DayOpening, Order, FuelCard, FuelCardVoid,HealthCard, HealthCardVoid ;


    /**
     * Entry n belongs to the constant of ordinal n; Refund and Empties open with the same command
     * and differ only in the trailing ";0" or ";1".
     */
    static final String[] fiscal_start_vals = new String[] {"BFR", "BFI", "BRF;0", "BRF;1", "BVR", "BS;NAB;NAB", "BCIN", "BCOUT", "BDO", "BFSN;0", "BFCR", "BVFCR","BHCR", "BVHCR" };

    public String FiscalStartValues()  {
        // valueOf(name()) returns this same constant, so the index is simply this.ordinal().
        return fiscal_start_vals[DocumentType.valueOf(this.name()).ordinal()];
    }

    /**
     * Refund and Empties both close with ERF; a new constant needs an entry at its matching
     * position in both arrays, or every later constant reads the wrong command.
     */
    static final String[] fiscal_close_vals = new String[] {"EFR", "EFI", "ERF", "ERF", "EVR", "VS", "ECIN", "ECOUT", "EDO", "EFSN", "EFCR", "EVFCR","EHCR", "EVHCR", };

    public String FiscalCloseValues()  {
        return fiscal_close_vals[DocumentType.valueOf(this.name()).ordinal()];
    }

    /**
     * Example: Refund has ordinal 2 and adds 1<<2 = 4 to the mask; ordinals run from 0 to 13, well
     * inside an int.
     */
    static final int RefundOrVoid = 1 << Refund.ordinal() | 1 << Empties.ordinal() | 1 << Void.ordinal() | 1 <<  FuelCardVoid .ordinal() | 1 <<  HealthCardVoid .ordinal();
    static final int CashMovement = 1 << PayIn.ordinal() | 1 << PayOut.ordinal() | 1 << DayOpening .ordinal();
    public static boolean IsInCategory(final DocumentType dt,final int category)
    {
        // Moves a 1 to the constant's bit and ANDs it with the mask, so any nonzero result means
        // membership; e.g. Void (ordinal 4) in RefundOrVoid gives 16 > 0.
        return ((1 << dt.ordinal()) & category) > 0;
    }

    public boolean IsRefundOrVoid()
    {
        return IsInCategory(this, RefundOrVoid);
    }

    public boolean IsCashMovement()
    {
        return IsInCategory(this, CashMovement);
    }

    static final int FuelContractorTypes = 1 << Receipt.ordinal() | 1 << Invoice.ordinal() | 1 << Refund.ordinal() | 1 << Empties.ordinal() | 1 << Void.ordinal() | 1 << NonFiscal.ordinal() | 1 << Order.ordinal() | 1 << FuelCard.ordinal() | 1 << FuelCardVoid.ordinal() | 1 << HealthCard.ordinal() | 1 << HealthCardVoid.ordinal() ;

    public boolean IsFuelContractorTypes()
    {
        return IsInCategory(this, FuelContractorTypes);
    }
    static final int ShopContractorTypes = 1 << Receipt.ordinal() | 1 << Invoice.ordinal() | 1 << Refund.ordinal() | 1 << Empties.ordinal() | 1 << Void.ordinal() | 1 << NonFiscal.ordinal();
            
    public boolean IsShopContractorTypes()
    {
        return IsInCategory(this, ShopContractorTypes);
    }
    static final int CommonContractorTypes = 1 << Receipt.ordinal() | 1 << NonFiscal.ordinal() | 1 << PayIn.ordinal() | 1 << PayOut.ordinal() | 1 << DayOpening.ordinal();
    public boolean IsCommonContractorTypes()
    {
        return IsInCategory(this, CommonContractorTypes);
    }
    
    interface IsInCategoryMethod
    {
        boolean IsIn();
    }

    /**
     * Each constant builds its own array, and DocumentType.this binds every entry to that
     * constant; an entry's position is the contractor index used below.
     */
    private final IsInCategoryMethod[] IsInContractorTypesMethod = new IsInCategoryMethod[] 
    {        new IsInCategoryMethod(){
        public boolean IsIn() { return DocumentType.this.IsFuelContractorTypes(); }
    },
    new IsInCategoryMethod(){
        public boolean IsIn() { return DocumentType.this.IsShopContractorTypes(); }
    },
    new IsInCategoryMethod(){
        public boolean IsIn() { return DocumentType.this.IsCommonContractorTypes(); }
    }
    };
    
    public boolean IsAvailableForContractor(int contractor)
    {
        // Keeps only the two low bits of contractor: 0 checks fuel types, 1 shop types and 2
        // common types; e.g. contractor 5 gives 5&3 = 1, the shop mask.
        return IsInContractorTypesMethod[contractor & 3].IsIn();
    }
    
    static final int CarriedReceivedPaymentTypeValid = 1 << Receipt.ordinal() | 1 << Invoice.ordinal() | 1 << Refund.ordinal() | 1 << Empties.ordinal() | 1 << Void.ordinal();
            
    public boolean isCarriedReceivedPaymentTypeValid()
    { return IsInCategory(this,CarriedReceivedPaymentTypeValid);  }

    static final int NeedCustomerData = 1 << DocumentType.Invoice.ordinal() | 1 << DocumentType.Refund.ordinal() | 1 << DocumentType.Void.ordinal() | 1 << FuelCard.ordinal() | 1 << FuelCardVoid.ordinal() | 1 << HealthCard.ordinal() | 1 << HealthCardVoid.ordinal();
    
    public boolean IsCustomerDataNeeded()
    {
      return IsInCategory(this,NeedCustomerData);
    }
}
