/*
 * Reply that pairs an AdeleError with the red, green and yellow LED states.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.AeeLeds;

public class AeeLedAnswer {
	public AdeleError AdeleError;
	public AeeLeds.AeeLedState Red;
	public AeeLeds.AeeLedState Green;
	public AeeLeds.AeeLedState Yellow;
}
