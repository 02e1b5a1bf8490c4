/*
 * Base for the metamodel property sections. It fixes the description provider and a null help
 * context id. It also supplies static helpers that find a value shared by every selected element
 * and test whether the selection lies inside the panel shown by the section's viewer. Editability
 * requires both the inherited check and the bulk filter's check.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Abstract property section for metamodel property sections.
 * 
 */
public abstract class AbstractWebMLPropertySection extends MFPropertySection {

	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return WRPropertyDescriptionHelper.getDefault();
	}

	protected final String getHelpContextId(IMFElement aModel) {
		return null;
	}

	/**
	 * Returns the single public type shared by all models, compared by identity; a null or empty
	 * list, any element with a null type, or mixed types give null. Example: [A, A] gives A, [A,
	 * B] gives null.
	 */
	static final Class<? extends IMFElement> getCommonPublicType(
			List<IMFElement> models) {
		if ((models == null) || (models.isEmpty())) {
			return null;
		}
		Class<? extends IMFElement> commonPublicType = null;
		for (IMFElement model : models) {
			Class<? extends IMFElement> p = model.getPublicType();
			if (p == null) {
				return null;
			}
			if (commonPublicType == null) {
				commonPublicType = p;
			} else if (commonPublicType != p) {
				return null;
			}
		}
		return commonPublicType;
	}

	/**
	 * Casts the selection to IStructuredSelection and checks only its first element. Returns false
	 * only when that element is an EditPart with an IMFElement model and the viewer's contents
	 * model is an IPanel not containing it; every other case returns true.
	 */
	static final boolean belongToViewerModel(
			MFPropertySection propertySection) {
		IStructuredSelection sel = (IStructuredSelection) propertySection
				.getSelection();
		Object obj = sel.getFirstElement();
		if (obj instanceof EditPart) {
			EditPart editPart = (EditPart) sel.getFirstElement();
			Object model = editPart.getModel();
			IMFElement elem = model instanceof IMFElement ? (IMFElement) model
					: null;
			EditPartViewer editPartViewer = propertySection
					.getEditPartViewer();
			if ((elem != null) && (editPartViewer != null)) {
				EditPart viewerEditPart = editPartViewer.getContents();
				Object viewerModel = viewerEditPart != null ? viewerEditPart
						.getModel() : null;
				if (viewerModel instanceof IPanel) {
					IMFElement viewerElem = (IMFElement) viewerModel;
					List<IMFElement> availableElements = new ArrayList<IMFElement>(
							viewerElem.selectElements(".//*"));
					availableElements.add(viewerElem);
					return availableElements.contains(elem);
				}
			}
		}
		return true;
	}

	protected final boolean belongToViewerModel() {
		return belongToViewerModel(this);
	}

	public static final String getCommonValue(Collection<IMFElement> models,
			String attrName) {
		if ((models == null) || (models.isEmpty())) {
			return null;
		}
		String commonValue = null;
		for (IMFElement model : models) {
			String v = model.valueOf(new StringBuilder().append(
					'@').append(attrName).toString());
			if (commonValue == null) {
				commonValue = v;
			} else if (!commonValue.equals(v)) {
				return null;
			}
		}
		return commonValue;
	}

	

	@Override
	public final boolean evaluateEditablePropertySection(IMFElement model,
			IProject project) {
		boolean value = super.evaluateEditablePropertySection(model, project);
		if (!value) {
			return false;
		}
		// Reached only when the inherited check passes; the bulk filter then decides, with this
		// section as context.
		return WebMLBulkPropertySectionFilter.evaluateEditablePropertySection(
				model, project, this);
	}
}
