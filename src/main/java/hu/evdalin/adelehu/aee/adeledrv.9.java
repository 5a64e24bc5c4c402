package hu.evdalin.adelehu.aee;
import hu.evdalin.adelehu.service.ErrorType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.stereotype.Component;

@Component
@Configuration
@PropertySources({
        @PropertySource(value = "file:./config/aeefwupd.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/chdu.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:./config/key.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Config.FilePath:./config/chdu.properties}", ignoreResourceNotFound = true),
        @PropertySource(value = "file:${Key.FilePath:./config/key.properties}", ignoreResourceNotFound = true)
})
public class adeledrv implements Runnable {

    /*
     ejq_phase: 0 - query the day to start from, 1 - open the ej file of the day, 2 - download the file segments
     in case of dual eer the types are: 0 - ej, 1 - p7b (contractor A), 2 - p7b (contractor B)
    */

    private static Thread drvthread = null;
    private static final Logger LOG = LogManager.getLogger(adeledrv.class);
    //simple run control
    boolean ReceiptRunning = false;
    boolean NeedRun = true;

    static String PrinterType="1";
    static int PrinterLineWidth=46;
    boolean EjectAfterRv=false;
    static boolean EkasaForce=false;
    /** Development mode without a CHDU: the print prerequisites are not checked */
    public static boolean DeveloperVersionNoChdu = false;
    // -1 means idle: no case handles it, so EJQuery does nothing until the phase is set to 0
    // again.
    int ejq_phase = 0;
    int ejq_type = 0;
    // Indexed by ejq_type. ejq_pastdaycheck holds the lowest day reached by the backward walk: 0
    // before it starts, -1 after it ends.
    int[] ejq_daynum = {0, 0, 0, 0};
    int[] ejq_pastdaycheck = {0, 0, 0, 0};
    // Bytes of the current file already saved locally; the next segment is requested from here.
    int ejq_offset = 0;
    long ejq_pausetime = 0L;
    File ejq_file;
    File ejq_osfile = null;
    // Kept open across calls. ejq_osfile names the file it appends to, and both are null when no
    // stream is open.
    FileOutputStream ejq_os = null;
    String[] ejq_downloadpath = {"", "", "", ""};
    boolean ejq_paused = false;
    boolean ejq_isSupportOrigFilenameRequest = true;
    boolean[] ejq_subdirs = {false, false, false};
    boolean ejq_avamdump_capablefw = true;
    Avam avam = null;
    boolean avam_dump_needed = false;
    boolean ejop_available = true;

