/*
 * Holds a lazily created singleton with UI rules for enterprise projects: it decides whether
 * model-editing actions are enabled from the natures of the selected project, filters and gates
 * property sections through EnterpriseCore, and keeps one workbench working set per enterprise
 * project. The working sets come from a cache that the constructor fills for every existing
 * enterprise project, and each call to getEnterpriseProjectWorkingSet brings that set's elements
 * back in line with the sub-projects EnterpriseCore reads. Static helpers resolve project template
 * files from the plug-in bundle and close open editors, with an optional save prompt.
 */
package com.cyderex.ide.ui.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.AddBPMResourceAction;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddContextParameterAction;
import com.cyderex.ide.ui.actions.AddCookieStorageProviderAction;
import com.cyderex.ide.ui.actions.AddDatabaseAction;
import com.cyderex.ide.ui.actions.AddDatabaseInWebProjectAction;
import com.cyderex.ide.ui.actions.AddRunningProfileAction;
import com.cyderex.ide.ui.actions.AddSMTPServerAction;
import com.cyderex.ide.ui.actions.AddServiceDataProviderAction;
import com.cyderex.ide.ui.actions.AddServiceViewAction;
import com.cyderex.ide.ui.actions.AddSiteViewAction;
import com.cyderex.ide.ui.actions.AddSubTypeAction;
import com.cyderex.ide.ui.actions.AddWebServiceProviderAction;
import com.cyderex.ide.ui.actions.AddXsdProviderAction;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public final class EnterpriseUI {
	/**
	 * ID assigned to the enterprise project working sets.
	 */
	private static final String WORKING_SET_ID = "org.eclipse.ui.resourceWorkingSetPage";

	/**
	 * For each action class, the project natures that disable it; a class with no entry maps to an
	 * empty set, so natures never disable it. Example: AddSMTPServerAction is disabled in a
	 * project that has DataModelNature.
	 */
	private static final ImmutableSetMultimap<Class<? extends IAction>, String>
			UNSUPPORTED_NATURES_BY_ACTION_CLASS;
	static {
		ImmutableSetMultimap.Builder<Class<? extends IAction>, String> b =
				ImmutableSetMultimap.builder();

		registerUnsupported(b, AddRunningProfileAction.class,
				"com.cyderex.ide.DataModelNature",
				"com.cyderex.ide.WebModelNature",
				"com.cyderex.ide.ModuleNature");

		registerUnsupported(b, AddSubTypeAction.class,
				"com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.WebModelNature",
				"com.cyderex.ide.ModuleNature");

		registerUnsupported(b, AddSMTPServerAction.class,
				"com.cyderex.ide.DataModelNature"
		);
		registerUnsupported(b, AddCookieStorageProviderAction.class,
				"com.cyderex.ide.DataModelNature"
		);
		registerUnsupported(b, AddWebServiceProviderAction.class,
				"com.cyderex.ide.DataModelNature"
		);
		registerUnsupported(b, AddServiceDataProviderAction.class,
				"com.cyderex.ide.DataModelNature"
		);
		registerUnsupported(b, AddXsdProviderAction.class,
				"com.cyderex.ide.DataModelNature"
		);
		registerUnsupported(b, AddContextParameterAction.class,
				"com.cyderex.ide.DataModelNature");
		registerUnsupported(b, AddConditionExpressionAction.class,
				"com.cyderex.ide.DataModelNature");

		registerUnsupported(b, AddDatabaseAction.class,
				"com.cyderex.ide.EnterpriseNature");
		registerUnsupported(b, AddDatabaseInWebProjectAction.class,
				"com.cyderex.ide.EnterpriseNature");
		registerUnsupported(b, AddBPMResourceAction.class,
				"com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.DataModelNature",
				"com.cyderex.ide.ModuleNature");

		registerUnsupported(b, AddSiteViewAction.class,
				"com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.DataModelNature",
				"com.cyderex.ide.ModuleNature");

		registerUnsupported(b, AddServiceViewAction.class,
				"com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.DataModelNature",
				"com.cyderex.ide.ModuleNature");

		// Built once, after all registrations, so the map cannot change later.
		UNSUPPORTED_NATURES_BY_ACTION_CLASS = b.build();
	}

	/**
	 * Rejects an empty nature list, so each registered class carries at least one nature; repeated
	 * pairs collapse because the multimap is set-valued.
	 */
	@SuppressWarnings("javadoc")
	private static void registerUnsupported(
			ImmutableSetMultimap.Builder<Class<? extends IAction>, String> b,
			Class<? extends IAction> clazz, String...unsupportedNatureIds) {
		Preconditions.checkNotNull(unsupportedNatureIds);
		Preconditions.checkArgument(unsupportedNatureIds.length > 0);
		for (String id : unsupportedNatureIds) {
			b.put(clazz, id);
		}
	}

	/**
	 * Stays null until the first getDefault call runs the constructor.
	 */
	private static EnterpriseUI instance;

	/**
	 * Maps each enterprise project to its working set, created or looked up on first getUnchecked;
	 * an exception from the loader reaches callers wrapped in an unchecked exception.
	 */
	private final LoadingCache<IProject, IWorkingSet> enterpriseProjectWorkingSets =
			CacheBuilder.newBuilder()
					.build(
							new CacheLoader<IProject, IWorkingSet>() {
								@Override
								public IWorkingSet load(IProject mainEnterpriseProject) throws Exception {
									return createEmptyEnterpriseProjectWorkingSet(mainEnterpriseProject);
								}
							}

					);

	private EnterpriseUI() {
		// The result of getDefault is discarded; when the core is disabled, the cache stays empty
		// and no validation listener is installed.
		EnterpriseCore.getDefault();
		if( !EnterpriseCore.isEnabled() ) {
			return;
		}

		// pre-populate per-project working sets
		for( IProject p : Workspaces.getProjects(WorkspacePredicates.hasNature("com.cyderex.ide.EnterpriseNature")) ) {
			// Loads each enterprise project's entry now, which creates or reuses the same-named
			// working set in the workbench manager.
			enterpriseProjectWorkingSets.getUnchecked( p );
		}

		// install the validation listener
		EnterpriseCore.getDefault().addValidationListener( EPUIUpdater.INSTANCE );
	}

	/**
	 * The first call triggers the constructor's side effects (cache fill, listener registration).
	 */
	public static final EnterpriseUI getDefault() {
		if( instance == null ) {
			instance = new EnterpriseUI();
		}
		return instance;
	}

	/**
	 * The order of checks matters: wrprojectnature enables every action, even ones listed as
	 * unsupported; next, elements belonging to another project disable it; only then is the nature
	 * table checked. Example: AddDatabaseAction in a project with EnterpriseNature gives false,
	 * but true if the project also has wrprojectnature. Any exception, such as a null element or
	 * file, is logged and yields false.
	 */
	public boolean calculateEnabledAction(Class<? extends IAction> actionClass, IMFElement firstElement) {
		try {
			Preconditions.checkNotNull(actionClass);
			final IFile selectedModel = MFPlugin.getDefault().getFile(firstElement.getRootElement());
			IProject w = selectedModel.getProject();
			if (ProjectNatures.hasNature(w, "com.cyderex.ide.wrprojectnature")) {
				return true;
			}

			if (EnterpriseCore.belongsToOtherProject(firstElement)) {
				return false;
			}

			for (final String natureId : UNSUPPORTED_NATURES_BY_ACTION_CLASS.get(actionClass)) {
				if (ProjectNatures.hasNature(w, natureId)) {
					return false;
				}
			}

			return true;

		} catch (final Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}

	/**
	 * Maps a nature id to a template path inside the com.cyderex.ide.ui bundle, and
	 * FileLocator.toFileURL turns it into a local file URL. An unknown nature throws, which is
	 * caught and logged, so callers get null for that case and for any failure to resolve.
	 */
	public static File getProjectCreatorTemplate(String projectNatureId) {
		try {
			String templatePath = null;
			if ("com.cyderex.ide.EnterpriseNature".equals(projectNatureId)) {
				templatePath = "Projects/Enterprise.template";
			} else if ("com.cyderex.ide.DataModelNature".equals(projectNatureId)) {
				templatePath = "Projects/DomainModel.template";
			} else if ("com.cyderex.ide.WebModelNature".equals(projectNatureId)) {
				templatePath = "Projects/WebModel.template";
			} else if ("com.cyderex.ide.ModuleNature".equals(projectNatureId)){
				templatePath = "Projects/Module.template";
			} else {
				throw new RuntimeException("Missing template for project nature " + projectNatureId);
			}
			Bundle b = Platform.getBundle("com.cyderex.ide.ui");
			return new File(FileLocator.toFileURL(b.getEntry(templatePath)).getFile());
		} catch (Throwable t) {
			Logs.logError(t, "Missing template for " + projectNatureId, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}


	// -- methods for section descriptors

	public boolean acceptPropertySection(IMFElement root, IProject p, ISectionDescriptor section) {
		// These checks sit outside the try, so their exceptions reach the caller instead of being
		// logged.
		Preconditions.checkState( EnterpriseCore.isEnabled() );
		Preconditions.checkNotNull( root );
		Preconditions.checkNotNull( p );
		Preconditions.checkNotNull( section );

		try {
			final ISection sectClazz = section.getSectionClass();
			// A descriptor without a section instance is always rejected.
			if( sectClazz == null ) {
				return false;
			}

			// Debug-only check that the section class declares its own
			// evaluateEditablePropertySection instead of inheriting MFPropertySection's; a failure
			// is only logged by the catch below and does not change the result.
			if( WRCoreDebug.ENTERPRISE_PROJECT.isEnabled() ) {
				final Class<? extends ISection> c = sectClazz.getClass();
				final Method m = c.getMethod( "evaluateEditablePropertySection", IMFElement.class, IProject.class );
				final Class<?> declaringClass = m.getDeclaringClass();
				Preconditions.checkState(
						declaringClass != MFPropertySection.class
				);
			}

		} catch( final Throwable t ) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}

		// A null target tab is passed on as an empty string.
		String targetTabId = Strings.nullToEmpty( section.getTargetTab() );
		return EnterpriseCore.acceptProperties(targetTabId, root, p);
	}

	/**
	 * Only the element decides: editable unless it belongs to another project; the project and
	 * section are ignored.
	 */
	public boolean evaluateEditablePropertySection(IMFElement firstElement,	IProject w, ISection section) {
		return !EnterpriseCore.belongsToOtherProject(firstElement);
	}

	// -- working sets accessors

	public IWorkingSet getEnterpriseProjectWorkingSet(IProject project) {
		// A null or non-existent project yields null without touching the cache.
		if( project != null && project.exists() ) {
			final IWorkingSet ws = enterpriseProjectWorkingSets.getUnchecked(project);
			if( ws == null ) {
				return ws;
			}

			Set<IProject> proj = Sets.newHashSet();
			try {
				// If reading fails, proj stays the empty set, so nothing is added below.
				proj = EnterpriseCore.readSubProjects(project);
			} catch (Throwable t) {
				// sub-projects not readable: keep the empty set
			}
			List<IAdaptable> referenced = Lists.newArrayList( proj );
			// Only warns when the enterprise project is missing from its own sub-project list;
			// processing continues.
			if( !referenced.contains(project) ) {
				Logs.logWarning("Missing project " + project + " into " + referenced);
			}

			List<IAdaptable> wsProjects = Lists.newArrayList(ws.getElements());
			// Snapshot of the elements before any change, used below to skip a no-op update.
			final List<IAdaptable> checkSetChanges = Lists.newArrayList(wsProjects);
			boolean setPropreties = false;

			// If some referenced project are missing, trigger a working set change
			if( !wsProjects.containsAll(referenced) ) {
				setPropreties = true;
				for( IAdaptable elem : referenced ) {
					if( !wsProjects.contains( elem ) ) {
						wsProjects.add( elem );
					}
				}
			}

			// Remove working set elements whose resource no longer exists
			for (final Iterator<IAdaptable> iter = wsProjects.iterator(); iter.hasNext();) {
				IAdaptable elem = iter.next();
				IResource res = (elem != null) ? elem.getAdapter(IResource.class) : null;
				if ((res instanceof IResource) && !res.exists()) {
					iter.remove();
					setPropreties = true;
				}
			}

			if( setPropreties ) {
				// setElements runs only when the list really differs from the snapshot. Example: a
				// referenced project appended above and then removed as non-existent leaves the
				// list equal, so no update happens.
				if (!checkSetChanges.equals(wsProjects))
					ws.setElements( wsProjects.toArray(new IAdaptable[0]) );
			}

	        // The id is reapplied on every call, whether or not the elements changed.
	        ws.setId( WORKING_SET_ID );
			return ws;
		}
		return null;
	}

	/**
	 * Drops only the cache entry; the next lookup reloads it, and the loader finds the same-named
	 * set still registered in the manager. Returns false only for a null project.
	 */
	public boolean invalidateEnterpriseProjectWorkingSet(IProject project) {
		if (project == null) {
			return false;
		}
		enterpriseProjectWorkingSets.invalidate(project);
		return true;
	}

	/**
	 * Working sets are keyed by project name in the workbench manager, so an existing set is
	 * reused and only gets its id set. A new set starts empty and is registered. A project without
	 * EnterpriseNature fails the argument check.
	 */
	private static IWorkingSet createEmptyEnterpriseProjectWorkingSet(final IProject project) {
		Preconditions.checkNotNull(project);
		Preconditions.checkArgument( ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature") );

		final String name = project.getName();
		final IWorkingSetManager manager = PlatformUI.getWorkbench().getWorkingSetManager();
		IWorkingSet ws = manager.getWorkingSet( name );
		if (ws == null) {
			ws = manager.createWorkingSet( name, new IAdaptable[0] );
			manager.addWorkingSet( ws );

		} else {
	        ws.setId( WORKING_SET_ID );
		}
		return ws;
	}


	/**
	 * @return <code>true</code> if any currently open editor is an {@link MFMultiEditor}.
	 */
	public static boolean closeEditorsRequired() {
		// getEditor(false) does not restore editors, so an editor not yet restored gives null and
		// is not counted.
		for (IEditorReference e : Editors.getEditors()) {
			if (e.getEditor(false) instanceof MFMultiEditor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes all editors, asking first whether to save them if any is dirty.
	 */
	public static void saveAndCloseAllEditors() {
		boolean needsSaving = false;
		// getEditor(true) restores each editor to read its dirty state; the loop stops at the
		// first dirty one.
		for (IEditorReference e : Editors.getEditors()) {
			IEditorPart editor = e.getEditor(true);
			needsSaving = editor.isDirty();
			if (needsSaving) {
				break;
			}
		}
		// The prompt appears only when some editor is dirty; saveAllEditors(false) then saves
		// without asking again. If the user answers no, the editors below are still closed,
		// unsaved.
		if (needsSaving && MessageDialog.openQuestion(Workbenches.getActiveShell(), "Save and Close", "Open editors have been modified. Save changes before close?")) {
			PlatformUI.getWorkbench().saveAllEditors(false);
		}
		// Every editor is closed with save set to false, so any saving has already happened above.
		for (final IEditorReference e : Editors.getEditors()) {
			final IWorkbenchPage p = e.getPage();
			final IEditorPart part = e.getEditor(true);
			p.closeEditor(part, false);
		}
	}
}
