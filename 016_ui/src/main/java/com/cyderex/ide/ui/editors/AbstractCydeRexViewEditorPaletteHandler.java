/*
 * Builds the GEF palette content for a view editor: the category keys, their labels and the
 * grouped creation entries behind each category. The editor's referenced projects are captured
 * once at construction and reused by every lookup, while each lookup resolves the components
 * project type again from the model file's project nature. Component and event types pass the
 * subclass doIsEnabled rule first and then any contributor veto before they get an entry. Each
 * entry's factory yields a fresh add command bound to the editor. Subclasses supply the built-in
 * event groups, the event tool factory and the validation rules.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFGenericUIContributor;
import com.cyderex.commons.mf.ui.editors.AbstractDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.commands.units.AddPluginComponentCommand;
import com.cyderex.ide.ui.commands.units.AddPluginEventCommand;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentTypeGroup;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

/**
 * Palette handler for CydeRex view editors. It builds one Events category plus one category per
 * referenced unit project, keyed by that project's external name, and filters every entry through
 * the subclass rules and the registered contributors.
 */
public abstract class AbstractCydeRexViewEditorPaletteHandler extends
		AbstractDynamicPaletteHandler {

	/**
	 * Lazily filled by getHiddenExternalNames and then shared, unmodifiable, by all handlers; it
	 * stays null until the first call.
	 */
	private static Set<String> HIDDEN_UNIT_PROJECTS = null;
	/**
	 * Projects referenced by the editor's root element, read once in the constructor; projects
	 * referenced later are not seen by this handler instance.
	 */
	private IProject[] referencedProjects = null;

	/**
	 * Reads the referenced projects from the editor's root model element right away, so the editor
	 * must expose its root element at construction time.
	 */
	public AbstractCydeRexViewEditorPaletteHandler(MFGraphEditor editor) {
		super(editor);
		referencedProjects = MFPlugin.getDefault()
				.getReferencedProjects(editor.getRootModelElement());
	}

	/**
	 * Resolves the generic nature of the project that holds the editor's model file. Any exception
	 * on the way is logged and yields null, which callers then hand to
	 * ComponentsProjectType.getSupportedType.
	 */
	protected final String getProjectNatureId() {
		try {
			return CydeRexNatures.getGenericWRNature(getEditor().getMultiEditor().getModelFile()
					.getProject());
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return null; 
		}
	}

	/**
	 * Get the external names of the {@link IUnitProject}s that are registering
	 * certain {@link IComponentType}s that should be hidden from the palette.
	 * 
	 * @return the {@link Set} of {@link IUnitProject} names that must be hidden
	 *         in the palette.
	 */
	public static final Set<String> getHiddenExternalNames() {
		// Built on the first call only; later calls return the same unmodifiable set, so callers
		// cannot add names to it.
		if (HIDDEN_UNIT_PROJECTS == null) {
			Set<String> set = new HashSet<>();

			//===== Module Components ================
			set.add("Module Components");

			//===== BPMN Components ==================
			set.add("BPMN Components");
			
			HIDDEN_UNIT_PROJECTS = Collections.unmodifiableSet(set);
		}
		return HIDDEN_UNIT_PROJECTS;
	}

	/**
	 * The Events key always comes first, followed by the visible unit project keys; when no
	 * components project type is supported the result holds the Events key alone.
	 */
	public final List<String> getCategoryKeys() {
		List<String> keys = Lists.newArrayList();

		keys.add(EVENTS_CATORY_KEY);

		keys.addAll(computeComponentsCategoryKeys(getProjectNatureId(), referencedProjects));
		return keys;
	}

	/**
	 * Static so the same key list can be computed without a handler instance. Keys are the
	 * external names of the unit projects found among referencedProjects, sorted, with hidden
	 * names removed; an unsupported nature gives an empty list after logging.
	 */
	public static final List<String> computeComponentsCategoryKeys(String projectNatureId, IProject[] referencedProjects) {
		List<String> keys = Lists.newArrayList();

		ComponentsProjectType supportComponentsProjectType = ComponentsProjectType
				.getSupportedType(projectNatureId);
		if (supportComponentsProjectType == null) {
			Logs.logError("Missing support components project type", WRUIPlugin
					.getDefault().getBundle());
			return keys;
		}
		List<IUnitProject> unitProjects = UnitsPlugin.getUnitModel(
				supportComponentsProjectType).getUnitProjects(referencedProjects);
		// Orders by ascending priority, then by external name ignoring case; for example
		// priorities 2 and 1 put the priority-1 project first, and two priority-1 projects named
		// "beta" and "Alpha" give Alpha, then beta.
		Collections.sort(unitProjects, new Comparator<IUnitProject>() {
			@Override
			public int compare(IUnitProject o1, IUnitProject o2) {
				int diff = o1.getPriority() - o2.getPriority();
				if (diff == 0) {
					diff = o1.getExternalName().compareToIgnoreCase(
							o2.getExternalName());
				}
				return diff;
			}
		});
		for (IUnitProject unitProject : unitProjects) {
			keys.add(unitProject.getExternalName());
		}

		//===== Hide the unit projects that must not appear in the palette. =====
		keys.removeAll(getHiddenExternalNames());

		// Hidden names are removed after sorting, so the remaining keys keep their order;
		// removeAll drops every occurrence of a hidden name, duplicates included.
		return keys;
	}

	@Override
	public final String getCategoryLabel(String categoryKey) {
		// The Events key is checked before any project lookup, so its label is available even when
		// no components project type is supported.
		if (EVENTS_CATORY_KEY.equals(categoryKey)) {
			return "Events";
		}
		ComponentsProjectType supportComponentsProjectType = ComponentsProjectType
				.getSupportedType(getProjectNatureId());
		if (supportComponentsProjectType == null) {
			Logs.logError("Missing support components project type", WRUIPlugin
					.getDefault().getBundle());
		} else {
			IUnitProject unitProject = UnitsPlugin.getUnitModel(
					supportComponentsProjectType).getUnitProjectByExternalName(
							categoryKey);
			// A key with no matching unit project, or an unsupported project type, falls through
			// to the error log and the superclass label.
			if (unitProject != null) {
				return unitProject.getLabel();
			}
		}
		Logs.logError("Missing project by external name " + categoryKey,
				WRUIPlugin.getDefault().getBundle());
		return super.getCategoryLabel(categoryKey);
	}

	@Deprecated
	public final List<ToolEntry> getCategoryToolEntries(String categoryKey) {
		List<ToolEntry> entries = Lists.newArrayList();

		//=== Disable this method.
		if("".equals("")){
			return entries;
		}
		ComponentsProjectType supportComponentsProjectType = ComponentsProjectType
				.getSupportedType(getProjectNatureId());
		if (supportComponentsProjectType == null) {
			Logs.logError("Missing support components project type", WRUIPlugin
					.getDefault().getBundle());
			return entries;
		}
		List<IUnitProject> unitProjects = UnitsPlugin.getUnitModel(
				supportComponentsProjectType).getUnitProjects(referencedProjects);
		for (IUnitProject unitProject : unitProjects) {
			if (categoryKey == null || !categoryKey.equals(unitProject.getExternalName())) {
				continue;
			}
			List<IComponentType> sortedUnitTypes = unitProject
					.getSortedComponentTypes();
			for (final IComponentType componentType : sortedUnitTypes) {
				if (isEnabled(componentType)) {
					entries.add(new CreationToolEntry(componentType.getLabel(), "",
							new PluginComponentCreationFactory(componentType),
							componentType.getSmallIconDescriptor(),
							componentType.getBigIconDescriptor()) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool(
									"Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					});
				}
			}

			// Consistency check: the groups must hold exactly the sorted component types.
			try {
				List<ITopPluginType<?, ?, ?>> temp = Lists.newArrayList();
				for (ComponentTypeGroup group : unitProject
						.getSortedComponentTypeGroups()) {
					temp.addAll(group.sortedComponentTypes);
				}
				if (!temp.equals(sortedUnitTypes)) {
					throw new RuntimeException(
							"Internal error grouping component types for "
									+ categoryKey);
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(),
						WRUIPlugin.getDefault().getBundle());
			}

			break;
		}
		return entries;
	}

	/**
	 * Returns an empty list for an unsupported project type, even for the Events key, because that
	 * check comes first.
	 */
	public List<IMFDynamicPaletteHandler.ToolEntryGroup> getCategoryToolEntryGroups(String categoryKey) {
		List<IMFDynamicPaletteHandler.ToolEntryGroup> groups = Lists.newArrayList();
		ComponentsProjectType supportComponentsProjectType = ComponentsProjectType
				.getSupportedType(getProjectNatureId());
		if (supportComponentsProjectType == null) {
			Logs.logError("Missing support components project type", WRUIPlugin
					.getDefault().getBundle());
			return groups;
		}
		// Built-in event groups are added before the plugin event groups, so they appear first in
		// the Events category.
		if (EVENTS_CATORY_KEY.equals(categoryKey)) {
			fillBuiltInEventToolEntryGroups(groups);
			fillPluginInEventToolEntryGroups(groups,
					supportComponentsProjectType);
			return groups;
		}
		List<IUnitProject> unitProjects = UnitsPlugin.getUnitModel(
				supportComponentsProjectType).getUnitProjects(referencedProjects);

		// Collects every component type seen in the groups, enabled or not, for the consistency
		// check below.
		List<ITopPluginType<?, ?, ?>> temp = Lists.newArrayList();

		for (IUnitProject unitProject : unitProjects) {
			// A null key matches no project, so the method then returns no groups.
			if (categoryKey == null || !categoryKey.equals(unitProject.getExternalName())) {
				continue;
			}
			for (ComponentTypeGroup group : unitProject
					.getSortedComponentTypeGroups()) {
				List<ToolEntry> entries = Lists.newArrayList();
				List<IComponentType> sortedComponentTypes = group.sortedComponentTypes;

				temp.addAll(sortedComponentTypes);

				for (final IComponentType componentType : sortedComponentTypes) {
					if (!isEnabled(componentType)) {
						continue;
					}
					try {
						// The entry id is "Add" plus the type name; the label comes from the type
						// and the description is empty.
						ToolEntry entry = new MFCreationToolEntry("Add" + componentType.getName(), 
								componentType.getLabel(), "",
								new PluginComponentCreationFactory(componentType),
								componentType.getSmallIconDescriptor(),
								componentType.getBigIconDescriptor()) {
							// Each tool shows the ESC hint, copies this entry's tool properties
							// and unloads once its creation finishes.
							public Tool createTool() {
								MFCreationTool tool = new MFCreationTool(
										"Press ESC to cancel");
								tool.setProperties(getToolProperties());
								tool.setUnloadWhenFinished(true);
								return tool;
							}
						};
						entries.add(entry);
					} catch (Throwable exception) {
						// A type whose entry cannot be built is logged and skipped; the other
						// types of the group still get entries.
						Logs.logError(exception,
								"Cannot create creation tool for component "
										+ componentType, WRUIPlugin
										.getDefault().getBundle());
					}
				}

				// Groups whose types were all disabled or failed are dropped rather than shown
				// empty.
				if (!entries.isEmpty()) {
					groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(entries));
				}
			}

			// Consistency check: the groups must hold all the sorted component types.
			try {
				// Compares as sets, so order and duplicates are ignored; the exception thrown on a
				// mismatch is caught just below, so a mismatch is only logged and the groups built
				// so far are still returned.
				if (!Sets.newHashSet(temp).equals(
						Sets.newHashSet(unitProject
								.getSortedComponentTypes()))) {
					throw new RuntimeException(
							"Internal error grouping component types for "
									+ categoryKey);
				}
			} catch (Throwable exception) {
				Logs.logError(exception,
						exception.getLocalizedMessage(),
						WRUIPlugin.getDefault().getBundle());
			}

			// Only the first project with this external name is used; later projects sharing the
			// name are ignored.
			break;
		}
		return groups;
	}

	/**
	 * Package-private, so only subclasses in this package can implement it; it receives the shared
	 * groups list before the plugin event groups are appended.
	 */
	abstract void fillBuiltInEventToolEntryGroups(List<IMFDynamicPaletteHandler.ToolEntryGroup> groups);

	/**
	 * The command class's full name becomes the entry id and the label serves as both label and
	 * description; the factory comes from createBuiltInEventToolFactory.
	 */
	protected final MFCreationToolEntry createBuiltInEventCreationToolEntry(
			Class<? extends AbstractAddEventCommand<?>> addEventCommandClass,
			String label, WebMLImages baseImage, WebMLImages toolLargeImage) {
		CreationFactory factory = createBuiltInEventToolFactory(addEventCommandClass);
		return new MFCreationToolEntry(addEventCommandClass.getName(),
				label, label, factory, baseImage.getDescriptor(),
				toolLargeImage.getDescriptor()) {
			@Override
			public Tool createTool() {
				MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
				tool.setProperties(getToolProperties());
				tool.setUnloadWhenFinished(true);
				return tool;
			}
		};
	}

	protected abstract CreationFactory createBuiltInEventToolFactory(
			Class<? extends AbstractAddEventCommand<?>> addEventCommandClass);

	/**
	 * Adds one group per unit project found among referencedProjects, holding that project's
	 * enabled event types in its sorted order; projects with no enabled events add nothing.
	 */
	private void fillPluginInEventToolEntryGroups(List<IMFDynamicPaletteHandler.ToolEntryGroup> groups,
			ComponentsProjectType supportComponentsProjectType) {
		List<IUnitProject> prjs = Lists.newArrayList(UnitsPlugin
				.getUnitModel(supportComponentsProjectType)
				.getUnitProjects(referencedProjects));
		// Sorts a copy using IUnitProject's own ordering, not the priority-then-name comparator of
		// computeComponentsCategoryKeys; the list the model returned is left untouched.
		Collections.sort(prjs);
		for (IUnitProject prj : prjs) {
			List<ToolEntry> entries = Lists.newArrayList();
			for (final IEventType type : prj.getSortedEventTypes()) {
				if (!isEnabled(type)) {
					continue;
				}
				try {
					ToolEntry entry = new MFCreationToolEntry("Add" + type.getName(), type.getLabel(), "",
							new PluginEventCreationFactory(type),
							type.getSmallIconDescriptor(),
							type.getBigIconDescriptor()) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool(
									"Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
					entries.add(entry);
				} catch (Throwable exception) {
					Logs.logError(exception,
							"Cannot create creation tool for event " + type,
							WRUIPlugin.getDefault().getBundle());
				}
			}

			if (!entries.isEmpty()) {
				groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(entries));
			}
		}
	}

	/**
	 * Returns true if this element type must be enabled in this palette
	 * handler.
	 */
	private final boolean isEnabled(IComponentType componentType) {
		// The subclass rule runs first, and contributors are consulted only for types it accepts.
		if (!doIsEnabled(componentType)) {
			return false;
		}
		return valuateComponentByContributors(componentType, getEditor());
	}

	/**
	 * Checks the registered contributors of the specified {@link MFGraphEditor},
	 * returning <code>false</code> if at least one of them disables the use of the
	 * specified componentType.
	 * @param componentType the {@link IComponentType} to check.
	 * @param editor the {@link MFGraphEditor} that manages the view editor.
	 * @return <code>true</code> if the there is not contributors for the specified
	 * componentType, or if none of the registered contributors disables its use,
	 * <code>false</code> otherwise.
	 */
	public static boolean valuateComponentByContributors(IComponentType componentType, MFGraphEditor editor) {
		// Contributors that do not adapt to ICydeRexViewEditorPaletteHandlerContributor are
		// skipped, and the first veto returns false at once. A contributor that throws is logged
		// and treated as not vetoing, so with only failing contributors the result is true.
		for (IMFGenericUIContributor contributor: MFUIPlugin.getMFUIContributorsByType(IMFGenericUIContributor.class)) {
			try {
				ICydeRexViewEditorPaletteHandlerContributor c = contributor.getAdapter(ICydeRexViewEditorPaletteHandlerContributor.class);
				if (c != null && !c.isComponentTypeEnabled(componentType, editor)) {
					return false;
				}
			}
			catch(Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
		return true;
	}
	/**
	 * Returns true if this element type must be enabled in this palette
	 * handler.
	 */
	protected abstract boolean doIsEnabled(IComponentType componentType);

	/**
	 * Decides whether a component type may be created for a given special input type; reached
	 * through PluginComponentCreationFactory.validate.
	 */
	protected abstract boolean validate(IComponentType componentType,
			ISpecialInputElementType specialInputElementType);

	/**
	 * Returns true if this element type must be enabled in this palette
	 * handler.
	 */
	private final boolean isEnabled(IEventType eventType) {
		// Same order as the component check, subclass rule first and then each contributor, with
		// failures logged and ignored, but asking isEventTypeEnabled.
		if (!doIsEnabled(eventType)) {
			return false;
		}
		for (IMFGenericUIContributor contributor: MFUIPlugin.getMFUIContributorsByType(IMFGenericUIContributor.class)) {
			try {
				ICydeRexViewEditorPaletteHandlerContributor c = contributor.getAdapter(ICydeRexViewEditorPaletteHandlerContributor.class);
				if (c != null && !c.isEventTypeEnabled(eventType, getEditor())) {
					return false;
				}
			}
			catch(Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
		return true;
	}

	/**
	 * Reached through getAdapter on the registered generic UI contributors; returning false from
	 * either method keeps that type out of this editor's palette.
	 */
	public interface ICydeRexViewEditorPaletteHandlerContributor {

		boolean isComponentTypeEnabled(IComponentType componentType, MFGraphEditor editor);

		boolean isEventTypeEnabled(IEventType eventType, MFGraphEditor editor);

	}
	/**
	 * Returns true if this element type must be enabled in this palette
	 * handler.
	 */
	protected abstract boolean doIsEnabled(IEventType eventType);

	/**
	 * Returns true if this element type must be enabled in this palette
	 * handler.
	 */
	protected boolean validate(IEventType eventType,
			ISpecialInputElementType specialInputElementType) {
		// The default ignores the special input type and reuses the plain enabling rule for
		// events.
		return doIsEnabled(eventType);
	}

	/**
	 * Factory behind each component entry; it keeps the type and builds the add command only when
	 * a creation is requested.
	 */
	private final class PluginComponentCreationFactory implements
			IMFDynamicPaletteHandler.IValidatingCreationFactory {
		private final IComponentType fComponentType;

		public PluginComponentCreationFactory(IComponentType componentType) {
			fComponentType = componentType;
		}

		@Override
		public Object getNewObject() {
			// A new command per request, bound to the current editor, so each creation gets its
			// own command instance.
			AddPluginComponentCommand cmd = new AddPluginComponentCommand(
					fComponentType);
			cmd.setEditor(getEditor());
			return cmd;
		}

		@Override
		public Object getObjectType() {
			return AddPluginComponentCommand.class;
		}

		@Override
		public boolean validate(ISpecialInputElementType specialInputElementType) {
			// Delegates to the enclosing handler's abstract validate with the stored component
			// type.
			return AbstractCydeRexViewEditorPaletteHandler.this.validate(
					fComponentType, specialInputElementType);
		}
	}

	/**
	 * Event counterpart of PluginComponentCreationFactory, producing AddPluginEventCommand objects
	 * and validating through the event overload.
	 */
	private final class PluginEventCreationFactory implements
			IMFDynamicPaletteHandler.IValidatingCreationFactory {
		private final IEventType fEventType;

		public PluginEventCreationFactory(IEventType eventType) {
			fEventType = eventType;
		}

		@Override
		public Object getNewObject() {
			AddPluginEventCommand cmd = new AddPluginEventCommand(fEventType);
			cmd.setEditor(getEditor());
			return cmd;
		}

		@Override
		public Object getObjectType() {
			return AddPluginEventCommand.class;
		}

		@Override
		public boolean validate(ISpecialInputElementType specialInputElementType) {
			return AbstractCydeRexViewEditorPaletteHandler.this.validate(
					fEventType, specialInputElementType);
		}
	}

	/**
	 * Reserved key of the Events category; getCategoryLabel and getCategoryToolEntryGroups test
	 * for it before any unit project lookup.
	 */
	public static final String EVENTS_CATORY_KEY = "$$$_EVENTS_$$$";

	public List<IMFDynamicPaletteHandler.DynamicExtraCategoryInfo> getExtraCategories(
			MFGraphEditor graphEditor) {
		try {
			//=== Disable this method.
			if("".equals("")){
				return null;
			}
			
			if (!StoreCore.getDefault().isStoreEnabled()) {
				return null;
			}
			List<IMFDynamicPaletteHandler.DynamicExtraCategoryInfo> infoList = new ArrayList<>();
			infoList.add(new InstallUnitFromStoreCategoryInfo(graphEditor));

			return infoList;
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

}
