/*
 * Decides whether the XSD mapping section applies to a domain model element. System model parts
 * are always excluded. A domain class qualifies when its root element resolves to a workspace file
 * in a project without the mobile nature. Attributes and associations qualify only when their
 * owning classes carry both XSD mapping attributes. For an association, that means both the source
 * and the target class.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class XsdMappingPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (DomainModelHelper.isSystemModelPart(model)) {
			return false;
		}
		if (model instanceof IDomainClass) {
			IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
			if (file == null) {
				// model unresolved
				return false;
			}
			IProject project = file.getProject();
			return !ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature");
		} else if (model instanceof IAttribute) {
			// The attribute's parent is treated as its domain class, and the mapping is judged on
			// that class.
			return checkXsdMapping((IDomainClass) ((IAttribute) model)
					.getParentElement());
		} else if (model instanceof IAssociation) {
			if (!checkXsdMapping(((IAssociation) model).getSourceDomainClass())) {
				return false;
			}
			return checkXsdMapping(((IAssociation) model).getTargetDomainClass());
		}
		return false;
	}

	private boolean checkXsdMapping(IDomainClass entity) {
		if (entity == null) {
			return false;
		}
		// Both wrxsd:provider and wrxsd:type must be non-blank; a whitespace-only value counts as
		// missing.
		if (StringUtils.isBlank(entity.valueOf("@wrxsd:provider"))) {
			return false;
		}
		if (StringUtils.isBlank(entity.valueOf("@wrxsd:type"))) {
			return false;
		}
		return true;
	}
}
