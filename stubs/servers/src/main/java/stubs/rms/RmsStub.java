// Stand-in of the RMS concentrator that the middleware reports orders and daily closures to:
// POST /order, /orderModify, /orderDelete, /dailyClosure with ?checkout=<name>, a JSON body and the
// headers ntak-regno (and rms-refid when one is configured). It checks headers and bodies, keeps the
// orders it accepted by sid, and answers per sid from that state. Plain http on 127.0.0.1.
// Run: java -cp stubs/servers/target/classes stubs.rms.RmsStub <port> <ntakregno> [refid]
package stubs.rms;

import com.sun.net.httpserver.HttpExchange;
import stubs.HttpStub;
import stubs.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RmsStub extends HttpStub
{
    public static final String ORDER = "/order";
    public static final String ORDER_MODIFY = "/orderModify";
    public static final String ORDER_DELETE = "/orderDelete";
    public static final String DAILY_CLOSURE = "/dailyClosure";
    private static final Set<String> VATS = Set.of("A", "B", "C", "D", "E");

    private final String ntakregno;
    private final String refid;
    // accepted orders by sid: the order as received and the document ids of its modifications
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private final Map<String, Set<String>> documentids = new LinkedHashMap<>();
    private final Set<String> deleted = new HashSet<>();
    private final Set<String> closedDays = new HashSet<>();
    // subject days of the orders and modifications accepted since the last closure
    private final Set<String> openDays = new HashSet<>();

    public RmsStub(int port, String ntakregno, String refid)
    {
        super(port, "rms", ORDER, ORDER_MODIFY, ORDER_DELETE, DAILY_CLOSURE);
        this.ntakregno = ntakregno;
        this.refid = refid;
    }

    protected synchronized void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log("received " + path + "?" + query + " " + body);
        if (!"POST".equals(ex.getRequestMethod()) || !path.equals(ex.getHttpContext().getPath()))
        {
            answer(ex, 404, "text/plain", "no such operation");
            return;
        }
        if (!ntakregno.equals(ex.getRequestHeaders().getFirst("ntak-regno")) || (refid != null && !refid.equals(ex.getRequestHeaders().getFirst("rms-refid"))))
        {
            answer(ex, 401, "text/plain", "unknown ntak-regno or rms-refid");
            return;
        }
        if (query == null || !query.matches("(.*&)?checkout=[^&]+(&.*)?"))
        {
            answer(ex, 400, "text/plain", "checkout missing");
            return;
        }
        Object parsed;
        try
        {
            parsed = Json.read(body);
        }
        catch (RuntimeException e)
        {
            answer(ex, 400, "text/plain", "bad JSON: " + e.getMessage());
            return;
        }
        if (path.equals(DAILY_CLOSURE))
        {
            answer(ex, 200, "text/plain", parsed instanceof Map ? closure(asMap(parsed)) : "InternalError");
            return;
        }
        if (!(parsed instanceof List))
        {
            answer(ex, 400, "text/plain", "array expected");
            return;
        }
        StringBuilder out = new StringBuilder();
        for (Object o : (List<?>) parsed)
        {
            String entry;
            if (path.equals(ORDER_DELETE))
            {
                entry = Json.quote(String.valueOf(o)) + ":" + Json.quote(delete(String.valueOf(o)));
            }
            else
            {
                Map<String, Object> order = asMap(o);
                entry = Json.quote(String.valueOf(order.get("sid"))) + ":" + order(order, path.equals(ORDER_MODIFY));
            }
            out.append(out.length() > 0 ? "," : "").append(entry);
        }
        answer(ex, 200, "application/json", "{" + out + "}");
    }

    // Takes a new order or a modification of one it holds; returns its error list as JSON.
    private String order(Map<String, Object> o, boolean modify)
    {
        String sid = str(o.get("sid"));
        String documentid = str(o.get("documentid"));
        String day = str(o.get("subjectday"));
        OffsetDateTime opened = time(o.get("opened"));
        OffsetDateTime closed = time(o.get("closed"));
        String error = null;
        if (sid == null)
        {
            error = "OrderIdNotSet";
        }
        else if (!modify && orders.containsKey(sid))
        {
            error = "OrderIdNotUnique";
        }
        else if (modify && !orders.containsKey(sid))
        {
            error = "OrderIdUnknown";
        }
        else if (modify && deleted.contains(sid))
        {
            error = "OrderNotModifiable";
        }
        else if (documentid == null)
        {
            error = "OrderDocumentIdNotSet";
        }
        else if (modify && documentids.get(sid).contains(documentid))
        {
            error = "OrderDocumentIdAlreadyExists";
        }
        else if (day == null || date(day) == null)
        {
            error = "SubjetcDayNotSet";
        }
        else if (closedDays.contains(day))
        {
            error = "SubjectDayClosed";
        }
        else if (o.get("takeaway") == null)
        {
            error = "OrderTakeAwayNotSet";
        }
        else if (!(o.get("totalamount") instanceof Double))
        {
            error = "OrderTotalAmountNotSet";
        }
        else if (opened == null || closed == null || closed.isBefore(opened))
        {
            error = "InternalError";
        }
        if (error != null)
        {
            log("refused " + (modify ? "modification " : "order ") + sid + " " + documentid + ": " + error);
            return "{\"error\":[\"" + error + "\"]}";
        }

        List<?> items = o.get("item") instanceof List ? (List<?>) o.get("item") : List.of();
        StringBuilder itemerrors = new StringBuilder();
        double sum = 0;
        for (int i = 0; i < items.size(); i++)
        {
            Map<String, Object> it = asMap(items.get(i));
            OffsetDateTime t = time(it.get("time"));
            String e = it.get("name") == null ? "ItemNameNotSet"
                    : it.get("template") == null && it.get("category") == null ? "ItemCategoryNotSet"
                    : !VATS.contains(String.valueOf(it.get("vat"))) ? "ItemVatNotSet"
                    : it.get("unitprice") == null ? "ItemUnitPriceNotSet"
                    : it.get("count") == null ? "ItemCountNotSet"
                    : t == null || t.isBefore(opened) || t.isAfter(closed) ? "ItemDateTimeNotSet" : null;
            if (e != null)
            {
                itemerrors.append(itemerrors.length() > 0 ? "," : "").append("{\"index\":").append(i).append(",\"error\":[\"").append(e).append("\"]}");
            }
            sum += it.get("value") instanceof Double ? (Double) it.get("value") : 0;
        }
        List<?> payments = o.get("payment") instanceof List ? (List<?>) o.get("payment") : List.of();
        StringBuilder paymenterrors = new StringBuilder();
        for (int i = 0; i < payments.size(); i++)
        {
            Map<String, Object> p = asMap(payments.get(i));
            double method = p.get("method") instanceof Double ? (Double) p.get("method") : 0;
            String e = method < 1 || method > 9 ? "PaymentMethodUnknown" : !(p.get("amount") instanceof Double) ? "PaymentAmountNotSet" : null;
            if (e != null)
            {
                paymenterrors.append(paymenterrors.length() > 0 ? "," : "").append("{\"index\":").append(i).append(",\"error\":[\"").append(e).append("\"]}");
            }
        }
        error = itemerrors.length() > 0 ? "OrderItemError" : paymenterrors.length() > 0 ? "OrderPaymentError"
                : sum != (Double) o.get("totalamount") ? "OrderTotalAmountMissmatch" : null;
        if (error != null)
        {
            log("refused " + (modify ? "modification " : "order ") + sid + " " + documentid + ": " + error + " items " + itemerrors + " payments " + paymenterrors);
            return "{\"error\":[\"" + error + "\"],\"itemerror\":[" + itemerrors + "],\"paymenterror\":[" + paymenterrors + "]}";
        }

        if (!modify)
        {
            orders.put(sid, o);
            documentids.put(sid, new HashSet<>());
        }
        documentids.get(sid).add(documentid);
        openDays.add(day);
        log("accepted " + (modify ? "modification " : "order ") + sid + " " + documentid + " day " + day + " total " + (long) sum + " items " + items.size() + " payments " + payments.size());
        return "{\"error\":[\"OK\"]}";
    }

    private String delete(String sid)
    {
        if (!orders.containsKey(sid) || deleted.contains(sid))
        {
            log("refused deletion " + sid + ": OrderNotModifiable");
            return "OrderNotModifiable";
        }
        deleted.add(sid);
        log("deleted order " + sid);
        return "OK";
    }

    // OK when the closure is well-formed and its day is the day of every order received since the
    // last closure.
    private String closure(Map<String, Object> c)
    {
        OffsetDateTime opened = time(c.get("opened"));
        OffsetDateTime closed = time(c.get("closed"));
        String day = str(c.get("subjectday"));
        String result = opened == null ? "ClosureOpenedDateTimeNotSet"
                : closed == null ? "ClosureClosedDateTimeNotSet"
                : closed.isBefore(opened) ? "ClosureDateTimesInvalidRelation"
                : day == null || date(day) == null ? "SubjetcDayNotSet"
                : closedDays.contains(day) ? "SubjectDayClosed"
                : !openDays.isEmpty() && !openDays.equals(Set.of(day)) ? "SubjectDayOverlapped" : "OK";
        if (result.equals("OK"))
        {
            closedDays.add(day);
            openDays.clear();
        }
        log("closure of " + day + " " + opened + " - " + closed + ": " + result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o)
    {
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    private static String str(Object o)
    {
        return o instanceof String && !((String) o).isEmpty() ? (String) o : null;
    }

    private static OffsetDateTime time(Object o)
    {
        try
        {
            return OffsetDateTime.parse(String.valueOf(o));
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private static LocalDate date(String s)
    {
        try
        {
            return LocalDate.parse(s);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    public static void main(String[] args) throws IOException
    {
        new RmsStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "NTAK0001", args.length > 2 ? args[2] : null).start();
    }
}
