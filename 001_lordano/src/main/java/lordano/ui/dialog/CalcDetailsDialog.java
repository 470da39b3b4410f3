/*
 * Dialog that shows a Marquardt fit summary as HTML in a scrolling text pane. setData reads the
 * counts, gradient norm, lambda, residual and chi values and the stop condition from the fit, adds
 * one line per parameter with its value and confidence limit, and replaces the pane's text. The
 * pane stays empty until setData has been called.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

public class CalcDetailsDialog extends JDialog
{
   public static int signDig=5;
   private JTextPane ta;
      
      public CalcDetailsDialog(Frame parent, boolean modal){
         super(parent,modal);
         initComponents();
   }
   
   private void initComponents(){
      getContentPane().setLayout(new BorderLayout());
      ta=new JTextPane();
      // The HTML kit makes the pane render the markup built in setData instead of showing the
      // tags.
      ta.setEditorKit(new HTMLEditorKit());
      JScrollPane scp=new JScrollPane(ta);
      scp.setMinimumSize(new Dimension(300,100));
      scp.setPreferredSize(new Dimension(500,200));
      getContentPane().add(scp);
      setTitle("Calculation Results Details");
   }
   
   public void setData(Marquardt ml){
      StringBuffer sb=new StringBuffer();
      // Closes the bold value opened before it and breaks the line, so each label and value pair
      // ends up on its own row.
      String br="</strong><BR>";
      sb.append("<html>");
      sb.append("Number of Calculated Parameters: ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.numParam()));
      sb.append(br);
      sb.append("Number of Function Calls: ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.funcCalls()));
      sb.append(br);
      sb.append("Number of Iterations: ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.numIterations()));
      sb.append(br);
      sb.append("Value of Gradient(|grad|): ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.normGrad()));
      sb.append(br);
      sb.append("Value of Lambda: ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.lambda()));
      sb.append(br);
      sb.append("Value of Residual Sum Squared: ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.sumResidSq()));
      // The value in parentheses is the fit's standard residual sum; the chi squared line below
      // follows the same pattern.
      sb.append(" (");
      sb.append(String.valueOf(ml.getStandardSumResSq()));
      sb.append(" )");
      sb.append(br);
      sb.append("Value of Chi Squared: ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.chiSq()));
      sb.append(" (");
      sb.append(String.valueOf(ml.getStandardChiSq()));
      sb.append(" )");
      sb.append(br);
      sb.append("Value of Chi : ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.chi()));
      sb.append(br);
      sb.append("Number of Significant Digits : ");
      sb.append("<strong>");
      sb.append(String.valueOf(ml.getDisplaySignDigit()));
      sb.append(br);
      sb.append("Stop Condition : ");
      sb.append("<strong>");
      sb.append(ml.getConvergenceType());
      sb.append("</strong>");
      sb.append("<BR>");
      sb.append("<BR>");
      sb.append("<strong>");sb.append("Calculated parameters: ");sb.append("</strong>");
      sb.append("<BR>");
      sb.append("<font face=\"Arial\" size=\"2\">");
      sb.append("(parameters and CI are in the original unit that "+
      				"are used in calculation)");
      sb.append("</font>");
      sb.append("<BR>");
      Iterator it=ml.getParameters().iterator();
      while(it.hasNext()) {
        Parameter param=(Parameter)it.next();
        sb.append(param.getName());
        sb.append(":  ");
        sb.append("<strong>");
        // The value is rounded to the fit's display significant digits, cast to int, while the
        // confidence limit after it is printed unrounded.
        sb.append(param.getDisplayValue((int)ml.getDisplaySignDigit()));
        sb.append("  +/-  ");
        sb.append(String.valueOf(param.getConfLimit()));
        sb.append("</strong>");
        sb.append("<BR>");
      }
      
      sb.append("</html>");
      ta.setText(sb.toString());
      // Resizes the dialog to the scroll pane's preferred size once the text is in place.
      pack();
   }
   
   public void setVisible(boolean flag) {
      // Centers only when showing and only when UtilsLeo.visibleWindowAlt returns false.
      if (!UtilsLeo.visibleWindowAlt(flag, this)) {
         if(flag) 
            UtilsLeo.centerDialog(this);
      }
      super.setVisible(flag);
   }
   
    
}
