/*
 * Adds landmark-contributor, protected and secure rows after the rows the module superclass
 * creates. It refreshes them for the selected module and turns edits of the landmark row into a
 * command. Both overrides call the superclass first, so superclass rows are created and refreshed
 * before these three. Only the landmark attribute is handled here; every other edit goes to the
 * superclass.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.ui.commands.ChangeLandmarkContributorStatusCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkContributorStatusPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class IFMLChainModuleWebPropertySection extends AbstractModulePropertySection {

	/**
	 * These fields are null until createInnerControls runs, and the later methods dereference them
	 * without checks.
	 */
	private LandmarkContributorStatusPropertyItem landmarkStatusItem;
	private NewBooleanPropertyItem protectedItem;
	private BooleanInheritingPropertyItem secureItem;

	
	public IFMLChainModuleWebPropertySection() {
		super(2);
	}

	@Override
	protected void createInnerControls(Composite gridComposite,
			int externalEditorsCount) {
		super.createInnerControls(gridComposite, externalEditorsCount);
		
		landmarkStatusItem = new LandmarkContributorStatusPropertyItem(externalEditorsCount);
        landmarkStatusItem.createControls(gridComposite, this);

        protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, externalEditorsCount);
        protectedItem.createControls(gridComposite, this);

        secureItem = new BooleanInheritingPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY, externalEditorsCount);
        secureItem.createControls(gridComposite, this);
       
	}

	@Override
	protected void refreshInnerControls(List<IMFElement> models,
			IModule module, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refreshInnerControls(models, module, commonParent, isEditableProject, rootElement, referencedProjects);
		// The protected row depends on a common parent existing.
		final boolean isEnabled = commonParent != null;
	  
		if (commonParent != null) {
            // The failure message includes the offending parent through Guava's %s formatting.
            Preconditions.checkState(!(commonParent instanceof IGenericPanelLike), "Wrong filter! commonParent = %s", commonParent);
        }

        landmarkStatusItem.refresh(models, module, commonParent, null);
        protectedItem.refresh(models, module, commonParent, null);
        protectedItem.setEnabled(isEnabled);
        secureItem.refresh(models, module, commonParent, null);
        // The secure row follows whether a module is selected, not the common parent. With a
        // module and a null parent, secure is enabled while protected is greyed out.
        secureItem.setEnabled(module != null);

        // Items are only ever made read-only here, never editable again.
        if (!isEditableProject) {
            landmarkStatusItem.setEditable(false);
            protectedItem.setEditable(false);
            secureItem.setEditable(false);
        }
	}


	@Override
	public Command getCommand(String attributeName, IMFElement model, Object value, boolean isSingleModel) {
        if (model == null) {
            return null;
        }
		// The model is cast to IModule, so a model that is not a module throws ClassCastException.
		final IModule module = (IModule)model;
		if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
            ILandmarkElementsReference landmarkElementsReference = module.getParentLandmarkElementsReference();
            // The value is ignored, and a command is built only when the module has a parent
            // landmark reference; otherwise the result is null.
            if (landmarkElementsReference != null) {
                return new ChangeLandmarkContributorStatusCommand(module, getEditPartViewer());
            }
            return null;
        }
		// Other attributes go to the three-argument superclass overload, which drops
		// isSingleModel.
		return super.getCommand(attributeName, model, value);
	}

}
