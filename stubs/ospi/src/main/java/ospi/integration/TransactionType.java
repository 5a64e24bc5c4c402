/*
 * STAND-IN of the card-terminal vendor driver "ospi.integration": transaction types the middleware sends.
 */
package ospi.integration;

public enum TransactionType
{
    Debit,
    Cancel,
    Return
}
