package hu.evdalin.adelehu.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Company lookup backed by the Cegjelzo API (api/v2/search).
 *
 * If the API key or client id is missing, the service returns the "not set properly" status
 * instead of calling the API.
 *
 * The endpoint returns a JSON ARRAY of search results, of which we use the first element.
 */
public class CegjelzoCheckVatService
{
    private static final Logger LOG = LogManager.getLogger(CegjelzoCheckVatService.class);

    /** Status returned when credentials are missing. */
    public static final String STATUS_NOT_CONFIGURED = "ERROR: External api was not set properly";

    /**
     * Used whenever the constructor gets a null or empty base URL.
     */
    public static final String DEFAULT_BASE_URL = "https://dev.api.cegjelzo.com/api/v2";

    /** Matches XXXXXXXX or XXXXXXXX-Y-ZZ (dashes optional), capturing the first 8 digits. */
    private static final Pattern HU_TAX_NUMBER = Pattern.compile("^(\\d{8})(?:-?\\d-?\\d{2})?$");

    /** Connect timeout: 5 s. */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /** Read timeout: 25 s. */
    private static final int READ_TIMEOUT_MS = 25000;
    /**
     * The socket timeout limits the wait between received packets, not the whole request, so a
     * slow but steady response can run past 25 s. The connection request timeout limits the wait
     * for a pooled connection.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(CONNECT_TIMEOUT_MS)
            .setSocketTimeout(READ_TIMEOUT_MS)
            .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
            .build();

    /** Maximum lengths for Customer fields; longer values are truncated. */
    private static final int MAX_CUSTOMER_NAME = 100;
    /**
     * MAX_CUSTOMER_NAME, MAX_ADDRESS_ZIP, MAX_ADDRESS_CITY and MAX_ADDRESS_PUBLIC_PLACE match the
     * upper bounds in Customer.Validate, so truncated values always pass its length checks.
     */
    private static final int MAX_ADDRESS_ZIP = 20;
    private static final int MAX_ADDRESS_CITY = 50;
    private static final int MAX_ADDRESS_PUBLIC_PLACE = 50;
    private static final int MAX_ADDRESS_PUBLIC_PLACE_TYPE = 20;
    private static final int MAX_ADDRESS_HOUSE_NUMBER = 50;
    private static final int MAX_TAXID = 20;

    private final String baseUrl;
    private final String apiKey;
    private final String clientId;
    /**
     * Unknown response fields are ignored, so fields added by the API do not break parsing. One
     * mapper is shared by every call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public CegjelzoCheckVatService(String baseUrl, String apiKey, String clientId)
    {
        // Null credentials become "", so isConfigured and the header setters never see null.
        this.baseUrl = (baseUrl == null || baseUrl.isEmpty()) ? DEFAULT_BASE_URL : baseUrl;
        this.apiKey = apiKey == null ? "" : apiKey;
        this.clientId = clientId == null ? "" : clientId;
    }

    /** True only when both the API key and the client id are present (the base URL falls back
     *  to DEFAULT_BASE_URL when absent). */
    public boolean isConfigured()
    {
        return !apiKey.isEmpty() && !clientId.isEmpty();
    }

    /**
     * Looks up a Hungarian tax number and returns the company name and address.
     * A group VAT number (type=group_tax_numbers) is resolved to its representative member.
     *
     * @param taxNumberRaw tax number in XXXXXXXX, XXXXXXXX-Y or XXXXXXXX-Y-ZZ form
     *                     (dashes are stripped). An EU-prefixed number like "HU12345678"
     *                     is rejected here as an invalid format.
     *                     Only Hungarian tax numbers are looked up.
     *                     On any failure (configuration, format, timeout, rate limit)
     *                     the returned object has Valid=false and Status explains why.
     */
    public ViesAnswer lookupHungarian(String taxNumberRaw)
    {
        ViesAnswer answer = new ViesAnswer();

        // The configuration check comes before the format check, so an unconfigured service
        // reports STATUS_NOT_CONFIGURED even for malformed input and never opens a connection.
        if (!isConfigured())
        {
            LOG.warn("Cegjelzo API not configured (ApiKey or ClientId missing)");
            answer.Status = STATUS_NOT_CONFIGURED;
            answer.Valid = false;
            return answer;
        }

        final String taxId = normalize(taxNumberRaw);
        if (taxId == null)
        {
            answer.Status = "ERROR: invalid tax number format";
            answer.Valid = false;
            return answer;
        }

        try
        {
            // Passing null xFields sends no X-Fields header, so the API returns its default field
            // set.
            final HttpResult response = executeSearch(taxId, null);
            // Non-2xx statuses do not throw; parseResponse maps them. Only network and I/O
            // failures reach the catch.
            return parseResponse(response.status, response.body);
        }
        catch (Exception e)
        {
            LOG.error("Cegjelzo request failed", e);
            answer.Status = toErrorStatus(e);
            answer.Valid = false;
            return answer;
        }
    }

