/*
 * Builds a ready-made login and home model for mobile projects in one call to doCreate. First it
 * creates a "Login" action definition containing the login operation, its input, success and error
 * ports, and the flows that wire them. Then it adds a protected Home screen, an action bound to
 * that definition, and a Login screen. The Login screen holds a form with two mandatory fields
 * whose submit event navigates to the action and binds each field to an action parameter. The
 * order of steps matters: ids are derived from the parent's id, so each parent is attached before
 * its children get ids. Default port ids are stored on the definition before the action's events
 * read them, and grids exist before layout cells are looked up.
 */
package com.cyderex.ide.ui.patterns;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.draw2d.geometry.Point;

/**
 * Creates a model pattern for authentication
 * 
 */
public final class LoginAndHomeMobileModel extends AbstractWebMLModelPatternCreator {

	/**
	 * The {@link IModelPatternCreator} instance for mobile applications
	 */
	public static final IModelPatternCreator INSTANCE = new LoginAndHomeMobileModel();

	/**
	 * Serves both as the rule name passed to findValidationRule and as both arguments of the
	 * sub-component search criteria.
	 */
	private static final String MANDATORY_VALIDATION_RULE_PATH = "MandatoryValidationRule";

	/**
	 * Private, so the only instance is INSTANCE.
	 */
	private LoginAndHomeMobileModel() {
		super("Login & Home", "Create default model for login and home");
	}

	@Override
	protected Point getDefaultLocation() {
		return new Point(50, 60);
	}

