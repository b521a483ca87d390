import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the folders of one directory: a click chooses a folder, a double click opens it, and
 * ".." stands for the parent. No folder is chosen until the user clicks one.
 */
class FolderBrowser extends MouseAdapter implements ListSelectionListener {
    DefaultListModel<String> folderModel = new DefaultListModel<String>();
    JList<String> folderList = new JList<String>(folderModel);
    JTextField folderField = new JTextField(30);
    private File directory;
    private File selectedFolder = null;

    public FolderBrowser() {
	folderList.addListSelectionListener(this);
	folderList.addMouseListener(this);
	folderField.setEditable(false);
    } // Constructor

    public void setVisibleRowCount(int rows) {
	folderList.setVisibleRowCount(rows);
    } // setVisibleRowCount

    /**
     * Lists the folders in the given directory, made absolute first, so new File("") lists the
     * working directory. The chosen folder stays as it was.
     */
    public void browseFile(File file) {
	directory = file.getAbsoluteFile();
	folderModel.clear();
	if (directory.getParentFile() != null)
	    folderModel.addElement("..");
	File files[] = directory.listFiles();
	if (files == null)
	    return;
	Arrays.sort(files);
	for (int i = 0; i < files.length; i++)
	    if (files[i].isDirectory() && !files[i].isHidden())
		folderModel.addElement(files[i].getName());
    } // browseFile

    public JScrollPane getJScrollPane() {
	return new JScrollPane(folderList);
    } // getJScrollPane

    public JPanel getJTextFieldPanel() {
	JPanel pane = new JPanel(new BorderLayout());
	pane.add("West", new JLabel("Destination directory: "));
	pane.add("Center", folderField);
	return pane;
    } // getJTextFieldPanel

    /**
     * Returns null while no folder is chosen.
     */
    public File getSelectedFolder() {
	return selectedFolder;
    } // getSelectedFolder

    public void valueChanged(ListSelectionEvent e) {
	String name = folderList.getSelectedValue();
	// Listing another directory clears the selection; the chosen folder stays.
	if (name == null)
	    return;
	if (name.equals(".."))
	    selectedFolder = directory.getParentFile();
	else
	    selectedFolder = new File(directory, name);
	folderField.setText(selectedFolder.getPath());
    } // valueChanged

    public void mouseClicked(MouseEvent e) {
	if (e.getClickCount() == 2 && selectedFolder != null)
	    browseFile(selectedFolder);
    } // mouseClicked
} // FolderBrowser
