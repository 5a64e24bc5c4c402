package hu.evdalin.adelehu.aee;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SQLRms;
import hu.evdalin.adelehu.eft.EFTCommunicationService;
import hu.evdalin.adelehu.rms.RMSClient;
import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

@Component
@Configuration
@PropertySources(
        {
                @PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true)
                ,@PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true)
                ,@PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true)
                ,@PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true)
                ,@PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true)
        }
)
public class adeledrv implements Runnable
{
	RMSClient rmsclient;
	
	public static adeledrv drv = null;
	private static final Logger LOG = LogManager.getLogger(adeledrv.class);
	
	public SQL sql;
	
	private Date lastdocfinished = new Date(0);

	static int CustomerDisplayType = 1;
	static String PrinterType = "1";
	String RTMO = "30";
	String TMO = "-1";
	
	public static boolean DeveloperVersionNoChdu = false;
	
	private String ldocnum = "";
	
	boolean ejop_available = true;
	private boolean popt_set = false;

	private static final List<String> bizEndCmds = Arrays.asList(cbizends);
	
	@Value("${FooterBarcode.Width:1}")
	private int FooterBarcode_Width;
	@Value("${FooterBarcode.Height:60}")
	private int FooterBarcode_Height;
	@Value("${FooterBarcode.HRIPos:1}")
	private int FooterBarcode_HRIPos;
	@Value("${FooterBarcode.Align:1}")
	private int FooterBarcode_Align;
	@Value("${FooterQR.Enabled:false}")
	private boolean FooterQR_Enabled;
	@Value("${FooterQR.Model:49}")
	private int FooterQR_Model;
	@Value("${FooterQR.Size:5}")
	private int FooterQR_Size;
	@Value("${FooterQR.CorrectionLevel:48}")
	private int FooterQR_CorrectionLevel;
	@Value("${FooterPdf417.Enabled:false}")
	private boolean FooterPdf417_Enabled;
	@Value("${FooterPdf417.Columns:0}")
	private int FooterPdf417_Columns;
	@Value("${FooterPdf417.Rows:0}")
	private int FooterPdf417_Rows;
	@Value("${FooterPdf417.ModuleWidth:3}")
	private int FooterPdf417_ModuleWidth;
	@Value("${FooterPdf417.RowHeight:4}")
	private int FooterPdf417_RowHeight;
	@Value("${FooterPdf417.CorrectionLevel:50}")
	private int FooterPdf417_CorrectionLevel;
	@Value("${FooterPdf417.Options:0}")
	private int FooterPdf417_Options;
	@Value("${DrawerOpenDelay:50}")
	private int DrawerOpenDelay;
	
	private final ObjectProvider<EFTCommunicationService> eftCommunicationServiceProvider;
	
	// a line holding a ${MIDMACRO_NAME(params)} macro somewhere in its middle
	static final Pattern ptnMidMacro = Pattern.compile("(.*)\\$\\{MIDMACRO_([A-Z_]+)\\((.+)\\)\\}(.*)", Pattern.DOTALL);
	// a barcode print command whose data holds a ${...} macro
	private static final Pattern ptnMacroInBarcodeData = Pattern.compile("(PBC;\\d;.*)(\\$\\{.*\\})(.+)", Pattern.DOTALL);
	
	public enum DrawerOpenPosition
	{
		BEFORE,
		AFTER,
		NOWHERE
	}
	
	// Per-document print state. An ejoffs_end of -1 marks a document that got a 111 answer.
	private class QueueData
	{
		ArrayList<String> data;
		int dbid;
		String printingid;
		String documentid; 
		String doctype;
		boolean queued;
		int fiscalday;
		int ejoffs_start,ejoffs_end;
		int value_mult;
		
		double rt;
		double[] afa;
		
		Date opened,closed;
		boolean addtorms;
		int contractor;
		
		// open cashier drawer
		DrawerOpenPosition draweropen;
		
		QueueData()
		{
			draweropen = DrawerOpenPosition.NOWHERE;
			printingid = "";
			documentid = "";
			doctype = "";
			queued = false;
			fiscalday = 0;
			ejoffs_start = 0;
			ejoffs_end = 0;
			value_mult = 1;			
			rt = 0;
			afa = new double[]{0,0,0,0,0};
			addtorms = false;
			contractor = 0;
		}
	}
	
