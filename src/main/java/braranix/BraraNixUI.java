/*
 * Builds a fixed-size Swing window for editing four settings kept in two properties files under
 * config/. The constructor lays out the fields, then reads each file into its own
 * PropertiesConfiguration and fills the fields from stored keys or defaults. The Save handler
 * writes the field values back into those same objects, so other keys read from a file are written
 * out with it. Each file is loaded and saved in its own try block, so a failure with one file does
 * not stop work on the other.
 */
package braranix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class BraraNixUI extends JFrame
{
  private Font font;
  
  private JLabel lblComPort;
  private JLabel lblBaudRate;
  private JLabel lblDisplayType;
  private JLabel lblPkiKey;
  private JComboBox<String> cmbBaudRate;
  private JComboBox<String> cmbDisplayType;
  private JTextField txtComport;
  private JTextField txtPkiKey;
  
  /**
   * Shared by the constructor's load step and the Save handler: chduprop carries port, baud rate
   * and display type, and keyprop carries Chdu.Key.
   */
  private PropertiesConfiguration chduprop = new PropertiesConfiguration();
  private PropertiesConfiguration keyprop = new PropertiesConfiguration();
  
  public BraraNixUI()
  {    
    super();
    
    // Frame
    this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    this.setTitle("BBOX MidConfig v1.02");
    this.setResizable(false);
    
    // Main Panel
    JPanel panel = new JPanel(new SpringLayout());
    // The panel's default font is reused for every label, field and button so they all match.
    font = panel.getFont();
    
    // First Row
    lblComPort = new JLabel("Comport", SwingConstants.TRAILING);
    lblComPort.setFont(font);
    panel.add(lblComPort);
    txtComport = new JTextField();
    txtComport.setFont(font);
    txtComport.setColumns(30);
    lblComPort.setLabelFor(txtComport);
    panel.add(txtComport);
    
    // Second Row
    lblBaudRate = new JLabel("Baudrate", SwingConstants.TRAILING);
    lblBaudRate.setFont(font);
    panel.add(lblBaudRate);
    // The chosen string is saved as is. On load, a stored value missing from this list leaves the
    // combo box on its current item.
    String[] baudrates = { "0", "57600", "115200" };
    cmbBaudRate = new JComboBox<String>(baudrates);
    cmbBaudRate.setFont(font);
    lblBaudRate.setLabelFor(cmbBaudRate);
    panel.add(cmbBaudRate);
    
    // Third Row
    lblDisplayType = new JLabel("Display Type", SwingConstants.TRAILING);
    lblDisplayType.setFont(font);
    panel.add(lblDisplayType);
    // The display type is stored by its index, not its name, so this order sets the saved numbers:
    // "EPSON" is saved as 2, and the load default of 1 picks "DSP". Reordering or inserting
    // entries changes what existing files mean.
    String[] displaytypes =
    {
      "NONE", "DSP", "EPSON", "NCR", "IBM", "DSP-OLD", "FUJI", "FUTABA", "C322", "5977", "BA6X",
      "EPSON_D70", "BIXOLON", "BBOX"
    };
    cmbDisplayType = new JComboBox<String>(displaytypes);
    cmbDisplayType.setFont(font);
    panel.add(cmbDisplayType);
    lblDisplayType.setLabelFor(cmbDisplayType);
    panel.add(cmbDisplayType);
    
    // Fourth Row
    lblPkiKey = new JLabel("PKI Key", SwingConstants.TRAILING);
    lblPkiKey.setFont(font);
    panel.add(lblPkiKey);
    txtPkiKey = new JTextField();
    txtPkiKey.setFont(font);
    lblPkiKey.setLabelFor(txtPkiKey);
    panel.add(txtPkiKey);
    
    // Setup row and columns of the main layout
    SpringUtilities.makeCompactGrid(panel, 4, 2, 10, 10, 10, 10);
    panel.setOpaque(true);
    
    // Button Save Panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
    // The empty border keeps a margin at the sides and bottom, and the glue added next pushes the
    // button to the right edge.
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
    buttonPanel.add(Box.createHorizontalGlue());
    JButton btnSave = new JButton("Save");
    btnSave.setFont(font);
    btnSave.addActionListener((e) ->
    {
      // The window closes only if both files were written.
      boolean saved = true;
      
      try
      {
        // Back up chdu.properties and save the new values
        File file = new File("config/chdu.properties");
        // The current file is moved aside as a .bak copy, and the FileWriter below creates a new
        // file at the original path.
        file.renameTo(new File("config/chdu.properties.bak"));
        
        chduprop.setProperty("Chdu.Port", txtComport.getText());
        chduprop.setProperty("Chdu.Baudrate", cmbBaudRate.getSelectedItem().toString());
        // The value is written as a decimal string so that getInt can read it back at load.
        chduprop.setProperty("Chdu.CustomerDisplayType", Integer.toString(cmbDisplayType.getSelectedIndex()));
        
        try (FileWriter writer = new FileWriter("config/chdu.properties"))
        {
          chduprop.write(writer);
        }
      }
      catch (Exception ex)
      {
        saved = false;
        
        JOptionPane.showMessageDialog(getParent(), "Failed to save chdu.properties\n" + ex.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      }
      
      try
      {
        // Back up key.properties and save the new values
        File file = new File("config/key.properties");
        file.renameTo(new File("config/key.properties.bak"));
        
        keyprop.setProperty("Chdu.Key", txtPkiKey.getText());
        
        try (FileWriter writer = new FileWriter("config/key.properties"))
        {
          keyprop.write(writer);
        }
      }
      catch (Exception ex)
      {
        saved = false;
        
        JOptionPane.showMessageDialog(getParent(), "Failed to save key.properties\n" + ex.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      }
      
      if (saved)
      {
        JOptionPane.showMessageDialog(getParent(), "Configuration saved", getTitle(), JOptionPane.INFORMATION_MESSAGE);
        // On any failure the window stays open so the user can try again.
        dispose();
      }
    });
    buttonPanel.add(btnSave);
    
    // Add the panels to the frame
    Container container = getContentPane();
    container.add(panel, BorderLayout.CENTER);
    container.add(buttonPanel, BorderLayout.PAGE_END);
    
    // And read and load properties
    try
    {
      // Read and load properties of chdu.properties
      try (FileReader reader = new FileReader("config/chdu.properties"))
      {
        chduprop.read(reader);
      }
      
      // If the key is missing, Linux gets /dev/ttyUSB0 and any other OS gets COM1. If the file
      // can't be read, these lines are skipped and the fields keep their starting values: an empty
      // port, baud "0" and display "NONE". A stored display index outside 0 to 13 makes
      // setSelectedIndex throw, which shows the load error after the port and baud are already
      // set.
      txtComport.setText(chduprop.getString("Chdu.Port", (System.getProperty("os.name").equalsIgnoreCase("linux") ? "/dev/ttyUSB0" : "COM1")));
      cmbBaudRate.setSelectedItem(chduprop.getString("Chdu.Baudrate", "57600"));
      cmbDisplayType.setSelectedIndex(chduprop.getInt("Chdu.CustomerDisplayType", 1));
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(container, "Failed to load chdu.properties\n" + e.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
    
    try
    {
      // Read and load properties of key.properties
      try (FileReader reader = new FileReader("config/key.properties"))
      {
        keyprop.read(reader);
      }

      txtPkiKey.setText(keyprop.getString("Chdu.Key", ""));
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(container, "Failed to load key.properties\n" + e.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
    
    // Pack and show the frame
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }
}
