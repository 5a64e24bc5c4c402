/*
 * Runs a compact text command protocol against the fiscal driver. RunCommand splits the input into
 * commands and parameters, executes them in order while building at most one document through
 * AddItem and AddPayment, prints that document, and reports a numeric result code. The first
 * command that fails stops the run, and every answer has the form "RC;code;command;result".
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.CHDUStatus;
import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.db.SQL;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The constructor stores the SQL bean in a static field, so the most recently constructed instance
 * sets it for every static method.
 */
@Component
public class USysBridge {
	private static final Logger LOG = LogManager.getLogger(USysBridge.class);
	private static SQL sql;
	@Autowired
	public USysBridge(SQL sql) {
		USysBridge.sql = sql;
	}
	/**
	 * params[1] selects the type, "1" for cash or "2" for bankcard, and params[2] holds the
	 * amount; any other type adds nothing and returns false. The amount is added to the document
	 * total only when the document type reports a cash movement. A null document, a missing
	 * parameter or an unparseable number is logged and returns false.
	 */
	private static boolean AddPayment(Document doc,ArrayList<String> params) {
		boolean result=false;
		try {
			String pt=params.get(1);
			boolean cash=pt.equalsIgnoreCase("1");
			if(cash || pt.equalsIgnoreCase("2")) {
				Payment payment=new Payment();
				payment.PaymentType=cash ? PaymentType.Cash : PaymentType.Bankcard;
				payment.PaymentName=payment.PaymentType.name();
				payment.Amount=Double.parseDouble(params.get(2));
				if(doc.ReceiptType.IsCashMovement())
					doc.Amount=(doc.Amount==null ? 0 : doc.Amount)+payment.Amount;
				if(doc.Payments==null)
					doc.Payments=new ArrayList<Payment>();
				doc.Payments.add(payment);
				result=true;
			}
		} catch (Exception ex) {
			LOG.error(ex);
		}
		return result;
	}
	/**
	 * Expects name, price, quantity, unit and value in params[1] to params[5]; the VAT rate is
	 * fixed at 1, and the document total always grows by the given Value rather than by price
	 * times quantity. Without a preceding RECEIPT, DAYOPEN, PAYIN or PAYOUT command, the document
	 * is null and the call returns false.
	 */
	private static boolean AddItem(Document doc,ArrayList<String> params) {
		boolean result=false;
		try {
			Item item=new Item();
			item.ItemType=ItemTypes.Item;
			item.Name=params.get(1);
			item.Price=Double.parseDouble(params.get(2));
			item.Quantity=Double.parseDouble(params.get(3));
			item.QuantityUnit=params.get(4);
			item.VatRate=1;
			item.Value=Double.parseDouble(params.get(5));
			doc.Amount=(doc.Amount==null ? 0 : doc.Amount)+item.Value;
			if(doc.Items==null)
				doc.Items=new ArrayList<Item>();
			doc.Items.add(item);
			result=true;
		} catch (Exception ex) {
			LOG.error(ex);
		}
		return result;
	}
	
