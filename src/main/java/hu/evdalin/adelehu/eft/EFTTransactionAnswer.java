package hu.evdalin.adelehu.eft;

public class EFTTransactionAnswer {
	public EFTRequestValidationStatus ValidationStatus;
	public EFTCommunicationStatus ComStatus;
	/**
	 * Boxed, so it may be null; the Paynance driver compares it with Boolean.TRUE.
	 */
	public Boolean TransactionSuccess;
	//ResponseCode from the EFT provider
	public String ResponseCode;
	public String SupplementaryErrorCode = null;
	//ResponseText from the EFT provider
	public String ResponseText;
	//ID of the card terminal
	public String TerminalId;
	public String ReferenceId;
	//ID of the cashier
	public String CashierId;
	//Optional
	public String CardType = null;								//TYE:
	public String CardNumber = null;							//CNR:
	/**
	 * The Paynance driver fills this in forints, converted from fillér.
	 */
	public Double Amount = null;								//AMT:
	public EFTCardReadMethod CardReadMethod = null;				//CRM:
	public String ApprovalCode = null;							//ACO:
	public String AcquirerName;									//ACN:
	public String TransactionNumber;							//TNO:
	public String TransactionDateTime; 							//DAT: yyyy.MM.dd HH:mm:ss.
    public EFTPrintedReceipt PrintedReceipt = null;
    public EFTClosingInformation ClosingInformation = null;
}
