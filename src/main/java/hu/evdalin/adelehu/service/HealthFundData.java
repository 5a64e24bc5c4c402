/*
 * Holds a customer's health fund details and checks them before use. Validate tests the four
 * fields in order, each against its own length pattern, and throws on the first field that fails,
 * so one call reports one field error at most.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.Util;
import hu.evdalin.adelehu.aee.ValidationException;

public class HealthFundData {
	
	public String HealthFundName;
	public String HealthFundAddress;
	public String HealthFundCode;
	public String CustomerMembership;

	/**
	 * Returns true only when all four fields pass; it never returns false, because every failure
	 * throws a ValidationException carrying the shared health fund error type and a message naming
	 * the field.
	 */
	public boolean Validate() throws ValidationException {
		if(!Util.validateString(HealthFundName,".{1,50}"))
			throw new ValidationException(new AdeleError(ErrorType.errEkasaHealthFundDataInvalidOrMissing, "Érvénytelen mezõ - Egészségpénztár név", 0));
		if(!Util.validateString(HealthFundAddress,".{1,200}"))
			throw new ValidationException(new AdeleError(ErrorType.errEkasaHealthFundDataInvalidOrMissing, "Érvénytelen mezõ - Egészségpénztár cím", 0));
		if(!Util.validateString(HealthFundCode,".{1,50}"))
			throw new ValidationException(new AdeleError(ErrorType.errEkasaHealthFundDataInvalidOrMissing, "Érvénytelen mezõ - Egészségpénztár kód", 0));
		if(!Util.validateString(CustomerMembership,".{1,30}"))
			throw new ValidationException(new AdeleError(ErrorType.errEkasaHealthFundDataInvalidOrMissing, "Érvénytelen mezõ - Tagkód", 0));
		return true;
	}

}
