/*
 * Edits a reference to one attribute of a domain class found by an id expression. Each candidate
 * is an attribute of that class wrapped as a NavigatedAttributeInfo. Attributes with a derivation
 * query are dropped unless includeDerived is set. fill assigns the attribute automatically when it
 * is empty and exactly one candidate exists. Editing opens a list dialog that preselects the
 * current attribute, can offer extra attributes through a provider, and writes back the chosen id.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;

public class AttributePropertyItem extends WebMLIdRefPropertyItem {

	private final boolean includeDerived;
	private final String classIdExpr;
	private final boolean filterOutNonBindableAttributes = false;

	public AttributePropertyItem(String attrName, String labelText,
			String classIdExpr, boolean includeDerived,
			int externalEditorsCount) {
		super(attrName, labelText, "Choose an attribute", true,
				externalEditorsCount);
		this.includeDerived = includeDerived;
		this.classIdExpr = classIdExpr;
	}

	@Override
	protected final List<?> getAvailableElements(IMFElement elem,
			boolean multiple) {
		// When the expression resolves to nothing, an empty list is returned, never null.
		IDomainClass entity = (IDomainClass) elem.selectSingleElement("id("
				+ classIdExpr + ")");
		List<NavigatedAttributeInfo> list = new ArrayList<NavigatedAttributeInfo>();
		if (entity != null) {
			for (IAttribute attr : entity.getAllAttributeList()) {
				// With includeDerived false, an attribute that has a derivation query is skipped.
				if (!includeDerived && attr.hasDerivationQuery()) {
					continue;
				}
				list.add(new NavigatedAttributeInfo(attr, false));
			}
			return list;
		}
		return list;
	}

	/**
	 * Does nothing when the attribute is already set, and also when there is not exactly one
	 * candidate.
	 */
	public void fill(IMFElement element) {
		if (!Strings.isNullOrEmpty(element.valueOf('@' + getAttributeName())))
			// already set
			return;
		boolean multiple = enableDialogMultiSelection(element);
		List<?> availableElements = getAvailableElements(element,
				multiple);
		if (availableElements != null && availableElements.size() == 1) {
			NavigatedAttributeInfo singleElement = (NavigatedAttributeInfo) availableElements.get(0);
			String value = singleElement.attributeId;
			// The id is written only when it resolves to an IAttribute in the model; otherwise the
			// attribute stays empty. checkArgument throws IllegalArgumentException on an empty id.
			if (element.getElementById(value) instanceof IAttribute) {
				Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
				((MFElement)element).setAttribute(getAttributeName(), value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null)
			return;
		List<NavigationHelper.NavigatedAttributeInfo> src = (List<NavigationHelper.NavigatedAttributeInfo>) getAvailableElements(elem, false);
		if (src == null)
			return;
		IDomainClass entity = (IDomainClass) elem.selectSingleElement("id("
				+ classIdExpr + ")");
		// Finds the candidate whose id equals the stored value. A blank or unmatched value leaves
		// currentNavAttr null, and that null becomes the dialog's only initial selection.
		String idRef = elem.valueOf('@' + getAttributeName());
		NavigatedAttributeInfo currentNavAttr = null;
		if (!StringUtils.isBlank(idRef)) {
			for (NavigatedAttributeInfo info : src) {
				if (info.getId().equals(idRef)) {
					currentNavAttr = info;
					break;
				}
			}
		}

		IFile modelFile = MFPlugin.getDefault()
				.getFile(elem.getRootElement());
		IProject project = modelFile != null? modelFile.getProject() : null;
		// isMobile feeds the provider's last flag, which is true only for projects without the
		// mobile nature.
		boolean isMobile = ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature");

		AttributesSelectionDialog.ExtraAttributesProvider extraAttributesProvider = new AttributesSelectionDialog.ExtraAttributesProvider(
				entity, includeDerived, false, false, true, !isMobile);

		ListSelectionDialog selDialog = new ListSelectionDialog(
				Workbenches.getActiveShell(), src, true,
				extraAttributesProvider) {
		};
		selDialog.setHelpContextId(getHelpContextId());
		selDialog
				.setLabelProvider(new AttributesSelectionDialog.NavigatedTreeAttributeLabelProvider());
		selDialog.setTitle(getTitleDialog());
		selDialog.setDescription(getDescriptionDialog());
		selDialog
				.setInitialSelections(new Object[] { currentNavAttr });
		if (selDialog.open() == Window.OK) {
			// Only the first result is stored, and null leaves the attribute unchanged.
			// Reselecting the current attribute still calls valueChanged.
			NavigatedAttributeInfo res = (NavigatedAttributeInfo) selDialog.getFirstResult();
			if (res != null)
				propSection.valueChanged(getAttributeName(),
						res.getId(),
						"Change " + getLabelText());
		}
	}
}
