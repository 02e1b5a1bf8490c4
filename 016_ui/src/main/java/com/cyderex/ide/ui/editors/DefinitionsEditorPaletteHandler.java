/*
 * Decides which palette entries the definitions graph editor offers for the definition being
 * edited, and builds its built-in event tools. For component types and event types, the overridden
 * validate first applies the doIsEnabled gate, then a static doValidate that compares the public
 * type from the special input element against the content, hybrid and action definition
 * interfaces. validateCommand applies the same comparison to command classes, rejecting a fixed
 * list of commands for each of those three definition kinds. Any other public type passes every
 * doValidate and validateCommand check.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.commands.AddAlternativeCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddBackEventCommand;
import com.cyderex.ide.ui.commands.AddErrorFlowCommand;
import com.cyderex.ide.ui.commands.AddErrorPortDefinitionCommand;
import com.cyderex.ide.ui.commands.AddJumpEventCommand;
import com.cyderex.ide.ui.commands.AddLandingEventCommand;
import com.cyderex.ide.ui.commands.AddMasterContainerCommand;
import com.cyderex.ide.ui.commands.AddModuleCommand;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.AddOnLoadEventCommand;
import com.cyderex.ide.ui.commands.AddOnSelectEventCommand;
import com.cyderex.ide.ui.commands.AddOnSubmitEventCommand;
import com.cyderex.ide.ui.commands.AddOutputPortDefinitionCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.commands.AddSetContextEventCommand;
import com.cyderex.ide.ui.commands.AddSuccessFlowCommand;
import com.cyderex.ide.ui.commands.AddSuccessPortDefinitionCommand;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

public final class DefinitionsEditorPaletteHandler extends AbstractCydeRexViewEditorPaletteHandler {

	public DefinitionsEditorPaletteHandler(MFGraphEditor editor) {
		super(editor);
	}

	@Override
	protected final boolean doIsEnabled(IComponentType componentType) {
		// A null component type counts as disabled instead of failing, which is what lets validate
		// hand doValidate a non-null value.
		if (componentType == null)
			return false;
		// Enablement depends only on the component type declaring itself usable in "ModuleView"
		// under the current project nature; which definition is being edited plays no part here.
		return componentType.isEnabledForViewType("ModuleView",
				getProjectNatureId());
	}
	
	@Override
	protected boolean validate(IComponentType componentType,
			ISpecialInputElementType specialInputElementType) {
		// The enabled check must come first: it filters out null, so the checkNotNull in
		// doValidate never throws when reached through this path.
		if (!doIsEnabled(componentType)) {
			return false;
		}
		return doValidate(componentType, specialInputElementType);
	}

	private static boolean doValidate(@Nonnull IComponentType componentType,
			ISpecialInputElementType specialInputElementType) {
		Preconditions.checkNotNull(componentType);
		// The special input element is not null-checked, so a null one throws NullPointerException
		// at getPublicType.
		Class<? extends IMFElement> publicType = specialInputElementType.getPublicType();

		// Content and hybrid module definitions accept only content components, action definitions
		// only operation components; for example, a component that is an operation but not content
		// is rejected for a content module definition and accepted for an action definition.
		if (publicType == IContentModuleDefinition.class || publicType == IHybridModuleDefinition.class) {
			if (!componentType.isContent()) {
				return false;
			}
		} else if (publicType == IActionDefinition.class) {
			if (!componentType.isOperation()) {
				return false;
			}
		}

		// Any public type other than the three interfaces accepts every component type.
		return true;
	}

	/**
	 * Returns false when the command class is excluded for the edited definition kind, comparing
	 * classes by identity, so a subclass of a listed command is not excluded.
	 */
	static boolean validateCommand(@Nonnull Class<? extends Command> commandClass,
			ISpecialInputElementType specialInputElementType) {
		Preconditions.checkNotNull(commandClass);
		Class<? extends IMFElement> publicType = specialInputElementType.getPublicType();

		if (publicType == IActionDefinition.class) {
			// Action definitions exclude thirteen commands: output port definitions, pages, areas,
			// master containers, alternatives, modules, navigation flows, and jump, landing,
			// on-select, on-submit, on-load and back events.
			if (AddOutputPortDefinitionCommand.class == commandClass)
				return false;
			if (AddPageCommand.class == commandClass)
				return false;
			if (AddAreaCommand.class == commandClass)
				return false;
			if (AddMasterContainerCommand.class == commandClass)
				return false;
			if (AddAlternativeCommand.class == commandClass)
				return false;
			if (AddModuleCommand.class == commandClass)
				return false;
			if (AddNavigationFlowCommand.class == commandClass)
				return false;
			if (AddJumpEventCommand.class == commandClass)
				return false;
			if (AddLandingEventCommand.class == commandClass)
				return false;
			if (AddOnSelectEventCommand.class == commandClass)
				return false;
			if (AddOnSubmitEventCommand.class == commandClass)
				return false;
			if (AddOnLoadEventCommand.class == commandClass)
				return false;
			if (AddBackEventCommand.class == commandClass)
				return false;
		} else if (publicType == IContentModuleDefinition.class) {
			// Content module definitions exclude success and error port definitions and flows,
			// areas, master containers, and jump, landing, set-context and back events.
			if (AddSuccessPortDefinitionCommand.class == commandClass)
				return false;
			if (AddErrorPortDefinitionCommand.class == commandClass)
				return false;
			if (AddSuccessFlowCommand.class == commandClass)
				return false;
			if (AddErrorFlowCommand.class == commandClass)
				return false;
			if (AddAreaCommand.class == commandClass)
				return false;
			if (AddMasterContainerCommand.class == commandClass)
				return false;
			if (AddJumpEventCommand.class == commandClass)
				return false;
			if (AddLandingEventCommand.class == commandClass)
				return false;
			if (AddSetContextEventCommand.class == commandClass)
				return false;
			if (AddBackEventCommand.class == commandClass)
				return false;
		} else if (publicType == IHybridModuleDefinition.class) {
			// Hybrid module definitions exclude only success and error port definitions and flows
			// and back events, so unlike content modules they still allow areas, master containers
			// and jump, landing and set-context events.
			if (AddSuccessPortDefinitionCommand.class == commandClass)
				return false;
			if (AddErrorPortDefinitionCommand.class == commandClass)
				return false;
			if (AddSuccessFlowCommand.class == commandClass)
				return false;
			if (AddErrorFlowCommand.class == commandClass)
				return false;
			if (AddBackEventCommand.class == commandClass)
				return false;
		}
		// Commands not listed for the public type, and every command for any other public type,
		// are allowed.
		return true;
	}
	
	@Override
	protected CreationFactory createBuiltInEventToolFactory(
			Class<? extends AbstractAddEventCommand<?>> addEventCommandClass) {
		// The anonymous factory captures the command class; each getNewObject call builds a new
		// command for it and binds it to this handler's editor before returning it.
		return new DefinitionsEditorToolCommandCreationFactory() {
			@Override
			public Object getNewObject() {
				SelectionCommand cmd = AbstractAddEventCommand.createAddEventCommand(addEventCommandClass,
						true);
				cmd.setEditor(DefinitionsEditorPaletteHandler.this.getEditor());
				return cmd;
			}

			@Override
			public Object getObjectType() {
				// The factory reports the command class itself as its object type, not a model
				// element type.
				return addEventCommandClass;
			}
		};
	}
	
	@Override
	protected void fillBuiltInEventToolEntryGroups(List<IMFDynamicPaletteHandler.ToolEntryGroup> groups) {

		// Four groups are added in a fixed order: jump and landing; on select, on submit and back;
		// on load alone; set context alone. Each entry pairs a command class with a label, a small
		// icon and a large icon.
		groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[]{
			createBuiltInEventCreationToolEntry(AddJumpEventCommand.class, "Jump Event",
					WebMLImages.JUMP_EVENT, WebMLImages.TOOL_LARGE_JUMP_EVENT),
			createBuiltInEventCreationToolEntry(AddLandingEventCommand.class, "Landing Event",
					WebMLImages.LANDING_EVENT, WebMLImages.TOOL_LARGE_LANDING_EVENT) }));

		groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] {
			createBuiltInEventCreationToolEntry(AddOnSelectEventCommand.class, "On Select Event",
					WebMLImages.ON_SELECT_EVENT, WebMLImages.TOOL_LARGE_ON_SELECT_EVENT),
			createBuiltInEventCreationToolEntry(AddOnSubmitEventCommand.class, "On Submit Event",
					WebMLImages.ON_SUBMIT_EVENT, WebMLImages.TOOL_LARGE_ON_SUBMIT_EVENT),
			createBuiltInEventCreationToolEntry(AddBackEventCommand.class, "Back Event",
					WebMLImages.BACK_EVENT, WebMLImages.TOOL_LARGE_BACK_EVENT) }));

		groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] { createBuiltInEventCreationToolEntry(
				AddOnLoadEventCommand.class, "On Load Event", WebMLImages.ON_LOAD_EVENT,
				WebMLImages.TOOL_LARGE_ON_LOAD_EVENT) }));

		groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] { createBuiltInEventCreationToolEntry(
				AddSetContextEventCommand.class, "Set Context Event", WebMLImages.SET_CONTEXT_EVENT,
				WebMLImages.TOOL_LARGE_SET_CONTEXT_EVENT) }));
	}

	@Override
	protected boolean doIsEnabled(IEventType eventType) {
		// Any non-null event type is enabled; unlike component types, no view-type or nature check
		// applies.
		if (eventType == null)
			return false;
		return true;
	}

	@Override
	protected boolean validate(IEventType eventType,
			ISpecialInputElementType specialInputElementType) {
		if (!doIsEnabled(eventType)) {
			return false;
		}
		return doValidate(eventType, specialInputElementType);
	}

	private static boolean doValidate(@Nonnull IEventType eventType,
			ISpecialInputElementType specialInputElementType) {
		Preconditions.checkNotNull(eventType);
		Class<? extends IMFElement> publicType = specialInputElementType.getPublicType();

		// Event types are refused on content module and action definitions and allowed on hybrid
		// module definitions and on any other public type.
		if (publicType == IContentModuleDefinition.class || publicType == IActionDefinition.class) {
			return false;
		}
		return true;
	}

}
