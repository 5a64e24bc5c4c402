package jadele;
// SCAFFOLD for the first build only; replaced by the real till window.
public class AdeleFrame extends javax.swing.JFrame { }
