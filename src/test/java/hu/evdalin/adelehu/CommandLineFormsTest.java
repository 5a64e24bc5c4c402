/*
 * Runs AdeleMidHuApplication.main with its command-line switches while the middleware from
 * MiddlewareTestBase is running. Each test checks what its switch leaves behind: files under
 * config/, the device log and the SOAP service's answers. The configuration test also drives the
 * Swing window that /config opens, on the event thread. It then waits for the confirmation dialog
 * and for the window to close.
 */
package hu.evdalin.adelehu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import hu.evdalin.adelehu.service.Document;
import hu.evdalin.adelehu.service.DocumentType;
import hu.evdalin.adelehu.service.ErrorType;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.jupiter.api.Test;

import braranix.BraraNixUI;

class CommandLineFormsTest extends MiddlewareTestBase
{
    @Test
    void authkeyStoresTheCodeTheServiceAuthorisesWith() throws Exception
    {
        AdeleMidHuApplication.main(new String[] { "/authkey=secret" });

        // The stored code is 8 bytes, and afterwards only the key given with /authkey passes
        // Authorization.
        assertEquals(8, Files.size(Paths.get("config/authcode.dat")));
        assertFalse(soap.Authorization("other"));
        assertTrue(soap.Authorization("secret"));
    }

    @Test
    void rpgRecordAddedBeforeTheStartIsSentToTheDeviceAndABadPromptChangesNothing() throws Exception
    {
        // MiddlewareTestBase ran /rpg_add=RPG_PROMPT before starting the middleware
        assertTrue(device.log().contains("RPG;HWT1;V0001;SW1.0;" + "AB".repeat(32) + " -> RC=0;RPG"));

        byte[] stored = Files.readAllBytes(Paths.get("config/rpg.dat"));
        // A record with not-a-hash in one of its fields must leave config/rpg.dat byte for byte
        // unchanged.
        AdeleMidHuApplication.main(new String[] { "/rpg_add=A123;V0100;1.00;not-a-hash;HWT1;V0001;SW1.0;" + "AB".repeat(32) });
        assertArrayEquals(stored, Files.readAllBytes(Paths.get("config/rpg.dat")));
    }

    @Test
    void updBatLeadsToUpdFlagThatRefusesDayOpening() throws Exception
    {
        Path bat = Paths.get("upd.bat"), flag = Paths.get("upd.f");
        Files.writeString(bat, "rem update");
        try
        {
            // With upd.bat present, RunUpdateBat leaves the upd.f flag. While the flag exists, a
            // day-opening document is refused with errEkasaMiddlewareUpdateRequired.
            ctx.getBean(AdeleMidHuApplication.class).RunUpdateBat();
            assertTrue(Files.exists(flag));
            Document opening = new Document();
            opening.ReceiptType = DocumentType.DayOpening;
            assertEquals(ErrorType.errEkasaMiddlewareUpdateRequired, soap.Document(opening).Error.AdeleErrorType);
        }
        finally
        {
            // Both files are removed even when an assertion fails, since the flag would refuse day
            // openings in later tests.
            Files.deleteIfExists(bat);
            Files.deleteIfExists(flag);
        }
        assertFalse(drv.updRequired());
    }

    @Test
    void configWindowShowsTheSettingsAndSaveWritesThemKeepingTheOthers() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the configuration window needs a display");
        // Other.Key is not one of the window's settings, so it shows whether saving keeps keys the
        // window does not own.
        Files.writeString(Paths.get("config/key.properties"), "Chdu.Key=OLD\nOther.Key=kept\n");

        AdeleMidHuApplication.main(new String[] { "/config" });
        BraraNixUI ui = (BraraNixUI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof BraraNixUI && f.isDisplayable()).findFirst().get();
        // The fields are private, so they are read by reflection with access forced.
        JTextField port = (JTextField) readField(ui, "txtComport");
        JTextField key = (JTextField) readField(ui, "txtPkiKey");
        assertEquals("tcp://127.0.0.1:" + DEVICE_PORT, port.getText());
        assertEquals("OLD", key.getText());

        JButton save = (JButton) components(ui.getContentPane()).filter(c -> c instanceof JButton && "Save".equals(((JButton) c).getText())).findFirst().get();
        JComboBox<?> baud = (JComboBox<?>) readField(ui, "cmbBaudRate");
        // Swing components are changed and clicked on the event thread; the test thread only
        // polls.
        SwingUtilities.invokeLater(() ->
        {
            baud.setSelectedItem("115200");
            key.setText("NEW");
            save.doClick();
        });
        // Saving is taken as done once any JDialog shows; this loop has no time limit.
        Window saved = null;
        while (saved == null)
        {
            Thread.sleep(100);
            saved = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
        }
        saved.dispose();
        // The window closes after the dialog is dismissed, and the files are read only after that.
        while (ui.isDisplayable())
        {
            Thread.sleep(100);
        }

        Properties chdu = load("config/chdu.properties"), keys = load("config/key.properties");
        assertEquals("115200", chdu.getProperty("Chdu.Baudrate"));
        // Soap.Port is not edited, so it must still hold the port the test base uses.
        assertEquals(String.valueOf(SOAP_PORT), chdu.getProperty("Soap.Port"));
        assertEquals("NEW", keys.getProperty("Chdu.Key"));
        assertEquals("kept", keys.getProperty("Other.Key"));
    }

    private static Object readField(Object target, String name) throws IllegalAccessException
    {
        return FieldUtils.readField(target, name, true);
    }

    private static Properties load(String file) throws Exception
    {
        Properties properties = new Properties();
        try (FileReader in = new FileReader(file))
        {
            properties.load(in);
        }
        return properties;
    }
}
