/*
 * Shows and edits the identification of a measurement: lot number and wafer ID typed by the user,
 * a read-only date and operator filled at construction, and a free comment. The fields can be
 * loaded from an XML string or a JDOM element and written back as a MeasurementID XML string,
 * while getID and validateInput give callers a combined key and a check that lot and wafer are
 * filled. The constructor builds the layout before initDefaults, since the defaults write into the
 * fields the layout creates.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.StringReader;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

/**
 * The WaferIDPanel is in charge of measurement identification
 * 
 */

public class WaferIDPanel extends JPanel {

  public static final int LOT = 0;
  public static final int WAFER = 1;
  public static final int COMMENT = 2;
  public static final int OPERATOR = 3;
  private static Category logger = Category.getInstance(WaferIDPanel.class.getName());
  private JTextField tf_lot;
  private JTextField tf_wafer;
  private JTextField tf_operator;
  private JTextField tf_date;
  private JTextArea ta_comment;
  /**
   * Created on the first string parse and reused by later calls.
   */
  private SAXBuilder m_builder;




  public WaferIDPanel() {
      super(true);
      buildLayout();
      initDefaults();
  }

    private void buildLayout() {
    String[] tips;
    GridBagConstraints gbc;
    GridBagLayout gbl = new GridBagLayout();
    setLayout(gbl);
    setBorder(Constants.getBorder(1, "Measurement ID"));

      // One constraints object is moved cell by cell: lot and wafer labels and fields in columns 0
      // and 1, date and operator in columns 2 and 3, and the comment on row 2 across all four.
      gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, .0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
          //1. lot
     JLabel label = new JLabel("Lot #");
      label.setPreferredSize(new Dimension(100, 20));
      gbl.setConstraints(label, gbc);
      this.add(label);

      //1. text field: lot
      tips = new String[1];
      tips[0] = "Enter the lot number of the wafer";
      tf_lot = Handler.instance().createTextField("", 70, 20, tips);
      gbc.gridx = 1;
      gbl.setConstraints(tf_lot, gbc);
      this.add(tf_lot);

      //2. wafer
      label = new JLabel("Wafer ID");
      label.setPreferredSize(new Dimension(100, 20));
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbl.setConstraints(label, gbc);
      this.add(label);

      tips[0] = "Enter wafer name/ID";
      tf_wafer = Handler.instance().createTextField("", 70, 20, tips);
      gbc.gridx = 1;
      gbc.gridy = 1;
      gbl.setConstraints(tf_wafer, gbc);
      this.add(tf_wafer);

      //3. date

      label = new JLabel("Date");
      label.setPreferredSize(new Dimension(100, 20));
      gbc.gridx = 2;
      gbc.gridy = 0;
      gbl.setConstraints(label, gbc);
      this.add(label);

      tips[0] = "Date of the measurement";
      tf_date = Handler.instance().createTextField("", 150, 20, tips);
      // Date and operator are display-only; initDefaults or loaded XML supply their text.
      tf_date.setEditable(false);
      gbc.gridx = 3;
      gbc.gridy = 0;
      gbl.setConstraints(tf_date, gbc);
      this.add(tf_date);

      //4. operator
      label = new JLabel("Operator");
      label.setPreferredSize(new Dimension(100, 20));
      gbc.gridx = 2;
      gbc.gridy = 1;
      gbl.setConstraints(label, gbc);
      this.add(label);

      tips[0] = "Name of the operator performing measurements";
      tf_operator = Handler.instance().createTextField("", 150, 20, tips);
      tf_operator.setEditable(false);
      gbc.gridx = 3;
      gbc.gridy = 1;
      gbl.setConstraints(tf_operator, gbc);
      this.add(tf_operator);

      //5. comment.
      tips[0] = "Comment related to the measurement";
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.gridwidth = 4;
      gbc.weightx = 1;
      // Only the comment area gets weight and fill, so it takes the panel's spare width.
      gbc.fill = GridBagConstraints.BOTH;
      ta_comment = new JTextArea();
      JScrollPane jp = Handler.instance().createScrolledComponent(200, 80, ta_comment, "Comments");
      gbl.setConstraints(jp, gbc);
      this.add(jp);


  }

