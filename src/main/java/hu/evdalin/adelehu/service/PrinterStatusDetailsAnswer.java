/*
 * Printer status reply: an error, a status text and named status flags, the last two null until
 * set.
 */
package hu.evdalin.adelehu.service;

import java.util.HashMap;

public class PrinterStatusDetailsAnswer {
	public AdeleError Error;
	public String PrinterStatus=null;
	public HashMap<String, Boolean> StatusDetails=null;
}