    /**
     * Looks up a Hungarian tax number and returns the Customer address/name fields.
     * Uses the extended X-Fields header so the response includes address components.
     * CustomerName is the first long_name entry; address components map to the
     * individual Customer fields.
     */
    public TaxInfoAnswer lookupTaxInfo(String taxNumberRaw)
    {
        TaxInfoAnswer answer = new TaxInfoAnswer();
        // Valid is set to false up front, so every early return reports an invalid result.
        answer.Valid = false;

        if (!isConfigured())
        {
            LOG.warn("Cegjelzo API not configured (ApiKey or ClientId missing)");
            answer.Status = STATUS_NOT_CONFIGURED;
            return answer;
        }

        final String taxId = normalize(taxNumberRaw);
        if (taxId == null)
        {
            answer.Status = "ERROR: invalid tax number format";
            return answer;
        }

        try
        {
            // nav_address must be listed here; without it parseTaxInfo leaves every address field
            // empty.
            final String xFields = "long_name,status_code,type,group_members,tax_number,nav_address";
            final HttpResult response = executeSearch(taxId, xFields);
            TaxInfoAnswer result = parseTaxInfo(response.status, response.body);
            // Customer is null when nothing was found or parsing failed. If the result carried no
            // tax_number, truncate left "" and the queried 8-digit id is used instead, e.g.
            // "12345678".
            if (result.Customer != null && (result.Customer.Taxid == null || result.Customer.Taxid.isEmpty()))
            {
                result.Customer.Taxid = taxId;
            }
            return result;
        }
        catch (Exception e)
        {
            LOG.error("Cegjelzo tax info request failed", e);
            answer.Status = toErrorStatus(e);
            return answer;
        }
    }

    /** Immutable carrier for one completed HTTP round-trip. */
    private static final class HttpResult
    {
        final int status;
        final String body;
        HttpResult(int status, String body) { this.status = status; this.body = body; }
    }

    /**
     * Executes the Cegjelzo search request and returns the HTTP status + body.
     * Logs the outbound request URL (no auth headers) and the raw response.
     *
     * @param taxId   the normalised 8-digit tax number
     * @param xFields when non-empty, sent as the X-Fields header
     */
    private HttpResult executeSearch(String taxId, String xFields) throws Exception
    {
        // URIBuilder encodes the query values. The tax id is always 8 digits here.
        final URI uri = new URIBuilder(baseUrl + "/search")
                .addParameter("value", taxId)
                .addParameter("type", "tax_number")
                .build();

        if (xFields != null && !xFields.isEmpty())
        {
            LOG.info("Cegjelzo request: GET {} (X-Fields={})", uri, xFields);
        }
        else
        {
            LOG.info("Cegjelzo request: GET {}", uri);
        }

        HttpGet request = new HttpGet(uri);
        request.setConfig(REQUEST_CONFIG);
        request.setHeader("X-Api-Key", apiKey);
        request.setHeader("X-Client-Id", clientId);
        request.setHeader("Accept", "application/json");
        if (xFields != null && !xFields.isEmpty())
        {
            request.setHeader("X-Fields", xFields);
        }

        // A new client is created per call. Try-with-resources closes the response before the
        // client, and the body is read fully into a String first, so it survives both closes.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request))
        {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A missing entity becomes "", which then fails JSON parsing and yields an "ERROR:
            // ..." status.
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // The URI with the tax number and the full body are logged; the API key and client id
            // headers are not.
            LOG.info("Cegjelzo response: status={} body={}", status, body);
            return new HttpResult(status, body);
        }
    }

