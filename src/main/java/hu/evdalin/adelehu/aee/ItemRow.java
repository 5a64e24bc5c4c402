/*
 * Mutable item row with getters and setters, an all-fields constructor and an empty one.
 */
package hu.evdalin.adelehu.aee;

public class ItemRow
{
	private int _type;
	private String _leiras;
	private double _ertek;
	private int _afa;
	private double _mennyiseg;
	private String _mennyisegiegyseg;
	private double _egysegar;
	private String VM;
	private String AfaAlcsoport;
	/**
	 * Starts as an empty string, so the no-argument constructor leaves it non-null while the other
	 * String fields stay null.
	 */
	private String Cikkszam = "";

	public int getType() {
		return _type;
	}

	public String getLeiras() {
		return _leiras;
	}

	@SuppressWarnings("unused")
	public void setErtek(double _ertek)
	{
		this._ertek = _ertek;
	}
	/**
	 * Computed on each call as _egysegar times _mennyiseg, so 250.0 and 3.0 give 750.0. Double
	 * arithmetic can leave small errors, as when 0.1 times 3 gives 0.30000000000000004.
	 */
	public double getErtek()
	{
		return _egysegar * _mennyiseg;
	}

	public int getAfa() {
		return _afa;
	}

	public double getMennyiseg() {
		return _mennyiseg;
	}

	public String getMennyisegiegyseg() {
		return _mennyisegiegyseg;
	}

	public double getEgysegar() {
		return _egysegar;
	}

	public String getVM() {
		return VM;
	}

	public String getAfaAlcsoport() {
		return AfaAlcsoport;
	}

	public String getCikkszam() {
		return Cikkszam;
	}

	public void setType(int _type) {
		this._type = _type;
	}

	public void setLeiras(String _leiras) {
		this._leiras = _leiras;
	}
	public void setAfa(int _afa) {
		this._afa = _afa;
	}

	public void setMennyiseg(double _mennyiseg) {
		this._mennyiseg = _mennyiseg;
	}

	public void setMennyisegiegyseg(String _mennyisegiegyseg) {
		this._mennyisegiegyseg = _mennyisegiegyseg;
	}

	public void setEgysegar(double _egysegar) {
		this._egysegar = _egysegar;
	}

	public void setVM(String VM) {
		this.VM = VM;
	}

	public void setAfaAlcsoport(String afaAlcsoport) {
		AfaAlcsoport = afaAlcsoport;
	}

	public void setCikkszam(String cikkszam) {
		Cikkszam = cikkszam;
	}

	/**
	 * Takes no argument for _ertek, since getErtek derives that value from _egysegar and
	 * _mennyiseg.
	 */
	public ItemRow(int type, String leiras, int afa,
			double mennyiseg, String mennyisegiegyseg, double egysegar, String vM,
			String afaAlcsoport, String cikkszam) {
		super();
		_type = type;
		_leiras = leiras;
		_afa = afa;
		_mennyiseg = mennyiseg;
		_mennyisegiegyseg = mennyisegiegyseg;
		_egysegar = egysegar;
		VM = vM;
		AfaAlcsoport = afaAlcsoport;
		Cikkszam = cikkszam;
	}
	public ItemRow()
	{
	}
}
