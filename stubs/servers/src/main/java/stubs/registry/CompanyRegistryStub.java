// Stand-in of the company-registry REST API: GET {base}/search?value=<8 digits>&type=tax_number with the
// headers X-Api-Key and X-Client-Id (401 without them), optional X-Fields; 400 for a malformed number,
// otherwise a JSON array with the company of its own small table (empty for an unknown number).
// Base URL for the client: http://127.0.0.1:<port>/api/v2
// Run: java -cp stubs/servers/target/classes stubs.registry.CompanyRegistryStub <port> [apikey] [clientid]
package stubs.registry;

import com.sun.net.httpserver.HttpExchange;
import stubs.HttpStub;
import stubs.Json;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompanyRegistryStub extends HttpStub
{
    public static final String PATH = "/api/v2/search";
    private static final List<String> DEFAULT_FIELDS = List.of("long_name", "address", "status_code", "tax_number", "type", "group_members");
    private static final String TYPE = "application/json; charset=utf-8";

    private final String apiKey;
    private final String clientId;
    // 8-digit base number -> field name -> JSON value
    private final Map<String, Map<String, String>> companies = new HashMap<>();

    public CompanyRegistryStub(int port, String apiKey, String clientId)
    {
        super(port, "registry", PATH);
        this.apiKey = apiKey;
        this.clientId = clientId;
        company("12345676-2-41", "Minta Kereskedelmi Kft.", 1, "company",
                "{\"zip\":\"1051\",\"city\":\"Budapest\",\"place_name\":\"Fő\",\"place_category\":\"utca\",\"number\":\"12\","
                + "\"building\":\"A\",\"staircase\":\"2\",\"floor\":\"3\",\"door\":\"4\",\"parcel_number\":\"24680\"}", null);
        company("23456787-1-43", "Régi Szolgáltató Bt.", 2, "company",
                "{\"zip\":\"6720\",\"city\":\"Szeged\",\"place_name\":\"Kárász\",\"place_category\":\"utca\",\"number\":\"5\"}", null);
        company("17781231-5-44", "Példa ÁFA-csoport", 1, "group_tax_numbers", null,
                "[" + member("11111111-2-42", "Első Tag Zrt.", "9021 Győr, Baross Gábor út 3.", false) + ","
                + member("22222222-2-41", "Képviselő Tag Kft.", "1117 Budapest, Október huszonharmadika utca 8.", true) + "]");
    }

    private void company(String taxNumber, String name, int status, String type, String navAddress, String members)
    {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("long_name", "[{\"name\":" + Json.quote(name) + "}]");
        c.put("address", "[{\"address\":" + Json.quote(navAddress == null ? "" : address(navAddress)) + "}]");
        c.put("status_code", String.valueOf(status));
        c.put("tax_number", "[{\"tax_number\":" + Json.quote(taxNumber) + "}]");
        c.put("type", Json.quote(type));
        if (members != null)
        {
            c.put("group_members", members);
        }
        if (navAddress != null)
        {
            c.put("nav_address", navAddress);
        }
        companies.put(taxNumber.substring(0, 8), c);
    }

    // One-line address from the structured one: "1051 Budapest, Fő utca 12."
    private static String address(String nav)
    {
        return field(nav, "zip") + " " + field(nav, "city") + ", " + field(nav, "place_name") + " " + field(nav, "place_category") + " " + field(nav, "number") + ".";
    }

    private static String field(String json, String name)
    {
        int p = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return json.substring(p, json.indexOf('"', p));
    }

    private static String member(String taxNumber, String name, String address, boolean representative)
    {
        return "{\"name\":" + Json.quote(name) + ",\"address\":" + Json.quote(address) + ",\"tax_number\":" + Json.quote(taxNumber) + ",\"is_representative\":" + representative + "}";
    }

    protected synchronized void handle(HttpExchange ex) throws IOException
    {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String p : query == null ? new String[0] : query.split("&"))
        {
            int e = p.indexOf('=');
            q.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        String fieldsHeader = ex.getRequestHeaders().getFirst("X-Fields");
        log("GET " + ex.getRequestURI() + (fieldsHeader != null ? " X-Fields=" + fieldsHeader : ""));
        String value = q.getOrDefault("value", "");
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key")) || !clientId.equals(ex.getRequestHeaders().getFirst("X-Client-Id")))
        {
            answer(ex, 401, TYPE, "{\"message\":\"missing or wrong X-Api-Key / X-Client-Id\"}");
        }
        else if (!"GET".equals(ex.getRequestMethod()) || !"tax_number".equals(q.get("type")))
        {
            answer(ex, 400, TYPE, "{\"message\":\"only GET with type=tax_number is supported\"}");
        }
        else if (!value.matches("\\d{8}") || !checkDigitOk(value))
        {
            answer(ex, 400, TYPE, "{\"message\":\"malformed tax number: " + value.replace("\"", "") + "\"}");
        }
        else
        {
            Map<String, String> c = companies.get(value);
            List<String> fields = fieldsHeader == null ? DEFAULT_FIELDS : Arrays.asList(fieldsHeader.replace(" ", "").split(","));
            StringBuilder b = new StringBuilder("[");
            if (c != null)
            {
                for (String f : fields)
                {
                    if (c.containsKey(f))
                    {
                        b.append(b.length() > 1 ? "," : "{").append(Json.quote(f)).append(':').append(c.get(f));
                    }
                }
                b.append(b.length() > 1 ? "}" : "{}");
            }
            answer(ex, 200, TYPE, b.append("]").toString());
        }
    }

    // Hungarian tax number: the 8th digit is the check digit of the first seven (weights 9,7,3,1,9,7,3).
    private static boolean checkDigitOk(String n)
    {
        int[] w = {9, 7, 3, 1, 9, 7, 3};
        int sum = 0;
        for (int i = 0; i < 7; i++)
        {
            sum += (n.charAt(i) - '0') * w[i];
        }
        return (10 - sum % 10) % 10 == n.charAt(7) - '0';
    }

    public static void main(String[] args) throws IOException
    {
        new CompanyRegistryStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "test-key", args.length > 2 ? args[2] : "test-client").start();
    }
}