    /**
     * Maps HTTP status + body to a TaxInfoAnswer with Customer address fields.
     * Package-private so unit tests can drive it with arbitrary status/body combinations.
     * All Customer string fields are truncated to their designated MAX_* length.
     */
    TaxInfoAnswer parseTaxInfo(int httpStatus, String body)
    {
        TaxInfoAnswer answer = new TaxInfoAnswer();
        answer.Valid = false;

        // The specific statuses are tested before the generic 2xx range check; moving that check
        // up would hide their messages.
        if (httpStatus == 401 || httpStatus == 403)
        {
            answer.Status = "ERROR: unauthorized";
            return answer;
        }
        if (httpStatus == 429)
        {
            answer.Status = "ERROR: rate limit exceeded";
            return answer;
        }
        if (httpStatus == 400)
        {
            answer.Status = "ERROR: invalid request: " + extractServerMessage(body);
            return answer;
        }
        if (httpStatus < 200 || httpStatus >= 300)
        {
            answer.Status = "ERROR: HTTP " + httpStatus;
            return answer;
        }

        try
        {
            List<CegjelzoSearchResult> results = objectMapper.readValue(
                    body, new TypeReference<List<CegjelzoSearchResult>>() {});

            // An empty array or a JSON null body means "not found": Status "OK", Valid false,
            // Customer null, which callers can tell apart from an error.
            if (results == null || results.isEmpty())
            {
                answer.Status = "OK";
                return answer;
            }

            if (results.size() > 1)
            {
                LOG.info("Cegjelzo returned {} results; using the first entry", results.size());
            }

            CegjelzoSearchResult result = results.get(0);
            Customer customer = new Customer();

            // A group result is reported valid without checking status_code. Only the name and tax
            // id are copied, so the address fields keep their "" defaults.
            if ("group_tax_numbers".equals(result.type) && result.groupMembers != null
                    && !result.groupMembers.isEmpty())
            {
                GroupMember rep = findRepresentative(result.groupMembers);
                LOG.info("Cegjelzo group VAT tax info: {} members, using representative {}",
                        result.groupMembers.size(), rep.taxNumber);
                customer.CustomerName = truncate(rep.name, MAX_CUSTOMER_NAME);
                // A null member tax number becomes "", which lookupTaxInfo replaces with the
                // queried id.
                customer.Taxid = truncate(rep.taxNumber, MAX_TAXID);
                answer.Customer = customer;
                answer.Valid = true;
                answer.Status = "OK";
                return answer;
            }

            // CustomerName: first long_name entry.
            customer.CustomerName = truncate(firstName(result.longName), MAX_CUSTOMER_NAME);

            // Taxid: first tax_number entry.
            customer.Taxid = truncate(firstTaxNumber(result.taxNumbers), MAX_TAXID);

            // Address components come exclusively from nav_address.
            // If nav_address is absent the corresponding Customer fields remain empty.
            NavAddress nav = result.navAddress;
            if (nav != null)
            {
                customer.AddressZip = truncate(nav.zip, MAX_ADDRESS_ZIP);
                customer.AddressCity = truncate(nav.city, MAX_ADDRESS_CITY);
                customer.AddressPublicPlace = truncate(nav.placeName, MAX_ADDRESS_PUBLIC_PLACE);
                customer.AddressPublicPlaceType = truncate(nav.placeCategory, MAX_ADDRESS_PUBLIC_PLACE_TYPE);
                customer.AddressHouseNumber = truncate(composeHouseNumber(nav), MAX_ADDRESS_HOUSE_NUMBER);
            }

            answer.Customer = customer;
            // A missing status_code deserializes as 0 and so gives Valid=false.
            answer.Valid = (result.statusCode == 1);
            answer.Status = "OK";
            return answer;
        }
        catch (Exception e)
        {
            // Malformed JSON, including an empty body, ends up here with the parser's message as
            // the Status.
            LOG.error("Failed to parse Cegjelzo tax info response", e);
            answer.Status = "ERROR: " + e.getMessage();
            return answer;
        }
    }

    /** Truncates a string to maxLen; returns "" for null input. */
    static String truncate(String s, int maxLen)
    {
        if (s == null)
        {
            return "";
        }
        // Length is counted in UTF-16 chars, e.g. truncate("Budapest", 4) gives "Buda".
        return s.length() > maxLen ? s.substring(0, maxLen) : s;
    }

