/*
 * Builds a Swing till window around one fiscalService, which holds the document state; the frame
 * itself keeps only the text shown in txtLines. Every button goes through act, which runs its
 * action via call and turns any exception into an error dialog. act then calls refresh, so the
 * total label and the finish button follow whatever state fs reports afterwards. The master flag
 * adds a button that hands an order file to fs.processOrder.
 */
package jadele;

import fiscal.BizFlag;
import fiscal.ItemRow;
import fiscal.bizTipus;
import fiscal.fiscalService;

import hu.evdalin.adelehu.service.Customer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Main till window: starts the documents fiscalService.Close handles and the cash report, takes
 * items, discounts, surcharges and payments, and finishes or cancels the document. The lines are kept
 * here only for display, because fiscalService does not expose them.
 */
public class AdeleFrame extends JFrame
{
  /**
   * Unlike Runnable, run may throw checked exceptions, so the lambdas can call fs directly and
   * leave the catching to call.
   */
  interface Job
  {
    void run() throws Exception;
  }

  /**
   * Shown in this order in the type combo; index 0, bizTipus.Nyugta, is the one selected when the
   * window opens.
   */
  private static final bizTipus[] TYPES =
  {
    bizTipus.Nyugta, bizTipus.Eszamla, bizTipus.Sztorno, bizTipus.Visszaru, bizTipus.Gongyoleg,
    bizTipus.Befizetes, bizTipus.Kifizetes, bizTipus.Napnyitas, bizTipus.Napzaras, bizTipus.Penztarjelentes
  };
  // The first two characters are the reason code the device takes (void S0-S8, refund V1-V3).
  private static final String[] REASONS =
  {
    "S1 Ügyfél elállása", "S2 kezelői hiba: téves bevitel", "S3 kezelői hiba: téves fizetőeszköz bevitel",
    "S4 kezelői hiba: termék nincs készleten", "S5 technikai: téves bizonylattípus kibocsátása",
    "S6 technikai: sikertelen fizetőeszköz használat", "S7 technikai: téves ügyfél adat/hibás bevitel",
    "S8 technikai: próbavásárlás", "S0 egyéb", "V1 hibás áru", "V2 ügyfél elállása a vásárlástól", "V3 egyéb"
  };
  /**
   * Position matters: the selected index plus one becomes the ItemRow type, so these give types 1
   * to 4, and types 3 and 4 send a price of 0.
   */
  private static final String[] LINETYPES = { "Tétel", "Göngyöleg", "Kedvezmény %", "Felár %" };
  // The types whose closing fiscalService ties to payment (PRINT_CHANGE): isLezarhato once paid.
  private static final EnumSet<bizTipus> PAID = EnumSet.of(bizTipus.Nyugta, bizTipus.Eszamla, bizTipus.Sztorno, bizTipus.Visszaru, bizTipus.Gongyoleg);

  private final fiscalService fs;
  private JTextArea txtLines = new JTextArea(20, 30);
  private JLabel lblTotal = new JLabel();
  private JButton btnFinish = new JButton("Befejezés");

