/*
 * Decides which selected elements get the AJAX property section. A sub-unit qualifies only when
 * its resolved sub-component type turns on AJAX events, autocomplete or upload, and any other
 * element qualifies only if it is a view component. areHomogeneous always returns true, so kinds
 * are never grouped apart.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.properties.WebMLBulkPropertySectionFilter;
import com.cyderex.ide.units.core.ISubComponentType;

import org.eclipse.core.resources.IFile;

public final class ViewComponentAJAXPropertySectionFilter extends
        WebMLBulkPropertySectionFilter {
    
    @Override
    protected boolean areHomogeneous(IMFElement lastModel, IMFElement model,
            ISectionDescriptor descriptor) {
        return true;
    }
    
    @Override
    public boolean evaluateModel(IMFElement model,
            ISectionDescriptor descriptor) {
        if (model instanceof ISubUnit) {
        	IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
    		// An element with no backing workspace file is rejected.
    		if (modelFile == null) {
        		return false;
        	}
        	// checkNotNull throws NullPointerException, rather than returning false, when the
        	// project has no supported components type.
        	ComponentsProjectType componentsProjectType = 
        		Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(modelFile.getProject()));
        	ISubComponentType subUnitType = UnitHelper.getSubComponentType((ISubUnit)model, componentsProjectType);
        	// One of the three flags is enough; a null type gives false.
        	if (subUnitType != null && (subUnitType.isEnableAjaxEvents() || 
        			subUnitType.isEnableAjaxAutocomplete() || subUnitType.isEnableAjaxUpload()) ) {
        		return true;
        	}
        	return false;
        } else {
        	return model instanceof IViewComponent;
        }
    }
    
}
