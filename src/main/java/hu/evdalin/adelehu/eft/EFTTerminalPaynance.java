/*
 * Implements the EFT communication interface over a remote payment REST API. The constructor
 * checks the configuration and builds one shared HTTP client, a token manager and an API client.
 * If the base URL or credentials are missing, those objects stay null and each public operation
 * answers CannotOpen. CashierLogin fetches an access token and sets the logged-in flag that
 * Transaction requires, and CloseTerminal clears that flag. Sales and refunds post a request under
 * a fresh session id, then poll that session until it reaches a final state or times out, and map
 * it to an EFTTransactionAnswer. Successful sales record their session id under the merchant
 * reference for later refunds and cancels, and every HTTP error or IOException is returned as an
 * answer rather than thrown.
 */
package hu.evdalin.adelehu.eft;

import com.google.gson.Gson;

import hu.evdalin.adelehu.eft.paynance.PaynanceClient;
import hu.evdalin.adelehu.eft.paynance.PaynanceHttpResponse;
import hu.evdalin.adelehu.eft.paynance.PaynanceSessionStore;
import hu.evdalin.adelehu.eft.paynance.PaynanceTokenManager;
import hu.evdalin.adelehu.eft.paynance.dto.DeviceSearchRequest;
import hu.evdalin.adelehu.eft.paynance.dto.RefundRequest;
import hu.evdalin.adelehu.eft.paynance.dto.SaleRequest;
import hu.evdalin.adelehu.eft.paynance.dto.SessionAdditionalData;
import hu.evdalin.adelehu.eft.paynance.dto.SessionResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EFT communication driver for the Paynance card-terminal REST API.
 *
 * <p>This driver is a thin wrapper around {@link PaynanceClient} +
 * {@link PaynanceTokenManager}; the DTOs live in the package
 * {@code hu.evdalin.adelehu.eft.paynance.dto}.
 */
public class EFTTerminalPaynance implements EFTCommunication {
    private static final Logger log = LoggerFactory.getLogger(EFTTerminalPaynance.class);

    /**
     * Sent as currencyCode in every sale and refund request.
     */
    private static final String CURRENCY_CODE_HUF = "348";
    /**
     * Fixed description attached to each sale; refunds build their own text from the reference
     * instead.
     */
    private static final String DEFAULT_CUSTOMER_TRNS = "Bankkartyas fizetes";

    /**
     * Used only when the session carries no transaction time, to format the current time in the
     * same pattern as the formatter below.
     */
    private static final SimpleDateFormat ANSWER_DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    private static final DateTimeFormatter ANSWER_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    // ── Configuration ───────────────────────────────────────────────────────
    private final String merchantId;
    private final String password;
    private final String sourceCode;
    private final String terminalId;
    /**
     * Not final because init replaces an empty value with the local host name.
     */
    private String cashRegisterId;
    private final String baseUrl;
    /**
     * Sleep between two session polls; together with pollTimeoutMs it sets how many polls a
     * transaction can take.
     */
    private final long pollIntervalMs;
    private final long pollTimeoutMs;

    // ── State ───────────────────────────────────────────────────────────────
    private PaynanceClient client;
    /**
     * client and tokenManager are both left null when init returns early; isReady tests exactly
     * these two fields.
     */
    private PaynanceTokenManager tokenManager;
    /**
     * Filled by doSale with merchant reference to session id and read by doRefund and doCancel;
     * getLastSessionId is the cancel fallback.
     */
    private final PaynanceSessionStore sessionStore = new PaynanceSessionStore();
    private final Gson gson = new Gson();

    /**
     * Set by a successful CashierLogin and cleared by CloseTerminal; Transaction refuses to run
     * while it is false.
     */
    private boolean cashierloggedin = false;

    /** Construct from raw config values. */
    public EFTTerminalPaynance(String merchantId,
                               String password,
                               String sourceCode,
                               String terminalId,
                               String cashRegisterId,
                               String baseUrl,
                               long pollIntervalMs,
                               long pollTimeoutMs) {
        this.merchantId = merchantId;
        this.password = password;
        this.sourceCode = sourceCode;
        this.terminalId = terminalId;
        this.cashRegisterId = cashRegisterId;
        this.baseUrl = baseUrl;
        this.pollIntervalMs = pollIntervalMs;
        this.pollTimeoutMs = pollTimeoutMs;
        // Runs after every field is assigned because it reads them all and may overwrite
        // cashRegisterId, which is why the log line reads this.cashRegisterId afterwards.
        init();
        log.info("EFTTerminalPaynance created (baseUrl={}, terminalId={}, cashRegisterId={})",
                baseUrl, terminalId, this.cashRegisterId);
    }

