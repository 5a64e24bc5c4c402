/*
 * Represents one receipt line (item, empties, discount or surcharge) holding unit price, quantity,
 * unit, VAT rate and subgroup, item number and contractor. getItem turns it into the service-layer
 * Item. getItem takes the line value from getErtek, which recomputes unit price times quantity on
 * each call.
 */
package fiscal;

import hu.evdalin.adelehu.service.Item;
import hu.evdalin.adelehu.service.ItemTypes;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ItemRow implements Serializable
{
    private static final Logger LOG = LogManager.getLogger(ItemRow.class);
    /**
     * Numeric code read by getItem: 1 item, 2 empties, 3 discount, 4 surcharge; any other value
     * leaves the Item's type as a new Item sets it.
     */
    private int _type; //item, empties, discount, surcharge, other
    private String _leiras;
    private double _ertek; //Total value
    private int _afa; // item afa
    private double _mennyiseg;
    private String _mennyisegiegyseg;
    private double _egysegar;
    private String VM;
    private String AfaAlcsoport;
    private String Cikkszam = "";
    /**
     * Zero means no contractor; getItem sends null instead of 0.
     */
    private int Contractor = 0;

    public int getType()
    {
        return _type;
    }

    public String getLeiras()
    {
        return _leiras;
    }

    public void setErtek(double _ertek)
    {
        this._ertek = _ertek;
    }

    /**
     * Computed here rather than read from the field that setErtek sets: unit price 250.0 and
     * quantity 3.0 give 750.0, and a negative quantity gives a negative value.
     */
    public double getErtek() //eladas ertek = egysegar*mennyiseg
    {
        return _egysegar * _mennyiseg;
    }

    public int getAfa()
    {
        return _afa;
    }

    public double getMennyiseg()
    {
        return _mennyiseg;
    }

    public String getMennyisegiegyseg()
    {
        return _mennyisegiegyseg;
    }

    public double getEgysegar()
    {
        return _egysegar;
    }

    public String getVM()
    {
        return VM;
    }

    public String getAfaAlcsoport()
    {
        return AfaAlcsoport;
    }

    public String getCikkszam()
    {
        return Cikkszam;
    }

    public void setType(int _type)
    {
        this._type = _type;
    }

    public void setLeiras(String _leiras)
    {
        this._leiras = _leiras;
    }

    public void setAfa(int _afa)
    {
        this._afa = _afa;
    }

    public void setMennyiseg(double _mennyiseg)
    {
        this._mennyiseg = _mennyiseg;
    }

    public void setMennyisegiegyseg(String _mennyisegiegyseg)
    {
        this._mennyisegiegyseg = _mennyisegiegyseg;
    }

    public void setEgysegar(double _egysegar)
    {
        this._egysegar = _egysegar;
    }

    public void setVM(String VM)
    {
        this.VM = VM;
    }

    public void setAfaAlcsoport(String AfaAlcsoport)
    {
        this.AfaAlcsoport = AfaAlcsoport;
    }

    public void setCikkszam(String Cikkszam)
    {
        this.Cikkszam = Cikkszam;
    }

    /**
     * Takes every field except the stored value, which getErtek derives anyway. Nothing checks
     * here that AfaAlcsoport is numeric, so a bad value only fails later in getItem.
     */
    public ItemRow(int _type, String _leiras, int _afa, double _mennyiseg, String _mennyisegiegyseg, double _egysegar, String VM, String AfaAlcsoport, String Cikkszam, int _contractor)
    {
        this._type = _type;
        this._leiras = _leiras;
        this._afa = _afa;
        this._mennyiseg = _mennyiseg;
        this._mennyisegiegyseg = _mennyisegiegyseg;
        this._egysegar = _egysegar;

        this.VM = VM;
        this.AfaAlcsoport = AfaAlcsoport;
        this.Cikkszam = Cikkszam;
        this.Contractor = _contractor;
    }

    /**
     * Leaves type 0 and AfaAlcsoport null, so calling getItem on such a row throws when it parses
     * the VAT subgroup.
     */
    public ItemRow()
    {
    }

    public Item getItem()
    {
        var retval = new Item();
        switch (_type)
        {
            case 1:
                retval.ItemType = ItemTypes.Item;
                break;
            case 2:
                retval.ItemType = ItemTypes.Empties;
                break;
            case 3:
                retval.ItemType = ItemTypes.Discount;
                break;
            case 4:
                retval.ItemType = ItemTypes.Surcharge;
                break;
        }
        retval.Name = _leiras;
        retval.Price = _egysegar;
        retval.Quantity = _mennyiseg;
        retval.QuantityUnit = _mennyisegiegyseg;
        retval.Value = getErtek();
        retval.VatRate = _afa;
        // Integer.parseInt throws NumberFormatException if the subgroup is null, empty or not a
        // whole number, and getItem then fails as a whole; for example "0" gives 0.
        retval.VatSub = Integer.parseInt(AfaAlcsoport);
        retval.Contractor = Contractor == 0 ? null : Contractor;

        LOG.debug("item Name: " + retval.Name);
        LOG.debug("item Price: " + retval.Price);
        LOG.debug("item Quantity: " + retval.Quantity);
        LOG.debug("item QuantityUnit: " + retval.QuantityUnit);
        LOG.debug("item Value: " + retval.Value);
        LOG.debug("item VatRate: " + retval.VatRate);
        LOG.debug("item VatSub: " + retval.VatSub);
        LOG.debug("item Contractor: " + retval.Contractor);

        return retval;
    }
}
