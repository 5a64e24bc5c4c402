/*
 * Holds modem status for reporting, exposed through bean-style getters and setters over private
 * fields. Most setters store their argument as given; setOperator turns a numeric operator code
 * into a labelled text.
 */
package hu.evdalin.adelehu.service;

import java.util.Date;

/**
 * LastCommunication is kept as text here, while ModemDetailsData keeps it as a Date.
 */
public class ModemDetails {
	private int CellSignalStrength;
	private String IMEI;
	private String IMSI;
	private String ICCID;
	private String LastCommunication;
	private String Operator;
	private String LastGSMError;
	private String Conset;
	private String LastComError;
	/**
	 * The only Date field; its getter and setter pass the same Date reference through without
	 * copying it.
	 */
	private Date LastSentXMLDate;
	private String LastSentXMLNum;
	private String OpenedXMLNum;
	private String Version;
	private String CellInfo;
	private String IP;
	
	public int getCellSignalStrength() {
		return CellSignalStrength;
	}
	public void setCellSignalStrength(int cellSignalStrength) {
		CellSignalStrength = cellSignalStrength;
	}
	public String getIMEI() {
		return IMEI;
	}
	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}
	public String getIMSI() {
		return IMSI;
	}
	public void setIMSI(String iMSI) {
		IMSI = iMSI;
	}
	public String getICCID() {
		return ICCID;
	}
	public void setICCID(String iCCID) {
		ICCID = iCCID;
	}
	public String getLastCommunication() {
		return LastCommunication;
	}
	public void setLastCommunication(String lastCommunication) {
		LastCommunication = lastCommunication;
	}
	
	public String getOperator() {
		return Operator;
	}
	/**
	 * Codes "0" to "3" become the code followed by a carrier name, for example "3" becomes "3 -
	 * Other"; any other string is stored unchanged. A null argument throws NullPointerException,
	 * because a switch on a null String does so.
	 */
	public void setOperator(String operator) {
		switch(operator) {
		case "0" : this.Operator = "0 - Telekom";break;
		case "1" : this.Operator = "1 - Telenor";break;
		case "2" : this.Operator = "2 - Vodafone";break;
		case "3" : this.Operator = "3 - Other";break;
		default: this.Operator = operator;break;
		}
	}
	public String getLastGSMError() {
		return LastGSMError;
	}
	public void setLastGSMError(String lastGSMError) {
		LastGSMError = lastGSMError;
	}
	public String getConset() {
		return Conset;
	}
	public void setConset(String conset) {
		Conset = conset;
	}
	public String getLastComError() {
		return LastComError;
	}
	public void setLastComError(String lastComError) {
		LastComError = lastComError;
	}
	public Date getLastSentXMLDate() {
		return LastSentXMLDate;
	}
	public void setLastSentXMLDate(Date lastSentXMLDate) {
		LastSentXMLDate = lastSentXMLDate;
	}
	public String getLastSentXMLNum() {
		return LastSentXMLNum;
	}
	public void setLastSentXMLNum(String lastSentXMLNum) {
		LastSentXMLNum = lastSentXMLNum;
	}
	public String getOpenedXMLNum() {
		return OpenedXMLNum;
	}
	public void setOpenedXMLNum(String openedXMLNum) {
		OpenedXMLNum = openedXMLNum;
	}
	public String getVersion() {
		return Version;
	}
	public void setVersion(String version) {
		Version = version;
	}
	public String getCellInfo() {
		return CellInfo;
	}
	public void setCellInfo(String cellInfo) {
		CellInfo = cellInfo;
	}
	public String getIP() {
		return IP;
	}
	public void setIP(String iP) {
		IP = iP;
	}
	
}