    private void init() {
        // A missing base URL or missing credentials return before any client is built, leaving the
        // driver permanently not ready.
        if (baseUrl == null || baseUrl.isEmpty()) {
            log.error("Paynance.BaseUrl is not configured. Paynance EFT will not be available.");
            return;
        }
        if (merchantId == null || merchantId.isEmpty()
                || password == null || password.isEmpty()) {
            log.error("Paynance.MerchantId / Paynance.Password is not configured. Paynance EFT will not be available.");
            return;
        }
        // A missing terminal id only produces a warning; the clients are still built and requests
        // carry the empty value.
        if (terminalId == null || terminalId.isEmpty()) {
            log.warn("Paynance.TerminalId is not configured. Sale requests will fail validation on the server side.");
        }
        if (cashRegisterId == null || cashRegisterId.isEmpty()) {
            try {
                // If the host name cannot be resolved, cashRegisterId keeps its empty value and is
                // sent that way in requests and cancels.
                cashRegisterId = InetAddress.getLocalHost().getHostName();
                log.info("Paynance.CashRegisterId not set, using local host name: {}", cashRegisterId);
            } catch (UnknownHostException e) {
                log.error("Paynance.CashRegisterId not set and local host name could not be resolved", e);
            }
        }

        // One OkHttpClient is shared by the token manager and the API client; a single call may
        // block up to 60 seconds on reads or writes.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // Built first because the API client takes the token manager as a dependency.
        this.tokenManager = new PaynanceTokenManager(baseUrl, merchantId, password, httpClient, gson);
        this.client = new PaynanceClient(baseUrl, httpClient, gson, tokenManager);
    }

    private boolean isReady() {
        return client != null && tokenManager != null;
    }

    // ── EFTCommunication ────────────────────────────────────────────────────

    @Override
    public EFTTransactionAnswer CashierLogin(@NonNull String username) {
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.TransactionSuccess = false;
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        if (!isReady()) {
            answer.ComStatus = EFTCommunicationStatus.CannotOpen;
            return answer;
        }
        try {
            // The token is fetched only to prove that the credentials work, and its value is not
            // used here; the username is never sent, only echoed back in CashierId.
            tokenManager.getAccessToken();
            cashierloggedin = true;
            answer.ComStatus = EFTCommunicationStatus.Success;
            answer.TransactionSuccess = true;
            answer.CashierId = username;
            log.info("Paynance CashierLogin OK (user={}, terminal={})", username, terminalId);
        } catch (IOException e) {
            log.error("Paynance CashierLogin failed", e);
            // ProtocolError is used as the catch-all; the message goes into ResponseText.
            answer.ComStatus = EFTCommunicationStatus.ProtocolError;
            answer.ResponseText = e.getMessage();
        }
        return answer;
    }

    @Override
    public EFTTransactionAnswer Transaction(@NonNull EFTTransactionType transactiontype,
                                            int value,
                                            @NonNull String referenceid) {
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.TransactionSuccess = false;
        // Readiness is checked before login state, so an unconfigured driver answers CannotOpen
        // with ValidationStatus left unset.
        if (!isReady()) {
            answer.ComStatus = EFTCommunicationStatus.CannotOpen;
            return answer;
        }
        if (!cashierloggedin) {
            answer.ValidationStatus = EFTRequestValidationStatus.CashierNotLogged;
            log.info("Paynance: cashier not logged in. Cannot use Transaction.");
            return answer;
        }
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;

        // Each handled branch returns its own freshly built answer, so the ValidationStatus set
        // above only matters for the default case. Every other type, such as CashierLogin or
        // CloseTerminal, yields RequestTypeInvalid.
        switch (transactiontype) {
            case Purchase:
                return doSale(value, referenceid);
            case MerchandiseReturn:
                return doRefund(value, referenceid);
            case Cancel:
                // Cancel ignores the amount and works only from the reference.
                return doCancel(referenceid);
            default:
                answer.ValidationStatus = EFTRequestValidationStatus.RequestTypeInvalid;
                return answer;
        }
    }

    @Override
    public EFTTransactionAnswer CloseTerminal() {
        log.info("Paynance: CloseTerminal is a no-op (host-side managed)");
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        answer.ComStatus = isReady() ? EFTCommunicationStatus.Success : EFTCommunicationStatus.CannotOpen;
        answer.TransactionSuccess = isReady();
        // The flag is cleared only when ready; an unready driver could never have set it, because
        // CashierLogin returns first.
        if (isReady()) cashierloggedin = false;
        return answer;
    }

