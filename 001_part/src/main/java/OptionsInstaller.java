/*
 * Installs a demo package from a jar file. main extracts the background image, icon, license text
 * and final image into a Temp directory, all marked for deletion at exit. The constructor then
 * runs each step in turn over a full-screen background window: a welcome prompt, the license
 * dialog, a folder choice that loops until the package directory is copied, the finish dialog, and
 * then an optional README view and browser launch. The chosen destination and the readme and
 * launch flags (set from FinishDialog) are shared between steps, and every exit request passes
 * through geddout's confirmation. The constructor ends with System.exit.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * The Options and Futures v3.0 J2SE Component Demo
 * installer.
 */
public class OptionsInstaller extends Window {
    /**
     * This name and jarName are relative paths, so they resolve against the process's working
     * directory; the jar must be present there.
     */
    public static final String tempDirName = "Temp";
    public static final String jarName = "OptionsJ2SEDemo.jar";
    public static final String backgroundFileName = "Images/background.jpg";
    public static final String backgroundOutputName = "background.jpg";
    public static final String iconFileName = "Images/comp_j2se.gif";
    public static final String iconOutputName = "comp_j2se.gif";
    public static final String licenseOutputName = "LICENSE.TXT";
    public static final String finaleFileName = "Images/finale.jpg";
    public static final String finaleOutputName = "finale.jpg";
    /**
     * The trailing slash matters: this prefix selects jar entries and its length is cut off, so an
     * entry "OptionsDemo/a/b.txt" becomes "Options3.0-J2SE-Demo/a/b.txt" under the chosen folder.
     */
    public static final String packsDirName = "OptionsDemo/";
    public static final String destinationDirName = "Options3.0-J2SE-Demo/";

    private Image bgImage;
    private Image offscreen = null;
    private Graphics offscreenGraphics;
    private File destination;
    private boolean readme, launch;
    
    /**
     * Each browser list is tried in order, and the first command whose exec call does not throw is
     * used.
     */
    private final static String windowsBrowsers[] = {
	"start",
	"Iexplore.exe",
	"C:\\Program Files\\Internet Explorer\\Iexplore.exe",
	"netscape",
	"C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe",
	"opera"
    };
    private final static String ntBrowsers[] = {
	"Iexplore.exe",
	"C:\\Program Files\\Internet Explorer\\Iexplore.exe",
	"Netscape.exe",
	"C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe"
    };
    private final static String otherBrowsers[] = {
	"xdg-open",
	"Iexplore.exe",
	"C:\\Program Files\\Internet Explorer\\Iexplore.exe",
	"netscape",
	"C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe",
	"/usr/bin/mozilla",
	"/usr/lib/netscape/netscape-communicator"
    };

    public static void main(String argv[]) throws IOException {
	// create the temp directory
	File tempDir = new File(tempDirName);
	try {
	    tempDir.mkdirs();
	} catch (Exception e) { }
	// Registered first, so it is deleted last: deleteOnExit removes paths in reverse order of
	// registration, so the extracted files go before their directory, which must be empty to be
	// removed.
	tempDir.deleteOnExit();
	
	// extract the background image file for later use
	File bgOutput = new File(tempDirName, backgroundOutputName);
	// A failed extraction propagates out of main as an IOException before any window is shown.
	extractFromJar(jarName, backgroundFileName, bgOutput);
	bgOutput.deleteOnExit();
	
	// extract the icon image file for later use
	File iconOutput = new File(tempDirName, iconOutputName);
	extractFromJar(jarName, iconFileName, iconOutput);
	iconOutput.deleteOnExit();
	
	// extract the license agreement for later use
	File licenseOutput = new File(tempDirName, licenseOutputName);
	extractFromJar(jarName, packsDirName + licenseOutputName,
	    licenseOutput);
	licenseOutput.deleteOnExit();
	
	// extract the finale image for later use
	File finaleOutput = new File(tempDirName, finaleOutputName);
	extractFromJar(jarName, finaleFileName, finaleOutput);
	finaleOutput.deleteOnExit();
	
	// All interaction happens inside the constructor, which does not return normally.
	new OptionsInstaller();
    } // main
    
