/*
 * Supplies the tree content for an explorer view, sorting workspace projects and model-only style
 * and unit projects into labelled groups, enterprise working sets or plain working sets, and
 * expanding projects into folders, files and style group nodes. getChildren wraps computeChildren
 * and records each child's parent in a map, which getParent reads first. Group contents and the
 * enterprise sub-project map are rebuilt only when the workspace root is expanded, so the root
 * must be computed before groups, the other-projects node or parent lookups give current answers.
 * Availability of style and unit projects follows the configuration options for web, mobile, data
 * service and BPM modeling.
 */
package com.cyderex.ide.ui.explorer.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.HelpersGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorPaletteHandler;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.ui.IWorkingSet;

public final class WRExplorerContentProvider extends MFExplorerContentProvider {
	/**
	 * Holds one labelled group of projects under the workspace root. Its children are set in one
	 * batch and pruned of vanished projects each time they are read.
	 */
	static final class CydeRexProjectsGroup {

		/**
		 * Numeric category given at construction; the groups use 10 to 100 in steps of 10, with
		 * the other-projects group at 100.
		 */
		public final int category;

		public final String label;

		/**
		 * Array snapshot of the children, returned directly by getChildren; null until setChildren
		 * is first called.
		 */
		private Object[] fChildren;

		/**
		 * Read-only list of the same children, used as the source when getChildren prunes entries.
		 */
		private List<?> childrenList;

		/**
		 * When true, closed projects stay in the group as long as their location still exists on
		 * disk; only the other-projects group sets this.
		 */
		private final boolean acceptClosedProjects;

		public CydeRexProjectsGroup(int category, String label, boolean acceptClosedProjects) {
			this.acceptClosedProjects = acceptClosedProjects;
			this.category = category;
			this.label = label;
		}

		/**
		 * A null list is stored as empty, so getChildren never returns null. Returns this so the
		 * call can be chained, as the root expansion does when adding the other-projects group.
		 */
		private CydeRexProjectsGroup setChildren(List<?> children) {
			if (children == null) {
				children = Collections.emptyList();
			}
			childrenList = Collections.unmodifiableList(children);
			fChildren = children.toArray();
			return this;
		}

