/*
 * Checked exception for the fiscal package; its four constructors pass message and cause on to
 * Exception.
 */
package fiscal;

public class fiscalException extends Exception
{

    public fiscalException()
    {

    }

    public fiscalException(String message)
    {
        super(message);
    }

    public fiscalException(Throwable cause)
    {
        super(cause);
    }

    public fiscalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
