/*
 * Property section that shows and edits an element's comment, stored at the "Comment" path and
 * exposed as IComment, with descriptions taken from the shared WRPropertyDescriptionHelper. In
 * each editability hook the inherited check must pass first; one hook then requires the section to
 * belong to the viewer model, the other applies the nature routing of
 * WebMLBulkPropertySectionFilter.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractCommentPropertySection;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.ide.model.IComment;

import org.eclipse.core.resources.IProject;

public final class WebMLElementCommentPropertySection extends AbstractCommentPropertySection {

	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return WRPropertyDescriptionHelper.getDefault();
	}	

	/**
	 * The id is the plugin prefix plus the simple class name, e.g.
	 * "com.cyderex.ide.ui.WebMLElementCommentPropertySection".
	 */
	protected String getHelpContextId(IMFElement model) {
		return "com.cyderex.ide.ui." + getClass().getSimpleName();
	}
	
	/**
	 * Short-circuits on the inherited check, so belongToViewerModel runs only for sections the
	 * base class already allows.
	 */
	@Override
	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		
		return AbstractWebMLPropertySection.belongToViewerModel(this);
	}
	
	/**
	 * The path is the same for every root element; the argument is not used.
	 */
	protected String computeCommentXPath(IMFRootElement rootElement) {
		return "Comment";
	}

	protected Class<? extends IMFElement> getPublicType() {
		return IComment.class;
	}

	/**
	 * After the inherited check, defers to the per-nature routing, which throws a RuntimeException
	 * for a project of no supported nature when Enterprise is disabled.
	 */
	@Override
	public final boolean evaluateEditablePropertySection(IMFElement model, IProject project) {
		boolean value = super.evaluateEditablePropertySection(model, project);
		if (!value) {
			return false;
		}
		
		return WebMLBulkPropertySectionFilter.evaluateEditablePropertySection(model, project, this);
	}
	
}
