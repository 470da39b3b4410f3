package ij.gui;

import javax.swing.JFrame;

/**
 * The program's own base of its image tool windows (contrast, threshold, histogram): a Swing
 * frame, so the tools live beside the program's Swing image panels.
 */
public class ImageFrame extends JFrame {

  private static final long serialVersionUID = 1L;
}
