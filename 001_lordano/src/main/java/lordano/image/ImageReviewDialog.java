/*
 * Builds the single image calculation window and turns its menu commands into calls on the shared
 * ImageReviewCntl and the image tools. showDialog creates the window once and keeps it in a static
 * field until it is closed, when the controller is killed too. Commands that need no image are
 * handled in actionPerformed; the others go to imageAction, which first takes the image of the
 * selected tab. Opening a file reads it on a background thread and adds each image read as a new
 * tab on the event thread.
 */
package lordano.image;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.ui.dialog.MiniProgressPanel;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.TFCTabcontrol;

/**
 * The image calculation window (menu command image_calc of the main window): measured images and
 * other images in tabs, the "Prepare Calculations" tab (sets, filmstacks, ROIs) and the
 * "Calculation" tab that calculates pixel by pixel and shows the result images. The menus open
 * and save images and apply the image tools to the image of the selected tab.
 */
public class ImageReviewDialog extends JFrame implements ActionListener {

  private static final long serialVersionUID = 1L;
  private static Category logger = Category.getInstance(ImageReviewDialog.class.getName());

  /**
   * The one open window; null before the first showDialog and after the window closes.
   */
  private static ImageReviewDialog instance;

  /**
   * Shared with the image reader, which reports into it; addImages resets it when reading ends.
   */
  private final MiniProgressPanel m_progress = new MiniProgressPanel();
  private final TFCTabcontrol m_tabs = new TFCTabcontrol();
  private final CalcPreparePanel m_prepare;

  /** Opens the window for the main window, or brings the open one to the front. */
  public static void showDialog(TFCompanion companion) {
    // The reference is set on every call, also when the window is already open.
    ImageReviewCntl.instance().setReference(companion);
    if (instance == null) {
      instance = new ImageReviewDialog(companion);
      instance.pack();
      instance.setLocationRelativeTo(null);
    }
    instance.setVisible(true);
    instance.toFront();
  }

  /** The progress line of the open window; null while no window is open. */
  public static MiniProgressPanel getProgressMeter() {
    return instance != null ? instance.m_progress : null;
  }

  private ImageReviewDialog(TFCompanion companion) {
    super("Image Calculation");
    setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // The tab control is registered with the controller before any tab exists.
    ImageReviewCntl.instance().registerTabPanel(m_tabs);
    m_prepare = new CalcPreparePanel(companion);
    m_tabs.addTab(m_prepare.getTabName(), m_prepare);
    TabPanelCalcProgress calc = new TabPanelCalcProgress();
    m_tabs.addTab(calc.getTabName(), calc);
    m_tabs.setSelectedIndex(0);
    m_tabs.setPreferredSize(new Dimension(1000, 700));
    getContentPane().add(m_tabs, BorderLayout.CENTER);
    getContentPane().add(m_progress, BorderLayout.SOUTH);
    setJMenuBar(createMenus());
    addWindowListener(new WindowAdapter() {
      // Clearing instance and the controller makes the next showDialog build a new window with
      // fresh state.
      public void windowClosed(WindowEvent e) {
        // a new window starts with an empty controller
        instance = null;
        ImageReviewCntl.kill();
      }
    });
  }

