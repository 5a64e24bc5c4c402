/*
 * STAND-IN of the card-terminal vendor driver "ospi.integration" (the vendor's serial driver and the terminal
 * behind it cannot be had here). It plays the terminal in memory: it approves sales and returns, cancels the
 * last approved sale, keeps the shift totals until CloseShift, and declines by a fixed rule: a value of 0 or
 * less, or a value whose last three digits are 999 (answer code "051"). Called members only.
 */
package ospi.integration;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

public class EftDriver
{
    public String Version = "stand-in 1.0";

    private static final String TERMINAL_ID = "STAND001";

    private String port = null;
    private String cashier = null;
    private int sequence = 0;
    private final Deque<Long> approvedDebits = new ArrayDeque<>();

    private int purchases = 0;
    private long purchaseValue = 0;
    private int returns = 0;
    private long returnValue = 0;

    public EftDriver()
    {
    }

    public boolean Open(String comport, int baudrate)
    {
        if (comport == null || comport.isEmpty() || baudrate <= 0)
        {
            return false;
        }
        port = comport;
        return true;
    }

    private EftResult newResult(AppReturnCode code, String eftcode, String description)
    {
        EftResult result = new EftResult();
        result.ReturnCode = code;
        result.EftReturnCode = new EftReturnCode(eftcode, description);
        result.TerminalIdentifier = TERMINAL_ID;
        result.CashierIdentifier = cashier;
        Date now = new Date();
        result.Date = new SimpleDateFormat("yyyyMMdd").format(now);
        result.Time = new SimpleDateFormat("HHmmss").format(now);
        return result;
    }

    private EftResult portCheck()
    {
        return port == null ? newResult(AppReturnCode.PORT_NOT_OPENED, "", "Port not opened") : null;
    }

    public EftResult CashierLogin(String username) throws IOException
    {
        EftResult result = portCheck();
        if (result != null)
        {
            return result;
        }
        if (username != null && username.equals(cashier))
        {
            return newResult(AppReturnCode.TRANSACTION_DECLINED, "L32", "Cashier already logged in");
        }
        cashier = username;
        return newResult(AppReturnCode.SUCCESS, "000", "Cashier logged in");
    }

    public EftResult Transaction(TransactionType type, int value, String referenceid) throws IOException
    {
        EftResult result = portCheck();
        if (result != null)
        {
            return result;
        }
        long amount = (long) value * 100;
        if (type == TransactionType.Cancel)
        {
            if (approvedDebits.isEmpty())
            {
                result = newResult(AppReturnCode.TRANSACTION_DECLINED, "012", "Nothing to cancel");
                result.Reference = referenceid;
                return result;
            }
            amount = approvedDebits.pop();
            purchases--;
            purchaseValue -= amount / 100;
        }
        else if (value <= 0 || value % 1000 == 999)
        {
            result = newResult(AppReturnCode.TRANSACTION_DECLINED, "051", "Declined");
            result.Reference = referenceid;
            result.Amount = amount;
            return result;
        }
        else if (type == TransactionType.Debit)
        {
            approvedDebits.push(amount);
            purchases++;
            purchaseValue += value;
        }
        else
        {
            returns++;
            returnValue += value;
        }
        sequence++;
        result = newResult(AppReturnCode.SUCCESS, "000", "Approved");
        result.Reference = referenceid;
        result.Amount = amount;
        result.TransactionNumber = String.format("%06d", sequence);
        result.ApprovalCode = String.format("A%05d", sequence);
        result.CardType = "VISA";
        result.CardNumber = "************" + String.format("%04d", 1000 + sequence % 9000);
        result.AcquirersName = "STAND-IN ACQUIRER";
        result.Printing = "C|C|" + type.name().toUpperCase() + "\n"
            + "L|TERMINAL|" + TERMINAL_ID + "\n"
            + "L|CARD|" + result.CardNumber + "\n"
            + "L|AMOUNT|" + (amount / 100) + "\n"
            + "L|APPROVAL|" + result.ApprovalCode + "\n"
            + "L|TRANSACTION|" + result.TransactionNumber;
        return result;
    }

    public EftShiftDetails CloseShift() throws IOException
    {
        EftShiftDetails details = new EftShiftDetails();
        if (port == null)
        {
            details.ReturnCode = AppReturnCode.PORT_NOT_OPENED;
            return details;
        }
        details.ReturnCode = AppReturnCode.SUCCESS;
        details.PurchaseTransaction = details.PurchaseTransactionHost = purchases;
        details.PurchaseTransactionValue = details.PurchaseTransactionValueHost = purchaseValue;
        details.ReturnTransactions = details.ReturnTransactionsHost = returns;
        details.ReturnTransactionValue = details.ReturnTransactionValueHost = returnValue;
        details.Printing = "C|C|SHIFT CLOSE\n"
            + "L|PURCHASES|" + purchases + "\n"
            + "L|PURCHASE TOTAL|" + purchaseValue + "\n"
            + "L|RETURNS|" + returns + "\n"
            + "L|RETURN TOTAL|" + returnValue;
        purchases = returns = 0;
        purchaseValue = returnValue = 0;
        approvedDebits.clear();
        cashier = null;
        return details;
    }

    public EftResult ParameterDownload() throws IOException
    {
        EftResult result = portCheck();
        return result != null ? result : newResult(AppReturnCode.SUCCESS, "000", "Parameters downloaded");
    }

    public EftResult HandshakeRequest() throws IOException
    {
        EftResult result = portCheck();
        return result != null ? result : newResult(AppReturnCode.SUCCESS, "000", "Handshake OK");
    }
}
