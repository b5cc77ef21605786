/*
 * Gives each file shown in a chooser the icon and name that the chooser's FileSystemView reports,
 * falling back to the FileView defaults when no chooser was given.
 */
package pl.pelritec.procertum.filechooser;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

public class FileChooserFileView extends FileView {
	private JFileChooser chooser;

	public FileChooserFileView(JFileChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public String getTypeDescription(File f) {
		if (chooser == null) {
			return super.getTypeDescription(f);
		}

		// The type description shown is the system display name of the file.
		return chooser.getFileSystemView().getSystemDisplayName(f);
	}

	@Override
	public Icon getIcon(File f) {
		if (chooser == null) {
			return super.getIcon(f);
		}

		return chooser.getFileSystemView().getSystemIcon(f);
	}
}
