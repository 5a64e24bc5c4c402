/*
 * Answer to a periodic VAT report: the document answer, the period bounds and last closure date, a
 * grand total, and a per-category VAT breakdown.
 */
package hu.evdalin.adelehu.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class PeriodicVatReportAnswer
{
	public DocumentAnswer DocumentAnswer;
	public String ApNumber;
	public Date LastClosureDate;
	public Date PeriodStartDate;
	public Date PeriodEndDate;
	public BigDecimal TotalAmount;
	public List<VatCategoryData> VatCategoryData;
}
