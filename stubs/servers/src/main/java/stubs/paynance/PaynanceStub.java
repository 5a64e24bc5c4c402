/*
 * Stand-in of the Paynance card-payment REST service (test use only, 127.0.0.1).
 * Issues merchant tokens and checks the Bearer token on every other call, lists its one
 * terminal, runs sale and refund sessions (202 while the card is "in the terminal", then 200
 * with the outcome), keeps approved sales for refunds and aborts or reverses sessions on DELETE.
 * Decline rule (as the ospi stand-in): an amount whose forint value ends in 999 is declined (eventId 1006, "51").
 * Run: java -cp stubs/servers/target/classes stubs.paynance.PaynanceStub <port> [merchantId password sourceCode terminalId]
 */
package stubs.paynance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.HttpStub;
import stubs.Json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PaynanceStub
{
    /** GETs of a new session answered 202 before the outcome. */
    static final int CARD_POLLS = 2;

    private final HttpServer server;
    private final String merchantId;
    private final String password;
    private final String sourceCode;
    private final String terminalId;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private int counter;

    static class Session
    {
        String id, kind, terminalId, cashRegisterId, merchantReference, customerTrns, parent;
        long amount, refunded;
        int polls;
        String state = "PENDING"; // PENDING, APPROVED, DECLINED, ABORTED, REVERSED
        String message, errorCondition, authId, pspRef, pan, time;
        int eventId;
    }

    public PaynanceStub(int port, String merchantId, String password, String sourceCode, String terminalId) throws IOException
    {
        this.merchantId = merchantId;
        this.password = password;
        this.sourceCode = sourceCode;
        this.terminalId = terminalId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public synchronized List<String> log()
    {
        return new ArrayList<>(log);
    }

    private synchronized void note(String line)
    {
        log.add(line);
        System.out.println(line);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int[] code = new int[1];
        String answer;
        synchronized (this)
        {
            try
            {
                answer = dispatch(method, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Authorization"), body, code);
            }
            catch (RuntimeException e)
            {
                answer = err(code, 400, "Bad request: " + e);
            }
        }
        note(method + " " + ex.getRequestURI() + " " + body + " -> " + code[0] + " " + answer);
        HttpStub.send(ex, code[0], "application/json; charset=utf-8", answer);
    }

    private String dispatch(String method, String path, String query, String auth, String body, int[] code)
    {
        Map<String, Object> req = body.isBlank() ? new LinkedHashMap<>() : Json.object(body);
        if (method.equals("POST") && path.equals("/merchant-token"))
        {
            if (!merchantId.equals(req.get("merchantId")) || !password.equals(req.get("password")))
            {
                return err(code, 401, "Invalid merchant credentials");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            code[0] = 200;
            return "{\"accessToken\":" + Json.quote(token) + ",\"tokenType\":\"Bearer\",\"expiresIn\":3600}";
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
        {
            return err(code, 401, "Missing or unknown access token");
        }
        if (method.equals("POST") && path.equals("/devices/search"))
        {
            return devices(req, code);
        }
        if (method.equals("POST") && path.equals("/transactions/sale"))
        {
            return create("sale", req, code);
        }
        if (method.equals("POST") && path.equals("/transactions/refund"))
        {
            return create("refund", req, code);
        }
        if (path.startsWith("/sessions/"))
        {
            Session s = sessions.get(path.substring("/sessions/".length()));
            if (s == null)
            {
                return err(code, 404, "Unknown session");
            }
            if (method.equals("GET"))
            {
                return poll(s, code);
            }
            if (method.equals("DELETE"))
            {
                return abort(s, queryParam(query, "cashRegisterId"), code);
            }
        }
        return err(code, 404, "No such endpoint: " + method + " " + path);
    }

    private String devices(Map<String, Object> req, int[] code)
    {
        code[0] = 200;
        Object status = req.get("statusId");
        if (!sourceCode.equals(req.get("sourceCode")) || (status != null && !Double.valueOf(1).equals(status)))
        {
            return "{\"devices\":[]}";
        }
        return "{\"devices\":[{\"terminalId\":" + Json.quote(terminalId) + ",\"sourceCode\":" + Json.quote(sourceCode)
                + ",\"statusId\":1,\"status\":\"ONLINE\"}]}";
    }

    private String create(String kind, Map<String, Object> req, int[] code)
    {
        String id = (String) req.get("sessionId");
        Object amount = req.get("amount");
        if (id == null || id.isEmpty() || sessions.containsKey(id))
        {
            return err(code, 409, "Missing or duplicate sessionId");
        }
        if (!(amount instanceof Number) || ((Number) amount).longValue() <= 0)
        {
            return err(code, 400, "Amount must be positive");
        }
        if (!"348".equals(req.get("currencyCode")))
        {
            return err(code, 400, "Unsupported currencyCode");
        }
        if (!terminalId.equals(req.get("terminalId")))
        {
            return err(code, 400, "Unknown or empty terminalId");
        }
        if (kind.equals("sale") && !sourceCode.equals(req.get("sourceCode")))
        {
            return err(code, 400, "Unknown sourceCode");
        }
        Session s = new Session();
        s.id = id;
        s.kind = kind;
        s.terminalId = terminalId;
        s.cashRegisterId = (String) req.get("cashRegisterId");
        s.merchantReference = (String) req.get("merchantReference");
        s.customerTrns = (String) req.get("customerTrns");
        s.parent = (String) req.get("parentSessionId");
        s.amount = ((Number) amount).longValue();
        sessions.put(id, s);
        code[0] = 201;
        return "{\"sessionId\":" + Json.quote(id) + ",\"status\":\"PENDING\"}";
    }

    /** The outcome is decided when the card has been "in the terminal" for CARD_POLLS polls. */
    private String poll(Session s, int[] code)
    {
        if (s.state.equals("PENDING") && s.polls++ < CARD_POLLS)
        {
            code[0] = 202;
            return "{\"sessionId\":" + Json.quote(s.id) + ",\"status\":\"PENDING\"}";
        }
        if (s.state.equals("PENDING"))
        {
            decide(s);
        }
        code[0] = 200;
        boolean ok = s.state.equals("APPROVED");
        return "{\"success\":" + ok + ",\"eventId\":" + s.eventId + ",\"message\":" + Json.quote(s.message)
                + ",\"terminalId\":" + Json.quote(s.terminalId) + ",\"authorizationId\":" + Json.quote(s.authId)
                + ",\"primaryAccountNumberMasked\":" + Json.quote(s.pan) + ",\"applicationLabel\":\"VISA DEBIT\""
                + ",\"transactionDateTime\":" + Json.quote(s.time) + ",\"sessionId\":" + Json.quote(s.id)
                + ",\"tipAmount\":0,\"cashRegisterId\":" + Json.quote(s.cashRegisterId) + ",\"currencyCode\":\"348\""
                + ",\"customerTrns\":" + Json.quote(s.customerTrns) + ",\"merchantReference\":" + Json.quote(s.merchantReference)
                + ",\"amount\":" + s.amount + ",\"pspReference\":" + Json.quote(s.pspRef)
                + ",\"additionalData\":{\"store\":\"Stand-in Acquirer\",\"authCode\":" + Json.quote(s.authId)
                + ",\"terminalId\":" + Json.quote(s.terminalId) + ",\"errorCondition\":" + Json.quote(s.errorCondition) + "}}";
    }

    private void decide(Session s)
    {
        counter++;
        s.time = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        s.pan = "476173******" + String.format("%04d", 1000 + counter);
        s.pspRef = String.format("PSP%08d", counter);
        Session parent = s.kind.equals("refund") ? sessions.get(s.parent) : null;
        if ((s.amount / 100) % 1000 == 999)
        {
            decline(s, 1006, "51", "Declined: insufficient funds");
        }
        else if (parent != null && !(parent.kind.equals("sale") && parent.state.equals("APPROVED")))
        {
            decline(s, 1010, "12", "Declined: parent sale not refundable");
        }
        else if (parent != null && s.amount > parent.amount - parent.refunded)
        {
            decline(s, 1011, "13", "Declined: amount exceeds refundable");
        }
        else
        {
            s.state = "APPROVED";
            s.message = parent != null || s.kind.equals("sale") ? "Approved" : "Approved (stand-alone refund)";
            s.authId = String.format("A%05d", counter);
            if (parent != null)
            {
                parent.refunded += s.amount;
            }
        }
    }

    private static void decline(Session s, int eventId, String condition, String message)
    {
        s.state = "DECLINED";
        s.eventId = eventId;
        s.errorCondition = condition;
        s.message = message;
    }

    /** Aborts a pending session; reverses (voids) an approved one. */
    private String abort(Session s, String cashRegisterId, int[] code)
    {
        if (s.cashRegisterId != null && !s.cashRegisterId.equals(cashRegisterId))
        {
            return err(code, 403, "Session belongs to another cash register");
        }
        if (s.state.equals("PENDING"))
        {
            s.state = "ABORTED";
            s.eventId = 1003;
            s.message = "Aborted";
        }
        else if (s.state.equals("APPROVED"))
        {
            s.state = "REVERSED";
            s.message = "Reversed";
            Session parent = s.kind.equals("refund") ? sessions.get(s.parent) : null;
            if (parent != null)
            {
                parent.refunded -= s.amount;
            }
        }
        else
        {
            return err(code, 409, "Session already " + s.state.toLowerCase());
        }
        code[0] = 200;
        return "{\"sessionId\":" + Json.quote(s.id) + ",\"status\":" + Json.quote(s.state) + "}";
    }

    private static String err(int[] code, int status, String message)
    {
        code[0] = status;
        return "{\"message\":" + Json.quote(message) + "}";
    }

    private static String queryParam(String query, String name)
    {
        if (query != null)
        {
            for (String kv : query.split("&"))
            {
                if (kv.startsWith(name + "="))
                {
                    return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        PaynanceStub stub = args.length >= 5
                ? new PaynanceStub(port, args[1], args[2], args[3], args[4])
                : new PaynanceStub(port, "merchant", "secret", "SRC1", "T0001");
        stub.start();
        System.out.println("Paynance stand-in on http://127.0.0.1:" + port);
    }
}
