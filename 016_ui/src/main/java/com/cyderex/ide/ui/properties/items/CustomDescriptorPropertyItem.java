/*
 * Adds a "Show/Edit" link to the boolean customDescriptor property that is enabled only while the
 * property's three-state control is checked. The link looks for the element's descriptor file
 * under WebContent in the project. When only the generated file under the project's resolved
 * output path exists, it first asks to copy that file into WebContent, then opens the local copy
 * in an editor.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class CustomDescriptorPropertyItem extends NewBooleanPropertyItem {
	/**
	 * Created for hyperlink index 0 and null until then, which updateEditLinkStatus checks.
	 */
	protected ImageHyperlink editLink;

	public CustomDescriptorPropertyItem(int externalEditorsCount) {
		super("customDescriptor", "Custom Descriptor", externalEditorsCount);
	}
	
	@Override protected void applyChanges(boolean newValue, MFPropertySection propSection) {
		super.applyChanges(newValue, propSection);
		// Re-evaluates the link after each change so it follows the new checkbox state.
		updateEditLinkStatus();
	}
	
	@Override protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		updateEditLinkStatus();
	}

	private void updateEditLinkStatus() {
		if (editLink != null) {
			// Enabled only in the CHECKED state; the other states disable the link.
			editLink
					.setEnabled(TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED == ((TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink) (Object) ctrl)
							.getState());
		}
	}

	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		if (index == 0) {
			editLink = createImageHyperlink(parent, propSection, "Show/Edit", MFImages.EDIT.get(), MFImages.EDIT
					.getDisabled());
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model != null) {
						performEditLink(model);
					}
				}
			});
			return editLink;
		}
		return null;
	}

	private void performEditLink(IMFElement elem) {
		IFile file = MFPlugin.getDefault().getFile(elem.getRootElement());
		IProject project = file.getProject();
		// Tries two ids in turn: @id with every '#' removed, then the final id; each may open its
		// own descriptor.
		for (String id : new String[] {
			StringUtils.remove(elem.valueOf("@id"), '#'), elem.getFinalId() } ) {
			// Example: id "page1" gives WEB-INF/descr/page1.descr with the platform's separator,
			// looked up under the resolved @outputPath and under the project's WebContent folder.
			String suffixFileNamePath = "WEB-INF" + SystemUtils.FILE_SEPARATOR + "descr" + SystemUtils.FILE_SEPARATOR
					+ id + ".descr";
			IWebProject webProject = (IWebProject) elem.getRootElement();
			String deployPath = WRVariablesUtils.resolveVariables(webProject.valueOf("@outputPath"), webProject);
			File deployDescrFile = new File(deployPath + SystemUtils.FILE_SEPARATOR + suffixFileNamePath);
			IFile localDescrFile = project.getFile("WebContent" + SystemUtils.FILE_SEPARATOR
					+ suffixFileNamePath);
			// Copying is offered only when the generated file exists and no local copy does;
			// declining returns from the method, so the remaining id is not tried.
			if (deployDescrFile.isFile() && !localDescrFile.exists()) {
				if (!MessageDialog
						.openQuestion(
								editLink.getShell(),
								"Copy Custom Descriptor",
								"A custom descriptor is not stored under the WebContent special folder.\nWould you like to copy the generated descriptor from the output path to the\nWebContent special folder ?")) {
					return;
				}
				try {
					// Creates the parent folders first so the file can be created inside them; a
					// failed copy is only logged.
					MFPlugin.mkdirs(localDescrFile.getParent());
					importFile(deployDescrFile, localDescrFile);
				} catch (Throwable ex) {
					Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
				}
			}
			// Only the WebContent copy is opened, never the file in the output path.
			if (localDescrFile.exists()) {
				MFUIPlugin.openFile(localDescrFile, false, editLink.getDisplay());
			}
		}
	}

	private final static void importFile(File sourceFile, IFile targetFile) throws Exception {
		InputStream inStream = null;
		try {
			inStream = FileUtils.openInputStream(sourceFile);
			// A CoreException, for example when the target already exists, is passed to the
			// caller. The stream is still closed.
			targetFile.create(inStream, true, null);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

}
