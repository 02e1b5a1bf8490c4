package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

import org.eclipse.jface.viewers.IFilter;

/**
 * Decides where a property section is shown. A single element is shown when
 * {@link #evaluateModelForDescription(IMFElement, ISectionDescriptor)} accepts it; several
 * elements only when the section is an {@link IBulkSection}, every element is accepted and all are
 * homogeneous.
 */
public abstract class MFBulkPropertySectionFilter implements IFilter {

	/** Whether the section of descriptor applies to model. */
	public abstract boolean evaluateModelForDescription(IMFElement model, ISectionDescriptor descriptor);

	/** Whether two selected elements may be edited together: by default when of the same kind. */
	protected boolean areHomogeneous(IMFElement lastModel, IMFElement model, ISectionDescriptor descriptor) {
		return lastModel.getPublicType() == model.getPublicType();
	}

	/** Whether the section of descriptor applies to the selected models. */
	public boolean evaluate(List<IMFElement> models, ISectionDescriptor descriptor) {
		if (models == null || models.isEmpty()) {
			return false;
		}
		if (models.size() > 1 && (descriptor == null || !(descriptor.getSectionClass() instanceof IBulkSection))) {
			return false;
		}
		IMFElement last = null;
		for (IMFElement model : models) {
			if (!evaluateModelForDescription(model, descriptor)) {
				return false;
			}
			if (last != null && !areHomogeneous(last, model, descriptor)) {
				return false;
			}
			last = model;
		}
		return true;
	}

	/** The Eclipse filter of a single selected object. */
	@Override
	public boolean select(Object toTest) {
		IMFElement model = MFPropertySection.toModel(toTest);
		return model != null && evaluateModelForDescription(model, null);
	}
}
