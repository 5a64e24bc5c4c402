/*
 * Row pairing a document id and finish date with a code and value.
 */
package hu.evdalin.adelehu.db;

public class SQLDocumentItemsSummary {
    public String DocumentId;
    public String FinishDate;
    public String NavCode;
    public double Value;
}
