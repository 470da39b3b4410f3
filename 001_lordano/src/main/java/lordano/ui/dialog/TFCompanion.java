/*
 * Main frame of the thin-film program, and in main its start-up. main checks the Java version and
 * then runs login, the licence check and session loading under a splash screen. It then builds
 * this frame around the start filmstack. The frame links the filmstack panel, parameter table and
 * measured-data panels with property-change listeners, so that edits in one refresh the others.
 * Controllers reach these panels through getters. Each menu, toolbar and window-close command
 * reaches actionPerformed, which sends it through dispatch to a plug-in first and otherwise to the
 * matching dialog, controller or database call.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.swing.JChartPanel;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.SpecGeneratorMgr;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Genetic.GenConfiguration;
import lordano.core.Math.Genetic.GeneticPrepareCalcDialog;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Math.VariableUtil;
import lordano.core.Store.CalcRecipeData;
import lordano.core.Store.DbManager;
import lordano.core.Store.MeasurementData;
import lordano.image.ImageReviewDialog;
import lordano.io.CalibrationReflectance;
import lordano.io.CalibrationTransmittance;
import lordano.io.MeasManager;
import lordano.io.StatusMonitor;
import lordano.pse.PseBatchDialog;
import lordano.pse.PseWizardCntl;
import lordano.ui.controls.CompareDataCntl;
import lordano.ui.controls.DirectCalculationRunner;
import lordano.ui.controls.HdwConfigCntl;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.ui.controls.MeasurementLoadRunner;
import lordano.ui.controls.OptimizationCntl;
import lordano.ui.controls.PropertiesCntl;
import lordano.utils.BrowserLauncher;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.Version;
import lordano.utils.myVector;
import lordano.utils.chart.Material2DChart;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.Simulation2DChart;
import lordano.utils.config.ApplicationConfig;
import lordano.utils.config.PluginLoader;
import lordano.utils.parse.CalculationDataFileReader;
import lordano.utils.parse.CalculationDataFileWriter;
import lordano.utils.parse.LauncherConfigurator;
import lordano.utils.parse.MeasExportFileWriter;
import lordano.utils.parse.SimulationFileWriter;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;
import lordano.utils.table.EvalSpectraTableModel;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.MaterialTableModel;
import lordano.utils.table.MeasSpectraTableModel;
import update.SmartUpdate;
import update.UpdateDialog;
import update.UpdateSettings;

/**
 * The main window and the start of the desktop program: the filmstack, the parameters, the
 * measured data with its charts, the wafer id and the calculation options. Every menu command
 * of MenuCreator (and of the loaded plug-ins) comes to actionPerformed, which hands it to the
 * dialog or controller that does it.
 */
public class TFCompanion extends JFrame implements ActionListener, DataFileDrop {

  private static Category logger = Category.getInstance(TFCompanion.class.getName());

  /** online information commands; each names its page on the vendor site */
  static final String[] ONLINE_PAGES = {"download", "tutorials", "guide"};

  /**
   * The one measured-data model. It is shared with m_measPanel and the filmstack panel, and
   * dispatch reads the current spectra from it.
   */
  private final MeasSpectraTableModel m_measModel = new MeasSpectraTableModel();
  private final MainFilmstackPanel m_flmPanel = new MainFilmstackPanel();
  final MainParameterTablePanel m_paramPanel = new MainParameterTablePanel(true);
  private final MeasTablePanel m_measPanel = new MeasTablePanel(m_measModel);
  private final WaferIDPanel m_waferPanel = new WaferIDPanel();
  private final CalcOptionsPanel m_calcOptions = new CalcOptionsPanel();
  private final SpectraParametersCalcPanel m_fixedPanel = new SpectraParametersCalcPanel();
  private final MiniProgressPanel m_progress = new MiniProgressPanel();
  private final JLabel m_mseLabel = new JLabel("MSE= ");
  /** the measurement recipe of loadrecipe, used by measure */
  private Document m_recipe;