	private AdeleBatchResult PrintProc(QueueData queuedata)
	{
		// Developer mode returns an empty result without touching the printer.
		if (DeveloperVersionNoChdu)
			return new AdeleBatchResult(null,null);

		if (!checkPrintPrereq2(true))
			return null;
		
		AdeleBatchResult abr = null;
		
		boolean CheckDrawerOpen = false;
		int setvalues = 0;
		
		// A QueueData left at -1 by a 111 answer skips printing here. It resets the end offset to
		// 0 and only handles an AFTER drawer opening.
		if (queuedata.ejoffs_end != -1)
		{
			if (ejop_available)
			{				
				if (queuedata.doctype == DocumentType.DayOpening.name())
				{
					queuedata.ejoffs_start = 0;

					if (eftCommunicationServiceProvider != null) {
						EFTCommunicationService eftCommunicationService = eftCommunicationServiceProvider.getIfAvailable();
						if (eftCommunicationService != null && eftCommunicationService.isSimplified()) {
							eftCommunicationService.CashierLogin(null);
						}
					}
				}
				else
				{
					// The start offset is the EJ size before printing, and a day opening starts at
					// 0. A -1 disables EJ queries for the rest of this instance's life.
					queuedata.ejoffs_start = GetEJFileSize(AdeleRegisters.registers.getDayNumber());
					if (queuedata.ejoffs_start == -1)
					{
						LOG.debug("failed to get ej start offset, ej offset query suspended");
						ejop_available = false;						
					}
				}
			}
			// Offsets are stored before printing so they are kept even if printing aborts.
			sql.setDocumentEjOffset(queuedata.dbid, queuedata.ejoffs_start, queuedata.ejoffs_end, queuedata.fiscalday);
			
			ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> answers = new ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer>();

			int retcode = 0;

			// Clearing draweropen after opening keeps the AFTER check from opening the drawer a
			// second time.
			if (queuedata.draweropen != null && queuedata.draweropen == DrawerOpenPosition.BEFORE)
			{
				SendFiscalCommand("DRW");
				queuedata.draweropen = null;
				if (DrawerOpenDelay > 0)
					try {
						TimeUnit.MILLISECONDS.sleep(DrawerOpenDelay);
					} catch (InterruptedException ex)
					{}

			}
			
			for(String item : queuedata.data)
			{
				if (item.startsWith("--doctype--"))
				{
					continue;
				}

            // The document number is printed as QR and text before the EFR/EFI line itself. It
            // uses the counter from the preceding BFR/BFI answer: fiscal id X, day 12 and counter
            // 37 give NY/X/0012/00037, or SZ/ for EFI.
            if ( drv.printqrdocid) {
                if (item.startsWith("EFR")) {
                    ldocnum = String.format("NY/%s/%s/%s",
                            AdeleRegisters.registers.getFiscalId(),
                            Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
                            Util.padLeftZeros(ldocnum, 5));
                    SendFiscalCommand("PQC;49;5;48;" + ldocnum); // QR code with the document number
                    SendFiscalCommand("PN;" + ldocnum + ";10");
                }
                if (item.startsWith("EFI")) {
                    ldocnum = String.format("SZ/%s/%s/%s",
                            AdeleRegisters.registers.getFiscalId(),
                            Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
                            Util.padLeftZeros(ldocnum, 5));
                    SendFiscalCommand("PQC;49;5;48;" + ldocnum); // QR code with the document number
                    SendFiscalCommand("PN;" + ldocnum + ";10");
                }
            }
				
				Matcher matcher = ptnMidMacro.matcher(item);
				
				if (!matcher.matches())
				{
					
					// Each pass replaces the last ${...} in the line, because the first group is
					// greedy, so several macros resolve right to left. A macro needs at least one
					// character after it, or the line is sent unchanged. Unknown macros are
					// removed.
					while( (matcher = ptnMacroInBarcodeData.matcher(item)).matches() )
					{
						if (matcher.group(2).equals("${FIDAY}"))
						{
							item = String.format("%s%04d%s",matcher.group(1),AdeleRegisters.registers.getDayNumber(),matcher.group(3));
						}
						else if (matcher.group(2).equals("${DOCNUM}"))
						{
							// The counter is read from the answers collected so far in this batch,
							// so it reflects only commands already sent.
							AdeleBatchResult adeleBatchResult = new AdeleBatchResult(answers, queuedata.contractor);
							item = String.format("%s%05d%s", matcher.group(1), adeleBatchResult.getReceiptcounter(), matcher.group(3));
						}
						else
						{
							item = matcher.group(1)+matcher.group(3);
						}
					}
				}
				else
				{
					String macro_output = "";
				
					final String[] macroparams = matcher.group(3)!=null ? matcher.group(3).split("\\|") : null;
					if( matcher.group(3)!=null )
					{
						if( matcher.group(2).equals("GENERATE_LIDLFOOTERBARCODE") )
						{
							if( macroparams!=null && macroparams.length==4 )
							{				
								final String ap = AdeleRegisters.registers.getFiscalId();
								AdeleBatchResult ab = new AdeleBatchResult(answers, queuedata.contractor);

								if( ap!=null ) 
								{
									try
									{
										// The data is "5", the four parameters, the 4-digit day, 1
										// for Invoice or 2 otherwise, then 3/2/1 for a fiscal id
										// starting with A/Z/other, the rest of the id and the
										// 5-digit receipt counter. Params 11|22|33|44, day 7,
										// Receipt, id A123 and counter 42 give
										// 51122334400072312300042.
										String barcodedata = String.format("5%s%s%s%s%04d%s%s%s%05d",
												macroparams[0],macroparams[1],macroparams[2],macroparams[3],
												AdeleRegisters.registers.getDayNumber(),
												queuedata.doctype.compareToIgnoreCase("Invoice")==0 ? "1" : "2",
											    ap.charAt(0) == 'A' ? "3" : ap.charAt(0) == 'Z' ? "2" : "1",
														ap.substring(1),ab.getReceiptcounter());
										String b62str = ConvertToBase62(barcodedata);
										// PDF417 takes precedence over QR, and QR over the linear
										// barcode of type 7.
										if ( FooterPdf417_Enabled )
										{
											macro_output = String.format("PDF417=%d;%d;%d;%d;%d;%d;%s",
											FooterPdf417_Columns,
											FooterPdf417_Rows,
											FooterPdf417_ModuleWidth,
											FooterPdf417_RowHeight,
											FooterPdf417_CorrectionLevel,
											FooterPdf417_Options,
											b62str );										
										}
										else
										{
											if ( FooterQR_Enabled )
										 	{
												macro_output = String.format("PQC;%d;%d;%d;%s",
												FooterQR_Model,
												FooterQR_Size,
												FooterQR_CorrectionLevel,
												b62str );
											} else
											{
												macro_output = String.format("PBC;7;%s;%d;%d;%d;0;%d",
														b62str,
														FooterBarcode_Width,
														FooterBarcode_Height,
														FooterBarcode_HRIPos,
														FooterBarcode_Align);
										    }
										}
										LOG.info("Footer bc data: " + barcodedata);
										LOG.info("Footer bc b62 : " + b62str);
									}
									catch(Exception e) { LOG.error("Failed to format footerbarcode",e); }
								}							
							} 
							else
							{
								LOG.error("Parameter error in macro explanation");
							}							
						} 
						else if( matcher.group(2).equals("PAPERCUT_ENABLE") )
						{
							PaperCutEnable(macroparams==null || macroparams[0].equalsIgnoreCase("true"));
						}
					}
					// An empty output drops the whole line with its surrounding text.
					// PAPERCUT_ENABLE never produces output, and a footer barcode with wrong
					// parameters or a formatting failure prints nothing.
					if (macro_output.isEmpty())
						continue;
					
					item = String.format("%s%s%s",matcher.group(1),macro_output,matcher.group(4));
				}
				
				hu.evdalin.adelehu.aee.connection.AdeleAnswer answer = SendFiscalCommand(item);
				
				answers.add(answer);

				if (answer.getReturnCode() == 0 && answer.getCommand().equals("BFR")) // grabbing receipt counter number from result to build qr code later
					ldocnum = answer.getFields()[2];
				if (answer.getReturnCode() == 0 && answer.getCommand().equals("BFI")) // grabbing receipt counter number for invoice
					ldocnum = answer.getFields()[2];
				
				// Paper cut is switched back on at the first line that exactly matches a
				// business-end command after it was disabled.
				if (popt_set && bizEndCmds.contains(item))
				{
					popt_set = false;
					PaperCutEnable(true);
				}
				
				// 111 counts as success. Codes 61, 63, 78, 44, -1 and -2 abort with null, without
				// voiding the document or marking it finished.
				if ((retcode = answer.getReturnCode()) != 0 && retcode != 111 )
				{
					if (retcode == 61 || retcode == 63 || retcode == 78 || retcode == 44 || retcode == -1
							|| retcode == -2)
					{
						LOG.error("Fiscal printer error! " + answer.getAnswer());
						return null;						
					}
					
					// A failed barcode or QR line is ignored so the document still completes. Any
					// other failure voids it, marks it finished with the error flag and drops
					// Temp-Currency.
					if (item.startsWith("PBC;") || item.startsWith("PQC;"))
						continue;
					
					abr = new AdeleBatchResult(answers,queuedata.contractor);
					abr.setPbcFailed(true);
					
					SendFiscalCommand("RV");
					sql.setDocumentFinished(queuedata.dbid, abr!=null ? abr.getDocumentNumber() : queuedata.documentid, null, true);										
					queuedata.ejoffs_end = -1;
					sql.delDictionaryName("Temp-Currency",true);
					
					return abr;
				} 
				else if (retcode == 111)
				{
					// -1 skips the EJ end-offset query and the day-close and day-open steps below,
					// and it is stored as the end offset.
					queuedata.ejoffs_end = -1;
					queuedata.documentid = new AdeleBatchResult(answers,queuedata.contractor).getDocumentNumber();
					LOG.debug("RC111 started");
				} 
				else if (item.startsWith("RT;"))
				{
					// The total uses a decimal comma, so "RT;12,50" stores 12.5. It arms the
					// ?GD;103 read, whose fields 2 to 6 fill the five afa slots. Values are scaled
					// by value_mult and stored only after both steps.
					queuedata.rt = Double.parseDouble(item.substring(3).replace(",", "."));
					setvalues = 1;
				}
				else if (setvalues == 1 && item.startsWith("?GD;103") && answer.getFields().length == 7 && !isDualContractor())
				{
					for(int i = 0; i < queuedata.afa.length; i++)
						queuedata.afa[i] = Double.parseDouble(answer.getFields()[i+2].replace(",", "."));
					setvalues = 2;
				}
				
			}
			abr = new AdeleBatchResult(answers, queuedata.contractor);
			CheckDrawerOpen = true;
		}
		else
		{
			queuedata.ejoffs_end = 0;
			LOG.debug("RC111 finished");
			CheckDrawerOpen = true;
		}

		if (CheckDrawerOpen)
		{
			if (queuedata.draweropen != null && queuedata.draweropen == DrawerOpenPosition.AFTER)
			{
				if (DrawerOpenDelay > 0)
					try {
						TimeUnit.MILLISECONDS.sleep(DrawerOpenDelay);
					} catch (InterruptedException ex)
					{

					}
				SendFiscalCommand("DRW");
				queuedata.draweropen = null;
			}
		}

		if (queuedata.ejoffs_end != -1)
		{
			// Short pause before the EJ size is queried after a day opening.
			if (queuedata.doctype == DocumentType.DayOpening.name())
			{
				try {
					TimeUnit.MILLISECONDS.sleep(50);
				} catch (InterruptedException ex)
				{

				}
			}

			if (ejop_available)
			{
				queuedata.ejoffs_end = GetEJFileSize(AdeleRegisters.registers.getDayNumber());
				if (queuedata.ejoffs_end == -1)
				{
					LOG.debug("failed to get ej end offset, ej offset query suspended");
					queuedata.ejoffs_start = 0;						
					queuedata.ejoffs_end = 0;
					ejop_available = false;
				}
			}
		}
		
		if (queuedata.ejoffs_end != -1) {
			if (queuedata.doctype == "CloseFiscalDay") {
				setMaintenance(true);
			} else if (queuedata.doctype == "DayOpening") {
				// The new day number is field 2 of the device's ?GD;7 answer plus one.
				AdeleRegisters.registers.setDayNumber(1 + Integer.parseInt(drv.SendFiscalCommand("?GD;7").getFields()[2]));
			}
		}

		if (setvalues == 2)
		{
			queuedata.rt *= queuedata.value_mult;
			for(int i = 0; i < queuedata.afa.length; i++)
				queuedata.afa[i] *= queuedata.value_mult;
			sql.setDocumentValues(queuedata.dbid, queuedata.rt, queuedata.afa);
		}
			
		String documentid = null;
		
		sql.setDocumentEjOffset(queuedata.dbid, queuedata.ejoffs_start, queuedata.ejoffs_end, queuedata.fiscalday = AdeleRegisters.registers.getDayNumber());
		// lastdocfinished is updated only when the RMS client has a subject day base.
		sql.setDocumentFinished(queuedata.dbid, documentid = (abr!=null ? abr.getDocumentNumber() : queuedata.documentid), rmsclient.getSubjectday_base() == null ? null : (lastdocfinished = rmsclient.ChangeDate(new Date(), 5)), false);
		// The temporary currency entry is promoted only on success; the void path deletes it
		// instead.
		sql.replaceDictionaryName("Temp-Currency", "Currency");
		
		// && binds tighter than ||. CloseFiscalDay always goes to RMS, and the other listed types
		// only when opened, closed and addtorms are all set.
		if (
				(queuedata.doctype == "Receipt" || queuedata.doctype == "Invoice" || queuedata.doctype == "WoltOrder" || queuedata.doctype == "Refund" || queuedata.doctype == "Void")
				&& 
					(queuedata.opened != null && queuedata.closed != null && queuedata.addtorms) 
			|| 
				(queuedata.doctype == "CloseFiscalDay")
				)
		{
			SQLRms.RmsType rmstype = SQLRms.RmsType.rmstNormal;
			
			if (queuedata.doctype == "Refund")
				rmstype = SQLRms.RmsType.rmstModifier;
			else if (queuedata.doctype == "Void")
				rmstype = SQLRms.RmsType.rmstVoid;
			else if (queuedata.doctype == "CloseFiscalDay")
				rmstype = SQLRms.RmsType.rmstClosure;
			
			rmsclient.addDocument(queuedata.dbid,documentid,rmstype);
		}
				
		return abr;
	}
	