  public AdeleFrame(fiscalService fs, boolean master)
  {
    super();
    this.fs = fs;
    this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    this.setTitle(master ? "Pénztár (fő)" : "Pénztár (mellék)");
    txtLines.setEditable(false);

    // Document: type, contractor, customer, void/refund data
    JPanel docPanel = new JPanel(new GridLayout(0, 2, 5, 5));
    docPanel.setBorder(BorderFactory.createTitledBorder("Bizonylat"));
    JComboBox<bizTipus> cmbType = new JComboBox<bizTipus>(TYPES);
    JComboBox<BizFlag> cmbContractor = new JComboBox<BizFlag>();
    cmbType.addActionListener((e) ->
    {
      // A null answer from fs becomes an empty model, so the contractor combo is left empty
      // instead of failing.
      List<BizFlag> flags = fs.getAvailableContractor((bizTipus) cmbType.getSelectedItem());
      cmbContractor.setModel(new DefaultComboBoxModel<BizFlag>(flags == null ? new BizFlag[0] : flags.toArray(new BizFlag[0])));
    });
    // JComboBox fires its action listeners even when the index is already selected, so this fills
    // the contractor combo for the first type. It must stay after addActionListener.
    cmbType.setSelectedIndex(0);
    JTextField txtName = new JTextField(15);
    JTextField txtZip = new JTextField(15);
    JTextField txtCity = new JTextField(15);
    JTextField txtStreet = new JTextField(15);
    JTextField txtTaxid = new JTextField(15);
    JComboBox<String> cmbReason = new JComboBox<String>(REASONS);
    cmbReason.setPrototypeDisplayValue("S0 kezelői hiba: téves");
    JTextField txtOrigDoc = new JTextField(15);
    // Defaults to today as yyyy.MM.dd; the text goes to setOriginalDocumentDate unchecked.
    JTextField txtOrigDate = new JTextField(new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
    addRow(docPanel, "Típus", cmbType);
    addRow(docPanel, "Adózó", cmbContractor);
    addRow(docPanel, "Vevő neve", txtName);
    addRow(docPanel, "Irányítószám", txtZip);
    addRow(docPanel, "Város", txtCity);
    addRow(docPanel, "Közterület", txtStreet);
    addRow(docPanel, "Adószám", txtTaxid);
    addRow(docPanel, "Sztornó/visszáru oka", cmbReason);
    addRow(docPanel, "Eredeti bizonylat", txtOrigDoc);
    addRow(docPanel, "Eredeti dátuma", txtOrigDate);
    JButton btnStart = new JButton("Indítás");
    btnStart.addActionListener((e) -> act(() ->
    {
      bizTipus type = (bizTipus) cmbType.getSelectedItem();
      // The contractor may be null when fs offered none for this type; it is passed on as it is.
      fs.startBizonylat(type, (BizFlag) cmbContractor.getSelectedItem());
      txtLines.setText(type + "\n");
      // Customer data is sent only for these three types, copied as typed, with empty fields
      // included.
      if (type == bizTipus.Eszamla || type == bizTipus.Sztorno || type == bizTipus.Visszaru)
      {
        Customer customer = new Customer();
        customer.CustomerName = txtName.getText();
        customer.AddressZip = txtZip.getText();
        customer.AddressCity = txtCity.getText();
        customer.AddressPublicPlace = txtStreet.getText();
        customer.Taxid = txtTaxid.getText();
        fs.setCustomer(customer);
      }
      if (type == bizTipus.Sztorno || type == bizTipus.Visszaru)
      {
        // Sends just the code, e.g. "V2 ügyfél elállása a vásárlástól" becomes "V2".
        fs.setReason(cmbReason.getSelectedItem().toString().substring(0, 2));
        fs.setOriginalDocument(txtOrigDoc.getText());
        fs.setOriginalDocumentDate(txtOrigDate.getText());
      }
      // Nothing is entered on these two: they print at once.
      if (type == bizTipus.Napzaras || type == bizTipus.Penztarjelentes)
      {
        fs.Close(0);
      }
    }));
    docPanel.add(btnStart);
    if (master)
    {
      JButton btnOrder = new JButton("Rendelés nyomtatása");
      btnOrder.addActionListener((e) -> act(() ->
      {
        JFileChooser chooser = new JFileChooser(".");
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
          // If processOrder throws, the next line is skipped and the display keeps its earlier
          // text.
          fs.processOrder(chooser.getSelectedFile().getPath());
          txtLines.setText(chooser.getSelectedFile().getName() + "\n");
        }
      }));
      docPanel.add(btnOrder);
    }

    // Item entry: for discount and surcharge the quantity is the percent of the previous line
    JPanel itemPanel = new JPanel(new GridLayout(0, 2, 5, 5));
    itemPanel.setBorder(BorderFactory.createTitledBorder("Tétel"));
    JComboBox<String> cmbLineType = new JComboBox<String>(LINETYPES);
    JTextField txtItem = new JTextField(15);
    JTextField txtQty = new JTextField("1");
    JTextField txtPrice = new JTextField();
    JTextField txtVat = new JTextField("1");
    JTextField txtVatSub = new JTextField("0");
    addRow(itemPanel, "Sor", cmbLineType);
    addRow(itemPanel, "Megnevezés", txtItem);
    addRow(itemPanel, "Mennyiség / %", txtQty);
    addRow(itemPanel, "Egységár", txtPrice);
    addRow(itemPanel, "ÁFA (1-5)", txtVat);
    addRow(itemPanel, "ÁFA alcsoport", txtVatSub);
    JButton btnSell = new JButton("Eladás");
    btnSell.addActionListener((e) -> act(() ->
    {
      int type = cmbLineType.getSelectedIndex() + 1;
      // Integer.parseInt and Double.parseDouble throw on empty or non-numeric text, which call
      // reports in a dialog. For types above 2 the price field is not parsed at all, so it may
      // stay empty.
      ItemRow row = new ItemRow(type, txtItem.getText(), Integer.parseInt(txtVat.getText()),
          Double.parseDouble(txtQty.getText()), "db", type > 2 ? 0 : Double.parseDouble(txtPrice.getText()), "",
          txtVatSub.getText(), "", 0);
      fs.SellItem(row);
      txtLines.append(row.getLeiras() + "  " + row.getMennyiseg() + " x " + row.getEgysegar() + "\n");
    }));
    JButton btnDelDiscount = new JButton("Kedvezmény törlése");
    btnDelDiscount.addActionListener((e) -> act(() ->
    {
      fs.deleteLastDiscount();
      txtLines.append("kedvezmény/felár törölve\n");
    }));
    itemPanel.add(btnSell);
    itemPanel.add(btnDelDiscount);

    // Payment: one button per tender of settings.ini, then finish or cancel
    JPanel payPanel = new JPanel(new GridLayout(0, 1, 5, 5));
    payPanel.setBorder(BorderFactory.createTitledBorder("Fizetés"));
    JTextField txtPay = new JTextField();
    payPanel.add(lblTotal);
    payPanel.add(txtPay);
    JPanel tenderPanel = new JPanel(new FlowLayout());
    // One button per entry, labelled with its second comma-separated field: an entry "a,b,c" shows
    // b.
    List<String> tenders = fs.getTendertable();
    for (int i = 0; i < tenders.size(); i++)
    {
      // Copied to a final local so each lambda keeps its own position; PayIndex receives that
      // position in the tender list.
      final int index = i;
      JButton btnTender = new JButton(tenders.get(i).split(",")[1]);
      btnTender.addActionListener((e) -> act(() ->
      {
        // An empty amount field throws NumberFormatException before PayIndex runs, so nothing is
        // paid.
        fs.PayIndex(index, Double.parseDouble(txtPay.getText()));
        txtLines.append(btnTender.getText() + "  " + txtPay.getText() + "\n");
      }));
      tenderPanel.add(btnTender);
    }
    payPanel.add(tenderPanel);
    JPanel closePanel = new JPanel(new FlowLayout());
    btnFinish.addActionListener((e) -> act(() -> fs.Close(0)));
    JButton btnCancel = new JButton("Mégse");
    btnCancel.addActionListener((e) -> act(() -> fs.Close(1)));
    closePanel.add(btnFinish);
    closePanel.add(btnCancel);
    payPanel.add(closePanel);

    JPanel right = new JPanel();
    right.setLayout(new BoxLayout(right, BoxLayout.PAGE_AXIS));
    right.add(itemPanel);
    right.add(payPanel);
    this.getContentPane().add(docPanel, BorderLayout.WEST);
    this.getContentPane().add(new JScrollPane(txtLines), BorderLayout.CENTER);
    this.getContentPane().add(right, BorderLayout.EAST);
    // Runs before pack so the total label already has its text when the layout is sized.
    refresh();
    this.pack();
    this.setLocationRelativeTo(null);
  }