    /**
     * Composes a single human-readable house-number / building string from the nav_address
     * components: number, building, staircase, floor, door.  Parts that are absent are skipped.
     * Example: "12 A. ép. IV. em. 4. ajtó"
     */
    private static String composeHouseNumber(NavAddress nav)
    {
        // The number goes first without a label; every other part is written as "value label" with
        // single spaces between them. parcel_number is never used. Example: only floor "2" gives
        // "2 em.".
        StringBuilder sb = new StringBuilder();
        if (nav.number != null && !nav.number.isEmpty())
        {
            sb.append(nav.number);
        }
        appendPart(sb, nav.building, "ép.");
        appendPart(sb, nav.staircase, "lh.");
        appendPart(sb, nav.floor, "em.");
        appendPart(sb, nav.door, "ajtó");
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, String value, String label)
    {
        if (value != null && !value.isEmpty())
        {
            // The separator is added only after earlier text, so the result never starts with a
            // space.
            if (sb.length() > 0)
            {
                sb.append(" ");
            }
            sb.append(value).append(" ").append(label);
        }
    }

    /**
     * Maps HTTP status + JSON body to the ViesAnswer model.
     * Package-private so unit tests can drive it with arbitrary status/body combinations.
     */
    ViesAnswer parseResponse(int httpStatus, String body)
    {
        ViesAnswer answer = new ViesAnswer();

        if (httpStatus == 401 || httpStatus == 403)
        {
            answer.Status = "ERROR: unauthorized";
            answer.Valid = false;
            return answer;
        }
        if (httpStatus == 429)
        {
            answer.Status = "ERROR: rate limit exceeded";
            answer.Valid = false;
            return answer;
        }
        if (httpStatus == 400)
        {
            answer.Status = "ERROR: invalid request: " + extractServerMessage(body);
            answer.Valid = false;
            return answer;
        }
        if (httpStatus < 200 || httpStatus >= 300)
        {
            answer.Status = "ERROR: HTTP " + httpStatus;
            answer.Valid = false;
            return answer;
        }

        try
        {
            List<CegjelzoSearchResult> results = objectMapper.readValue(
                    body, new TypeReference<List<CegjelzoSearchResult>>() {});

            if (results == null || results.isEmpty())
            {
                answer.Status = "OK";
                answer.Valid = false;
                return answer;
            }

            if (results.size() > 1)
            {
                LOG.info("Cegjelzo returned {} results; using the first entry", results.size());
            }

            CegjelzoSearchResult result = results.get(0);

            // Same group handling as parseTaxInfo, except that here the representative's own
            // address string is returned.
            if ("group_tax_numbers".equals(result.type)
                    && result.groupMembers != null && !result.groupMembers.isEmpty())
            {
                GroupMember rep = findRepresentative(result.groupMembers);
                LOG.info("Cegjelzo group VAT lookup: {} members, using representative {}",
                        result.groupMembers.size(), rep.taxNumber);
                answer.Name = rep.name;
                answer.Address = rep.address;
                answer.Valid = true;
                answer.Status = "OK";
                return answer;
            }

            answer.Name = firstName(result.longName);
            // The address comes only from the "address" list; nav_address is not requested on this
            // path.
            answer.Address = firstAddress(result.address);
            // Only status_code 1 counts as a valid taxpayer.
            answer.Valid = (result.statusCode == 1);
            answer.Status = "OK";
            return answer;
        }
        catch (Exception e)
        {
            LOG.error("Failed to parse Cegjelzo response", e);
            answer.Status = "ERROR: " + e.getMessage();
            answer.Valid = false;
            return answer;
        }
    }

    /** Extracts the first 8 digits from an accepted tax-number form, or null if invalid. */
    private static String normalize(String taxNumberRaw)
    {
        if (taxNumberRaw == null)
        {
            return null;
        }
        final String stripped = taxNumberRaw.replace("-", "");
        // The regex runs on the raw input, where dashes are optional. "12345678-1-23" gives
        // "12345678". Surrounding whitespace or an "HU" prefix fails both checks.
        final Matcher matcher = HU_TAX_NUMBER.matcher(taxNumberRaw);
        if (matcher.matches())
        {
            return matcher.group(1);
        }
        // Otherwise accept any all-digit value (dashes removed) of at least 8 digits
        // and keep its first eight digits.
        if (stripped.length() >= 8 && stripped.chars().allMatch(Character::isDigit))
        {
            // Example: "1234-5678-9" fails the regex, strips to "123456789" and becomes
            // "12345678".
            return stripped.substring(0, 8);
        }
        return null;
    }

