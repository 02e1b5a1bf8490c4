/*
 * Opens the association role that a plugin component or sub-unit points to, in the web project
 * editor of the project that owns it. The target id is read from a model attribute whose name
 * comes from the component type's first role property. A direct ASSOCIATION_ROLE property is tried
 * first, then an ASSOCIATION_ROLE_CHAIN property. The result is an id() XPath, or null when no
 * role resolves.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.SelectionExpressionHelper;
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

public final class GotoAssociationRoleAction extends GoToMFElementAction {

	public GotoAssociationRoleAction(MFGraphEditor part) {
		super(part);
        setText("Go to Association Role");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.ASSOCIATION.getDescriptor());
	}
	
	@Override
    protected String computeTargetXPath(IMFElement model) {
        // Any other kind of model returns null, so there is no target.
        if(model instanceof IPluginComponent || model instanceof ISubUnit) {
            ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(((MFGraphEditor)getWorkbenchPart()).getMultiEditor().getModelFile().getProject());
            // Throws NullPointerException when the editor's project has no supported components
            // type.
            Preconditions.checkNotNull(componentsProjectType);

            IPluginPropertyHolder unitPropHolder = null;

            IPluginComponent<?> pluginComponent = null;
            ISubUnit subUnit = null;

            if(model instanceof IPluginComponent) {
                pluginComponent = (IPluginComponent<?>)model;
                unitPropHolder = UnitHelper.getTopPluginType(pluginComponent, componentsProjectType);
            }
            // This is not an else-if, so a model that is both kinds ends up with the sub-component
            // type's holder.
            if(model instanceof ISubUnit) {
                subUnit = (ISubUnit)model;
                unitPropHolder = (IPluginPropertyHolder) UnitHelper.getSubComponentType(subUnit, componentsProjectType);
            }

            if(unitPropHolder != null) {

                // Only the first ASSOCIATION_ROLE property is used. For example, attributeName
                // "role" with @role="r7" gives "id('r7')" when element r7 exists.
                List<IPluginProperty> roleProperty = unitPropHolder.getProperties(IComponentProperty.Type.ASSOCIATION_ROLE);
                if(!roleProperty.isEmpty()) {
                    IPluginProperty property = roleProperty.get(0);
                    String attributeName = property.get("attributeName");
                    String attributeValue = model.valueOf("@" + attributeName);
                    if(!attributeValue.equals("")) {
                        if(model.getElementById(attributeValue)!= null) {
                            return "id('" + attributeValue + "')";
                        }
                    }
                }

                // The chain is tried when there is no direct role property, when its attribute is
                // empty or when its id does not resolve. getMostFarRoleId reduces the chain value
                // to a single role id before the lookup.
                roleProperty = unitPropHolder.getProperties(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN);
                if(!roleProperty.isEmpty()) {
                    IPluginProperty property = roleProperty.get(0);
                    String attributeName = property.get("attributeName");
                    String attributeValue = model.valueOf("@" + attributeName);
                    if(!attributeValue.equals("")) {
                        attributeValue = SelectionExpressionHelper.getMostFarRoleId(attributeValue);
                        if(model.getElementById(attributeValue)!= null) {
                            return "id('" + attributeValue + "')";
                        }
                    }
                }
            }
        }
        return null;
    }
	
	@Override
	protected IFile getTargetProjectFile(IMFElement targetElement) {
        // A target that has an owner project opens from that project's Model.wr; otherwise the
        // inherited lookup decides the file.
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
