/*
 * STAND-IN of the card-terminal vendor driver "ospi.integration" (the vendor's library cannot be had).
 * Called members only. See stubs/ospi/.../EftDriver.java.
 */
package ospi.integration;

public enum AppReturnCode
{
    SUCCESS,
    TRANSACTION_DECLINED,
    PORT_NOT_OPENED,
    EFT_ANSWER_PROCESS_FAILED,
    TIMEOUT
}
