/*
 * Decodes a packed integer of LED states in which each LED takes two bits at its ordinal position,
 * and the values 0 to 2 map to OFF, ON and BLINK.
 */
package hu.evdalin.adelehu.aee;

public class AeeLeds {

	public enum AeeLedState {
		OFF, ON, BLINK;
		static String[] strvals = { "OFF", "ON", "BLINK" };

		/**
		 * Returns the text at the constant's ordinal, which matches the constant's name.
		 */
		public String GetValue() {
			return AeeLedState.strvals[AeeLedState.valueOf(name()).ordinal()];
		}
	}

	public enum AeeLed {
		RED, GREEN, YELLOW;
		static String[] strvals = { "RED", "GREEN", "YELLOW" };

		public String GetValue() {
			return AeeLed.strvals[AeeLed.valueOf(name()).ordinal()];
		}
	}

	private int ledvalue;

	public AeeLeds() {
		super();
		this.ledvalue = 0;
	}
	public AeeLeds(int ledvalue) {
		super();
		this.ledvalue = ledvalue;
	}

	public void SetState(int ledvalue) {
		this.ledvalue = ledvalue;
	}

	public int GetState() {
		return this.ledvalue;
	}

	public AeeLedState GetLedState(AeeLed led) {
		// each LED occupies two bits of the state value
		return AeeLedState.values()[ledvalue >> (led.ordinal() * 2) & 0x3];
	}

}
