/*
 * Edits an id reference to a site view of the element's web project, optionally limited to
 * protected or unprotected site views. Projects with the wrprojectnature nature use the inherited
 * editor. Other projects get a tree dialog rooted at the element's root. Its only children are the
 * filtered site views, and the current one is preselected. Only a site view can be confirmed, and
 * its id is written through the property section when it differs.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;

public class SiteViewPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * A null or empty value means "all"; "protected" keeps protected site views; any other value
	 * keeps unprotected ones.
	 */
	private final String type;

	public SiteViewPropertyItem(String attrName, String labelText, String type, int externalEditorsCount) {
		super(attrName, labelText, "Choose a site view:", true, externalEditorsCount);
		this.type = type;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return getAvailableSiteViews(((IWebMLElement) elem).getWebProject(), this.type);
	}

	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null) {
			return;
		}


		{
			// The nature check comes first, so such projects never reach the custom dialog.
			IProject project = MFPlugin.getDefault().getFile(elem.getRootElement()).getProject();
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
				super.editLinkActivated(propSection);
				return;
			}
		}

		@SuppressWarnings("unchecked")
		final List<ISiteView> siteViews = (List<ISiteView>) getAvailableElements(elem, false);

		// With no site view to choose, no dialog opens.
		if (siteViews == null || siteViews.isEmpty()) {
			return;

		} else {
			String oldIdRef = elem.valueOf(new StringBuilder().append('@')
					.append(getAttributeName()).toString());
			// An empty or missing id leaves nothing preselected.
			IMFElement currentSiteView = Strings.isNullOrEmpty(oldIdRef) ? null : elem.getElementById(oldIdRef);

			// The tree is exactly two levels: the input gives the site views, each site view has
			// no children, and any other parent throws.
			StaticEPElementsTreeContentProvider contentProvider = new StaticEPElementsTreeContentProvider(true, true) {
				
				@Override
				protected List<? extends IMFElement> doComputeChildrenFor(IMFElement parent) {
						
					if (this.getCurrentInput() == parent) {
						return siteViews;
					}
					if (siteViews.contains(parent)) {
						return Lists.newArrayList();
					}
					throw new RuntimeException("Invalid parent element " + parent);
				}
			};
			// A null path becomes an empty list, meaning no preselection.
			List<IMFElement> initialSelectionPath = contentProvider.computePath(currentSiteView);
			if (initialSelectionPath == null) {
				initialSelectionPath = Lists.newArrayList();
			}

			NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
					Workbenches.getActiveShell(),
					this.getTitleDialog(),
					this.getDescriptionDialog(),
					WebMLElementLabelProvider.INSTANCE,
					contentProvider,
					elem.getRootElement(),
					initialSelectionPath);
			selDialog.setHelpContextId("com.cyderex.ide.ui." + this.getClass().getSimpleName() + "Dialog");
			selDialog.setWidthChars(50);
			selDialog.setAutoExpandLevel(true);
			selDialog.setSelectionValidation(new Predicate() {

				@Override
				public boolean evaluate(Object object) {
					// The validator may receive a selection or a bare element, so a selection is
					// first reduced to its single element.
					if (object instanceof ISelection){
						object = Selections.getSingleElement((ISelection) object);
					}
					return object instanceof ISiteView;
				}
				
			});

			selDialog.setHelpContextId("com.cyderex.ide.ui." + this.getClass().getSimpleName() + "Dialog");

			if (selDialog.open() == Window.OK) {
				Object[] res = selDialog.getResult();
				// Only the first result is used, and only if it is a model element.
				if (res != null && res.length > 0 && res[0] instanceof IMFElement) {
					String newIdRef = ((IMFElement) res[0]).valueOf("@id");
					// Choosing the current site view again records no change.
					if (!oldIdRef.equals(newIdRef)) {
						propSection.valueChanged(getAttributeName(), newIdRef, "Change " + getLabelText());
					}
				}
			}
		}
	}

	/**
	 * Static so the filtering can be reused without an instance. For "all" it returns the list
	 * from getSiteViewList itself; otherwise it returns a new list.
	 */
	public final static List<ISiteView> getAvailableSiteViews(IWebProject webProject, final String type) {
		List<ISiteView> siteViews = webProject.getWebModel().getSiteViewList();
		String t = StringUtils.defaultIfEmpty(type, "all");
		if (t.equals("all")) {
			return siteViews;
		}
		List<ISiteView> filteredSiteViews = Lists.newArrayList();
		for (ISiteView  siteView : siteViews) {
			// For example, type "protected" keeps site views whose isProtected is true, while
			// "public" keeps those whose isProtected is false.
			if (siteView.isProtected() == t.equals("protected")) {
				filteredSiteViews.add(siteView);
			}
		}
		return filteredSiteViews;
	}
}
