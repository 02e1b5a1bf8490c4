/*
 * Supplies tree children for a viewer whose input is a web project, and leaves the actual child
 * lookup to subclasses. On each input change it resolves the enterprise project. Projects with the
 * data service, mobile, business modelling or wr nature get none. An enterprise-nature project is
 * used itself. Any other project uses the project named by the currentEnterpriseProjectName
 * attribute. Children can be copied and sorted. With owner projects shown and an enterprise
 * project known, the input's children are grouped by owner project. The projects become the
 * top-level nodes, and their children are later served from the cached groups.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.viewers.StaticTreeContentProvider;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.IWebProject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;

/**
 * A content provider which extracts and possibly sorts the children of an
 * enterprise project shared element.
 * 
 *
 */
public abstract class StaticEPElementsTreeContentProvider extends
		StaticTreeContentProvider {

	/**
	 * When true, and an enterprise project was resolved, the input's children are shown under
	 * owner project nodes instead of directly.
	 */
	private final boolean showOwnerProjects;
	/**
	 * Children grouped by owner project, filled only when the viewer input itself is expanded with
	 * owner projects shown. Cleared on dispose and on input change.
	 */
	private final Map<IProject, Object[]> childrenByProject = Maps
			.newHashMap();
	/**
	 * Null when the input is null or its project has one of the excluded natures; a null value
	 * disables owner project grouping.
	 */
	private IEnterpriseProject fEnterpriseProject;

	private final boolean autoSorting;

	public StaticEPElementsTreeContentProvider(boolean showOwnerProjects,
			boolean autoSorting) {
		this.showOwnerProjects = showOwnerProjects;
		this.autoSorting = autoSorting;
	}

	protected void handleDispose() {
		childrenByProject.clear();
	}

	protected final void handleInputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Reset before any check, so a null input or an excluded project leaves no stale project
		// or cached groups behind.
		fEnterpriseProject = null;
		childrenByProject.clear();
		if (newInput == null)
			return;
		// Any non-null input other than an IWebProject fails here with IllegalStateException.
		Preconditions.checkState(newInput instanceof IWebProject);
		IWebProject webProject = (IWebProject) newInput;
		IProject mainEP = getProject(webProject);
		if (ProjectNatures.hasNature(mainEP, "com.cyderex.ide.wrprojectnature")
				|| ProjectNatures.hasNature(mainEP, "com.cyderex.ide.DataServiceNature")
				|| ProjectNatures.hasNature(mainEP, "com.cyderex.bpm.businessmodelingnature")
				|| ProjectNatures.hasNature(mainEP, "com.cyderex.ide.MobileNature")) {
			mainEP = null;
		} else if (!ProjectNatures.hasNature(mainEP, "com.cyderex.ide.EnterpriseNature")) {
			// A project without enterprise nature points to its enterprise project by name,
			// resolved in the workspace root.
			String projName = webProject.valueOf("@currentEnterpriseProjectName");
			mainEP = Workspaces.getRoot().getProject(projName);
		}
		if (mainEP != null)
			fEnterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(mainEP);
	}

	protected IProject getProject(IWebProject webProject) {
		return MFPlugin.getDefault().getFile(webProject).getProject();
	}

	protected abstract List<? extends IMFElement> doComputeChildrenFor(
			IMFElement parent);

	protected final Object[] computeChildrenFor(Object parent) {
		// Owner project nodes are answered from the groups cached when the input was expanded;
		// other parents go to the subclass.
		if (childrenByProject.containsKey(parent))
			return childrenByProject.get(parent);
		List<? extends IMFElement> children = doComputeChildrenFor((IMFElement) parent);
		// A null result from the subclass is passed on as null children, with no sorting or
		// grouping.
		if (children == null)
			return null;

		if (autoSorting) {
			// Sorting works on a copy, so the list returned by the subclass keeps its order.
			children = Lists.newArrayList(children);
			Collections.sort(children, new Comparator<IMFElement>() {
				@Override
				public int compare(IMFElement o1, IMFElement o2) {
					Class<? extends IMFElement> c1 = o1.getPublicType();
					Class<? extends IMFElement> c2 = o2.getPublicType();
					// Elements of the same public type are ordered by label ignoring case, so
					// "beta" comes after "Alpha". Mixed types use the tree children comparator.
					if (c1==c2) {
						String s1 = WebMLElementLabelProvider.INSTANCE.getText(o1);
						String s2 = WebMLElementLabelProvider.INSTANCE.getText(o2);
						return s1.compareToIgnoreCase(s2);
					}
					return WebMLTreeChildrenComparator.INSTANCE.compare(o1, o2);
				}
			});
		}
		if (showOwnerProjects && fEnterpriseProject!=null) {
			if (getCurrentInput() == parent) {
				// The grouping may run only while the cache is empty; a second pass before dispose
				// or an input change fails this check.
				Preconditions.checkState(childrenByProject.isEmpty());
				Map<IProject, List<IMFElement>> map = Maps.newHashMap();
				for (IMFElement child : children) {
					IProject ownerProject = EnterpriseCore
							.retrieveOwnerProject(child);
					List<IMFElement> list = map.get(ownerProject);
					if (list == null) {
						list = Lists.newArrayList();
						map.put(ownerProject, list);
					}
					// The same child is added to a project's group at most once.
					if (!list.contains(child))
						list.add(child);
				}
				for (Map.Entry<IProject, List<IMFElement>> entry : map.entrySet()) {
					Object[] objs = entry.getValue().toArray();
					childrenByProject.put(entry.getKey(), objs);
				}
				List<IProject> projects = Lists.newArrayList(map.keySet());
				Collections.sort(projects,
						WebMLCaseInsensitiveLabelComparator.DEFAULT_PROJECT_COMPARATOR_IGNORING_CASE);
				// Project nodes are ordered case-insensitively by label, and expanding one returns
				// its cached group.
				return projects.toArray();
			}
			// Only the viewer input is grouped; deeper parents get their plain, possibly sorted,
			// children.
			return children.toArray();
		}
		return children.toArray();
	}
}
