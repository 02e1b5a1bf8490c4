/*
 * Shows and edits the layout component configurations of a web model. InternalInfo resolves the
 * model, then builds one ComponentConfigurationInfo per distinct component type that the
 * referenced unit projects allow for layout. It uses the stored ComponentConfiguration when one
 * exists and a new one otherwise. Stored configurations for types not offered anymore are added
 * after that. refresh shows the stored count and the validity status. The Configure link edits a
 * sorted list in a dialog and issues a command only when the list changed. The text control is
 * never editable.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IComponentConfigurationHolder;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.units.LayoutComponentConfigurationPropertyCommand;
import com.cyderex.ide.ui.dialogs.ComponentConfigurationDialog;
import com.cyderex.ide.ui.dialogs.ComponentConfigurationInfo;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class LayoutComponentConfigurationPropertyItem extends
		AbstractMFPropertyItem {

	public LayoutComponentConfigurationPropertyItem(String labelText, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
	}

	/**
	 * Built anew on every refresh and on every dialog open. holder is null when no web model can
	 * be resolved, and callers must check it before using the list.
	 */
	private static class InternalInfo {
		List<ComponentConfigurationInfo> compConfInfos = new ArrayList<ComponentConfigurationInfo>();
		final IComponentConfigurationHolder holder;

		InternalInfo(IMFElement model) {
			// A web project is replaced by its web model. A model that is neither is cast straight
			// to IComponentConfigurationHolder.
			if (model instanceof IWebProject) {
				model = ((IWebProject) model).getWebModel();
			}
			if(model == null) {
				holder = null;
				return;
			}
			holder = (IComponentConfigurationHolder) model;
			IProject project = MFPlugin.getDefault().getFile(model.getRootElement())
					.getProject();

			// The application type comes from the style nature of the project. It decides which
			// component types the styles support.
			String styleNatureId = CydeRexNatures
					.getSupportedStyleProjectNature(project);
			ApplicationType applicationType = StylesPlugin
					.getApplicationType(styleNatureId);

			ComponentsProjectType componentsProjectType = ComponentsProjectType
					.getSupportedType(project);
			AbstractLayoutModelExplorer<?> layoutUtils = new WRContext(
					((MFElement) model).getRootElement()).getExplorer()
					.layoutModel();
			// Names already taken. Only the first type with a given name is used across all unit
			// projects, so two projects offering type X give one entry.
			Set<String> unitNames = Sets.newHashSet();
			for (IUnitProject unitProject : UnitsPlugin
					.getUnitModel(componentsProjectType).getUnitProjects(
							MFPlugin.getDefault().getReferencedProjects(
									model.getRootElement()))) {
				for (IComponentType unitType : unitProject.getComponentTypes()) {
					// A type is skipped unless it is content, can hold a layout component, and is
					// supported for the application type.
					if (!unitType.isContent()
							|| !unitType.canPlaceLayoutComponent()
							|| !StylesPlugin.supportComponent(
									applicationType, (ITopPluginType) unitType)) {
						continue;
					}

					String unitName = unitType.getName();
					if (unitNames.contains(unitName)) {
						continue;
					}
					// The name is recorded before the info is built, so a type whose info fails
					// here is not picked up again by the second loop.
					unitNames.add(unitName);

					IComponentConfiguration unitConf = (IComponentConfiguration) model
							.selectSingleElement("layout:ComponentConfiguration"
									+ "[@componentType = '" + unitName + "']");
					// A failure building an info is logged as a warning and that entry is left
					// out, instead of aborting the whole list.
					try {
						if (unitConf != null) {
							compConfInfos
									.add(new ComponentConfigurationInfo(
											unitConf, layoutUtils,
											componentsProjectType));
						} else {
							compConfInfos
									.add(new ComponentConfigurationInfo(
											unitName, model, layoutUtils,
											componentsProjectType));
						}
					} catch (Exception e) {
						Logs.logWarning(e, WRUIPlugin.getDefault().getBundle());
					}
				}
			}
			// Keeps stored configurations whose type no current unit project offers. The name is
			// recorded only on success, so a later configuration with the same type can take the
			// place of a failed one.
			for (IComponentConfiguration configuration : holder
					.getComponentConfigurationList()) {
				String name = configuration
						.valueOf("@componentType");
				if (!unitNames.contains(name)) {
					try {
						compConfInfos
								.add(new ComponentConfigurationInfo(
										configuration, layoutUtils,
										componentsProjectType));
						unitNames.add(name);
					} catch (Exception e) {
						Logs.logWarning(e, WRUIPlugin.getDefault().getBundle());
					}
				}
			}
		}

		/**
		 * True only when every info passes ComponentConfigurationDialog.isCompConfValid for every
		 * Key. It stops at the first failure, and an empty list is valid.
		 */
		public boolean isValid() {
			for (ComponentConfigurationInfo unitInfo : compConfInfos) {
				for (ComponentConfigurationInfo.Key k : ComponentConfigurationInfo.Key.values()) {
					if (!ComponentConfigurationDialog.isCompConfValid(unitInfo, holder, k)) {
						return false;
					}
				}
			}
			return true;
		}
	}

	private void configureUnits(final Shell shell,
			final MFPropertySection propSection) {
		IWebMLElement model = (IWebMLElement) propSection.getSingleModel();
		final InternalInfo internalInfo = new InternalInfo(model);
		if (internalInfo.holder == null) {
			return;
		}
		// The list is sorted before the snapshot, so the later equals check compares both lists in
		// the same order.
		Collections.sort(internalInfo.compConfInfos,
				ComponentConfigurationInfo.COMPONENT_TYPE_COMPARATOR);
		// Snapshot taken with the copy constructor before the dialog gets the live list. A copy
		// that fails is logged and left out, which makes the later size comparison unequal.
		List<ComponentConfigurationInfo> oldUnitConfInfos = new ArrayList<ComponentConfigurationInfo>(
				internalInfo.compConfInfos.size());
		for (ComponentConfigurationInfo unitConfInfo : internalInfo.compConfInfos) {
			try {
				oldUnitConfInfos
						.add(new ComponentConfigurationInfo(unitConfInfo));
			} catch (Exception e) {
				Logs.logWarning(e, WRUIPlugin.getDefault().getBundle());
			}
		}

		ComponentConfigurationDialog selDialog = new ComponentConfigurationDialog(
				shell, internalInfo.compConfInfos, internalInfo.holder);
		// The change is sent only on OK and only when the list differs from the snapshot. It goes
		// out as a command object under an empty attribute name.
		if (selDialog.open() == Window.OK
				&& !internalInfo.compConfInfos.equals(oldUnitConfInfos)) {
			propSection.valueChanged(
					"",
					new LayoutComponentConfigurationPropertyCommand(
							internalInfo.holder,
							internalInfo.compConfInfos),
					"Change Component Configuration");
		}
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {

		// Returns early with an empty text when no holder can be resolved from the model.
		final InternalInfo internalInfo = new InternalInfo(model);
		if (internalInfo.holder == null) {
			((Text) ctrl).setText("");
			return;
		}
		// Counts only the configurations stored in the holder, not the computed list. Three stored
		// elements show "3 components configured", even if more types are available.
		String configurations = internalInfo.holder
				.getComponentConfigurationList().size()
				+ " components configured";
		((Text) ctrl).setText(configurations);
		// Any configuration that fails validation for any key sets the error status; otherwise the
		// status is cleared.
		if (!internalInfo.isValid()) {
			setErrorStatus("TODO....");
		} else {
			setErrorStatus(null);
		}
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only index 0 gets a hyperlink, the Configure link.
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createImageHyperlink(parent,
				propSection, "Configure",
				ComponentsImages.COMPONENT.get(), null);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Opens the configuration dialog on the link's own shell.
				configureUnits(editLink.getShell(), propSection);
			}
		});
		return editLink;
	}

	@Override
	protected Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		// The text only displays the summary that refresh writes.
		final Text configurationText = propSection.getWidgetFactory()
				.createText(parent, "");
		return configurationText;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Ignores the argument and always passes false, so the summary text is never editable.
		super.setEnabledCtrl(false);
	}
}
