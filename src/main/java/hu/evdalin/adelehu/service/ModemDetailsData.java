/*
 * Public-field variant of modem details, holding the last communication as a Date and Conset as an
 * int.
 */
package hu.evdalin.adelehu.service;

import java.util.Date;

public class ModemDetailsData {
	public int CellSignalStrength;
	public String IMEI;
	public String IMSI;
	public String ICCID;
	public Date LastCommunication;
	public String Operator;
	public String LastGSMError;
	public int Conset;
}
