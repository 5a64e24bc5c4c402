package fiscal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Kliens által szállítandó adatok!!!
 *
 *
 */
public class Bizonylat implements Serializable
{

    double _total = 0;
    double _payedtotal = 0;
    String _reason = "";
    List<Teli> _drawertemp;
    List<ItemRow> tetelek;
    bizTipus _bizTipus = null;
    String _customerdata = "";
    private int contractor = 2;

    public void setContractor(int contractor) {
        this.contractor = contractor;
    }

    public int getContractor() {
        return contractor;
    }
    
    

    // <editor-fold defaultstate="collapsed" desc="Getters/Setters">
    /**
     * @return the _total
     */
    public double getTotal()
    {
        return _total;
    }

    /**
     * @param _total the _total to set
     */
    public void setTotal(double _total)
    {
        this._total = _total;
    }

    /**
     * @return the _payedtotal
     */
    public double getPayedtotal()
    {
        return _payedtotal;
    }

    /**
     * @param _payedtotal the _payedtotal to set
     */
    public void setPayedtotal(double _payedtotal)
    {
        this._payedtotal = _payedtotal;
    }

    /**
     * @return the _reason
     */
    public String getReason()
    {
        return _reason;
    }

    /**
     * @param _reason the _reason to set
     */
    public void setReason(String _reason)
    {
        this._reason = _reason;
    }

    /**
     * @return the _drawertemp
     */
    public List<Teli> getDrawertemp()
    {
        return _drawertemp;
    }

    /**
     * @param _drawertemp the _drawertemp to set
     */
    public void setDrawertemp(List<Teli> _drawertemp)
    {
        this._drawertemp = _drawertemp;
    }

    /**
     * @return the tetelek
     */
    public List<ItemRow> getTetelek()
    {
        return tetelek;
    }

    /**
     * @param tetelek the tetelek to set
     */
    public void setTetelek(List<ItemRow> tetelek)
    {
        this.tetelek = tetelek;
    }

    /**
     * @return the _bizTipus
     */
    public bizTipus getBizTipus()
    {
        return _bizTipus;
    }

    /**
     * @param _bizTipus the _bizTipus to set
     */
    public void setBizTipus(bizTipus _bizTipus)
    {
        this._bizTipus = _bizTipus;
    }

    /**
     * @return the _customerdata
     */
    public String getCustomerdata()
    {
        return _customerdata;
    }

    /**
     * @param _customerdata the _customerdata to set
     */
    public void setCustomerdata(String _customerdata)
    {
        this._customerdata = _customerdata;
    }
    // </editor-fold>   
    
    /**
     * Konstruktor
     */
    public Bizonylat()
    {
        _drawertemp =  new ArrayList<>();
        tetelek =  new ArrayList<>();
    }
    
    void Clear(boolean full)
    {
        _total = 0;
        _payedtotal = 0;
        if(full)
        {
            _reason = "";
        }
        _bizTipus=null;
        if(full)
        {
            _customerdata = "";
        }
        _drawertemp.clear();
        tetelek.clear();
        contractor = 0;
    }
}
