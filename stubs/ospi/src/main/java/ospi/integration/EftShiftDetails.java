/*
 * STAND-IN of the card-terminal vendor driver "ospi.integration": the totals of a closed shift.
 */
package ospi.integration;

public class EftShiftDetails
{
    public AppReturnCode ReturnCode;
    public int PurchaseTransaction;
    public long PurchaseTransactionValue;
    public int ReturnTransactions;
    public long ReturnTransactionValue;
    public int PurchaseTransactionHost;
    public long PurchaseTransactionValueHost;
    public int ReturnTransactionsHost;
    public long ReturnTransactionValueHost;
    public String Printing;
}