    @Override
    public EFTTransactionAnswer ParameterDownload() {
        // Paynance has no equivalent endpoint. No-op success.
        log.info("Paynance: ParameterDownload is a no-op (no Paynance endpoint)");
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        answer.ComStatus = isReady() ? EFTCommunicationStatus.Success : EFTCommunicationStatus.CannotOpen;
        answer.TransactionSuccess = isReady();
        return answer;
    }

    @Override
    public EFTTransactionAnswer Handshake() {
        // A device search serves as the reachability check; success is reported
        // as both ComStatus=Success and TransactionSuccess=true.
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        answer.TransactionSuccess = false;
        if (!isReady()) {
            answer.ComStatus = EFTCommunicationStatus.CannotOpen;
            return answer;
        }
        try {
            // Only sourceCode is filled in, and the result is judged by HTTP status alone; the
            // response body is read only on failure.
            DeviceSearchRequest r = new DeviceSearchRequest();
            r.sourceCode = sourceCode;
            PaynanceHttpResponse resp = client.devicesSearch(r);
            if (resp.isSuccessful()) {
                answer.ComStatus = EFTCommunicationStatus.Success;
                answer.TransactionSuccess = true;
            } else {
                answer.ComStatus = httpCodeToComStatus(resp.code);
                answer.ResponseCode = String.valueOf(resp.code);
                answer.ResponseText = resp.body;
            }
        } catch (IOException e) {
            log.error("Paynance handshake failed", e);
            answer.ComStatus = EFTCommunicationStatus.ProtocolError;
            answer.ResponseText = e.getMessage();
        }
        return answer;
    }

    // ── Implementation helpers ──────────────────────────────────────────────

    private EFTTransactionAnswer doSale(int amountHuf, String referenceid) {
        // A new random session id for every sale; it is the key for polling and the value stored
        // after success.
        String sessionId = UUID.randomUUID().toString();
        // An empty reference is replaced by a random UUID, so such a sale is stored under a key
        // the caller never sees.
        String merchantReference = (referenceid == null || referenceid.isEmpty())
                ? UUID.randomUUID().toString()
                : referenceid;
        // Cast to long before multiplying so a large int cannot overflow; for example 1500 HUF
        // becomes 150000 hundredths, which the log labels fillér.
        long amountFiller = (long) amountHuf * 100L;

        SaleRequest req = new SaleRequest();
        req.sessionId = sessionId;
        req.sourceCode = sourceCode;
        req.terminalId = terminalId;
        req.cashRegisterId = cashRegisterId;
        req.amount = amountFiller;
        req.currencyCode = CURRENCY_CODE_HUF;
        req.merchantReference = merchantReference;
        req.customerTrns = DEFAULT_CUSTOMER_TRNS;
        // No tip is ever sent.
        req.tipAmount = 0;

        try {
            log.info("Paynance sale: sessionId={} amount={} HUF ({} fillér) terminal={}",
                    sessionId, amountHuf, amountFiller, terminalId);
            PaynanceHttpResponse resp = client.sale(req);
            if (!resp.isSuccessful()) {
                // A non-2xx reply ends the sale here, without polling and without storing
                // anything.
                return errorAnswer(referenceid, resp);
            }
            // An IOException thrown while polling propagates to the catch below and becomes a
            // ProtocolError answer.
            EFTTransactionAnswer answer = pollSession(sessionId, referenceid);
            // Remember the sessionId under merchantReference so a later
            // MerchandiseReturn / Cancel can find it.
            if (Boolean.TRUE.equals(answer.TransactionSuccess)) {
                // Failed or timed-out sales are not stored, so a later refund for them falls back
                // to using the reference itself as the parent.
                sessionStore.put(merchantReference, sessionId);
            }
            return answer;
        } catch (IOException e) {
            log.error("Paynance sale failed", e);
            return ioErrorAnswer(referenceid, e);
        }
    }

