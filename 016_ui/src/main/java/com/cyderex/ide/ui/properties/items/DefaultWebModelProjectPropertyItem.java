/*
 * Chooses the default web-model sub-project of a web project. Candidates are the sub-projects
 * whose natureId attribute equals the web-model nature id. The current value is the first such
 * sub-project whose default attribute is "true", so the displayed state comes from the
 * sub-projects and not from an attribute of the edited element. The dialog uses a label provider
 * that adds overlays to sub-project icons, and it allows only single selection.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DefaultWebModelProjectPropertyItem extends
		WebMLIdRefPropertyItem {
	public static final String ID = DefaultWebModelProjectPropertyItem.class
			.getSimpleName();

	public DefaultWebModelProjectPropertyItem(int externalEditorsCount) {
		super(ID, "Default WebModel Project",
				"Choose the Default WebModel Project:", false, externalEditorsCount);
	}
	
	@Override
	protected String getHelpContextId() {
		return "com.cyderex.ide.ui.DefaultWebModelProjectSelectionDialog";
	}

	/**
	 * Sub-projects get a composed icon: the sub-project base image with the nature overlay in the
	 * second slot, plus the default-project overlay in the third slot only when default is "true".
	 * Other elements use the shared label provider.
	 */
	private static final IBaseLabelProvider LABEL_PROVIDER = new LabelProvider() {
		@Override
		public Image getImage(Object element) {
			if (element instanceof ISubProject) {
				ISubProject subProject = (ISubProject) element;
				boolean isDefault = "true".equals(subProject
						.valueOf("@default"));
				WebMLImages.Key key = WebMLImages.Key.SUB_PROJECT;
				WebMLImages.Key[] keys = new WebMLImages.Key[] { null,
						WebMLImages.Key.WEBMODEL_PROJECT_NATURE_OVR,
						isDefault ? WebMLImages.Key.DEFAULT_PROJECT_OVR : null, null };
				return WebMLImages.get(key, keys);
			} else {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}
		}

		@Override
		public String getText(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}
	};

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		List<ISubProject> subProjects = ((IWebMLElement)elem).getWebProject()
				.getSubProjectList();
		// Sub-projects of any other nature are removed in place from the list returned by
		// getSubProjectList; if none match, the result is empty.
		Iterator<ISubProject> i = subProjects.iterator();
		while (i.hasNext()) {
			ISubProject subProject = i.next();
			if (!"com.cyderex.ide.WebModelNature".equals(subProject.valueOf("@natureId")))
				i.remove();
		}
		return subProjects;
	}

	protected IMFElement getSingleInitialElement(IMFElement elem) {
		IWebProject webProject = ((IWebMLElement)elem).getWebProject();
		List<ISubProject> subProjects = webProject.getSubProjectList();
		// Returns the first match in list order, so later sub-projects also marked default are
		// ignored; if there is no match, the result is null.
		for (ISubProject subProject : subProjects) {
			if ("com.cyderex.ide.WebModelNature".equals(subProject.valueOf("@natureId"))
					&& "true".equals(subProject.valueOf("@default")))
				return subProject;
		}
		return null;
	}

	@Override
	protected IBaseLabelProvider getDialogLabelProvider() {
		return LABEL_PROVIDER;
	}

	@Override
	protected String computeIdRefsAsText(IMFElement model) {
		IMFElement currentSubProject = getSingleInitialElement(model);
		// With no default web-model sub-project, the property shows empty text.
		if (currentSubProject == null) {
			return ""; //$NON-NLS-1$
		}
		return WebMLElementLabelProvider.INSTANCE.getText(currentSubProject);
	}

	@Override
	public boolean enableDialogMultiSelection(IMFElement elem) {
		return false;
	}
}
