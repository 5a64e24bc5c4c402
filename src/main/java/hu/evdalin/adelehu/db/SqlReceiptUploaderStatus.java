/*
 * Five uploader states; their ordinals follow this declaration order.
 */
package hu.evdalin.adelehu.db;

public enum SqlReceiptUploaderStatus {
    rusIdle,
    rusResend,
    rsWentWrong,
    rusDone,
    rusAlreadySent
}
