/*
 * Four constants naming how a card is read; no behaviour is attached.
 */
package hu.evdalin.adelehu.eft;

public enum EFTCardReadMethod {
	MagStripe,
	Chip,
	PayPass,
	PaypassMagstripe
}
