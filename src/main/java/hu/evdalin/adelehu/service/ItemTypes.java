package hu.evdalin.adelehu.service;

/**
 * Kinds of receipt line an Item can be, from ordinary sales to returned empties, discounts,
 * surcharges, service charges and losses.
 */
public enum ItemTypes {
	Item,
	Empties,
	Discount,
	Surcharge,
	NonBusinessDisocunt,
	ServiceCharge,
	Loss
}
