/*
 * Static helpers that left-pad a string, round a double half-up to a given number of decimal
 * places, and test whether a whole string matches a regex.
 */
package hu.evdalin.adelehu.aee;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Util {

	public static String padLeftZeros(String inputString, int length) {
		return leftPad(inputString, length, '0');
	}

	public static String leftPad(String inputString, int length, char padChar) {
		StringBuilder sb = new StringBuilder();
		// Adds nothing when the input is already that long and never truncates; "42" to length 5
		// gives "00042".
		for (int i = inputString.length(); i < length; i++) {
			sb.append(padChar);
		}
		return sb.append(inputString).toString();
	}

	public static double round(double value, int places) {
		// valueOf goes through the double's shortest decimal text, so 2.675 at 2 places gives
		// 2.68; a half rounds away from zero, so -2.5 at 0 places gives -3.
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * True when the whole value matches the regex; null is not valid.
	 */
	public static boolean validateString(String value, String regex) {
		return value != null && value.matches(regex);
	}
}
