/*
 * Process-wide static counters and a day-opened flag, starting at zero and false, held in plain
 * static fields that every user of the class shares.
 */
package hu.evdalin.adelehu.service;

public class Simulator {
	public static boolean dayopened=false;
	public static int day=0;
	public static int receipt=0;
	public static int empties=0;
	public static int nonfiscal=0;
	public static int payin=0;
	public static int payout=0;
	public static int refund=0;
	public static int voidt=0;
}
