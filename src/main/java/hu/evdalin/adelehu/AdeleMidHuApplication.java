/*
 * Starts the middleware. main reads command-line switches that either run a one-off task or, when
 * none is given, take an exclusive file lock and start Spring Boot. The one-off tasks are writing
 * an encrypted auth code file, adding an entry through Rpg, or opening the BraraNixUI
 * configuration window. Once Spring is up, the @PostConstruct method writes the version file, run
 * may show the opendialog window, and a scheduled job drops an upd.f marker next to upd.bat. main
 * and the shutdown hook share the static lock fields.
 */
package hu.evdalin.adelehu;

import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.aee.rpg.Rpg;
import hu.evdalin.adelehu.service.AdeleServiceImpl;

import jadele.AdeleFrame;
import jadele.opendialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import braranix.BraraNixUI;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;

@EnableAsync
@SpringBootApplication
public class AdeleMidHuApplication implements CommandLineRunner
{

    /**
     * Spring fills these from application properties; middlewareVersion is written to
     * middleware.ver and upd.f, while fullVersion, which adds the build timestamp, is only logged.
     */
    @Value("${application.name}-v${build.version}")
    private String middlewareVersion;
    @Value("${application.name}-v${build.version}-${build.timestamp}")
    private String fullVersion;

    /**
     * Static so main and its shutdown hook can reach them; they stay open for the whole run
     * because closing the channel would release the lock.
     */
    static File fFile = null;
    static RandomAccessFile fLockFile = null;
    static FileChannel fChannel = null;
    
    /**
     * Runs once after injection, so the version fields are already filled; the file goes into the
     * working directory and is overwritten on each start.
     */
    @PostConstruct
    public void DumpVersionToFile()
    {
        log.info("Application full version: " + fullVersion);
        try
        {
            FileWriter myWriter = new FileWriter("middleware.ver");
            myWriter.write(middlewareVersion);
            myWriter.flush();
            myWriter.close();
        }
        catch (IOException e)
        {
            log.error(e);
        }
    }

    public static void main(String[] args)
    {
        // Any /authkey= or /rpg_add= argument, or an exact /config argument, clears this, so those
        // modes never start the middleware; if several switches are given, all of them are carried
        // out.
        boolean startmid = true;
        if (args != null)
        {
            int i = 0;
            for (i = 0; i < args.length; i++)
            {
                // The prefix match ignores case, but the value after the equals sign keeps its
                // case.
                if (args[i].toLowerCase().startsWith("/authkey="))
                {
                    startmid = false;
                    try
                    {
                        String authcode = args[i].substring("/authkey=".length());
                        // pad to the 8-byte cipher block size
                        while ((authcode.length() % 8) > 0)
                        {
                            // Adds spaces alternately at the end and the start: a 5-character code
                            // becomes 6 characters with a trailing space, then 7 with a leading
                            // one, then 8.
                            if ((authcode.length() % 2) == 1)
                            {
                                authcode = authcode + " ";
                            }
                            else
                            {
                                authcode = " " + authcode;
                            }
                        }
                        // With NoPadding the cipher rejects input that is not a whole number of
                        // 8-byte blocks, which is why the padding loop runs first; the key and IV
                        // come from AdeleServiceImpl.
                        Cipher encryptCipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
                        encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AdeleServiceImpl.getAuthKey(), "TripleDES"), new IvParameterSpec(AdeleServiceImpl.getAuthIv()));
                        byte[] encauthcode = encryptCipher.doFinal(authcode.getBytes(StandardCharsets.UTF_8));
                        // Overwrites any earlier config/authcode.dat; a failure here or in the
                        // cipher is only logged, and main goes on to the other switches.
                        FileOutputStream fos = new FileOutputStream("config/authcode.dat");
                        fos.write(encauthcode);
                        fos.close();
                    }
                    catch (Exception e)
                    {
                        log.error("Failed to generate authcode", e);
                    }
                }
                else if (args[i].toLowerCase().startsWith("/rpg_add="))
                {
                    Rpg.getInstance().add(args[i].substring("/rpg_add=".length()));
                    startmid = false;
                }
            }