  /**
   * Builds menus, toolbar and the split layout, links the panels, and shows flm when it is
   * non-null. The window close is turned into an EXIT command.
   */
  public TFCompanion(FilmStack flm) {
    super("TFCompanion " + Version.getVersion());
    UtilsLeo.setFrameIcon(this);
    JMenuBar bar = new JMenuBar();
    JMenu[] menus = MenuCreator.getInstance().getMenu(this);
    // Entries of the menu array may be null and are skipped.
    for (int i = 0; i < menus.length; i++)
      if (menus[i] != null)
        bar.add(menus[i]);
    setJMenuBar(bar);

    JToolBar tools = new JToolBar();
    tools.add(Handler.instance().createFullButton("Import", null, 90, 25,
        new String[] {"Load Measured Data from file"}, this, MenuCreator.IMPORT_DATA));
    tools.add(Handler.instance().createFullButton("Calculate", null, 90, 25,
        new String[] {"Fits the filmstack and saves the results"}, this,
        MenuCreator.CALCULATE_DIRECT));
    tools.add(Handler.instance().createFullButton("Filmstack", null, 90, 25,
        new String[] {"Opens Filmstack Editor Dialog"}, this, MenuCreator.EDIT_FILMSTACK));
    getContentPane().add(tools, BorderLayout.NORTH);

    // Left side: filmstack above the parameter table. Right side: the measured data next to a
    // column of wafer id, options and fixed parameters.
    JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_flmPanel, m_paramPanel);
    JPanel right = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0);
    right.add(m_waferPanel, c);
    c.gridy = 1;
    right.add(m_calcOptions, c);
    c.gridy = 2;
    c.weighty = 1.0;
    right.add(m_fixedPanel, c);
    JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_measPanel, right);
    // A resize weight of 1.0 gives all extra width to the measured-data panel. The options column
    // keeps its preferred width.
    center.setResizeWeight(1.0);
    getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, center),
        BorderLayout.CENTER);
    JPanel status = new JPanel(new BorderLayout(10, 0));
    status.add(m_progress, BorderLayout.CENTER);
    status.add(m_mseLabel, BorderLayout.EAST);
    getContentPane().add(status, BorderLayout.SOUTH);

    // The filmstack panel gets the measured model so that it can work with the loaded spectra.
    m_flmPanel.setMeasSpectraModel(m_measModel);
    m_flmPanel.addListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A layer button is mapped back to an index by matchLayer. editLayer reads 0 as the
        // substrate and 1 upward as layers.
        editLayer(m_flmPanel.matchLayer((JButton) e.getSource()));
      }
    });
    m_flmPanel.addPropertyChangeListener(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // A parameter change in the filmstack table rebuilds the parameter table from the
            // current stack.
            m_paramPanel.setData(getFilmstack());
          }
        });
    m_flmPanel.addPropertyChangeListener(MainFilmstackPanel.AMBIENT_CHANGE,
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // A cancelled or empty material choice returns null, and the ambient stays as it was.
            Material ambient = selectMaterial("Select the ambient material");
            if (ambient != null) {
              getFilmstack().setAmbient(ambient);
              // The panel is handed the stack again so that it shows the new ambient.
              m_flmPanel.setCachedFilmstack(getFilmstack());
            }
          }
        });
    m_paramPanel.addPropertyChangeListener(MainParameterTablePanel.PARAMETER_CHANGE_PROPERTY,
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // The reverse direction: an edit in the parameter table refreshes the filmstack panel.
            MainFilmstackPanel.refreshPanel(m_flmPanel);
          }
        });
    // A file dropped on the measured-data panel comes back through processFile.
    new DragAndDropFile(this).addDropTarget(m_measPanel);
    if (flm != null)
      setFilmstack(flm);

    // Swing does not close the frame itself. windowClosing sends EXIT, so exit() saves the session
    // and closes the stores first.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        actionPerformed(new ActionEvent(TFCompanion.this, 0, MenuCreator.EXIT));
      }
    });
    pack();
    UtilsLeo.sizeCenterDialog(this, 90, 90);
  }

  // ---------------------------------------------------------------- what the controllers use

  public MeasSpectraTableModel getMeasTableModel() {
    return m_measModel;
  }

  public MeasTablePanel getMeasurementPanel() {
    return m_measPanel;
  }

  public SpectraParametersCalcPanel getFixedCalcParametersPanel() {
    return m_fixedPanel;
  }

  public WaferIDPanel getWaferIdPanel() {
    return m_waferPanel;
  }

  public CalcOptionsPanel getCalcOptions() {
    return m_calcOptions;
  }

  public MiniProgressPanel getProgress() {
    return m_progress;
  }

  public JLabel getMseLabel() {
    return m_mseLabel;
  }

  public FilmStack getFilmstack() {
    // The frame keeps no filmstack field of its own; the panel holds the current stack.
    return m_flmPanel.getFilmstack();
  }

  public void setFilmstack(FilmStack flm) {
    // Both panels are given the stack here. Callers that replace the stack go through this method
    // so the parameter table does not fall behind.
    m_flmPanel.setFilmstack(flm);
    m_paramPanel.setData(flm);
  }

  /** Shows the fitted filmstack; called from the calculation thread. */
  public void updateCalculatedFilmstack(final FilmStack flm) {
    // Runs on the event thread. From a worker thread, invokeAndWait blocks the calculation until
    // the panels and the cache history hold the fitted stack.
    Runnable r = new Runnable() {
      public void run() {
        m_flmPanel.setCachedFilmstack(flm);
        // The film table panel may be null, in which case only its model update is skipped.
        if (m_flmPanel.getFilmTablePanel() != null)
          m_flmPanel.getFilmTablePanel().getTableModel().setFilmstack(flm);
        m_paramPanel.setData(flm);
        // Every fitted stack shown here is also added to the optimised-filmstack history of the
        // session cache.
        CacheMgr.instance().getCurrentCache().addOptFilmstackToHistory(flm);
      }
    };
    try {
      if (SwingUtilities.isEventDispatchThread())
        r.run();
      else
        SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      // An interrupted wait, or an exception thrown inside r, is logged and not rethrown, so the
      // calling thread goes on.
      logger.error("Problem showing the calculated filmstack", e);
    }
  }

  /** Takes spectra made elsewhere (image pixels, measurement) as the measured data. */
  public void setSpectrum(ElliSpectrum[] spectra, String name) {
    // Stores the data name in attribute 6 of the first spectrum. resultsOfMeasurement,
    // SAVE_PROJECT and SAVE_DATA read the name back from there. spectra must have at least one
    // element.
    spectra[0].getAttributes().setValue(name, 6);
    m_measModel.setSpectra(spectra);
    m_measPanel.updateTitle(name);
    // The fixed-parameter table is filled from the new spectra.
    m_fixedPanel.setParameters(spectra);
    // The compare center is switched to the main-window panel and its old charts are removed. Only
    // then are the new spectra added as a measurement.
    CompareDataCntl.instance().setMainWindowVersion(true);
    CompareDataCntl.instance().setMesPanel(m_measPanel);
    m_measPanel.removeAllCharts();
    CompareDataCntl.instance().addCompareSpectra(spectra, name, CompareDataCntl.MEASUREMENT);
  }

  /** Writes the cached results of the last calculation of the measured data to a file. */
  public void exportResults() {
    Cache.ResultsSet set = resultsOfMeasurement();
    if (set == null)
      return;
    CalculationDataFileWriter writer = new CalculationDataFileWriter(set);
    // writeData returns false both on a failure and on a cancelled file choice. isCancelled tells
    // these apart. Saved gives the info message, a failure that was not a cancel gives the
    // warning, and a cancel gives nothing.
    boolean ok = writer.writeData();
    if (ok || !writer.isCancelled()) // a cancelled file choice saves nothing and says nothing
      Handler.instance().popMessage(new String[] {ok ? "All Calculation data is saved successfully"
        : "There was a problem saving data- check the log"}, "Export results", ok ? "info" : "warning");
  }

  private Cache.ResultsSet resultsOfMeasurement() {
    ElliSpectrum[] spectra = m_measModel.getSpectra();
    // Results are looked up in the session cache under the data name of the first spectrum. When
    // nothing is cached under that name, or no spectra are loaded, the warning shows and null is
    // returned.
    Object set = spectra == null ? null : CacheMgr.instance().getCurrentCache().getRecord(Cache.CALCULATION,
        (String) spectra[0].getAttributes().getValue(6));
    if (set == null)
      Handler.instance().popMessage(new String[] {"There are no calculation results",
          "Please load measured data and calculate first"}, "No results", "warning");
    return (Cache.ResultsSet) set;
  }

  /** Drag and drop of a measured data file. */
  public void processFile(File file) {
    // Loading runs on the thread pool and reports to the status-bar progress panel, so the event
    // thread is not held while the file is read.
    ThreadPool.instance().addRequest(new MeasurementLoadRunner(this, m_progress, file, -1));
  }

  // ---------------------------------------------------------------- commands

  public void actionPerformed(ActionEvent e) {
    // Every exception from a command ends here as a log entry and a message box, so no menu action
    // can throw past the event handler.
    String cmd = e.getActionCommand();
    try {
      dispatch(cmd);
    } catch (LordaNoException ex) { // its message is kept apart from getMessage()
      logger.error("Problem with the command " + cmd, ex);
      Handler.instance().popMessage(ex.getMessageDescription(), "Action failed", "error");
    } catch (Exception ex) {
      logger.error("Problem with the command " + cmd, ex);
      // String.valueOf guards the line against a null message, which would otherwise print as
      // nothing useful.
      Handler.instance().popMessage(new String[] {"The action " + cmd + " failed:",
          String.valueOf(ex.getMessage()), "Please check the log file"}, "Action failed", "error");
    }
  }

  private void dispatch(String cmd) throws Exception {
    // Both values are read once before the branches. A branch that changes the stack calls
    // getFilmstack again where it needs the new one.
    FilmStack flm = getFilmstack();
    ElliSpectrum[] spectra = m_measModel.getSpectra();
    // Plug-ins are asked first, so a plug-in command with the name of a built-in command takes
    // precedence over it.
    if (MenuCreator.getInstance().executePlugin(cmd)) {
      return;
    } else if (cmd.equals(MenuCreator.LOAD_PROJECT)) {
      // The project record is a map with the keys filmstack, waferid, spectra and name, as
      // SAVE_PROJECT writes it.
      HashMap project = (HashMap) selectItem(DbManager.PROJECT, "Select the project");
      if (project != null) {
        setFilmstack((FilmStack) ((FilmStack) project.get("filmstack")).clone()); // the record stays as saved
        m_waferPanel.setXMLProperties((String) project.get("waferid"));
        // Spectra are optional; a project saved without measured data holds null here.
        if (project.get("spectra") != null)
          setSpectrum((ElliSpectrum[]) project.get("spectra"), (String) project.get("name"));
      }
    } else if (cmd.equals(MenuCreator.SAVE_PROJECT)) {
      HashMap project = new HashMap();
      project.put("filmstack", flm.clone()); // a copy, untouched by later edits
      // spectra may be null, and then the name stored below is null too.
      project.put("spectra", spectra);
      project.put("waferid", m_waferPanel.getXMLProperties());
      project.put("name", spectra == null ? null : spectra[0].getAttributes().getValue(6));
      saveItem(DbManager.PROJECT, SaveOptionsDialog.PROJECT_DLG, DbManager.DEFAULT_PROJECT, project);
    } else if (cmd.equals(MenuCreator.SAVE_CALC_RECIPE)) {
      // The calculation recipe is built from the current stack and the offsets of the parameter
      // table, and is saved under the recipe's own name.
      CalcRecipeData recipe = new CalcRecipeData(flm, m_paramPanel.getOffsets());
      saveItem(DbManager.CALC_RECIPE, SaveOptionsDialog.CALC_RECIPE, recipe.getName(), recipe);
    } else if (cmd.equals(MenuCreator.IMPORT_DATA)) {
      File file = Handler.instance().getFile(Constants.getMesDirectory(), "Load Measured Data", null);
      if (file != null)
        processFile(file);
    } else if (cmd.equals(MenuCreator.EXPORT_DATA)) {
      // hasData has already shown the warning when there is nothing to export.
      if (hasData(spectra))
        new MeasExportFileWriter().writeSpectra(spectra);
    } else if (cmd.equals(MenuCreator.SAVE_DATA)) {
      if (hasData(spectra)) {
        // After the index dialog, only spectra whose isSelectedSpectrum is true are collected for
        // the record.
        SpecIndexDialog index = new SpecIndexDialog(this, true);
        index.setSpectra(spectra);
        index.setVisible(true);
        ArrayList ticked = new ArrayList();
        for (int i = 0; i < spectra.length; i++)
          if (spectra[i].isSelectedSpectrum())
            ticked.add(spectra[i]);
        ArrayList data = new ArrayList();
        // The measurement record takes a list whose first element is the array of ticked spectra.
        data.add(ticked.toArray(new ElliSpectrum[ticked.size()]));
        String name = (String) spectra[0].getAttributes().getValue(6);
        // the record holds copies of the ticked spectra
        saveItem(DbManager.MEASUREMENT, SaveOptionsDialog.MEASUREMENT_DLG, name, new MeasurementData(data, name).clone());
      }
    } else if (cmd.equals(MenuCreator.EXPORT_RESULS)) {
      exportResults();
    } else if (cmd.equals(MenuCreator.IMPORT_RESULS)) {
      // The reader returns the cache key under which it stored the results. That key is then used
      // to fetch the fitted stack and the calculated spectra for comparison.
      String name = new CalculationDataFileReader().readData();
      Cache.ResultsSet set = (Cache.ResultsSet) CacheMgr.instance().getCurrentCache().getRecord(Cache.CALCULATION, name);
      updateCalculatedFilmstack(set.getFilmstack());
      CompareDataCntl.instance().setMesPanel(m_measPanel);
      CompareDataCntl.instance().addCompareSpectra(set, name, CompareDataCntl.CALCULATION);
    } else if (cmd.equals(MenuCreator.EXIT)) {
      exit();
    } else if (cmd.equals(MenuCreator.EDIT_FILMSTACK)) {
      // The editor starts from the current stack. A non-null result replaces it, so both panels
      // are refreshed through setFilmstack.
      FilmstackEditorDialog editor = new FilmstackEditorDialog(this, true);
      editor.setFilmStack(flm);
      editor.setVisible(true);
      if (editor.getFilmstack() != null)
        setFilmstack(editor.getFilmstack());
    } else if (cmd.equals(MenuCreator.LOAD_FILMSTACK)) {
      FilmStack loaded = (FilmStack) selectItem(DbManager.FILMSTACK, "Select the filmstack");
      if (loaded != null)
        setFilmstack(loaded);
    } else if (cmd.equals(MenuCreator.SAVE_FILMSTACK)) {
      saveItem(DbManager.FILMSTACK, SaveOptionsDialog.FILMSTACK_DLG, flm.getName(), flm);
    } else if (cmd.equals(MenuCreator.CACHE_FILMSTACK)) {
      // Puts the current stack into the session's filmstack history, which FILMSTACK_HISTORY
      // lists.
      CacheMgr.instance().getCurrentCache().addFilmstackToHistory(flm);
    } else if (cmd.equals(MenuCreator.RENAME_FILMSTACK)) {
      String name = Handler.instance().popInputDialog(new String[] {"New name of the filmstack " + flm.getName()}, "Rename Filmstack");
      // A cancelled or blank name keeps the old one. The name is trimmed, and setFilmstack
      // redisplays the renamed stack.
      if (name != null && name.trim().length() > 0) {
        flm.setName(name.trim());
        setFilmstack(flm);
      }
    } else if (cmd.equals(MenuCreator.ADD_LAYER) || cmd.equals(MenuCreator.INSERT_LAYER)) {
      Material material = selectMaterial("Select the material of the layer");
      if (material != null) {
        // true adds the material as the new top layer; false inserts it below the selected layer.
        m_flmPanel.insertLayer(material, cmd.equals(MenuCreator.ADD_LAYER));
        m_paramPanel.setData(getFilmstack());
      }
    } else if (cmd.equals(MenuCreator.REMOVE_LAYER)) {
      m_flmPanel.removeLayer();
      m_paramPanel.setData(getFilmstack());
    } else if (cmd.equals(MenuCreator.CALCULATE) || cmd.equals(MenuCreator.CALCULATE_DIRECT)) {
      // The runner is told whether the toolbar Calculate command started it, and runs on the
      // thread pool. Its results come back through updateCalculatedFilmstack.
      if (hasData(spectra))
        ThreadPool.instance().addRequest(new DirectCalculationRunner(this,
            cmd.equals(MenuCreator.CALCULATE_DIRECT), true));
    } else if (cmd.equals(MenuCreator.GENETIC)) {
      new GeneticPrepareCalcDialog(this, flm, new GenConfiguration()).setVisible(true);
    } else if (cmd.equals(MenuCreator.SIMULATE)) {
      // Without measured data the simulator falls back to its own default range, as described in
      // Simulator.
      showSimulation(flm, new Simulator(flm, spectra == null ? null : spectra[0]));
    } else if (cmd.equals(MenuCreator.ESTIMATE)) {
      if (hasData(spectra))
        estimateErrors(flm, spectra[0]);
    } else if (cmd.equals(MenuCreator.BATCH)) {
      new BatchRunDialog(flm).setVisible(true);
    } else if (cmd.equals(MenuCreator.DYNAMIC_BATCH)) {
      new DynamicBatchDialog(false).setVisible(true);
    } else if (cmd.equals(MenuCreator.IMAGE_CALC)) {
      ImageReviewDialog.showDialog(this);
    } else if (cmd.equals(MenuCreator.MULTI_EXPERIMENT_CALC)) {
      new MultiExperimentDialog().setVisible(true);
    } else if (cmd.equals(MenuCreator.CREATE_RECIPE)) {
      RecipeDialog recipe = new RecipeDialog(this, false);
      recipe.setFilmstack(flm);
      recipe.setVisible(true);
    } else if (cmd.equals(MenuCreator.LOAD_RECIPE)) {
      String xml = (String) selectItem(DbManager.MEAS_RECIPE, "Select the measurement recipe");
      if (xml != null) {
        // Parsed without validation and kept in m_recipe for MEASURE. If the recipe has a
        // filmstack element, that element also replaces the current stack.
        m_recipe = new SAXBuilder(false).build(new StringReader(xml));
        Element flmElement = m_recipe.getRootElement().getChild("filmstack");
        if (flmElement != null) {
          m_flmPanel.setXMLProperties(flmElement);
          m_paramPanel.setData(getFilmstack());
        }
      }
    } else if (cmd.equals(MenuCreator.REVIEW_CALIBRATION_REFL) || cmd.equals(MenuCreator.REVIEW_CALIBRATION_TRANS)) {
      boolean refl = cmd.equals(MenuCreator.REVIEW_CALIBRATION_REFL);
      // CalibrationTransmittance is held through the CalibrationReflectance type, which it
      // extends. So one branch serves both commands.
      CalibrationReflectance cal = refl ? new CalibrationReflectance(true) : new CalibrationTransmittance(true);
      if (cal.hasCalibration()) {
        CompareDataCntl.instance().startCompareDataCenter();
        CompareDataCntl.instance().addCompareSpectra(cal.getCalibrationData(),
            refl ? "Reflectance" : "Transmittance", CompareDataCntl.CALIBRATION);
      }
    } else if (cmd.equals(MenuCreator.INTENSITY_SCOPE)) {
      // The monitor is registered and started before measure() is called, so the measurement can
      // report status while it runs.
      StatusMonitor monitor = new StatusMonitor();
      MeasManager.instance().setStatusMonitor(monitor);
      new Thread(monitor, "monitor").start();
      double[] wl = MeasManager.instance().getWavelengths();
      float[] counts = MeasManager.instance().measure();
      // Index of the largest count, keeping the first one on ties. For example, counts {5, 9, 9}
      // give max = 1.
      int max = 0;
      for (int i = 1; counts != null && i < counts.length; i++)
        if (counts[i] > counts[max])
          max = i;
      // The wavelength array is indexed with the same max, so it is read as aligned with the
      // counts.
      if (counts != null && wl != null)
        Handler.instance().popMessage(new String[] {"Maximum intensity: " + counts[max] + " counts",
            "At " + UtilsLeo.trimDoubleToString(wl[max], 1) + " nm"}, "Intensity Monitor", "info");
    } else if (cmd.equals(MenuCreator.MEASURE)) {
      if (m_recipe == null) {
        Handler.instance().popMessage(new String[] {"Please load a measurement recipe first"}, "No recipe", "warning");
        return;
      }
      // a calibration recipe is run as the server runs it: it writes the calibration, no spectra
      Element atts = m_recipe.getRootElement().getChild("attributes");
      // Boolean.valueOf on a missing child text gives false. The recipe runs as a calibration only
      // when that text reads true, in any letter case.
      if (atts != null && Boolean.valueOf(atts.getChildText("calibration")).booleanValue()) {
        MeasManager.instance().doCalibration(m_recipe);
        return;
      }
      ArrayList measured = new ArrayList();
      // Each measurement element yields one spectrum. Null or empty results are dropped.
      for (Iterator it = m_recipe.getRootElement().getChildren("measurement").iterator(); it.hasNext();) {
        ElliSpectrum spectrum = MeasManager.instance().measureSpectrum((Element) it.next());
        if (spectrum != null && spectrum.getSize() > 0)
          measured.add(spectrum);
      }
      // When no measurement gives data, the loaded spectra stay as they were. Otherwise the recipe
      // name becomes the data name.
      if (!measured.isEmpty())
        setSpectrum((ElliSpectrum[]) measured.toArray(new ElliSpectrum[measured.size()]),
            m_recipe.getRootElement().getChildTextTrim("name"));
    } else if (cmd.equals(MenuCreator.REVIEW_SIMULATION)) {
      CompareDataCntl.instance().startCompareDataCenter();
    } else if (cmd.equals(MenuCreator.MATERIALS_LIBRARY)) {
      Material material = selectMaterial("Select the material to review");
      if (material != null) {
        MaterialTablePanel table = new MaterialTablePanel();
        // The material is set on the layer controller first, because the chart below is built on
        // that controller's table model.
        MaterialLayerCtrl.instance().setMaterial(material);
        // the n,k chart beside the table, built as Material2DChart's main builds it, on the table's model
        JChartPanel chart = new JChartPanel(new Material2DChart((MaterialTableModel) MaterialLayerCtrl.instance()
            .getTable().getModel(), Material2DChart.NK).createLabeledChart("Dispersion Spectrum"));
        // A fresh hot-spot map is set on the chart panel.
        chart.setHotSpotMap(new SimpleHotSpotMap());
        table.addPanel(chart);
        showInDialog(table, "Library Manager: " + material.getName(), false);
      }
    } else if (cmd.equals(MenuCreator.MATERIALS_EDITOR)) {
      Material material = selectMaterial("Select the material to edit");
      if (material != null) {
        MaterialCreator editor = new MaterialCreator(this, true);
        editor.setMaterial(material);
        editor.setVisible(true);
        // If the editor is still displayable after setVisible returns, the edited material goes to
        // the save dialog under the old name and the editor is disposed here. If it has already
        // been disposed, nothing is saved.
        if (editor.isDisplayable()) {
          saveItem(DbManager.MATERIAL, SaveOptionsDialog.MATERIAL_DLG, material.getName(), editor.getMaterial());
          editor.dispose();
        }
      }
    } else if (cmd.equals(MenuCreator.FILMSTACK_HISTORY) || cmd.equals(MenuCreator.CALC_FILMSTACK_HISTORY)) {
      CachedFilmstackDialog history = new CachedFilmstackDialog(this);
      // The same dialog lists either the saved stacks or the calculated ones, depending on the
      // command.
      history.setOptFilm(cmd.equals(MenuCreator.CALC_FILMSTACK_HISTORY));
      history.setVisible(true);
      if (history.getSelectedFilmstack() != null)
        setFilmstack((FilmStack) history.getSelectedFilmstack().clone());
    } else if (cmd.equals(MenuCreator.PSE_WIZARD)) {
      // The wizard starts from the current stack.
      PseWizardCntl.instance().setFilmstack(flm);
      PseWizardCntl.instance().showWizard(this);
    } else if (cmd.equals(MenuCreator.PSE_BATCH)) {
      new PseBatchDialog(this, false).setVisible(true);
    } else if (cmd.equals(MenuCreator.CONFIGURE_SOFTWARE)) {
      configureSoftware();
    } else if (cmd.equals(MenuCreator.CONFIGURE_HARDWARE)) {
      // Properties are loaded into the controller before the dialog reads them from it.
      HdwConfigCntl.getInstance().loadProperties();
      new SpectrometerConfigDialog(HdwConfigCntl.getInstance()).setVisible(true);
    } else if (cmd.equals(MenuCreator.CONFIGURE_LAUNCHER)) {
      new LauncherConfigurator().runProcessing();
    } else if (cmd.equals(MenuCreator.DATA_SERVER)) {
      showInDialog(new DataClientConfigPanel(), "Configure Data Server", false);
    } else if (cmd.equals(MenuCreator.USER_ADMIN)) {
      new UserAdminDialog(this).setVisible(true);
    } else if (cmd.equals(MenuCreator.SET_UPDATE)) {
      UpdateDialog dialog = new UpdateDialog(this, true);
      // The settings object comes from the session cache, so changes made in the dialog carry over
      // to CHECK_UPDATE.
      dialog.setSettings(updateSettings());
      dialog.setVisible(true);
      dialog.dispose();
    } else if (cmd.equals(MenuCreator.CHECK_UPDATE)) {
      final SmartUpdate update = new SmartUpdate(false);
      update.setSettings(updateSettings());
      // The update check runs on its own thread, so the window stays responsive while it connects.
      new Thread(new Runnable() {
        public void run() {
          update.processUpdate();
        }
      }, "update").start();
    } else if (cmd.equals(MenuCreator.ABOUT)) {
      Registration reg = Handler.instance().getRegistry();
      // The registered line needs both the registered flag and a non-null registry; otherwise the
      // copy is shown as an evaluation copy.
      Handler.instance().popMessage(new String[] {"TFCompanion " + Version.getVersion(),
          "Build " + Version.getBuildString(), Handler.instance().isRegisted() && reg != null
          ? "Registered to " + reg.getUserName() + ", " + reg.getCompanyName() : "Evaluation copy"},
          "About", "info");
    } else if (cmd.equals(MenuCreator.MEMORY_MONITOR)) {
      Runtime rt = Runtime.getRuntime();
      // Byte counts divided by 1048576 (2^20) give whole megabytes, rounded down. Used memory is
      // the allocated total minus its free part.
      Handler.instance().popMessage(new String[] {"Used memory: " + (rt.totalMemory() - rt.freeMemory()) / 1048576 + " MB",
          "Allocated: " + rt.totalMemory() / 1048576 + " MB", "Maximum: " + rt.maxMemory() / 1048576 + " MB"},
          "Memory Monitor", "info");
    } else if (cmd.equals(MenuCreator.REGISTER)) {
      register();
    } else if (cmd.equals(MenuCreator.REGISTRATION_PASSWORD)) {
      Registration reg = RegistryManager.instance().getRegistry();
      String password = Handler.instance().popInputDialog(new String[] {"New registration password"}, "Registry Password");
      // The hint is asked only when a password was entered. A cancelled hint, or a missing
      // registry, changes nothing. An empty password is still stored but turns password protection
      // off.
      String hint = password == null ? null : Handler.instance().popInputDialog(new String[] {"Password hint"}, "Registry Password");
      if (reg != null && hint != null) {
        reg.setPasswordEnabled(password.length() > 0);
        reg.setPassword(password);
        reg.setHint(hint);
        RegistryManager.instance().updateRegistry();
      }
    } else if (cmd.equals(MenuCreator.ACTIVATE_HDW_KEY)) {
      RegistryManager.instance().activateHdwKey();
    } else if (cmd.equals(MenuCreator.UPDATE_SUBSCRIPTION)) {
      RegistryManager.instance().updateSubscription();
    } else if (cmd.equals(MenuCreator.UPGRADE_LICENSE)) {
      RegistryManager.instance().upgradeHdwLicense();
    } else if (cmd.equals(MenuCreator.LF_THEME)) {
      String[] themes = {"Ocean", "Steel"};
      String theme = Handler.instance().popInputSelectDialog(new String[] {"Select the color theme"}, "Change theme", themes, themes[0]);
      if (theme != null) {
        // Ocean is the first choice, and any other answer selects the default Metal theme.
        MetalLookAndFeel.setCurrentTheme(theme.equals(themes[0]) ? new OceanTheme() : new DefaultMetalTheme());
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        // Existing components keep the old look until updateComponentTreeUI runs; only this
        // frame's component tree is updated here.
        SwingUtilities.updateComponentTreeUI(this);
      }
    } else if (cmd.equals(MenuCreator.PURCHASE_INFO) || UtilsLeo.containString(ONLINE_PAGES, cmd) != -1) {
      String page = cmd.equals(MenuCreator.PURCHASE_INFO) ? "purchase" : cmd;
      // The first "purchase" in the purchase URL is replaced by the page name. For example, the
      // tutorials command opens the same address with "tutorials" in that place.
      BrowserLauncher.setURL(BrowserLauncher.purchaseURL.replaceFirst("purchase", page));
      // setURL is static and read by the new BrowserLauncher, so it has to be set before the
      // thread starts.
      new Thread(new BrowserLauncher(), "BrowserOpener").start();
    } else if (cmd.equals(MenuCreator.LOAD_PLUGIN)) {
      File file = Handler.instance().getFile(Constants.USER_DIR, "Select plugin file", "plg");
      // The menus are rebuilt only when the import reports success.
      if (file != null && new PluginLoader().importPlugin(file))
        MenuCreator.getInstance().loadPlugins();
    } else {
      logger.warn("Unknown command: " + cmd);
    }
  }

  // ---------------------------------------------------------------- helpers of the commands

  public boolean hasData(ElliSpectrum[] spectra) {
    // Warns when the array is null or empty. Callers only act on the returned value.
    if (spectra == null || spectra.length == 0)
      Handler.instance().popMessage(new String[] {"There is no measured data",
          "Please import measured data first"}, "No data", "warning");
    return spectra != null && spectra.length > 0;
  }

  /** The record the user picks from a database table; null when cancelled or empty. */
  private Object selectItem(String table, String title) {
    // An empty or missing list stops with a warning before any choice dialog appears.
    String[] names = DbManager.instance().getItems(table, null);
    if (names == null || names.length == 0) {
      Handler.instance().popMessage(new String[] {"The database " + table + " is empty"}, title, "warning");
      return null;
    }
    // The first name is preselected. A cancel returns null, and no record is fetched.
    String name = Handler.instance().popInputSelectDialog(new String[] {title}, title, names, names[0]);
    return name == null ? null : DbManager.instance().getItem(table, name);
  }

  private Material selectMaterial(String title) {
    return (Material) selectItem(DbManager.MATERIAL, title);
  }

  /** Asks name and comment, then saves to the table (the store refuses an evaluation copy). */
  private void saveItem(String table, int dialogType, String name, Object item) throws CloneNotSupportedException {
    SaveOptionsDialog dialog = new SaveOptionsDialog(this, true);
    dialog.setDialogType(dialogType);
    dialog.setOldName(name);
    dialog.setNewName(name);
    dialog.setVisible(true);
    // Only the SaveAs and Rename flags go on. Any other flag, or a null new name, returns without
    // saving.
    if (dialog.getNewName() == null || !"SaveAs".equals(dialog.getFlag()) && !"Rename".equals(dialog.getFlag()))
      return;
    // A calculation recipe stores its name and comment inside itself, as well as with the database
    // record.
    if (item instanceof CalcRecipeData) {
      ((CalcRecipeData) item).setName(dialog.getNewName());
      ((CalcRecipeData) item).setComment(dialog.getComment());
    }
    if (item instanceof Material)
      ((Material) item).setName(dialog.getNewName());
    if (item instanceof FilmStack) { // the stack takes the new name; the record keeps a copy, untouched by later edits
      ((FilmStack) item).setName(dialog.getNewName());
      item = ((FilmStack) item).clone();
    }
    // A code of 0 means success, both for saveItem and for commit below. The saved message appears
    // only when both succeed.
    int code = DbManager.instance().saveItem(table, dialog.getNewName(), item, dialog.getComment());
    // A Rename to a new name removes the record under the old name; a Rename to the same name
    // keeps the record just saved. SaveAs keeps both records.
    if (code == 0 && "Rename".equals(dialog.getFlag()) && !dialog.getNewName().equals(name))
      DbManager.instance().removeItem(table, name); // renamed: the record under the old name goes
    if (code == 0 && DbManager.instance().commit(table) == 0)
      Handler.instance().popMessage(new String[] {dialog.getNewName() + " is saved"}, "Saved", "info");
  }

  /** Edits a layer (index from 1) or the substrate (0) of the filmstack, as RecipeDialog does. */
  private void editLayer(int index) {
    FilmStack flm = getFilmstack();
    // Index 0 edits the substrate with the material editor; index n from 1 up edits layer n-1 with
    // the layer editor.
    if (index == 0) {
      MaterialCreator editor = new MaterialCreator(this, true);
      editor.setMaterial(flm.getSubstrate());
      editor.setVisible(true);
      // An editor that is no longer displayable leaves the stack untouched and skips the rescale
      // below.
      if (!editor.isDisplayable())
        return;
      flm.setSubstrate(editor.getMaterial());
      editor.dispose();
    } else if (index > 0) {
      LayerCreator editor = new LayerCreator(this, true);
      editor.setLayer(flm.getLayer(index - 1));
      editor.setVisible(true);
      if (!editor.isDisplayable())
        return;
      flm.changeLayer(index - 1, editor.getLayer());
      editor.dispose();
    }
    // Runs after either edit, and also for a negative index, which changes nothing. The stack is
    // then set again so both panels refresh.
    flm.scaleWavelengthRange();
    setFilmstack(flm);
  }

  /**
   * Repeatability of the parameters marked for calculation: ten fits with fresh noise of spectra
   * simulated over the range of the measured spectrum, at the value of the first of them.
   */
  private void estimateErrors(FilmStack flm, ElliSpectrum measured) throws Exception {
    ArrayList calc = flm.getCalcParameters();
    // Without parameters marked for calculation there is nothing to vary, so the method warns and
    // stops.
    if (calc.isEmpty()) {
      Handler.instance().popMessage(new String[] {"Please select the parameters to calculate"}, "Estimate Errors", "warning");
      return;
    }
    SpecGeneratorMgr generator = new Simulator(flm, measured);
    // One spectrum is generated first, and an error list holding one empty Hashtable is attached
    // before the estimate runs.
    generator.addSpec();
    myVector errors = new myVector(1);
    errors.addElement(new Hashtable());
    generator.setErrors(errors);
    Parameter first = (Parameter) calc.get(0);
    // The varied variable is named after the first calc parameter and starts at that parameter's
    // current value. estimateMaxErrors repeats the fit 10 times.
    Variable initial = new Variable(first.getName());
    initial.setMinValue(first.getValue(), 0);
    generator.estimateMaxErrors(initial, 10);
    ErrorTableDialog dialog = new ErrorTableDialog(this);
    dialog.setFilmstack(flm);
    // The dialog shows the wavelengths and the error spectrum that the generator built.
    dialog.setWavelengthsList(generator.getWavelengthsList());
    dialog.setTable(generator.getErrSpectrum());
    dialog.setVisible(true);
  }

  /**
   * The spectra of a filmstack over the spectral range of the measured spectrum, at its fixed
   * value (the angle as set in the fixed parameter table); without measured data Delta and Psi
   * at 70 degrees over 100 points of the wavelength range of the filmstack.
   */
  static class Simulator extends SpecGeneratorMgr {
    Simulator(FilmStack flm, ElliSpectrum measured) {
      super(flm);
      if (measured == null) {
        // Default case: the wavelength range of the stack in nm, 100 points, the fixed variable at
        // 70 degrees, and Delta and Psi as the simulated quantities.
        getVariable().setMinValue(flm.getMinWavelength().getValue1(Wavelength.NM), Wavelength.NM);
        getVariable().setMaxValue(flm.getMaxWavelength().getValue1(Wavelength.NM), Wavelength.NM);
        getVariable().numPoints = 100;
        getFixedVar().setMinValue(70.0, Angle.DEG);
        setParamList(new Vector(Arrays.asList(new String[] {ElliDerivConstants.DELTA_LBL, ElliDerivConstants.PSI_LBL})));
        return;
      }
      // Both ends of the spectral range use the default unit of the measured minimum. So the
      // simulation spans the measured range with as many points as the measured spectrum.
      int unit = measured.getMinVarValue().getDefaultUnit();
      Variable spectral = new Variable(measured.m_type);
      spectral.setMinValue(measured.getMinVarValue().getValue1(unit), unit);
      spectral.setMaxValue(measured.getMaxVarValue().getValue1(unit), unit);
      spectral.numPoints = measured.getSize();
      Variable fixed = new Variable(measured.getFixedVarType());
      // The fixed variable copies the measured fixed parameter's value and unit.
      fixed.setMinValue(measured.getFixedParameter().getValue(), measured.getFixedParameter().getUnit());
      setVariable(spectral);
      setFixedVariable(fixed);
      // The simulated quantities are those selected in the measured spectrum.
      setParamList(new Vector(measured.getSelectParam()));
    }

    /** the first simulated spectrum (reflection or ellipsometry, else transmission) of the filmstack as it is */
    ElliSpectrum simulate() {
      // The outer vector has one entry per step of the varied variable, and each entry is a vector
      // of spectra. Element (0, 0) is the first spectrum of the first step.
      return (ElliSpectrum) ((myVector) spectraCreator(new Variable("")).elementAt(0)).elementAt(0);
    }

    /**
     * The sensitivities of simulate() to each fit or displayed parameter of the filmstack (not the
     * aggregate "@" ones), a spectrum of Deriv points per parameter: central differences over
     * 0.1% of the parameter's value (at least 1e-4), in the units of the simulated quantities.
     */
    Vector derivatives() {
      // The LinkedHashSet keeps the calc parameters first, then the displayed ones. A parameter
      // found in both lists appears once.
      LinkedHashSet params = new LinkedHashSet(m_flm.getCalcParameters());
      params.addAll(m_flm.getDisplayedParameters());
      Vector result = new Vector();
      for (Iterator it = params.iterator(); it.hasNext();) {
        Parameter p = (Parameter) it.next();
        // Names with "@" are skipped.
        if (p.getName().indexOf('@') != -1)
          continue;
        // For example, a value of 100 gives h = 0.1, and a value of 0 gives h = 1e-4.
        double h = Math.max(Math.abs(p.getValue()) * 1e-3, 1e-4);
        Variable swept = new Variable(p.getName());
        swept.setMinValue(p.getValue() - h, 0);
        swept.setMaxValue(p.getValue() + h, 0);
        // Two points, value−h and value+h, so element 0 of the result is the low spectrum and
        // element 1 the high one.
        swept.numPoints = 2;
        myVector both = spectraCreator(swept);
        ElliSpectrum lo = (ElliSpectrum) ((myVector) both.elementAt(0)).elementAt(0);
        ElliSpectrum hi = (ElliSpectrum) ((myVector) both.elementAt(1)).elementAt(0);
        // The derivative spectrum copies the type, value type, fixed variable and selected
        // quantities of the low spectrum, so it can be charted and saved like a simulation.
        ElliSpectrum d = new ElliSpectrum(lo.getSize());
        d.m_type = lo.m_type;
        d.setValueType(lo.getValueType());
        d.setFixedVarType(lo.getFixedVarType());
        d.setFixedVarValue(lo.getFixedVarValue());
        d.setSelectParam(lo.getSelectParam());
        d.setID("d/d " + p.getName());
        // isSensitivity makes the tab use the ID as its title, and makes saveSimulation use the
        // derivative layout.
        d.isSensitivity = true;
        for (int i = 0; i < lo.getSize(); i++) {
          Deriv deriv = new Deriv();
          for (Iterator l = lo.getSelectParam().iterator(); l.hasNext();) {
            int type = ElliDerivConstants.convertType((String) l.next());
            String label = ElliDerivConstants.Label[type];
            ElliParameter a = ((ElliVariable) lo.getValueObject(i)).getValue(type);
            ElliParameter b = ((ElliVariable) hi.getValueObject(i)).getValue(type);
            // Central difference (b−a)/(2h). For example, 10.2 and 10.0 with h = 0.1 give 1.0 per
            // unit of the parameter. A quantity missing at either end is left out of that point.
            // The unit reads quantity unit, colon, parameter unit.
            if (a != null && b != null)
              deriv.getDerivHash().put(label, new DerivElliVariable(label, p.getName(),
                  ElliDerivConstants.getMatchingUnit(label) + ":" + p.getUnitLabel(), (b.getValue2() - a.getValue2()) / (2 * h), 6));
          }
          // Each derivative point keeps the x value of the low spectrum at the same index.
          d.addPoint(lo.getVarObject(i), deriv);
        }
        result.add(d);
      }
      return result;
    }
  }

  /**
   * Caches the simulated spectrum and shows it and, in a tab per fit or displayed parameter, its
   * sensitivities to it, each in a chart with a Save button that writes it to a text file.
   */
  private void showSimulation(FilmStack flm, Simulator simulator) {
    // Derivatives are computed first and the plain simulation is put at index 0, so the first tab
    // is the simulation itself.
    Vector spectra = simulator.derivatives();
    spectra.add(0, simulator.simulate());
    // Only the plain simulation is cached, not the sensitivities.
    cacheSimulation(flm, (ElliSpectrum) spectra.get(0));
    JTabbedPane tabs = new JTabbedPane();
    for (Iterator it = spectra.iterator(); it.hasNext();) {
      // final, so each Save button's listener keeps the spectrum of its own tab.
      final ElliSpectrum spectrum = (ElliSpectrum) it.next();
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(new PrintableChartPanel(new Simulation2DChart(new EvalSpectraTableModel(spectrum))
          .createLabeledChart("Simulation of " + flm.getName())), BorderLayout.CENTER);
      panel.add(Handler.instance().createFullButton("Save", null, 90, 25,
          new String[] {"Saves the spectra of this tab to a file"}, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              saveSimulation(spectrum);
            }
          }, "save"), BorderLayout.SOUTH);
      tabs.add(spectrum.isSensitivity ? spectrum.getID() : "Simulation", panel);
    }
    showInDialog(tabs, "Simulation", false);
  }

  /**
   * Puts the simulated spectrum among the cached simulations the compare data center lists, as
   * "number_filmstack name", in the default unit of its variable.
   */
  private static void cacheSimulation(FilmStack flm, ElliSpectrum simulated) {
    HashMap map = new HashMap();
    // A transmission spectrum goes under key "2" as a one-element array; any other goes under key
    // "0" as the spectrum itself.
    if (ElliDerivConstants.T_LBL.equals(simulated.m_valueType))
      map.put("2", new ElliSpectrum[] {simulated});
    else
      map.put("0", simulated);
    // checkVariableName returns an array whose element 1 names the variable's axis; the default
    // unit is taken for that axis.
    String axis = VariableUtil.checkVariableName(simulated.m_type)[1];
    int unit = VariableUtil.getDefaultVarUnit(axis);
    Cache cache = CacheMgr.instance().getCurrentCache();
    // The name prefix is the next simulation number. For example, with 2 cached simulations and a
    // stack named SiO2 the entry is named 3_SiO2.
    cache.addSpectra(map, flm, unit, simulated.getSelectParam(), cache.getSize(Cache.SIMULATION) + 1 + "_" + flm.getName(),
        UtilsLeo.getSignDigit(axis, unit), simulated.m_type, false);
  }

  /**
   * Writes the simulated spectrum (in the unit of its variable) to the file the user picks, a
   * sensitivity spectrum in the derivative layout.
   */
  static boolean saveSimulation(ElliSpectrum simulated) {
    HashMap map = new HashMap();
    map.put("0", simulated);
    // The unit is the default unit of the first x value. The writer's flag switches to the
    // derivative layout for a sensitivity spectrum.
    return new SimulationFileWriter(map, simulated.isSensitivity).writeData(simulated.getSelectParam(),
        simulated.getVarObject(0).getDefaultUnit());
  }

  private void configureSoftware() {
    String[] parts = {"Directories", "Precision", "Charts", "Advanced Fit Options"};
    // Returns the chosen index. Any answer outside 0 to 3, such as a closed dialog, configures
    // nothing.
    int part = Handler.instance().popOptionDialog(new String[] {"Select what to configure"},
        "Configure Software", "info", parts, parts[0]);
    if (part == 0)
      showInDialog(new DirPropertiesPanel(), parts[0], true);
    else if (part == 1)
      showInDialog(new Properties_Precision_Panel(), parts[1], true);
    else if (part == 2)
      new ChartConfigDialog(this, CompareDataCntl.instance().getChartProperties()).setVisible(true);
    else if (part == 3) {
      AdvancedOptDialog dialog = new AdvancedOptDialog(this, true);
      dialog.setMarqCntl(OptimizationCntl.getMarqControl());
      dialog.setVisible(true);
    }
    // Only the Directories and Precision panels are followed by saving the properties.
    if (part == 0 || part == 1)
      new PropertiesCntl().saveProperties();
  }

  private void showInDialog(java.awt.Component panel, String title, boolean modal) {
    // Each call creates a new dialog owned by this frame and centred on screen. A modal one blocks
    // here until it is closed.
    JDialog dialog = new JDialog(this, title, modal);
    dialog.getContentPane().add(panel);
    dialog.pack();
    UtilsLeo.centerDialog(dialog);
    dialog.setVisible(true);
  }

  /** The update connection kept in the session cache. */
  private UpdateSettings updateSettings() {
    Cache cache = CacheMgr.instance().getCurrentCache();
    // Created on first use and stored in the session cache. Later calls, and the next session, get
    // the same object back.
    UpdateSettings settings = (UpdateSettings) cache.getRecord(Cache.REMINDERS, "update_settings");
    if (settings == null) {
      settings = new UpdateSettings();
      cache.addCacheRecord(Cache.REMINDERS, "update_settings", settings);
    }
    return settings;
  }

  /** Writes the registration profile that the vendor turns into a licence. */
  private void register() {
    String user = Handler.instance().popInputDialog(new String[] {"Your name"}, "Register");
    // A cancelled name skips the company prompt. Either cancel ends without writing a profile.
    String company = user == null ? null : Handler.instance().popInputDialog(new String[] {"Company"}, "Register");
    if (company == null)
      return;
    Registration reg = new Registration();
    reg.setUserName(user);
    reg.setCompanyName(company);
    boolean ok = RegistryManager.instance().createProfile(reg);
    Handler.instance().popMessage(ok ? new String[] {"Your profile is written to the file 'profile'",
        "In " + Constants.USER_DIR, "Please send it to the vendor to receive the licence files"}
        : new String[] {"Problem writing the profile - see the log"}, "Register", ok ? "info" : "error");
  }

  private void exit() {
    try {
      // The whole session cache is serialized to the session file in INIT_DIR. A failure is
      // logged, and the exit still goes on.
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ApplicationConfig.INIT_DIR + "session"));
      out.writeObject(CacheMgr.instance().getCurrentCache());
      out.close();
    } catch (Exception e) {
      logger.error("Problem saving the session", e);
    }
    // The stores are closed after the session is written and before the JVM ends. System.exit(0)
    // follows even if saving failed.
    DbManager.instance().closeStores();
    dispose();
    System.exit(0);
  }

  // ---------------------------------------------------------------- start

  public static void main(String[] args) {
    // Logging and the look and feel are set up first, so the version check below can already show
    // a styled message.
    Handler.instance().configureLog();
    Handler.instance().setLookFeel();
    TFCMain tfcMain = new TFCMain();
    if (!tfcMain.isJavaVersionValid()) {
      Handler.instance().popMessage(new String[] {"The Java version " + System.getProperty("java.version"),
          "Is NOT supported - software will now exit"}, "Java version", "error");
      System.exit(1);
    }
    SplashScreen splash = new SplashScreen(UtilsLeo.getFrame());
    splash.setMaximum(3);
    // A failed login ends the program with status 0 before the splash is shown.
    if (!new LoginDialog().login())
      System.exit(0);
    splash.setVisible(true);
    splash.setText("Checking registration");
    // A failed licence check ends with status 1.
    if (!checkLicence(tfcMain))
      System.exit(1);
    splash.setValue(1);
    splash.setText("Loading configuration and materials");
    // Session data is loaded before doStart, and both run before the frame is built from the start
    // filmstack.
    Handler.instance().loadSessionData();
    tfcMain.doStart();
    RegistryManager.instance().needSubscriptionReminder();
    splash.setValue(2);
    splash.setText("Building the main window");
    TFCompanion companion = new TFCompanion(tfcMain.getFilmstack());
    splash.dispose();
    companion.setVisible(true);
  }

  /**
   * A registered copy whose subscription covers this version runs as registered; any other copy
   * runs in evaluation mode, which needs a valid evaluation key.
   */
  static boolean checkLicence(TFCMain tfcMain) {
    // Cases: registered with a subscription covering this version takes the evaluation flag from
    // the registry. Registered without that coverage is marked unregistered and run as evaluation.
    // Unregistered also runs as evaluation.
    if (Handler.instance().checkRegistration()) {
      if (RegistryManager.instance().isVersionMatchSubscription()) {
        Handler.instance().setEvaluation(Handler.instance().getRegistry().isEvaluation());
      } else {
        Handler.instance().setRegisted(false);
        Handler.instance().setEvaluation(true);
      }
    } else {
      Handler.instance().setEvaluation(true);
    }
    // Short-circuit: evaluateTime runs only in evaluation mode, and its result then decides
    // whether start-up continues.
    return !Handler.instance().isEvaluation() || tfcMain.evaluateTime();
  }
}