		/**
		 * Drops projects that are no longer accessible and, only if something was dropped, stores
		 * the shorter list again. Example: in the other-projects group a closed project whose
		 * folder still exists stays, while one whose folder was deleted is removed; in any other
		 * group every inaccessible project is removed.
		 */
		private Object[] getChildren() {
			if (fChildren == null) {
				setChildren(null);
			}
			boolean changed = false;
			// childrenList cannot be modified, so the pruning works on a copy.
			List<Object> newChildrenList = Lists.newArrayList(childrenList);
			for (Iterator<?> i = newChildrenList.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof IProject) {
					IProject prj = (IProject) obj;
					if (!prj.isAccessible()) {
						// An open project that is not accessible, or any inaccessible project in a
						// group that rejects closed projects, is removed outright.
						if (!acceptClosedProjects || prj.isOpen()) {
							i.remove();
							changed = true;
							continue;
						}
						// A project with no location, or whose location is missing on disk, is
						// removed even from a group that accepts closed projects.
						IPath path = prj.getLocation();
						File file = path != null ? path.toFile() : null;
						if (file == null || !file.exists()) {
							i.remove();
							changed = true;
							continue;
						}
					}
				}
			}
			if (changed) {
				setChildren(newChildrenList);
			}
			return fChildren;
		}
	}

	private static final String ENTERPRISE_NATURE_ID = "com.cyderex.ide.EnterpriseNature"; //$NON-NLS-1$

	private static final String DATA_MODEL_NATURE_ID = "com.cyderex.ide.DataModelNature"; //$NON-NLS-1$

	private static final String WEB_MODEL_NATURE_ID = "com.cyderex.ide.WebModelNature"; //$NON-NLS-1$

	private static final String MODULE_NATURE_ID = "com.cyderex.ide.ModuleNature"; //$NON-NLS-1$

	private static final String WR_PROJECT_NATURE_ID = "com.cyderex.ide.wrprojectnature"; //$NON-NLS-1$

	private static final String WEB_NATURE_ID = "com.cyderex.ide.WebNature"; //$NON-NLS-1$

	private static final String WR_STYLE_PROJECT_NATURE_ID = "com.cyderex.ide.styles.wrstylenature"; //$NON-NLS-1$

	private static final String WEB_STYLE_PROJECT_NATURE_ID = "com.cyderex.ide.styles.webstylenature"; //$NON-NLS-1$

	private static final String MOBILE_STYLE_PROJECT_NATURE_ID = "com.cyderex.ide.styles.mobilestylenature"; //$NON-NLS-1$

	private static final String WR_UNITS_NATURE_ID = "com.cyderex.ide.units.wrunitsnature"; //$NON-NLS-1$

	private static final String WEB_COMPONENTS_NATURE_ID = "com.cyderex.ide.units.webcomponentsnature"; //$NON-NLS-1$

	private static final String MOBILE_COMPONENTS_NATURE_ID = "com.cyderex.ide.units.mobilecomponentsnature"; //$NON-NLS-1$

	private static final String MOBILE_MODELING_NATURE_ID = "com.cyderex.ide.MobileNature"; //$NON-NLS-1$

	private static final String DATA_SERVICE_NATURE_ID = "com.cyderex.ide.DataServiceNature"; //$NON-NLS-1$

	private static final String BUSINESS_MODELING_NATURE_ID = "com.cyderex.bpm.businessmodelingnature"; //$NON-NLS-1$

	private static final String WR_BPM_COMPONENTS_PROJECT_NAME = "com.cyderex.components.web.bpm"; //$NON-NLS-1$

	/**
	 * Each group label is the nature's label with an "s" appended to form a plural heading.
	 */
	public static final String BPM_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			BUSINESS_MODELING_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup bpmProjectsGroup = new CydeRexProjectsGroup(10, //
			BPM_PROJECTS_GROUP_LABEL, false);

	public static final String WEB_COMPONENTS_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			WR_UNITS_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup webComponentsProjectsGroup = new CydeRexProjectsGroup(20, //
			WEB_COMPONENTS_PROJECTS_GROUP_LABEL, false);

	public static final String DATA_SERVICE_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			DATA_SERVICE_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup dataServiceProjectsGroup = new CydeRexProjectsGroup(30, //
			DATA_SERVICE_PROJECTS_GROUP_LABEL, false);

	public static final String ENTERPRISE_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			ENTERPRISE_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup enterpriseProjectsGroup = new CydeRexProjectsGroup(40, //
			ENTERPRISE_PROJECTS_GROUP_LABEL, false);

	public static final String MOBILE_COMPONENTS_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			MOBILE_COMPONENTS_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup mobileComponentsProjectsGroup = new CydeRexProjectsGroup(50, //
			MOBILE_COMPONENTS_PROJECTS_GROUP_LABEL, false);
	
	public static final String MOBILE_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			MOBILE_MODELING_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup mobileProjectsGroup = new CydeRexProjectsGroup(60, //
			MOBILE_PROJECTS_GROUP_LABEL, false);

	public static final String MOBILE_STYLE_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			MOBILE_STYLE_PROJECT_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup mobileStyleProjectsGroup = new CydeRexProjectsGroup(70, //
			MOBILE_STYLE_PROJECTS_GROUP_LABEL, false);

	public static final String WEB_STYLE_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			WR_STYLE_PROJECT_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup webStyleProjectsGroup = new CydeRexProjectsGroup(80, //
			WEB_STYLE_PROJECTS_GROUP_LABEL, false);

	public static final String WEB_PROJECTS_GROUP_LABEL = CydeRexNatures.getProjectNatureLabel(
			WEB_NATURE_ID) + "s"; //$NON-NLS-1$

	private final CydeRexProjectsGroup webProjectsGroup = new CydeRexProjectsGroup(90, //
			WEB_PROJECTS_GROUP_LABEL, false);

	private final CydeRexProjectsGroup otherProjectsGroup = new CydeRexProjectsGroup(100, //
			"Other Projects", true); //$NON-NLS-1$

	/**
	 * Groups enabled by the configuration options at construction; fixed for the provider's
	 * lifetime.
	 */
	private final Collection<CydeRexProjectsGroup> projectsGroups;

	/**
	 * Maps each child element to the element it was listed under, filled by getChildren and
	 * cleared each time the workspace root is expanded.
	 */
	private final Map<Object, Object> parents = Maps.newHashMap();

	/**
	 * Maps each sub project to the enterprise project whose working set contains it; rebuilt
	 * during root expansion and read by computeParent and the other-projects node.
	 */
	private final Map<IProject, IProject> subProjectToEnterpriseProject = Maps.newHashMap();

	/**
	 * The view passed in must be a WRExplorerView, since the show-hierarchy, model-folder and
	 * all-projects helpers cast it.
	 */
	public WRExplorerContentProvider(MFExplorerView explorerView) {
		super(explorerView);
		// A hash set does not keep insertion order, so the order of the groups here does not
		// decide the order of the root's children.
		Set<CydeRexProjectsGroup> groups = Sets.newHashSet();
		if (EnterpriseCore.isEnabled()) {
			groups.add(enterpriseProjectsGroup);
		}
		if (ConfigurationOptionsHelper.supportBPMModeling()) {
			groups.add(bpmProjectsGroup);
		}
		if (ConfigurationOptionsHelper.supportWebModeling()) {
			groups.add(webProjectsGroup);
			groups.add(webStyleProjectsGroup);
		}
		// The web components group is shown for web, data service or BPM modeling, since
		// components projects serve all three.
		if (ConfigurationOptionsHelper.supportWebModeling() || ConfigurationOptionsHelper.supportDataServiceModeling()
				|| ConfigurationOptionsHelper.supportBPMModeling()) {
			groups.add(webComponentsProjectsGroup);
		}
		if (ConfigurationOptionsHelper.supportMobileModeling()) {
			groups.add(mobileProjectsGroup);
			groups.add(mobileStyleProjectsGroup);
			groups.add(mobileComponentsProjectsGroup);
		}
		if (ConfigurationOptionsHelper.supportMobileModeling()
				|| ConfigurationOptionsHelper.supportDataServiceModeling()) {
			groups.add(dataServiceProjectsGroup);
		}
		// The other-projects group is always enabled; whether it appears depends on it having
		// children at root expansion.
		groups.add(otherProjectsGroup);
		this.projectsGroups = Collections.unmodifiableCollection(groups);
	}

	private boolean isShowHierarchy() {
		return ((WRExplorerView) explorerView).isShowHierarchy();
	}

	private boolean isShowModelFolder() {
		return ((WRExplorerView) explorerView).isShowModelFolder();
	}

	private boolean isShowAllProjects() {
		return ((WRExplorerView) explorerView).isShowAllProjects();
	}

	@Override
	public boolean hasChildren(Object element) {
		// A style project that reports itself unavailable shows no expand arrow, matching
		// computeChildren, which gives it no children.
		if (element instanceof IStyleProject) {
			IStyleProject styleProject = (IStyleProject) element;
			if (!styleProject.isAvailable(null)) {
				return false;
			}
		}
		return super.hasChildren(element);
	}

	/**
	 * Adds the workspace root at most once, and only if at least one listed project is non-null
	 * and accessible; the break stops after the first match.
	 */
	protected void fillParentsToRefresh(Collection<Object> parents, List<IProject> prjToRefresh) {
		for (IProject prj : prjToRefresh) {
			if (prj != null && prj.isAccessible()) {
				parents.add(Workspaces.getRoot());
				break;
			}
		}
	}

	/**
	 * Fails with an IllegalStateException if an element resolves to itself as parent, which would
	 * otherwise send the viewer into an endless walk up the tree.
	 */
	@Override
	public Object getParent(Object element) {
		Object parent = computeParent(element);
		Preconditions.checkState(parent != element);
		return parent;
	}

	/**
	 * Looks in the parents map first. Projects are then placed under their enterprise working set,
	 * either as the enterprise project itself or through the sub-project map. For files, the
	 * default projects are expanded so that getChildren indexes their folder trees, then the map
	 * is read again. Anything still unresolved goes to the superclass.
	 */
	private Object computeParent(Object element) {
		Object parent = parents.get(element);
		if (parent != null) {
			return parent;
		} else if (element instanceof IProject) {
			IProject project = (IProject) element;
			IProject parentEnterpriseProject = null;
			// An enterprise project's parent is its own enterprise working set, not a group.
			if (ProjectNatures.hasNature(project, ENTERPRISE_NATURE_ID)) {
				parentEnterpriseProject = project;
			} else {
				parentEnterpriseProject = subProjectToEnterpriseProject.get(project);
			}
			if (parentEnterpriseProject != null) {
				return EnterpriseUI.getDefault().getEnterpriseProjectWorkingSet(parentEnterpriseProject);
			}
			parent = parents.get(project);
		} else if (element instanceof File) {
			// Expanding each default project makes getChildren walk its whole folder tree
			// recursively, recording a parent for every file reached.
			for (Object defaultProject : CydeRexDefaultProjectsNode.INSTANCE.getChildren()) {
				getChildren(defaultProject);
			}
			parent = parents.get(element);
		}
		if (parent == null) {
			parent = super.getParent(element);
		}
		return parent;
	}

	/**
	 * Records each returned child's parent. Children of the workspace root, of entries of the
	 * default projects node and of directories are also expanded at once, so directory trees under
	 * those entries are indexed down to their leaves for getParent.
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IWorkspaceRoot) {
			// Expanding the root starts a fresh tree, so all recorded parents are discarded before
			// they are rebuilt.
			parents.clear();
		}
		Object[] children = computeChildren(parentElement);
		if (children != null && children.length > 0) {
			boolean invokeForChildren = false;
			if (parentElement instanceof IWorkspaceRoot) {
				invokeForChildren = true;
			} else if (CydeRexDefaultProjectsNode.INSTANCE.contains(parentElement)) {
				invokeForChildren = true;
			} else if (parentElement instanceof File) {
				invokeForChildren = true;
			}
			for (Object child : children) {
				parents.put(child, parentElement);
				if (invokeForChildren) {
					getChildren(child);
				}
			}
			return children;
		}
		return children;
	}

	/**
	 * Builds the children of one element, choosing the case by its type. The root yields working
	 * sets or project groups, groups and nodes yield their filtered contents, unit and style
	 * projects yield folders or style group nodes from disk, and workspace projects yield their
	 * resources with optional filtering. Any other element goes to the superclass.
	 */
	private Object[] computeChildren(Object parentElement) {
		if (parentElement instanceof IWorkspaceRoot) {
			IWorkingSet[] activeWorkingSets = explorerView.getActiveWorkingSets();
			for (CydeRexProjectsGroup group : projectsGroups) {
				// Resetting every group first means a group not filled below ends up empty rather
				// than keeping stale projects.
				group.setChildren(null);
			}
			subProjectToEnterpriseProject.clear();
			// In working-set mode the root shows the active working sets, the other-projects node
			// and the default projects node. The sub-project map is still filled so enterprise sub
			// projects can be placed and filtered.
			if (isShowWorkingSets()) {
				List<Object> workingSets = Lists.newArrayList();
				if (projectsGroups.contains(enterpriseProjectsGroup)) {
					for (Object child : super.getChildren(parentElement)) {
						if (child instanceof IProject) {
							IProject project = (IProject) child;
							if (ProjectNatures.hasNature(project, ENTERPRISE_NATURE_ID)) {
								try {
									IWorkingSet ws = null;
									// A failure to get the enterprise working set is swallowed
									// here, leaving ws null so the project is skipped; other
									// failures while reading the set are logged by the outer
									// catch.
									try {
										ws = EnterpriseUI.getDefault().getEnterpriseProjectWorkingSet(project);
									} catch (Throwable e) {
										// ignored
									}
									if (ws != null) {
										List<IProject> epPrjs = Lists.newArrayList();
										// Each working-set element is adapted to a project;
										// elements that do not adapt, and duplicates, are skipped.
										for (IAdaptable adaptable : ws.getElements()) {
											IProject prj = adaptable.getAdapter(IProject.class);
											if (prj != null && !epPrjs.contains(prj)) {
												epPrjs.add(prj);
											}
										}
										for (IProject subProject : epPrjs) {
											subProjectToEnterpriseProject.put(subProject, project);
										}
									}
								} catch (Throwable e) {
									Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
								}
							}
						}
					}
				}
				if (activeWorkingSets != null) {
					for (IWorkingSet ws : activeWorkingSets) {
						workingSets.add(ws);
					}
				}
				workingSets.add(OtherWorkingSetGroupNode.INSTANCE);
				workingSets.add(CydeRexDefaultProjectsNode.INSTANCE);
				return workingSets.toArray();
			}
			// In group mode every root child is sorted into a per-type list. Projects that match
			// no enabled group stay in otherProjects, which is the iterator's list, so removing an
			// entry means it was placed elsewhere or hidden.
			Object[] superChildren = super.getChildren(parentElement);
			List<IWorkingSet> epProjects = Lists.newArrayList();
			List<IProject> bpmProjects = Lists.newArrayList();
			List<IProject> webProjects = Lists.newArrayList();
			List<Object> webStyleProjects = Lists.newArrayList();
			Set<String> webStyleProjectNames = Sets.newHashSet();
			List<Object> mobileStyleProjects = Lists.newArrayList();
			Set<String> mobileStyleProjectNames = Sets.newHashSet();
			List<Object> webComponentsProjects = Lists.newArrayList();
			Set<String> webComponentsProjectNames = Sets.newHashSet();
			List<Object> mobileComponentsProjects = Lists.newArrayList();
			Set<String> mobileComponentsProjectNames = Sets.newHashSet();
			List<Object> mobileProjects = Lists.newArrayList();
			List<Object> dataServiceProjects = Lists.newArrayList();
			List<Object> otherProjects = Lists.newArrayList(superChildren);
			for (Iterator<Object> i = otherProjects.iterator(); i.hasNext();) {
				IProject project = (IProject) i.next();
				// Closed projects skip all classification and the show-all check, so they always
				// remain in otherProjects.
				if (!project.isOpen()) {
					continue;
				} else if (projectsGroups.contains(enterpriseProjectsGroup)) {
					if (ProjectNatures.hasNature(project, ENTERPRISE_NATURE_ID)) {
						try {
							// An enterprise project is listed as its working set, and its members
							// are mapped as sub projects. If this fails, the error is logged and
							// the project stays in the other projects.
							IWorkingSet ws = EnterpriseUI.getDefault().getEnterpriseProjectWorkingSet(project);
							epProjects.add(ws);
							List<IProject> epPrjs = Lists.newArrayList();
							for (IAdaptable adaptable : ws.getElements()) {
								IProject prj = adaptable.getAdapter(IProject.class);
								if (prj != null && !epPrjs.contains(prj)) {
									epPrjs.add(prj);
								}
							}
							for (IProject subProject : epPrjs) {
								subProjectToEnterpriseProject.put(subProject, project);
							}
							i.remove();
							continue;
						} catch (Throwable e) {
							Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
							continue;
						}
					} else if (ProjectNatures.hasNature(project, DATA_MODEL_NATURE_ID)
							|| ProjectNatures.hasNature(project, WEB_MODEL_NATURE_ID)
							|| ProjectNatures.hasNature(project, MODULE_NATURE_ID)) {
						// Sub-project detection depends on iteration order: a model project seen
						// after its enterprise project is found in the map, while one seen earlier
						// is resolved through its enterprise sub-project data below.
						if (subProjectToEnterpriseProject.containsKey(project)) {
							i.remove();
							continue;
						}
						else {
							IProject ep = null;
							try {
								IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
								// A missing sub project raises a NullPointerException, which the
								// catch below treats like any other lookup failure, leaving ep
								// null.
								Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
								// Only a non-shared sub project whose enterprise project is
								// accessible is hidden here; shared or orphaned model projects go
								// on to nature classification.
								if (!epSubProject.isShared()) {
									IProject prj = Workspaces.getRoot().getProject(epSubProject.getRelativeEnterpriseProjectName());
									if (prj != null && prj.isAccessible()) {
										ep = epSubProject.getRelativeEnterpriseProject().getProject();	
									}
								}
							} catch (Throwable exception) {
								// These failures are logged only when MF debugging is enabled.
								if (MFDebugHelper.ENABLED) {
									Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
								}
							}
							if (ep != null && ep.isAccessible()) {
								i.remove();
								continue;
							}
						}
					}
				}
				// The first matching nature decides the group. If that group is disabled, the
				// project falls through to the show-all check instead of trying later natures.
				if (ProjectNatures.hasNature(project, WR_PROJECT_NATURE_ID)
						|| ProjectNatures.hasNature(project, WEB_NATURE_ID)) {
					if (projectsGroups.contains(webProjectsGroup)) {
						webProjects.add(project);
						i.remove();
						continue;
					}
				} else if (ProjectNatures.hasNature(project, WR_STYLE_PROJECT_NATURE_ID)
						|| ProjectNatures.hasNature(project, WEB_STYLE_PROJECT_NATURE_ID)) {
					if (projectsGroups.contains(webStyleProjectsGroup)) {
						webStyleProjects.add(project);
						webStyleProjectNames.add(project.getName());
						i.remove();
						continue;
					}
				} else if (ProjectNatures.hasNature(project, MOBILE_STYLE_PROJECT_NATURE_ID)) {
					if (projectsGroups.contains(mobileStyleProjectsGroup)) {
						mobileStyleProjects.add(project);
						mobileStyleProjectNames.add(project.getName());
						i.remove();
						continue;
					}
				} else if (ProjectNatures.hasNature(project, WR_UNITS_NATURE_ID)
						|| ProjectNatures.hasNature(project, WEB_COMPONENTS_NATURE_ID)) {
					if (projectsGroups.contains(webComponentsProjectsGroup)) {
						webComponentsProjects.add(project);
						webComponentsProjectNames.add(project.getName());
						i.remove();
						continue;
					}
				} else if (ProjectNatures.hasNature(project, MOBILE_COMPONENTS_NATURE_ID)) {
					if (projectsGroups.contains(mobileComponentsProjectsGroup)) {
						mobileComponentsProjects.add(project);
						mobileComponentsProjectNames.add(project.getName());
						i.remove();
						continue;
					}
				} else if (ProjectNatures.hasNature(project, MOBILE_MODELING_NATURE_ID)) {
					if (projectsGroups.contains(mobileProjectsGroup)) {
						mobileProjects.add(project);
						i.remove();
						continue;
					}
				} else if (ProjectNatures.hasNature(project, DATA_SERVICE_NATURE_ID)) {
					if (projectsGroups.contains(dataServiceProjectsGroup)) {
						dataServiceProjects.add(project);
						i.remove();
						continue;
					}
				} else if (ProjectNatures.hasNature(project, BUSINESS_MODELING_NATURE_ID)) {
					if (projectsGroups.contains(bpmProjectsGroup)) {
						bpmProjects.add(project);
						i.remove();
						continue;
					}
				}

				// Without show-all, an open project that matched no enabled group is hidden rather
				// than placed under Other Projects.
				if (!isShowAllProjects() && project.isOpen()) {
					i.remove();
					continue;
				}
			}
			// Style projects known only to the style model are added after workspace projects and
			// deduplicated by name, so a workspace project wins over a model entry with the same
			// name.
			if (projectsGroups.contains(webStyleProjectsGroup)) {
				for (IStyleProject styleProject : StylesPlugin.getAllStyleProjects()) {
					if (WR_STYLE_PROJECT_NATURE_ID.equals(styleProject.getNatureId())
							|| WEB_STYLE_PROJECT_NATURE_ID.equals(styleProject.getNatureId())) {
						if (isAvailable(styleProject)) {
							if (!webStyleProjectNames.contains(styleProject.getName())) {
								webStyleProjects.add(styleProject);
								webStyleProjectNames.add(styleProject.getName());
							}
						}
					}
				}
			}
			if (projectsGroups.contains(mobileStyleProjectsGroup)) {
				for (IStyleProject styleProject : StylesPlugin.getAllStyleProjects()) {
					if (MOBILE_STYLE_PROJECT_NATURE_ID.equals(styleProject.getNatureId())) {
						if (isAvailable(styleProject)) {
							if (!mobileStyleProjectNames.contains(styleProject.getName())) {
								mobileStyleProjects.add(styleProject);
								mobileStyleProjectNames.add(styleProject.getName());
							}
						}
					}
				}
			}
			// Legacy web units are added before current web units, and both are deduplicated by
			// external name against the names already collected. On a clash the first entry seen
			// is kept.
			if (projectsGroups.contains(webComponentsProjectsGroup)) {
				for (IUnitProject unitProject : UnitsPlugin.getUnitModel(ComponentsProjectType.WEB_OLD)
						.getUnitProjects(null)) {
					if (!isAvailable(unitProject)) {
						continue;
					}
					String extPrjName = unitProject.getExternalName();
					if (!webComponentsProjectNames.contains(extPrjName)) {
						webComponentsProjects.add(unitProject);
						webComponentsProjectNames.add(extPrjName);
					}
				}
				for (IUnitProject unitProject : UnitsPlugin.getUnitModel(ComponentsProjectType.WEB)
						.getUnitProjects(null)) {
					if (!isAvailable(unitProject)) {
						continue;
					}
					String extPrjName = unitProject.getExternalName();
					if (!webComponentsProjectNames.contains(extPrjName)) {
						webComponentsProjects.add(unitProject);
						webComponentsProjectNames.add(extPrjName);
					}
				}
			}
			if (projectsGroups.contains(mobileComponentsProjectsGroup)) {
				for (IUnitProject unitProject : UnitsPlugin.getUnitModel(ComponentsProjectType.MOBILE)
						.getUnitProjects(null)) {
					if (!isAvailable(unitProject)) {
						continue;
					}
					String extPrjName = unitProject.getExternalName();
					if (!mobileComponentsProjectNames.contains(extPrjName)) {
						mobileComponentsProjects.add(unitProject);
						mobileComponentsProjectNames.add(extPrjName);
					}
				}
			}
			// Every group is filled here, including disabled ones, but only enabled groups are
			// returned below.
			enterpriseProjectsGroup.setChildren(epProjects);
			bpmProjectsGroup.setChildren(bpmProjects);
			webProjectsGroup.setChildren(webProjects);
			webStyleProjectsGroup.setChildren(webStyleProjects);
			mobileStyleProjectsGroup.setChildren(mobileStyleProjects);
			webComponentsProjectsGroup.setChildren(webComponentsProjects);
			mobileComponentsProjectsGroup.setChildren(mobileComponentsProjects);
			mobileProjectsGroup.setChildren(mobileProjects);
			dataServiceProjectsGroup.setChildren(dataServiceProjects);
			// Enabled groups are listed even when empty; only the other-projects group is left out
			// when it has nothing, and its children are then reset to empty.
			List<CydeRexProjectsGroup> children = Lists.newArrayList();
			for (CydeRexProjectsGroup group : projectsGroups) {
				if (group == otherProjectsGroup) {
					if (!otherProjects.isEmpty()) {
						children.add(otherProjectsGroup.setChildren(otherProjects));
					} else {
						otherProjectsGroup.setChildren(null);
					}
					continue;
				}
				children.add(group);
			}
			return children.toArray();
		} else if (parentElement instanceof CydeRexProjectsGroup) {
			return ((CydeRexProjectsGroup) parentElement).getChildren();
		} else if (parentElement instanceof CydeRexDefaultProjectsNode) {
			List<Object> children = Lists.newArrayList();
			for (Object child : ((CydeRexDefaultProjectsNode) parentElement).getChildren()) {
				if (child instanceof IUnitProject) {
					if (!isAvailable((IUnitProject) child)) {
						continue;
					}
				} else if (child instanceof IStyleProject) {
					if (!isAvailable((IStyleProject) child)) {
						continue;
					}
				}
				children.add(child);
			}
			return children.toArray();
		} else if (parentElement instanceof OtherWorkingSetGroupNode) {
			Set<IProject> workingSetsChildren = Sets.newHashSet();
			IWorkingSet[] activeWorkingSets = explorerView.getActiveWorkingSets();
			if (activeWorkingSets != null) {
				for (IWorkingSet ws : activeWorkingSets) {
					for (IAdaptable adaptable : ws.getElements()) {
						IProject prj = (adaptable != null ? adaptable.getAdapter(IProject.class) : null);
						if (prj != null && !workingSetsChildren.contains(prj)) {
							workingSetsChildren.add(prj);
						}
					}
				}
			}
			Set<IProject> otherProjects = Sets.newHashSet();
			for (IProject project : Workspaces.getRoot().getProjects()) {
				if (!workingSetsChildren.contains(project)) {
					otherProjects.add(project);
				}
			}
			// sub projects of an enterprise project shown in a working set are not "other" projects
			for (Map.Entry<IProject, IProject> entry : subProjectToEnterpriseProject.entrySet()) {
				if (workingSetsChildren.contains(entry.getValue())) {
					otherProjects.remove(entry.getKey());
				}
			}
			return otherProjects.toArray();
		} else if (parentElement instanceof IWorkingSet) {
			IWorkingSet set = (IWorkingSet) parentElement;
			String name = set.getName();
			List<Object> children = Lists.newArrayList();
			for (IAdaptable adaptable : set.getElements()) {
				IProject prj = (adaptable != null ? adaptable.getAdapter(IProject.class) : null);
				if (prj != null && !children.contains(prj)) {
					children.add(prj);
				}
			}
			if (!children.isEmpty()) {
				// The set's name is used as a project name, so only a set whose name matches an
				// enterprise project takes this path.
				IProject enterpriseProject = Workspaces.getRoot().getProject(name);
				if (ProjectNatures.hasNature(enterpriseProject, ENTERPRISE_NATURE_ID)) {
					children.remove(enterpriseProject);
					// Reuses the project branch of computeChildren, so the enterprise project's
					// resources appear at working-set level; duplicates and nulls are skipped.
					for (Object child : computeChildren(enterpriseProject)) {
						if (child != null && !children.contains(child)) {
							children.add(child);
						}
					}
					// The sub-project lookup for an enterprise project is cast to
					// IEnterpriseProject to read its member projects.
					IEnterpriseProject ep = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(enterpriseProject);
					Collection<IProject> subPrjs = ep.getProjects();
					// Only project entries are filtered; folders and files from the enterprise
					// project pass through unchanged.
					for (Iterator<?> i = children.iterator(); i.hasNext();) {
						Object obj = i.next();
						if (obj instanceof IProject) {
							IProject prj = (IProject) obj;
							if (!prj.exists() || !subPrjs.contains(prj)) {
								i.remove();
							}
						}
					}
					return children.toArray();
				} else {
					// Any other non-empty working set is listed through
					// WRExplorerHelper.getCydeRexProjects.
					List<IProject> projects = WRExplorerHelper.getCydeRexProjects(set);
					return projects.toArray();
				}
			} else {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		} else if (parentElement instanceof IUnitProject) {
			List<File> files = Lists.newArrayList();
			IUnitProject compProject = (IUnitProject) parentElement;
			File projectFolder = new File(compProject.getAbsolutePath());
			File componentsFolder = new File(projectFolder, "Components");
			if (componentsFolder.isDirectory()) {
				files.add(componentsFolder);
			}
			File eventsFolder = new File(projectFolder, "Events");
			if (eventsFolder.isDirectory()) {
				files.add(eventsFolder);
			}
			File validationRulesFolder = new File(projectFolder, "ValidationRules");
			if (validationRulesFolder.isDirectory()) {
				files.add(validationRulesFolder);
			}
			if (ComponentsProjectType.MOBILE == compProject.getComponentsProjectType()) {
				File nativePlugins = new File(projectFolder, "NativePlugins");
				if (nativePlugins.isDirectory()) {
					files.add(nativePlugins);
				}
				File srcDir = new File(projectFolder, "src");
				if (srcDir.isDirectory()) {
					files.add(srcDir);
				}
			}
			return files.toArray(new File[0]);
		} else if (parentElement instanceof IStyleProject) {
			IStyleProject styleProject = (IStyleProject) parentElement;
			if (!styleProject.isAvailable(null)) {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			// listFiles returns null when the path is not a readable directory, which is reported
			// as no children.
			File[] files = new File(styleProject.getAbsolutePath()).listFiles(STYLE_PROJECT_FILTER);
			if (files == null) {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			// In hierarchy mode the raw files are reduced to directories other than Components
			// plus Layout.xml. Group nodes follow: element layout groups by type, then page
			// groups, then helpers, each added only if it has children.
			if (isShowHierarchy()) {
				List<Object> allNodes = Lists.newArrayList();
				for (File file : files) {
					// Components is replaced by the layout group nodes added below, so it is not
					// listed as a plain folder.
					if ((file.isDirectory() && !file.getName().equals("Components")) || file.getName().equals("Layout.xml")) {
						allNodes.add(file);
					}
				}
				Map<IElementLayout.Type, ElementLayoutGroupNode> styleNodes = new EnumMap<IElementLayout.Type, ElementLayoutGroupNode>(
						IElementLayout.Type.class);
				List<ElementLayoutGroupNode> nodes = new ArrayList<ElementLayoutGroupNode>(8);
				for (IElementLayout.Type type : IElementLayout.Type.values()) {
					ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type, styleProject, 1, null, false);
					if (groupNode.getChildren().length > 0) {
						nodes.add(groupNode);
						styleNodes.put(type, groupNode);
					}
				}
				Map<IStylePage.Type, StylePageGroupNode> styleNodes2 = new EnumMap<IStylePage.Type, StylePageGroupNode>(
						IStylePage.Type.class);
				List<StylePageGroupNode> nodes2 = new ArrayList<StylePageGroupNode>(2);
				for (IStylePage.Type type : IStylePage.Type.values()) {
					StylePageGroupNode groupNode = new StylePageGroupNode(type, styleProject, 2);
					if (groupNode.getChildren().length > 0) {
						nodes2.add(groupNode);
						styleNodes2.put(type, groupNode);
					}
				}
				List<HelpersGroupNode> nodes3 = new ArrayList<HelpersGroupNode>(1);
				HelpersGroupNode groupNode = new HelpersGroupNode(styleProject, 3);
				if (groupNode.getChildren().length > 0) {
					nodes3.add(groupNode);
				}
				allNodes.addAll(nodes);
				allNodes.addAll(nodes2);
				allNodes.addAll(nodes3);
				return allNodes.toArray();
			}
			return files;
		} else if (parentElement instanceof File) {
			// Plain directories list their filtered entries; a file or unreadable directory gives
			// an empty array.
			File[] files = ((File) parentElement).listFiles(FILE_FILTER);
			if (files == null) {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			return files;
		} else if (parentElement instanceof IStyleComponentType) {
			return ((IStyleComponentType) parentElement).getComponentLayouts().toArray();
		} else if (parentElement instanceof IStyleGroupNode) {
			return ((IStyleGroupNode) parentElement).getChildrenAsResources();
		} else if (parentElement instanceof IProject) {
			IProject project = (IProject) parentElement;
			Object[] children = super.getChildren(project);
			if (isShowHierarchy()) {
				IStyleModelElement styleElem = StylesPlugin.getStyleModel().getElementByResource(project);
				if (styleElem instanceof IStyleProject) {
					List<Object> allNodes = Lists.newArrayList();
					for (Object child : children) {
						// Keeps folders other than Components and files that are neither .template
						// files nor style pages, since pages and layouts appear through the group
						// nodes added afterwards.
						if ((child instanceof IFolder && !((IFolder) child).getName().equals("Components"))
								|| (child instanceof IFile && !((IFile) child).getName().endsWith(".template")
										&& !StylesPlugin.hasPageExtension(((IFile) child).getName()))) {
							allNodes.add(child);
						}
					}
					Map<IElementLayout.Type, ElementLayoutGroupNode> styleNodes = new EnumMap<IElementLayout.Type, ElementLayoutGroupNode>(
							IElementLayout.Type.class);
					List<ElementLayoutGroupNode> nodes = new ArrayList<ElementLayoutGroupNode>(8);
					for (IElementLayout.Type type : IElementLayout.Type.values()) {
						ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type, (IStyleProject) styleElem, 1,
								null, false);
						if (groupNode.getChildren().length > 0) {
							nodes.add(groupNode);
							styleNodes.put(type, groupNode);
						}
					}
					Map<IStylePage.Type, StylePageGroupNode> styleNodes2 = new EnumMap<IStylePage.Type, StylePageGroupNode>(
							IStylePage.Type.class);
					List<StylePageGroupNode> nodes2 = new ArrayList<StylePageGroupNode>(2);
					for (IStylePage.Type type : IStylePage.Type.values()) {
						StylePageGroupNode groupNode = new StylePageGroupNode(type, (IStyleProject) styleElem, 2);
						if (groupNode.getChildren().length > 0) {
							nodes2.add(groupNode);
							styleNodes2.put(type, groupNode);
						}
					}
					List<HelpersGroupNode> nodes3 = new ArrayList<HelpersGroupNode>(1);
					HelpersGroupNode groupNode = new HelpersGroupNode((IStyleProject) styleElem, 3);
					if (groupNode.getChildren().length > 0) {
						nodes3.add(groupNode);
					}
					allNodes.addAll(nodes);
					allNodes.addAll(nodes2);
					allNodes.addAll(nodes3);
					return allNodes.toArray();
				}
			}
			// When the model folder is hidden, only the first folder equal to the project's Model
			// folder is dropped; every other child is kept in order.
			if (!isShowModelFolder() && CydeRexNatures.isModelFileProjectBased(project)) {
				List<Object> allNodes = Lists.newArrayList();
				boolean foundModelFolder = false;
				for (Object child : children) {
					if (!foundModelFolder && child instanceof IFolder) {
						IFolder folder = (IFolder) child;
						IFolder modelFolder = project.getFolder("Model");
						if (folder.equals(modelFolder)) {
							foundModelFolder = true;
						} else {
							allNodes.add(child);
						}
					} else {
						allNodes.add(child);
					}
				}
				return allNodes.toArray();
			}
			return children;
		}
		return super.getChildren(parentElement);
	}

	/**
	 * Decides whether a unit project belongs in the tree under the current configuration and
	 * hidden-name list. Types other than legacy web, mobile and web raise a RuntimeException.
	 */
	private static boolean isAvailable(IUnitProject unitProject) {
		// Legacy web units need web or data service support, and the BPM components project also
		// needs BPM support.
		if (unitProject.getComponentsProjectType() == ComponentsProjectType.WEB_OLD) {
			if (!ConfigurationOptionsHelper.supportWebModeling() && !ConfigurationOptionsHelper.supportDataServiceModeling()) {
				return false;
			}
			if (WR_BPM_COMPONENTS_PROJECT_NAME.equals(unitProject.getInternalName())
					&& !ConfigurationOptionsHelper.supportBPMModeling()) {
				return false;
			}
			String extPrjName = unitProject.getExternalName();
			if (AbstractCydeRexViewEditorPaletteHandler.getHiddenExternalNames().contains(extPrjName)) {
				return false;
			}
			// In data-service-only mode a legacy web unit is shown only if its components project
			// has a validation rule or the unit has an operation component type. Example: a unit
			// with neither, and no matching components project, returns false.
			if (!ConfigurationOptionsHelper.supportWebModeling() && ConfigurationOptionsHelper.supportDataServiceModeling()) {
				boolean found = false;
				IComponentsProject componentsProject = ComponentsCore.getDefault().findProject(extPrjName, null,
						ComponentsProjectType.WEB_OLD);
				if (componentsProject != null) {
					found = componentsProject.getValidationRules().iterator().hasNext();
				}
				if (!found) {
					for (ITopPluginType<?, ?, ?> unitType : unitProject.getTopPluginTypes()) {
						if (unitType instanceof IComponentType && ((IComponentType) unitType).isOperation()) {
							found = true;
							break;
						}
					}

				}
				if (!found) {
					return false;
				}
			}
		} else if (unitProject.getComponentsProjectType() == ComponentsProjectType.MOBILE) {
			if (!ConfigurationOptionsHelper.supportMobileModeling()) {
				return false;
			}
			String extPrjName = unitProject.getExternalName();
			if (AbstractCydeRexViewEditorPaletteHandler.getHiddenExternalNames().contains(extPrjName)) {
				return false;
			}
		} else if (unitProject.getComponentsProjectType() == ComponentsProjectType.WEB) {
			if (!ConfigurationOptionsHelper.supportWebModeling()) {
				return false;
			}
			String extPrjName = unitProject.getExternalName();
			if (AbstractCydeRexViewEditorPaletteHandler.getHiddenExternalNames().contains(extPrjName)) {
				return false;
			}
		} else {
			throw new RuntimeException("Unxpected project " + unitProject);
		}
		return true;
	}

	/**
	 * Style projects are available by nature: both web style natures follow web support, the
	 * mobile nature follows mobile support, and any other nature raises a RuntimeException.
	 */
	private static boolean isAvailable(IStyleProject styleProject) {
		if (WR_STYLE_PROJECT_NATURE_ID.equals(styleProject.getNatureId())) {
			return ConfigurationOptionsHelper.supportWebModeling();
		} else if (WEB_STYLE_PROJECT_NATURE_ID.equals(styleProject.getNatureId())) {
			return ConfigurationOptionsHelper.supportWebModeling();
		} else if (MOBILE_STYLE_PROJECT_NATURE_ID.equals(styleProject.getNatureId())) {
			return ConfigurationOptionsHelper.supportMobileModeling();
		} else {
			throw new RuntimeException("Unxpected project " + styleProject);
		}
	}

	/**
	 * Tells whether an element is the src folder of a unit project. A File needs a unit project as
	 * its tree parent. A workspace folder needs a parent project whose canonical location matches
	 * a unit project of any components type.
	 */
	public static boolean isSrcComponentsFolder(Object element, ITreeContentProvider treeContentProvider) {
		if (element instanceof File) {
			File file = (File) element;
			if (file.isDirectory() && "src".equals(file.getName())) {
				Object parent = treeContentProvider.getParent(element);
				return parent instanceof IUnitProject;
			}
		} else if (element instanceof IFolder) {
			IFolder folder = (IFolder) element;
			if ("src".equals(folder.getName())) {
				Object parent = treeContentProvider.getParent(element);
				if (parent instanceof IProject) {
					File dir = ((IProject) parent).getLocation().toFile();
					if (dir != null && dir.isDirectory()) {
						String path = null;
						try {
							// If the canonical path cannot be resolved, the error is logged and
							// path stays null, which makes the check return false.
							path = dir.getCanonicalPath();
						} catch (IOException e) {
							Logs.logError(e, WRUIPlugin.getDefault().getBundle());
						}
						if (Strings.isNullOrEmpty(path)) {
							return false;
						}
						for (ComponentsProjectType type : ComponentsProjectType.values()) {
							if (UnitsPlugin.getUnitModel(type).getUnitProjectByAbsolutePath(path) != null) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether an element is a NativePlugins folder of a unit or style project, using the
	 * parent from the given tree provider. Workspace folders are matched by their project's
	 * canonical location against the unit models, then by project name against each style nature.
	 */
	public static boolean isNativePluginsFolder(Object element, ITreeContentProvider treeContentProvider) {
		if (element instanceof File) {
			File file = (File) element;
			if (file.isDirectory() && "NativePlugins".equals(file.getName())) {
				Object parent = treeContentProvider.getParent(element);
				return parent instanceof IUnitProject || parent instanceof IStyleProject;
			}
		} else if (element instanceof IFolder) {
			IFolder folder = (IFolder) element;
			if ("NativePlugins".equals(folder.getName())) {
				Object parent = treeContentProvider.getParent(element);
				if (parent instanceof IProject) {
					File dir = ((IProject) parent).getLocation().toFile();
					if (dir != null && dir.isDirectory()) {
						String path = null;
						try {
							path = dir.getCanonicalPath();
						} catch (IOException e) {
							Logs.logError(e, WRUIPlugin.getDefault().getBundle());
						}
						if (Strings.isNullOrEmpty(path)) {
							return false;
						}
						for (ComponentsProjectType type : ComponentsProjectType.values()) {
							if (UnitsPlugin.getUnitModel(type).getUnitProjectByAbsolutePath(path) != null) {
								return true;
							}
						}
						// A parent project that is not a unit project can still qualify if the
						// style model knows a style project of that name under any style nature.
						for (String styleProjectNatureId : StylesPlugin.STYLE_PROJECT_NATURE_IDS) {
							if (StylesPlugin.getStyleModel().getStyleProject(((IProject) parent).getName(), styleProjectNatureId, null) != null) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

}
