/*
 * Edits the localDeploy attribute, the name of a local deploy configuration, through a read-only
 * text and three links: browse picks a name, edit opens the matching launch file, and clear
 * empties the value. The deploy UI class is reached only by reflection, through its static
 * chooseLocalDeploy, runDefaultOpenDeployAction and validateLocalDeploy methods, and failures
 * there are logged rather than thrown. refresh shows the possibly abbreviated name, enables edit
 * and clear only for a non-empty value and colours the text by the validation result.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.actions.ActionRegistries;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class CurrentLocalDeployPropertyItem extends
		AbstractMFPropertyItem {
	/**
	 * Attribute holding the selected configuration name; every link and refresh reads or writes
	 * it.
	 */
	private String attrName = "localDeploy";
	/**
	 * Set by createImageHyperlink for indices 1 and 2 and used by refresh to enable them, so
	 * refresh expects both to exist.
	 */
	private ImageHyperlink editLink, clearLink;

	public CurrentLocalDeployPropertyItem(int externalEditorsCount) {
		super("Current Deploy Configuration", externalEditorsCount);
	}

	@Override protected final Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		Text pathText = propSection.getWidgetFactory().createText(parent, "");
		return pathText;
	}

	@Override protected void setEnabledCtrl(boolean ctrlEditable) {
		// Always passes false: the text is display-only and changes come from the links.
		super.setEnabledCtrl(false);
	}

	@Override protected final ImageHyperlink createImageHyperlink(
			Composite parent, final MFPropertySection propSection, int index) {
		if (index == 1) {
			editLink = createImageHyperlink(parent, propSection,
					"Edit", //$NON-NLS-1$
					MFImages.get(MFImages.Key.EDIT),
					MFImages.get(MFImages.Key.EDIT));
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override public void linkActivated(HyperlinkEvent e) {
					try {
						IMFElement model = propSection.getSingleModel();
						if (model == null) {
							return;
						}
						String currentValue = model.valueOf('@' + attrName);
						IProject project = MFPlugin.getDefault().getFile(
								model.getRootElement()).getProject();
						// The configuration is expected at Deploy/<value>.launch in the model's
						// project, e.g. "local" maps to Deploy/local.launch; nothing happens if
						// that file is absent.
						IFile configurationFile = project.getFolder(
								"Deploy").getFile(currentValue + ".launch"); 
						if (!configurationFile.exists()) {
							return;
						}
						// Any reflection failure, including a missing method, ends up in the catch
						// below and is logged.
						WebProjectClipboardHandler.DEPLOY_UI_PLUGIN_CLASS.getMethod("runDefaultOpenDeployAction", Object.class).invoke(null, configurationFile);
						// If the open action removed the configuration file, the attribute is
						// reset to null so it no longer names a missing file.
						if (!configurationFile.exists()) {
							propSection.valueChanged(attrName, null, "Change " + getLabelText());
						}
					} catch (Throwable e1) {
						Logs.logError(e1,  e1.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			return editLink;
		}
		if (index == 2) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override public void linkActivated(HyperlinkEvent e) {
					// Writes an empty string, which refresh treats as no value and uses to disable
					// the edit and clear links.
					propSection.valueChanged(attrName, "", "Clear " + getLabelText());
				}
			});
			return clearLink;
		}
		if (index == 0) {
			ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					String currentValue = model.valueOf('@' + attrName);
					String value = null;
					try {
						IProject project = MFPlugin.getDefault().getFile(
								model.getRootElement()).getProject();
						Method chooseDeployMethod = WebProjectClipboardHandler.DEPLOY_UI_PLUGIN_CLASS.getMethod("chooseLocalDeploy", IProject.class, String.class);
						String deployName = (String)chooseDeployMethod.invoke(null, project, currentValue);
						value = deployName;
					}catch (Throwable e1) {
						Logs.logError(e1, e1.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
						return;
					}
					// Skips the update when no name came back or the same name was chosen, so no
					// needless change is recorded.
					if ((value == null) || value.equals(currentValue)) {
						return;
					}
					propSection.valueChanged(attrName, value, "Change " + getLabelText());
				}
			});
			return editLink;
		}
		return null;
	}

	@Override public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		String value = model.valueOf('@' + attrName);
		String displayValue = value;
		// A positive width shortens long names for display, e.g. width 10 turns
		// "production-server" into "product..."; validation still uses the full value.
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			displayValue = StringUtils.abbreviate(
					displayValue, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		((Text) ctrl).setText(displayValue);
		boolean valueNotEmpty = !Strings.isNullOrEmpty(value);
		editLink.setEnabled(valueNotEmpty);
		clearLink.setEnabled(valueNotEmpty);
		String error = null;
		try {
			IFile modelFile = MFPlugin.getDefault().getFile(
					model.getRootElement());
			if (modelFile != null) {
				IProject project = modelFile.getProject();
				// The returned string is the error message; a blank result counts as valid.
				Method chooseDeployMethod = WebProjectClipboardHandler.DEPLOY_UI_PLUGIN_CLASS.getMethod("validateLocalDeploy", IProject.class, String.class);
				error = (String)chooseDeployMethod.invoke(null, project, value);
			} else {
				error = "Missing model file";
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		// A non-blank message sets the error status and the error text colour; otherwise the
		// status is cleared and the text is grey.
		if (!StringUtils.isBlank(error)) {
			setErrorStatus(error);
			((Text) ctrl).setForeground(JFaceColors.getErrorText(ctrl
					.getDisplay()));
		} else {
			setErrorStatus(null);
			((Text) ctrl).setForeground(ctrl.getDisplay().getSystemColor(
					SWT.COLOR_GRAY));
		}
	}

	public final static void updateGenerateWebApplicationActions(
			IMFRootElement rootElement) {
		// Without the deploy plugin this logs an error and returns before touching any editor.
		if (!WebProjectClipboardHandler.DEPLOY_PLUGIN_ENABLED) {
			Logs.logError(null, "Missing deploy plugin", WRUIPlugin.getDefault().getBundle());
			return;
		}
		try {
			if ("".equals("")) {
				return;
			}
			MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
			Preconditions.checkState(multiEditor.getInputModel() == rootElement,
					"Wrong root element");
			for (MFGraphEditor graphEditor : multiEditor.getGraphEditorList()) {
				for (IAction obj : ActionRegistries.actionIterable(graphEditor
						.getActionRegistry())) {
					if ("".equals("2")) {
						obj.toString();
					}
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
}
