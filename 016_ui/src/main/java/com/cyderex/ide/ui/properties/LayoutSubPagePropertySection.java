/*
 * Builds a minimal layout tab for a sub-page with just the label editor in one grid composite. It
 * is editable only when the inherited check passes and the element belongs to the viewer model.
 * refresh has no body.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class LayoutSubPagePropertySection extends AbstractLayoutPropertySection {

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite mainComposite = getWidgetHelper().createMainGridComposite(parent);
		// Zero external editors here, unlike the count of 3 used by the attribute, event and field
		// sections.
		int externalEditorsCount = 0;

		// Only the label item is created; no style, unit or element-layout editors are added.
		createLabelPropertyItem(mainComposite, externalEditorsCount);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.ide.ui.properties.AbstractLayoutPropertySection#
	 * doEvaluateEditablePropertySection(com.cyderex.commons.mf.IMFElement,
	 * org.eclipse.core.resources.IProject)
	 */
	@Override
	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		// Short-circuits on the base result, so belongToViewerModel() runs only after the base
		// allows editing.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}
}
