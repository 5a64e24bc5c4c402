/*
 * Links a document id to an EFT transaction type and its answer through public fields.
 */
package hu.evdalin.adelehu.db;

import hu.evdalin.adelehu.eft.EFTTransactionAnswer;
import hu.evdalin.adelehu.eft.EFTTransactionType;

public class SqlEFTTransaction {
    public int documentId;
    public EFTTransactionType eftTransactionType;
    public EFTTransactionAnswer eftTransactionAnswer;
}
