/*
 * Holds seven public fields that can be read directly or through getters, and set by the
 * all-fields constructor or by direct assignment. The empty constructor leaves Java defaults, so
 * Strings start null and numbers start at zero.
 */
package hu.evdalin.adelehu.aee;

public class Teli
{
	public int _tipus;
	public String _leiras;
	public String _egyebTipus;
	public double _osszeg;
	public String _valutanem;
	public double _arfolyam;
	public double _valutaosszeg;

	public int getTipus() {
		return _tipus;
	}

	public String getLeiras() {
		return _leiras;
	}

	public String getEgyebTipus() {
		return _egyebTipus;
	}

	public double getOsszeg() {
		return _osszeg;
	}

	public String getValutanem() {
		return _valutanem;
	}

	public double getArfolyam() {
		return _arfolyam;
	}

	public double getValutaosszeg() {
		return _valutaosszeg;
	}

	public Teli(int tipus, String leiras, String egyebTipus, double osszeg,
			String valutanem, double arfolyam, double valutaosszeg) {

		_tipus = tipus;
		_leiras = leiras;
		_egyebTipus = egyebTipus;
		_osszeg = osszeg;
		_valutanem = valutanem;
		_arfolyam = arfolyam;
		_valutaosszeg = valutaosszeg;
	}
	public Teli()
	{
		
	}
}
