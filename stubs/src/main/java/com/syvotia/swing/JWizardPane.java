// Stand-in for the Syvotia JWizardPane Swing component (not served by any registry): a wizard of
// pages shown one at a time (card layout) under a banner with the page's header and description.
// Control buttons: 0 Back, 1 Next, 2 Cancel, 3 Finish, 4 Help (no help is attached, so it stays
// disabled). Each step asks the wizard listeners first (any may veto it with ActionVetoException),
// then tells them after; Next on the last page finishes. Finish and Cancel hide the wizard's window.
// Change listeners hear every change of the selected page or of the page list.
package com.syvotia.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.syvotia.swing.event.WizardEvent;
import com.syvotia.swing.event.WizardListener;

public class JWizardPane extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final int BACK = 0;
    private static final int NEXT = 1;
    private static final int CANCEL = 2;
    private static final int FINISH = 3;
    private static final int HELP = 4;

    private final List<Component> pages = new ArrayList<Component>();
    private final List<String> cardNames = new ArrayList<String>();
    private final List<String> headers = new ArrayList<String>();
    private final List<String> descriptions = new ArrayList<String>();
    private final List<WizardListener> wizardListeners = new ArrayList<WizardListener>();
    private final CardLayout cards = new CardLayout();
    private final JPanel pagePanel = new JPanel(cards);
    private final JButton[] buttons = new JButton[5];
    private final JLabel headerLabel = new JLabel();
    private final JLabel descriptionLabel = new JLabel();
    private final JLabel logoLabel = new JLabel();
    private final JLabel sideLabel = new JLabel();
    private final JLabel logoTextLabel = new JLabel();
    private Image bannerImage;
    private Window window;
    private int selectedIndex = -1;
    private int cardCount;

    public JWizardPane() {
        super(new BorderLayout());
        JPanel banner = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (bannerImage != null) {
                    g.drawImage(bannerImage, 0, 0, getWidth(), getHeight(), this);
                }
            }
        };
        banner.setBackground(Color.white);
        banner.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
        JPanel texts = new JPanel(new GridLayout(2, 1));
        texts.setOpaque(false);
        texts.add(headerLabel);
        texts.add(descriptionLabel);
        banner.add(texts, BorderLayout.CENTER);
        banner.add(logoLabel, BorderLayout.EAST);

        String[] buttonTexts = {"< Back", "Next >", "Cancel", "Finish", "Help"};
        int[] mnemonics = {'B', 'N', 'C', 'F', 'H'};
        int[] order = {BACK, NEXT, FINISH, CANCEL, HELP};
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new JButton(buttonTexts[i]);
            buttons[i].setMnemonic(mnemonics[i]);
        }
        for (int i : order) {
            buttonPanel.add(buttons[i]);
        }
        buttons[HELP].setEnabled(false);
        buttons[BACK].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                back();
            }
        });
        buttons[NEXT].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next();
            }
        });
        buttons[FINISH].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish();
            }
        });
        buttons[CANCEL].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        JPanel bottom = new JPanel(new BorderLayout());
        logoTextLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        bottom.add(logoTextLabel, BorderLayout.WEST);
        bottom.add(buttonPanel, BorderLayout.EAST);

        add(banner, BorderLayout.NORTH);
        add(sideLabel, BorderLayout.WEST);
        add(pagePanel, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        updateControls();
    }

    public void setSideImageIcon(Icon icon) {
        sideLabel.setIcon(icon);
    }

    public void setBannerImage(Image image) {
        bannerImage = image;
        repaint();
    }

    public void setLogoIcon(Icon icon) {
        logoLabel.setIcon(icon);
    }

    public void setLogoText(String text) {
        logoTextLabel.setText(text);
    }

    public JButton getControlButton(int index) {
        return buttons[index];
    }

    /** The window that Finish and Cancel hide. */
    public void setWindow(Window window) {
        this.window = window;
    }

    public void addPage(Component page) {
        addPage(null, null, page);
    }

    public void addPage(String header, String description, Component page) {
        String name = "page" + (cardCount++);
        pages.add(page);
        cardNames.add(name);
        headers.add(header);
        descriptions.add(description);
        pagePanel.add(page, name);
        if (selectedIndex < 0) {
            setSelectedIndex(0);
        } else {
            updateControls();
            fireStateChanged();
        }
    }

    public void removePageAt(int index) {
        pagePanel.remove(pages.remove(index));
        cardNames.remove(index);
        headers.remove(index);
        descriptions.remove(index);
        if (selectedIndex >= pages.size()) {
            selectedIndex = pages.size() - 1;
        }
        if (selectedIndex >= 0) {
            cards.show(pagePanel, cardNames.get(selectedIndex));
        }
        updateControls();
        fireStateChanged();
    }

    public int getPageCount() {
        return pages.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        if (index < 0 || index >= pages.size()) {
            throw new IndexOutOfBoundsException("No wizard page " + index);
        }
        selectedIndex = index;
        cards.show(pagePanel, cardNames.get(index));
        updateControls();
        fireStateChanged();
    }

    public Component getSelectedComponent() {
        return selectedIndex < 0 ? null : pages.get(selectedIndex);
    }

    public String getHeaderAt(int index) {
        return headers.get(index);
    }

    public String getDescriptionAt(int index) {
        return descriptions.get(index);
    }

    public void setDescriptionAt(int index, String description) {
        descriptions.set(index, description);
        updateControls();
    }

    public void addWizardListener(WizardListener listener) {
        wizardListeners.add(listener);
    }

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public ChangeListener[] getChangeListeners() {
        return listenerList.getListeners(ChangeListener.class);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : getChangeListeners()) {
            l.stateChanged(e);
        }
    }

    private void back() {
        if (selectedIndex <= 0 || vetoed(BACK)) {
            return;
        }
        setSelectedIndex(selectedIndex - 1);
        after(BACK);
    }

    private void next() {
        if (selectedIndex < 0 || vetoed(NEXT)) {
            return;
        }
        if (selectedIndex == pages.size() - 1) {
            finish();
            return;
        }
        setSelectedIndex(selectedIndex + 1);
        after(NEXT);
    }

    private void finish() {
        if (vetoed(FINISH)) {
            return;
        }
        closeWindow();
        after(FINISH);
    }

    public void cancel() {
        if (vetoed(CANCEL)) {
            return;
        }
        closeWindow();
        after(CANCEL);
    }

    private void closeWindow() {
        if (window != null) {
            window.setVisible(false);
        }
    }

    private boolean vetoed(int step) {
        WizardEvent e = new WizardEvent(this);
        try {
            for (WizardListener l : wizardListeners.toArray(new WizardListener[0])) {
                switch (step) {
                case BACK: l.beforeBack(e); break;
                case NEXT: l.beforeNext(e); break;
                case FINISH: l.beforeFinish(e); break;
                default: l.beforeCancel(e);
                }
            }
        } catch (ActionVetoException veto) {
            return true;
        }
        return false;
    }

    private void after(int step) {
        WizardEvent e = new WizardEvent(this);
        for (WizardListener l : wizardListeners.toArray(new WizardListener[0])) {
            switch (step) {
            case BACK: l.afterBack(e); break;
            case NEXT: l.afterNext(e); break;
            case FINISH: l.afterFinish(e); break;
            default: l.afterCancel(e);
            }
        }
    }

    private void updateControls() {
        boolean any = selectedIndex >= 0;
        headerLabel.setText(any ? headers.get(selectedIndex) : null);
        descriptionLabel.setText(any ? descriptions.get(selectedIndex) : null);
        buttons[BACK].setEnabled(selectedIndex > 0);
        buttons[NEXT].setEnabled(any);
        buttons[FINISH].setEnabled(any);
    }
}
