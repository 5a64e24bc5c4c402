/*
 * Holds the register state of the device for the whole process as a Spring component. The
 * constructor stores the instance in the static registers field, so code outside Spring, such as
 * AdeleBatchResult, can reach the day number and fiscal id. Most members are plain accessors.
 * Setting the fiscal id decides whether an auth code is needed from a list of four-character
 * prefixes, and setting the euro mode passes currency options on to ReceiptMaker. The service
 * charge total is read from the database, not from a field.
 */
package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.service.AdeleServiceImpl;
import hu.evdalin.adelehu.service.EuroMode;
import hu.evdalin.adelehu.service.IdentityData;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelehu.service.ModemDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public class AdeleRegisters {

	private SQL sql;

	/**
	 * Null until the constructor runs; if more than one instance is built, the last one replaces
	 * it.
	 */
	public static AdeleRegisters registers;
	private int _DayNumber = 0;
	private String fiscalId;
	private EuroMode EuroMode;
	private double EuroRate;
	private double ServiceCharge = 0;
	private HashMap<String, Double> drawer = new HashMap<String, Double>();
	/**
	 * Starts at 100000, so the first incrementing call returns 100001.
	 */
	private int TransactionID = 100000;
	private String UCC1 = "";
	private String UCC2 = "";
	private String UCC3 = "";
	private String AEEVerzio = "";

    private String AEENavVersion = "";

    private String AEEVersionHash = "";

	public AeeLeds led = new AeeLeds(0);

	private boolean Loaded = false;

	private IdentityData header = new IdentityData();

	public CashDrawerManagement cdm = new CashDrawerManagement();

	public ModemDetails Modem = new ModemDetails();

	private static final String[] cChkAps = {"A314","Y230","Y239"};
	/**
	 * Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
	 * constructor appends prefixes to it.
	 */
	private final List<String> apchk = new ArrayList<String>(Arrays.asList(cChkAps));


	public AdeleRegisters(SQL sql) {
		this.sql = sql;
		AdeleRegisters.registers = this;
		// extra prefixes can be supplied in the "apchk" environment variable, comma separated
		String ap = System.getenv("apchk");
		if (ap != null && !ap.trim().isEmpty())
		{
			// Entries are upper-cased but not trimmed one by one, so "a1, b2" adds "A1" and " B2";
			// since only the first four characters of the fiscal id are compared, entries not
			// exactly four characters long never match.
			String[] aplist = ap.trim().toUpperCase().split(","); 
			this.apchk.addAll(Arrays.asList(aplist));
		}
	}

	public int getDayNumber() {
		return _DayNumber;
	}

	public void setDayNumber(int _DayNumber) {
		this._DayNumber = _DayNumber;
	}

	public String getFiscalId() {
		return fiscalId;
	}

	public void setFiscalId(String fiscalId) {
		this.fiscalId = fiscalId;
		// A non-null fiscal id shorter than four characters makes substring throw.
		if (fiscalId != null)
		   AdeleServiceImpl.setAuthCodeNeeded(apchk.contains(fiscalId.substring(0,4)));		
	}

	public void setEuroMode(EuroMode euroMode) {
		EuroMode = euroMode;
		// Reads the mode back through the getter, so ReceiptMaker gets the value just stored.
		ReceiptMaker.SetCurrencyRelatedOptions(this
				.getEuroMode());
	}

	public double getServiceCharge() {
		// Sums the service-charge items of the current day number in the database, so the
		// ServiceCharge field has no effect on the value returned.
		return sql.getDocItemsSummary(this.getDayNumber(),
				ItemTypes.ServiceCharge.ordinal());
	}

	public void setServiceCharge(double serviceCharge) {
	}

	public void UpdateTender(String Tender, double amount) {
		// Keeps a running total per tender name, so a negative amount lowers it; a name seen for
		// the first time starts at the given amount.
		if (drawer.containsKey(Tender)) {
			drawer.put(Tender, drawer.get(Tender) + amount);
		} else {
			drawer.put(Tender, amount);
		}
	}

	/**
	 * Increments before returning, and a false argument only reads the value.
	 */
	public int getTransactionID(boolean inc) {
		if (inc) {
			TransactionID++;
			return TransactionID;
		} else {
			return TransactionID;
		}
	}

	public void setTransactionID(int transactionID) {
		TransactionID = transactionID;
	}

	public double getEuroRate() {
		return EuroRate;
	}

	public void setEuroRate(double euroRate) {
		EuroRate = euroRate;
	}

	public String getUCC1() {
		return UCC1;
	}

	public void setUCC1(String uCC1) {
		UCC1 = uCC1;
	}

	public String getUCC2() {
		return UCC2;
	}

	public void setUCC2(String uCC2) {
		UCC2 = uCC2;
	}

	public String getUCC3() {
		return UCC3;
	}

	public void setUCC3(String uCC3) {
		UCC3 = uCC3;
	}

	public String getAEEVerzio() {
		return AEEVerzio;
	}

	public void setAEEVerzio(String aEEVerzio) {
		AEEVerzio = aEEVerzio;
	}

	public IdentityData getHeader() {
		return header;
	}

	public void setHeader(IdentityData header) {
		this.header = header;
	}

	public void setLoaded(boolean loaded) {
		Loaded = loaded;
	}

	public boolean getLoaded() {
		return Loaded;
	}

	public EuroMode getEuroMode() {
		return EuroMode;
	}

    public String getAEENavVersion() {
        return AEENavVersion;
    }

    public void setAEENavVersion(final String AEENavVersion) {
        this.AEENavVersion = AEENavVersion;
    }

    public String getAEEVersionHash() {
        return AEEVersionHash;
    }

    public void setAEEVersionHash(final String AEEVersionHash) {
        this.AEEVersionHash = AEEVersionHash;
    }

}
