/*
 * Carries the outcome of a document request: an error, document and invoice ids, and a process
 * time set when the object is created. It also holds printing state, where null Boolean flags mean
 * not set.
 */
package hu.evdalin.adelehu.service;

import java.util.Date;

public class DocumentAnswer
{
	public AdeleError Error;
	public String DocumentID;
    public String InvoiceID = null;
    public Date ProcessDate = new Date();
    public boolean PrintingFinished = false;
    public String PrintingId;
    public Boolean Queued = null;
    public Boolean Printed = null;
    public Boolean CancelledInDocument = null;
    public String Ej;
    
	public DocumentAnswer(ErrorType errorType){
		this.Error = new AdeleError(errorType, null, 0);
	}

	public DocumentAnswer(){}
}
