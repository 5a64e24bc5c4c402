/*
 * JNA mapping of native driver functions: each method binds by name to an exported C function when
 * loaded through Native.loadLibrary, with Strings passed as C strings and Pointer wrapping native
 * memory.
 */
package hu.evdalin.adelehu.aee.connection;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface adelectl extends Library {
	int adeleOpen(String name, int baud);

	void adeleClose();

	Pointer adeleCommandSimple2(byte[] d);

	int adeleStartLogging(String aLogSource);

	int setkey(String key, int keyLen);

	int adelesetkey(String key, long keyLen);
	
	int adeleEJDownload(int ejNumber, String fileName);
	
	int adeleDecodeString(byte[] instring);
	
	int adeleGetDeviceIMSI(Pointer buffer, int bufLen);
}
