/*
 * Outcome of a total check: invalid by default, with the calculated total alongside.
 */
package hu.evdalin.adelehu.service;

public class TotalValidationResult {

	public boolean Valid = false;
	public double Calculated;
	
}
