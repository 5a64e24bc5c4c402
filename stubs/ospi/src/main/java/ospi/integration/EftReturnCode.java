/*
 * STAND-IN of the card-terminal vendor driver "ospi.integration": the terminal's own answer code and text.
 */
package ospi.integration;

public class EftReturnCode
{
    public String ReturnCode;
    public String Description;

    public EftReturnCode(String returnCode, String description)
    {
        ReturnCode = returnCode;
        Description = description;
    }
}
