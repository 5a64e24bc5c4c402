/*
 * Checked exception whose constructors just pass an optional message and cause to Exception.
 */
package hu.evdalin.adelehu.aee;

public class fiscalException
extends Exception
{
	
	public fiscalException() {
		
	}
	
	public fiscalException(final String error) {
		super(error);
	}

	public fiscalException(final Throwable cause) {
		super(cause);
	}

	public fiscalException(final String error, final Throwable cause) {
		super(error, cause);
	}

	
}
