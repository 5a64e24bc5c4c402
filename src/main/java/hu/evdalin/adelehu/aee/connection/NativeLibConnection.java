/*
 * Drives a fiscal device through a native driver loaded with JNA. The library is loaded on the
 * first Open and kept in a static field that every instance shares. Open loads it, optionally
 * starts driver logging, then opens the port. setKey and SendFiscalCommand run between LockAccess
 * and UnlockAccess. Send encodes a command in CP1250, hands it to the driver and decodes the
 * zero-terminated reply. setChdulog must be called before the first successful load to have any
 * effect.
 */
package hu.evdalin.adelehu.aee.connection;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NativeLibConnection extends Connection {
    private static final Logger LOG = LogManager.getLogger(NativeLibConnection.class);
	
	private static final String TRIGGER_KEY = "61YV4Wd1CSP29mVOcqglwH9TSMqITQs4";
	/**
	 * The name is an "arm" prefix on aarch64 or arm, then the fixed base, then the JVM data model;
	 * e.g. os.arch aarch64 with data model 64 gives "armadeledrv64", and amd64 with 64 gives
	 * "adeledrv64".
	 */
	private static final String NATIVE_LIB = (System.getProperty("os.arch").equals("aarch64") || System.getProperty("os.arch").equals("arm") ? "arm" : "") + "adeledrv" + System.getProperty("sun.arch.data.model");
	/**
	 * Chooses which native key-setting entry point setKey calls.
	 */
	private static final boolean isMacOs = "Mac OS X".equals(System.getProperty("os.name"));
	
    /**
     * Stays null until a load succeeds, and is reset to null on failure, so a later Open retries
     * the load.
     */
    private static adelectl clib = null;
    private static boolean chdulog = false;
    
	@Override
	public boolean Open(String port, int baudrate) {
		boolean result = false;

		if(clib == null) {
            try {
            	LOG.info("Try to load native library: " + NATIVE_LIB);
                // Native.loadLibrary binds the adelectl methods to the library's exported
                // functions by name.
                clib = Native.loadLibrary(NATIVE_LIB, adelectl.class);
                LOG.info("Native library loaded: " + NATIVE_LIB);
                
                if(chdulog) {
                	clib.adeleStartLogging("logs/chdulog.log");
                	LOG.info("Chdu log started in file logs/chdulog.log");
                }
                
            } catch (Exception | UnsatisfiedLinkError e) {
            	LOG.error("Failed to load native library: " + NATIVE_LIB);
            	clib = null;
            }
		}
		
		if(clib != null) {
			// The driver reports success as 1, and any other value counts as failure.
			result = (clib.adeleOpen(port, baudrate) == 1);
			
			if(result) {
				LOG.info(String.format("Port: %s, Baud: %d opened successfully", port, baudrate));
			}
			else {
				LOG.info(String.format("Failed to open port: %s, baud: %d", port, baudrate));
			}
		}
		
		return result;
	}

	@Override
	public void Close() {
		LockAccess();
		try {
			if(clib != null) {
			  clib.adeleClose();
			  LOG.info("Port closed");
			}
		}
		finally {
		  UnlockAccess();
		}
	}
	
	private void setKey(String key) {
		if(clib == null) {
			return;
		}
		// macOS uses adelesetkey with a long length, other systems use setkey with an int length;
		// a null key is passed with length 0.
		if(isMacOs) {
			if(key != null) {
				clib.adelesetkey(key, key.length());
			}
			else {
				clib.adelesetkey(null, 0);
			}
		}
		else {
			if(key != null) {
				clib.setkey(key, key.length());
			}
			else {
				clib.setkey(null, 0);
			}
		}
	}

	@Override
	public boolean setKey(String key, boolean old) {
		boolean result = false;
		
		LockAccess();		
		try {
			
			// The trigger sequence runs only for a non-empty key with old false; otherwise the key
			// goes straight through, and result is true whenever no exception escapes, even with
			// no library loaded.
			if(key != null && key.length() > 0 && !old) {
				// send the trigger key first, then clear it
				setKey(TRIGGER_KEY);
				setKey(null);
			}
			setKey(key);
			
			result = true;
		}
		finally {
			UnlockAccess();
		}
		
		return result;
	}

	private String Send(AdeleCommand cmd) {
      String result = null;
	  
	  // With no library loaded this returns null without calling the driver.
	  Pointer p = clib == null ? null : clib.adeleCommandSimple2(cmd.getEncodedCmd().getBytes(Charset.forName("CP1250")));
      if(p != null) {
    	  // indexOf finds the first zero byte, so the reply is the bytes before the terminator;
    	  // e.g. bytes 'O','K',0 give "OK".
    	  result = new String(p.getByteArray(0, (int) p.indexOf(0, (byte) 0)), Charset.forName("CP1250"));
      }
      return result;
    }
	
	@Override
	public AdeleAnswer SendFiscalCommand(String cmd) {
		AdeleAnswer result = null;
		
		LockAccess();
		try {
			// A null reply from Send is passed straight into AdeleAnswer.
			result = new AdeleAnswer(Send(new AdeleCommand(cmd)));
		}
		finally {
		  UnlockAccess();
		}
		return result;
	}	
	
	/**
	 * Read only when the library is loaded, so changing it after the first successful Open has no
	 * effect.
	 */
	public static void setChdulog(final boolean chdulog) {
		NativeLibConnection.chdulog = chdulog;
	}
	
	public static boolean isChdulog() {
		return chdulog;
	}	
}
