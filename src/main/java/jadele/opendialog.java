package jadele;
// SCAFFOLD for the first build only; replaced by the real till window.
public class opendialog extends javax.swing.JFrame { public static opendialog od = null; }
