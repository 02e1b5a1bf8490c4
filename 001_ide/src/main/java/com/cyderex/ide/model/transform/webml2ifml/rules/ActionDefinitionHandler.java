/*
 * Builds an action definition inside a dom4j document and keeps handler objects that mirror its
 * XML elements. createNewActionDefinition puts an ActionDefinition under the first ModuleView of
 * the WebModel, with one input port definition and default success and error port definitions.
 * placeAction then adds Action elements that refer back to it by id. Each placed action gets one
 * event element per success or error port definition, whether that port existed before the action
 * or was added later, because the definition remembers its placed actions. The private lookup maps
 * are filled only by these methods, alongside the XML they write.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Owns one ActionDefinition element, its port definitions and every action placed from it;
 * instances come only from createNewActionDefinition, since the constructor is private.
 */
public class ActionDefinitionHandler {
	
	/**
	 * Wraps one PortDefinitionParameter element. Equality is by identity, since equals is not
	 * overridden, so each addParameter call adds a distinct entry to its port's collections.
	 */
	public static final class ParameterHandler implements Comparable<ParameterHandler> {

		public final Element element;
		public final String id;
		public final String name;
		public final PortDefinitionHandler portDefinitionHandler;
		
		private final String asString;
		
		private ParameterHandler(
				Element parameterElement, 
				String name, 
				PortDefinitionHandler portDefinitionHandler) {
			
			this.element = parameterElement;
			// The id is read from the element's id attribute as it stands now; an empty or absent
			// id fails the check below with IllegalArgumentException.
			this.id = parameterElement.attributeValue("id");
			
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.id));
			
			// A null name is kept as the empty string on the field, while asString below appends
			// the argument as given.
			this.name = Strings.nullToEmpty(name);
			this.portDefinitionHandler = Preconditions.checkNotNull(portDefinitionHandler);
			
