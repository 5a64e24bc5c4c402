/*
 * Builds a status snapshot of the CHDU from a status answer by reading fixed field positions.
 * UpdateWithPrinter adds the paper flags from a printer answer. ReadyForPrint checks the flags in
 * a set order and returns the first error it finds. An answer with a non-zero return code only
 * clears Online, so ReadyForPrint then reports errChduOffline.
 */
package hu.evdalin.adelehu.aee;

import hu.evdalin.adelehu.service.AssignType;
import hu.evdalin.adelehu.service.ErrorType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CHDUStatus {

	private static final Logger LOG = LogManager.getLogger(CHDUStatus.class);
	public boolean Registered;
	public boolean Online;
	public boolean Blocked;
	public boolean CancellationNeeded;
	public boolean PrinterReady;
	public int Document;
	public boolean PaperInPresenter;
	public boolean OpenedDay;
	public AssignType Assigned;
	public boolean CustomerDisplayConnected;
	public boolean PaperNearEnd;
	public boolean PaperEnd;

	public CHDUStatus(hu.evdalin.adelehu.aee.connection.AdeleAnswer answer) {

		if (answer.getReturnCode() != 0) {
			this.Online = false; // nincs válasz a nyomtatótól vagy hiba
			// történt az olvasás során
			return;
		}
		this.Online = true;
		// Fields 2, 3, 6, 7, 10, 12 and 15 are read by position; a short answer or a non-numeric
		// value throws from the constructor.
		this.Registered = Integer.parseInt(answer.getFields()[2]) != 0; // regisztrálva
		LOG.debug("AEE registered: "+this.Registered);
		this.Blocked = Integer.parseInt(answer.getFields()[3]) != 0;
		LOG.debug("AEE blocked: "+this.Blocked);
		this.OpenedDay = Integer.parseInt(answer.getFields()[7]) != 0; // 1=nyitva
		// /
		// 0=zárva
		LOG.debug("AEE day opened: "+this.OpenedDay);

		this.Document = Integer.parseInt(answer.getFields()[6]); // 0=nincs
		// nyitva /
		// 1=nyugtanyitva,
		// 5=számlanyitva,
		// 500=NMNyitva,
		// 1000=MNYitva,
		// 1500=NOPNyitva
		LOG.debug("AEE document: "+this.Document);

		// Only the exact text "1" counts as ready.
		this.PrinterReady = answer.getFields()[12].equals("1");
		LOG.debug("AEE PrinterReady: "+this.PrinterReady);

		// Field 15 is used as an ordinal of AssignType, so a value past its constants throws.
		this.Assigned = AssignType.values()[Integer.parseInt(answer
				.getFields()[15])];

        LOG.debug("Assigned: "+this.Assigned);
		this.CustomerDisplayConnected = (Integer.parseInt(answer
				.getFields()[10]) == 1);
		LOG.debug("CustomerDisplayConnected: "+this.CustomerDisplayConnected);
	}

	public void UpdateWithPrinter(hu.evdalin.adelehu.aee.connection.AdeleAnswer answer) {
	    // A failed printer answer keeps the previous paper flags, which are false if never set.
	    if (answer.getReturnCode() != 0){return;}
		// The presenter flag is the fifth field from the end, so its position depends on how many
		// fields the answer has.
		this.PaperInPresenter = answer.getFields()[answer.getFields().length - 5]
				.equals("1");
		this.PaperNearEnd = answer.getFields()[6].equals("1");
		this.PaperEnd = answer.getFields()[7].equals("1");
	}

	public ErrorType ReadyForPrint(boolean checkOpenedDocument) {
		// The order decides which error wins: a blocked CHDU whose printer is also not ready
		// yields errChduBlocked.
		if (!Online) {
		    LOG.debug("CHDU offline");
			return ErrorType.errChduOffline;
		}
		if (Blocked) {
            LOG.debug("CHDU blocked");
			return ErrorType.errChduBlocked;
		}
		if (!PrinterReady) {
            LOG.debug("Printer not ready");
			return ErrorType.errPrinterError;
		}
		// The paper-in-presenter check applies only when the printer type is "22".
		if (adeledrv.PrinterType.equals("22") && PaperInPresenter) {
            LOG.debug("Paper in presenter");
			return ErrorType.errPrinterPaperInPresenter;
		}
		if (checkOpenedDocument && Document != 0) {
            LOG.debug("CHDU has opened document");
			return ErrorType.errChduOpened;
		}
		return ErrorType.errOK;
	}
}
