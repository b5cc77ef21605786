package pl.pelritec.swing;

import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * The file types of a chooser's type list. It starts with the filter accepting every file, so
 * the list always has an entry to select.
 */
@SuppressWarnings("serial")
public class FileFilterComboBoxModel extends DefaultComboBoxModel<FileFilter> {

	public FileFilterComboBoxModel() {
		addElement(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return true;
			}

			@Override
			public String getDescription() {
				return UIManager.getString("FileChooser.acceptAllFileFilterText");
			}

			@Override
			public String toString() {
				return getDescription();
			}
		});
	}
}
