/*
 * Turns a command string into the escaped form sent to the device and keeps the original alongside
 * it. The constructor encodes once, so both getters return fixed values for the object's lifetime.
 */
package hu.evdalin.adelehu.aee.connection;

import hu.evdalin.adelehu.aee.adeledrv;

import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdeleCommand {
	private static final Logger LOG = LogManager.getLogger(AdeleCommand.class);

	private String origcmd = "";
	private String encodedcmd = "";

	private static String EncodeCmd(String cmd) {
		// The first '=' becomes the field separator ';' when it comes before any ';', so "ABC=1;2"
		// becomes "ABC;1;2"; any later '=' is escaped below.
		int eq = cmd.indexOf('=');
		if (eq != -1) {
			int semicol = cmd.indexOf(';');
			if (semicol == -1 || eq < semicol) {
				cmd = cmd.substring(0, eq) + ";" + cmd.substring(eq + 1);
			}
		}
		// Backslashes that do not already start a \xHH escape become \x5c first, so the escapes
		// added afterwards are not escaped again; tabs become four spaces and line breaks become
		// \x0a.
		String data = cmd
				.replaceAll("\\\\(?!x[A-Fa-f0-9]{2})", "\\\\x5c")
				.replace('\u00a0', ' ')
				.replace("\t", "    ")
				.replace("=", "\\x3d")
				.replace("\t", "    ")
				.replace("\r\n", "\n")
				.replace("\r", "\\x0a")
				.replace("\n", "\\x0a");

		// Every '?' after the first character is escaped; only a leading '?' stays literal.
		if (data.lastIndexOf('?') > 0) {
			data = data.charAt(0)
					+ data.substring(1)
					.replace("?", "\\x3f")
					.replace("?", "\\x3f");
		}

		byte[] originalString;
		try {
			originalString = data.getBytes(Charset.forName(
					"CP1250"));
		} catch (Exception e1) {
			LOG.error(e1);
			originalString = data.getBytes();
		}

		byte[] newdata = new byte[originalString.length + 1];
		System.arraycopy(originalString, 0, newdata, 0,
				originalString.length);
		int ch;
		// Bytes below 32 and any '?' past position 0 become spaces, including the '?' that
		// getBytes puts in for characters CP1250 cannot map.
		for (int i = 0; i < newdata.length; i++) {
			ch = newdata[i] & 255; // to avoid cast to signed number
			if (ch < 32 || (ch == '?' && i > 0)) {
				newdata[i] = ' ';
			}
		}

		// The encoded command always ends with a NUL character.
		newdata[originalString.length] = '\0';
		String result;
		try {
			result = new String(newdata, Charset.forName("CP1250"));
		} catch (Exception e) {
			LOG.error("Failed to make string with CP1250 charset");
			result = new String(newdata);
		}
		return result;
	}

	public AdeleCommand(String cmd) {
		origcmd = cmd;
		encodedcmd = EncodeCmd(cmd);
		if (!adeledrv.drv.isLog_supressed())
			LOG.debug(String.format("FCU command: %s", origcmd));
	}

	public String getOriginalCmd() {
		return origcmd;
	}

	public String getEncodedCmd() {
		return encodedcmd;
	}
}
