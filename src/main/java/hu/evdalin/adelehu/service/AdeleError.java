/*
 * Error result returned by the service calls. It carries a type, a readable description and a
 * fiscal error code, and a nonzero code adds a looked-up text to the description.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.connection.AdeleAnswer;

public class AdeleError {
	
	public ErrorType AdeleErrorType;
	public String AdeleErrorDescription;
	public int FiscalError;
	
	private void setAdeleErrorDescription(String adeleerrordesc,int fiscalerror){
		// Zero means no fiscal error, so the text stays as given; with text X and code 5 the
		// result is X followed by the lookup for 5 in parentheses.
		if ( fiscalerror != 0 )
			AdeleErrorDescription = String.format("%s (%s)", adeleerrordesc,AdeleAnswer.getAdeleErrorDesscription(fiscalerror));
		else
			AdeleErrorDescription = adeleerrordesc;
	}
	
	public  AdeleError(){
		AdeleErrorType = null;
		AdeleErrorDescription = null;
		FiscalError = 0;
	}
	public  AdeleError(ErrorType AdeleErrorType, String AdeleErrorDescription, int FiscalError){
		this.AdeleErrorType = AdeleErrorType;
		this.FiscalError = FiscalError;
		// A null description falls back to the type's own text before any fiscal suffix is added.
		this.setAdeleErrorDescription(AdeleErrorDescription != null ? AdeleErrorDescription : AdeleErrorType.getDescription(), FiscalError);
	}
}
