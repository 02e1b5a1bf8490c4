/*
 * Opens the master domain class of a plugin component or sub-unit in the web project editor of the
 * project that owns it. The component type's first DOMAIN_CLASS property names the model attribute
 * that holds the class id, and that id becomes an id() XPath. Any other kind of model gives null.
 * A target that has an owner project opens from that project's Model.wr; otherwise the inherited
 * file lookup is used.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class GotoMasterDomainClassAction extends GoToMFElementAction {

	public GotoMasterDomainClassAction(MFGraphEditor part) {
		super(part);
        setText("Go to Master Class");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.DOMAIN_CLASS.getDescriptor());
	}
	
	@Override
    protected String computeTargetXPath(IMFElement model) {
        if(model instanceof IPluginComponent || model instanceof ISubUnit) {
            IPluginPropertyHolder unitPropHolder = null;

            IPluginComponent<?> unit = null;
            ISubUnit subUnit = null;

            // This is looked up before branching and throws NullPointerException when the editor's
            // project has no supported components type.
            ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(((MFGraphEditor)getWorkbenchPart()).getMultiEditor().getModelFile().getProject());
            Preconditions.checkNotNull(componentsProjectType);

            if(model instanceof IPluginComponent) {
                unit = (IPluginComponent<?>)model;
                unitPropHolder = UnitHelper.getTopPluginType(unit, componentsProjectType);
            }
            // This is not an else-if, so a model that is both kinds uses the sub-component type's
            // holder.
            if(model instanceof ISubUnit) {
                subUnit = (ISubUnit)model;
                unitPropHolder = (IPluginPropertyHolder) UnitHelper.getSubComponentType(subUnit, componentsProjectType);
            }

            if(unitPropHolder != null) {
                // Only the first DOMAIN_CLASS property is used.
                List<IPluginProperty> entityProperty = unitPropHolder.getProperties(IComponentProperty.Type.DOMAIN_CLASS);

                if(!entityProperty.isEmpty()) {
                    IPluginProperty property = entityProperty.get(0);
                    String attributeName = property.get("attributeName");
                    String entityId = model.valueOf("@" + attributeName);
                    // The value is used without checking that it is non-empty or that the element
                    // exists. For example, @entity="c5" gives "id('c5')", and an empty attribute
                    // gives "id('')".
                    return "id('" + entityId + "')";
                }
            }
        }
        return null;
    }

	@Override
	protected IFile getTargetProjectFile(IMFElement targetElement) {
        // The target file is Model.wr in the owner project when there is one; otherwise the
        // inherited lookup decides.
        IProject prj = EnterpriseCore.retrieveOwnerProject(targetElement);
        if(prj!=null)
            return prj.getFile("Model.wr");
        return super.getTargetProjectFile(targetElement);
	}
	
	/**
	 * The editor id is the fully qualified class name of WebProjectEditor.
	 */
	protected final String getEditorId() {
        return WebProjectEditor.class.getName();
	}

}
