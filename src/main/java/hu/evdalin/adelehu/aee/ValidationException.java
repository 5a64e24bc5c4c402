/*
 * Checked exception carrying an AdeleError. toString shows only that error's
 * AdeleErrorDescription, while getMessage stays null because no message reaches Exception.
 */
package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.service.AdeleError;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1952058697700447019L;
	private AdeleError error = null;

	public ValidationException(AdeleError Error) {
		this.setError(Error);
	}

	@Override
	public String toString() {
		return this.getError().AdeleErrorDescription;
	}

	public AdeleError getError() {
		return error;
	}

	private void setError(AdeleError error) {
		this.error = error;
	}

}
