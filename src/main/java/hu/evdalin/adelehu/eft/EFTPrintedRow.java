/*
 * One slip row, with a name and a value shown in the given format.
 */
package hu.evdalin.adelehu.eft;

public class EFTPrintedRow {
	public EFTPrinteredRowFormat Format;
	public String LineName;
	public String LineValue;
}
