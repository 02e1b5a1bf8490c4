/*
 * Edits an attribute holding a file path relative to a project's "WebContent" folder. The text
 * field is kept disabled, so changes come from the three links: browse (index 0) picks or creates
 * a file through WorkspaceFileSelectionDialog, edit (index 1) opens the referenced file and clear
 * (index 2) empties the attribute. Edit and refresh resolve the path the same way: first in the
 * project owning the model's file, then, for data model, web model or module projects that are
 * non-shared sub projects, in their enterprise project. refresh flags "File not found" when
 * neither location holds it, and refreshClearLink enables clearing only while the text is
 * non-empty.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class WorkspaceFilePropertyItem extends AbstractMFPropertyItem {

	/**
	 * Attribute name without the "@", prefixed whenever the value is read.
	 */
	private String attrName;

	/**
	 * Passed unchanged to the file selection dialog.
	 */
	private String extension;

	private ImageHyperlink clearLink;

	private ImageHyperlink editLink;

	public WorkspaceFilePropertyItem(String label, String attrName, String extension, int externalEditorsCount) {
		super(label, externalEditorsCount);
		setAttrName(attrName);
		setExtension(extension);
	}

	protected final void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	protected final void setExtension(String extension) {
		this.extension = extension;
	}

	public final String getAttributeName() {
		return attrName;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index == 0) {
			final ImageHyperlink browseLink = createBrowseHyperlink(parent, propSection);
			browseLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					WorkspaceFileSelectionDialog.DialogResult pathFile = WorkspaceFileSelectionDialog.chooseFile(model,
							attrName, extension, browseLink.getShell(),
							"Select a file for '" + WebMLElementLabelProvider.INSTANCE.getText(model) + "':", null);
					// A null result, e.g. from a cancelled dialog, leaves the attribute untouched.
					IPath path = pathFile != null ? pathFile.path : null;
					if (path != null) {
						propSection.valueChanged(attrName, path, "Change " + getLabelText());
					}
					// A file created from inside the dialog is opened in an editor right away.
					if (pathFile != null && pathFile.fileCreatedFlag) {
						MFUIPlugin.openFile(pathFile.file, false, WorkspaceFilePropertyItem.this.editLink.getDisplay());
					}
				}
			});
			return browseLink;
		} else if (index == 1) {
			editLink = createImageHyperlink(parent, propSection, "Edit", MFImages.EDIT.get(), MFImages.EDIT.getDisabled());
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					// The project is taken from the workspace file that stores the model's root
					// element.
					IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
					if (file != null) {
						IProject project = file.getProject();
						// E.g. an attribute "css/site.css" resolves to "WebContent/css/site.css",
						// using the platform separator ("\" on Windows).
						String relFilePath = "WebContent" + File.separatorChar + model.valueOf("@" + attrName);
						file = project.getFile(relFilePath);
						if (file == null || !file.exists()) {
							// sub projects may keep the file in their enterprise project
							if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
									|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
									|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
								IProject ep = null;
								try {
									IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
									// A missing sub project raises NullPointerException, which is
									// caught and logged below and leaves ep null.
									Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
									// Shared sub projects are not searched in an enterprise
									// project.
									if (!epSubProject.isShared()) {
										ep = epSubProject.getRelativeEnterpriseProject().getProject();
									}
								} catch (final Throwable exception) {
									Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
								}
								// A closed or absent enterprise project is skipped.
								if (ep != null && ep.isAccessible()) {
									file = ep.getFile(relFilePath);
								}
							}
						}
						// If neither project has the file, the link does nothing.
						if (file != null && file.exists()) {
							MFUIPlugin.openFile(file, false, WorkspaceFilePropertyItem.this.editLink.getDisplay());
						}
					}
				}
			});
			return editLink;
		} else if (index == 2) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					propSection.valueChanged(attrName, "", "Clear " + getLabelText());
				}
			});
			return clearLink;
		}
		return null;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		// TextChangeHelper commits the text through valueChanged when Enter is pressed and on its
		// other tracked text events.
		final Text text = propSection.getWidgetFactory().createText(parent, "");
		TextChangeHelper textListener = new TextChangeHelper() {
			public void textChanged(Control control) {
				propSection.valueChanged(attrName, text.getText(), "Change " + getLabelText());
			}
		};
		textListener.startListeningForEnter(text);
		textListener.startListeningTo(text);
		return text;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The field stays disabled whatever ctrlEditable says, so the links are the only way to
		// change the path.
		super.setEnabledCtrl(false);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object d) {
		String attrValue = model != null ? model.valueOf("@" + attrName) : null;
		// Clears any earlier error before the existence check, so a fixed path drops the stale
		// status.
		setErrorStatus(null);
		try {
			if (StringUtils.isNotBlank(attrValue)) {
				IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
				if (file != null) {
					IProject project = file.getProject();
					file = project.getFile("WebContent" + File.separatorChar + attrValue);
					// The enterprise project is searched only when the owning project lacks the
					// file.
					if (file == null || !file.exists()) {
						// sub projects may keep the file in their enterprise project
						if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
								|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
								|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
							IProject ep = null;
							try {
								IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
								Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
								if (!epSubProject.isShared()) {
									ep = epSubProject.getRelativeEnterpriseProject().getProject();
								}
							} catch (final Throwable exception) {
								Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
							}
							if (ep != null && ep.isAccessible()) {
								file = ep.getFile("WebContent" + File.separatorChar + attrValue);
							}
						}
						// Covers both a sub project whose enterprise copy is missing and a project
						// with none of the listed natures.
						if (file == null || !file.exists()) {
							setErrorStatus("File not found");
						}
					}
				}
			}
		} catch (final Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		((Text) ctrl).setText(StringUtils.defaultString(attrValue));
		refreshClearLink();
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		refreshClearLink();
	}

	/**
	 * Enablement here depends only on the text, not on btnEditable; text made of spaces still
	 * enables clearing.
	 */
	protected final void refreshClearLink() {
		if (clearLink != null) {
			boolean clearEnabled = !((Text) ctrl).getText().equals("");
			clearLink.setEnabled(clearEnabled);
		}
	}

}