    private static String firstName(List<NameEntry> entries)
    {
        // Returns null when the list is missing or empty, or when the first entry has no name.
        return (entries == null || entries.isEmpty()) ? null : entries.get(0).name;
    }

    private static String firstAddress(List<AddressEntry> entries)
    {
        return (entries == null || entries.isEmpty()) ? null : entries.get(0).address;
    }

    private static String firstTaxNumber(List<TaxNumberEntry> entries)
    {
        return (entries == null || entries.isEmpty()) ? null : entries.get(0).taxNumber;
    }

    private static GroupMember findRepresentative(List<GroupMember> members)
    {
        // Returns the first member flagged is_representative, skipping null entries. If none is
        // flagged, the first list element is used.
        for (GroupMember m : members)
        {
            if (m != null && m.isRepresentative)
            {
                return m;
            }
        }
        return members.get(0);
    }

    /** Maps network/timeout exceptions to Status strings. */
    static String toErrorStatus(Exception e)
    {
        // ConnectTimeoutException covers the connect phase; SocketTimeoutException means no data
        // arrived within READ_TIMEOUT_MS. Any other exception uses its message, which may be null
        // and then gives "ERROR: null".
        if (e instanceof ConnectTimeoutException)
        {
            return "ERROR: connection timeout";
        }
        if (e instanceof SocketTimeoutException)
        {
            return "ERROR: request timeout";
        }
        return "ERROR: " + e.getMessage();
    }

    /** Extracts the "message" field from a JSON error body; falls back to the raw body. */
    private String extractServerMessage(String body)
    {
        try
        {
            CegjelzoErrorResponse err = objectMapper.readValue(body, CegjelzoErrorResponse.class);
            // Falls back to the raw body when it is not JSON or has no message field, so the 400
            // status still carries the server's text.
            return (err != null && err.message != null) ? err.message : body;
        }
        catch (Exception e)
        {
            return body;
        }
    }

    // --- Jackson DTOs for the cegjelzo search response array -------------------------------

    /** One element of the search response array. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class CegjelzoSearchResult
    {
        @JsonProperty("long_name")
        public List<NameEntry> longName;

        @JsonProperty("address")
        public List<AddressEntry> address;

        /**
         * This is a primitive int, so an absent status_code reads as 0 and counts as not valid.
         */
        @JsonProperty("status_code")
        public int statusCode;

        @JsonProperty("tax_number")
        public List<TaxNumberEntry> taxNumbers;

        /** Result type; "group_tax_numbers" marks a group VAT number. */
        @JsonProperty("type")
        public String type;

        @JsonProperty("group_members")
        public List<GroupMember> groupMembers;

        /**
         * NAV-provided address components (requested via X-Fields).
         * Null when the response does not contain it.
         */
        @JsonProperty("nav_address")
        public NavAddress navAddress;
    }

    /**
     * Structured address from the nav_address object:
     * zip, city, place_name, place_category, number, building, staircase, floor, door, parcel_number.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class NavAddress
    {
        @JsonProperty("zip")
        public String zip;

        @JsonProperty("city")
        public String city;

        @JsonProperty("place_name")
        public String placeName;

        @JsonProperty("place_category")
        public String placeCategory;

        @JsonProperty("number")
        public String number;

        @JsonProperty("building")
        public String building;

        @JsonProperty("staircase")
        public String staircase;

        @JsonProperty("floor")
        public String floor;

        @JsonProperty("door")
        public String door;

        @JsonProperty("parcel_number")
        public String parcelNumber;
    }

    /** long_name entry. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class NameEntry
    {
        @JsonProperty("name")
        public String name;
    }

    /** address entry. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class AddressEntry
    {
        @JsonProperty("address")
        public String address;
    }

    /** tax_number entry. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class TaxNumberEntry
    {
        @JsonProperty("tax_number")
        public String taxNumber;
    }

    /**
     * One member of a group-VAT result's group_members array.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class GroupMember
    {
        @JsonProperty("name")
        public String name;

        @JsonProperty("address")
        public String address;

        @JsonProperty("tax_number")
        public String taxNumber;

        /**
         * This is a primitive boolean, so an absent flag reads as false.
         */
        @JsonProperty("is_representative")
        public boolean isRepresentative;
    }

    /** Error envelope ("message" field). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class CegjelzoErrorResponse
    {
        @JsonProperty("message")
        public String message;
    }
}