    // Returns true when printing may start. With printer type 22, a printer error sends "RES;2"
    // and paper in the presenter is ejected when EjectAfterRv is set; both cases report not ready,
    // so the caller has to try again. The waits block the calling thread for up to 20 s, and an
    // interrupt only ends a wait early.
    public boolean checkPrintPrereq2(boolean Question) {
        if (DeveloperVersionNoChdu) return true;
        CHDUStatus d2 = GetStatus();
        if (d2 == null) {
            return false;
        }
        ErrorType e = d2.ReadyForPrint(Question);
        if (e == ErrorType.errChduOffline) {
            return false;
        }
        if (e != ErrorType.errOK) {
            if (e==ErrorType.errPrinterError && PrinterType.equals("22")){
                LOG.debug("printer error handling star");
                SendFiscalCommand("RES;2");
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException p) {
                    p.printStackTrace();
                }
                return false;
            }
            if (PrinterType.equals("22") && d2.PaperInPresenter){
                LOG.debug("Paper in presenter");
                if (EjectAfterRv) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException p) {
                        p.printStackTrace();
                    }
                    SendFiscalCommand("EJECT");
                }
                return false;
            }
            if (e==ErrorType.errPrinterError && PrinterType.equals("22")){
                LOG.debug("printer error handling star");
                SendFiscalCommand("RES;2");
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException p) {
                    p.printStackTrace();
                }
                return false;
            }
            // The status is read again. This time errChduOpened also counts as ready, and an open
            // document (Document not 0) is first sent "RV"; if that fails, the result is not
            // ready.
            CHDUStatus d3 = GetStatus();
            if (d3 == null) {
                return false;
            }
            ErrorType e2;
            LOG.error(e2 = d3.ReadyForPrint(Question));
            if (e2 != ErrorType.errOK && e2 != ErrorType.errChduOpened) {
                return false;
            }
            if (d2.Document != (byte)0) {
                if (SendFiscalCommand("RV").getReturnCode()!=0) return false;
                if (EjectAfterRv) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException p) {
                        p.printStackTrace();
                    }
                    SendFiscalCommand("EJECT");
                    try {
                        Thread.sleep(9000);
                    } catch (InterruptedException p) {
                        p.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    public synchronized void doStop() {
        NeedRun = false;
        try {
            drvthread.join();
           } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized boolean needRun() {
        return NeedRun;
    }

    public synchronized boolean isReceiptRunning() {
        return ReceiptRunning;
    }

    private synchronized void setReceiptRunning(boolean xreceiptrunning) {
        ReceiptRunning=xreceiptrunning;
    }

    public boolean EkasaForceEnabled(){
        return EkasaForce;
    }

    public int getPrinterLineWidth()
    {
        return PrinterLineWidth;
    }





    // Day 0 means the register's current day. With subdirectories, day 1234 goes to "<ej
    // path>/E012/" plus the fiscal id from its sixth character on and "1234.ej", so the id needs
    // at least five characters. Without subdirectories it goes to "<ej path>/<fiscal id>_1234.ej".
    // With no fiscal id the root path is returned.
    public Path getEJFilePath(int iDay) {
        if (AdeleRegisters.registers.getFiscalId()!=null) {
            if (iDay==0) iDay=AdeleRegisters.registers.getDayNumber();
            if (ejq_subdirs[0] == true) return Paths.get(String.format("%s/E%03d/%s%04d.ej", ejq_downloadpath[0], iDay/100, AdeleRegisters.registers.getFiscalId().substring(5), iDay));
            else return Paths.get(String.format("%s/%s_%04d.ej", ejq_downloadpath[0], AdeleRegisters.registers.getFiscalId(), iDay));
        }
        else return Paths.get("/");

    }

    private static File resolveInside(Path base, String name) {
        Path file = base.resolve(name);
        Path absBase = base.toAbsolutePath().normalize();
        Path absFile = file.toAbsolutePath().normalize();
        // Returns null when the name leads outside base after normalizing, or names base itself,
        // e.g. "../x.p7b" or "". The caller then falls back to the built file name.
        if (!absFile.startsWith(absBase) || absFile.equals(absBase)) return null;
        return file.toFile();
    }

    private void EJQueryDownloadLast() {
        ejq_phase = 0;
        ejq_pausetime = 0L;
        // Without an ej path the query starts with the p7b files (type 1).
        ejq_type = ejq_downloadpath[0].isEmpty() ? 1 : 0;
    }

    boolean ejq_p7bcheckhole;
    private boolean EJQSetAvamDump() {
        boolean e = false;
        // avam_dump_needed is cleared on switching, so each request switches at most once. Returns
        // whether it switched.
        if (avam != null && ejq_avamdump_capablefw && avam_dump_needed) {
            ejq_type = 2;
            ejq_phase = 0;
            avam_dump_needed = false;
            e = true;
        }
        return e;
    }

    /**
     * Indicates which day is to be checked
     */
    private void EJQDayToCheck() {
        // This is the backward walk for each type. When daynum differs from pastdaycheck, the walk
        // resumes at the lowest day already reached; otherwise it steps one day back. After a full
        // walk pastdaycheck is -1, so a later pass only refreshes the current day. For example,
        // daynum 15 with pastdaycheck -1 gives -1 and ends the walk at once.
        if (ejq_daynum[ejq_type] != ejq_pastdaycheck[ejq_type]) {
            ejq_daynum[ejq_type] = ejq_pastdaycheck[ejq_type];
        } else {
            ejq_daynum[ejq_type]--;
        }
        ejq_pastdaycheck[ejq_type] = ejq_daynum[ejq_type];
        if (ejq_daynum[ejq_type] > 0) {
            ejq_phase = ejq_type==0 ? 1 : 2;
            ejq_offset = 0;
        }
        else {
            // -1 marks the walk of this type as finished. The last type is 2 with two contractors
            // and 1 otherwise. After it an avam dump may follow; if not, the query goes idle at
            // phase -1.
            ejq_pastdaycheck[ejq_type] = -1;
            if (ejq_type==(isDualContractor()?2:1)) {
                if (!EJQSetAvamDump()){
                    ejq_phase = -1;
                    ejq_p7bcheckhole = false;
                }
            }
            else if (ejq_downloadpath[1].isEmpty()) {
                if (!EJQSetAvamDump()) {
                    ejq_phase = -1;
                }
            } else {
                ejq_type++;
                ejq_phase = 0;
            }
        }
    }

      public synchronized void setEJQueryPaused(boolean e) {
        ejq_paused = e;
    }

    private synchronized boolean getEJQueryPaused() {
        return ejq_paused;
    }


    private void AvamDump() {
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
        // Phase 0 asks for the newest record, later phases for the index kept in ejq_daynum[2].
        // After each saved record the previous empty index is requested. When none is left the
        // avam is saved and the query goes idle with type 0.
        if ((answ = SendFiscalCommand(ejq_phase == 0 ? "?AVM;0" : String.format("?AVM;0;%d", ejq_daynum[2]))) != null) {
            if (answ.getReturnCode() == 0) {
                // Field 3 is the record index. An index of 0 or less, or a failing return code,
                // marks the firmware as unable to dump, so no dump is tried again. With no answer
                // nothing changes and the same request is sent on the next call.
                if ((ejq_daynum[2] = answ.getFieldInteger(3, -1)) > 0) {
                    // "=" arrives as "\x3D" and is restored before Base64 decoding.
                    byte[] b = Base64.getDecoder().decode(answ.getFields()[4].replace("\\x3D", "="));
                    avam.SaveRecord(ejq_daynum[2], b);
                    if ((ejq_daynum[2] = avam.GetPreviousEmptyRecordIndex(ejq_daynum[2])) > 0) {
                        ejq_phase = 1;
                        return;
                    }
                    avam.Save();
                } else ejq_avamdump_capablefw = false;
            }
            else ejq_avamdump_capablefw = false;
            ejq_type = 0;
            ejq_phase = -1;
            ejq_p7bcheckhole = false;
        }

    }

    private void EJQuery() {
        // Nothing runs while both paths are empty, the registers are not loaded or the query is
        // paused.
        if ((ejq_downloadpath[0].isEmpty() && ejq_downloadpath[1].isEmpty()) || !AdeleRegisters.registers.getLoaded() || getEJQueryPaused()) return;
        if (ejq_type==3) {
            AvamDump();
            return;
        }
        // ejq_pausetime is a wall-clock deadline set 10 s ahead after a failed command; 0 means no
        // pause.
        if (ejq_pausetime != 0 && System.currentTimeMillis() < ejq_pausetime) return;
        ejq_pausetime = 0L;
        hu.evdalin.adelehu.aee.connection.AdeleAnswer answ;
        switch (ejq_phase) {
            case 0:
                if (ejq_type==0) {
                    ejq_daynum[ejq_type] = AdeleRegisters.registers.getDayNumber();
                    if (ejq_daynum[ejq_type] > 0) {
                        // pastdaycheck 0 means no walk yet, so the walk starts at the current day.
                        // A walk in progress or finished (-1) keeps its value.
                        if (ejq_pastdaycheck[ejq_type] == 0) ejq_pastdaycheck[ejq_type] = ejq_daynum[ejq_type];
                        ejq_phase++;
                    }
                    else {
                        ejq_phase = -1;
                    }
                }
                else {
                    if ((answ = SendFiscalCommand(isDualContractor()?String.format("XMRD;;;;%d", ejq_type):"XMRD")) != null && answ.getReturnCode()==0) {
                        ejq_daynum[ejq_type] = Integer.parseInt(answ.getFields()[2]);
                        if (ejq_pastdaycheck[ejq_type] == 0) ejq_pastdaycheck[ejq_type] = ejq_daynum[ejq_type];
                        ejq_phase = 2;
                        ejq_offset = 0;
                    } else {
                        // Return code 0xff ends this type at once and marks it as walked. Other
                        // failures, including no answer, back off 10 s.
                        if (answ!=null && answ.getReturnCode()==0xff){
                            ejq_phase = -1;
                            ejq_pastdaycheck[ejq_type] = -1;
                        }
                        else
                            ejq_pausetime = System.currentTimeMillis() + 10000L;
                    }
                }
                break;
            case 1:
                if ((answ = SendFiscalCommand(String.format("EJOP;%d", ejq_daynum[ejq_type]))) != null && answ.getReturnCode()==0) {
                    LOG.debug("getEJFilePath");
                    ejq_file = getEJFilePath(ejq_daynum[ejq_type]).toFile();
                    LOG.debug("ejq_file.getParentFile().mkdirs()");
                    ejq_file.getParentFile().mkdirs();
                    LOG.debug("get ejq_offset(1)");
                    ejq_offset = (int) ejq_file.length();
                    LOG.debug("get ejq_offset(1)="+ejq_offset);
                    // Field 3 is the device's size of the day's ej file. The local length serves
                    // as the resume offset, and equal sizes mean the day is complete.
                    if (ejq_offset != Integer.parseInt(answ.getFields()[3])) ejq_phase++;
                    else EJQDayToCheck();
                } else {
                    // On the current day this return code stops ej, p7b and avam queries: with
                    // both paths cleared, EJQuery returns at its first check from then on. On a
                    // past day only that day is skipped.
                    if (answ != null && answ.getReturnCode() == 0x3e) { //62 = invalid filename
                        if (ejq_daynum[ejq_type] == AdeleRegisters.registers.getDayNumber()) {
                            ejq_downloadpath[1] = ejq_downloadpath[0] = "";
                            ejq_avamdump_capablefw = false;
                            ejop_available = false;
                            LOG.info(String.format("EJOP failed with invalid filename(%d). Firmware cannot handle ejop command with daynum param. Ej, p7b, avam queries are suspended.", ejq_daynum[ejq_type]));
                        } else {
                            LOG.info(String.format("EJOP failed with invalid filename(%d), maybe it's an sd error, skip ej file reading", ejq_daynum[ejq_type]));
                            EJQDayToCheck();
                        }
                    } else ejq_pausetime = System.currentTimeMillis() + 10000L;
                }
                break;
            case 2:
                // an unanswered EJRD is followed by an XMRD query
                if ((ejq_type==0 && (answ = SendFiscalCommand(String.format("EJRD;%d", ejq_offset))) != null)
                        || (answ = SendFiscalCommand(String.format("XMRD;%d;%d;1%s", ejq_daynum[ejq_type], ejq_offset, isDualContractor()?String.format(";%d", ejq_type):""))) != null) {
                    switch (answ.getReturnCode()) {
                        case 5: // rewrite log file
                            ejq_phase = 0;
                            return;
                        case 0:
                            int offs = Integer.parseInt(answ.getFields()[2]);
                            if (ejq_offset == offs) {
                                // Offset 0 starts the file. Ej files are deleted and downloaded
                                // anew; p7b files first get their name and are skipped when
                                // already complete.
                                if (offs == 0) {
                                    if (ejq_type>0) {
                                        ejq_file=null;
                                        // The device's own file name is asked for only while
                                        // ejq_isSupportOrigFilenameRequest holds. No answer, or
                                        // return code 5 or 3, turns it off for good. Any other
                                        // error backs off 10 s and repeats the whole step.
                                        if (ejq_subdirs[1] && ejq_isSupportOrigFilenameRequest) {
                                            hu.evdalin.adelehu.aee.connection.AdeleAnswer xmrdansw = SendFiscalCommand(String.format("XMRD;%d", ejq_daynum[ejq_type]));
                                            if (xmrdansw != null && xmrdansw.getReturnCode() == 0)
                                                ejq_file = resolveInside(Paths.get(String.format("%s/D%03d", ejq_downloadpath[1], ejq_daynum[ejq_type] / 100)), xmrdansw.getFields()[2]);
                                            else if (xmrdansw == null || xmrdansw.getReturnCode()==5 || xmrdansw.getReturnCode()==3) {
                                                    ejq_isSupportOrigFilenameRequest=false;
                                            }
                                            else {
                                                ejq_pausetime = System.currentTimeMillis() + 10000L;
                                                return;
                                            }
                                        }

                                        // Built name for day 1234: "<p7b path>/D012/<fiscal
                                        // id>_1234.p7b", with "_<type>" appended when there are
                                        // two contractors.
                                        if (ejq_file == null)
                                            ejq_file = Paths.get(String.format("%s/%s%s_%04d%s.p7b", ejq_downloadpath[1],String.format("D%03d/", ejq_daynum[ejq_type] / 100), AdeleRegisters.registers.getFiscalId(), ejq_daynum[ejq_type], isDualContractor() ? String.format("_%d", ejq_type) : "")).toFile();
                                        LOG.debug("ejq_file.getParentFile().mkdirs()");
                                        ejq_file.getParentFile().mkdirs();
                                        LOG.debug("get ejq_offset(2)");
                                        ejq_offset = (int) ejq_file.length();
                                        LOG.debug("get ejq_offset(2)="+ejq_offset);
                                        if (ejq_offset == Integer.parseInt(answ.getFields()[3])) {
                                            // Hole check: once the walk of this type has ended,
                                            // the days before the current one are checked too.
                                            // Type-1 downloads then go one day back after each
                                            // finished file. The first day found complete ends the
                                            // check through EJQDayToCheck, which sees pastdaycheck
                                            // at -1.
                                            if (!ejq_p7bcheckhole && ejq_pastdaycheck[ejq_type]==-1 && ejq_daynum[ejq_type]>1) {
                                                    ejq_p7bcheckhole = true;
                                                ejq_daynum[ejq_type]--;
                                                ejq_offset = 0;
                                                return;
                                            }
                                            EJQDayToCheck();
                                            return;
                                        }
                                        if (ejq_offset < ejq_file.length()) {
                                            return;
                                        }
                                        // A p7b size mismatch is not resumed: the partial local
                                        // file is discarded and fetched again from offset 0. Ej
                                        // files resume instead, from the local length read in
                                        // phase 1.
                                        ejq_offset = 0;
                                    }
                                    //recreate the file
                                    //close file before deletion
                                    if (ejq_osfile != null && ejq_osfile.compareTo(ejq_file)==0) {
                                        try {
                                            if (ejq_os!=null) ejq_os.close();
                                        }
                                        catch (Exception e)
                                        {
                                            LOG.error(String.format("failed to close file (%s)", ejq_osfile.toString()));
                                            LOG.error(e);
                                        }
                                        finally {
                                            ejq_os = null;
                                            ejq_osfile = null;
                                        }
                                    }
                                    ejq_file.delete();
                                }
                                int segmentlen;
                                if ((segmentlen = Integer.parseInt(answ.getFields()[4])) > 0) {
                                    String segment = answ.getFields()[5];
                                    if (ejq_osfile==null || ejq_osfile.compareTo(ejq_file)!=0) {
                                        if (ejq_os!=null){
                                            try {ejq_os.close();}
                                            catch (Exception e){
                                                LOG.error(String.format("failed to close previously opened file (%s)", ejq_file.toString()));
                                                LOG.error(e);
                                            }
                                            finally {
                                                ejq_os = null;
                                                ejq_osfile = null;
                                            }
                                        }
                                        try {
                                            LOG.debug("new FileOutputStream : "+ejq_file);
                                            ejq_os = new FileOutputStream(ejq_file, true);
                                            LOG.debug("new FileOutputStream finished");
                                            ejq_osfile = ejq_file;
                                        }
                                        catch (Exception e){
                                            LOG.error(String.format("failed to open file to write/append (%s)", ejq_file.toString()));
                                            LOG.error(e);
                                            ejq_os = null;
                                            ejq_osfile = null;
                                        }
                                    }
                                    if (ejq_os!=null &&  ejq_osfile!=null && ejq_osfile.compareTo(ejq_file)==0) try{
                                        byte[] b=null;
                                        if (ejq_type==0) {
                                            // the ej segment carries \xHH escapes, decoded here
                                            Pattern pattern = Pattern.compile("\\\\x");
                                            Pattern esctag = Pattern.compile("^([a-fA-F0-9]{2}).*");
                                            StringBuilder unesc = new StringBuilder();
                                            pattern
                                                    .splitAsStream(segment)
                                                    .forEach(x -> {
                                                        // Splitting on "\x" leaves the text before the first
                                                        // escape as the first piece. Only when the segment
                                                        // starts with a backslash is that piece treated as
                                                        // an escape. Each escape becomes the char with that
                                                        // code point, and the text is then encoded as
                                                        // CP1250. For example, "ab\x41c" gives the bytes of
                                                        // "abAc".
                                                        if ((unesc.length() > 0 || segment.charAt(0) == '\\') && esctag.matcher(x).find()) {
                                                            unesc.append(Character.toString((char)Integer.parseInt(x.substring(0,2),16)));
                                                            unesc.append(x.substring(2));
                                                        }
                                                        else unesc.append(x);
                                                    });
                                            b = unesc.toString().getBytes(Charset.forName("CP1250"));
                                        }
                                        else b = Base64.getDecoder().decode(segment.replace("\\x3D", "="));
                                        if (b != null) {
                                            if (b.length != segmentlen)
                                                LOG.error(String.format("Segmentlen(%d) and decoded length(%d) not equal", segmentlen, b.length));
                                            LOG.debug("ejq_os.write(b, 0, segmentlen)");
                                            // segmentlen, not the decoded length, sets how many
                                            // bytes are written and how far ejq_offset moves. The
                                            // flush keeps the file length equal to ejq_offset, and
                                            // phase 1 and the p7b size check read that length back
                                            // as the resume point.
                                            ejq_os.write(b, 0, segmentlen);
                                            LOG.debug("ejq_os.write(b, 0, segmentlen) finished");
                                            LOG.debug("ejq_os.flush()");
                                            ejq_os.flush();
                                            LOG.debug("ejq_os.flush() finished");
                                            ejq_offset += segmentlen;
                                        int filesize = Integer.parseInt(answ.getFields()[3]);
                                        // Field 3 is the total size, and reaching it ends the
                                        // file. In a type-1 hole check the previous day follows;
                                        // otherwise the walk moves on.
                                        if (ejq_offset>=filesize) {
                                            if (ejq_type==1 && ejq_p7bcheckhole && ejq_daynum[ejq_type]>1) {
                                                ejq_daynum[ejq_type]--;
                                                ejq_offset = 0;
                                            }
                                            else EJQDayToCheck();
                                        }
                                    }
                                    else LOG.error("Segment decoder is null !!");
                                }catch (IOException ioe) {
                                        // The offset is not advanced, so the same segment is
                                        // requested again. Clearing the stream fields makes the
                                        // next segment reopen the file.
                                        LOG.error(String.format("failed to write file (%s)", ejq_file.toString()));
                                        LOG.error(ioe);
                                        ejq_os = null;
                                        ejq_osfile = null;
                                    }
                                    catch (NumberFormatException nfe) {
                                        // With the offset reset, the next answer starts at 0,
                                        // which deletes the file and rebuilds it.
                                        LOG.error(String.format("failed to conver param to number (%s)", answ.getFields()[3]));
                                        LOG.error(nfe);
                                        ejq_offset = 0;
                                    }
                                    catch (Exception e) {LOG.error(e);}

                                }
                                else {
                                    // A zero-length segment also ends the file, with the same
                                    // next-day rule as a full one.
                                    if (ejq_type==1 && ejq_p7bcheckhole && ejq_daynum[ejq_type]>1) {
                                        ejq_daynum[ejq_type]--;
                                        ejq_offset = 0;
                                    }
                                    else EJQDayToCheck();
                                }
                                return;
                            }
                        // Reached both on return code 4 and by fall-through from case 0 when the
                        // offset sent back by the device differs from ejq_offset. Either way the
                        // local file is deleted and the download restarts at offset 0.
                        case 4:
                            ejq_offset = 0;
                            LOG.debug("ejq_file.delete()");
                            ejq_file.delete();
                            LOG.debug("ejq_file.delete() finished");
                            break;
                        case 0x7b: /*file need not to be exists*/
                            LOG.info("XMRD failed with file not found. Skip xml file");
                            EJQDayToCheck();
                            break;
                        default:
                            ejq_pausetime = System.currentTimeMillis() + 10000L;
                    }
                }
                else ejq_pausetime = System.currentTimeMillis() + 10000L;
        }
    }


}
