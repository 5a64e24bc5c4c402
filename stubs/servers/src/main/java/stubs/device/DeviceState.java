/*
 * State and command set of the fiscal-device (AEE) stand-in - not the real device.
 * Every answer is built from this state: registration, day open/closed, the open document and
 * its lines, per-day document counters, daily totals by VAT group, drawer per payment type,
 * closure (Z) records, the journal text of each day, NAV XML per closed day, AVAM records,
 * cashier, display lines, USB and block state. Answers are "RC=<n>;<command>[;data...]".
 */
package stubs.device;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class DeviceState
{
    static final int WIDTH = 46;
    static final String[] VAT_RATE = { "5,00", "18,00", "27,00", "0,00", "0,00" };
    static final String[] VAT_LABEL = { "A", "B", "C", "D", "E" };

    // error codes of this stand-in (outside the codes the host treats specially)
    static final int E_DOC_OPEN = 132, E_NO_DOC = 133, E_WRONG_DOC = 134, E_DAY_CLOSED = 140, E_DAY_OPEN = 141,
            E_NOT_PAID = 142, E_PARAM = 143, E_TOTAL = 145, E_CLOSURE_DUE = 146, E_EMPTY = 147, E_UNKNOWN = 150,
            E_BLOCKED = 160, E_NOT_FOUND = 171, E_NO_FILE = 170, E_RESTARTED = 208, E_NO_XML = 123, E_NO_NAV = 255,
            E_BAD_DAY = 62;

    enum Kind { SALE, RETURN, MONEY_IN, MONEY_OUT, NONFISCAL, DAYOPEN, CASHREPORT }

    static final class DocType
    {
        final String begin, end, prefix, title, counter;
        final Kind kind;
        final int stCode;

        DocType(String begin, String end, Kind kind, String prefix, String counter, String title, int stCode)
        {
            this.begin = begin;
            this.end = end;
            this.kind = kind;
            this.prefix = prefix;
            this.counter = counter;
            this.title = title;
            this.stCode = stCode;
        }
    }

    static final Map<String, DocType> TYPES = new HashMap<>();
    static final Map<String, DocType> ENDS = new HashMap<>();

    static void type(String b, String e, Kind k, String prefix, String counter, String title, int st)
    {
        DocType t = new DocType(b, e, k, prefix, counter, title, st);
        TYPES.put(b, t);
        ENDS.put(e, t);
    }

    static
    {
        type("BFR", "EFR", Kind.SALE, "NY", "NY", "NYUGTA", 1);
        type("BFI", "EFI", Kind.SALE, "SZ", "NY", "SZÁMLA", 5);
        type("BFCR", "EFCR", Kind.SALE, "UK", "UK", "ÜZEMANYAGKÁRTYÁS BIZONYLAT", 1);
        type("BHCR", "EHCR", Kind.SALE, "EK", "EK", "EGÉSZSÉGKÁRTYÁS BIZONYLAT", 1);
        type("BRF", "ERF", Kind.RETURN, "V", "V", "VISSZÁRU BIZONYLAT", 1000);
        type("BVR", "EVR", Kind.RETURN, "S", "S", "SZTORNÓ BIZONYLAT", 1000);
        type("BVFCR", "EVFCR", Kind.RETURN, "UK", "UK", "ÜZEMANYAGKÁRTYÁS SZTORNÓ", 1000);
        type("BVHCR", "EVHCR", Kind.RETURN, "EK", "EK", "EGÉSZSÉGKÁRTYÁS SZTORNÓ", 1000);
        type("BCIN", "ECIN", Kind.MONEY_IN, "M", "M", "PÉNZ BEFIZETÉS", 1000);
        type("BCOUT", "ECOUT", Kind.MONEY_OUT, "M", "M", "PÉNZ KIFIZETÉS", 1000);
        type("BS", "VS", Kind.NONFISCAL, "NA", "NA", "NEM ADÓÜGYI BIZONYLAT", 500);
        type("BFSN", "EFSN", Kind.NONFISCAL, "F", "F", "RENDELÉS", 500);
        type("BDO", "EDO", Kind.DAYOPEN, "NNY", null, "NAPNYITÁS", 1500);
        type("BCL", "ECL", Kind.CASHREPORT, "PJ", "PJ", "PÉNZTÁROS JELENTÉS", 1500);
    }

    /** The document being printed. */
    static final class Doc
    {
        DocType type;
        int number, invoiceNumber;
        String title;
        final List<String> lines = new ArrayList<>();
        final double[] vat = new double[5];
        double total, paid, change, rounding;
        int items;
        Double rt;
        boolean hasPay;
        final Map<String, Double> pays = new LinkedHashMap<>();
    }

    /** A finished print, kept for CPY and LIST. */
    static final class Printed
    {
        int day, number;
        String prefix, id, text;
        double total;
    }

    static final class Closure
    {
        String date, time;
        int number, receipts, invoices, voids, refunds, empties;
        double total;
        double[] vat;
    }

    final String ap;
    boolean registered = true, blocked, usb, showDateTime = true, paperCut = true, trmrdy;
    int assign = 1, displayType = 1, zCount, xmlCount, rfwRequests;
    String fwVersion = "1.00", fwHash = "5354554230303031000000000000000000000000000000000000000000000000", navVersion = "V0100", pendingFw = "";
    String cashier = "", posNumber = "1", comlog = "", ucc = "", technician = "";
    String[] display = { "", "" };
    String[] header = { "MINTA KERESKEDŐ KFT.", "1011 BUDAPEST", "FŐ UTCA 1.", "ÜZLET 1",
            "ADÓSZÁM: 12345678-2-41", "PÉNZTÁR 1", "KÖSZÖNJÜK", "A VÁSÁRLÁST!" };
    String taxId = "12345678-2-41";
    long clockOffset, dayOpenedAt, lastNavContact;
    String battery = "2030.01.01", maintenance = "2030.01.01", firmwareValid = "2030.01.01";
    final Map<String, String> opa = new HashMap<>(), udw = new HashMap<>();
    final Map<String, Integer> counters = new HashMap<>();
    double[] dayVat = new double[5];
    double dayTotal, grandTotal;
    int receipts, invoices, voids, refunds, empties, cancelledReceipts, cancelledInvoices, cancelledVoids, cancelledRefunds;
    final Map<String, Double> drawer = new LinkedHashMap<>();
    final List<Closure> closures = new ArrayList<>();
    final Map<Integer, StringBuilder> journal = new TreeMap<>();
    final Map<Integer, List<String>> dayXml = new TreeMap<>();
    final Map<Integer, byte[]> navXml = new TreeMap<>();
    final Map<Integer, byte[]> avam = new TreeMap<>();
    final List<Printed> printed = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    Doc doc;
    int ejopDay = -1;
    /** number of the next FRD requests that fail (E_PARAM), as a device that errs while a file is read */
    int failingFileReads;

    DeviceState(String ap)
    {
        this.ap = ap;
        files.put("cfg/creg.cfg", ("REG;" + ap + ";1;2;3;4;5;6;7;8;9;10;11;12;13;14;15;16;17;STUBCHK0001\n")
                .getBytes(FiscalDeviceStub.CP1250));
        // AVAM record 1 is the registration; each closure adds the next one. The host turns its AVAM
        // dump off for good when ?AVM finds no record, so the store is never empty.
        avam.put(1, ("REG;" + ap).getBytes(FiscalDeviceStub.CP1250));
    }

    synchronized boolean printing()
    {
        return doc != null;
    }

    synchronized void setPendingFirmware(String v)
    {
        pendingFw = v == null ? "" : v;
    }

    synchronized void setFailingFileReads(int n)
    {
        failingFileReads = n;
    }

    int day()
    {
        return zCount + (dayOpen() ? 1 : 0);
    }

    boolean dayOpen()
    {
        return dayOpenedAt != 0;
    }

    long now()
    {
        return System.currentTimeMillis() + clockOffset;
    }

    String date(long t)
    {
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(t));
    }

    String time(long t)
    {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(t));
    }

    static String ok(String cmd, Object... data)
    {
        StringBuilder sb = new StringBuilder("RC=0;").append(cmd);
        for (Object o : data)
            sb.append(';').append(o);
        return sb.toString();
    }

    static String err(int rc, String cmd)
    {
        return "RC=" + rc + ";" + cmd;
    }

    /** Amount as the device prints it: integer when whole, else with a decimal point. */
    static String num(double d)
    {
        if (Math.abs(d - Math.rint(d)) < 0.0001)
            return String.valueOf((long) Math.rint(d));
        return String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    static String numc(double d)
    {
        return num(d).replace('.', ',');
    }

    static double amount(String s)
    {
        return Double.parseDouble(s.replace(" ", "").replace("\u00a0", "").replace(",", "."));
    }

    static String unescape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && i + 3 < s.length() && s.charAt(i + 1) == 'x'
                    && Character.digit(s.charAt(i + 2), 16) >= 0 && Character.digit(s.charAt(i + 3), 16) >= 0)
            {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 4), 16));
                i += 3;
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }

    static String f(String[] p, int i)
    {
        return i < p.length ? p[i] : "";
    }

    synchronized String execute(String command)
    {
        String[] raw = command.split(";", -1);
        String[] p = new String[raw.length];
        for (int i = 0; i < raw.length; i++)
            p[i] = unescape(raw[i]);
        String c = p[0];
        try
        {
            return dispatch(c, p);
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            return err(E_PARAM, c);
        }
    }

    private String dispatch(String c, String[] p)
    {
        if (TYPES.containsKey(c))
            return begin(TYPES.get(c), p);
        if (ENDS.containsKey(c))
            return end(c);
        switch (c)
        {
            case "?ST":
                return ok(c, registered ? 1 : 0, blocked ? 1 : 0, 0, usb ? 1 : 0, doc == null ? 0 : doc.type.stCode,
                        dayOpen() ? 1 : 0, 0, 0, displayType == 1 ? 1 : 0, 0, 1, 0, 0, assign);
            case "?BLK":
                return ok(c, blocked ? 1 : 0);
            case "?PS":
                return ok(c, "0x00000000", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            case "?SP":
                return ok(c, "THERMAL", WIDTH, 1);
            case "?GD":
                return gd(c, p);
            case "?EUR":
                return ok(c, 0, 0, 0, "2099.01.01 00:00:00", "2099.01.01 00:00:00", "2099.01.01 00:00:00", "400,00");
            case "UDW":
                udw.put(p[1], f(p, 2));
                return ok(c);
            case "UDR":
            {
                String v = udw.get(p[1]);
                return ok(c, v != null && !v.isEmpty() ? v : "\\x00".repeat(Math.max(1, Integer.parseInt(f(p, 2).isEmpty() ? "1" : p[2]))));
            }
            case "?UCC":
            {
                String d = "1".equals(p[1]) ? battery : "2".equals(p[1]) ? maintenance : firmwareValid;
                return ok(c, p[1], 0, d);
            }
            case "UCC":
                technician = f(p, 1);
                ucc = f(p, 2);
                maintenance = new SimpleDateFormat("yyyy.MM.dd").format(new Date(now() + 365L * 86400000L));
                return ok(c);
            case "?LED":
                return ok(c, (blocked ? 1 : 0) | (1 << 2) | (dayOpen() ? 1 << 4 : 0));
            case "?POPT":
                return ok(c, paperCut ? 0 : 1);
            case "POPT":
                paperCut = "0".equals(p[1]);
                return ok(c);
            case "?AB":
            {
                int i = Integer.parseInt(p[1]);
                if (i < 1 || i > 5)
                    return err(E_PARAM, c);
                return ok(c, i, VAT_RATE[i - 1], VAT_LABEL[i - 1]);
            }
            case "?DT":
                return ok(c, date(now()), time(now()));
            case "DT":
                return setClock(c, p);
            case "?SD":
                return ok(c, displayType);
            case "SD":
                displayType = Integer.parseInt(p[1]);
                return ok(c);
            case "D":
                showDateTime = "1".equals(p[1]);
                return ok(c);
            case "DSP":
            {
                int row = Integer.parseInt(p[1]);
                if (row < 1 || row > 2)
                    return err(E_PARAM, c);
                if ("1".equals(f(p, 4)))
                    display[0] = display[1] = "";
                display[row - 1] = f(p, 3);
                return ok(c);
            }
            case "?ZL":
                return zl(c, p);
            case "?LOG":
                return ok(c, "PÉNZTÁROS:", cashier, "PÉNZTÁR:", posNumber);
            case "LOG":
                if (doc != null)
                    return err(E_DOC_OPEN, c);
                if (f(p, 2).length() > 24 || f(p, 4).length() > 8)
                    return err(E_PARAM, c);
                cashier = f(p, 2);
                posNumber = f(p, 4);
                return ok(c);
            case "?OPA":
                return ok(c, opa.getOrDefault(p[1], "0"));
            case "OPA":
                return opaSet(c, p);
            case "?SNM":
                return ok(c, header[0], header[1], header[2], header[3]);
            case "?SAD":
                return ok(c, header[4], header[5], header[6], header[7]);
            case "?A":
                return ok(c, taxId);
            case "?DC":
                return ok(c, num(drawer.getOrDefault(drawerKey(p[1], f(p, 2), f(p, 3)), 0.0)));
            case "C":
            case "RTMO":
            case "TMO":
            case "RPG":
                opa.put(c, String.join(";", p));
                return ok(c);
            case "RES":
                if ("3".equals(p[1]))
                {
                    doc = null;
                    return err(E_RESTARTED, c);
                }
                return ok(c);
            case "EJECT":
            case "DRW":
                return ok(c);
            case "EUSB":
                usb = true;
                return ok(c);
            case "DUSB":
                usb = false;
                return ok(c);
            case "_BLK":
                blocked = true;
                return ok(c);
            case "_UNBLK":
                blocked = false;
                return ok(c);
            case "RFW":
                technician = f(p, 1);
                rfwRequests++;
                return ok(c, rfwRequests);
            case "FRWUPD":
                if (pendingFw.isEmpty())
                    return err(E_NOT_FOUND, c);
                fwVersion = pendingFw;
                fwHash = String.format("%016X", pendingFw.hashCode() & 0xffffffffL);
                pendingFw = "";
                return ok(c, fwVersion);
            case "REG":
                if (registered)
                    return err(E_PARAM, c);
                registered = true;
                technician = f(p, 2);
                return ok(c);
            case "E":
                if (assign != 0)
                    return err(E_PARAM, c);
                assign = 1;
                technician = f(p, 2);
                return ok(c);
            case "REE":
                if (assign != 2)
                    return err(E_PARAM, c);
                assign = 1;
                technician = f(p, 2);
                return ok(c);
            case "STB":
                if (assign != 1)
                    return err(E_PARAM, c);
                assign = 2;
                technician = f(p, 2);
                return ok(c);
            case "STF":
                if (assign != 2)
                    return err(E_PARAM, c);
                assign = 1;
                technician = f(p, 1);
                return ok(c);
            case "PING":
                lastNavContact = now();
                return ok(c);
            case "RV":
                return cancel(c);
            case "Z":
                return closure(c);
            case "CPY":
                return copy(c, p);
            case "LIST":
                return list(c, p);
            case "ZL":
                return zlPrint(c, p);
            case "FRD":
                return frd(c, p);
            case "EJOP":
                return ejop(c, p);
            case "EJRD":
                return ejrd(c, p);
            case "EJST":
            {
                long used = 0;
                for (StringBuilder j : journal.values())
                    used += j.toString().getBytes(FiscalDeviceStub.CP1250).length;
                return ok(c, 0, 8000000, 8000000 - used);
            }
            case "XMRD":
                return xmrd(c, p);
            case "?AVM":
                return avm(c, p);
            default:
                if (doc != null)
                    return line(c, p);
                if (c.equals("PN") || c.equals("RI") || c.equals("RRI") || c.equals("RIA") || c.equals("CRI")
                        || c.equals("RT") || c.equals("TELI") || c.equals("CARD") || c.equals("NYL") || c.equals("PBC")
                        || c.equals("PQC") || c.equals("PDF417"))
                    return err(E_NO_DOC, c);
                return err(E_UNKNOWN, c);
        }
    }

    // ---------------------------------------------------------------- queries

    private String gd(String c, String[] p)
    {
        switch (p[1])
        {
            case "2":
                return ok(c, num(dayTotal));
            case "3":
                return ok(c, receipts, invoices);
            case "6":
                return ok(c, cancelledReceipts, cancelledInvoices, cancelledVoids, cancelledRefunds);
            case "7":
                return ok(c, zCount);
            case "8":
                return ok(c, num(grandTotal));
            case "9":
                return ok(c, ap);
            case "10":
                return ok(c, fwVersion, fwHash, pendingFw, navVersion);
            case "101":
                return ok(c, 2500, closures.size(), 2500 - closures.size());
            case "103":
                if (doc == null)
                    return err(E_NO_DOC, c);
                return ok(c, numc(doc.vat[0]), numc(doc.vat[1]), numc(doc.vat[2]), numc(doc.vat[3]), numc(doc.vat[4]));
            case "105":
            {
                long t = lastNavContact == 0 ? now() : lastNavContact;
                String base = ok(c, 80, 0, "MDM-1.0", "350000000000001", "216300000000001", date(t), time(t),
                        "8936300000000000001");
                return "2".equals(f(p, 2)) ? base + ";STUBNET;0;CONSET;CELL1;127.0.0.1" : base;
            }
            case "111":
            {
                long t = lastNavContact == 0 ? now() : lastNavContact;
                return ok(c, date(t), time(t), xmlCount, 0, xmlCount + 1);
            }
            case "997":
                if (!dayOpen())
                    return ok(c);
                return ok(c, date(dayOpenedAt + 86400000L), time(dayOpenedAt + 86400000L));
            default:
                return err(E_UNKNOWN, c);
        }
    }

    private String zl(String c, String[] p)
    {
        int n = Integer.parseInt(p[1]);
        if (n < 1 || n > closures.size())
            return err(E_NOT_FOUND, c);
        Closure z = closures.get(n - 1);
        return ok(c, z.date, z.time, z.number, num(z.total), 0, num(z.vat[0]), num(z.vat[1]), num(z.vat[2]),
                num(z.vat[3]), num(z.vat[4]), z.receipts, z.invoices, z.voids, z.refunds, z.empties);
    }

    private String setClock(String c, String[] p)
    {
        String d = p[1];
        String pattern = d.matches("\\d{4}\\.\\d{2}\\.\\d{2}") ? "yyyy.MM.dd HH:mm:ss" : "dd.MM.yyyy HH:mm:ss";
        try
        {
            long t = new SimpleDateFormat(pattern).parse(d + " " + p[2]).getTime();
            clockOffset = t - System.currentTimeMillis();
            return ok(c);
        }
        catch (java.text.ParseException e)
        {
            return err(E_PARAM, c);
        }
    }

    private String opaSet(String c, String[] p)
    {
        if ("5".equals(p[1]))
            comlog = f(p, 2).startsWith("debug=") ? f(p, 2).substring(6) : f(p, 2);
        else if ("2".equals(p[1]))
            trmrdy = true;
        opa.put(p[1], String.join(";", java.util.Arrays.copyOfRange(p, 2, Math.max(2, p.length))));
        return ok(c);
    }

    static String drawerKey(String code, String name, String other)
    {
        switch (code)
        {
            case "0":
            case "1":
                return code;
            case "4":
                return "4;" + other.replace(":", "").trim();
            default:
                return code + ";" + name.replace(":", "").trim() + ";" + other.trim();
        }
    }

    // ---------------------------------------------------------------- documents

    private String begin(DocType t, String[] p)
    {
        String c = t.begin;
        if (doc != null)
            return err(E_DOC_OPEN, c);
        if (t.kind != Kind.NONFISCAL && blocked)
            return err(E_BLOCKED, c);
        if (t.kind == Kind.DAYOPEN && dayOpen())
            return err(E_DAY_OPEN, c);
        if (t.kind != Kind.DAYOPEN && t.kind != Kind.NONFISCAL && !dayOpen())
            return err(E_DAY_CLOSED, c);
        if (t.kind != Kind.DAYOPEN && t.kind != Kind.NONFISCAL && now() > dayOpenedAt + 86400000L)
            return err(E_CLOSURE_DUE, c);
        doc = new Doc();
        doc.type = t;
        doc.title = t.title;
        if (t.kind == Kind.NONFISCAL && t.begin.equals("BS") && !f(p, 1).isEmpty())
            doc.title = f(p, 1);
        if (t.begin.equals("BRF") && "1".equals(f(p, 1)))
            doc.title = "GÖNGYÖLEG VISSZAVÉTEL";
        if (t.counter != null)
            doc.number = counters.merge(t.counter, 1, Integer::sum);
        for (int i = 0; i < 4; i++)
            doc.lines.add(center(header[i]));
        doc.lines.add(center(doc.title));
        if (t.begin.equals("BFI"))
        {
            doc.invoiceNumber = counters.merge("SZ", 1, Integer::sum);
            doc.lines.add("VEVŐ: " + f(p, 1));
            doc.lines.add(String.join(" ", f(p, 2), f(p, 3), f(p, 4), f(p, 5), f(p, 6)).trim());
            doc.lines.add("ADÓSZÁM: " + f(p, 7));
            return ok(c, doc.number, doc.invoiceNumber);
        }
        if (t.begin.equals("BRF") || t.begin.equals("BVR"))
        {
            String orig = t.begin.equals("BRF") ? f(p, 2) : f(p, 1);
            if (!orig.isEmpty())
                doc.lines.add("EREDETI BIZONYLAT: " + orig);
            return ok(c, doc.number, doc.number);
        }
        if (t.kind == Kind.MONEY_IN || t.kind == Kind.MONEY_OUT)
            doc.lines.add("JOGCÍM: " + f(p, 1));
        return t.counter == null ? ok(c) : ok(c, doc.number);
    }

    private String line(String c, String[] p)
    {
        Kind k = doc.type.kind;
        boolean items = k == Kind.SALE || k == Kind.RETURN;
        switch (c)
        {
            case "PN":
                doc.lines.add(pn(f(p, 1), f(p, 2), f(p, 3)));
                return ok(c);
            case "RI":
            case "RRI":
            case "CRI":
            {
                if (!items)
                    return err(E_WRONG_DOC, c);
                int v = Integer.parseInt(p[3]);
                if (p[1].trim().isEmpty() || v < 1 || v > 5)
                    return err(E_PARAM, c);
                double val = amount(p[2]);
                double signed = (c.equals("RRI") && k == Kind.SALE) || c.equals("CRI") ? -val : val;
                doc.vat[v - 1] += signed;
                doc.total += signed;
                doc.items++;
                if (!f(p, 4).isEmpty())
                    doc.lines.add("  " + f(p, 4) + " " + f(p, 5) + " x " + f(p, 6) + " " + f(p, 7));
                doc.lines.add(pad(p[1], num(signed) + " " + VAT_LABEL[v - 1]));
                return ok(c);
            }
            case "RIA":
            {
                if (!items)
                    return err(E_WRONG_DOC, c);
                int v = Integer.parseInt(p[4]);
                if (v < 1 || v > 5)
                    return err(E_PARAM, c);
                double val = amount(p[3]);
                double signed = "2".equals(p[1]) ? val : -val;
                doc.vat[v - 1] += signed;
                doc.total += signed;
                doc.lines.add(pad(p[2], num(signed) + " " + VAT_LABEL[v - 1]));
                return ok(c);
            }
            case "RT":
            {
                double rt = amount(p[1]);
                if (items && Math.abs(rt - doc.total) > 1)
                    return err(E_TOTAL, c);
                doc.rt = rt;
                doc.lines.add(repeat('-'));
                doc.lines.add(pad("ÖSSZESEN:", num(rt)));
                return ok(c);
            }
            case "TELI":
            {
                if (k == Kind.NONFISCAL || k == Kind.CASHREPORT)
                    return err(E_WRONG_DOC, c);
                String code = p[1];
                String name = f(p, 2);
                double val = amount(p[4]);
                doc.hasPay = true;
                if (name.startsWith("VISSZAJÁRÓ"))
                    doc.change -= val;
                else if (code.equals("3"))
                    doc.rounding += val;
                else if (code.equals("9") || code.equals("8"))
                    doc.paid += val;
                else
                {
                    doc.paid += val;
                    String key = drawerKey(code, name, code.equals("4") ? f(p, 5) : f(p, 3));
                    doc.pays.merge(key, code.equals("4") && !f(p, 7).isEmpty() ? amount(p[7]) : val, Double::sum);
                }
                if (name.startsWith("VISSZAJÁRÓ"))
                    doc.pays.merge("0", val, Double::sum);
                doc.lines.add(pad(name.isEmpty() ? "FIZETÉS:" : name, num(val)));
                return ok(c);
            }
            case "CARD":
                doc.lines.add("KÁRTYA: " + f(p, 1) + " " + f(p, 2) + " " + f(p, 3));
                return ok(c);
            case "NYL":
                doc.lines.add("TÖRZSVÁSÁRLÓI KÁRTYA: " + f(p, 1));
                return ok(c);
            case "PBC":
            case "PQC":
            case "PDF417":
                doc.lines.add("[" + c + "]");
                return ok(c);
            default:
                return err(E_UNKNOWN, c);
        }
    }

    private String end(String c)
    {
        if (doc == null)
            return err(E_NO_DOC, c);
        DocType t = doc.type;
        if (!t.end.equals(c))
            return err(E_WRONG_DOC, c);
        Kind k = t.kind;
        if ((k == Kind.SALE || k == Kind.RETURN) && doc.items == 0)
            return err(E_EMPTY, c);
        if ((k == Kind.SALE || k == Kind.RETURN) && doc.hasPay && doc.paid - doc.change + 5 < Math.abs(doc.total))
            return err(E_NOT_PAID, c);
        if (k == Kind.DAYOPEN)
        {
            dayOpenedAt = now();
            counters.clear();
            dayVat = new double[5];
            dayTotal = 0;
            receipts = invoices = voids = refunds = empties = 0;
            cancelledReceipts = cancelledInvoices = cancelledVoids = cancelledRefunds = 0;
        }
        int sign = k == Kind.RETURN || k == Kind.MONEY_OUT ? -1 : 1;
        if (k == Kind.SALE || k == Kind.RETURN)
        {
            for (int i = 0; i < 5; i++)
                dayVat[i] += sign * doc.vat[i];
            dayTotal += sign * doc.total;
            grandTotal += sign * doc.total;
            if (t.begin.equals("BFI"))
                invoices++;
            else if (k == Kind.SALE)
                receipts++;
            else if (t.begin.equals("BVR") || t.begin.startsWith("BV"))
                voids++;
            else if (doc.title.startsWith("GÖNGYÖLEG"))
                empties++;
            else
                refunds++;
        }
        for (Map.Entry<String, Double> e : doc.pays.entrySet())
            drawer.merge(e.getKey(), sign * e.getValue(), Double::sum);
        if (k == Kind.CASHREPORT)
            cashReport();
        String id = docId(t);
        finish(t.prefix, doc.number, id, true, doc.total);
        String ans = t.begin.equals("BFI") ? ok(c, doc.number, doc.invoiceNumber)
                : t.counter == null ? ok(c) : ok(c, doc.number);
        doc = null;
        return ans;
    }

    private String docId(DocType t)
    {
        String d = String.format("%04d", day());
        switch (t.kind)
        {
            case DAYOPEN:
                return "NNY/" + d;
            case SALE:
            case RETURN:
                return t.prefix + "/" + ap + "/" + d + "/" + String.format("%05d", t.begin.equals("BFI") ? doc.invoiceNumber : doc.number);
            default:
                return t.prefix + "/" + d + "/" + String.format("%05d", doc.number);
        }
    }

    private void cashReport()
    {
        doc.lines.add(repeat('-'));
        for (int i = 0; i < 5; i++)
            doc.lines.add(pad(VAT_LABEL[i] + " " + VAT_RATE[i] + "%:", num(dayVat[i])));
        doc.lines.add(pad("NAPI FORGALOM:", num(dayTotal)));
        for (Map.Entry<String, Double> e : drawer.entrySet())
            doc.lines.add(pad("FIÓK " + e.getKey() + ":", num(e.getValue())));
        doc.lines.add(pad("PÉNZTÁROS:", cashier));
    }

    /** Closes the print: date line, number, NAV code for fiscal ones; appends it to the day's journal. */
    private void finish(String prefix, int number, String id, boolean fiscalFooter, double total)
    {
        StringBuilder text = new StringBuilder();
        for (String l : doc.lines)
            text.append(l).append('\n');
        long t = now();
        text.append(new SimpleDateFormat("yyyy.MM.dd.").format(new Date(t))).append("  ")
                .append(new SimpleDateFormat("HH:mm").format(new Date(t))).append('\n');
        text.append(id).append('\n');
        Kind k = doc.type.kind;
        if (fiscalFooter && k != Kind.NONFISCAL)
        {
            String code = String.format("%05X", (text.toString().hashCode() & 0xfffff));
            text.append("NAV Ellenőrző kód:").append(code).append('\n');
            xmlCount++;
            lastNavContact = t;
            dayXml.computeIfAbsent(day(), d -> new ArrayList<>()).add(String.format(
                    "<bizonylat sorszam=\"%d\" azonosito=\"%s\" osszeg=\"%s\" ellenorzo_kod=\"%s\" kelte=\"%s %s\"/>",
                    xmlCount, id, num(total), code, date(t), time(t)));
        }
        text.append(ap).append('\n');
        journal.computeIfAbsent(day(), d -> new StringBuilder()).append(text);
        Printed pr = new Printed();
        pr.day = day();
        pr.prefix = prefix;
        pr.number = number;
        pr.id = id;
        pr.text = text.toString();
        pr.total = total;
        printed.add(pr);
    }

    private String cancel(String c)
    {
        if (doc == null)
            return ok(c);
        String b = doc.type.begin;
        if (b.equals("BFR"))
            cancelledReceipts++;
        else if (b.equals("BFI"))
            cancelledInvoices++;
        else if (b.equals("BVR"))
            cancelledVoids++;
        else if (b.equals("BRF"))
            cancelledRefunds++;
        doc.lines.add("*** BIZONYLAT MEGSZAKÍTVA ***");
        StringBuilder text = new StringBuilder();
        for (String l : doc.lines)
            text.append(l).append('\n');
        journal.computeIfAbsent(day(), d -> new StringBuilder()).append(text);
        doc = null;
        return ok(c);
    }

    private String closure(String c)
    {
        if (doc != null)
            return err(E_DOC_OPEN, c);
        if (!dayOpen())
            return err(E_DAY_CLOSED, c);
        int d = day();
        long t = now();
        Closure z = new Closure();
        z.date = date(t);
        z.time = time(t);
        z.number = zCount + 1;
        z.total = dayTotal;
        z.vat = dayVat.clone();
        z.receipts = receipts;
        z.invoices = invoices;
        z.voids = voids;
        z.refunds = refunds;
        z.empties = empties;
        closures.add(z);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++)
            text.append(center(header[i])).append('\n');
        text.append(center("NAPI FORGALMI JELENTÉS")).append('\n');
        for (int i = 0; i < 5; i++)
            text.append(pad(VAT_LABEL[i] + "-00 " + VAT_RATE[i] + "%:", num(Math.round(dayVat[i])))).append('\n');
        text.append(pad("NAPI FORGALOM:", num(Math.round(dayTotal)))).append('\n');
        text.append(pad("NYUGTÁK SZÁMA:", String.valueOf(receipts))).append('\n');
        text.append(pad("SZÁMLÁK SZÁMA:", String.valueOf(invoices))).append('\n');
        text.append(pad("SZTORNÓK SZÁMA:", String.valueOf(voids))).append('\n');
        text.append(pad("VISSZÁRUK SZÁMA:", String.valueOf(refunds))).append('\n');
        text.append(pad("ZÁRÁS SORSZÁMA:", String.valueOf(z.number))).append('\n');
        text.append(new SimpleDateFormat("yyyy.MM.dd.").format(new Date(t))).append("  ")
                .append(new SimpleDateFormat("HH:mm").format(new Date(t))).append('\n');
        text.append("Z/").append(String.format("%04d", d)).append('\n');
        String code = String.format("%05X", (text.toString().hashCode() & 0xfffff));
        text.append("NAV Ellenőrző kód:").append(code).append('\n');
        StringBuilder j = journal.computeIfAbsent(d, x -> new StringBuilder());
        j.append(text);
        j.append(ap).append("\r-----BEGIN SHA1 SIGNATURE-----\r").append(sha1(j.toString()))
                .append("\r-----END SHA1 SIGNATURE-----\n");
        xmlCount++;
        lastNavContact = t;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append(String.format("<napi_adatok ap=\"%s\" nap=\"%d\" zaras=\"%d\" napi_forgalom=\"%s\" kod=\"%s\">\n", ap, d,
                z.number, num(dayTotal), code));
        for (String x : dayXml.getOrDefault(d, new ArrayList<>()))
            xml.append(x).append('\n');
        xml.append("</napi_adatok>\n");
        navXml.put(d, xml.toString().getBytes(StandardCharsets.UTF_8));
        String rec = String.format("Z;%d;%s;%s;%s;%s;%s;%s;%s;%s;%d;%d;%s", z.number, z.date, z.time, num(z.total),
                num(z.vat[0]), num(z.vat[1]), num(z.vat[2]), num(z.vat[3]), num(z.vat[4]), z.receipts, z.invoices, code);
        avam.put(z.number + 1, rec.getBytes(FiscalDeviceStub.CP1250));
        Printed pr = new Printed();
        pr.day = d;
        pr.prefix = "Z";
        pr.number = z.number;
        pr.id = "Z/" + String.format("%04d", d);
        pr.text = text.toString();
        pr.total = dayTotal;
        printed.add(pr);
        zCount++;
        dayOpenedAt = 0;
        drawer.clear();
        return ok(c, z.number);
    }

    // ---------------------------------------------------------------- reports printed by the device

    private void print(String text)
    {
        journal.computeIfAbsent(day(), d -> new StringBuilder()).append(text);
    }

    private String copy(String c, String[] p)
    {
        String arg = f(p, 1);
        Printed hit = null;
        for (Printed pr : printed)
        {
            String[] dn = arg.split("/");
            if (dn.length == 2 && dn[0].matches("\\d{4}") && dn[1].matches("\\d+"))
            {
                if (pr.day == Integer.parseInt(dn[0]) && pr.number == Integer.parseInt(dn[1])
                        && (pr.prefix.equals("NY") || pr.prefix.equals("SZ")))
                    hit = pr;
            }
            else if (arg.startsWith("NY/") && pr.prefix.equals("NNY") && arg.endsWith(String.format("%04d", pr.day)))
                hit = pr;
            else if (pr.id.equals(arg))
                hit = pr;
        }
        if (hit == null)
            return err(E_NOT_FOUND, c);
        if (doc != null)
            return err(E_DOC_OPEN, c);
        print(center("*** MÁSOLAT ***") + "\n" + hit.text);
        return ok(c);
    }

    private String list(String c, String[] p)
    {
        int d = Integer.parseInt(f(p, 2));
        if (d < 1 || d > day())
            return err(E_NOT_FOUND, c);
        if (doc != null)
            return err(E_DOC_OPEN, c);
        StringBuilder sb = new StringBuilder(center("BIZONYLAT LISTA")).append('\n');
        sb.append(pad("FISKÁLIS NAP:", String.valueOf(d))).append('\n');
        int n = 0;
        for (Printed pr : printed)
            if (pr.day == d)
            {
                sb.append(pad(pr.id, num(pr.total))).append('\n');
                n++;
            }
        sb.append(pad("DARAB:", String.valueOf(n))).append('\n');
        print(sb.toString());
        return ok(c, n);
    }

    private String zlPrint(String c, String[] p)
    {
        String a = f(p, 1), b = f(p, 2);
        if (doc != null)
            return err(E_DOC_OPEN, c);
        boolean byDate = a.contains(".");
        StringBuilder sb = new StringBuilder(center("FISKÁLIS MEMÓRIA LISTA")).append('\n');
        int n = 0;
        for (Closure z : closures)
        {
            boolean in = byDate ? z.date.compareTo(a) >= 0 && z.date.compareTo(b) <= 0
                    : z.number >= Integer.parseInt(a) && z.number <= Integer.parseInt(b);
            if (in)
            {
                sb.append(pad("Z " + z.number + " " + z.date, num(z.total))).append('\n');
                n++;
            }
        }
        if (n == 0)
            return err(E_NOT_FOUND, c);
        print(sb.toString());
        return ok(c, n);
    }

    // ---------------------------------------------------------------- files, journal, NAV XML, AVAM

    private String frd(String c, String[] p)
    {
        if (failingFileReads > 0)
        {
            failingFileReads--;
            return err(E_PARAM, c);
        }
        int off = Integer.parseInt(p[1]);
        byte[] data = files.get(f(p, 2));
        if (data == null)
            return err(E_NO_FILE, c);
        if (!"1".equals(f(p, 3)))
            return ok(c, off, data.length);
        int len = Math.max(0, Math.min(600, data.length - off));
        byte[] part = java.util.Arrays.copyOfRange(data, off, off + len);
        return ok(c, off, data.length, len, b64(part));
    }

    private String ejop(String c, String[] p)
    {
        int d = Integer.parseInt(p[1]);
        if (d < 0 || d > day())
            return err(E_BAD_DAY, c);
        ejopDay = d;
        return ok(c, d, journalBytes(d).length);
    }

    private byte[] journalBytes(int d)
    {
        StringBuilder j = journal.get(d);
        return j == null ? new byte[0] : j.toString().getBytes(FiscalDeviceStub.CP1250);
    }

    private String ejrd(String c, String[] p)
    {
        if (ejopDay < 0)
            return err(E_NO_FILE, c);
        int off = Integer.parseInt(p[1]);
        byte[] data = journalBytes(ejopDay);
        if (off > data.length)
            return err(4, c);
        int len = Math.min(400, data.length - off);
        if (len == 0)
            return ok(c, off, data.length, 0, "-");
        String seg = new String(data, off, len, FiscalDeviceStub.CP1250);
        StringBuilder esc = new StringBuilder();
        for (char ch : seg.toCharArray())
        {
            if (ch < 0x20 || ch == ';' || ch == '\\')
                esc.append(String.format("\\x%02x", (int) ch));
            else
                esc.append(ch);
        }
        return ok(c, off, data.length, len, esc);
    }

    private String xmrd(String c, String[] p)
    {
        if (p.length == 1 || f(p, 1).isEmpty())
        {
            if (navXml.isEmpty())
                return err(E_NO_NAV, c);
            return ok(c, ((TreeMap<Integer, byte[]>) navXml).lastKey());
        }
        int d = Integer.parseInt(p[1]);
        byte[] data = navXml.get(d);
        if (data == null)
            return err(E_NO_XML, c);
        if (p.length == 2)
            return ok(c, String.format("%s_%04d.p7b", ap, d));
        int off = Integer.parseInt(p[2]);
        if (off > data.length)
            return err(4, c);
        int len = Math.min(900, data.length - off);
        if (len == 0)
            return ok(c, off, data.length, 0, "-");
        return ok(c, off, data.length, len, b64(java.util.Arrays.copyOfRange(data, off, off + len)));
    }

    private String avm(String c, String[] p)
    {
        if (avam.isEmpty())
            return err(E_NO_NAV, c);
        int idx = f(p, 2).isEmpty() ? ((TreeMap<Integer, byte[]>) avam).lastKey() : Integer.parseInt(p[2]);
        byte[] rec = avam.get(idx);
        if (rec == null)
            return ok(c, 0, 0);
        return ok(c, 0, idx, b64(rec));
    }

    static String b64(byte[] b)
    {
        return Base64.getEncoder().encodeToString(b).replace("=", "\\x3D");
    }

    static String sha1(String s)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(FiscalDeviceStub.CP1250)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    // ---------------------------------------------------------------- print layout

    static String repeat(char ch)
    {
        return String.valueOf(ch).repeat(WIDTH);
    }

    static String center(String s)
    {
        if (s.length() >= WIDTH)
            return s;
        return " ".repeat((WIDTH - s.length()) / 2) + s;
    }

    static String pad(String left, String right)
    {
        int n = WIDTH - left.length() - right.length();
        return left + " ".repeat(Math.max(1, n)) + right;
    }

    static String pn(String text, String fmt, String right)
    {
        char align = fmt.isEmpty() ? '0' : fmt.charAt(0);
        if (!right.isEmpty())
            return pad(text, right);
        if (align == '3' && !text.isEmpty())
            return text.repeat(WIDTH / text.length());
        if (align == '1')
            return center(text);
        if (align == '2')
            return " ".repeat(Math.max(0, WIDTH - text.length())) + text;
        return text;
    }
}
