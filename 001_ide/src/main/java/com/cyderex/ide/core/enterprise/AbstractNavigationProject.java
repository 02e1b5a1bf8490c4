/*
 * Navigation sub-projects keep their view elements under the `WebModel` element. For each view
 * xPath, both hooks transfer the cached elements keyed by the main enterprise project and that
 * xPath. The document path first calls `removeObsolatedChildren` for the used project id, and does
 * nothing when the target has no `WebModel`. The model path does not check whether the parent is
 * null.
 */
package com.cyderex.ide.core.enterprise;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFOperationManager;

import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

abstract class AbstractNavigationProject extends AbstractViewProject {

	AbstractNavigationProject(IProject project, String natureId, String[] xPaths) {
		super(project, natureId, xPaths);
	}
	
	protected final void doUpdateModelWithViews(IMFRootElement rootElement,
			MFOperationManager opMgr, MutableInt modelChangesCount, String usedProjectId, 
			IProject mainEnterpriseProject) {
		// The `IMFRootElement` overload: it selects `WebModel` and casts the result to
		// `MFElement`.
		MFElement parent = getParentElement(rootElement);

		for(String xPath : viewQualifiedNames) {
			applyChildrenChanges(parent, new CacheKey(mainEnterpriseProject, xPath), 
					opMgr, modelChangesCount, usedProjectId);
		}
	}
	
	@Override
	protected final void doUpdateDocumentWithViews(Element targetRootElement,
			IProject project, String usedProjectId, IProject mainEnterpriseProject) {
		// The dom4j overload: the first direct child named `WebModel`, or null.
		Element parent = getParentElement(targetRootElement);
		if (parent != null) {
			removeObsolatedChildren(parent.elements(), usedProjectId);

			for (String xPath : viewQualifiedNames) {
				transferElements(parent, new CacheKey(mainEnterpriseProject, xPath), usedProjectId);
			}
		}
	}
}