  /**
   * Each item carries a command string that actionPerformed or imageAction dispatches on; the task
   * frame keys are passed on unchanged.
   */
  private JMenuBar createMenus() {
    JMenuBar bar = new JMenuBar();
    JMenu file = Handler.instance().createMenuElement("File", KeyEvent.VK_F);
    add(file, "Open Image...", "open", KeyEvent.VK_O);
    add(file, "Import Text Image...", "import_text", -1);
    add(file, "Save Image As...", "save", KeyEvent.VK_S);
    add(file, "Export Data...", "export", KeyEvent.VK_E);
    file.addSeparator();
    add(file, "Close", "close", -1);
    JMenu image = Handler.instance().createMenuElement("Image", KeyEvent.VK_I);
    add(image, "Rename...", "rename", -1);
    add(image, "Duplicate", "duplicate", KeyEvent.VK_D);
    add(image, "Remove", "remove", -1);
    add(image, "Undo", "undo", KeyEvent.VK_Z);
    image.addSeparator();
    add(image, "Brightness/Contrast...", TFCTaskFrame.CONTRAST_ADJUSTER, -1);
    add(image, "Window/Level...", TFCTaskFrame.WINDOW_LEVEL, -1);
    add(image, "Color Balance...", TFCTaskFrame.COLOR_BALANCE, -1);
    add(image, "Threshold...", TFCTaskFrame.THRESHOLD_FRAME, -1);
    add(image, "Histogram", TFCTaskFrame.HISTOGRAM_FRAME, -1);
    add(image, "Profile", "profile", -1);
    image.addSeparator();
    add(image, "Rotate 90 Left", "90_left", -1);
    add(image, "Rotate 90 Right", "90_right", -1);
    add(image, "Flip Horizontally", "flip_horizontally", -1);
    add(image, "Flip Vertically", "flip_vertically", -1);
    add(image, "Rotate...", "rot_arbit", -1);
    add(image, "Shrink...", "shrink", -1);
    add(image, "Scale...", "scale", -1);
    image.addSeparator();
    add(image, "Set Scale...", "calibrate", -1);
    add(image, "Scale Bar...", "scale_bar", -1);
    add(image, "Image Calculator...", "calculator", -1);
    add(image, "Image Math...", "calculator_plus", -1);
    JMenu view = Handler.instance().createMenuElement("View", KeyEvent.VK_V);
    add(view, "Zoom In", "zoom_in", KeyEvent.VK_ADD);
    add(view, "Zoom Out", "zoom_out", KeyEvent.VK_SUBTRACT);
    add(view, "Show/Hide Image Info", "toggle_info", -1);
    JMenu calc = Handler.instance().createMenuElement("Calculation", KeyEvent.VK_C);
    // Check items keep their own state; their listeners copy isSelected into the controller when
    // clicked.
    calc.add(check("Use AOI Calibration", "use_aoi"));
    calc.add(check("Fit Differences as Images", "fit_result"));
    bar.add(file);
    bar.add(image);
    bar.add(view);
    bar.add(calc);
    return bar;
  }

  /**
   * Items given key -1 get no modifier; all others are bound to Ctrl with that key.
   */
  private void add(JMenu menu, String text, String command, int key) {
    menu.add(Handler.instance().createMenuItemFull(text, key, key == -1 ? -1
        : InputEvent.CTRL_DOWN_MASK, null, this, command));
  }

  private JCheckBoxMenuItem check(String text, String command) {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
    item.setActionCommand(command);
    item.addActionListener(this);
    return item;
  }