			// Built once here, since id and name are final, so toString does no attribute lookups.
			this.asString = 
					new StringBuilder()
							.append(this.getClass().getSimpleName())
							.append(" ")
							.append("id='").append(this.id).append("'")
							.append(" ")
							.append("name='").append(name).append("'")
							.toString();
		}
		
		@Override
		public final String toString() {
			
			return this.toString(0);
		}
		
		/**
		 * Indents by four spaces per level, e.g. tabs 2 gives eight spaces before the text; zero
		 * or negative returns the cached string unchanged.
		 */
		private String toString(int tabs) {
			
			if ( tabs <= 0 )
				return asString;
			
			StringBuilder sb = new StringBuilder(Strings.repeat(" ", 4*tabs));
			sb.append(this.asString);
			
			return sb.toString();
		}

		@Override
		public int compareTo(ParameterHandler o) {
			
			// Case-insensitive order by id, used when the owning port sorts its parameters for
			// printing.
			return this.id.compareToIgnoreCase(o.id);
		}
		
		/**
		 * Joins the action id and this parameter id with a dot, e.g. action "a1" and parameter
		 * "p2" give "a1.p2". The action must have been placed from the same definition that owns
		 * this parameter's port, else IllegalArgumentException.
		 */
		public String getIdAsInputOf(ActionHandler actionHandler) {
			Preconditions.checkArgument(actionHandler.actionDefinitionHandler == this.portDefinitionHandler.actionDefinitionHandler);
			return new StringBuilder()
					.append(actionHandler.id)
					.append('.')
					.append(this.id)
					.toString();
		}
	}
	
	/**
	 * Wraps one input, success or error port definition element of an action definition, plus the
	 * parameters added to it.
	 */
	public static final class PortDefinitionHandler implements Comparable<PortDefinitionHandler> {
		
		/**
		 * The port types that give placed actions an event; placeAction walks them in this order,
		 * so success events are created before error events.
		 */
		public static final PortDefinitionHandlerType[] OUTPUT_PORT_DEFINITION_HANDLER_TYPES =  {
			PortDefinitionHandlerType.SUCCESS,
			PortDefinitionHandlerType.ERROR,
		};
		
		public final Element element;
		public final String id;
		public final PortDefinitionHandlerType type;
		
		public final ActionDefinitionHandler actionDefinitionHandler;
		
		/**
		 * All parameters of this port; the multimap below holds only those added with a non-empty
		 * binding target.
		 */
		private final Set<ParameterHandler> parameterHandlers = Sets.newHashSet();
		// for quick access by incoming parameter binding identifier
		private final Multimap<String, ParameterHandler> parameterHandlersByParameterBindingTarget = HashMultimap.create();
		
		private final String asString;
		
		private PortDefinitionHandler(
				Element portDefinitionElement, 
				PortDefinitionHandlerType type,
				ActionDefinitionHandler actionDefinitionHandler) {
			
			this.id = portDefinitionElement.attributeValue("id");
			this.actionDefinitionHandler = Preconditions.checkNotNull(actionDefinitionHandler);
			this.element = portDefinitionElement;
			this.type = type;
			
			// The element must carry the tag of the given type; addPortDefinitionHandler always
			// creates it from type.qualifiedName, so this holds there.
			Preconditions.checkArgument(type.qualifiedName.equals(portDefinitionElement.getQualifiedName()));
			
			this.asString = 
					new StringBuilder()
							.append(this.getClass().getSimpleName())
							.append(" ")
							.append("id='").append(this.id).append("'")
							.append(" ")
							.append("type='").append(this.type).append("'")
							.append(" ")
							.append("name='").append(portDefinitionElement.attributeValue("name", "")).append("'")
							.toString();
			// Checked only when assertions are enabled; unlike ParameterHandler, an empty id is
			// otherwise accepted.
			assert !Strings.isNullOrEmpty(this.id);
		}
		
		@Override
		public final String toString() {
			
			return this.toString(0);
		}
		
		/**
		 * Prints the port line, then its parameters one per line, sorted by id and indented one
		 * level deeper at four spaces per level.
		 */
		private String toString(int tabs) {
			
			StringBuilder sb;
			if (tabs > 0)
				sb = new StringBuilder(Strings.repeat(" ", 4*tabs));
			else
				sb = new StringBuilder();
				
			sb.append(this.asString);
			
			for (ParameterHandler parameter : Collections3.getSorted(parameterHandlers) ) {
				
				sb.append('\n');
				sb.append(parameter.toString(tabs+1));
			}
			
			return sb.toString();
		}
		
		public Collection<ParameterHandler> getParameters() {
			
			// A read-only view over the live set, so later addParameter calls show up in it.
			return Collections.unmodifiableCollection(parameterHandlers);
		}
		
		/**
		 * Writes this port's id into the definition element's default attribute for its type and
		 * records it as the definition's default. INPUT has no such attribute name, so calling
		 * this on an input port fails the null check with NullPointerException.
		 */
		private PortDefinitionHandler setAsDefault() {
			
			Preconditions.checkNotNull(type.defaultPortDefinitionAttributeName);
			this.actionDefinitionHandler.element.addAttribute(type.defaultPortDefinitionAttributeName, this.id);
			if (this.type == PortDefinitionHandlerType.SUCCESS)
				this.actionDefinitionHandler.setDefaultSuccessPortDefinitionHandler(this);
			else if (this.type == PortDefinitionHandlerType.ERROR)
				this.actionDefinitionHandler.setDefaultErrorPortDefinitionHandler(this);
			else
				throw new RuntimeException("Unexpected type " + type);
			
			return this;
		}
		
		/**
		 * Compares by identity with both defaults. With assertions enabled it fails if the success
		 * default is unset, or if this is not the success default and the error default is unset.
		 */
		public boolean isDefault() {
			
			if ( 
					this.actionDefinitionHandler.getDefaultSuccessPortDefinitionHandler() == this ||
					this.actionDefinitionHandler.getDefaultErrorPortDefinitionHandler() == this 
			)
				return true;
			else
				return false;
		}
		
		public ParameterHandler addParameter(String name) {
			
			return this.addParameter(name, null);
		}
		
		/**
		 * Adds a PortDefinitionParameter child with the given name and registers its handler. A
		 * non-empty binding target also indexes it for getParametersByParameterBindingTarget;
		 * several parameters may share one target, since the index is a multimap.
		 */
		public ParameterHandler addParameter(String name, String parameterBindingTarget) {
			
			Element parameterElement = WebML2IFMLTransformerHelper.markAsNewElement(this.element.addElement("PortDefinitionParameter"))
					.addAttribute("id", "prefix:pdp");
			
			parameterElement.addAttribute("name", name);
			
			ParameterHandler newParameterHandler = 
					new ParameterHandler(parameterElement, name, this);
			
			parameterHandlers.add(newParameterHandler);
			
			if (!Strings.isNullOrEmpty(parameterBindingTarget)) {
				
				parameterHandlersByParameterBindingTarget.put(parameterBindingTarget, newParameterHandler);
			}
			
			return newParameterHandler;
		}
		
		/**
		 * Returns null for a null or empty target, an empty collection for a target no parameter
		 * was added with, and otherwise a read-only view of the matching parameters.
		 */
		public Collection<ParameterHandler> getParametersByParameterBindingTarget(String parameterBindingTarget) {
			
			if ( Strings.isNullOrEmpty(parameterBindingTarget) )
				return null;
			else
				return Collections.unmodifiableCollection(this.parameterHandlersByParameterBindingTarget.get(parameterBindingTarget));
		}

		/**
		 * Orders INPUT before SUCCESS before ERROR by enum ordinal, then by id ignoring case; the
		 * ordinal difference is at most two, so the subtraction cannot overflow.
		 */
		@Override
		public int compareTo(PortDefinitionHandler other) {
			if (this.type != other.type)
				return this.type.ordinal() - other.type.ordinal();
			else
				return this.id.compareToIgnoreCase(other.id);
		}
	}
	
	/**
	 * For each port type: the element tag, a display label, the code written as the new element's
	 * id, the definition attribute that names the default port, and the event type placed actions
	 * get for it.
	 */
	public enum PortDefinitionHandlerType {
		
		/**
		 * INPUT has neither a default attribute nor an event type, so it cannot become a default
		 * and placed actions get no event for it.
		 */
		INPUT( 
				"InputPortDefinition", 
				"Input Port Definition",
				"prefix:ipd",
				null,
				null),
		SUCCESS( 
				"SuccessPortDefinition", 
				"Success Port Definition",
				"prefix:spd",
				"defaultSuccessPortDefinition",
				ActionEventType.SUCCESS), 
		ERROR( 
				"ErrorPortDefinition", 
				"Error Port Definition",
				"prefix:epd",
				"defaultErrorPortDefinition",
				ActionEventType.ERROR);
		
		public final String qualifiedName;
		public final String label;
		private final String idGeneratorCode;
		private final String defaultPortDefinitionAttributeName;
		final ActionEventType actionEventTypeAssociated;
		
		PortDefinitionHandlerType(
				String qualifiedName, 
				String label, 
				String idGeneratorCode, 
				@Nullable String defaultPortDefinitionAttributeName,
				@Nullable ActionEventType actionEventTypeAssociated) {
			
			this.qualifiedName = qualifiedName;
			this.label = label;
			this.idGeneratorCode = idGeneratorCode;
			this.defaultPortDefinitionAttributeName = defaultPortDefinitionAttributeName;
			this.actionEventTypeAssociated = actionEventTypeAssociated;
		}
	}	
	
	/**
	 * Every action placed from this definition, kept so that output ports added later reach them
	 * too.
	 */
	private final Set<ActionHandler> actionHandlers = Sets.newHashSet();
	
	public final Element element;
	public final String id;
	public final Element operationUnitsElement;
	
	private final Set<PortDefinitionHandler> portDefinitionHandlers = Sets.newHashSet();
	/**
	 * The same port handlers as the set above, grouped by type for the typed getters.
	 */
	private final Multimap<PortDefinitionHandlerType, PortDefinitionHandler> portDefinitionHandlersByType 
		= HashMultimap.create();
	/**
	 * Set only through setAsDefault; createNewActionDefinition sets both before returning.
	 */
	private PortDefinitionHandler fDefaultSuccessPortDefinitionHandler = null;
	private PortDefinitionHandler fDefaultErrorPortDefinitionHandler = null;
	
	private final String asString;
	
	private ActionDefinitionHandler(
			Element actionDefinitionElement, 
			Element operationUnitsElement) {
		
		this.element = actionDefinitionElement;
		this.id = actionDefinitionElement.attributeValue("id");
		this.operationUnitsElement = operationUnitsElement;
		
		assert operationUnitsElement != null;
		
		this.asString = 
				new StringBuilder()
						.append(this.getClass().getSimpleName())
						.append(" ")
						.append("id='").append(this.id).append("'")
						.append(" ")
						.append("name='").append(actionDefinitionElement.attributeValue("name", "")).append("'")
						.toString();		
	}
	
	@Override
	public final String toString() {
		return toString(0);
	}
	
	/**
	 * Indents by two spaces per level, while the nested handlers use four; ports follow the hash
	 * set's iteration order, unsorted.
	 */
	private String toString(int tabs) {
		
		StringBuilder sb;
		if (tabs > 0)
			sb = new StringBuilder(Strings.repeat(" ", 2*tabs));
		else
			sb = new StringBuilder();
			
		sb.append(this.asString);
		
		for (PortDefinitionHandler portDefinitionHandler : portDefinitionHandlers) {
			
			sb.append('\n');
			sb.append(portDefinitionHandler.toString(tabs+1));
		}
		
		return sb.toString();
	}

	/**
	 * Requires a non-empty name and a root element with a WebModel child, since webModel is used
	 * without a null check. Uses the first ModuleView, adding one named "Core Package" if there is
	 * none, then appends the ActionDefinition with an Operations child and its three port
	 * definitions.
	 */
	public static ActionDefinitionHandler createNewActionDefinition(String name, @Nonnull Document document) {
		
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		
		Element webModel = 
				document.getRootElement()
					.element("WebModel");
		
		Element firstModuleView = webModel.element("ModuleView");
		if (firstModuleView == null) {
			
			firstModuleView = 
				WebML2IFMLTransformerHelper
						.markAsNewElement(webModel.addElement("ModuleView"))
						.addAttribute("id", "prefix:mpkg");
			firstModuleView.addAttribute("name", "Core Package");
		}
		
		Element actionDefinition = WebML2IFMLTransformerHelper.markAsNewElement(firstModuleView.addElement("ActionDefinition"))
				.addAttribute("id", "prefix:ad");
		
		actionDefinition.addAttribute("name", name);
		
		Element operations = WebML2IFMLTransformerHelper.markAsNewElement(actionDefinition.addElement("Operations"));
		
		ActionDefinitionHandler actionDefinitionHandler = 
				new ActionDefinitionHandler(actionDefinition, operations);
		
		// All ports are added before setAsDefault runs, because setAsDefault needs each port's id
		// and its owning definition.
		PortDefinitionHandler inputPortDefinitionHandler = 
				actionDefinitionHandler.addPortDefinitionHandler(
						PortDefinitionHandlerType.INPUT, 
						null);
		// addPortDefinitionHandler already wrote a location for this first port, computed from a
		// size of zero; it is written again here at (0, 30).
		GraphNodeLocation.write(inputPortDefinitionHandler.element, 0, 30);
		
		PortDefinitionHandler successPortDefinitionHandler = 
				actionDefinitionHandler.addPortDefinitionHandler(
						PortDefinitionHandlerType.SUCCESS, 
						"Default Success Port");
		
		PortDefinitionHandler errorPortDefinitionHandler = 
				actionDefinitionHandler.addPortDefinitionHandler(
						PortDefinitionHandlerType.ERROR, 
						"Default Error Port");
		
		// Both defaults are set here, so the default getters' assertions hold for any handler this
		// method returns.
		successPortDefinitionHandler.setAsDefault();
		errorPortDefinitionHandler.setAsDefault();
		
		return actionDefinitionHandler;
	}

	/**
	 * Adds an Action under the given parent that refers to this definition's id, with an optional
	 * name, and an event for each success and error port definition that exists now. The location
	 * must be non-null, as its x and y are read directly.
	 */
	public ActionHandler placeAction(
			Element parent, 
			String name, 
			GraphNodeLocation location ) {
		
		Element action = 
				WebML2IFMLTransformerHelper.markAsNewElement(parent.addElement("Action"))
						.addAttribute("definition", id)
						.addAttribute("id", "prefix:act");
		
		if (!Strings.isNullOrEmpty(name))
			action.addAttribute("name", name);
		
		ActionHandler actionHandler = new ActionHandler(action, this);
		
		// for each port definition handlers existing for the action and for each event on that definition handlers 
		// available - i.e. Success and Error action events - register an action event handler 
		for (PortDefinitionHandlerType portDefinitionHandlerType : PortDefinitionHandler.OUTPUT_PORT_DEFINITION_HANDLER_TYPES ) {
			
			for (PortDefinitionHandler portDefinitionHandler : getPortDefinitionHandlersByType(portDefinitionHandlerType)) {
				
				actionHandler.addActionEventHandler(portDefinitionHandler);
			}
		}
		
		// Registered only after its events exist, so later addPortDefinitionHandler calls add
		// exactly one event per new output port on top of these.
		actionHandlers.add(actionHandler);
		
		GraphNodeLocation.write(action, location.x, location.y);
		
		return actionHandler;
	}
	
	/**
	 * Appends a port element of the given type, writes its graph location and indexes its handler.
	 * The location depends on how many ports exist before this one, all at x 0: with none, y is 30
	 * - 120 = -90; with one, 30; with two, 150.
	 */
	public PortDefinitionHandler addPortDefinitionHandler(
			@Nonnull PortDefinitionHandlerType type, 
			@Nullable String name) {
		
		Element portDefinitionElement = 
				WebML2IFMLTransformerHelper.markAsNewElement(this.element.addElement(type.qualifiedName));
		portDefinitionElement.addAttribute("id", type.idGeneratorCode);
		
		if ( !Strings.isNullOrEmpty(name) )
			portDefinitionElement.addAttribute("name", name);
		
		GraphNodeLocation.write(
				portDefinitionElement,
				0, 
				30 + (portDefinitionHandlers.size()-1)*120);
		
		PortDefinitionHandler portDefinitionHandler = new PortDefinitionHandler(portDefinitionElement, type, this);
		
		this.portDefinitionHandlers.add(portDefinitionHandler);
		this.portDefinitionHandlersByType.put(type, portDefinitionHandler);
		
		// Actions placed earlier get an event for the new port, so every action keeps one event
		// per output port definition.
		if (type.actionEventTypeAssociated != null)
		for (ActionHandler actionHandler : actionHandlers) {
			
			actionHandler.addActionEventHandler(portDefinitionHandler);
		}
		
		return portDefinitionHandler;
	}
	
	/**
	 * Expects exactly one INPUT port. With assertions disabled, no input port makes next() throw
	 * NoSuchElementException, and several return whichever the hash set yields first.
	 */
	public PortDefinitionHandler getInputPortDefinitionHandler() {
		
		Collection<PortDefinitionHandler> portDefinitionHandlers = 
				getPortDefinitionHandlersByType(PortDefinitionHandlerType.INPUT); 
		
		assert portDefinitionHandlers.size() == 1;
		return portDefinitionHandlers.iterator().next();
	}
	
	private void setDefaultSuccessPortDefinitionHandler(PortDefinitionHandler defaultSuccessPortDefinitionHandler) {

		this.fDefaultSuccessPortDefinitionHandler = defaultSuccessPortDefinitionHandler;
	}
	
	/**
	 * Marked nullable, but with assertions enabled an unset default fails here instead of
	 * returning null.
	 */
	public @Nullable PortDefinitionHandler getDefaultSuccessPortDefinitionHandler() {
		
		assert this.fDefaultSuccessPortDefinitionHandler != null;
		return this.fDefaultSuccessPortDefinitionHandler;
	}
	
	private void setDefaultErrorPortDefinitionHandler(PortDefinitionHandler defaultErrorPortDefinitionHandler) {

		this.fDefaultErrorPortDefinitionHandler = defaultErrorPortDefinitionHandler;
	}
	
	public @Nullable PortDefinitionHandler getDefaultErrorPortDefinitionHandler() {
		
		assert this.fDefaultErrorPortDefinitionHandler != null;
		return this.fDefaultErrorPortDefinitionHandler;
	}

	/**
	 * Returns Guava's live view for the type rather than a copy, and an empty collection for a
	 * type with no ports.
	 */
	public Collection<PortDefinitionHandler> getPortDefinitionHandlersByType(@Nonnull PortDefinitionHandlerType type) {
		
		return this.portDefinitionHandlersByType.get(type);
	}
	
	/**
	 * A lazy concatenation of success ports, then error ports; it reflects ports added after it
	 * was obtained.
	 */
	public Iterable<PortDefinitionHandler> getOutputPortDefinitionHandlers() {
		
		return Iterables.concat(
				getPortDefinitionHandlersByType(PortDefinitionHandlerType.SUCCESS),
				getPortDefinitionHandlersByType(PortDefinitionHandlerType.ERROR));
	}
	
	/**
	 * Adds an event element of the given type under the action's events container, obtained from
	 * the helper, and writes the definition reference only for a non-empty port id. Being static,
	 * it records nothing in any handler's index.
	 */
	public static Element createActionEventElement(Element action, ActionEventType actionEventType, String portDefinitionId) {
		
		Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(action);
		
		Element portDefinitionReference = eventsNode.addElement(actionEventType.qualifiedName);
		WebML2IFMLTransformerHelper.markAsNewElement(portDefinitionReference);
		portDefinitionReference.addAttribute("id", actionEventType.idGeneratorCode);
		
		if (!Strings.isNullOrEmpty(portDefinitionId))
			portDefinitionReference.addAttribute("definition", portDefinitionId);
		
		return portDefinitionReference;
	}
	
	/**
	 * Wraps one placed Action element and indexes its events three ways: as a set, by event type,
	 * and by the port definition id they refer to.
	 */
	public static final class ActionHandler implements Comparable<ActionHandler> {
		
		public final String id;
		public final Element element;
		
		public final ActionDefinitionHandler actionDefinitionHandler;
		
		private final Set<ActionEventHandler> actionEventHandlers = Sets.newHashSet();
		private final Multimap<ActionEventType, ActionEventHandler> actionEventHandlersByType = HashMultimap.create();
		private final Map<String, ActionEventHandler> actionEventHandlerByDefinitionId = Maps.newHashMap();
		
		private final String asString;
		
		private ActionHandler(
				Element action,
				ActionDefinitionHandler actionDefinitionHandler) {
			
			this.id = action.attributeValue("id");
			this.element = action;
			this.actionDefinitionHandler = actionDefinitionHandler;
			
			this.asString = 
					new StringBuilder()
							.append(this.getClass().getSimpleName())
							.append(" ")
							.append("id='").append(this.id).append("'")
							.append(" ")
							.append("name='").append(this.element.attributeValue("name", "")).append("'")
							.toString();
			
			assert this.actionDefinitionHandler != null;
			assert !Strings.isNullOrEmpty(this.id);
		}
		
		/**
		 * Only SUCCESS or ERROR ports can be passed here, since for INPUT the event type is null.
		 * Throws IllegalStateException if an event for the same port id is already registered on
		 * this action.
		 */
		private ActionEventHandler addActionEventHandler(
				PortDefinitionHandler portDefinitionHandler) {
			
			ActionEventType type = portDefinitionHandler.type.actionEventTypeAssociated;
			Element actionEvent = createActionEventElement(this.element, type, portDefinitionHandler.id);
			ActionEventHandler actionEventHandler = new ActionEventHandler(actionEvent, this, portDefinitionHandler);
			
			this.actionEventHandlersByType.put(type, actionEventHandler);
			
			Preconditions.checkState(
					!this.actionEventHandlerByDefinitionId.containsKey(portDefinitionHandler.id),
					"%s already registered for definition %s",
					ActionEventHandler.class.getSimpleName(), portDefinitionHandler.id);
			this.actionEventHandlerByDefinitionId.put(portDefinitionHandler.id, actionEventHandler);
			this.actionEventHandlers.add(actionEventHandler);
			
			return actionEventHandler;
		}
		
		/**
		 * Throws NullPointerException with a message naming the port id when this action has no
		 * event for that port.
		 */
		public ActionEventHandler getActionEventHandlerByDefinition(PortDefinitionHandler portDefinitionHandler) {
			
			ActionEventHandler actionEventHandler = 
					this.actionEventHandlerByDefinitionId.get(portDefinitionHandler.id);
			return Preconditions.checkNotNull(
					actionEventHandler,
					"Missing %s for %s",
					ActionEventHandler.class.getSimpleName(), portDefinitionHandler.id);
		}
		
		/**
		 * A read-only live view over the events keyed by port definition id.
		 */
		public Collection<ActionEventHandler> getActionEventHandlers() {
			
			return Collections.unmodifiableCollection(this.actionEventHandlerByDefinitionId.values());
		}
		
		@Override
		public final String toString() {
			
			return this.toString(0);
		}
		
		/**
		 * Prints the action line, then each event on its own line one level deeper, at four spaces
		 * per level.
		 */
		private String toString(int tabs) {
			
			StringBuilder sb;
			if (tabs > 0)
				sb = new StringBuilder(Strings.repeat(" ", 4*tabs));
			else
				sb = new StringBuilder();
				
			sb.append(this.asString);
			
			// Events are sorted so the dump is stable across runs despite hash-set storage.
			for (ActionEventHandler actionEventHandler : Collections3.getSorted(this.actionEventHandlers) ) {
				
				sb.append('\n');
				sb.append(actionEventHandler.toString(tabs+1));
			}
			
			return sb.toString();
		}

		/**
		 * Case-insensitive order by id.
		 */
		@Override
		public int compareTo(ActionHandler o) {
			
			return id.compareToIgnoreCase(o.id);
		}
	}
	
	/**
	 * Wraps one event element of a placed action, linking it to the port definition it answers and
	 * to its action.
	 */
	public static final class ActionEventHandler implements Comparable<ActionEventHandler> {
		
		public final Element element;
		public final String id;
		public final ActionEventType type;
		
		public final PortDefinitionHandler portDefinitionHandler;
		public final ActionHandler actionHandler;
		
		private final String asString;
		
		private ActionEventHandler(
				Element actionEvent, 
				ActionHandler actionHandler,
				PortDefinitionHandler portDefinitionHandler) {
			
			this.element = actionEvent;
			this.id = actionEvent.attributeValue("id");
			this.portDefinitionHandler = portDefinitionHandler;
			// The event type comes from the port's type, so an event for a SUCCESS port is always
			// a SUCCESS event.
			this.type = portDefinitionHandler.type.actionEventTypeAssociated;
			this.actionHandler = actionHandler;
			
			this.asString = 
					new StringBuilder()
							.append(this.getClass().getSimpleName())
							.append(" ")
							.append("id='").append(this.id).append("'")
							.append(" ")
							.append("name='").append(actionEvent.attributeValue("name", "")).append("'")
							.append(" ")
							.append("type='").append(this.type).append("'")
							.toString();
			
			assert this.type != null;
			assert !Strings.isNullOrEmpty(this.id);
			assert portDefinitionHandler != null;
			assert actionHandler != null;
		}
		
		@Override
		public final String toString() {
			
			return this.toString(0);
		}
		
		private String toString(int tabs) {
			
			if ( tabs <= 0 )
				return asString;
			
			StringBuilder sb = new StringBuilder(Strings.repeat(" ", 4*tabs));
			sb.append(this.asString);
			
			return sb.toString();
		}
		
		/**
		 * Success events sort before error events, then by id ignoring case; ActionHandler prints
		 * its events in this order.
		 */
		@Override
		public int compareTo(ActionEventHandler o) {
			
			if (this.type != o.type) {
				
				return this.type.ordinal() - o.type.ordinal();
			}
			else {
				return this.id.compareToIgnoreCase(o.id);
			}
		}
	}

	/**
	 * Event element tags, each with a display label, an id code and the flow type it maps to.
	 */
	public static enum ActionEventType {
		
		SUCCESS("SuccessEvent", "Success Event", "prefix:scce", PreTransformer.FlowType.SUCCESS_FLOW),
		ERROR("ErrorEvent", "Error Event", "prefix:erre", PreTransformer.FlowType.ERROR_FLOW);
		
		public final String qualifiedName;
		public final String label;
		private final String idGeneratorCode;
		public final PreTransformer.FlowType flowType;
		
		/**
		 * Filled on the first getByQualifiedName call and then replaced by an unmodifiable
		 * wrapper.
		 */
		private static Map<String, ActionEventType> actionEventTypeByQualifiedName = null;
		
		ActionEventType(String qualifiedName, String label, String idGeneratorCode, PreTransformer.FlowType flowType) {
			
			this.qualifiedName = qualifiedName;
			this.label = label;
			this.idGeneratorCode = idGeneratorCode;
			this.flowType = flowType;
		}
		
		/**
		 * Maps an element tag back to its event type, e.g. "ErrorEvent" gives ERROR; an unknown or
		 * null name gives null.
		 */
		public static ActionEventType getByQualifiedName(String qualifiedName) {
			
			if (actionEventTypeByQualifiedName == null) {
				actionEventTypeByQualifiedName = Maps.newHashMap();
				for (ActionEventType actionEventType : values()) {
					actionEventTypeByQualifiedName.put(actionEventType.qualifiedName, actionEventType);
				}
				actionEventTypeByQualifiedName = Collections.unmodifiableMap(actionEventTypeByQualifiedName);
			}
			
			return actionEventTypeByQualifiedName.get(qualifiedName);
		}
	}
}