    private EFTTransactionAnswer doRefund(int amountHuf, String referenceid) {
        // Look up the sale's sessionId by the reference; if unknown, the
        // reference itself is used as the parent sessionId.
        String parentSessionId = sessionStore.get(referenceid);
        // Unknown references are passed through as the parent session id, so callers may also
        // refund by raw session id.
        if (parentSessionId == null) parentSessionId = referenceid;

        String sessionId = UUID.randomUUID().toString();
        // The refund's own merchant reference is random and is never stored, so this refund cannot
        // later be looked up by reference.
        String merchantReference = UUID.randomUUID().toString();
        long amountFiller = (long) amountHuf * 100L;

        RefundRequest req = new RefundRequest();
        req.sessionId = sessionId;
        req.terminalId = terminalId;
        req.cashRegisterId = cashRegisterId;
        req.parentSessionId = parentSessionId;
        req.amount = amountFiller;
        req.currencyCode = CURRENCY_CODE_HUF;
        req.merchantReference = merchantReference;
        // The original reference is embedded in the description so the refund can be traced to its
        // sale.
        req.customerTrns = "Visszateritese: " + referenceid;

        try {
            log.info("Paynance refund: sessionId={} parentSessionId={} amount={} HUF ({} fillér)",
                    sessionId, parentSessionId, amountHuf, amountFiller);
            PaynanceHttpResponse resp = client.refund(req);
            if (!resp.isSuccessful()) {
                return errorAnswer(referenceid, resp);
            }
            // Unlike a sale, a refund's result is not recorded in the session store, whatever its
            // outcome.
            return pollSession(sessionId, referenceid);
        } catch (IOException e) {
            log.error("Paynance refund failed", e);
            return ioErrorAnswer(referenceid, e);
        }
    }

    private EFTTransactionAnswer doCancel(String referenceid) {
        String sessionId = sessionStore.get(referenceid);
        // When the reference is unknown, the store's last session id is aborted instead.
        if (sessionId == null) sessionId = sessionStore.getLastSessionId();

        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.TransactionSuccess = false;
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        answer.ReferenceId = referenceid;

        // If no session can be found, the method answers ReferenceIdInvalid without any HTTP call,
        // and ComStatus is left unset.
        if (sessionId == null) {
            log.info("Paynance cancel: no sessionId known for referenceid={}", referenceid);
            answer.ValidationStatus = EFTRequestValidationStatus.ReferenceIdInvalid;
            return answer;
        }
        try {
            log.info("Paynance cancel: sessionId={} cashRegisterId={}", sessionId, cashRegisterId);
            // Success is judged by the abort call's HTTP status alone; the aborted session is not
            // polled afterwards.
            PaynanceHttpResponse resp = client.abortSession(sessionId, cashRegisterId);
            if (resp.isSuccessful()) {
                answer.ComStatus = EFTCommunicationStatus.Success;
                answer.TransactionSuccess = true;
                return answer;
            }
            return errorAnswer(referenceid, resp);
        } catch (IOException e) {
            log.error("Paynance cancel failed", e);
            return ioErrorAnswer(referenceid, e);
        }
    }

    /**
     * Poll the session until it reports a final state or the timeout elapses.
     * 200 = done (success or error), 202 = in progress.
     */
    private EFTTransactionAnswer pollSession(String sessionId, String referenceid) throws IOException {
        // Uses a wall-clock deadline; a pollTimeoutMs of zero or less skips the loop entirely and
        // yields the timeout answer without a single request.
        long deadline = System.currentTimeMillis() + pollTimeoutMs;
        SessionResponse finalSession = null;
        while (System.currentTimeMillis() < deadline) {
            PaynanceHttpResponse resp = client.getSession(sessionId);
            // A 200 whose body parses to null or has no success flag is treated like 202 and
            // polled again; any code other than 200 or 202 stops immediately.
            if (resp.code == 200) {
                finalSession = client.parseSession(resp.body);
                if (finalSession != null && finalSession.success != null) break;
            } else if (resp.code != 202) {
                return errorAnswer(referenceid, resp);
            }
            try {
                // The sleep also follows the last poll; with a 1000 ms interval and a 60000 ms
                // timeout, a session stuck at 202 is queried at most about 60 times.
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller's thread can still see it, and the
                // poll is reported as ReceFailed.
                Thread.currentThread().interrupt();
                EFTTransactionAnswer answer = new EFTTransactionAnswer();
                answer.ComStatus = EFTCommunicationStatus.ReceFailed;
                answer.ValidationStatus = EFTRequestValidationStatus.Valid;
                answer.TransactionSuccess = false;
                answer.ReferenceId = referenceid;
                return answer;
            }
        }
        // Reached only when the deadline passes before any poll returns a final session.
        if (finalSession == null || finalSession.success == null) {
            // Timeout is reported only; the session is not aborted.
            log.warn("Paynance polling timed out after {} ms for sessionId={}", pollTimeoutMs, sessionId);
            EFTTransactionAnswer answer = new EFTTransactionAnswer();
            answer.ComStatus = EFTCommunicationStatus.ReceTimeout;
            answer.ValidationStatus = EFTRequestValidationStatus.Valid;
            answer.TransactionSuccess = false;
            answer.ReferenceId = referenceid;
            return answer;
        }
        return sessionToAnswer(finalSession, referenceid);
    }

