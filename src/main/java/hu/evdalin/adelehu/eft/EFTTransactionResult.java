/*
 * Pairs a terminal answer with a DocumentAnswer; the package-private constructor limits creation
 * to this package.
 */
package hu.evdalin.adelehu.eft;

import hu.evdalin.adelehu.service.DocumentAnswer;

public class EFTTransactionResult {
	public EFTTransactionAnswer eftTransactionAnswer;
	public DocumentAnswer documentAnswer;

	EFTTransactionResult(EFTTransactionAnswer eftTransactionAnswer, DocumentAnswer documentAnswer) {
		this.eftTransactionAnswer = eftTransactionAnswer;
		this.documentAnswer = documentAnswer;
	}

}