	/**
	 * Elements on the outer canvas are placed relative to fixedLocation. Elements nested inside
	 * the action definition use fixed coordinates.
	 */
	@Override
	protected void doCreate(IMFElement selectedElement, RedoUndoOperations redoUndoOps, Point fixedLocation,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo updaterDebugInfo) {
		IMFRootElement root = selectedElement.getRootElement();
		IAppView appView = ((IWebProject) root).getAppView();
		IScreenContainer screenContainer;
		IActionContainer actionContainer;
		// Without an updater, screens and the action go into the project's app view. With an
		// updater, the selected element must be both a screen container and an action container,
		// or the casts throw ClassCastException.
		if(updater == null) {
			screenContainer = appView;
			actionContainer = appView;
		} else {
			screenContainer = (IScreenContainer) selectedElement;
			actionContainer = (IActionContainer) selectedElement;
		}
		int offsetX = fixedLocation.x;
		int offsetY = fixedLocation.y;

		// The definition is attached under the element whose id is "tlads0". The creation stops
		// with NullPointerException if that element is absent.
		MFElement mfe = (MFElement) root.getElementById("tlads0");
		Preconditions.checkNotNull(mfe);
		MFElement actionDefinition = addNewElement(IActionDefinition.class, mfe, true, redoUndoOps, null, null);
		actionDefinition.setAttribute("name", "Login");
		// Records, undoably, that the web model's loginDefinition refers to the new definition's
		// id.
		Operations.changeAttributeValue(((IWebProject) root).getWebModel(), "loginDefinition",
				actionDefinition.valueOf("@id"), redoUndoOps, root);
		// Elements nested in the definition are passed null undo operations, so they are attached
		// directly to the already recorded definition.
		MFElement loginOperations = addNewElement(IOperations.class, actionDefinition, false, null, null, null);
		ITopPluginType<?, ?, ?> topPluginType = UnitsPlugin.getUnitModel(ComponentsProjectType.MOBILE)
				.getTopPluginType("Login", null);
		// The operation is created from the mobile "Login" plug-in's qualified name. Its id is
		// computed from the definition id and the plug-in's id prefix before it is attached.
		MFElement operation = WebMLElementHelper.createGenericElement(IOperation.class, topPluginType.getQualifiedName());
		operation.setAttribute("id", root.getIdProvider()
				.getFirstFreeId(actionDefinition.valueOf("@id"), topPluginType.getIdPrefix(), null, true).idValue);
		loginOperations.addChild(operation, null);
		operation.setAttribute("name", "Login");
		operation.setAttribute("gr:x", "335");
		operation.setAttribute("gr:y", "25");
		addComment(
				operation,
				"The login operation verifies the user's credentials (username and password) to grant access to the reserved sections of the mobile application. "
						+ "The login operation takes as input username and password. If verification succeeds, the login operation follows its Success Flow. "
						+ "When the operation fails, "
						+ "there are two different cases: "
						+ "if the user credentials are wrong, then the operation follows the generic Error Flow; "
						+ "if an unpredictable error happens, then the operation follows the Error Flow with code \"Internal Error\".",
				null);

		int x;
		int y;
		x = 0;
		y = 30;
		// The input port carries the Username and Password parameters. The form bindings below
		// target these parameters' ids.
		MFElement inputPortdefinition = addNewElement(IInputPortDefinition.class, actionDefinition, true, null, x, y);
		MFElement usernameParameter = addNewElement(IPortDefinitionParameter.class, inputPortdefinition, true, null, null, null);
		usernameParameter.setAttribute("name", "Username");
		MFElement passwordParameter = addNewElement(IPortDefinitionParameter.class, inputPortdefinition, true, null, null, null);
		passwordParameter.setAttribute("name", "Password");
		x = 0;
		y = 30;
		MFElement successPortdefinition = addNewElement(ISuccessPortDefinition.class, actionDefinition, true, null, x, y);
		successPortdefinition.setAttribute("name", "Success Port");
		// These defaults are read back later when the action's success and error events are
		// created, so they must be set here first.
		actionDefinition.setAttribute("defaultSuccessPortDefinition",
				successPortdefinition.valueOf("@id"));
		x = 0;
		y = 300;
		MFElement errorPortdefinition = addNewElement(IErrorPortDefinition.class, actionDefinition, true, null, x, y);
		errorPortdefinition.setAttribute("name", "Error Port");
		actionDefinition.setAttribute("defaultErrorPortDefinition",
				errorPortdefinition.valueOf("@id"));

		// Operation Output
		addFlow(ISuccessFlow.class, operation, successPortdefinition, true, null);

		// Operation Output
		addFlow(IErrorFlow.class, operation, errorPortdefinition, true, null);

		// Operation Output
		MFElement errorFlow = addFlow(IErrorFlow.class, operation, errorPortdefinition, true, null);
		errorFlow.setAttribute("gr:bendpoints", "0,269,-245,-1");
		errorFlow.setAttribute("code", "Internal Error");

		// Connects the input port to the operation, so the parameters flow into it.
		addFlow(ISuccessFlow.class, inputPortdefinition, operation, true, null);

		// Home screen position, for example fixedLocation (50, 60) gives gr:x 430 and gr:y 65. It
		// is recorded undoably and registered as the app view's home.
		MFElement screen = addNewElement(IScreen.class, screenContainer, true, redoUndoOps, offsetX + 380, offsetY + 5);
		Operations.changeAttributeValue(appView, "home", screen.valueOf("@id"), redoUndoOps, root);
		// The grid must come before the view components. The Login screen's layout code below
		// looks up the first cell of this grid structure.
		addGrid(screen);
		addNewElement(IViewComponents.class, screen, false, null, null, null);

		screen.setAttribute("name", "Home");
		screen.setAttribute("protected", "true");
		addComment(
				screen,
				"This is the main screen of the mobile application. "
						+ "This screen must be protected so that the application redirects the user to the login screen "
						+ "when the user credentials are missing or when the user lacks access rights to see the screen. "
						+ "Feel free to change this model by encapsulating the screen in a protected screen set or "
						+ "by modeling other protected screens.", null);

		// The action sits between the two screens, for example at (225, 110) for fixedLocation
		// (50, 60).
		MFElement action = addNewElement(IAction.class, actionContainer, true, redoUndoOps, offsetX + 175, offsetY + 50);
		addComment(
				action,
				"This is the action encapsulating the business logic needed in order to execute the user login. "
						+ "When the action execution is successful, the action follows the navigation flow outgoing from the Success Event. "
						+ "When the action fails, it outputs an error message, which is automatically handled by the mobile application and shown in a device system dialog. "
						+ "In this case, no navigation flow has been modeled from the Error Event; "
						+ "the application behavior is to show the dialog in the screen from which the action was previously triggered.",
				null);
		action.setAttribute("definition", actionDefinition.valueOf("@id"));
		MFElement event = addNewElement(IEvents.class, action, false, null, null, null);
		// The success event reuses the definition's default success port id and navigates to the
		// Home screen. The error event gets no flow.
		MFElement successEvent = addNewElement(ISuccessEvent.class, event, true, null, null, null);
		successEvent.setAttribute("definition", actionDefinition.valueOf("@defaultSuccessPortDefinition"));
		addFlow(INavigationFlow.class, successEvent, screen, true, null);
		MFElement errorEvent = addNewElement(IErrorEvent.class, event, true, null, null, null);
		errorEvent.setAttribute("definition", actionDefinition.valueOf("@defaultErrorPortDefinition"));

		// The Login screen sits at the offset itself and is registered undoably as the app view's
		// login screen.
		MFElement screen1 = addNewElement(IScreen.class, screenContainer, true, redoUndoOps, offsetX + 0, offsetY + 0);
		Operations.changeAttributeValue(appView, "login", screen1.valueOf("@id"), redoUndoOps, root);
		addGrid(screen1);
		MFElement viewComponents = addNewElement(IViewComponents.class, screen1, false, null, null, null);

		screen1.setAttribute("name", "Login");
		addComment(
				screen1,
				"This screen allows the user to log in to the mobile application. "
						+ "This is the only screen to be used for the login and that's why it is set as \"login\". "
						+ "It contains a form letting the user enter the username and password and submit them.",
				null);
		x = 0;
		y = 0;
		MFElement viewComponent = null;

		// The form view component is created from the mobile "Form" plug-in. Its id is based on
		// the Login screen's id, and it is attached before its fields, which derive their ids from
		// it.
		topPluginType = UnitsPlugin.getUnitModel(ComponentsProjectType.MOBILE).getTopPluginType("Form", null);
		viewComponent = WebMLElementHelper.createGenericElement(IViewComponent.class, topPluginType.getQualifiedName());
		viewComponent.setAttribute("id", root.getIdProvider()
				.getFirstFreeId(screen1.valueOf("@id"), topPluginType.getIdPrefix(), null, true).idValue);
		viewComponents.addChild(viewComponent, null);
		viewComponent.setAttribute("name", "Login");
		viewComponent.setAttribute("gr:x", Integer.toString(x));
		viewComponent.setAttribute("gr:y", Integer.toString(y));
		MFElement formComponent = viewComponent;

		// Each call adds a field to the form and returns it. The returned field ids are needed for
		// the bindings, the field order and the layout.
		MFElement viewComponent1 = addLoginField(formComponent, "Username", "string");
		MFElement viewComponent2 = addLoginField(formComponent, "Password", "password");

		MFElement event1 = addNewElement(IEvents.class, formComponent, false, null, null, null);
		// Enables validation when the form is submitted.
		MFElement event2 = addNewElement(IOnSubmitEvent.class, event1, true, null, null, null);
		event2.setAttribute("name", "Login");
		event2.setAttribute("validate", "true");
		// No automatic coupling here. The two bindings below map each field id to an action
		// parameter of its definition's input port, e.g. action id A gives targets "A.<Username's id>" and
		// "A.<Password's id>".
		MFElement flow1 = addFlow(INavigationFlow.class, event2, action, false, null);

		MFElement action1 = action;
		String actionId = action1.valueOf("@id");
		MFElement binding = addNewElement(IParameterBinding.class, flow1, true, null, null, null);
		binding.setAttribute("source", viewComponent1.valueOf("@id"));
		binding.setAttribute("target", new StringBuilder(actionId).append('.').append(usernameParameter.valueOf("@id"))
				.toString());

		MFElement activity1 = addNewElement(IParameterBinding.class, flow1, true, null, null, null);
		activity1.setAttribute("source", viewComponent2.valueOf("@id"));
		activity1.setAttribute("target", new StringBuilder(actionId).append('.').append(passwordParameter.valueOf("@id"))
				.toString());

		// A space-separated list of field ids, for example ids U and P give "U P". Together with
		// eventOrder it fixes the order in which the form shows its fields and events.
		formComponent.setAttribute("fieldOrder",
				viewComponent1.valueOf("@id") + " "
						+ viewComponent2.valueOf("@id"));
		formComponent.setAttribute("eventOrder", event2.valueOf("@id"));

		// Takes the first cell of the first row of the Login screen's grid, which is the cell
		// addGrid marked with colspan 12. Without that grid, next() would throw
		// NoSuchElementException.
		MFElement layoutCell = (MFElement) ((IScreen) screen1).getGrid().getRowList().iterator().next()
				.getCellList().iterator().next();

		// Places the form in that cell. Each layout field and the layout event refer to the form's
		// members by id, and the event also carries its qualified type name.
		MFElement layoutComponent = addNewElement(ILayoutComponent.class, layoutCell, false, null, null, null);
		layoutComponent.setAttribute("componentId", formComponent.valueOf("@id"));
		MFElement layoutField = addNewElement(ILayoutField.class, layoutComponent, false, null, null, null);
		layoutField.setAttribute("field", viewComponent1.valueOf("@id"));
		layoutField = addNewElement(ILayoutField.class, layoutComponent, false, null, null, null);
		layoutField.setAttribute("field", viewComponent2.valueOf("@id"));
		MFElement layoutElement = addNewElement(ILayoutEvent.class, layoutComponent, false, null, null, null);
		layoutElement.setAttribute("event", event2.valueOf("@id"));
		layoutElement.setAttribute("eventType", event2.getQualifiedName());
	}

