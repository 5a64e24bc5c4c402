/*
 * Builds the till's start window and the fiscalService it later hands to AdeleFrame. The
 * constructor reads mastertill from settings.ini and fills the tender list from
 * fs.getTendertable(). Napnyitás runs the day-opening document inside AdeleFrame.call as
 * startBizonylat, PayIndex and Close, in that order. Tovább passes fs and the master flag to a new
 * AdeleFrame and disposes this window. If fiscalService or the settings fail to load, fs is set to
 * null, the error is shown and both buttons stay disabled.
 */
package jadele;

import fiscal.BizFlag;
import fiscal.bizTipus;
import fiscal.fiscalService;

import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.service.ErrorType;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * First window of the till: creates the one fiscalService (settings.ini, and on a master till the
 * device), offers the day opening with an opening amount on a master till whose day is closed, then
 * opens AdeleFrame.
 */
public class opendialog extends JFrame
{
  /**
   * Created when the class is initialised, so the first use of opendialog already builds the
   * fiscalService and reads settings.ini.
   */
  public static opendialog od = new opendialog();

  private fiscalService fs;
  private boolean master;

  public opendialog()
  {
    super();
    this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    this.setTitle("Pénztár");
    this.setResizable(false);

    try
    {
      fs = new fiscalService();
      Properties settings = new Properties();
      try (FileInputStream in = new FileInputStream("settings.ini"))
      {
        settings.load(in);
      }
      // A missing mastertill key parses as false, so the till then runs as a non-master and the
      // opening button stays disabled.
      master = Boolean.parseBoolean(settings.getProperty("mastertill"));
    }
    catch (Exception ex)
    {
      fs = null;
      JOptionPane.showMessageDialog(null, ex.getMessage(), "Hiba", JOptionPane.ERROR_MESSAGE);
    }

    JPanel panel = new JPanel(new GridLayout(0, 2, 10, 10));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    JComboBox<String> cmbTender = new JComboBox<String>();
    if (fs != null)
    {
      for (String tender : fs.getTendertable())
      {
        // Shows the second comma-separated field of each tender row; for example, the row
        // 4,Dollar,,USD,350,0 is listed as Dollar. The items keep the table's order, which lets
        // the selected index go straight to PayIndex.
        cmbTender.addItem(tender.split(",")[1]);
      }
    }
    JTextField txtAmount = new JTextField("0", 10);
    panel.add(new JLabel("Fizetőeszköz"));
    panel.add(cmbTender);
    panel.add(new JLabel("Nyitó összeg"));
    panel.add(txtAmount);

    JButton btnOpen = new JButton("Napnyitás");
    // The opening button is enabled only on a master till whose device does not report both an OK
    // status and an opened day. A device whose status is not OK therefore leaves it enabled.
    btnOpen.setEnabled(fs != null && master
        && !(adeledrv.drv.deviceStatus == ErrorType.errOK && adeledrv.drv.GetStatus().OpenedDay));
    btnOpen.addActionListener((e) ->
    {
      boolean opened = AdeleFrame.call(() ->
      {
        List<BizFlag> flags = fs.getAvailableContractor(bizTipus.Napnyitas);
        fs.startBizonylat(bizTipus.Napnyitas, flags == null ? null : flags.get(0));
        fs.PayIndex(cmbTender.getSelectedIndex(), Double.parseDouble(txtAmount.getText()));
        fs.Close(0);
      });
      if (opened)
      {
        btnOpen.setEnabled(false);
      }
      else
      {
        // Abandons a half-built opening so it can be tried again.
        fs.Book();
      }
    });
    JButton btnNext = new JButton("Tovább");
    btnNext.setEnabled(fs != null);
    btnNext.addActionListener((e) ->
    {
      new AdeleFrame(fs, master).setVisible(true);
      this.dispose();
    });
    panel.add(btnOpen);
    panel.add(btnNext);

    this.getContentPane().add(panel, BorderLayout.CENTER);
    this.pack();
    this.setLocationRelativeTo(null);
  }
}
