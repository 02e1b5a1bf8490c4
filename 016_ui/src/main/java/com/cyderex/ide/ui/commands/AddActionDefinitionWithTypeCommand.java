/*
 * Creates an action definition of a given ActionDefinitionType. Its id prefix ends in a letter
 * taken from the type's ordinal, and it gets the type attribute, plus a name when one is given.
 * Predefined ports are fixed first, then the filler that FILLERS maps to the type runs; three
 * types map to EMPTY_FILLER, which adds nothing. fillNewElement records the new id in defIdRef.
 * When direct edit is off, the editor then navigates to the element by that id, and to the old
 * selection by its XPath on undo.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.operations.ActionDefinitionPostUpdateStrategy;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinition.ActionDefinitionType;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;

import java.util.Map;

public class AddActionDefinitionWithTypeCommand extends
		AddActionDefinitionCommand {

	/**
	 * Adds type-specific content to a freshly created action definition.
	 */
	interface IActionDefinitionFiller {

		void fill(IActionDefinition actionDefinition, IMFRootElement rootElement);
	}
	
	static abstract class AbstractActionDefinitionFiller
			implements IActionDefinitionFiller {
		
		/**
		 * Creates a port definition of the given type, names it with the type's generic name,
		 * places it at x 0 and the given y, and appends it to the definition.
		 */
		protected static final IActionPortDefinition addPortDefinition(
				Class<? extends IActionPortDefinition> type,
				IActionDefinition actionDefinition, int y,
				IMFRootElement rootElement) {
			IActionPortDefinition portDefinition = (IActionPortDefinition) WebMLElementHelper
					.createElement(type, actionDefinition, rootElement,
							true, true);
			String elementLabel = WebMLElementHelper
					.getGenericName(type);
			((MFElement) portDefinition).setAttribute("name",
					elementLabel);
			((MFElement) portDefinition).setAttribute("gr:x",
					Integer.toString(0));
			((MFElement) portDefinition).setAttribute("gr:y",
					Integer.toString(y));
			((MFElement) actionDefinition).addChild(portDefinition,
					null);
			return portDefinition;
		}

		/**
		 * Creates a parameter with the given name and appends it to the port definition.
		 */
		protected static final IPortDefinitionParameter addParameter(
				IPortDefinition<?> portDefinition, String name,
				IMFRootElement rootElement) {
			IPortDefinitionParameter parameter = (IPortDefinitionParameter) WebMLElementHelper
					.createElement(IPortDefinitionParameter.class,
							portDefinition, rootElement, true, false);
			((MFElement) parameter).setAttribute("name", name);
			((MFElement) portDefinition).addChild(parameter, null);
			return parameter;
		}
	}

	private static final IActionDefinitionFiller EMPTY_FILLER = new IActionDefinitionFiller() {

		@Override
		public void fill(IActionDefinition actionDefinition,
				IMFRootElement rootElement) {
		}
	};

	/**
	 * ImmutableMap.of throws IllegalArgumentException on duplicate keys, so each type appears at
	 * most once.
	 */
	private static final Map<ActionDefinitionType, IActionDefinitionFiller> FILLERS = ImmutableMap.of(
			ActionDefinitionType.GENERIC, EMPTY_FILLER,
			ActionDefinitionType.BPM_SERVICE_TASK, EMPTY_FILLER,
			ActionDefinitionType.BPM_DISTRIBUTION_POLICY,
					new DistributionPolicyActionDefinitionFiller(),
			ActionDefinitionType.BPM_CONDITIONAL_EVENT,
					new ConditionEventActionDefinitionFiller(),
			ActionDefinitionType.BPM_COMPLEX_GATEWAY, EMPTY_FILLER);

	static {
		// Every enum value must have a filler; adding a type without an entry makes class
		// initialisation fail.
		for (ActionDefinitionType type : ActionDefinitionType.values()) {
			Preconditions.checkState(FILLERS.containsKey(type));
		}
	}

	private final ActionDefinitionType type;

	private final String name;

	private final boolean useDirectEdit;

	private final MFMultiEditor fEditor;

	private final IMFElement fParent;

	/**
	 * Id of the created definition, set once in fillNewElement and used to navigate to it.
	 */
	private String defIdRef;

	public AddActionDefinitionWithTypeCommand(ActionDefinitionType type,
			String name, boolean useDirectEdit, MFMultiEditor editor,
			IMFElement parent) {

		super("webml");
		// The parent becomes the selection and supplies the root element; a parent without a root
		// throws NullPointerException.
		setSelection(Lists.newArrayList(parent));
		this.type = type;
		this.name = name;
		this.useDirectEdit = useDirectEdit;
		this.fEditor = editor;
		this.fParent = parent;
		setRootElement(Preconditions.checkNotNull(parent.getRootElement()));
	}

	@Override
	protected final boolean isEnabledSetDefaultName(MFElement element,
			IMFElement parent) {
		// Returns true only when a non-empty name was supplied.
		return !Strings.isNullOrEmpty(name);
	}

	@Override
	protected final IMFIdProvider.FirstFreeId getFirstFreeId(IMFElement parent) {
		// 'z' - 'a' is 25, so at most 25 types fit and the suffix runs from 'a' (ordinal 0) to at
		// most 'y'. For example, ordinal 2 appends 'c' to the provider's prefix for publicType.
		Preconditions
				.checkState(ActionDefinitionType.values().length <= ('z' - 'a'));
		char c = (char) ('a' + type.ordinal());
		IMFRootElement rootElement = Preconditions
				.checkNotNull(getRootElement());
		AbstractMFIdProvider idProvider = (AbstractMFIdProvider) rootElement
				.getIdProvider();
		String idPrefix = idProvider.getIdPrefixFor(publicType) + c;
		return idProvider.getFirstFreeId(MFElementHelper.getParentId(parent),
				idPrefix, null, true);
	}

	@Override
	protected final void fillNewElement(IActionDefinition actionDefinition,
			IMFElement parent, IMFElement selectedElement) {
		// A second fill on the same command throws IllegalStateException, and the element must
		// already carry a non-empty id.
		Preconditions.checkState(defIdRef == null);
		defIdRef = actionDefinition.valueOf("@id");
		Preconditions.checkState(!Strings.isNullOrEmpty(defIdRef));

		if (!Strings.isNullOrEmpty(name)) {
			((MFElement) actionDefinition).setAttribute("name", name);
		}
		((MFElement) actionDefinition).setAttribute("type", type.value);

		// Ports are fixed before the filler runs; the operations collected here stay local to this
		// method.
		RedoUndoOperations fooOps = new RedoUndoOperations();
		ActionDefinitionPostUpdateStrategy.fixPredefinedPorts(fooOps,
				actionDefinition, getRootElement());

		// The filler is looked up by the type read back from the element after its type attribute
		// is set.
		IActionDefinitionFiller actionDefinitionFiller = FILLERS
				.get(actionDefinition.getActionDefinitionType());
		fillActionDefinition(actionDefinition, actionDefinitionFiller,
				getRootElement());
	}

	/**
	 * A null filler means nothing is added.
	 */
	protected void fillActionDefinition(IActionDefinition actionDefinition,
			IActionDefinitionFiller actionDefinitionFiller,
			IMFRootElement rootElement) {
		if (actionDefinitionFiller != null) {
			actionDefinitionFiller.fill(actionDefinition, getRootElement());
		}
	}

	@Override
	protected final boolean isEnableDirectEdit(IMFElement newElement) {
		return useDirectEdit;
	}

	/**
	 * Without direct edit, the editor navigates from the parent to id(defIdRef); if that element
	 * is not found, a RuntimeException is thrown.
	 */
	@Override
	protected final void selectNewElement(IMFElement newElement) {
		if (useDirectEdit) {
			super.selectNewElement(newElement);
		} else {
			new WebMLGoToWebModelElementAction(fEditor, fParent) {
				@Override
				protected String computeTargetXPath(IMFElement model) {
					return "id('" + defIdRef + "')";
				}

				@Override
				protected void notifyTargetElementNotFound(IMFElement model,
						String xpath) {
					throw new RuntimeException();
				}
			}.run();
		}
	}

	/**
	 * Restores the previous selection by its XPath, using the same navigation and failure
	 * behaviour as selectNewElement.
	 */
	@Override
	protected final void selectOldElement(IMFElement oldSelectedElement) {
		if (useDirectEdit) {
			super.selectOldElement(oldSelectedElement);
		} else {
			new WebMLGoToWebModelElementAction(fEditor, fParent) {
				@Override
				protected String computeTargetXPath(IMFElement model) {
					return oldSelectedElement.getXPath();
				}

				@Override
				protected void notifyTargetElementNotFound(IMFElement model,
						String xpath) {
					throw new RuntimeException();
				}
			}.run();
		}
	}
}
