/*
 * Holds a buyer's name, address, tax id and plate number as public strings that start empty.
 * Validate checks four of them with Util.validateString against length patterns. On the first
 * failing field it throws a ValidationException whose Hungarian message names that field;
 * otherwise it returns true.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.Util;
import hu.evdalin.adelehu.aee.ValidationException;

public class Customer
{
	public String CustomerName = "";
	public String AddressZip = "";
	public String AddressCity = "";
	public String AddressPublicPlace = "";
	public String AddressPublicPlaceType = "";
	public String AddressHouseNumber = "";
	public String Taxid = "";
	public String PlateNumber = "";
	
	/**
	 * The order is name, zip, city, then public place, so only the first bad field is reported.
	 * Place type, house number, tax id and plate number are not checked here.
	 */
	public boolean Validate() throws ValidationException{
		if (!Util.validateString(this.CustomerName, ".{1,100}")) {
			throw new ValidationException(new AdeleError(ErrorType.errEkasaCustomerDataInvalidOrMissing, "Érvénytelen mezõ - Vevõ név", 0));
		}
		if (!Util.validateString(this.AddressZip, ".{1,20}")) {
			throw new ValidationException(new AdeleError(ErrorType.errEkasaCustomerDataInvalidOrMissing, "Érvénytelen mezõ - Vevõ irányítószám", 0));
		}
		if (!Util.validateString(this.AddressCity, ".{1,50}")) {
			throw new ValidationException(new AdeleError(ErrorType.errEkasaCustomerDataInvalidOrMissing, "Érvénytelen mezõ - Vevõ város", 0));
		}
		if (!Util.validateString(this.AddressPublicPlace, ".{1,50}")) {
			throw new ValidationException(new AdeleError(ErrorType.errEkasaCustomerDataInvalidOrMissing, "Érvénytelen mezõ - Vevõ közterület", 0));
		}
		
		return true;
	}
	
}