	public static String RunCommand(String command) {
		String result="";
		int rc=0;
		try {
			ArrayList<ArrayList<String>> cmds=new ArrayList<>();
			LOG.info("LCOM Request="+command);
			// Commands are separated by ';' and parameters by '~'; "\;" and "\~" keep a literal
			// semicolon or tilde by passing through a null-character placeholder. For example,
			// "RECEIPT;ITEM~Bread~100~2~db~200;PAY~1~200" yields three commands, the second with
			// six parameters.
			for(String cmdstr : command.replace("\\;","\0").split("[;]")) {
				ArrayList<String> params=new ArrayList<>();
				for(String prm : cmdstr.replace("\0",";").replace("\\~","\0").split("[~]"))
					params.add(prm.replace("\0","~"));
				cmds.add(params);
			}
			Document doc = null;
			DocumentAnswer docansw = null;
			int cmdidx=0;
			// The loop stops at the first non-zero code, or once CLOSEFISCALDAY has produced an
			// answer, so commands after a close are not run.
			while(cmdidx < cmds.size() && rc==0 && docansw==null) {
				switch (cmds.get(cmdidx).get(0).toUpperCase()) {
				case "GETSTATUS":
					CHDUStatus status=adeledrv.drv.GetStatus();
					if(status.Online)
						result=String.format("%s;%s;%s;%s", status.OpenedDay ? "Opened" : "Closed",Boolean.toString(status.Blocked),Boolean.toString(status.PrinterReady),Boolean.toString((status.Document>0)));
					else
						rc=-1;
					break;
				case "DAYOPEN":doc=new Document();doc.ReceiptType=DocumentType.DayOpening;break;
				case "RECEIPT":doc=new Document();doc.ReceiptType=DocumentType.Receipt;break;
				// ITEM and PAY both add to the current document, so one of the document-starting
				// commands must come first, or the code becomes 6.
				case "ITEM":if(!AddItem(doc, cmds.get(cmdidx))) rc=6;break;
				case "PAY":if(!AddPayment(doc, cmds.get(cmdidx))) rc=6;break;
				case "PAYIN":doc=new Document();doc.ReceiptType=DocumentType.PayIn;doc.Reason="01";break;
				case "PAYOUT":doc=new Document();doc.ReceiptType=DocumentType.PayOut;doc.Reason="31";break;
				// A document built before the close is printed first, and the day is closed only
				// when that print is accepted.
				case "CLOSEFISCALDAY":if(doc!=null) {docansw=adeledrv.drv.PrintDocu(doc);doc=null;}
					if(docansw==null || docansw.Error.AdeleErrorType==ErrorType.errOK) docansw=adeledrv.drv.CloseFiscalDay();break;
				case "PING":break;
				// Blocks the calling thread for the given number of seconds; a non-numeric
				// argument ends the whole run through the outer catch.
				case "SLEEP":TimeUnit.SECONDS.sleep(Integer.parseInt(cmds.get(cmdidx).get(1)));break;
				// Sends the raw parameter to the fiscal unit and takes its answer text as the
				// result.
				case "HCC":result=adeledrv.drv.SendFiscalCommand(cmds.get(cmdidx).get(1)).getAnswer();break;
				default: rc=255;break;
				}
				// Leaving the loop without advancing keeps cmdidx on the failing command, so the
				// answer names that command.
				if(rc!=0) break;
				cmdidx++;
			}
			if(rc==0 && (doc!=null || docansw != null)) {
				// Only the last built document is printed, once, after all commands have run, or
				// by CLOSEFISCALDAY before the close.
				if(doc!=null) docansw=adeledrv.drv.PrintDocu(doc);
				switch (docansw.Error.AdeleErrorType) {
				// An accepted document whose printing has not finished gives code 3.
				case errOK:rc=docansw.PrintingFinished ? 0 : 3;break;
				case errChduBlocked:rc=1;break;
				case errChduOffline:rc=2;break;
				case errEkasaOpenedDayRequired:rc=4;break;
				case errEkasaDayCloseRequired:rc=5;break;
				// Any other error gives code 6, and the error type's name becomes the result text.
				default:rc=6;result=docansw.Error.AdeleErrorType.name();break;
				}
			}
			// Splitting an empty command still gives one empty entry, so the isEmpty check is what
			// catches empty input. A code of -1 is formatted as "-01", for example
			// "RC;-01;GETSTATUS;".
			if(cmds.size()>0 && !command.isEmpty())
				result=String.format("RC;%03d;%s;%s",rc,cmds.get(cmdidx < cmds.size() ? cmdidx : 0).get(0),result);
			else
				result=String.format("RC;-3;<empty command>");
		} catch (Exception e) {
			LOG.error(e);
			// Any exception thrown outside the helpers, such as a bad SLEEP argument, replaces the
			// whole answer with "RC;-2".
			result=String.format("RC;-2");
		}
		LOG.info("LCOM Answer="+result);
		return result;	
	}
	
}
