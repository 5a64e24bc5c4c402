// Stand-in of the receipt upload server (ReceiptFinder): POST <url> with basic auth and a JSON array of
// receipts; it validates each one, stores the new ones and answers 200, or 207 with per-item errors
// ("already_exists" for a receipt it already holds). Plain http on 127.0.0.1.
// Run: java -cp stubs/servers/target/classes stubs.upload.UploadStub <port> [login] [password]
package stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class UploadStub
{
    public static final String PATH = "/upload";
    private static final Set<String> BLOCK_TYPES = Set.of("RECEIPT", "INVOICE", "REFUND", "EMPTIES", "VOID", "NONFISCAL",
            "PAYIN", "PAYOUT", "DAYOPENING", "ORDER", "FUELCARD", "FUELCARDVOID", "HEALTHCARD", "HEALTHCARDVOID", "CASHREPORT", "CLOSURE");
    private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}([+-]\\d{2}:\\d{2}|Z)");
    private static final Pattern AP = Pattern.compile("[A-Z]\\d{8}");
    private static final Pattern TAXNUMBER = Pattern.compile("\\d{8}(-\\d-\\d{2})?");

    private final int port;
    private final String auth;
    private final Map<String, Map<String, Object>> stored = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer server;

    public UploadStub(int port, String login, String password)
    {
        this.port = port;
        this.auth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        log("listening on 127.0.0.1:" + port + PATH);
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
            log("stopped");
        }
    }

    public synchronized List<String> log()
    {
        return new ArrayList<>(log);
    }

    private synchronized void log(String line)
    {
        log.add(line);
        System.out.println("[upload] " + line);
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()))
        {
            answer(ex, 405, "{\"status\":\"Error\",\"message\":\"POST only\"}");
            return;
        }
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization")))
        {
            answer(ex, 401, "{\"status\":\"Unauthorized\",\"message\":\"bad credentials\"}");
            return;
        }
        Object parsed;
        try
        {
            parsed = new Json(body).value();
        }
        catch (RuntimeException e)
        {
            answer(ex, 400, "{\"status\":\"Error\",\"message\":\"" + esc(e.getMessage()) + "\"}");
            return;
        }
        if (!(parsed instanceof List))
        {
            answer(ex, 400, "{\"status\":\"Error\",\"message\":\"array expected\"}");
            return;
        }
        List<?> items = (List<?>) parsed;
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < items.size(); i++)
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> r = items.get(i) instanceof Map ? (Map<String, Object>) items.get(i) : Map.of();
            String validator = validate(r);
            String key = r.get("ap_number") + " " + r.get("block_type") + " " + r.get("receipt_number")
                    + (r.get("invoice_number") != null ? " " + r.get("invoice_number") : "");
            String error = null;
            if (!validator.isEmpty())
            {
                error = "{\"validator\":{" + validator + "},\"details\":{}}";
                log("invalid [" + i + "] " + key + " " + validator);
            }
            else if (stored.containsKey(key))
            {
                error = "{\"validator\":{},\"details\":{\"already_exists\":\"" + esc(key) + "\"}}";
                log("already_exists [" + i + "] " + key);
            }
            else
            {
                stored.put(key, r);
                log("stored [" + i + "] " + key + " " + r.get("block_timestamp") + " " + ((String) r.get("block_content")).length() + " chars");
            }
            if (error != null)
            {
                errors.append(errors.length() > 0 ? "," : "").append('"').append(i).append("\":").append(error);
            }
        }
        if (errors.length() == 0)
        {
            answer(ex, 200, "{\"status\":\"OK\",\"message\":\"" + items.size() + " stored\"}");
        }
        else
        {
            answer(ex, 207, "{\"status\":\"Validation Fail\",\"message\":\"some receipts were not stored\",\"errors\":{" + errors + "}}");
        }
    }

    // Returns the validator entries ("field":["message"],...) of one receipt, empty when it is valid.
    private static String validate(Map<String, Object> r)
    {
        StringBuilder v = new StringBuilder();
        Object ts = r.get("block_timestamp");
        if (!(ts instanceof String) || !TIMESTAMP.matcher((String) ts).matches())
        {
            field(v, "block_timestamp", "Invalid date format: " + ts);
        }
        if (!BLOCK_TYPES.contains(String.valueOf(r.get("block_type"))))
        {
            field(v, "block_type", "Invalid value");
        }
        if (!(r.get("ap_number") instanceof String) || !AP.matcher((String) r.get("ap_number")).matches())
        {
            field(v, "ap_number", "Invalid value");
        }
        if (!(r.get("receipt_number") instanceof String) || ((String) r.get("receipt_number")).isEmpty() || "null".equals(r.get("receipt_number")))
        {
            field(v, "receipt_number", "Required");
        }
        if (!(r.get("block_content") instanceof String) || ((String) r.get("block_content")).isBlank())
        {
            field(v, "block_content", "Required");
        }
        if (r.get("tax_number") != null && !TAXNUMBER.matcher(String.valueOf(r.get("tax_number"))).matches())
        {
            field(v, "tax_number", "Invalid value");
        }
        return v.toString();
    }

    private static void field(StringBuilder v, String name, String message)
    {
        v.append(v.length() > 0 ? "," : "").append('"').append(name).append("\":[\"").append(esc(message)).append("\"]");
    }

    private void answer(HttpExchange ex, int status, String json) throws IOException
    {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(b);
        }
        log("answer " + status + " " + json);
    }

    private static String esc(String s)
    {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Minimal JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Double.
    private static final class Json
    {
        private final String s;
        private int i;

        Json(String s)
        {
            this.s = s;
        }

        Object value()
        {
            skip();
            if (i >= s.length())
            {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            char c = s.charAt(i);
            if (c == '{')
            {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}')
                {
                    i++;
                    return m;
                }
                do
                {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                }
                while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}')
                {
                    throw new IllegalArgumentException("'}' expected at " + (i - 1));
                }
                return m;
            }
            if (c == '[')
            {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']')
                {
                    i++;
                    return l;
                }
                do
                {
                    l.add(value());
                    skip();
                }
                while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']')
                {
                    throw new IllegalArgumentException("']' expected at " + (i - 1));
                }
                return l;
            }
            if (c == '"')
            {
                return string();
            }
            for (String w : new String[] {"true", "false", "null"})
            {
                if (s.startsWith(w, i))
                {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
            {
                i++;
            }
            return Double.valueOf(s.substring(st, i));
        }

        private String string()
        {
            expect('"');
            StringBuilder b = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"')
            {
                if (c == '\\')
                {
                    c = s.charAt(i++);
                    switch (c)
                    {
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                        default: break;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void expect(char c)
        {
            if (i >= s.length() || s.charAt(i) != c)
            {
                throw new IllegalArgumentException("'" + c + "' expected at " + i);
            }
            i++;
        }

        private void skip()
        {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            {
                i++;
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        new UploadStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "upload", args.length > 2 ? args[2] : "secret").start();
    }
}
