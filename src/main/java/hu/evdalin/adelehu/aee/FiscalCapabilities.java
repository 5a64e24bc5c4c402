/*
 * Probes the fiscal driver once for each Capablity at construction and records each result in a
 * BitSet indexed by ordinal. A capability counts as supported only when SendFiscalCommand returns
 * a non-null answer whose return code is 0. IsCapable then just reads the stored bit, so later
 * changes on the device are not seen.
 */
package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.aee.connection.AdeleAnswer;

import java.util.Arrays;
import java.util.BitSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FiscalCapabilities
{
	private final static Logger LOG = LogManager.getLogger(FiscalCapabilities.class);
	
	public enum Capablity
	{
		CAP_PAPERCUTSWITCH("?POPT");
		
		private String query;
		
		Capablity(String query)
		{
			this.query = query;
		}
	}
	private BitSet caplist;
	
	public FiscalCapabilities(adeledrv drv)
	{
		caplist = new BitSet(Capablity.values().length);
		
		Arrays.asList(Capablity.values()).stream().forEach(c -> {
			AdeleAnswer ans;
			if ((ans = drv.SendFiscalCommand(c.query)) != null && ans.getReturnCode() == 0)
			{
				caplist.set(c.ordinal());
				LOG.info(String.format("%s supported", c.name()));
			}
			else
			{
				LOG.info(String.format("%s not supported", c.name()));
			}
		});
		
	}
	
	public boolean IsCapable(Capablity capablity)
	{
		return caplist.get(capablity.ordinal());
	}
}
