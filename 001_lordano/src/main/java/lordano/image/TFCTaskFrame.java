package lordano.image;

import ij.gui.ImageFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import lordano.utils.Handler;

public abstract class TFCTaskFrame extends ImageFrame {

	public static final String CONTRAST_ADJUSTER = "Contrast Adjuster";
	public static final String WINDOW_LEVEL = "Window Level";
	public static final String COLOR_BALANCE = "Color Balance";
	public static final String THRESHOLD_FRAME = "Threshold_frame";
	public static final String LINESCAN_FRAME = "linescan_frame";
	public static final String HISTOGRAM_FRAME = "histogram_frame";

	protected boolean threadDone;

	private WindowFocusListener m_focusListener;

	public TFCTaskFrame(String title) {
		super();

		setTitle(title);
		setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
		addWindowListener(new WindowAdapter() {
			private final TFCTaskFrame frame = TFCTaskFrame.this;

			// Hides the frame, refreshes the current image's LUT display, then disposes; with no
			// current image only the hide and dispose happen.
			public void windowClosing(WindowEvent e) {
				frame.setVisible(false);
				ImagePlusEigen p = ImageReviewCntl.instance().getCurrentImage();

				// data types 6 and 7 get no LUT refresh
				if (p != null && !(p.isDataType(ImagePlusEigen.LINESCAN_CALC_PLOT) || p.isDataType(ImagePlusEigen.NONE)))  {
					ImagePanel panel = p.getPanel();
					// Old and new values must differ, otherwise no property change listener is
					// notified.
					if (panel != null) panel.firePropertyChange("lut", false, true);
				}
				frame.dispose();
			}

			public void windowDeiconified(WindowEvent e) {
				TaskFramesRegistry.handleActivation(((TFCTaskFrame)e.getSource()).getFrameID());
			}
		});
		enableFocusListener();
	}

	/**
	 *  Disables the focus listener thus allowing the frames
	 *  to obtain focus as expected
	 */
	public void disableFocusListener() {
		removeWindowFocusListener(m_focusListener);
		m_focusListener = null;
	}

	/**
	 *  Enables the focus listener thus bringing this
	 *  TFCTaskFrame back to the front whenever it loses focus.
	 */
	public void enableFocusListener() {
		// An installed listener is kept, so repeated calls never register a second one.
		if (m_focusListener != null)
		{
			requestFocus();
			toFront();
		} else {
			m_focusListener = new WindowFocusListener() {
				private final TFCTaskFrame frame = TFCTaskFrame.this;

				// While installed, this frame pulls itself back in front whenever another window
				// takes focus.
				public void windowLostFocus(WindowEvent e) {
					frame.toFront();
				}

				public void windowGainedFocus(WindowEvent e) {
				}
			};
			addWindowFocusListener(m_focusListener);
			requestFocus();
		}
	}

	/**
	 *  Marks the thread associated with this frame as done
	 *  and wakes it if it is waiting on this frame.
	 */
	public void stopThread() {
		threadDone = true;
		// notify needs this frame's monitor; the flag is set first so a woken waiter sees the
		// thread as done.
		synchronized(this) {
			notify();
		}
	}

	public abstract void refresh(Object obj);

	public abstract String getFrameID();

	public boolean isAlive() {
		return !threadDone;
	}
}
