/*
 * Edits a workspace file path attribute shown in a read-only text field, changed only through two
 * links: slot 0 browses for a file and slot 1 clears the value. openDialog stores a
 * project-relative path when the chosen file lies in the model's project, and a full workspace
 * path starting with '/' otherwise. resolveFile turns a stored value back into a file by the same
 * rule, so the two must stay in step. refresh shows the attribute and sets a "File not found"
 * error when a non-empty value resolves to no valid file.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ResourceSelectionDialog;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A workspace file named by attribute attrName (a path relative to the model's project, or
 * absolute in the workspace when it starts with '/'), chosen with the browse link. A path that
 * names no valid file is shown as an error.
 */
public class FilePropertyItem extends AbstractMFPropertyItem {

	/** The attribute edited. */
	public final String attrName;

	public FilePropertyItem(String attrName, String labelText, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		// Read-only, so the value changes only through the browse and clear links.
		return propSection.getWidgetFactory().createText(parent, "", SWT.SINGLE | SWT.READ_ONLY);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index == 0) {
			final ImageHyperlink link = createBrowseHyperlink(parent, propSection);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// With no single selected model the browse link does nothing.
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					String newValue = openDialog(link.getShell(), model.valueOf("@" + attrName), model);
					// Null means the dialog was cancelled or no file was chosen, so nothing is
					// written.
					if (newValue != null) {
						propSection.valueChanged(attrName, newValue, "Change " + getLabelText());
					}
				}
			});
			return link;
		}
		if (index == 1) {
			ImageHyperlink link = createClearHyperlink(parent, propSection);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Writes the empty string, which refresh never flags as an error.
					propSection.valueChanged(attrName, "", "Clear " + getLabelText());
				}
			});
			return link;
		}
		// Slots other than 0 and 1 get no link.
		return null;
	}

	protected String getDialogTitle(IMFElement model) {
		return getLabelText() + " Selection";
	}

	protected String getDialogMessage(IMFElement model) {
		return "Choose a file:";
	}

	/**
	 * Called by refresh on the resolved file; a null or nonexistent file is invalid.
	 */
	protected boolean isValidFile(IFile file, IMFElement model) {
		return file != null && file.exists();
	}

	/** The file value names for model, or null. */
	protected IFile resolveFile(String value, IMFElement model) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		// For example, "/Q/b.txt" resolves against the workspace root, while "docs/a.txt" resolves
		// inside the project of the model's file.
		if (value.startsWith("/")) {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(value));
		}
		IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
		// A model whose root has no workspace file gives null, which refresh reports as not found.
		return modelFile == null ? null : modelFile.getProject().getFile(value);
	}

	/** Chooses a file of the model's project; the new value, or null when cancelled. */
	protected String openDialog(Shell shell, String oldValue, IMFElement model) {
		IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		ResourceSelectionDialog dialog = new ResourceSelectionDialog(shell,
				project != null ? project : ResourcesPlugin.getWorkspace().getRoot(), getDialogMessage(model));
		dialog.setTitle(getDialogTitle(model));
		// Returns null on cancel, on an empty result, or when the first selected resource is not a
		// file; only the first result is used.
		if (dialog.open() != Window.OK || dialog.getResult() == null || dialog.getResult().length == 0
				|| !(dialog.getResult()[0] instanceof IFile)) {
			return null;
		}
		IFile file = (IFile) dialog.getResult()[0];
		// For project P, the file P/docs/a.txt gives "docs/a.txt", and the file Q/b.txt gives
		// "/Q/b.txt".
		return project != null && file.getProject().equals(project) ? file.getProjectRelativePath().toString()
				: file.getFullPath().toString();
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		handlePreRefresh(models, model, commonParent, data);
		// With no single model the field is emptied.
		String value = model == null ? "" : model.valueOf("@" + attrName);
		((Text) ctrl).setText(value);
		// A null status clears any earlier error.
		setErrorStatus(value.isEmpty() || isValidFile(resolveFile(value, model), model) ? null : "File not found");
		handlePostRefresh(models, model, commonParent, data);
	}
}
