/*
 * Parses a semicolon-separated device reply into a numeric return code, the raw text and its
 * fields, with helpers that read one field as a number or fall back to a default.
 */
package hu.evdalin.adelehu.aee;

public class AdeleAnswer {

	private int _returnCode;
	private String _answer;
	private String[] _fields;

	public int getReturnCode() {
		return _returnCode;
	}

	public String getAnswer() {
		return _answer;
	}

	public String[] getFields() {
		return _fields;
	}

	public String getCommand() {
		// Field 0 holds the return code, so field 1 is read as the command; a reply with only one
		// field throws here.
		return getFields()[1];
	}

	public Integer getFieldInteger(Integer Index, Integer DefaultValue) {
		int retval = DefaultValue;
		try {
			// Both a missing index and a non-numeric field are caught, so either one yields
			// DefaultValue.
			retval = Integer.parseInt(this.getFields()[Index]);
		} catch (Exception e) {
		}
		return retval;
	}

	public double getFieldDouble(Integer Index, double DefaultValue) {
		double retval = DefaultValue;
		try {
			retval = Double.parseDouble(this.getFields()[Index]);
		} catch (Exception e) {
		}
		return retval;
	}

	public AdeleAnswer(String Answer) {
		// The literal reply NULL becomes return code -500; split drops the trailing empty part, so
		// fields is just ["RC=-500"].
		if (Answer.equals("NULL")) {
			Answer = "RC=-500;";
		}
		String[] answer = Answer.split(";", 0);
		// For "RC=0;BFR;12" this yields 0.
		_returnCode = Integer.parseInt(answer[0].replace("RC=", ""));
		_answer = Answer;
		_fields = Answer.split(";", 0);
	}

}