    public OptionsInstaller() {
	// A Window needs an owner Frame; an unshown one is supplied.
	super(new Frame());
	try {
	    // Chooses the third installed look and feel; if fewer exist, the index error is caught and
	    // the default stays.
	    UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[2].getClassName());
	} catch (Exception e) { }
	// abort if the background image file can't be found for some reason
	try {
	    bgImage =  new ImageIcon(tempDirName + "/" + backgroundOutputName).getImage();
	} catch (Exception e) {
	    System.exit(0);
	}
	// The window covers the whole screen as a backdrop for the dialogs.
	setSize(Toolkit.getDefaultToolkit().getScreenSize());
	setLocation(0, 0);
	this.show();
	try {
	    String options[] = new String[] {
		"   OK   ",
		"Exit"
	    };
	    // Starting at 1 makes the prompt appear at least once.
	    int choice = 1;
	    // YES_OPTION is 0, the index of "OK", so only OK leaves this loop; if geddout returns
	    // because the user chose Continue, the prompt is shown again.
	    while (choice != JOptionPane.YES_OPTION) {
		choice = JOptionPane.showOptionDialog(
		    this,
		    "This will install the Demo version of the Finlytic\n" +
		    "Options and Futures v3.0 J2SE(TM) Component\n" +
		    "onto your system.\n\n" +
		    "Press OK to continue or Exit to abort.",
		    "Finlytic Options and Futures Demo Installation",
		    JOptionPane.DEFAULT_OPTION,
		    JOptionPane.INFORMATION_MESSAGE,
		    new ImageIcon(tempDirName + "/" +
			iconOutputName),
		    options,
		    options[0]);
		// CLOSED_OPTION (-1) means the prompt window was closed; index 1 is "Exit".
		if (choice == JOptionPane.CLOSED_OPTION || choice == 1)
		    geddout();
	    }
	} catch (Exception e) {
	    System.exit(0);
	}
	try {
	    // abort if the license agreement can't be found for some reason
	    BufferedReader licenseReader =
		new BufferedReader(
		    new InputStreamReader(
			new FileInputStream(
			    new File(tempDirName, licenseOutputName))));
	    // Rows scale with screen height: a 768-pixel-high screen gives 768 / 32 = 24 rows of 47
	    // columns.
	    JTextArea licenseTextArea =
		new JTextArea(
		    Toolkit.getDefaultToolkit().getScreenSize().height / 32,
		    47);
	    licenseTextArea.setFont(new Font("Monospaced",
		Font.PLAIN, 12));
	    String input;
	    while ((input = licenseReader.readLine()) != null)
		licenseTextArea.append(input + "\n");
	    licenseReader.close();
	    // Disabled so the license text cannot be edited.
	    licenseTextArea.setEnabled(false);
            // Blocks until the license is accepted; the other outcomes either end the program or
            // keep the dialog open.
            new LicenseDialog(licenseTextArea, this);
	} catch (Exception e) {
	    System.exit(0);
	}
	
