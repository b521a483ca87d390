/*
 * Runs the license step as a modal dialog. The supplied text area sits in a scroll pane above two
 * mutually exclusive radio buttons and the Next and Exit buttons. The whole panel goes in as the
 * single option of a JOptionPane whose content pane is moved into this dialog. Only Next with
 * "accept" selected disposes the dialog and lets the installer go on. Exit, Next without
 * acceptance, and closing the window all call installer.geddout(), which either ends the program
 * or returns and leaves this dialog open for another try.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class LicenseDialog extends JDialog implements ActionListener, WindowListener {
    JRadioButton acceptBox = new JRadioButton("I accept the agreement");
    JRadioButton declineBox = new JRadioButton("I do not accept the agreement");
    JButton nextButton = new JButton("Next");
    JButton exitButton = new JButton("Exit");
    private OptionsInstaller installer;

    public LicenseDialog(JTextArea licenseTextArea, OptionsInstaller installer) {
	super(new Frame(), true);
	JPanel licensePanel = new JPanel(new BorderLayout());
	licensePanel.add ("Center", new JScrollPane(licenseTextArea));
	this.installer = installer;
	// Grouping makes accept and decline exclusive; neither is selected at the start, so Next
	// pressed at once counts as not accepting.
	ButtonGroup licenseGroup = new ButtonGroup();
	licenseGroup.add (acceptBox);
	licenseGroup.add (declineBox);
	nextButton.addActionListener (this);
	exitButton.addActionListener (this);
	ButtonGroup nextExitGroup = new ButtonGroup();
	nextExitGroup.add (nextButton);
	nextExitGroup.add (exitButton);
	nextButton.setDefaultCapable(true);
	// Two rows, one cell each, stack the radio buttons vertically.
	JPanel tempLicensePanel = new JPanel (new GridLayout (2, 1));
	tempLicensePanel.add (acceptBox);
	tempLicensePanel.add (declineBox);
	JPanel tempLicensePanel2 = new JPanel();
	tempLicensePanel2.add (nextButton);
	tempLicensePanel2.add (exitButton);
	// This South entry is replaced when licensePanel2 is added under South below; BorderLayout
	// keeps only the last component per region.
	licensePanel.add ("South", tempLicensePanel2);
	// Enter triggers Next, which still checks acceptance.
	getRootPane().setDefaultButton (nextButton);
	JPanel licensePanel2 = new JPanel(new BorderLayout());
	licensePanel2.add ("Center", tempLicensePanel);
	// Adding the button panel here takes it out of licensePanel, because a Swing component can
	// have only one parent.
	licensePanel2.add ("South", tempLicensePanel2);
	licensePanel.add ("South", licensePanel2);
	setTitle ("Finlytic Options and Futures Demo: License Agreement");
	// Passing licensePanel as the pane's only option places the whole license area in the options
	// row under the message text.
	Object licenseOptionPanel[] = new Object[] {licensePanel};
	JOptionPane licenseOptionPanel2 = new JOptionPane(
	    "Please read the following license agreement.\n" +
	    "You must agree with the license agreement\n in order to proceed " +
	    "with the installation.",
	    JOptionPane.QUESTION_MESSAGE,
	    JOptionPane.DEFAULT_OPTION,
	    null,
	    licenseOptionPanel,
	    licenseOptionPanel[0]);
	// createDialog is used only to lay out the pane; its content pane is reused in this modal
	// dialog.
	getContentPane().add(licenseOptionPanel2.createDialog(new Frame(), "Finlytic Options and Futures Demo: License Agreement").getContentPane());
	pack();
	Dimension licenseScreen = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension licenseSize = getSize();
	// Centres the dialog: a 600x500 dialog on a 1280x1024 screen lands at (340, 262).
	setLocation ((licenseScreen.width - licenseSize.width) / 2,
	    (licenseScreen.height - licenseSize.height) / 2);
	// Closing must not dismiss the dialog directly, since a close is treated as an exit request
	// that the user may still cancel.
	setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
	addWindowListener (this);
	show();
    } // Constructor

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == exitButton) {
	    installer.geddout();
	} else if (e.getSource() == nextButton) {
	    // Both "decline" and no selection at all are sent to the exit confirmation rather than
	    // accepted.
	    if (!acceptBox.isSelected()) {
	    	installer.geddout();
	    } else {
		dispose();
	    }
	}
    } // actionPerformed
    
    public void windowClosed(WindowEvent e) { }
   
    public void windowClosing(WindowEvent e) {
	// If the user chooses Continue in the confirmation, geddout returns and the license dialog
	// stays open.
	installer.geddout();
    } // windowClosing

    public void windowOpened(WindowEvent e) { }
    public void windowActivated (WindowEvent e) { }
    public void windowDeactivated (WindowEvent e) { }
    public void windowIconified (WindowEvent e) { }
    public void windowDeiconified (WindowEvent e) { }
} // LicenseDialog
