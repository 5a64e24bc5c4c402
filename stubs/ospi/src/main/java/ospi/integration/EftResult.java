/*
 * STAND-IN of the card-terminal vendor driver "ospi.integration": the result of one terminal request.
 */
package ospi.integration;

public class EftResult
{
    public AppReturnCode ReturnCode;
    public EftReturnCode EftReturnCode;
    public String TerminalIdentifier;
    public String Reference;
    public String CashierIdentifier;
    public String CardType;
    public String CardNumber;
    /** In hundredths of the currency unit. */
    public long Amount;
    public String ApprovalCode;
    public String AcquirersName;
    public String TransactionNumber;
    /** yyyyMMdd */
    public String Date;
    /** HHmmss */
    public String Time;
    /** Slip rows: lines split by '\n', fields by '|': format code, name, value. */
    public String Printing;
}
