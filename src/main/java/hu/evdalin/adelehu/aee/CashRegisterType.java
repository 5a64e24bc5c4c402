/*
 * Lists cash register kinds, each with an English text key used for parsing and a Hungarian
 * description taken from text_vals by ordinal.
 */
package hu.evdalin.adelehu.aee;

import java.util.Arrays;

public enum CashRegisterType 
{
	Standard   ("Standard"),
	Petrol     ("Petrol"),
	Pharmacy   ("Pharmacy"),
	OPT        ("OPT"),
	Restaurant ("Restaurant"),
	Selfcheckout("Selfcheckout");
	
	/**
	 * Indexed by ordinal, so the entries must keep the same order and count as the constants.
	 */
	static String [] text_vals =
		{"Nem speciális pénztárgép",
		"Üzemanyagkút-kezelő pénztárgép",
		"Az egyes speciális értékesítések bizonylatait kezelő pénztárgép",
		"Önkiszolgáló üzemanyagkút rendszer",
		"Éttermi pénztárgép",
		"Önkiszolgáló pénztárgép"};

	public String getTextVals()
	{
		return text_vals[valueOf(this.name()).ordinal()];
	}

	private String text;

   CashRegisterType(String text) 
   {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

	 /**
	  * Matches the text key exactly and case-sensitively, and an unknown or null input throws
	  * IllegalArgumentException.
	  */
	 public static CashRegisterType fromString(String s) throws IllegalArgumentException {
        return Arrays.stream(CashRegisterType.values())
                .filter(v -> v.text.equals(s))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown value: " + s));
   }

}
