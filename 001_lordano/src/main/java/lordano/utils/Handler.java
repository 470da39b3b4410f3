package lordano.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import lordano.utils.config.ApplicationConfig;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

/**
 * Program-wide helper: log set-up, messages and dialogs, file choosers, creation of the common
 * Swing components, icons, session data and the registration and evaluation flags.
 * In headless mode, and whenever java.awt.headless is set, no dialog is shown: messages go to the
 * log and questions are answered as if the dialog was closed.
 */
public class Handler {
  private static Category logger = Category.getInstance(Handler.class.getName());
  private static Handler m_instance;

  /** file in the init directory holding the serialized session cache */
  static final String SESSION_FILE = "session";
  /** file in the init directory with the data server settings */
  static final String DATA_SERVER_FILE = "DataServer.properties";

  private static final Color BUTTON_BACKGROUND = new Color(214, 222, 236);
  private static final Color DISABLED_COLOR = Color.lightGray;

  /** set for unattended runs (server, automated measurements) */
  private boolean m_headless = false;
  private boolean m_registed = false;
  private boolean m_evaluation = false;
  private boolean m_logConfigured = false;
  private Registration m_registry;
  private ApplicationConfig m_appConfig;
  private TFCWizard m_wizard;

  private Handler() {
  }

  public static synchronized Handler instance() {
    if (m_instance == null) m_instance = new Handler();
    return m_instance;
  }

  // ---------------------------------------------------------------- set-up

