/*
 * Persists one object as Triple DES encrypted JSON in a single file and reads it back. Saving
 * serialises with Jackson, pads the text to whole 8-byte blocks, encrypts it and overwrites the
 * file; loading reverses those steps and trims the padding. Every failure is logged and swallowed,
 * so a failed save leaves no signal to the caller and a failed load returns null.
 */
package hu.evdalin.adelehu.aee.rpg;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class RpgStorage {

    /**
     * When true, JSON is written and read as plain bytes in the platform default charset instead
     * of being encrypted.
     */
    private static final boolean DISABLE_CRYPT = false;

    /**
     * Relative to the working directory; FileOutputStream does not create the config directory, so
     * saving fails and is only logged if it is absent.
     */
    private final String StorageFile = "./config/rpg.dat";

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Triple DES needs a 24-byte key and an 8-byte IV, matching its 8-byte block size; the same
     * key and IV are used in both directions.
     */
    private static final byte[] ENCRYPTION_KEY = "l*gd8aGJg763e/fewfGHhagf".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ENCRYPTION_IV = "7v*dwdfM".getBytes(StandardCharsets.UTF_8);

    public <T> void saveEncrypted(T data) {
        try {
            String jsonString = objectMapper.writeValueAsString(data);
            byte[] encryptedData = DISABLE_CRYPT ? jsonString.getBytes() : encrypt(jsonString.toString());
            // The whole file is replaced, so each save must carry the complete data set.
            try (FileOutputStream fos = new FileOutputStream(StorageFile)) {
                fos.write(encryptedData);
            }
            log.info("Data successfully saved to encrypted file: {}", StorageFile);
        } catch (Exception e) {
            log.error("Failed to save encrypted data", e);
        }
    }

    public <T> T loadEncrypted(TypeReference<T> typeRef) {
        try {
            File file = new File(StorageFile);
            // A missing file is not an error: it returns null, which the caller treats as empty.
            if (!file.exists()) {
                log.warn("Storage file does not exist: " + StorageFile);
                return null;
            }

            byte[] encryptedData = Files.readAllBytes(Paths.get(StorageFile));
            String jsonString = DISABLE_CRYPT ? new String(encryptedData) : decrypt(encryptedData);
            // The TypeReference keeps generic type information, so map values come back as the
            // declared element type rather than as generic maps.
            T data = objectMapper.readValue(jsonString, typeRef);

            log.info("Data successfully loaded from encrypted file: {}", StorageFile);
            return data;
        } catch (Exception e) {
            log.error("Failed to load encrypted data", e);
            return null;
        }
    }

    private byte[] encrypt(String data) throws Exception {
        // For example, a 13-character JSON string gets three spaces, making 16 characters, or two
        // cipher blocks.
        var paddedData = new StringBuilder(data);
        // NoPadding needs a multiple of the 8-byte block size; trailing spaces are trimmed on decrypt
        while (paddedData.length() % 8 > 0) {
            paddedData.append(" ");
        }

        Cipher cipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(ENCRYPTION_KEY, "TripleDES");
        IvParameterSpec ivSpec = new IvParameterSpec(ENCRYPTION_IV);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(paddedData.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String decrypt(byte[] encryptedData) throws Exception {
        Cipher cipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(ENCRYPTION_KEY, "TripleDES");
        IvParameterSpec ivSpec = new IvParameterSpec(ENCRYPTION_IV);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] decryptedData = cipher.doFinal(encryptedData);
        // trim strips the padding spaces; whitespace at the ends of the JSON text is not
        // significant, so nothing of meaning is lost.
        return new String(decryptedData, StandardCharsets.UTF_8).trim();
    }
}