	// Reprints a receipt. It returns false on a non-receipt doctype line or a printer error, and
	// answers then holds the replies received so far.
	private boolean PrintProc_Copy(ArrayList<String> Data, ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> answers) throws fiscalException
	{
		checkPrintPrereq();
		
		answers.clear();
		for(String item : Data)
		{
			if (item.startsWith("--doctype") && !item.startsWith("--doctype--receipt"))
			{
				LOG.error("Invalid document type!");
				return false; // only receipts can be copied
			}
			// RRPN; and RRPQC; lines are left out of the copy, and RRRPN; is replaced by a fixed
			// copy header.
			if (item.startsWith("RRPN;")||item.startsWith("RRPQC;")||item.startsWith("--doctype"))
			{
				continue;
			}
			if (item.startsWith("RRRPN;"))
			{
				SendFiscalCommand("PN;POKLADNI\u00c8N\u00dd DOKLAD K\u00d3PIA;11");
				continue;
			}
			hu.evdalin.adelehu.aee.connection.AdeleAnswer answer;
			answers.add(answer = SendFiscalCommand(item));
			if (answer.getReturnCode() != 0 && answer.getReturnCode() != 111)
			{
				LOG.error("Fiscal printer error! " + answer.getAnswer());
				return false;						
			}			
		}
		
		return true;
	}
	
	// Brings the printer to a known state: it voids an open document, then sends D;1 and the
	// current date and time as dd.MM.yyyy;HH:mm:ss.
	public void checkPrintPrereq() throws fiscalException
	{
		if (GetStatus().Document != 0)
		{
			SendFiscalCommand("RV");
		}
		SendFiscalCommand("D;1");
		SendFiscalCommand("DT;"+new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss").format(new Date()));
		
		hu.evdalin.adelehu.aee.connection.AdeleAnswer LineDispType = SendFiscalCommand("?SD");
		// A missing field reads as -1 and so counts as a mismatch.
		if (LineDispType.getFieldInteger(2, -1) != CustomerDisplayType)
			SendFiscalCommand("SD;"+CustomerDisplayType);
		
		if(PrinterType.equals("22"))
		{
			SendFiscalCommand("RTMO;" + RTMO);
		}

		// "-1" disables sending TMO.
		if(!TMO.equals("-1"))
		{
		    SendFiscalCommand("TMO;" + TMO);
		}
	}

}
