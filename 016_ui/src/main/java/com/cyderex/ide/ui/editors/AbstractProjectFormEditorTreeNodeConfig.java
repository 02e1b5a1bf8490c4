/*
 * Lists the children shown for an element in the project form editor tree. The inherited children
 * come first, then the element's properties, and then, for a web model only, the graph-definition
 * bags of its web project. Those bags are added only when the project has neither of the two
 * natures checked below.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.core.resources.IProject;

public abstract class AbstractProjectFormEditorTreeNodeConfig<E extends IWebMLElement> extends AbstractMFTreeNodeConfig<E> {

	public AbstractProjectFormEditorTreeNodeConfig(String modelId) {
		super(modelId);
	}

	@Override
	protected void fillModelChildren(ModelChildrenInfo<E> modelChildrenInfo) {
		super.fillModelChildren(modelChildrenInfo);
		E element = modelChildrenInfo.getModelElement();
		List<Object> children = modelChildrenInfo.getChildren();
		// Properties are appended after the inherited children and outside the try block, so they
		// stay in the list even if the nature lookup below fails.
		children.addAll(element.getPropertyList());
		try {
			if (element instanceof IWebModel) {
				IProject project = MFPlugin.getDefault().getFile(
						element.getRootElement()).getProject();
				// The bags are added only when both nature checks fail, so a project carrying
				// either nature shows no graph-definition bags.
				if (!ProjectNatures.hasNature(project,
						"com.cyderex.ide.EnterpriseNature")
						&& !ProjectNatures.hasNature(project,
								"com.cyderex.ide.DataModelNature")) {
					children.addAll(((IWebModel) element).getWebProject()
							.getGraphDefinitionsBagList());
				}
			}
		} catch (Throwable exception) {
			// A failure while resolving the file, the project or the natures is logged under the
			// UI plugin bundle and swallowed, so the tree still shows the children gathered up to
			// that point.
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}
}