    private EFTTransactionAnswer sessionToAnswer(SessionResponse session, String referenceid) {
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        // ComStatus is Success whenever a final session arrived, even for a declined card;
        // TransactionSuccess alone carries the outcome, and it is true only for an explicit TRUE.
        answer.ComStatus = EFTCommunicationStatus.Success;
        answer.TransactionSuccess = Boolean.TRUE.equals(session.success);
        answer.ResponseCode = (session.eventId != null) ? String.valueOf(session.eventId) : null;
        answer.ResponseText = session.message;
        answer.TerminalId = session.terminalId;
        // The server's merchant reference wins, so a sale whose empty reference was replaced
        // reports that generated UUID here.
        answer.ReferenceId = (session.merchantReference != null) ? session.merchantReference : referenceid;
        answer.CardType = session.applicationLabel;
        answer.CardNumber = session.primaryAccountNumberMasked;
        // Converts hundredths back to forints, so 150000 becomes 1500.0; a missing amount stays
        // null.
        answer.Amount = (session.amount != null) ? session.amount.doubleValue() / 100.0 : null;
        // pspReference is preferred, and authorizationId is used when it is absent.
        answer.TransactionNumber = (session.pspReference != null) ? session.pspReference : session.authorizationId;
        answer.ApprovalCode = session.authorizationId;
        answer.TransactionDateTime = formatTransactionDateTime(session.transactionDateTime);

        SessionAdditionalData ad = session.additionalData;
        if (ad != null) {
            // A non-empty authCode from additionalData overrides the authorizationId set above.
            if (ad.authCode != null && !ad.authCode.isEmpty()) {
                answer.ApprovalCode = ad.authCode;
            }
            if (ad.store != null) {
                answer.AcquirerName = ad.store;
            }
            if (ad.errorCondition != null) {
                answer.SupplementaryErrorCode = ad.errorCondition;
            }
        }
        return answer;
    }

    private EFTTransactionAnswer errorAnswer(String referenceid, PaynanceHttpResponse resp) {
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        answer.TransactionSuccess = false;
        answer.ReferenceId = referenceid;
        answer.ComStatus = httpCodeToComStatus(resp.code);
        answer.ResponseCode = String.valueOf(resp.code);
        // The raw response body is passed through as the error text.
        answer.ResponseText = resp.body;
        return answer;
    }

    private EFTTransactionAnswer ioErrorAnswer(String referenceid, IOException e) {
        EFTTransactionAnswer answer = new EFTTransactionAnswer();
        answer.ValidationStatus = EFTRequestValidationStatus.Valid;
        answer.TransactionSuccess = false;
        answer.ReferenceId = referenceid;
        answer.ComStatus = EFTCommunicationStatus.ProtocolError;
        answer.ResponseText = e.getMessage();
        return answer;
    }

    /**
     * The order matters: 401 and 403 are tested before the general 4xx range, and 408 and 504
     * before both. So 404 becomes DataError, 500 ProtocolError, and 1xx, 3xx and other 5xx
     * ProtocolError.
     */
    private static EFTCommunicationStatus httpCodeToComStatus(int code) {
        if (code >= 200 && code < 300) return EFTCommunicationStatus.Success;
        if (code == 401 || code == 403) return EFTCommunicationStatus.CannotOpen;
        if (code == 408 || code == 504) return EFTCommunicationStatus.SendTimeout;
        if (code >= 400 && code < 500) return EFTCommunicationStatus.DataError;
        return EFTCommunicationStatus.ProtocolError;
    }

    /**
     * Convert Paynance's ISO-8601 {@code transactionDateTime} to
     * {@code yyyy.MM.dd HH:mm:ss}. A missing value yields "now"; an
     * unparseable one is returned unchanged.
     */
    private static String formatTransactionDateTime(String iso) {
        if (iso == null || iso.isEmpty()) {
            // Formats the local time at the moment of conversion, not the moment of payment.
            return ANSWER_DATE_FORMAT.format(new Date());
        }
        try {
            // Instant.parse accepts only text with a zone designator such as Z; the instant is
            // then shown in the JVM's default zone.
            Instant instant = Instant.parse(iso);
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            return ldt.format(ANSWER_DATETIME_FORMATTER);
        } catch (Exception ignored) {
            try {
                // Fallback for text without an offset; it is reformatted as is, with no zone
                // conversion.
                LocalDateTime ldt = LocalDateTime.parse(iso);
                return ldt.format(ANSWER_DATETIME_FORMATTER);
            } catch (Exception ignored2) {
                // Text in neither format is returned unchanged, so TransactionDateTime may not
                // follow the usual pattern.
                return iso;
            }
        }
    }
}
