// Stand-in of the receipt upload server (ReceiptFinder): POST <url> with basic auth and a JSON array of
// receipts; it validates each one, stores the new ones and answers 200, or 207 with per-item errors
// ("already_exists" for a receipt it already holds). Plain http on 127.0.0.1.
// Run: java -cp stubs/servers/target/classes stubs.upload.UploadStub <port> [login] [password]
package stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import stubs.HttpStub;
import stubs.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class UploadStub extends HttpStub
{
    public static final String PATH = "/upload";
    private static final Set<String> BLOCK_TYPES = Set.of("RECEIPT", "INVOICE", "REFUND", "EMPTIES", "VOID", "NONFISCAL",
            "PAYIN", "PAYOUT", "DAYOPENING", "ORDER", "FUELCARD", "FUELCARDVOID", "HEALTHCARD", "HEALTHCARDVOID", "CASHREPORT", "CLOSURE");
    private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}([+-]\\d{2}:\\d{2}|Z)");
    private static final Pattern AP = Pattern.compile("[A-Z]\\d{8}");
    private static final Pattern TAXNUMBER = Pattern.compile("\\d{8}(-\\d-\\d{2})?");
    private static final String TYPE = "application/json";

    private final String auth;
    private final Map<String, Map<String, Object>> stored = new LinkedHashMap<>();

    public UploadStub(int port, String login, String password)
    {
        super(port, "upload", PATH);
        this.auth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    protected synchronized void handle(HttpExchange ex) throws IOException
    {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()))
        {
            answer(ex, 405, TYPE, "{\"status\":\"Error\",\"message\":\"POST only\"}");
            return;
        }
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization")))
        {
            answer(ex, 401, TYPE, "{\"status\":\"Unauthorized\",\"message\":\"bad credentials\"}");
            return;
        }
        Object parsed;
        try
        {
            parsed = Json.read(body);
        }
        catch (RuntimeException e)
        {
            answer(ex, 400, TYPE, "{\"status\":\"Error\",\"message\":" + Json.quote(e.getMessage()) + "}");
            return;
        }
        if (!(parsed instanceof List))
        {
            answer(ex, 400, TYPE, "{\"status\":\"Error\",\"message\":\"array expected\"}");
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
                error = "{\"validator\":{},\"details\":{\"already_exists\":" + Json.quote(key) + "}}";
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
            answer(ex, 200, TYPE, "{\"status\":\"OK\",\"message\":\"" + items.size() + " stored\"}");
        }
        else
        {
            answer(ex, 207, TYPE, "{\"status\":\"Validation Fail\",\"message\":\"some receipts were not stored\",\"errors\":{" + errors + "}}");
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
        v.append(v.length() > 0 ? "," : "").append('"').append(name).append("\":[").append(Json.quote(message)).append("]");
    }

    public static void main(String[] args) throws IOException
    {
        new UploadStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "upload", args.length > 2 ? args[2] : "secret").start();
    }
}