  /** Runs a till action; a failure shows its message in a dialog. */
  static boolean call(Job job)
  {
    // Returns true when the job completed and false after showing the dialog; act refreshes either
    // way.
    try
    {
      job.run();
      return true;
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(null, ex.getMessage(), "Hiba", JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  private void act(Job job)
  {
    // refresh runs after failures too, so the label reflects what fs kept from a partly done
    // action.
    call(job);
    refresh();
  }

  private void refresh()
  {
    // A null bizTipus means no open document. Otherwise the label shows the type, fs.getTotal()
    // and a marker once isLezarhato is true.
    lblTotal.setText(fs.getBizTipus() == null ? "Nincs nyitott bizonylat"
        : fs.getBizTipus() + "  fizetendő: " + fs.getTotal() + (fs.isLezarhato() ? "  (lezárható)" : ""));
    // Enabled for PAID types only once isLezarhato holds; other types can always be closed here.
    // With no document, getBizTipus is null and EnumSet.contains(null) is false, so the button
    // stays enabled.
    btnFinish.setEnabled(fs.isLezarhato() || !PAID.contains(fs.getBizTipus()));
  }

  /**
   * In the two-column grids each call fills one row, label on the left and field on the right; a
   * lone button added after these takes the next cell.
   */
  private static void addRow(JPanel panel, String label, Component field)
  {
    panel.add(new JLabel(label));
    panel.add(field);
  }
}
