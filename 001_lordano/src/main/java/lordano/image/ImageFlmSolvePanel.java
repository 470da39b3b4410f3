/*
 * Supplies the wavelength list for a solve panel from the image review controller, but only when a
 * calculation is selected and linked to a measurement; otherwise it warns the user and returns
 * null.
 */
package lordano.image;

import java.util.List;

import lordano.ui.dialog.SolvePanel;
import lordano.utils.Handler;

public class  ImageFlmSolvePanel 
	extends SolvePanel 
{
	    
    protected List getAllWavelengths() {
	// retrieve the current set data
	String currentMeasure = ImageReviewCntl.instance().getSelectedCalculation();
	if (currentMeasure == null 
	    || ImageReviewCntl.instance().getLinkedMeasurement(currentMeasure) == null) {
		String message[] = {"NO Calculation set is available", 
		    "Please select a Calculation set and try again"};
		Handler.instance().popMessage(message, "NO measured data", "warning");
		return null;
	}
	return ImageReviewCntl.instance().getAllWavelengths();
    }
}
