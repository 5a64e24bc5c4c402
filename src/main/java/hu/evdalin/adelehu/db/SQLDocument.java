/*
 * Mutable document row with public fields; Queued and takeaway are boxed, so they can be null,
 * unlike the primitive flags.
 */
package hu.evdalin.adelehu.db;

import java.util.Date;

public class SQLDocument {
    public int Id;
    public String PrintingId;
    public Boolean Queued;
    public String Type;
    public String Cmd;
    public java.util.Date Finished_At;
    public java.util.Date Created_At;
    public String DocumentId;
    public String InvoiceId = null;
    public int FiscalDay;
    public double Rt;
    /**
     * Starts as five zeros so entries can be read or summed before any are set.
     */
    public double[] Vat = new double[]{0, 0, 0, 0, 0};
    public boolean Canceled;
    public int EjOffs_Start;
    public int EjOffs_End;
    public String Ej;
    public java.util.Date opened;
    public java.util.Date closed;
    public Boolean takeaway = null;
    public java.util.Date businessday;
    public int contractor;
    public boolean canceledindoc;
}
