/*
 * Parses a device reply of semicolon-separated fields whose first field is "RC=<number>". It keeps
 * the whole text, the split fields and the numeric return code. A static map, read from
 * config/fiscalcodes.ini on first lookup, turns return codes into descriptions. The constructor
 * uses these descriptions when it logs each reply, unless the driver suppresses logging. The
 * integer and double field accessors fall back to a caller-given default when the index is missing
 * or the text does not parse.
 */
package hu.evdalin.adelehu.aee.connection;

import hu.evdalin.adelehu.aee.adeledrv;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdeleAnswer {
    private static final Logger LOG = LogManager.getLogger(AdeleAnswer.class);
    /**
     * Null until the first lookup, then non-null even if reading the file failed, so the file is
     * read at most once and an unreadable file leaves the map empty.
     */
    private static Map<Integer, String> fiscalcodes = null;

    private int _returnCode;
    private String _answer;
    private String[] _fields;

    public static String getAdeleErrorDesscription(int fiscalcode) {
        if (fiscalcodes == null) {
            fiscalcodes = new HashMap<>();
            try {
                LOG.info("Loading fiscal return codes from file config/fiscalcodes.ini");
                List<String> lines = Files.readAllLines(Paths.get("config/fiscalcodes.ini"));
                lines.forEach((String line) -> {
                    // Only lines that split into exactly two parts are used, so "12=Paper out"
                    // maps 12 to "Paper out" with the key trimmed but the text kept as is; a
                    // description containing '=' makes more parts and is skipped.
                    String[] parts = line.split("=");
                    if (parts.length == 2)
                        try {
                            fiscalcodes.put(Integer.parseInt(parts[0].trim()), parts[1]);
                        } catch (NumberFormatException e) {
                            LOG.error("Failed to load line " + line, e);
                        }

                });
                LOG.info("Fiscal return codes finished");
            } catch (Exception e) {
                LOG.error("Failed to read config/fiscalcodes.ini");
            }
        }
        // Unknown codes give an empty string rather than null.
        String description = "";

        if (fiscalcodes != null) {
            description = fiscalcodes.get(fiscalcode);
            if (description == null) description = "";
        }
        return description;
    }

    public int getReturnCode() {
        return _returnCode;
    }

    public String getAnswer() {
        return _answer;
    }

    public String[] getFields() {
        return _fields;
    }

    public String getCommand() {
        // Index 1 is the field after the return code, e.g. "?PS" in "RC=0;?PS;5"; a reply with one
        // field throws ArrayIndexOutOfBoundsException here.
        return getFields()[1];
    }

    public Integer getFieldInteger(Integer Index, Integer DefaultValue) {
        int retval = DefaultValue;
        try {
            // A missing index or non-numeric text is caught, and the default passed in is
            // returned.
            retval = Integer.parseInt(getFields()[Index]);
        } catch (Exception ignored) {
        }
        return retval;
    }

    public double getFieldDouble(Integer Index, double DefaultValue) {
        double retval = DefaultValue;
        try {
            retval = Double.parseDouble(getFields()[Index]);
        } catch (Exception ignored) {
        }
        return retval;
    }

    public AdeleAnswer(String Answer) {
        // A null or literal "NULL" reply becomes return code -500, so the parsing below still
        // finds an RC field.
        if (Answer == null || Answer.compareToIgnoreCase("NULL") == 0)
            Answer = "RC=-500;";
        String[] answer = Answer.split(";", 0);
        // The first field must be "RC=" followed by an integer, otherwise parseInt throws out of
        // the constructor; "RC=0;?PS;5" gives 0.
        _returnCode = Integer.parseInt(answer[0].replace("RC=", ""));
        _answer = Answer;
        _fields = Answer.split(";", 0);
        // The debug line adds the code's description and, for a successful "?PS" reply with a
        // third field, the printer detailed-status text for that field.
        if (!adeledrv.drv.isLog_supressed())
            LOG.debug(String.format("FCU answer: %s (%s%s)", _answer, getAdeleErrorDesscription(_returnCode),
                    (_returnCode == 0) && (answer.length > 2) && (answer[1].equalsIgnoreCase("?PS")) && (adeledrv.drv.getPrinterdetailedstatus() != null) ? String.format(" - %s", adeledrv.drv.getPrinterdetailedstatus().getAsString(answer[2])) : ""));
    }

}