  /** Configures log4j once: from the log file named in the application config, else basic. */
  public synchronized void configureLog() {
    if (m_logConfigured) return;
    m_logConfigured = true;
    String name = getApplicationConfig().getProperty(ApplicationConfig.LOG_CONFIG);
    File f = name == null ? null : new File(ApplicationConfig.INIT_DIR + name);
    if (f != null && f.exists()) {
      PropertyConfigurator.configure(f.getPath());
    } else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
      BasicConfigurator.configure();
    }
  }

  public synchronized ApplicationConfig getApplicationConfig() {
    if (m_appConfig == null) m_appConfig = new ApplicationConfig();
    return m_appConfig;
  }

  public void setLookFeel() {
    if (noDialogs()) return;
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      logger.warn("Problem setting the look and feel", e);
    }
  }

  public void setHeadlessMode(boolean headless) {
    m_headless = headless;
  }

  public boolean isHeadlessMode() {
    return m_headless;
  }

  private boolean noDialogs() {
    return m_headless || GraphicsEnvironment.isHeadless();
  }

  /** Reads the cache of the last session from the init directory into the CacheMgr. */
  public boolean loadSessionData() {
    File f = new File(ApplicationConfig.INIT_DIR + SESSION_FILE);
    if (!f.exists()) {
      logger.info("No session data found: " + f);
      return false;
    }
    try {
      FileInputStream fin = new FileInputStream(f);
      try {
        ObjectInputStream in = new ObjectInputStream(fin);
        CacheMgr.instance().setCurrentCache((Cache) in.readObject());
      } finally {
        fin.close();
      }
      return true;
    } catch (Exception e) {
      logger.error("Problem reading session data " + f, e);
      return false;
    }
  }

  /** Data server settings from the init directory; empty (defaults) when there are none. */
  public Properties loadDataServerProperties() {
    Properties props = new Properties();
    File f = new File(ApplicationConfig.INIT_DIR + DATA_SERVER_FILE);
    if (f.exists()) {
      try {
        InputStream in = new FileInputStream(f);
        try {
          props.load(in);
        } finally {
          in.close();
        }
      } catch (Exception e) {
        logger.error("Problem reading data server properties " + f, e);
      }
    }
    return props;
  }

  // ---------------------------------------------------------------- registration

  public boolean isRegisted() {
    return m_registed;
  }

  public void setRegisted(boolean registed) {
    m_registed = registed;
  }

  public Registration getRegistry() {
    return m_registry;
  }

  public void setRegistry(Registration registry) {
    m_registry = registry;
  }

  public boolean isEvaluation() {
    return m_evaluation;
  }

  public void setEvaluation(boolean evaluation) {
    m_evaluation = evaluation;
  }

  /** Checks the registration with the RegistryManager and keeps the result. */
  public boolean checkRegistration() {
    RegistryManager mgr = RegistryManager.instance();
    boolean registered = mgr.checkRegistration();
    setRegisted(registered);
    setRegistry(registered ? mgr.getRegistry() : null);
    return registered;
  }

  /** True for a registered copy; otherwise tells the user the feature needs registration. */
  public boolean checkRegMessage() {
    if (isRegisted()) return true;
    popMessage(new String[] {"This feature is available in the registered version only",
                             "Please register the software to use it"},
               "Registration required", "warning");
    return false;
  }

  // ---------------------------------------------------------------- messages and dialogs

  private static int messageType(String type) {
    if (type == null) return JOptionPane.PLAIN_MESSAGE;
    String t = type.toLowerCase();
    if (t.startsWith("err")) return JOptionPane.ERROR_MESSAGE;
    if (t.startsWith("warn")) return JOptionPane.WARNING_MESSAGE;
    if (t.startsWith("info")) return JOptionPane.INFORMATION_MESSAGE;
    if (t.startsWith("quest")) return JOptionPane.QUESTION_MESSAGE;
    return JOptionPane.PLAIN_MESSAGE;
  }

  private static int optionType(String type) {
    if ("YES_NO".equals(type)) return JOptionPane.YES_NO_OPTION;
    if ("YES_NO_CANCEL".equals(type)) return JOptionPane.YES_NO_CANCEL_OPTION;
    if ("OK_CANCEL".equals(type)) return JOptionPane.OK_CANCEL_OPTION;
    return JOptionPane.DEFAULT_OPTION;
  }

  private void logMessage(String[] message, String title, int type) {
    StringBuffer sb = new StringBuffer(title == null ? "" : title);
    for (int i = 0; message != null && i < message.length; i++) {
      sb.append(" | ").append(message[i]);
    }
    if (type == JOptionPane.ERROR_MESSAGE) logger.error(sb);
    else if (type == JOptionPane.WARNING_MESSAGE) logger.warn(sb);
    else logger.info(sb);
  }

  /** Shows the lines of message; type is "error", "warning" or "info". */
  public void popMessage(String[] message, String title, String type) {
    if (noDialogs()) {
      logMessage(message, title, messageType(type));
      return;
    }
    JOptionPane.showMessageDialog(UtilsLeo.getFrame(), message, title, messageType(type));
  }

  public void popMessageComponent(Component component, String title, String type) {
    if (noDialogs()) {
      logMessage(new String[] {String.valueOf(component)}, title, messageType(type));
      return;
    }
    JOptionPane.showMessageDialog(UtilsLeo.getFrame(), component, title, messageType(type));
  }

  /** Index of the chosen option, or JOptionPane.CLOSED_OPTION. */
  public int popOptionDialog(String[] message, String title, String type, String[] options,
                             String initial) {
    if (noDialogs()) {
      logMessage(message, title, messageType(type));
      return JOptionPane.CLOSED_OPTION;
    }
    return JOptionPane.showOptionDialog(UtilsLeo.getFrame(), message, title,
        JOptionPane.DEFAULT_OPTION, messageType(type), null, options, initial);
  }

  /** options is "YES_NO", "YES_NO_CANCEL" or "OK_CANCEL"; returns the JOptionPane answer. */
  public int popConfirmDialog(String[] message, String title, String options, int messageType) {
    if (noDialogs()) {
      logMessage(message, title, messageType);
      return JOptionPane.CLOSED_OPTION;
    }
    return JOptionPane.showConfirmDialog(UtilsLeo.getFrame(), message, title,
        optionType(options), messageType);
  }

  public String popInputDialog(String[] message, String title) {
    return popInputDialog(message, title, "question");
  }

  /** The text entered, or null when cancelled. */
  public String popInputDialog(String[] message, String title, String type) {
    if (noDialogs()) {
      logMessage(message, title, messageType(type));
      return null;
    }
    return JOptionPane.showInputDialog(UtilsLeo.getFrame(), message, title, messageType(type));
  }

  /** The selected option, or null when cancelled. */
  public String popInputSelectDialog(String[] message, String title, String[] options,
                                     String initial) {
    if (noDialogs()) {
      logMessage(message, title, JOptionPane.QUESTION_MESSAGE);
      return null;
    }
    return (String) JOptionPane.showInputDialog(UtilsLeo.getFrame(), message, title,
        JOptionPane.QUESTION_MESSAGE, null, options, initial);
  }

  /** A short note in the lower right corner of the screen that goes away by itself. */
  public void showToaster(String text) {
    logger.info(text);
    if (noDialogs()) return;
    final JWindow window = new JWindow();
    JLabel label = new JLabel(text);
    label.setOpaque(true);
    label.setBackground(new Color(255, 255, 225));
    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
        BorderFactory.createEmptyBorder(8, 12, 8, 12)));
    window.getContentPane().add(label);
    window.pack();
    Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    window.setLocation(screen.x + screen.width - window.getWidth() - 10,
                       screen.y + screen.height - window.getHeight() - 10);
    window.setVisible(true);
    Timer timer = new Timer(3000, e -> window.dispose());
    timer.setRepeats(false);
    timer.start();
  }

  /** "<html>line1<br>line2</html>", e.g. for tool tips. */
  public String assembleHtml(String[] lines) {
    if (lines == null) return null;
    StringBuffer sb = new StringBuffer("<html>");
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) sb.append("<br>");
      sb.append(lines[i]);
    }
    return sb.append("</html>").toString();
  }

  // ---------------------------------------------------------------- files

  public JFileChooser createFileChooser(String directory, String extension) {
    JFileChooser fc = new JFileChooser(directory);
    if (StringUtils.isNotBlank(extension)) {
      fc.setFileFilter(new FileNameExtensionFilter(extension + " files", extension));
    }
    return fc;
  }

  /** Lets the user pick a file or directory; null when cancelled (or headless). */
  public File getFile(String directory, String title, String extension) {
    if (noDialogs()) {
      logger.warn(title + ": no file can be selected in headless mode");
      return null;
    }
    JFileChooser fc = createFileChooser(directory, extension);
    fc.setDialogTitle(title);
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    if (fc.showOpenDialog(UtilsLeo.getFrame()) != JFileChooser.APPROVE_OPTION) return null;
    return fc.getSelectedFile();
  }

  /**
   * Lets the user pick files, or a directory whose files (with the extension, if given) are
   * returned; null when cancelled (or headless).
   */
  public File[] listDirectory(String directory, String title, final String extension) {
    if (noDialogs()) {
      logger.warn(title + ": no files can be selected in headless mode");
      return null;
    }
    JFileChooser fc = createFileChooser(directory, extension);
    fc.setDialogTitle(title);
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fc.setMultiSelectionEnabled(true);
    if (fc.showOpenDialog(UtilsLeo.getFrame()) != JFileChooser.APPROVE_OPTION) return null;
    File[] selected = fc.getSelectedFiles();
    if (selected.length == 1 && selected[0].isDirectory()) {
      ArrayList files = new ArrayList();
      File[] all = selected[0].listFiles();
      for (int i = 0; all != null && i < all.length; i++) {
        if (all[i].isFile() && (extension == null || all[i].getName().endsWith("." + extension)))
          files.add(all[i]);
      }
      selected = (File[]) files.toArray(new File[files.size()]);
    }
    return selected;
  }

  /** Asks for a file to write, confirming before an existing file is replaced; null if cancelled. */
  public File saveFile(String directory, String title, String defaultName) {
    if (noDialogs()) {
      logger.warn(title + ": no file can be selected in headless mode");
      return null;
    }
    JFileChooser fc = new JFileChooser(directory);
    fc.setDialogTitle(title);
    if (defaultName != null) fc.setSelectedFile(new File(fc.getCurrentDirectory(), defaultName));
    while (fc.showSaveDialog(UtilsLeo.getFrame()) == JFileChooser.APPROVE_OPTION) {
      File f = fc.getSelectedFile();
      if (!f.exists()) return f;
      int answer = popConfirmDialog(new String[] {"File " + f.getName() + " already exists",
          "Do you want to replace it?"}, title, "YES_NO_CANCEL", JOptionPane.WARNING_MESSAGE);
      if (answer == JOptionPane.YES_OPTION) return f;
      if (answer != JOptionPane.NO_OPTION) return null;
    }
    return null;
  }

  /**
   * Returns file when it exists. Otherwise tells the user that the label file is missing and lets
   * him look for it; null when none is chosen (always in headless mode).
   */
  public File checkFile(File file, String title, String label) {
    if (file != null && file.exists()) return file;
    String[] msg = {label + " file " + (file == null ? "" : file.getPath()) + " is not found",
                    "Please select the " + label + " file"};
    popMessage(msg, title, "warning");
    if (noDialogs()) return null;
    String ext = null;
    String dir = null;
    if (file != null) {
      dir = file.getParent();
      int dot = file.getName().lastIndexOf('.');
      if (dot > 0) ext = file.getName().substring(dot + 1);
    }
    File f = getFile(dir, title, ext);
    return (f != null && f.exists()) ? f : null;
  }

  // ---------------------------------------------------------------- components

  public Color getButtonBackground() {
    return BUTTON_BACKGROUND;
  }

  public Color getDisabledColor() {
    return DISABLED_COLOR;
  }

  /** A red border marks an invalid entry; a valid one gets the normal border back. */
  public void setSpecialBorder(JTextField field, boolean valid) {
    field.setBorder(valid ? UIManager.getBorder("TextField.border")
                          : BorderFactory.createLineBorder(Color.red, 2));
  }

  /** Icon /images/name from the class path; null if there is none. */
  public ImageIcon getImage(String name) {
    if (name == null) return null;
    URL url = Handler.class.getResource(Constants.icons_directory + name);
    if (url == null) {
      logger.warn("Image not found: " + name);
      return null;
    }
    return new ImageIcon(url);
  }

  /** preferred and minimum size; kept as is for a non-positive width or height */
  private static void setSize(JComponent c, int width, int height) {
    if (width <= 0 || height <= 0) return;
    Dimension d = new Dimension(width, height);
    c.setPreferredSize(d);
    c.setMinimumSize(d);
  }

  public JTextField createTextField(String text, int width, int height, String[] tip) {
    JTextField field = new JTextField(text);
    setSize(field, width, height);
    field.setToolTipText(assembleHtml(tip));
    return field;
  }

  public JComboBox createComboBox(int width, int height, String[] tip) {
    JComboBox box = new JComboBox();
    setSize(box, width, height);
    box.setToolTipText(assembleHtml(tip));
    return box;
  }

  public JButton createButton(String label, String icon, int width, int height, String[] tip) {
    JButton button = new JButton(label);
    if (icon != null) button.setIcon(getImage(icon));
    button.setFont(Constants.buttons_font);
    button.setBackground(getButtonBackground());
    setSize(button, width, height);
    button.setToolTipText(assembleHtml(tip));
    return button;
  }

  public JButton createFullButton(String label, String icon, int width, int height, String[] tip,
                                  ActionListener listener, String command) {
    JButton button = createButton(label, icon, width, height, tip);
    button.setActionCommand(command);
    if (listener != null) button.addActionListener(listener);
    return button;
  }

  public JCheckBox createCheckBox(String label, int width, int height, String[] tip,
                                  ActionListener listener, String command) {
    JCheckBox box = new JCheckBox(label);
    box.setFont(Constants.buttons_font);
    setSize(box, width, height);
    box.setToolTipText(assembleHtml(tip));
    box.setActionCommand(command);
    if (listener != null) box.addActionListener(listener);
    return box;
  }

  /** Gives list a LordanoListModel and returns it in a scroll pane titled title. */
  public JScrollPane createList(int width, int height, JList list, String title) {
    list.setModel(new LordanoListModel());
    list.setFont(Constants.list_font);
    return createScrolledComponent(width, height, list, title);
  }

  /** The component in a scroll pane with a titled border (none for a blank title). */
  public JScrollPane createScrolledComponent(int width, int height, JComponent component,
                                             String title) {
    JScrollPane pane = new JScrollPane(component);
    setSize(pane, width, height);
    if (StringUtils.isNotBlank(title)) pane.setBorder(Constants.getBorder(1, title));
    return pane;
  }

  public JScrollPane createScrolledImage(int width, int height, JComponent image, String title) {
    JScrollPane pane = createScrolledComponent(width, height, image, title);
    pane.getVerticalScrollBar().setUnitIncrement(16);
    pane.getHorizontalScrollBar().setUnitIncrement(16);
    return pane;
  }

  public JMenu createMenuElement(String name, int mnemonic) {
    JMenu menu = new JMenu(name);
    menu.setFont(Constants.buttons_font);
    menu.setMnemonic(mnemonic);
    return menu;
  }

  /** keyCode -1 means no accelerator, modifier -1 none. */
  public JMenuItem createMenuItem(String text, int keyCode, int modifier, String tooltip) {
    JMenuItem item = new JMenuItem(text);
    item.setFont(Constants.buttons_font);
    if (keyCode != -1) item.setAccelerator(KeyStroke.getKeyStroke(keyCode, Math.max(modifier, 0)));
    item.setToolTipText(tooltip);
    return item;
  }

  public JMenuItem createMenuItemFull(String text, int keyCode, int modifier, String tooltip,
                                      ActionListener listener, String command) {
    JMenuItem item = createMenuItem(text, keyCode, modifier, tooltip);
    item.setActionCommand(command);
    if (listener != null) item.addActionListener(listener);
    return item;
  }

  /** One item per label, with tool tip, command and icon of the same index (icons may be null). */
  public JPopupMenu createPopupMenu(String[] labels, String[] tips, String[] commands,
                                    ActionListener listener, String[] icons) {
    JPopupMenu menu = new JPopupMenu();
    for (int i = 0; i < labels.length; i++) {
      JMenuItem item = createMenuItemFull(labels[i], -1, -1, tips == null ? null : tips[i],
                                          listener, commands[i]);
      if (icons != null) item.setIcon(getImage(icons[i]));
      menu.add(item);
    }
    return menu;
  }

  // ---------------------------------------------------------------- wizard

  /** The wizard in use, made on first call after releaseWizard. */
  public synchronized TFCWizard getWizard() {
    if (m_wizard == null) m_wizard = new TFCWizard();
    return m_wizard;
  }

  public synchronized void releaseWizard() {
    m_wizard = null;
  }
}
