/*
 * Mutable row with public fields that records a document reference, a send status and type from
 * the nested enums, timestamps and amounts.
 */
package hu.evdalin.adelehu.db;

import hu.evdalin.adelehu.service.Item;
import hu.evdalin.adelehu.service.Payment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public class SQLRms {

    /**
     * Runs from idle through two failure states to sent, with a separate state for sent with a
     * warning.
     */
    public enum RmsStatus {
        rmssIdle,
        rmssSendFail,
        rmssSendFailNoRetry,
        rmssSentWithWarning,
        rmssSent
    }

    public enum RmsType {
        rmstNormal,
        rmstModifier,
        rmstVoid,
        rmstClosure,
    }

    public int id;
    public String sid;
    public int document;
    public RmsStatus status;
    public RmsType type;
    public String fail_reason;
    public LocalDateTime sent;
    public LocalDateTime opened;
    public LocalDateTime closed;
    public boolean takeaway;
    public String doctype;
    public String refdoc;
    public LocalDate businessday;
    public long totalamount;
    /**
     * Both lists stay null until they are filled in, so readers must check them before iterating.
     */
    public List<Item> items = null;
    public List<Payment> payments = null;

}
