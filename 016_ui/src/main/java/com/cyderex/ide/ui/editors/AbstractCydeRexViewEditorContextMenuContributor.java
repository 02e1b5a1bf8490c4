/*
 * Builds the right-click menu of a graph editor for the selected model element. The menu can hold
 * list-property edit actions, "Add <group>" submenus of plugin component types, and an "Add
 * Events" submenu of built-in and plugin event actions. The nature of the project that holds the
 * edited model file picks the components project type. That type's unit model, together with the
 * projects the model references, supplies the component and event types, which subclasses filter
 * through the two accept methods. Subclasses also decide through supportOperations whether
 * operations may be added. Actions reach the menu only when enabled, or when DISABLE_TEST_ENABLED
 * is set, and buildCategoryProvider ranks the actions inside each menu group.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.actions.AbstractJoinWithConnectionAction;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.UpdateListPropertyCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IOperationContainer;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IViewContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.AddActionAction;
import com.cyderex.ide.ui.actions.AddGenericSystemEventAction;
import com.cyderex.ide.ui.actions.AddJumpEventAction;
import com.cyderex.ide.ui.actions.AddLandingEventAction;
import com.cyderex.ide.ui.actions.AddModuleAction;
import com.cyderex.ide.ui.actions.AddPluginComponentAction;
import com.cyderex.ide.ui.actions.AddPluginEventAction;
import com.cyderex.ide.ui.actions.AddPowerLinkAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddSetContextEventAction;
import com.cyderex.ide.ui.actions.ParametersCouplingAction;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.properties.items.ListPropertyItem;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentTypeGroup;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractCydeRexViewEditorContextMenuContributor extends
		AbstractWREditorContextMenuContributor {


	public AbstractCydeRexViewEditorContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	/**
	 * Resolves the generic nature of the project that owns the editor's model file. Any exception
	 * on that path is logged and turned into null, and every caller then finds no supported
	 * project type and logs that as well.
	 */
	protected final String getProjectNatureId() {
		try {
			return CydeRexNatures.getGenericWRNature(graphEditor.getMultiEditor().getModelFile().getProject());
		}
		catch (Exception e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Returns one SubMenuInfo per non-empty group, holding an AddPluginComponentAction for each
	 * type. Each MenuManager is left empty here; contributeToMenu fills it after enabling the
	 * actions against the clicked element.
	 */
	private List<AbstractContextMenuContributor.SubMenuInfo> getPluginComponentSubMenus(IMFElement elem) {
		List<AbstractContextMenuContributor.SubMenuInfo> result = Lists.newArrayList();

		AvailableComponentTypes availableComponentTypes = getAvailableComponentTypes();
		for (AvailableComponentTypes.Group group : availableComponentTypes.getGroups()) {
			List<IComponentType> componentTypes = group.getTypes();
			if (componentTypes.isEmpty()) {
				continue;
			}

			// A group labelled "Core", for example, yields a submenu titled "Add Core".
			MenuManager subMenu = new MenuManager("Add " + group.getLabel());
			List<Action> actions = Lists.newArrayList();
			for (IComponentType type : componentTypes) {
				AddPluginComponentAction action = new AddPluginComponentAction(graphEditor, type);
				actions.add(action);
			}
			result.add(new AbstractContextMenuContributor.SubMenuInfo(subMenu, actions));
		}
		return result;
	}

	/**
	 * Builds a fresh instance on every call, so the groups reflect the projects referenced at that
	 * moment. The type filter is delegated to this contributor's own accept(IComponentType).
	 */
	public final AvailableComponentTypes getAvailableComponentTypes() {
		return new AvailableComponentTypes(graphEditor.getMultiEditor().getInputModel(), getProjectNatureId()) {
			@Override
			protected boolean accept(IComponentType type) {
				return AbstractCydeRexViewEditorContextMenuContributor.this.accept(type);
			}
		};
	}

	/**
	 * All grouping happens in the constructor, which calls the abstract accept. An anonymous
	 * subclass therefore runs accept before its own fields are set, so accept must rely only on
	 * state outside that subclass.
	 */
	public static abstract class AvailableComponentTypes {
		private final List<Group> groups = Lists.newArrayList();
		
		public static final class Group {
			private final List<IComponentType> componentTypes;
			private final String label;

			private Group(String label, List<IComponentType> componentTypes) {
				this.componentTypes = componentTypes;
				this.label = label;
			}
			
			/**
			 * Returns a read-only view, so callers cannot change the group's type list.
			 */
			public List<IComponentType> getTypes() {
				return Collections.unmodifiableList(componentTypes);
			}
			
			public String getLabel() {
				return label;
			}
		}

		protected abstract boolean accept(IComponentType type);

		/**
		 * When the nature maps to no supported project type, the error is logged and the instance
		 * keeps an empty group list.
		 */
		private AvailableComponentTypes(IMFRootElement rootElement, String projectNatureId) {
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(projectNatureId);
			if (componentsProjectType==null){
				Logs.logError("Missing supported components project type", WRUIPlugin
						.getDefault().getBundle());
				return;
			}
			IProject []referencedProjects=MFPlugin.getDefault().getReferencedProjects(rootElement);
			List<String> extPrjNames = AbstractCydeRexViewEditorPaletteHandler
					.computeComponentsCategoryKeys(projectNatureId, referencedProjects);
			// The map is seeded with every computed category key, and these keys later fix which
			// groups exist and in what order.
			Map<String, List<IComponentType>> componentTypesMap = Maps.newHashMap();
			for (String extPrjName : extPrjNames) {
				componentTypesMap.put(extPrjName, new ArrayList<IComponentType>());
			}
			IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
			for (IUnitProject unitProject : compModel.getUnitProjects(referencedProjects)) {
				String extPrjName = unitProject.getExternalName();
				// Projects whose external name is in the palette handler's hidden set contribute
				// no types.
				if (AbstractCydeRexViewEditorPaletteHandler.getHiddenExternalNames().contains(extPrjName)){
					continue;
				}
				List<IComponentType> list = componentTypesMap.get(extPrjName);
				for (ComponentTypeGroup group : unitProject.getSortedComponentTypeGroups()) {
					List<IComponentType> sortedComponentTypes = group.sortedComponentTypes;
					for (IComponentType componentType : sortedComponentTypes) {
						// accept filters the type first. The contains check keeps a type that
						// shows up in several groups, or in several projects sharing one external
						// name, from being listed twice.
						if (accept(componentType) && !list.contains(componentType)) {
							list.add(componentType);
						}
					}
				}
			}
			// Walks the key list rather than the map, so groups follow the order of the computed
			// keys. Keys that collected no types produce no group.
			for (String extPrjName : extPrjNames) {
				List<IComponentType> componentTypes = componentTypesMap.get(extPrjName);
				if (componentTypes != null && !componentTypes.isEmpty()) {
					IUnitProject unitProject = compModel.getUnitProjectByExternalName(extPrjName);
					// The group label is taken from the unit project found by external name, not
					// from the key itself.
					Group group = new Group(unitProject.getLabel(), componentTypes);
					groups.add(group);
				}
			}
		}

		public List<Group> getGroups() {
			return Collections.unmodifiableList(groups);
		}
	}

	/**
	 * Builds one edit action per LIST-typed property of the element's plugin property holder. The
	 * list is empty when the project type is unsupported or the element has no holder.
	 */
	private List<RunPropertyAction> getPropertyActions(IMFElement elem) {
		List<RunPropertyAction> actions = new ArrayList<RunPropertyAction>();
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(getProjectNatureId());
		if (componentsProjectType==null){
			Logs.logError("Missing supported components project type", WRUIPlugin
					.getDefault().getBundle());
			return actions;
		}
		IPluginPropertyHolder<?, ?, ?> unitPropertyHolder = UnitHelper.getPluginPropertyHolder(elem,
				componentsProjectType);
		if (unitPropertyHolder != null) {
			for (IPluginProperty<?> property : unitPropertyHolder
					.getProperties(IComponentProperty.Type.LIST)) {
				actions.add(new RunListPropertyAction(graphEditor, property));
			}
			return actions;
		}
		return actions;
	}


	/**
	 * Fills three areas in a fixed order: property edit actions in the GEF "rest" group, then
	 * component submenus in "group.add", then the events submenu in "group.add". A click on
	 * nothing that resolves to a model element adds nothing.
	 */
	@Override
	public void contributeToMenu(IMenuManager menu, Point location, ISelection selection) {
		IMFElement elem = SelectionHelper.getModelElement(selection, true);
		if (elem == null) {
			return;
		}
		List<RunPropertyAction> propActions = getPropertyActions(elem);
		if (propActions != null && !propActions.isEmpty()) {
			for (RunPropertyAction action : propActions) {
				// Each action receives the click location and an update before its enabled state
				// is read.
				action.setLocation(location);
				action.update();
				if (action.isEnabled() || DISABLE_TEST_ENABLED) {
					menu.appendToGroup("org.eclipse.gef.group.rest", action);
				}
			}
		}

		
		// Both flags are passed to every component action. An element that is only an operation
		// container gets the submenus only when the subclass supports operations.
		boolean canAddViewComponent = elem instanceof IViewComponentContainer;
		boolean canAddOperation = elem instanceof IOperationContainer && supportOperations();
		if (canAddViewComponent || canAddOperation) {
			List<AbstractContextMenuContributor.SubMenuInfo> pluginComponentSubMenus = getPluginComponentSubMenus(elem);
			for (AbstractContextMenuContributor.SubMenuInfo subMenu : pluginComponentSubMenus) {
				// The submenu is cleared before it is filled with the actions that pass the
				// enablement check.
				subMenu.subMenu.removeAll();
				for (Action action : subMenu.actions) {
					// The cast holds because getPluginComponentSubMenus puts only
					// AddPluginComponentAction instances in these lists.
					AddPluginComponentAction addPluginComponentAction = (AddPluginComponentAction) action;
					addPluginComponentAction.enable(canAddViewComponent, canAddOperation);
					addPluginComponentAction.setLocation(location);
					if (action.isEnabled() || DISABLE_TEST_ENABLED) {
						subMenu.subMenu.add(action);
					}
				}
				// A group whose actions are all disabled adds no submenu.
				if (!subMenu.subMenu.isEmpty()) {
					menu.appendToGroup("group.add", subMenu.subMenu);
				}
			}
		}
		
		IMenuManager addEventsSubMenu = new MenuManager("Add Events");		
		// Built in events
		List<LazySelectionAction> addBuiltInEventActions = getAddBuiltInEventsActions(elem, graphEditor);
		if (addBuiltInEventActions != null && !addBuiltInEventActions.isEmpty()) {
			for (LazySelectionAction addEventAction : addBuiltInEventActions) {
				// Built-in event actions take the whole selection, while plugin event actions
				// below are validated against the element itself.
				addEventAction.setSelection(selection);
				addEventAction.setLocation(location);
				if (addEventAction.isEnabled() || DISABLE_TEST_ENABLED) {
					addEventsSubMenu.add(addEventAction);
				}
			}
		}
		addEventsSubMenu.add(new Separator());
		// Plugin events
		List<AddPluginEventAction> addPluginEventActions = getAddPluginEventsActions(elem, graphEditor);
		if(addPluginEventActions!=null&&!addPluginEventActions.isEmpty()){
			for(AddPluginEventAction addEventAction : addPluginEventActions){
				addEventAction.validate(elem);
				addEventAction.setLocation(location);
				if(addEventAction.isEnabled() || DISABLE_TEST_ENABLED){
					addEventsSubMenu.add(addEventAction);
				}
			}
		}
		if (!addEventsSubMenu.isEmpty()) {
			menu.appendToGroup("group.add", addEventsSubMenu);
		}
	}

	/**
	 * Returns null when the project type is unsupported, and the caller checks for that. Otherwise
	 * it returns actions for every accepted event type of the referenced unit projects.
	 */
	private List<AddPluginEventAction> getAddPluginEventsActions(IMFElement elem, MFGraphEditor graphEditor) {
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(getProjectNatureId());
		if (componentsProjectType==null){
			Logs.logError("Missing supported components project type", WRUIPlugin
					.getDefault().getBundle());
			return null;
		}
		List<AddPluginEventAction> actions = Lists.newArrayList();
		IProject []referencedProjects = MFPlugin.getDefault().getReferencedProjects(elem.getRootElement());
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		List<IUnitProject> prjs = Lists.newArrayList(compModel.getUnitProjects(referencedProjects));
		// Sorting relies on IUnitProject's natural ordering, so event actions come grouped by
		// project in a stable order, each project's types in getSortedEventTypes order.
		Collections.sort(prjs);
		for(IUnitProject prj : prjs){
			for(IEventType eventType : prj.getSortedEventTypes()){
				if(!accept(eventType)){
					continue;
				}
				actions.add(new AddPluginEventAction(graphEditor, eventType));
			}
		}
		return actions;
	}
	
	/**
	 * Return the list of action for the built in events
	 * @param elem the selected model element
	 * @return the list of action for the built in events
	 */
	private List<LazySelectionAction> getAddBuiltInEventsActions(IMFElement elem, MFGraphEditor graphEditor) {
		// Only floating-events containers get the four built-in event actions, always in this
		// order; for any other element the method returns null.
		if (elem instanceof IFloatingEventsContainer) {
			List<LazySelectionAction> addBuiltInEventActions = Lists.newArrayList();
			addBuiltInEventActions.add(new AddLandingEventAction(graphEditor));
			addBuiltInEventActions.add(new AddJumpEventAction(graphEditor));
			addBuiltInEventActions.add(new AddSetContextEventAction(graphEditor));
			addBuiltInEventActions.add(new AddGenericSystemEventAction(graphEditor));
			return addBuiltInEventActions;
		}
		return null;
	}

	/**
	 * Decides whether component actions may add operations to an operation container.
	 */
	public abstract boolean supportOperations();
	 

	/**
	 * Filters component types; it is called while AvailableComponentTypes is being constructed.
	 */
	protected abstract boolean accept(IComponentType type);

	/**
	 * Filters plugin event types before an add action is created for them.
	 */
	protected abstract boolean accept(IEventType eventType);

	@Override
	public boolean isAvailableForCurrentSelection(IAction action) {
		// A parameters-coupling action is offered only when its current selection is the very same
		// object as the parameter flow taken from the selection; the test uses identity, not
		// equals. Every other action, and a matching coupling action, is decided by the
		// superclass.
		if (action instanceof ParametersCouplingAction) {
			ParametersCouplingAction a = (ParametersCouplingAction) action;
			IMFElement model = a.getCurrentSelection();
			if (model != a.getParameterFlowFromSelection()) {
				return false;
			}
		}
		return super.isAvailableForCurrentSelection(action);
	}

	/**
	 * Ranks actions within three named groups. The first matching instanceof wins: an
	 * AddActionAction gets 10, an AddModuleAction 20, any connection or power-link action 40, an
	 * AddPropertyAction Integer.MAX_VALUE - 1, and anything else 1000.
	 */
	protected ICategoryProvider buildCategoryProvider(String groupName) {
		if ("group.add".equals(groupName)) {
			return new AbstractCategoryProvider() {
				public int getCategory(IAction action, ISelection currentSelection) {
					if (action instanceof AddActionAction) {
						return 10;
					}
					if (action instanceof AddModuleAction) {
						return 20;
					}
					if (action instanceof AbstractConnectionAction || 
							action instanceof AddPowerLinkAction || 
							action instanceof AbstractJoinWithConnectionAction) {
						return 40;
					}
					if (action instanceof IViewContainer) {
						return 60;
					}
					if (action instanceof AddPropertyAction) {
						return Integer.MAX_VALUE - 1;
					}
					return 1000;
				}
			};
		}
		// Every refactor action gets the same rank, 1000.
		if ("com.cyderex.mf.ui.group.refactor".equals(groupName)) {
			return new AbstractCategoryProvider() {
				public int getCategory(IAction action, ISelection currentSelection) {
					return 1000;
				}
			};
		}
		if ("org.eclipse.gef.group.rest".equals(groupName)) {
			return new AbstractCategoryProvider() {
				public int getCategory(IAction action, ISelection currentSelection) {
					// Coupling and localize actions get the two highest ranks below
					// Integer.MAX_VALUE, with localize one step lower; all other actions here get
					// 1000.
					if (action instanceof ParametersCouplingAction) {
						return Integer.MAX_VALUE - 1;
					}
					if (action instanceof LocalizeAction) {
						return Integer.MAX_VALUE - 2;
					}
					return 1000;
				}
			};
		}
		// Groups other than these three get no category provider.
		return null;
	}

	/**
	 * Base for menu actions that edit a property through a GEF command. run is final, so
	 * subclasses only build the command, and the command runs on the part's CommandStack, which
	 * makes the edit undoable.
	 */
	public abstract static class RunPropertyAction extends LazySelectionAction {
		public RunPropertyAction(IWorkbenchPart workbenchPart, String text) {
			super(workbenchPart);
			setText(text);
			setDescription(text);
		}

		@Override
		public final void run() {
			Command cmd = createCommand();
			// A null command means the edit does not apply or was cancelled, and nothing is
			// executed.
			if (cmd == null) {
				return;
			}
			getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
		}

		protected abstract Command createCommand();

		/**
		 * Enabled only when the selected model element lies in a project that MFMultiEditor
		 * reports as editable.
		 */
		protected boolean calculateEnabled() {
			IMFElement source = SelectionHelper.getModelElement(getSelection(), true);
			if (!MFMultiEditor.isEditableProject(source)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Edits a single list-typed plugin property. A property labelled "Tabs", for example, yields
	 * the menu text "Edit Tabs...".
	 */
	private static class RunListPropertyAction extends RunPropertyAction {
		private final IPluginProperty<?> fProperty;

		public RunListPropertyAction(IWorkbenchPart workbenchPart,
				IPluginProperty<?> property) {
			super(workbenchPart, "Edit " + property.getLabel() + "...");
			fProperty = property;
		}

		@Override
		protected Command createCommand() {
			List<?> selObjs = getSelectedObjects();
			// Exactly one selected object is required, and an edit part is unwrapped to its model
			// before the type check.
			if (selObjs == null || selObjs.size() != 1) {
				return null;
			}
			Object obj = selObjs.get(0);
			if (obj instanceof EditPart) {
				obj = ((EditPart) obj).getModel();
			}
			if (!(obj instanceof IMFElement)) {
				return null;
			}
			IMFElement parentElem = (IMFElement) obj;
			// The element and attribute names come from the property's "elementName" and
			// "attributeName" entries, and both the dialog and the command use them.
			String elemName = fProperty
					.get("elementName");
			String attrName = fProperty
					.get("attributeName");
			Shell shell = getWorkbenchPart().getSite().getShell();
			// Opens the list editor in the part's shell. A null result is treated as a cancel, and
			// no command is built.
			List<String> newValues = ListPropertyItem.runEditLink(parentElem,
					elemName, attrName,
					fProperty.getLabel(),
					"Edit the items:", shell);
			if (newValues == null) {
				return null;
			}
			// The command writes the new values to the named element and attribute of the parent,
			// passing IUnitSubElement.class as its element type.
			return new UpdateListPropertyCommand(parentElem,
					newValues, elemName, attrName, IUnitSubElement.class);

		}
	}

}
