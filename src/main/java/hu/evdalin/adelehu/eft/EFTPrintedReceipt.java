/*
 * Slip content: header lines, formatted rows and footer lines, each null until set.
 */
package hu.evdalin.adelehu.eft;

import java.util.List;

public class EFTPrintedReceipt {
	public List<String> HeaderLines = null;
	public List<EFTPrintedRow> PrintedRows = null;
	public List<String> FooterLines = null;
}
