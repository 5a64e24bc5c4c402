/*
 * One VAT category row of a periodic report: a label, a rate, and the total, base and VAT amounts,
 * all BigDecimal and stored by the constructor as given.
 */
package hu.evdalin.adelehu.service;

import java.math.BigDecimal;

public class VatCategoryData
{
	public String Label;
	public BigDecimal VatRate;
	public BigDecimal TotalAmount;
	public BigDecimal BaseAmount;
	public BigDecimal VatAmount;
	public VatCategoryData(final String Label, final BigDecimal VatRate, final BigDecimal TotalAmount, final BigDecimal BaseAmount, final BigDecimal VatAmount)
	{
		this.Label = Label;
		this.VatRate = VatRate;
		this.TotalAmount = TotalAmount;
		this.BaseAmount = BaseAmount;
		this.VatAmount = VatAmount;
	}
}
