/*
 * Keeps an in-memory image of 2500 cells of 512 bytes and stores it in a file encrypted with
 * AES/CBC. The constructor loads the file, and a missing, unreadable or undecryptable file leaves
 * a zero-filled image. SaveRecord copies a record into the image and sets a dirty flag only when
 * the bytes differ, and Save writes the file only while that flag is set. Callers should therefore
 * call Save after their SaveRecord calls to persist them.
 */
package hu.evdalin.adelehu.aee;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Avam {
	private static final Logger LOG = LogManager.getLogger(Avam.class);
	private static final int CELL_SIZE = 512;
	private static final int MAX_CELL = 2500;
	/**
	 * 2500 × 512 = 1,280,000 bytes.
	 */
	private static final int AVAM_SIZE = MAX_CELL*CELL_SIZE;
	private static final SecretKey key = new SecretKeySpec("-*BB0xAvaMPass*-".getBytes(), "AES");
	private static final IvParameterSpec iv = new IvParameterSpec("&h+ska_s7Fa_jasS".getBytes());
	
	private byte[] avam;
	private File file;
	private boolean need_save = false;

	public Avam(String filepath) {
		this.file = Paths.get(filepath).toFile();
		// The path must have a parent directory; getParentFile returns null otherwise.
		this.file.getParentFile().mkdirs();
		this.avam=new byte[AVAM_SIZE];
		if (Load()) {
			LOG.info("Avam inited");
		}
		else {
			LOG.info("Avam inited with default data");
		}
	}

	public boolean Load()
	{
		boolean result = false;
		byte[] cipherdata = null;
		
		// beolvassuk az avam adatokat
		if (this.file.exists()) {
			try {		
				FileInputStream bis = new FileInputStream(this.file);
				byte[] filebuffer = new byte[(int)this.file.length()];
				bis.read(filebuffer);
				bis.close();
				cipherdata = filebuffer;
				LOG.info("Encypted avam loaded from file");
			} catch (Exception e) {
				LOG.error("Failed to open avam file", e);
			}			
		}
		else {
			LOG.debug("Avam file does not exist");
		}
		// dekódoljuk az AVAM adatokat
		if (cipherdata != null) {
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
				// The decrypted bytes replace the buffer, so its length follows the stored content
				// rather than AVAM_SIZE.
				this.avam = cipher.doFinal(cipherdata);
				result = true;
				LOG.info("Avam loaded successfully");
			} catch (Exception e) {
				LOG.error("Failed to decrypt avam records", e);
			}
		}
		if (!result) {
			// inicalizáljuk az avam-ot	
			Arrays.fill(this.avam, (byte) 0);
			LOG.info("Avam filled with default data");
		}
		
		return result;
	}
	
	public boolean Save() {
		boolean result = true;
		
		// Nothing has changed since the last load or save, so the call reports success without
		// writing.
		if (!this.need_save)
			return result;
		
		byte[] cipherdata = null;
		result = false;
		
		// enkódoljuk az AVAM adatokat
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			cipherdata = cipher.doFinal(this.avam);
		} catch (Exception e) {
			LOG.error("Failed to encrypt avam records", e);
		}

		// mentjük a filebe
		if (cipherdata != null) {
			try {
				FileOutputStream fos;
				fos = new FileOutputStream(this.file, false);
				fos.write(cipherdata);
				fos.close();
				result = true;
				// The flag is cleared only after a complete write, so a failed save is tried again
				// on the next call.
				this.need_save = false;
			} catch (IOException e) {
				LOG.error("Failed to save encrypted avam records", e);
			}
		}
		
		return result;
	}

	public int GetLastUsedCell() {
		int result = 0;
		
		for (int i=0; i<MAX_CELL; ++i) {
			// Returns the index of the first cell whose byte at offset 3 is zero, e.g. 2 when
			// cells 0 and 1 are in use; it returns 0 both when cell 0 is empty and when no cell
			// is.
			if (this.avam[i*CELL_SIZE+3] == 0) {
				result = i;
				break;
			}
		}
		
		return result;
	}


	public int GetPreviousEmptyRecordIndex(int index) {
		int result = 0;
		
		// Only indexes 1 to 2499 are scanned; any other index returns 0.
		if ((index > 0) && (index < MAX_CELL))
		{
			while ((--index >= 0) && (this.avam[index*CELL_SIZE] != 0)) ;
			result = index + 1;
		}
		
		
		return result;
	}

	public boolean SaveRecord(int index, byte[] data)
	{
		boolean result = false;
		
		try {
			CRC32 crc_orig = new CRC32();
			CRC32 crc = new CRC32();
			// Indexes are 1-based: record n starts at (n-1)×512. Index 0, or data running past the
			// buffer, throws here and is caught, so false is returned.
			crc_orig.update(this.avam, (index-1)*CELL_SIZE, data.length);
			crc.update(data);
			// Comparing the CRCs of the stored bytes and the new bytes skips the copy, and leaves
			// the dirty flag unset, when the record is already stored.
			if (crc.getValue() != crc_orig.getValue())
			{
				System.arraycopy(data, 0, this.avam, (index-1)*CELL_SIZE, data.length);
				this.need_save = true;
			}
			result = true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return result;
	}
}