            // Unlike the prefix switches, /config must match exactly, in lower case; Nimbus is
            // used if it is installed, and errors while setting it are ignored.
            if (ArrayUtils.contains(args, "/config"))
            {
                for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
                {
                    try
                    {
                        if ("Nimbus".equals(info.getName()))
                        {
                            javax.swing.UIManager.setLookAndFeel(info.getClassName());
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                startmid = false;
                new BraraNixUI();
            }
        }

        if (startmid)
        {
            try
            {
                fFile = new File("mid.lock");
                fLockFile = new RandomAccessFile(fFile, "rw");
                fChannel = fLockFile.getChannel();

                // tryLock returns null when another process already holds the lock on mid.lock,
                // which stops a second instance from starting.
                FileLock fLock = fChannel.tryLock();
                if (fLock == null)
                {
                    log.error("Middleware is already running. Exiting...");
                }
                else
                {
                    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                    // Closing the channel and the file releases the lock taken above.
                    Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    {
                        log.info("Middleware shut down");
                        try
                        {
                            if (fChannel != null)
                            {
                                fChannel.close();
                            }
                            if (fLockFile != null)
                            {
                                fLockFile.close();
                            }
                            if (fFile != null)
                            {
                                fFile.deleteOnExit();
                            }
                        }
                        catch (Exception e)
                        {
                            log.error(e);
                        }
                    }));
                    // headless(false) lets the Swing windows opened later in run be shown.
                    new SpringApplicationBuilder(AdeleMidHuApplication.class).headless(false).run(args);
                }
            }
            catch (Exception e)
            {
                log.error("Failed to start middleware", e);
            }
        }
    }

    @Override
    public void run(String... args)
    {
        // Spring calls this after the context starts; the window appears only when JAdeleUI is
        // set, and a failed look-and-feel choice is logged without stopping it.
        if (adeledrv.drv.JAdeleUI)
        {
            try
            {
                //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
                for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
                {
                    if ("Nimbus".equals(info.getName()))
                    {
                        javax.swing.UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                }

            }
            catch (ClassNotFoundException ex)
            {
                java.util.logging.Logger.getLogger(AdeleFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (InstantiationException ex)
            {
                java.util.logging.Logger.getLogger(AdeleFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (IllegalAccessException ex)
            {
                java.util.logging.Logger.getLogger(AdeleFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (javax.swing.UnsupportedLookAndFeelException ex)
            {
                java.util.logging.Logger.getLogger(AdeleFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            //</editor-fold>

            opendialog.od.setVisible(true);
        }
    }

    /**
     * Spring cron fields start with seconds, so the default runs every day at 20:45:00; the
     * property application.createupdf overrides it.
     */
    @Scheduled(cron = "${application.createupdf:00 45 20 * * *}")
    public void RunUpdateBat()
    {
        log.info("checking upd.bat");
        File file = new File("upd.bat");
        // upd.f is written only when upd.bat exists and upd.f does not, so later runs leave an
        // existing marker untouched.
        if (file.exists())
        {
            file = new File("upd.f");
            if (!file.exists())
            {
                try
                {
                    log.info("upd.f creating");
                    FileWriter myWriter = new FileWriter("upd.f");
                    myWriter.write("made by " + middlewareVersion);
                    myWriter.flush();
                    myWriter.close();
                    log.info("upd.f created");
                }
                catch (IOException e)
                {
                    log.error("failed to create upd.f file");
                    log.error(e);
                }
            }
            else
            {
                log.info("upd.f already exist, do nothing");
            }
        }
        else
        {
            log.info("upd.bat does not exist. skipping upd.f creation");
        }
    }

    public String getMiddlewareVersion()
    {
        return middlewareVersion;
    }

    /**
     * Static so that the static main can log before Spring creates the bean.
     */
    private static final Logger log = LogManager.getLogger(AdeleMidHuApplication.class);
}
