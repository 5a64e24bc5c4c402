/*
 * Describes one listed document: its ids, its type, its finished text, its named double values and
 * its fiscal day.
 */
package hu.evdalin.adelehu.service;

import java.util.HashMap;

public class DocumentInfo {
	public String documentid;
	public String navcode;
	public String type;
	public String finished;
	public HashMap<String, Double> values;
	public String ej;
	public int fiscalday; 
}
