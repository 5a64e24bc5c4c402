/*
 * Decodes a printer's raw hex status into named flags, using bit masks read from an INI file for
 * one printer type. The constructor fills statusmap and rawvaluelen once. getAsString and getAsMap
 * call UpdateStatus, which decodes only when the raw string differs from the last one decoded and
 * otherwise keeps the earlier results. Both getters return the shared internal objects, so a
 * returned map is cleared and refilled by later calls.
 */
package hu.evdalin.adelehu.aee;

import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrinterRawStatus
{
	private final static Logger LOG = LogManager.getLogger(PrinterRawStatus.class);
	
	private final static String IniPath = "config/printerrawstatus.ini";
	private HashMap<String, Long> statusmap;
	/**
	 * Length of the longest hex value in the INI, which sets how many status digits are read.
	 * Masks 0x01 and 0x0080 give 4.
	 */
	private int rawvaluelen;
	private String rawstatus;
	private Map<String, Boolean> StatusAsMap;
	private String StatusAsString;
	
	PrinterRawStatus(int PrinterType)
	{
		statusmap = new HashMap<String, Long>();
		rawvaluelen = 0;
		rawstatus = "";
		StatusAsMap = new HashMap<String, Boolean>();
		StatusAsString = null;
		
		INIConfiguration ini = new INIConfiguration();
		try (FileReader inifile = new FileReader(IniPath)) {
			ini.read(inifile);

			for(String section : ini.getSections())
			{
				// One section can contain more than one printer type
				String[] parts = section.split(",");
				for (int i = 0; i < parts.length; i ++)
				{
					// A part such as "3-x" matches printer type 3. A part whose leading piece is
					// not a number throws and is logged, and the remaining parts are still tried.
					String[] printertype = parts[i].split("-");
					
					try {
						if (Integer.parseInt(printertype[0].trim()) == PrinterType)
						{
							SubnodeConfiguration nodes = ini.getSection(section);
							Iterator<String> iterator = nodes.getKeys();
							while (iterator.hasNext())
							{
								String name = iterator.next().trim();
								String value = nodes.getProperty(name).toString().trim();
								if (!name.isEmpty() && !value.isEmpty())
								{
									// An optional 0x prefix is dropped before hex parsing and
									// before the digit length is counted.
									if (value.startsWith("0x") || value.startsWith("0X"))
										value = value.substring(2);
									
									try {
										statusmap.put(name, Long.parseLong(value, 16));
										if (value.length() > rawvaluelen)
											rawvaluelen = value.length();
									}
									catch (Exception e)
									{
										LOG.error(String.format("Failed to convert value=%s, skipped", value), e);
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						LOG.error(e);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOG.error("Failed to load " + IniPath, e);
			// With the map emptied, UpdateStatus returns before decoding and reports no flags.
			statusmap.clear();
		}
	}

	private void UpdateStatus(String rawstatus)
	{
		if (rawstatus == null || !this.rawstatus.equals(rawstatus))
		{
			StatusAsMap.clear();
			StatusAsString = "";
			this.rawstatus = "";
			
			// the status value starts after the first 2 characters
			if (rawstatus == null || rawstatus.length() < (rawvaluelen + 2) || statusmap.isEmpty())
				return;
			
			try {
				// Skips two characters and reads rawvaluelen hex digits. With length 4, "XY0081"
				// gives 0x81, so masks 0x01 and 0x80 are set and 0x02 is not.
				Long raw = Long.parseLong(rawstatus.substring(2, rawvaluelen + 2), 16);
				StringBuilder status = new StringBuilder();
				
				statusmap.forEach((name, value) -> {
					StatusAsMap.put(name, (raw & value) != 0 ? true : false);
					if ((raw & value) != 0)
					{
						// Names follow HashMap iteration order, which is unsorted, and the
						// trailing comma and space are cut below.
						status.append(String.format("%s, ", name));
					}
				});
				
				if (status.length() > 0)
				{
					status.delete(status.length() - 2, status.length());
					StatusAsString = status.toString();
				}
				else
					StatusAsString = "Ready";
				
				// Recorded only after a successful decode, so a failed or too-short input is
				// decoded again on the next call.
				this.rawstatus = rawstatus;
			}
			catch (Exception e)
			{
				LOG.error("Failed to parse rawstatus", e);
				StatusAsMap.clear();
				StatusAsString = "";
			}
		}
	}
	
	public String getAsString(String rawstatus)
	{
		UpdateStatus(rawstatus);
		return StatusAsString;
	}
	
	public Map<String, Boolean> getAsMap(String rawstatus)
	{
		UpdateStatus(rawstatus);
		return StatusAsMap;
	}
}
