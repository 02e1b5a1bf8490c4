package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Filters a property section depending on the natures of the project containing the model.
 */
abstract class AbstractProjectNaturePropertySectionFilter extends WebMLBulkPropertySectionFilter{
	private final String[] natureIds;
	private final boolean inverseCheck;
	
	/**
	 * @param natureIds ids of natures to check for
	 * @param inverseCheck if <code>true</code> checks for model to not be into a project having
	 * one of the specified natures. If <code>false</code> checks for model to be into a project having
	 * one of the specified natures
	 */
	public AbstractProjectNaturePropertySectionFilter(String[] natureIds, boolean inverseCheck) {
		// checkNotNull throws on a null array before the filter can be used.
		this.natureIds = natureIds;
		Preconditions.checkNotNull(natureIds);
		
		this.inverseCheck = inverseCheck;
	}
	
	@Override
	public final boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		// A missing model, root or inaccessible file fails the filter, even when inverseCheck is
		// set.
		if (model == null){
			return false;
		}
		
		IMFRootElement rootElement = model.getRootElement();
		if (rootElement == null){
			return false;
		}
		
		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
		if (modelFile == null || !modelFile.isAccessible()){
			return false;
		}
		IProject project = modelFile.getProject();
		// The first listed nature the project has decides the result. A normal check then defers
		// to doEvaluateModel, while an inverse check fails.
		for(String natureId : natureIds) {
			if(ProjectNatures.hasNature(project, natureId)){
				if((!inverseCheck) && doEvaluateModel(model, descriptor)){
					return true;
				}
				return false;
			}
		}
		// No listed nature was found: only an inverse check passes.
		return inverseCheck;
	}

	/** 
	 * Can be overridden in order to add additional constraints to the filter.
	 * 
	 * <p>It is called only if the project has one of the natures and the check is not inverse.
	 */
	protected boolean doEvaluateModel(IMFElement model,	ISectionDescriptor descriptor) {
		return true;
	}
}
