/*
 * Keeps a registry of RPG records keyed by hash, loaded from encrypted storage when it is
 * constructed and held in memory afterwards. add parses a semicolon-delimited prompt into an
 * RpgData, stores it and rewrites the whole map to storage. composeFiscalCommand looks a record up
 * by hash and formats its four rpg_ fields as a command line. The shared instance is built when
 * the class loads, so storage is read at that point.
 */
package hu.evdalin.adelehu.aee.rpg;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class Rpg {
    static final Rpg instance = new Rpg();

    /**
     * Eight groups, in order: A, Y or Z plus three digits; V plus four digits; free text that may
     * itself contain semicolons; 64 uppercase hex digits; a field without semicolons; V plus four
     * digits; another field without semicolons; 64 uppercase hex digits.
     */
    private static final Pattern PromptPattern = Pattern.compile("^([AYZ]\\d{3});(V\\d{4});(.+);([0-9A-F]{64});([^;]+);(V\\d{4});([^;]+);([0-9A-F]{64})$");

    private Map<String, RpgData> rpgDataMap;
    RpgStorage rpgStorage = new RpgStorage();

    public Rpg() {
        rpgDataMap = rpgStorage.loadEncrypted(new TypeReference<Map<String, RpgData>>() {});
        // Null means the file was missing or could not be loaded, so the registry starts empty and
        // add and lookups still work.
        if (rpgDataMap == null) {
            rpgDataMap = new HashMap<>();

            return;
        } else {
            log.info("RPG data loaded: {}", rpgDataMap.size());
            if (!rpgDataMap.isEmpty()) {
                log.info("Knows the following RPG(s):");
                rpgDataMap.forEach( (hash, rpgData) -> {
                    log.info("  {}", rpgData);
                });
            }
        }

    }

    public void add(@NonNull String prompt) {
        Matcher matcher = PromptPattern.matcher(prompt);
        if (matcher.matches()) {

            // Groups map positionally to ap, navver, ver, hash and then the four rpg_ fields.
            RpgData rpgData = new RpgData(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4),
                    matcher.group(5), matcher.group(6), matcher.group(7), matcher.group(8));
            // A prompt whose hash is already known replaces the earlier record, and the full map
            // is written out again each time.
            rpgDataMap.put(rpgData.getHash(), rpgData);
            rpgStorage.saveEncrypted(rpgDataMap);

            log.info("RPG data added: {}", rpgData);

        } else {
            log.warn("Failed to parse RPG data: {}", prompt);
        }
    }

    public String composeFiscalCommand(String hash) {
        // Returns null for a null, empty or unknown hash.
        if (hash != null && !hash.isEmpty()) {
            RpgData rpgData = rpgDataMap.get(hash);
            if (rpgData != null) {
                return String.format("RPG;%s;%s;%s;%s",
                        rpgData.getRpg_hwtip(), rpgData.getRpg_hvrev(), rpgData.getRpg_swver(), rpgData.getRpg_swhash());
            }
        }
        return null;
    }


    public static Rpg getInstance() {
        return instance;
    }
}
