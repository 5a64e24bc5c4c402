/*
 * Walks the answers of a batch print job and turns each successful answer with a known command
 * into a document number string, tracking the receipt counter, whether a closing or RV answer
 * appeared, and the last return code. It reads the day number and fiscal id from the static
 * AdeleRegisters.registers, so that instance must already be constructed. Answers are handled in
 * list order and each match overwrites the document number, so the last recognised answer wins.
 * All results are fixed in the constructor and read back through the getters.
 */
package hu.evdalin.adelehu.aee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdeleBatchResult {
	
	private static final Logger LOG = LogManager.getLogger(AdeleBatchResult.class);

	/**
	 * Commands that start with B count as beginning tags; every other listed command, including Z,
	 * VS and RV, counts as a closing tag.
	 */
	static List<String> list = Arrays.asList("BFR", "EFR", "BFI", "EFI",
			"BCIN", "ECIN", "BCOUT", "ECOUT", "BVR", "EVR", "BRF", "ERF",
			"BFCR", "BDO", "EDO", "BHCR", "EFCR", "BVFCR", "EVFCR", "EHCR",
			"BVHCR", "EVHCR", "BCL", "ECL", "Z", "BS", "VS", "BFSN", "EFSN","RV");

	private String DocumentNumber = "";

	boolean closingtag = false;

	/**
	 * Only changed through setPbcFailed; the constructor leaves it false.
	 */
	private boolean PbcFailed = false;

	/**
	 * Holds the return code of the last answer in the list, successful or not; it stays 0 for a
	 * null or empty list.
	 */
	private int LastFiscalError = 0;
	public ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> retval;
	boolean RvFound = false;
	int receiptcounter=0;
	public AdeleBatchResult(ArrayList<hu.evdalin.adelehu.aee.connection.AdeleAnswer> result, Integer contractor) {
		super();
		retval=result;
		PbcFailed=false;
		LOG.debug("AdeleBatchResult creation");
       // A null list leaves the defaults: an empty document number, counter 0 and both flags
       // false.
       if (result==null)
       {
    	   LOG.debug("No closing tag in batch printing.");
    	   return;
       }
       // Adds a contractor prefix only in dual-contractor mode and only for contractor 1 or 2,
       // e.g. contractor 2 gives "B/" and "NY/B/F1/0007/00012"; otherwise the prefix is empty.
       String contstr = ((adeledrv.drv.isDualContractor()) && (contractor!=null) && ((contractor==1) || (contractor==2)))?
    		   String.format("%c/",contractor==1?'A':'B') : "";
		for (hu.evdalin.adelehu.aee.connection.AdeleAnswer adeleAnswer : result) {
			LastFiscalError = adeleAnswer.getReturnCode();
			// Failed answers still update LastFiscalError above, but they never change the
			// document number or the counter.
			if ((adeleAnswer.getReturnCode() == 0)&&(list.contains(adeleAnswer.getCommand()))) {
			if (!adeleAnswer.getCommand().startsWith("B"))
			{
				LOG.debug("Closing tag found in batch printing.");
				closingtag=true;
			}
			else
			{LOG.debug("Begining tag found in batch printing.");
			}
			// When it stays true, field 2 is parsed as the receipt counter after the switch; cases
			// that take the counter elsewhere, or have none, clear it.
			boolean counterfound=true;
				switch (adeleAnswer.getCommand()) {
				case "BFR":
				case "EFR":
					setDocumentNumber(String.format("NY/%s%s/%s/%s",contstr, AdeleRegisters.registers.getFiscalId(),
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					break;
				case "BFI":
				case "EFI":
					// Positional arguments build two numbers joined by '#' that share prefix,
					// fiscal id and day, the first from field 2 and the second from field 3, e.g.
					// day 7 with fields 12 and 34 gives "SZ/F1/0007/00012#SZ/F1/0007/00034".
					setDocumentNumber(String.format("SZ/%s%s/%04d/%05d#SZ/%1$s%2$s/%3$04d/%5$05d",
							contstr, AdeleRegisters.registers.getFiscalId(),AdeleRegisters.registers.getDayNumber(), Integer.parseInt(adeleAnswer.getFields()[2]),
							Integer.parseInt(adeleAnswer.getFields()[3])));
					// The counter comes from field 3 here, so the field-2 parse below is switched
					// off.
					receiptcounter = Integer.parseInt(adeleAnswer.getFields()[3]);
					counterfound=false;
					break;
				case "BCIN":
				case "ECIN":
					// Cash in and out numbers carry no fiscal id, so the prefix sits right before
					// the day, as in "M/A/0007/00012".
					setDocumentNumber(String.format("M/%s%s/%s",contstr, 
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()),4),
							Util.padLeftZeros(adeleAnswer.getFields()[2], 5)));
					break;
				case "BCOUT":
				case "ECOUT":
					setDocumentNumber(String.format("M/%s%s/%s",contstr, 
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()),4),
							Util.padLeftZeros(adeleAnswer.getFields()[2], 5)));
					break;
				case "BVR":
				case "EVR":
					setDocumentNumber(String.format("S/%s%s/%s/%s",contstr,AdeleRegisters.registers.getFiscalId(), 
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()),4),
							Util.padLeftZeros(adeleAnswer.getFields()[2], 5)));
					break;
				case "BRF":
					// The beginning answer takes both number and counter from field 3, while ERF
					// below uses field 2 for both.
					setDocumentNumber(String.format("V/%s%s/%s/%s",contstr, AdeleRegisters.registers.getFiscalId(),
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[3],5)));
					receiptcounter = Integer.parseInt(adeleAnswer.getFields()[3]);
					counterfound=false;
					break;
				case "ERF":
					setDocumentNumber(String.format("V/%s%s/%s/%s",contstr, AdeleRegisters.registers.getFiscalId(),
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					break;
				case "BFCR":
				case "EFCR":
					setDocumentNumber(String.format("UK/%s%s/%s/%s",contstr, AdeleRegisters.registers.getFiscalId(),
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					break;
				case "BVFCR":
				case "EVFCR":
					setDocumentNumber(String.format("UK/%s%s/%s/%s",contstr, AdeleRegisters.registers.getFiscalId(),
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					break;
				case "BHCR":
				case "EHCR":
					setDocumentNumber(String.format("EK/%s%s/%s/%s",contstr, AdeleRegisters.registers.getFiscalId(),
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					break;
				case "BVHCR":
				case "EVHCR":
					setDocumentNumber(String.format("EK/%s%s/%s/%s",contstr, AdeleRegisters.registers.getFiscalId(),
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					break;
				case "BDO":
				case "EDO":
					// This number is built from the day number alone, and the counter is left
					// unchanged.
					setDocumentNumber(String.format("NNY/%04d",AdeleRegisters.registers.getDayNumber()));
					counterfound=false;
					break;
				case "BCL":
				case "ECL":
					setDocumentNumber(String.format("PJ/%s/%s",
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					break;
				case "Z":
					// Z keeps counterfound set, so its field 2 still updates the counter.
					setDocumentNumber(String.format("Z/%04d",AdeleRegisters.registers.getDayNumber()));
					break;
				case "BS":
				case "VS":
					setDocumentNumber(String.format("NA/%s%04d/%05d",contstr, AdeleRegisters.registers.getDayNumber(),
							Integer.parseInt(adeleAnswer.getFields()[2])));
					break;
				case "BFSN":
				case "EFSN":
					setDocumentNumber(String.format("F/%s/%s",
							Util.padLeftZeros(String.valueOf(AdeleRegisters.registers.getDayNumber()), 4),
							Util.padLeftZeros(adeleAnswer.getFields()[2],5)));
					counterfound=false;
					break;
				case "RV":
					// Only sets the flag and leaves the document number as it was.
					RvFound=true;
					counterfound=false;					
					break;
					default:
						counterfound=false;					
					break;
				}
				// A missing or non-numeric field 2 is logged, and the previous counter value is
				// kept.
				if (counterfound)
				try {
					receiptcounter = Integer.parseInt(adeleAnswer.getFields()[2]);
				}
				catch (Exception e)
				{
					LOG.error("Failed to parse receiptcounter", e);
				}
			}
		}
     LOG.debug("Document number: "+this.getDocumentNumber());	
     if (!closingtag)
    	 LOG.debug("No closing tag in batch printing.");
	}

	public String getDocumentNumber() {
		return DocumentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		DocumentNumber = documentNumber;
	}

	public boolean isPbcFailed() {
		return PbcFailed;
	}

	public void setPbcFailed(final boolean PbcFailed) {
		this.PbcFailed = PbcFailed;
	}

	public int getLastFiscalError() {
		return LastFiscalError;
	}

	public boolean isRvFound() {
		return RvFound;
	}

	public int getReceiptcounter() {
		return receiptcounter;
	}
	
	
}
