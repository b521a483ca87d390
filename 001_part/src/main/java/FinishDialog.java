/*
 * Shows the installer's closing window: a message, two check boxes (view the README, start
 * browsing, the second checked at first) and a single Finish button, laid out by borrowing the
 * content pane of a JOptionPane. Finish hands both check box states to the installer through
 * setFinaleChoice and then disposes the dialog. Closing the window only disposes it, so the
 * installer keeps whatever flags it already held.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog: the constructor shows the window and returns when it is hidden, so the caller
 * resumes only after Finish or close.
 */
class FinishDialog extends JDialog implements ActionListener, WindowListener {
    JCheckBox readmeBox = new JCheckBox("View the README file");
    JCheckBox launchBox = new JCheckBox("Start browsing the package", true);
    JButton finishButton = new JButton("Finish");
    private OptionsInstaller installer;

    public FinishDialog(OptionsInstaller installer) {
	// A new, never shown Frame acts as owner; the true flag makes the dialog modal.
	super(new Frame(), true);
	setTitle ("Installation Complete: Final Notes");
	this.installer = installer;
	finishButton.addActionListener(this);
	finishButton.setDefaultCapable(true);
	// Pressing Enter activates Finish.
	getRootPane().setDefaultButton (finishButton);
	// The trailing lines of single spaces add blank rows below the text.
	String buffer = new String("Installation complete!\n\nBefore closing the installer you may want to take a look\nat the short introductory README file, by checking the box\nbelow.\n \n \n \n \n ");
	Box choicesBox = new Box(BoxLayout.Y_AXIS);
	choicesBox.add (readmeBox);
	choicesBox.add (launchBox);
	try {
	    JOptionPane finaleOptionPanel =
		new JOptionPane(new Object[] {buffer, choicesBox,
		    "\nPress Finish to end the installation process.\n\nThank you for downloading the Finlytic Options and\nFutures v3.0 J2SE Component Demo.\n "},
		    JOptionPane.QUESTION_MESSAGE,
		    JOptionPane.DEFAULT_OPTION,
		    new ImageIcon(OptionsInstaller.tempDirName + "/" + OptionsInstaller.finaleOutputName),
		    new Object[] {finishButton},
		    finishButton);
	    JPanel finaleOptionPanel2 = new JPanel(new BorderLayout());
	    // createDialog builds a throwaway dialog only to lay out the option pane; its content pane
	    // is moved into this dialog. Because finishButton is the pane's only option, the button
	    // shown is this class's own button with its listener attached.
	    getContentPane().add (finaleOptionPanel.createDialog(new Frame(), "Done").getContentPane());
	} catch (Exception e) {
	    // Any failure while building the pane ends the whole program.
	    System.exit(0);
	}
	pack();
	Dimension finaleScreen = getSize();
	Dimension finaleScreenBig = Toolkit.getDefaultToolkit().getScreenSize();
	// Centres the dialog: on a 1024x768 screen a 400x300 dialog is placed at (312, 234).
	setLocation ((finaleScreenBig.width - finaleScreen.width) / 2, (finaleScreenBig.height - finaleScreen.height) / 2);
	// Closing is routed to windowClosing rather than handled by Swing.
	setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
	addWindowListener(this);
	show();
	
    } // FinishDialog
    
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == finishButton) {
	    // The choices are stored before dispose so that they are ready when the installer's code
	    // after this dialog runs again.
	    installer.setFinaleChoice (readmeBox.isSelected(), launchBox.isSelected());
	    dispose();
	}
    } // actionPerformed
    
    public void windowClosed(WindowEvent e) { }
   
    public void windowClosing(WindowEvent e) {
	// The check boxes are not read here, so closing the window records no choice.
	dispose();
    } // windowClosing
    
    public void windowOpened(WindowEvent e) { }
    public void windowActivated (WindowEvent e) { }
    public void windowDeactivated (WindowEvent e) { }
    public void windowIconified (WindowEvent e) { }
    public void windowDeiconified (WindowEvent e) { }
} // FinishDialog