  /**
   * Exceptions from any action are logged and shown as a warning rather than passed on to Swing.
   */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    ImageReviewCntl cntl = ImageReviewCntl.instance();
    try {
      if (cmd.equals("open"))
        openImage();
      else if (cmd.equals("import_text"))
        addImages(new ImagePlusEigen[] {new ImageDataImporter(ImageDataImporter.TEXT_IMAGE)
            .getImage()}, null);
      else if (cmd.equals("export"))
        cntl.exportCalculation(null);
      else if (cmd.equals("close"))
        dispose();
      else if (cmd.equals("use_aoi"))
        cntl.setUseAOICalibration(((JCheckBoxMenuItem) e.getSource()).isSelected());
      else if (cmd.equals("fit_result"))
        cntl.calcOptions.fitResult = ((JCheckBoxMenuItem) e.getSource()).isSelected();
      else if (cmd.equals("undo"))
        ImageActionsHistory.instance().undoStep();
      else
        imageAction(cmd, cntl);
    } catch (Exception ex) {
      logger.error("Problem with image action " + cmd, ex);
      Handler.instance().popMessage(new String[] {"Problem performing: " + cmd,
          "Please check the log file for details"}, "Image action problem", "warning");
    }
  }

  /** The actions on the image of the selected tab. */
  private void imageAction(String cmd, ImageReviewCntl cntl) {
    // Every action below needs an image; without one a message is shown and nothing happens.
    ImagePlusEigen img = cntl.getCurrentImage();
    if (img == null) {
      Handler.instance().popMessage(new String[] {"No image is selected",
          "Please select a tab with an image and try again"}, "No Image selected", "warning");
      return;
    }
    if (cmd.equals("save")) {
      ImageFileSaver saver = new ImageFileSaver(img);
      String[] formats = {ImageFileSaver.TIFF, ImageFileSaver.TIFF_ZIP, ImageFileSaver.PNG,
          ImageFileSaver.JPEG, ImageFileSaver.GIF, ImageFileSaver.BMP, ImageFileSaver.RAW};
      String format = Handler.instance().popInputSelectDialog(new String[] {"Please select the file format"},
          "Save Image", formats, formats[0]);
      // The steps run in order and stop at the first that fails; only a failure of saveImage
      // itself brings a message.
      if (format != null && saver.isValid(format) && saver.prepareFile(format) && !saver.saveImage())
        Handler.instance().popMessage(new String[] {"Problem saving the image",
            "Please check the log file for details"}, "Image not saved", "warning");
    } else if (cmd.equals("rename")) {
      String name = Handler.instance().popInputDialog(new String[] {"New name of the image"}, "Rename");
      if (StringUtils.isNotBlank(name)) {
        // The old title is recorded first so the rename can be undone.
        ImageActionsHistory.instance().addAction(img, img.getTitle(), ImageActionsHistory.RENAME);
        String tabName = cntl.changeTabName(name.trim());
        // The image is renamed only to the name the controller gives back for the tab.
        if (StringUtils.isNotBlank(tabName))
          img.setTitle(tabName);
      }
    } else if (cmd.equals("duplicate")) {
      cntl.addDuplicateImage(img);
    } else if (cmd.equals("remove")) {
      // The selected tab is removed only when the controller had the image registered under its
      // title.
      if (cntl.unregisterMap(img.getTitle()))
        m_tabs.getModel().removeTab(m_tabs.getSelectedIndex());
    } else if (cmd.equals("profile")) {
      DynamicProfiler profiler = new DynamicProfiler();
      if (profiler.setup(img))
        profiler.run();
    } else if (cmd.startsWith("90_") || cmd.startsWith("flip_") || cmd.equals("rot_arbit")) {
      // Recorded before the change so Undo can restore the image.
      ImageActionsHistory.instance().addAction(img, img.getTitle(), ImageActionsHistory.TRANSFORM);
      cntl.rotateImage(cmd);
    } else if (cmd.equals("shrink")) {
      cntl.shrinkImage();
    } else if (cmd.equals("scale")) {
      new ImageScaler(img).run();
    } else if (cmd.equals("calibrate")) {
      if (new CalibrationPanel(img).showDialog())
        cntl.refreshImage();
    } else if (cmd.equals("scale_bar")) {
      new ScaleBar(img).processScale();
    } else if (cmd.equals("calculator")) {
      new ImageCalculator().run();
    } else if (cmd.equals("calculator_plus")) {
      new ImageCalculatorPlus().run();
    } else if (cmd.equals("zoom_in") || cmd.equals("zoom_out")) {
      new ZoomExecuter(img.getPanel(), cmd).run();
    } else if (cmd.equals("toggle_info")) {
      cntl.toogleImagePanelView();
    } else {
      // Any other command is taken as a task frame key, e.g. the contrast, threshold and histogram
      // frames.
      TaskFramesRegistry.activateFrame(cmd, img);
    }
  }

  /** Reads the chosen file in the background; each image read gets a tab. */
  private void openImage() {
    // The file chooser starts in the parent of the cached image directory, or in its default when
    // none is cached.
    String dir = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, Cache.IMAGE_DIR);
    if (dir != null)
      dir = new File(dir).getParent();
    final File file = Handler.instance().getFile(dir, "Select image file", null);
    if (file == null || file.isDirectory())
      return;
    // Reading runs off the event thread; the tabs are added back on it through invokeLater.
    new Thread(new Runnable() {
      public void run() {
        final ImagePlusEigen[] images = new ImageReaderRouter(m_progress).openImage(
            file.getParent(), file.getName());
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            addImages(images, file);
          }
        });
      }
    }, "Image Reader").start();
  }

  /** file is null for an image from the import wizard. */
  private void addImages(ImagePlusEigen[] images, File file) {
    boolean any = false;
    // A null array or null entries add nothing.
    for (int i = 0; images != null && i < images.length; i++) {
      if (images[i] == null)
        continue;
      // The IMAGE_NAME property names the tab when set; otherwise the image title does.
      String name = (String) images[i].getProperty(ImagePlusEigen.IMAGE_NAME);
      if (StringUtils.isBlank(name))
        name = images[i].getTitle();
      // Each new tab is selected, so the last image read ends up selected.
      m_tabs.setSelectedIndex(ImageReviewCntl.instance().addGenericImagePanel(
          images[i].getImagePanel(), name, file == null ? "" : file.getPath()));
      any = true;
    }
    m_progress.reset();
    // The warning is only for a chosen file that gave no image; an empty import stays silent.
    if (!any && file != null)
      Handler.instance().popMessage(new String[] {"No image could be read from " + file.getName(),
          "Please check the log file for details"}, "No image read", "warning");
  }
}
