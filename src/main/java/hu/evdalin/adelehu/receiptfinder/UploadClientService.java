/*
 * Stores printed receipts for the ReceiptFinder service and uploads them later on a schedule.
 * AddReceipt only records a document id in the database through SQL. The scheduled Uploader loads
 * pending rows and hands them to SendReceipts, which POSTs them as a JSON array with Basic auth.
 * SendReceipts then writes each row's outcome back: done, already sent, went wrong, or resend. The
 * two warning flags make each missing-configuration warning appear only once per run of the
 * program.
 */
package hu.evdalin.adelehu.receiptfinder;

import com.fasterxml.jackson.databind.ObjectMapper;

import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SqlReceiptUploaderStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@EnableScheduling
@Service
public class UploadClientService {
    private static final Logger LOG = LogManager.getLogger(adeledrv.class);
    @Autowired RestTemplate ReceiptRestTemplate;
    @Value("${ReceiptFinder.UploadUrl:}") String uploadurl;
    @Value("${ReceiptFinder.LoginName:}") String uploadloginname;
    @Value("${ReceiptFinder.LoginPass:}") String uploadloginpass;
    /**
     * Defaults to true, so receipts are stored even when no upload URL is set yet.
     */
    @Value("${ReceiptFinder.ForceToStore:true}") boolean forcetostore;
    boolean addreceipt_logwarning = true;
    boolean uploader_warning = true;
    /**
     * Replaced by the list loaded on each scheduled run.
     */
    List<UploadData> receiptlist = new ArrayList<>(20);
    @Autowired SQL sql;

    public void AddReceipt(String ap, int docid) {
        // Storing is skipped only when the URL is empty and ForceToStore is false; with the
        // defaults (empty URL, true) receipts are still stored for a later upload.
        if (uploadurl.isEmpty() && !forcetostore) {
            if (addreceipt_logwarning) {
                LOG.warn("ReceiptFinder will not send and not store printed receipts");
                addreceipt_logwarning = false;
            }
        }
        else {
            // A return value below 1 from the insert is treated as a failed save; the receipt is
            // not retried here.
            if (sql.addToReceiptFinder(ap, docid) < 1) {
                // nem sikerult a mentes
                LOG.error("Failed to store document in receiptfinder");
            }
        }
    }

    private void SendReceipts(List<UploadData> receipts) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Basic auth is sent on every upload from the configured login name and password.
        headers.setBasicAuth(uploadloginname, uploadloginpass);

        try {
            HttpEntity<List<UploadData>> entity = new HttpEntity<List<UploadData>>(receipts, headers);
            ResponseEntity<String> response = ReceiptRestTemplate.exchange(uploadurl, HttpMethod.POST, entity, String.class);
            // 200 means the whole batch was accepted, so every row is marked done at once.
            if (response.getStatusCode() == HttpStatus.OK) {
                sql.updateReceiptFinder(receipts, SqlReceiptUploaderStatus.rusDone, null);
            }
            else if (response.getStatusCode() == HttpStatus.MULTI_STATUS) {
                ObjectMapper objectmapper = new ObjectMapper();
                // A 207 body lists only the rejected items, keyed by their position in the sent
                // array.
                ErrorResponse clientresponse = objectmapper.readValue(response.getBody(), ErrorResponse.class);
                if (clientresponse.errors != null) {
                    List<UploadData> removelist = new ArrayList<>();
                    clientresponse.errors.forEach((index, err) -> {
                        try {
                            // The integer key is the item's index in receipts. An index out of
                            // range throws, is logged by the inner catch, and that entry is
                            // skipped.
                            UploadData updata = receipts.get(index);
                            removelist.add(updata);
                            if (updata != null) {
                                // An error with an empty validator and an already_exists detail
                                // means the server already has the receipt, so it is marked
                                // already sent instead of failed.
                                if (err != null && (err.validator == null || err.validator.isEmpty()) &&
                                        err.details != null && err.details.get("already_exists") != null) {
                                    sql.updateReceiptFinder(updata.getId(), SqlReceiptUploaderStatus.rusAlreadySent, null);
                                }
                                else {
                                    sql.updateReceiptFinder(updata.getId(), SqlReceiptUploaderStatus.rsWentWrong, objectmapper.writeValueAsString(err));
                                }
                            }
                        }
                        catch (Exception e) {
                            LOG.error(e);
                        }
                    });
                    // Removal waits until the loop ends so indexes stay valid while errors are
                    // being matched. UploadData has no equals, so matching is by object identity.
                    // Example: 3 sent, error at "1" leaves items 0 and 2 to be marked done.
                    receipts.removeAll(removelist);
                    if (!receipts.isEmpty()) {
                        sql.updateReceiptFinder(receipts, SqlReceiptUploaderStatus.rusDone, null);
                    }
                }
            }
            else {
                // Other non-error codes, e.g. 201, mark the batch for resend with text like "HTTP
                // response: 201".
                sql.updateReceiptFinder(receipts, SqlReceiptUploaderStatus.rusResend, String.format("HTTP response: %d", response.getStatusCodeValue()));
            }
        }
        catch (Exception e) {
            LOG.error(e);
            // Any exception, including RestTemplate's own exception for a 4xx or 5xx reply, marks
            // the whole batch for resend with the exception message.
            sql.updateReceiptFinder(receipts, SqlReceiptUploaderStatus.rusResend, String.format("Response: %s", e.getMessage()));
        }
    }

    /**
     * fixedDelay counts from the end of the previous run (default 60 s), so uploads never overlap.
     */
    @Scheduled(fixedDelayString="${ReceiptFinder.SendingRateInSec:60}",timeUnit=TimeUnit.SECONDS)
    private void Uploader() {
        if (!uploadurl.isEmpty() && !uploadloginname.isEmpty() && !uploadloginpass.isEmpty()) {
            // Runs only when URL, login name and password are all non-empty; otherwise nothing is
            // loaded or sent.
            receiptlist = sql.getLastReceiptFinderDataToSend();
            if (!receiptlist.isEmpty()) {
                SendReceipts(receiptlist);
            }
        }
        else {
            if (uploader_warning) {
                LOG.warn("ReceiptFinder UploadUrl or LoginName or Loginpass was not set");
                uploader_warning = false;
            }
        }
    }
}
