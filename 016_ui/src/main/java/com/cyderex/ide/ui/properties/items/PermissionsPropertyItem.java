/*
 * Shows a read-only summary in a property sheet, for either a service class (the method types its
 * roles grant) or a data-services element (how many service classes it holds), next to one
 * hyperlink that opens the matching configuration action. The public type given to the constructor
 * decides which case applies. createImageHyperlink uses it to pick the link text and icon, and
 * wires link activation to performEditLink. performEditLink finds the graph editor for the
 * project's domain model and runs PermissionsConfigurationAction or ServicesConfigurationAction.
 * refresh rebuilds the text from the selected model, and throws RuntimeException for a model of
 * any other kind.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.PermissionsConfigurationAction;
import com.cyderex.ide.ui.actions.ServicesConfigurationAction;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

@SuppressWarnings("restriction")
public final class PermissionsPropertyItem extends AbstractMFPropertyItem {
	/**
	 * Picks the link text and icon, and performEditLink requires the edited model's public type to
	 * equal it exactly.
	 */
	private final Class<? extends IWebMLElement> supportedPublicType;

	public PermissionsPropertyItem(String labelText,
			Class<? extends IWebMLElement> publicType, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		// Needs at least one external editor because the edit link is created for index 0.
		Preconditions.checkArgument(externalEditorsCount >= 1);
		supportedPublicType = Preconditions.checkNotNull(publicType);
	}

	protected final Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {
		// The text starts empty and only refresh fills it.
		return propSection.getWidgetFactory().createText(parent, "");
	}

	/**
	 * Ignores the argument and always disables the text, so the value can change only through the
	 * configuration link.
	 */
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Control is read-only
		super.setEnabledCtrl(false);
	}

	protected final ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		ImageHyperlink editLink = null;
		// Only index 0 builds a link; any other index returns null.
		switch (index) {
		case 0: {
			String text;
			IMFImageProvider ip;
			if (supportedPublicType == IServiceClass.class) {
				text = "Configure Service";
				ip = PermissionsConfigurationAction.IMAGE_PROVIDER;
			} else if (supportedPublicType == IDataServices.class) {
				text = "Configure Services";
				ip = ServicesConfigurationAction.IMAGE_PROVIDER;
			} else {
				// Raised while the controls are being built when the type is neither IServiceClass
				// nor IDataServices.
				throw new RuntimeException("Unsupported type " + supportedPublicType);
			}

			editLink = super.createImageHyperlink(parent, propSection, text,
					ip.get(), ip.get());
			// A final copy so the anonymous listener can reach the link's shell.
			final ImageHyperlink editLink2 = editLink;
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					try {
						// No single model, for example when several elements are selected, makes
						// the click do nothing.
						IMFElement model = propSection.getSingleModel();
						if (model == null) {
							return;
						}

						performEditLink(editLink2.getShell(),
								(IWebMLElement) model, propSection);
					} catch (Exception exception) {
						Logs.logError(exception, WRUIPlugin.getDefault()
								.getBundle());
					}
				}
			});
		}
			break;
		}
		return editLink;
	}

	public void refresh(
			List<IMFElement> models,
			IMFElement model,
			IMFElement commonParent,
			Object data) {
		// A set, so a method type granted by several roles is listed once.
		Set<DataServiceMethodType> methods = Sets.newHashSet();
		if (model instanceof IServiceClass) {
			IServiceClass sClass = (IServiceClass) model;
			for (IServiceRole sRole : sClass.getServiceRoleList()) {
				for (IServiceMethod sMethod : sRole.getServiceMethodList()) {
					methods.add((DataServiceMethodType) sMethod.getMethod());
				}
			}
			
			List<String> names = Lists.newArrayList();
			// Sorts by enum ordinal to keep the output in declaration order; e.g. methods with
			// ordinals 2 and 0 are joined as the ordinal-0 name, a space, then the ordinal-2 name.
			for (DataServiceMethodType m : Collections3.getSorted(methods, new Comparator<DataServiceMethodType>() {
				public int compare(DataServiceMethodType o1, DataServiceMethodType o2) {
					return o1.ordinal()-o2.ordinal();
				}
			})) {
				names.add(m.getName());
			}
			((Text) ctrl).setText(Joiner.on(' ').join(names));
		} else if (model instanceof IDataServices) {
			IDataServices dataServices = (IDataServices) model;
			// For example, size 1 gives "Configured 1 class", while 0 or 3 give "Configured 0
			// classes" or "Configured 3 classes".
			int size = dataServices.getServiceClassList().size();
			((Text) ctrl).setText("Configured " + size + " " + (size==1 ? "class" : "classes"));
		} else {
			// Any other model, null included, fails the refresh.
			throw new RuntimeException("Unsupported model " + model);
		}
	}

	private final void performEditLink(Shell shell, IWebMLElement model,
			MFPropertySection propSection) {
		// Does nothing for an element that is not attached to a web project.
		if (model == null || model.getWebProject() == null) {
			return;
		}

		Preconditions
				.checkArgument(model.getPublicType() == supportedPublicType);
		// Takes the graph editor showing the project's domain model, so both actions run against
		// that diagram.
		MFMultiEditor multiEditor = MFEditorHelper.getMFMultiEditorFor(model);
		MFGraphEditor graphEditor = multiEditor
				.getGraphEditorByPath(model.getWebProject()
						.getDomainModel().getXPath());

		MFSelectionAction action = null;

		if (model instanceof IServiceClass) {
			action = new PermissionsConfigurationAction(graphEditor);
			((PermissionsConfigurationAction) action)
					.setServiceClass((IServiceClass) model);
		} else if (model instanceof IDataServices) {
			action = new ServicesConfigurationAction(graphEditor);
			((ServicesConfigurationAction) action)
					.setDataServices((IDataServices) model);
		} 

		// action stays null for other model kinds, and an action that reports itself disabled is
		// not run.
		if (action != null && action.isEnabled()) {
			action.run();
		}
	}
}
