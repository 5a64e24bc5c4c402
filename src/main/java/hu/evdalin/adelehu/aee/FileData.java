/*
 * Mutable holder of public fields with no behaviour of its own.
 */
package hu.evdalin.adelehu.aee;

public class FileData
{
	public int Id;
	public int RequestId;
	public int SendingCount;
	public String Path;
	public boolean Unblocked;
}