	/**
	 * Builds one row of 12 cells. The first cell gets colspan 12, and the loop runs for i = 1 to
	 * 11 to add the remaining 11 cells, which have no colspan.
	 */
	private static void addGrid(MFElement screen) {
		MFElement grid = addNewElement(IGrid.class, screen, false, null, null, null);
		MFElement row = addNewElement(IRow.class, grid, false, null, null, null);
		addNewElement(ICell.class, row, false, null, null, null).setAttribute("colspan", "12");
		for (int i = 1; i < 12; ++i) {
			addNewElement(ICell.class, row, false, null, null, null);
		}
	}

	/**
	 * Adds a modifiable field of the given type to the form named by parent, whose id must already
	 * be set. The field gets a "Mandatory" validation rule and is returned.
	 */
	private static MFElement addLoginField(MFElement parent, String name, String type) {
		IMFRootElement root = parent.getRootElement();

		// The Field sub-plug-in comes from the parent form's own top plug-in type, so the field
		// matches the kind of form it belongs to.
		ITopPluginType<?, ?, ?> topPluginType = UnitHelper.getTopPluginType(parent, ComponentsProjectType.MOBILE);
		ISubPluginType<?, ?, ?, ?> subPluginType = topPluginType.getSubPluginType("Field");
		MFElement viewComponent = WebMLElementHelper.createGenericElement(ISubUnit.class,
				subPluginType.getQualifiedName());
		viewComponent.setAttribute("id", root.getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), subPluginType.getIdPrefix(), null, true).idValue);
		parent.addChild(viewComponent, null);
		viewComponent.setAttribute("name", name);
		viewComponent.setAttribute("type", type);
		viewComponent.setAttribute("modifiable", "true");
		MFElement vRules = addNewElement(IVRules.class, viewComponent, false, null, null, null);
		// Looks up the mandatory rule among mobile components. The rule's name becomes the vRule's
		// qualified type.
		ValidationSearchCriteria.Builder criteriaBuilder = new ValidationSearchCriteria.Builder(ComponentProjectSearchingFilter.of(
				ComponentsProjectType.MOBILE, null));
		ValidationSearchCriteria searchCriteria = criteriaBuilder.subComponent(
				MANDATORY_VALIDATION_RULE_PATH, MANDATORY_VALIDATION_RULE_PATH).build();
		IValidationRule topLevelPluginType = ComponentsCore.getDefault().findValidationRule(
				MANDATORY_VALIDATION_RULE_PATH, searchCriteria);
		MFElement vRule = WebMLElementHelper.createGenericElement(IVRule.class, topLevelPluginType.getName());
		// The vRule is attached before its id is computed. The id uses the rule's normalized
		// prefix and is derived from the field's id.
		vRules.addChild(vRule, null);
		IMFIdProvider.FirstFreeId firstFreeId = root.getIdProvider().getFirstFreeId(viewComponent.valueOf("@id"),
				topLevelPluginType.getNormalizedIdPrefix(), null, true);
		vRule.setAttribute("id", firstFreeId.idValue);
		vRule.setAttribute("name", "Mandatory");
		return viewComponent;
	}

}