  public boolean setXMLProperties(String doc)
  {
    boolean result = true;

    if (m_builder == null) {
        // false makes the parser non-validating.
        m_builder = new SAXBuilder(false);
        // do not resolve external entities
        m_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    Document tdoc = null;
    try {
        tdoc = m_builder.build(new StringReader(doc));
        if (tdoc != null) {
            Element root = tdoc.getRootElement();
            // getChildTextTrim returns null for a missing element and setText(null) empties the
            // field, so in this overload any absent element clears the matching field.
            tf_wafer.setText(root.getChildTextTrim("waferid"));
            tf_lot.setText(root.getChildTextTrim("lot"));
            tf_date.setText(root.getChildTextTrim("date"));
            tf_operator.setText(root.getChildTextTrim("operator"));
            ta_comment.setText(root.getChildTextTrim("comment"));
        } else result = false;
    } catch (Exception e) {
        // A document that fails to parse leaves every field unchanged, since build throws before
        // any setText, and the method returns false.
        result = false;
        logger.error("Problem setting measurement ID information");
    }
    return result;
  }

    /**
     * Unlike the string overload, this one overwrites a field only when its element is present and
     * keeps the current text otherwise.
     */
    public boolean setXMLProperties(Element root) {
        boolean result = true;
        try {
            String tmp = root.getChildTextTrim("waferid");
            if (tmp != null) {
                tf_wafer.setText(tmp);
            }
            tmp = root.getChildTextTrim("lot");
            if (tmp != null)
            {
                tf_lot.setText(tmp);
            }

            tmp= root.getChildTextTrim("date");
            if (tmp != null)
            {
                tf_date.setText(tmp);
            }
            tmp= root.getChildTextTrim("operator");
            if (tmp != null)
            {
                tf_operator.setText(tmp);
            }
            tmp= root.getChildTextTrim("comment");
            if (tmp != null)
            {
                ta_comment.setText(tmp);
            }

            Element loc = root.getChild("location");
            if (loc != null) {
                String x = loc.getChildTextTrim("X");
                String y = loc.getChildTextTrim("Y");
                // For X 12 and Y 7 this appends "Location: [12 , 7 ]" straight after the comment
                // text with no separator; a missing coordinate prints as null, and each call
                // appends again.
                tmp = new StringBuffer().append("Location: [").append(x).append(" , ").append(y).append(" ]").toString();
                ta_comment.append(tmp);
            }

        } catch (Exception e) {
            logger.error("Problem parsing XML element: spectra attributes");
            result = false;
        }
        return result;
    }

  public String getXMLProperties()
  {
    // Root MeasurementID with the five children both setXMLProperties overloads read back; wafer
    // and lot are trimmed, while date, operator and comment are written as they stand.
    Document doc = new Document(new Element("MeasurementID"));
    Element root = doc.getRootElement();
    root.addContent(new Element("waferid").setText(tf_wafer.getText().trim()));
    root.addContent(new Element("lot").setText(tf_lot.getText().trim()));
    root.addContent(new Element("date").setText(tf_date.getText()));
    root.addContent(new Element("operator").setText(tf_operator.getText()));
    root.addContent(new Element("comment").setText(ta_comment.getText()));
    XMLOutputter outputter = new XMLOutputter();
    return outputter.outputString(doc);
  }

  /**
   * Joins trimmed wafer and lot with a hash: wafer "W7 " and lot "L12" give "W7#L12", and two
   * empty fields give "#".
   */
  public String getID()
    {       return new StringBuffer().append(tf_wafer.getText().trim()).append("#").append(tf_lot.getText().trim()).toString();
    }

  public String getComment()
  {
    return ta_comment.getText();
  }

  public boolean validateInput()
  {
    boolean res = true;
          // Whitespace-only text counts as empty; setSpecialBorder gets false for an empty field
          // and true for a filled one.
          if (tf_wafer.getText().trim().equals(""))  { Handler.instance().setSpecialBorder(tf_wafer, false); res = false;}
          else Handler.instance().setSpecialBorder(tf_wafer, true);

      // Lot is checked even when wafer has failed, so both borders reflect the current input.
      if (tf_lot.getText().trim().equals("")) {Handler.instance().setSpecialBorder(tf_lot, false); res = false;}
      else Handler.instance().setSpecialBorder(tf_lot, true);

    return res;
  }


    void initDefaults() {
        // The operator comes from the loaded profile's name property, and the date is the
        // construction time in locale format.
        tf_operator.setText(ConfigurationManager.instance().getProperty("name"));
        tf_date.setText(new Date().toLocaleString());

    }

    /**
     * Entry point for testing
     */
    static public void main(String[] args) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        // A profile is loaded first because initDefaults reads the operator name from
        // ConfigurationManager.
        ConfigurationManager.instance().loadUserProfile("Admin_hw");
        JDialog dialog = new JDialog(UtilsLeo.getFrame(), true);
        dialog.getContentPane().setLayout(new BorderLayout());
        WaferIDPanel pane = new WaferIDPanel();
        dialog.getContentPane().add(pane);
        dialog.pack();
        UtilsLeo.centerDialog(dialog);
        dialog.setVisible(true);

    }


  }
