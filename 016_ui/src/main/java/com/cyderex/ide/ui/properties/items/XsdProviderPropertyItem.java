/*
 * Supplies the XSD providers of an element's web project as the choices of a parameters property
 * item, with sorting turned off. When the enterprise core is enabled and the element is a domain
 * class, the list is filtered by project. A provider is kept only if its owner project is the
 * element's own project, or if its owner has the enterprise nature while the element's project has
 * the data-model nature. In every other case the unfiltered provider list is returned.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IXsdProvider;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class XsdProviderPropertyItem extends AbstractParametersPropertyItem {

	public XsdProviderPropertyItem(String attrName, String label,
			int externalEditors) {
		// Binds the item to IXsdProvider elements and fixes the two boolean flags of the
		// parameters item.
		super(attrName, label, true, false, externalEditors, IXsdProvider.class);
	}

	/**
	 * Sorting is off, so the choices keep the order of the provider list.
	 */
	protected final boolean enableSorting() {
		return false;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		IWebProject webProject = ((IWebMLElement) elem).getWebProject();
		IServiceDataProviders providers = webProject
				.getServiceDataProviders();
		// A web project without a service data providers container offers no choices at all.
		if (providers == null) {
			return Collections.emptyList();
		}
		List<IXsdProvider> list = providers.getXsdProviderList();
		if (EnterpriseCore.isEnabled() && elem instanceof IDomainClass) {
			IProject prj2 = MFPlugin.getDefault().getFile(webProject).getProject();
			for (Iterator<IXsdProvider> iter = list.iterator(); iter.hasNext();) {
				IXsdProvider provider = iter.next();
				IProject prj1 = EnterpriseCore.retrieveOwnerProject(provider);
				// Example: a provider owned by project A and an element in project B are kept
				// together only if A has the enterprise nature and B has the data-model nature;
				// otherwise the provider is removed through the iterator.
				if(!(prj1.equals(prj2)) &&
						!(ProjectNatures.hasNature(prj1, "com.cyderex.ide.EnterpriseNature") &&
								ProjectNatures.hasNature(prj2, "com.cyderex.ide.DataModelNature"))) {
					iter.remove();
				}
			}
			return list;
		} else {
			return list;
		}
	}
}
