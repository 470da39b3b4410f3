package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import lordano.utils.UtilsLeo;

/**
 * Moves the trend plot out of the batch dialog into its own modal window. Each click builds a new
 * JDialog.
 */
class BatchRunDialog$2 implements ActionListener
{
	private final BatchRunDialog dialog;
	
	BatchRunDialog$2(BatchRunDialog batchrundialog)
	{
		super();
		dialog = batchrundialog;
	}

	public void actionPerformed(ActionEvent actionevent)
	{
		BatchRunDialog.setTrendDialog(dialog, new JDialog(UtilsLeo.getFrame(),"Batch Trend Plot",true));
		BatchRunDialog.getTrendDialog(dialog).getContentPane().setLayout(new BorderLayout());
		// A component has only one parent, so adding the plot here removes it from its plot
		// container.
		BatchRunDialog.getTrendDialog(dialog).getContentPane().add(BatchRunDialog.getTrendPlot(dialog));
		BatchRunDialog.getTrendDialog(dialog).addWindowListener(new WindowAdapter() {
						private final BatchRunDialog$2 outer;
						
						// puts the plot back into the batch dialog when the trend dialog closes
						public void windowClosing(WindowEvent e)
						{
							// Puts the plot back in column 2, row 0, one cell wide. setConstraints
							// copies the shared constraints object.
							BatchRunDialog.getConstraints(BatchRunDialog$2.getDialog(outer)).gridx = 2;
							BatchRunDialog.getConstraints(BatchRunDialog$2.getDialog(outer)).gridy = 0;
							BatchRunDialog.getConstraints(BatchRunDialog$2.getDialog(outer)).gridwidth = 1;
							BatchRunDialog.getGridBag(BatchRunDialog$2.getDialog(outer)).setConstraints(BatchRunDialog.getTrendPlot(BatchRunDialog$2.getDialog(outer)), BatchRunDialog.getConstraints(BatchRunDialog$2.getDialog(outer)));
							BatchRunDialog.getPlotContainer(BatchRunDialog$2.getDialog(outer)).add(BatchRunDialog.getTrendPlot(BatchRunDialog$2.getDialog(outer)));
							BatchRunDialog.getPlotContainer(BatchRunDialog$2.getDialog(outer)).validate();
							BatchRunDialog.getTrendDialog(BatchRunDialog$2.getDialog(outer)).setVisible(false);
							BatchRunDialog.getTrendDialog(BatchRunDialog$2.getDialog(outer)).dispose();
						}

					
					{						
						outer = BatchRunDialog$2.this;								
					}
		});
		BatchRunDialog.getTrendDialog(dialog).pack();
		UtilsLeo.sizeCenterDialog(BatchRunDialog.getTrendDialog(dialog),50,50);
		// Modal, so this call blocks until the trend window closes.
		BatchRunDialog.getTrendDialog(dialog).setVisible(true);
		

	}
	static BatchRunDialog getDialog(BatchRunDialog$2 batchrundialog$2)
	{
		return batchrundialog$2.dialog;
	}
}
