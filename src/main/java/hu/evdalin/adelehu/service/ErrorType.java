/*
 * Enumerates the service's result codes, each with a built-in Hungarian message. getDescription
 * first asks a single shared LoadableDescription. That object is filled once, when the enum class
 * initializes, by reading key=value lines from config/soapcodes.ini. If the file has no entry for
 * the constant's name, or could not be read, getDescription falls back to the built-in message.
 * Keys are matched against the constant name regardless of case, so the file can override any
 * message without changing the code.
 */
package hu.evdalin.adelehu.service;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ErrorType {


    /**
     * Constant names serve as the keys in config/soapcodes.ini, so renaming a constant detaches
     * any override written for it.
     */
    errOK("Sikeres végrehajtás" ),
    errEkasaDocPrintPending("Nyomtatás folyamatban"),
    errEkasaPaymentLinesMissing("Hiányzó vagy hibás fizetési sor"),
    errEkasaInvalidVatRate("Hibás ÁFA érték"),
    errEkasaInvalidItemName("Hibás termék név"),
    errEkasaCustomerDataInvalidOrMissing("Hibás vagy hiányzó vevői adatok"),
    errEkasaItemInvalidOrMissing("Hibás vagy hiányzó tétel adat"),
    errEkasaInvalidUnitPrice("Érvénytelen egységár"),
    errEkasaInvalidAmount("Érvénytelen bizonylat végösszeg"),
    errEkasaInvalidQuantity("Érvénytelen mennyiség"),
    errEkasaInvalidQuantityUnit("Érvénytelen mennyiségi egység"),
    errEkasaItemTypeForbidden("Tétel típus hiba"),
    errEkasaInvalidOrMissingReason("Hiányzó vagy hibás jogcím"),
    errEkasaCashdrawerContentCannotBeNegative("Fióktartalom nem lehet negatív"),
    errEkasaPaymentTotalMustBePositive("Fizetési sorok összege nem lehet negatív"),
    errEkasaItemTotalMustBePositive("Bizonylat végösszeg nem lehet negatív"),
    errEkasaDayCloseRequired("Napzárás szükséges"),
    errEkasaEuroSwitchRequired("Euró mód beállítás szükséges"),
    errEkasaVatCannotBeNegative("Áfagyűjtő nem lehet negatív"),
    errEkasaInvalidItemType("Hibás tétel típus"),
    errEkasaDocumentIsNotPayedTotally("Bizonylat nincs kifizetve"),
    errEkasaInvalidOriginalDocumentDate("Hiányzó vagy hibás eredeti bizonylat dátum"),
    errEkasaInvalidOriginalDocument("Hiányzó vagy hibás eredeti bizonylat hivatkozás"),
    errEkasaPingFailed("Ping sikertelen. Próbálja újra később."),
    errEkasaMiddlewareUpdateRequired("Update required, please call the update batch"),
    errEkasaDrawerOpenFailed("Fióknyitás sikertelen"),
    errEkasaCashierLoginFailed("Sikertelen bejelentkezés"),
    errEkasaEUSBFailed("USB engedélyezés hiba"),
    errEkasaDUSBFailed(""),
    errEkasaEndOfAeeOperationFailed(""),
    errEkasaPersonalizationFailed(""),
    errEkasaRestartFailed(""),
    errEkasaContinueOfAeeOperationFailed(""),
    errEkasaPrintFailed(""),
    errEkasaBlockFailed("AEE blokkolás sikertelen"),
    errEkasaUnblockFailed("AEE blokkolás feloldása sikertelen"),
    errEkasaDisplayDisconnected(""),
    errEkasaEuroSwitchTooEarly(""),
    errEkasaInvalidChangeRate("Érvénytelen valuta árfolyam"),
    errEkasaFirmwareUpgradeFinalizationRequired(""),
    errPrinterError("Nyomtató hiba"),
    errPrinterPaperInPresenter(""),
    errChduOpened(""),
    errEkasaRestartNeeded(""),
    errEkasaInitializationError(""),
    errEkasaClosedDayRequired("A művelet végrehajtásához zárt nap szükséges."),
    errEkasaOpenedDayRequired("A művelet végrehajtásához nyitott nap szükséges. Nyisson egy új adóügi napot."),
    errChduOffline("Adóügyi modul nem elérhető"),
    errChduBlocked("Adóügyi modul blokkolt"),
    errChduNotInitialized("Adóügyi modul nincs élesítve"),
    errChduReInitializationNeede(""),
    errChduInvalidCert(""),
    errRequestCompilation(""),
    errRequestStorage(""),
    errRequestSending(""),
    errOffline(""),
    errResponse(""),
    errResponseInterpretation(""),
    errSQL(""),
    errInvalidReceiptNumber(""),
    errDbNotEmpty(""),
    errTokenError(""),
    errDbError("Adatbázis művelet sikertelen"),
    errPrintingIdAlreadyExists("Nyomtatási azonosító már létezik"),
    errPrintingIdMustBeSet("Nyomtatási azonosítót meg kell adni"),
    errPrintingIdNotFound("Nyomtatási azonosító nem található"),
    errInternalError("Belső hiba"),
    errEkasaHealthFundDataInvalidOrMissing(""),
    errMaintenanceInProgress("Karbantartás folyamatban"),
    errInvalidFiscalDay("Hibás fiskális nap"),
    errFileIO("Hiba fileművelet közben"),
    errEkasaUCCFailed("Hiba történt közben"),
    errEkasaInvalidCopy("Érvénytelen példányszám "),
    errPbcFailed("PBC hiba a dokumentumban"),
    errChduCommandFailed("Parancs végrehajtási hiba"),
    errTMOPropertyNotSet("TMO paraméter nincs beállítva"),
    errDocumentTypeUnavailable("Bizonylat típus nem elérhető"),
    errDocumentTypeNotAllowedForContractor("A bizonylattípus nem engedélyezett az adózóhoz"),
    errContractorNotSet("Adózó nincs megadva"),
    errContractorWrong("Hibás adózó"),
    errItemContractorNotSet("A tételhez tartozó adózót meg kell adni"),
    errItemContractorWrong("Hibás adózó a tételnél"),
    errInvalidPaymentType("Hibás fizetési mód"),
    errLastDocumentIdNotFound("Az utolsó bizonylat azonosítója nem található"),
    errChduRegisterNotLoaded("Adóügyi modul regiszterei nincsenek beolvasva"),
    errEkasaChangeRateNotSet("Valuta árfolyam nincs megadva"),
    errStoreNumberNotSet("Üzlet száma nincs megadva"),
    errPosInternalTransactionIdNotSet("Kassza egyedi tranzakció azonosítója nincs megadva"),
    errPosNumberNotSet("Kassza száma nincs megadva"),
    errPosDateNotSet("Kassza dátuma nincs megadva"),
    errStoreNumberFormatError("Üzletszám formátum hiba"),
    errPosInternalTransactionIdFormatError("Kassza egyedi tranzakció azonosító formátum hiba"),
    errPosNumberFormatError("Kasza szám formátum hiba"),
    errPosDateFormatError("Kassza dátum formátum hiba"),
    errAuthorization("Engedélyezési hiba"),
    errInitiateTRMRDYFailed("TRMRDY kezdeményezési hiba"),
    errLoyaltyCardNumberLength("Hűségkártyaszám hossz hiba"),
    errPaymentTypeOverUsed("Fizetési mód túl sokszor használva"),
    errOverpayedNotEnabledForPaymentType("Túlfizetés nem engedélyezett a fizetési típushoz"),
    errEftSimplifiedMethodNotEnabled("Egyszerűsített kártyás fizetési felület nincs engedélyezve"),
    errEftNotAvailable("Kártyás fizetés nem elérhető"),
    errEftInProgress("Fizetési tranzakció folyamatban"),
    errEftNotInProgress("Nincs előző fizetési tranzakció folyamatban"),
    errEftPrevTransactionAlreadyRunning("Előző fizetési tranzakció folyamatban"),
    errEftPayedButNotPrinted("Kártyás fizetés rendben, de nincs nyomtatva"),
    errEftCommunication("Hiba a terminál kommunikációban"),
    errEftValidation("Fizetési tranzakció validálási hiba"),
    errEftTransaction("Fizetési tranzakció hiba"),
    errEftPaymentType("Hibás fizetési tranzakció típus"),
    errEftUnknowTransactionId("Ismeretlen bankkártyás tranzakció azonosító"),
    errEftTransactionAlreadyUsed("Bankkártyás tranzakció már felhasználva"),
    errEftTransactionAmountMissmatch("Bankkártyás tranzakció összeg eltérés"),
    errInvalidDate("Érvénytelen dátum"),
    errInvalidClosureNumber("Érvénytelen zárás szám")
    ;

    /**
     * Static fields initialize in textual order, so LOG is already set when the loader's
     * constructor logs; if LOG were declared below loadabledescription, those log calls would hit
     * a null field and class initialization would fail.
     */
    private static final Logger LOG = LogManager.getLogger(ErrorType.class);

    /**
     * Reads the override file once in its constructor and then answers lookups by constant name;
     * after a failed read it answers null for every key.
     */
    public static class LoadableDescription{
        public LoadableDescription() {
            try {
                LOG.info("Loading soap return codes from file config/soapcodes.ini");
                // The relative path is resolved against the process's working directory;
                // readAllLines decodes as UTF-8 and throws on a missing file or malformed bytes,
                // and that exception lands in the outer catch.
                List<String> lines = Files.readAllLines(Paths.get("config/soapcodes.ini"));
                lines.forEach(line -> {
                    // split breaks at every '=' and drops trailing empty strings, so "key=" yields
                    // one part and is skipped, a line without '=' is skipped, and "a=b=c" stores
                    // only "b".
                    String[] parts = line.split("=");
                    if (parts.length > 1) {
                        try {
                            // Keys are trimmed and lowercased and values are trimmed; a repeated
                            // key keeps the last line's value. Example: "errDbError = Database
                            // failed" stores errdberror → "Database failed".
                            descriptions.put(parts[0].trim().toLowerCase(), parts[1].trim());
                        } catch (NumberFormatException e1) {
                            LOG.error("Failed to load line " + line, e1);
                        }
                    }
                });
                LOG.info("SOAP return codes loaded");
            } catch (Exception e) {
                LOG.error("Failed to read config/soapcodes.ini");
                // Any read failure discards the whole map, including entries already stored, so
                // every lookup then falls back to the built-in messages.
                descriptions = null;
            }
        }

        /**
         * Field initializers run before the constructor body, so the map exists before any line is
         * added.
         */
        private Map<String, String> descriptions = new HashMap<>();

        public String find(String soapcode) {
            // Lowercases the query to match the stored keys; a null argument and a failed load
            // both give null.
            return soapcode == null||descriptions == null ? null : descriptions.get(soapcode.toLowerCase());
        }

    }

    private final String Description;
    /**
     * Created once when ErrorType initializes, after all constants and LOG; the file is never read
     * again, so a running process does not see later edits to it.
     */
    private static final LoadableDescription loadabledescription = new LoadableDescription();

    ErrorType(String ErrorDescription)
    { Description = ErrorDescription; }

    public String getDescription(){
        String loadeddesc;
        // Returns the file's text when find gives non-null and the built-in text otherwise; e.g.
        // with no file entry, errOK yields "Sikeres végrehajtás".
        return (loadeddesc = loadabledescription.find(this.name())) ==null ?   Description : loadeddesc;
    }
}
