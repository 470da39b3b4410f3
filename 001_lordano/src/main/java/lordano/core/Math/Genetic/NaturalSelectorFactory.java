/*
 * Builds a JGAP NaturalSelector from an integer choice. Cases 0 and 1, and any value outside 0 to
 * 3, construct a selector from the configuration alone. The tournament and threshold cases first
 * show modal Swing dialogs that repeat until the user enters valid settings, and pass those
 * settings to the selector. Any exception raised while asking or constructing is rethrown as a
 * LordaNoException.
 */
package lordano.core.Math.Genetic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.jgap.Configuration;
import org.jgap.NaturalSelector;
import org.jgap.impl.BestChromosomesSelector;
import org.jgap.impl.ThresholdSelector;
import org.jgap.impl.TournamentSelector;
import org.jgap.impl.WeightedRouletteSelector;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

public class NaturalSelectorFactory {
    /**
     * Position i names the selector that getNaturalSelector builds for case i, from Best Fit at 0
     * to Threshold at 3.
     */
    final static String[] selectorNames = new String[] {"Best Fit", "Weighted Roullette", "Tournament", "Threshold"};
    /**
     * A private constructor, so the class is used only through its static methods.
     */
    private NaturalSelectorFactory(){
        
    }
    
    
    /**
     * Asks for the threshold fraction and repeats until it is accepted. The dialog is always
     * prefilled with 0.1, because threshold only changes on the pass that ends the loop.
     */
    private static double askThreshold(){
        double threshold = 0.1;
        String[] tips = {
            "Threshold value defines a fraction of the population",
            "Tha is selected after each evolution",
            "Threshold value should be between 0 and 1.0",
            "E.g. 0.1 means that 10% of best solution is selected after each evolution"
        };
        boolean isInvalid = true;
        while (isInvalid){
            String newThresholdString = Handler.instance().popInputDialog(tips, String.valueOf(threshold));
            // A blank string fails here, and so does a number outside 0 to 1 as judged by
            // isValidDoubleString. Either way the dialog is shown again.
            if (StringUtils.isNotBlank(newThresholdString) &&
                    UtilsLeo.isValidDoubleString(newThresholdString, 0, 1)){
                isInvalid = false;
                threshold = UtilsLeo.stringToDouble(newThresholdString);
            }
        }
        return threshold;
    }

    /**
     * Returns {size, probability}. The size is held as a double so both values fit in one array,
     * and getNaturalSelector casts it back with (int). For example, the input "3" becomes 3.0,
     * then 3.
     */
    private static double[] askTournamentSettings(){
        double tsize = 2;
        double probability = 0.5;
        
        JPanel panel= new JPanel();
        panel.setBorder(Constants.getBorder(2, ""));
        GridBagLayout lay = new GridBagLayout();
        panel.setLayout(lay);
        // One constraints object is reused for all four components. GridBagLayout.setConstraints
        // stores a copy, so changing gridx and gridy afterwards does not move the components
        // already added.
        GridBagConstraints constr= new GridBagConstraints();
        constr.insets = new Insets(5, 5, 5, 5);
        constr.anchor = GridBagConstraints.EAST;
        constr.gridx=0;
        constr.gridy=0;
        JLabel jl = new JLabel("Tournament size: "); lay.setConstraints(jl, constr); panel.add(jl);
        String tip = "The tournament size - the number of filmstack realizations participating in each tournament";
        JTextField tsizeTextField = Handler.instance().createTextField(String.valueOf(tsize), 100, 25, new String[]{tip});
        constr.gridx=1;
        lay.setConstraints(tsizeTextField, constr); panel.add(tsizeTextField);

        constr.gridx=0;
        constr.gridy=1;
        jl = new JLabel("Probability: "); lay.setConstraints(jl, constr); panel.add(jl);
        tip = "The probability of selecting the fitest filmstack realization ";
        JTextField probTextField = Handler.instance().createTextField(String.valueOf(probability), 100, 25,
                new String[] {tip});
        constr.gridy=1;
        constr.gridx=1;
        lay.setConstraints(probTextField, constr); panel.add(probTextField);
        
        boolean isInValid = true;
        // The same panel is shown on every pass, so the text typed in the fields stays between
        // attempts. The loop ends only when both fields are valid.
        while (isInValid){
            JOptionPane.showMessageDialog(UtilsLeo.getJFrame(), panel, "Setting Tournament Selector properties",
                    JOptionPane.INFORMATION_MESSAGE);
            String newTsizeString = tsizeTextField.getText().trim();
            // The size must be an integer from 1 up. A valid field gets the special border with
            // true, and an invalid one gets it with false.
            if (StringUtils.isNotBlank(newTsizeString) && UtilsLeo.isValidIntegerString(newTsizeString, 1, Integer.MAX_VALUE)){
                isInValid = false;
                Handler.instance().setSpecialBorder(tsizeTextField, true);
                tsize = UtilsLeo.stringToDouble(newTsizeString);
            }
            else {
                Handler.instance().setSpecialBorder(tsizeTextField, false);
            }
            String probabilityString = probTextField.getText().trim();
            // The probability is checked only once the size has passed. While the size is invalid,
            // the probability field and its border are left as they are.
            if (!isInValid){
                if (StringUtils.isNotBlank(probabilityString) && UtilsLeo.isValidDoubleString(probabilityString, 0, 1)){
                    isInValid = false;
                    Handler.instance().setSpecialBorder(probTextField, true);
                    probability = UtilsLeo.stringToDouble(probabilityString);
                }
                else {
                    Handler.instance().setSpecialBorder(probTextField, false);
                    // Clears the acceptance that the valid size gave, so the dialog is shown
                    // again.
                    isInValid = true;
                }
            }
        }
        return new double[] {tsize, probability};
    }
    
    
    public static NaturalSelector getNaturalSelector(int selectorType,
            Configuration conf) throws LordaNoException{
        NaturalSelector naturalSelector = null;
        try {
            // Any selectorType other than 0 to 3 falls to the default branch, which is the same
            // best-chromosomes selector as case 0.
            switch (selectorType){
                case 0:
                    naturalSelector = new BestChromosomesSelector(conf);
                    break;
                case 1:
                    naturalSelector = new WeightedRouletteSelector(conf);
                    break;
                case 2:
                    double[] tournamentParameters = askTournamentSettings();
                    naturalSelector = new TournamentSelector(conf, (int) tournamentParameters[0], tournamentParameters[1]);
                    break;
                case 3:
                    double threshold = askThreshold();
                    naturalSelector = new ThresholdSelector(conf, threshold);
                    break;
                default:
                    naturalSelector = new BestChromosomesSelector(conf);
                    break;
            }
            return naturalSelector;
        }
        catch (Exception e) {
            throw new LordaNoException("Following problem creating natural selector",
                    e.getMessage(),
                    "Operation is aborted");
        }
    }

  
}