	// The last character is dropped for display, so "Options3.0-J2SE-Demo/" is shown as
	// "Options3.0-J2SE-Demo".
	String destinationDirName2 = destinationDirName;
	if (destinationDirName.indexOf('/') >= 0)
	    destinationDirName2 = destinationDirName.substring(0, destinationDirName.length() - 1);
	String options[] = new String[] {"Next", "Exit"};
	FolderBrowser fileBrowser = new FolderBrowser();
	fileBrowser.setVisibleRowCount(15);
	fileBrowser.browseFile(new File(""));
	// A 100-pixel horizontal gap separates the regions of the folder panel.
	JPanel folderBrowserPanel = new JPanel(new BorderLayout(100, 0));
	folderBrowserPanel.add("North",
	    createTextJPanel(
	    "Please select a destination directory for the installation\n" +
	    "files. All installation files will be placed within a directory\n" +
	    "named `" + destinationDirName2 + "' under the destination\n" +
	    "directory. If this directory does not exist it will be created\n" +
	    "for you.\n \n" +
	    "Press Next when done, or Exit to abort installation.\n "));
	folderBrowserPanel.add("Center", fileBrowser.getJScrollPane());
	folderBrowserPanel.add("South", fileBrowser.getJTextFieldPanel());
	// Repeats the folder choice until extraction succeeds; continue returns here, and only the
	// break after extraction leaves.
	while (true) {
	    int choice = 1;
	    choice = JOptionPane.showOptionDialog(
		this,
		folderBrowserPanel,
		"Select Installation Directory",
		JOptionPane.DEFAULT_OPTION,
		JOptionPane.QUESTION_MESSAGE,
		null,
		options,
		options[0]);
	    if (choice == JOptionPane.CLOSED_OPTION || choice == 1)
		geddout();
	    else {
		destination = fileBrowser.getSelectedFolder();
		// With no folder selected, the message is shown and the loop offers the chooser again.
		if (destination == null) {
		    JOptionPane.showMessageDialog(
			this,
		    "Please select a destination directory for the " +
		    "installation\n" +
		    "of this J2SE component.",
			"Unspecified Destination Directory",
			JOptionPane.INFORMATION_MESSAGE);
		} else {
		    // An existing target that is a plain file blocks installation; an existing directory
		    // needs confirmation. A path that exists but is neither silently returns to the
		    // chooser.
		    if (new File(destination, destinationDirName).exists()) {
			if (!new File(destination, destinationDirName).isDirectory()) {
			    if (new File(destination, destinationDirName).isFile()) {
				JOptionPane.showMessageDialog(
				    this,
"The destination path you chose contains a file with the same\n" +
"name as the destination directory for this J2SE Component. You\n" +
"should either move the file from its current location or choose\n" +
"another destination directory.\n ",
				    "Filename Conflict: " + destinationDirName2,
				    JOptionPane.INFORMATION_MESSAGE);
			    }
			    continue;
			} else {
			    // Starting at NO_OPTION makes the confirmation appear at least once.
			    choice = JOptionPane.NO_OPTION;
			    // Yes proceeds; No returns to the chooser; Cancel asks through geddout and, on
			    // Continue, repeats the question. Closing the confirmation gives CLOSED_OPTION,
			    // which also repeats it.
			    while (choice != JOptionPane.YES_OPTION) {
				choice = JOptionPane.showConfirmDialog(
				    this,
"The destination path you have just chosen already contains\n" +
"a directory called `" + destinationDirName2 + "'. Are you sure\n" +
"you wish to install this J2SE Component in this directory?\n ",
				    "Destination Directory Already Exists",
				    JOptionPane.YES_NO_CANCEL_OPTION,
				    JOptionPane.QUESTION_MESSAGE);
				if (choice == JOptionPane.NO_OPTION) {
				    break;
				}
				if (choice == JOptionPane.CANCEL_OPTION) {
				    geddout();
				}
			    }
			    // The break above leaves only the inner loop, so No must be checked again here to
			    // restart the folder choice.
			    if (choice == JOptionPane.NO_OPTION) {
				 continue;
			    }
			}
		    }
		    // A failed extraction is shown and the folder chooser comes back.
		    try {
			// Copies every entry under packsDirName into the target directory, overwriting files
			// that already exist there.
			extractDirFromJar(jarName, packsDirName,
			    destinationDirName, destination);
		    } catch (Exception e) {
			JOptionPane.showMessageDialog(
			    this,
			    "The installation files could not be written:\n" + e + "\n ",
			    "Installation Failed",
			    JOptionPane.ERROR_MESSAGE);
			continue;
		    }
		    break;
		}
	    }
	} // while (true)
	// Blocks until Finish is pressed or the dialog is closed; on close, readme and launch keep
	// their default false.
	new FinishDialog(this);
	if (readme) {
	    try {
		// A missing or unreadable README.TXT is ignored by the empty catch and nothing is shown.
		File readmeFile = new File(new File(destination, destinationDirName), "README.TXT");
		BufferedReader readmeReader =
		new BufferedReader(
		    new InputStreamReader(
			new FileInputStream(
			readmeFile)));
		JTextArea readmeTextArea =
		new JTextArea(25, 81);
		readmeTextArea.setFont(new Font("Monospaced",
		    Font.PLAIN, 12));
		String input;
		while ((input = readmeReader.readLine()) != null)
		    readmeTextArea.append(input + "\n");
		readmeReader.close();
		readmeTextArea.setEnabled(false);
		JOptionPane.showMessageDialog(
		    this,
		    new JScrollPane(readmeTextArea),
		    "README: Finlytic Options and Futures Demo",
		    JOptionPane.INFORMATION_MESSAGE);
	    } catch (Exception e) { }
	}
	if (launch) {
	    try {
		// toURL turns the installed Index.html path into a file: URL for the browser command line.
		String url = new File(new File(destination, destinationDirName), "Index.html").toURL().toString();
		// An os.name containing "Windows 9" picks the first list, any other name containing
		// "Windows" picks the second, and every other system uses the third.
		if (System.getProperty("os.name").indexOf("Windows 9") >= 0) {
		    // assume that we're running under Windows
		    for (int i = 0; i < windowsBrowsers.length; i++) {
			try {
			    // exec throws when the command cannot be started, so the loop moves to the next
			    // entry; a command that starts ends the search even if it later fails.
			    Runtime.getRuntime().exec(new String[] {windowsBrowsers[i], url});
			    break;
			} catch (Exception e) {
			    // do nothing -- continue trying other ways
			}
		    }
		} else if (System.getProperty("os.name").indexOf("Windows") >= 0) {
		    // assume that we're running under Windows
		    for (int i = 0; i < ntBrowsers.length; i++) {
			try {
			    Runtime.getRuntime().exec(new String[] {ntBrowsers[i], url});
			    break;
			} catch (Exception e) {
			    // do nothing -- continue trying other ways
			}
		    }
		} else {
		    for (int i = 0; i < otherBrowsers.length; i++) {
			try {
			    Runtime.getRuntime().exec(new String[] {otherBrowsers[i], url});
			    break;
			} catch (Exception e) {
			    // do nothing -- continue trying other ways
			}
		    }
		}
	    } catch (Exception e) { }
	}
	// Exiting runs the deleteOnExit cleanup of the Temp directory.
	System.exit(0);
    } // Constructor
    
    
    /**
     * Called by FinishDialog before it disposes, so the flags are set when the constructor
     * continues.
     */
    public void setFinaleChoice (boolean readme, boolean launch) {
	this.readme = readme;
	this.launch = launch;
    } // setFinaleChoice
    
    /**
     * Builds a vertical stack of labels, one per text line, coloured like option pane messages.
     */
    public static JPanel createTextJPanel(Object text) {
	JPanel pane = new JPanel();
	pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
	
	StringTokenizer tokenizer =
	    new StringTokenizer(text.toString(), "\r\n");
	JLabel[] labels = new JLabel[tokenizer.countTokens()];
	for (int c = 0; c < labels.length; c++) {
	    labels[c] = new JLabel((String)tokenizer.nextElement());
	    labels[c].setForeground(UIManager.getColor(
		"OptionPane.messageForeground"));
	    pane.add(labels[c]);
	}
	return pane;
    } // createTextJPanel

    /**
     * Walks every jar entry, maps names under sourceDirectory to targetDirectory under
     * destination, creates directory entries, and extracts file entries through extractFromJar,
     * which opens the jar again for each file.
     */
    public static void extractDirFromJar(String jarName,
	String sourceDirectory,
	String targetDirectory, File destination) throws IOException {
	    JarFile jarFile = new JarFile(jarName);
	    Enumeration jarEntries = jarFile.entries();
	    while (jarEntries.hasMoreElements()) {
		ZipEntry ze = (ZipEntry) jarEntries.nextElement();
		// The directory entry equal to sourceDirectory maps to targetDirectory itself, which
		// creates the top installation folder.
		if (ze.getName().startsWith(sourceDirectory)) {
		    String zeName = ze.getName();
		    zeName = (targetDirectory + zeName.substring(
			sourceDirectory.length()));
		    File zeFile = new File(destination, zeName);
		    if (ze.isDirectory()) {
			try {
			    zeFile.mkdirs();
			} catch (Exception e) { }
		    } else {
			extractFromJar(jarName, ze.getName(), zeFile);
		    }
		} // if
	    } // while
	    jarFile.close();
    } // extractDirFromJar

    public void setDestination(File destination) {
	this.destination = destination;
    } // setDestination
    
    /**
     * Depends on destination, which is set by the folder step or setDestination; before that it
     * resolves against a null parent.
     */
    public File getDeploymentDir() {
	return (new File(new File(destination, destinationDirName), "Deployment"));
    } // getDeploymentDir

    /**
     * Repainting without first clearing avoids flicker over the full-screen background.
     */
    public void update(Graphics g) {
	paint(g);
    } // update
    
    public void paint(Graphics g) {
	// The scaled background is drawn into an offscreen image only once, at the window size at that
	// moment; later paints copy that image.
	if (offscreen == null) {
            offscreen = createImage(getSize().width, getSize().height);
	    offscreenGraphics = offscreen.getGraphics();
	    offscreenGraphics.drawImage(bgImage, 0, 0,
		getSize().width, getSize().height, this);
	}
        g.drawImage(offscreen, 0, 0, this);
    } // paint

    /**
     * Any failure, including a missing entry, is thrown to the caller.
     */
    public static void extractFromJar(String jarName,
	String sourceName, File targetFile) throws IOException {
	    JarFile jarFile = new JarFile(jarName);
	    try {
		InputStream in = jarFile.getInputStream(jarFile.getEntry(sourceName));
		FileOutputStream out = new FileOutputStream(targetFile);
		try {
		    byte[] buf = new byte[4096];
		    int n;
		    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		} finally {
		    out.close();
		}
	    } finally {
		jarFile.close();
	    }
    } // extractFromJar

    /**
     * Asks the user to confirm leaving; "Continue" is the default button.
     */
    public void geddout() {
	String options[] = new String[] {"Exit", "Continue"};
	int choice = JOptionPane.showOptionDialog(
	    this,
"Do you really want to exit?\n\n" + 
"If you wish to abort the installation, press\n" + 
"again the Exit button. To resume the installation\n" + 
"process, please click the Continue button.\n ",
	    "Exit Installation",
	    JOptionPane.DEFAULT_OPTION,
	    JOptionPane.WARNING_MESSAGE,
	    null,
	    options,
	    options[1]);
	// Only "Exit" (index 0) ends the program; Continue or closing the prompt returns, so each
	// caller repeats its own step.
	if (choice == 0) System.exit(0);
    } // geddout
} // OptionsInstaller
