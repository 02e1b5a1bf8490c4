/*
 * Edits the gr:icon attribute of a model element, a path to an image file relative to the
 * element's project. Slot 0 holds a browse link that opens a workspace file picker filtered to
 * known image formats, and slot 1 holds a clear link that sends the empty string. Both links and
 * the text listener report changes through valueChanged on the property section. refresh shows the
 * stored path and flags "File not found" when the file is missing from the element's project and,
 * for a non-shared sub project, from its enterprise project. The clear link is enabled only while
 * the shown path is not empty.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 *  A property item used to edit icon file paths.
 */
public final class IconPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Attribute name; model lookups prefix it with "@".
	 */
	private final static String ATTR_NAME = "gr:icon";
	
	/**
	 * All known image formats; the picker accepts a file whose extension matches any of them.
	 */
	private final MFUIPlugin.ImageFormat[] imageFormats = MFUIPlugin.ImageFormat.values();
	
	/**
	 * Kept so refreshClearLink can update it; null until slot 1 has been created.
	 */
	private ImageHyperlink clearLink;

	/**
	 * Create an instance of <code>IconPropertyItem</code>
	 * 
	 * @param externalEditorsCount 
	 * 
	 */
	public IconPropertyItem(final int externalEditorsCount) {
		super("Icon", externalEditorsCount);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, final int index) {
		if (index == 0) {
			ImageHyperlink browseLink = createBrowseHyperlink(parent, propSection);
			browseLink.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					final IMFElement model = propSection
							.getSingleModel();
					if (model == null) {
						return;
					}
					// The current attribute value seeds the picker; a null result counts as no
					// choice below.
					final WorkspaceFileSelectionDialog.DialogResult pathAndFile =
						WorkspaceFileSelectionDialog
						    .chooseFileWithInitialValue(
						            model.getRootElement(),
									ATTR_NAME!=null ? model.valueOf("@"+ATTR_NAME) : "",
									null,
									browseLink.getShell(),
									new StringBuilder()
											.append("Select an icon for '")
											.append(WebMLElementLabelProvider.INSTANCE.getText(model))
											.append("':")
											.toString(),
									false, 
									false, 
									null,
									new IFilter() {
										@Override
										public boolean select(Object toTest) {
											// Non-file resources such as folders always pass so
											// the tree can be walked. Files pass only when their
											// extension matches a format ignoring case, so a file
											// without an extension is rejected.
											if (toTest instanceof IFile) {
												String ext = ((IFile)toTest).getFileExtension();
												for (MFUIPlugin.ImageFormat imgFormat : imageFormats) {
													if (imgFormat.extension.equalsIgnoreCase(ext)) {
														return true;
													}
												}
												return false;
											}
											return true;
										}
									},
									"Icon",
									"Icon Selection",
									false, 
									false);
					// A chosen path is passed on as an IPath value, not as a string.
					IPath path = pathAndFile==null ? null : pathAndFile.path;
					if (path != null) {
						propSection.valueChanged(ATTR_NAME, //$NON-NLS-1$
								path,
								new StringBuilder().append("Change ")
										.append(getLabelText()).toString());
					}
					// If the dialog created a new file, that file is opened after the path has
					// been set.
					if (pathAndFile != null && pathAndFile.fileCreatedFlag) {
						MFUIPlugin.openFile(pathAndFile.file, false, browseLink.getDisplay());
					}
				}
			});
			return browseLink;
		}
		if (index == 1) {
			clearLink = createClearHyperlink(parent,
			        propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Clearing passes the empty string as the new value.
					propSection.valueChanged(ATTR_NAME, "", //$NON-NLS-1$
							new StringBuilder()
									.append("Clear ").append(getLabelText()).toString());
				}
			});
			return clearLink;
		}
		return null;
	}

	@Override
	protected Control createPropertyControl(final Composite parent,
			final MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory().createText(parent, "");

		// Text typed into the field is committed through textChanged, listening for Enter as well
		// as the helper's other triggers.
		TextChangeHelper textListener = new TextChangeHelper() {

			@Override
			public void textChanged(Control control) {
				propSection.valueChanged(ATTR_NAME, //$NON-NLS-1$
						text.getText(),
						new StringBuilder().append("Change ")
								.append(getLabelText()).toString());
			}

		};
		textListener.startListeningForEnter(text);
		textListener.startListeningTo(text);

		return text;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The argument is ignored, so the text control is always disabled and the links are the
		// way to change the path.
		super.setEnabledCtrl(false);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		if (model == null) {
			((Text) ctrl).setText("");
		} else {
			String attrValue = model.valueOf("@" + ATTR_NAME);
			// Clears any earlier "File not found" so a corrected path no longer shows the error.
			setErrorStatus(null);
			try {
				if (StringUtils.isNotBlank(attrValue)) {
					// Without a file for the root element, no existence check runs and no error is
					// set.
					IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
					if (null!=file) {
						IProject project = file.getProject();
						// The stored value is resolved relative to the element's project, e.g.
						// "icons/home.png" becomes that project's icons/home.png.
						file = project.getFile(attrValue);
						if (file==null || !file.exists()) {
							// fall back to the enterprise project of a non-shared sub project
							if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature") ||
									ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") ||
									ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
								// Only projects with the data model, web model or module nature
								// fall back; ep stays null when the sub project is shared or the
								// lookup fails.
								IProject ep = null;
								try {
									IEPSubProject epSubProject = EnterpriseCore
											.getDefault()
											.getEPSubProject(project);
									// A missing sub project throws here and is logged by the catch
									// below, which leaves ep null so the file is reported missing.
									Preconditions.checkNotNull(epSubProject,
											"Missing sub project for %s",
											project);
									if (!epSubProject.isShared()) {
										ep = epSubProject
												.getRelativeEnterpriseProject()
												.getProject();
									}
								} catch (Throwable e) {
									Logs.logError(e, WRUIPlugin.getDefault()
											.getBundle());
								}
								// The enterprise project is searched with the same relative path,
								// and only if it is accessible.
								if (null != ep && ep.isAccessible()) {
									file = ep.getFile(attrValue);
								}
							}
							// Also reached after the fallback: the error is set only if neither
							// project has the file.
							if (file==null || !file.exists()) {
								setErrorStatus("File not found");
							}
						}
					}
				}
			} catch (Throwable e) {
				// Any failure is logged and the path is still shown, keeping whatever error status
				// was set up to that point.
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			((Text) ctrl).setText(attrValue);
		}
		// Runs in both branches, so an emptied field disables the clear link.
		refreshClearLink();
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		// Re-applied after the base class sets button state, so an empty path keeps the clear link
		// disabled.
		refreshClearLink();
	}

	protected final void refreshClearLink() {
		if (clearLink != null) {
			// Enabled exactly when the text is non-empty; a blank path such as " " still enables
			// it.
			boolean clearEnabled = !((Text)ctrl).getText().equals("");
			clearLink.setEnabled(clearEnabled);
		}
	}
}
