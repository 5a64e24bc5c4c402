/*
 * Pairs two closing data sets, a local one and a host one; both start null.
 */
package hu.evdalin.adelehu.eft;

public class EFTClosingInformation {
	public EFTClosingData LocalData;
	public EFTClosingData HostData;

}
