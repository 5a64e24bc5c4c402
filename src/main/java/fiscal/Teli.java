/*
 * Represents one payment entry of a receipt (type code, label, other-type name, amount and
 * foreign-currency data). getPayment maps it onto the service-layer Payment. The public fields can
 * be set directly as well as through the constructor; the getters only read them.
 */
package fiscal;

import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.io.Serializable;

/**
 * Kliens által szállítandó adatok
 */
public class Teli implements Serializable
{
    /**
     * Payment type code: 0 cash, 1 bank card, 2 other, 3 rounding, 4 foreign currency, 9 change;
     * getPayment maps exactly these.
     */
    public int _tipus;
    public String _leiras;
    public String _egyebTipus;
    public double _osszeg;

    public String _valutanem;
    public double _arfolyam;
    public double _valutaosszeg;

    public int getTipus()
    {
        return _tipus;
    }

    public String getLeiras()
    {
        return _leiras;
    }

    public String getEgyebTipus()
    {
        return _egyebTipus;
    }

    public double getOsszeg()
    {
        return _osszeg;
    }

    public String getValutanem()
    {
        return _valutanem;
    }

    public double getArfolyam()
    {
        return _arfolyam;
    }

    public double getValutaosszeg()
    {
        return _valutaosszeg;
    }

    public Teli(int _tipus, String _leiras, String _egyebtipus, double _osszeg, String _valutanem, double _arfolyam, double _valutaosszeg)
    {
        this._tipus = _tipus;
        this._leiras = _leiras;
        this._egyebTipus = _egyebtipus;

        this._osszeg = _osszeg;
        this._valutanem = _valutanem;
        this._arfolyam = _arfolyam;
        this._valutaosszeg = _valutaosszeg;
    }

    public Teli()
    {
    }

    public Payment getPayment()
    {
        var ret = new Payment();
        // Codes outside 0–4 and 9 match no case, so PaymentType stays as a new Payment sets it,
        // while name and amount are still filled in.
        switch (_tipus)
        {
            case 0:
                ret.PaymentType = PaymentType.Cash;
                break;
            case 1:
                ret.PaymentType = PaymentType.Bankcard;
                break;
            case 2:
                ret.PaymentType = PaymentType.Other;
                break;
            case 3:
                ret.PaymentType = PaymentType.Rounding;
                break;
            case 4:
                ret.PaymentType = PaymentType.ForeignCurrency;
                break;
            case 9:
                ret.PaymentType = PaymentType.Change;
                break;
        }

        if (_tipus == 0)
        {
            ret.PaymentType = PaymentType.Cash;
        }
        // Only the other type passes its own name through OtherName; for every other type
        // _egyebTipus is ignored.
        if (_tipus == 2)
        {
            ret.OtherName = _egyebTipus;
        }
        ret.PaymentName = _leiras;
        ret.Amount = _osszeg;
        // foreign currency: amount and rate are given in the currency
        if (_tipus == 4)
        {
            // For example 50 EUR at a rate of 400.0 sends Amount 50, rate 400.0 and name EUR, not
            // the home-currency amount held in _osszeg.
            ret.PaymentRate = _arfolyam;
            ret.Amount = _valutaosszeg;
            ret.PaymentName = _valutanem;
        }

        return ret;
    }
}
