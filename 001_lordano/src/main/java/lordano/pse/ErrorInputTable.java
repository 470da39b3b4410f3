/*
 * Edits the per-point errors and weights of one measured quantity through an ErrorInputTableModel
 * shown in a table. The caller sets the model and the Repeatability, shows the dialog and
 * afterwards checks getPeer to learn whether the user confirmed. All four buttons share one
 * listener, which first commits any cell still being edited and then dispatches on the button
 * text.
 */
package lordano.pse;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Dialog for the errors of one measured quantity over the spectral points. OK hides the dialog
 * and keeps it, Cancel disposes it; getPeer tells them apart. Value Dependence opens the
 * RepeatabilityDialog for the value-dependent ranges, after which the errors are coefficients.
 */
public class ErrorInputTable extends JDialog
{
    private JTable m_table = new JTable();
    private ErrorInputTableModel m_model;
    /**
     * Handed to the RepeatabilityDialog; it must be set before Value Dependence is pressed, since
     * its ranges decide the table mode afterwards.
     */
    private Repeatability m_repeatability;
    private JLabel m_typeLabel = new JLabel();
    private JTextField m_all = new JTextField(8);

    public ErrorInputTable(Frame owner, boolean modal) {
        super(owner, "Measurement Errors", modal);
        JButton apply = new JButton("Set All Errors");
        JButton value = new JButton("Value Dependence...");
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ActionListener action = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String cmd = e.getActionCommand();
                // Committing the open editor first puts a half-typed value into the model, so OK
                // keeps it and Set All or Value Dependence do not work on stale values.
                if (m_table.isEditing())
                    m_table.getCellEditor().stopCellEditing();
                // Commands are the button texts, so any command other than the first three comes
                // from the Value Dependence button.
                if (cmd.equals("OK"))
                    setVisible(false);
                else if (cmd.equals("Cancel"))
                    dispose();
                else if (cmd.equals("Set All Errors"))
                    setAllErrors();
                else
                    editValueDependence();
            }
        };
        apply.addActionListener(action);
        value.addActionListener(action);
        ok.addActionListener(action);
        cancel.addActionListener(action);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(m_typeLabel);
        top.add(m_all);
        top.add(apply);
        top.add(value);
        JPanel bottom = new JPanel(new FlowLayout());
        bottom.add(ok);
        bottom.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(m_table), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setType(0);
        pack();
    }

    public void setModel(ErrorInputTableModel model) {
        m_model = model;
        m_table.setModel(model);
    }

    public void setRepeatability(Repeatability repeatability) {
        m_repeatability = repeatability;
    }

    /** 0 errors in the units of the quantity, 1 coefficients of the value-dependent repeatability */
    public void setType(int type) {
        m_typeLabel.setText(type == 1 ? "Coefficients:" : "Errors:");
    }

    /** this dialog after OK, null after Cancel or closing */
    public Object getPeer() {
        // setVisible(false) leaves the dialog displayable while dispose releases it, which is what
        // tells OK from Cancel or closing here.
        return isDisplayable() ? this : null;
    }

    private void setAllErrors() {
        try {
            // Column 2 is the error column, so weights stay as they are; an unparsable entry shows
            // a message and leaves the table unchanged.
            m_model.setAll(2, UtilsLeo.stringToDouble(m_all.getText()));
        } catch (NumberFormatException ex) {
            Handler.instance().popMessage(new String[] {"The value is not a number"}, "Incorrect input",
                    "error");
        }
    }

    private void editValueDependence() {
        // Stores the table's current errors and weights into the model's repeatability before the
        // range dialog opens; the returned object is not used here.
        m_model.getRepeatability();
        RepeatabilityDialog dialog = new RepeatabilityDialog(UtilsLeo.getFrame(), true);
        dialog.setRepeatability(m_repeatability);
        dialog.initChart();
        UtilsLeo.centerDialog(dialog);
        dialog.setVisible(true);
        // The dialog is modal, so this runs after it closes; any remaining range switches the
        // table to coefficient mode, and none switches it back to plain errors.
        boolean ranges = !m_repeatability.getRangesArray().isEmpty();
        m_model.setCoefficient(ranges);
        setType(ranges ? 1 : 0);
    }
}
