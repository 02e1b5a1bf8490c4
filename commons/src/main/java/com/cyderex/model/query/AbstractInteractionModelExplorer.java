package com.cyderex.model.query;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.generator.contributors.IParameterProvider;
import com.cyderex.generator.contributors.Parameter;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.cache.Cache;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Queries over the interaction flow model: components, their parameters, flows and the
 * containers that give them security and master containers.
 * 
 * @param <T> the concrete explorer
 */
public abstract class AbstractInteractionModelExplorer<T extends AbstractInteractionModelExplorer<T>> {

	protected final Explorer explorer;

	protected AbstractInteractionModelExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	/**
	 * The keys of the run time's global message bundle that the generated application uses (the
	 * entries of Layout/Bundle*.xml shown for translation). The model kinds that generate an
	 * application add theirs; none by default.
	 */
	public java.util.Set<String> getGenericBundleKeys() {
		return java.util.Collections.emptySet();
	}

	/** The keys of the run time's notification messages that the generated application uses; none by default. */
	public java.util.Set<String> getNotificationsBundleKeys() {
		return java.util.Collections.emptySet();
	}

	/** The keys of the run time's validation messages that the generated application uses; none by default. */
	public java.util.Set<String> getValidationBundleKeys() {
		return java.util.Collections.emptySet();
	}

	protected List<Element> all(String... names) {
		List<String> nameList = java.util.Arrays.asList(names);
		return all(element -> nameList.contains(element.getQualifiedName()));
	}

	private List<Element> all(Predicate<Element> predicate) {
		List<Element> result = Lists.newArrayList();
		Element project = explorer.getContext().getProject();
		if (project != null) {
			collect(project, predicate, result);
		}
		return result;
	}

	private static void collect(Element element, Predicate<Element> predicate, List<Element> result) {
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (predicate.test(child)) {
				result.add(child);
			}
			collect(child, predicate, result);
		}
	}

	public List<Element> getAllActions() {
		return all("Action");
	}

	public List<Element> getAllAreas() {
		return all("Area");
	}

	public List<Element> getAllModules() {
		return all("Module");
	}

	public List<Element> getAllOperations() {
		return all(OperationElements::is);
	}

	public List<Element> getAllViewComponents() {
		return all(ViewComponentElements::is);
	}

	public List<Element> getAllPortDefinitions() {
		return all("InputPortDefinition", "OutputPortDefinition", "SuccessPortDefinition", "ErrorPortDefinition");
	}

	/** The floating events: events placed in a view, area or page rather than on a component. */
	public List<Element> getAllFloatingEvents() {
		return all("JumpEvent", "LandingEvent", "SetContextEvent", "GenericSystemEvent", "PluginEvent");
	}

	/** Pages that are not nested in another page. */
	public List<Element> getAllTopPages() {
		List<Element> result = Lists.newArrayList();
		for (Element page : all("Page")) {
			if (closestAncestor(page.getParent(), "Page") == null) {
				result.add(page);
			}
		}
		return result;
	}

	protected static Element closestAncestor(Element element, String... names) {
		List<String> list = java.util.Arrays.asList(names);
		for (Element e = element; e != null; e = e.getParent()) {
			if (list.contains(e.getQualifiedName())) {
				return e;
			}
		}
		return null;
	}

	public boolean isViewComponent(Element element) {
		return ViewComponentElements.is(element);
	}

	/** True for view components whose definition declares fields (forms). */
	public boolean isFormBased(Element element) {
		if (!isViewComponent(element)) {
			return false;
		}
		Element definition = explorer.viewComponentTypes().getDefinition(ViewComponentElements.getType(element));
		return definition != null && "true".equals(definition.attributeValue("formBased"));
	}

	/** The view components held by a page, outside nested pages. */
	public List<Element> getViewComponents(Element page) {
		List<Element> result = Lists.newArrayList();
		for (Iterator<?> it = page.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (ViewComponentElements.is(child)) {
				result.add(child);
			} else if (!"Page".equals(child.getQualifiedName())) {
				result.addAll(getViewComponents(child));
			}
		}
		return result;
	}

	/**
	 * The input parameters of an element: those its component type computes, else its parameter
	 * declarations, else those of its definition; an action's are those of its definition's input port.
	 */
	public List<Element> getInputParameters(Element element) {
		return parameters(element, "InputParameter");
	}

	/**
	 * The output parameters of an element; an event with none of its own gives those of its component (a form's
	 * submit event, the form's fields).
	 */
	public List<Element> getOutputParameters(Element element) {
		List<Element> result = parameters(element, "OutputParameter");
		Element events = element.getParent();
		if (result.isEmpty() && EventElements.is(element) && events != null && "Events".equals(events.getName())
				&& events.getParent() != null) {
			return getOutputParameters(events.getParent());
		}
		return result;
	}

	/** The input parameters of a flow's target; the flow does not narrow them. */
	public List<Element> getInputParameters(Element target, Element flow) {
		return getInputParameters(target);
	}

	/** The output parameters of a flow's source; the flow does not narrow them. */
	public List<Element> getOutputParameters(Element source, Element flow) {
		return getOutputParameters(source);
	}

	private List<Element> parameters(Element element, String name) {
		List<Element> provided = providedParameters(element, name);
		if (provided != null) {
			return provided;
		}
		List<Element> fromType = typeParameters(element, name);
		if (fromType != null) {
			return fromType;
		}
		if (ActionElements.is(element) && "InputParameter".equals(name)) {
			Optional<Element> definition = explorer.getByIdOptional(element, "definition");
			return portParameters(definition.isPresent() ? definition.get().element("InputPortDefinition") : null, name,
					element.attributeValue("id") + ".");
		}
		List<Element> result = portParameters(element, name, "");
		for (Iterator<?> it = element.elementIterator(name); it.hasNext();) {
			result.add((Element) it.next());
		}
		if (result.isEmpty()) {
			Optional<Element> definition = explorer.getByIdOptional(element, "definition");
			if (definition.isPresent() && definition.get() != element) {
				return parameters(definition.get(), name);
			}
		}
		return result;
	}

	/**
	 * The parameters that a parameter provider the parts register (extension point com.cyderex.commons.mf.ui.contributors)
	 * gives for an element whose schema or service description defines them (a request or response body, a unit bound
	 * to a web service operation), named by their ids; null when no provider serves the element.
	 */
	private List<Element> providedParameters(Element element, String name) {
		for (IParameterProvider provider : MFUIPlugin.getMFUIContributorsByType(IParameterProvider.class)) {
			List<Parameter> parameters = null;
			try {
				if (provider.matchElement(element)) {
					parameters = "InputParameter".equals(name) ? provider.getInputParameters(element, explorer.getContext())
							: provider.getOutputParameters(element, explorer.getContext());
				}
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
			if (parameters != null) {
				List<Element> result = Lists.newArrayList();
				Element document = DocumentHelper.createElement(name + "s");
				for (Parameter parameter : parameters) {
					result.add(document.addElement(name).addAttribute("name", parameter.getId())
							.addAttribute("label", parameter.getLabel()).addAttribute("type", parameter.getType())
							.addAttribute("image", parameter.getImageName()));
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * The parameters a port definition declares, named as the flows' bindings name them: by their ids, after the
	 * prefix an action gives those of its definition's input port ("act1.pdp1"); in a parameters document of their own.
	 */
	private static List<Element> portParameters(Element port, String name, String prefix) {
		List<Element> result = Lists.newArrayList();
		Element parameters = DocumentHelper.createElement(name + "s");
		for (Iterator<?> it = port == null ? java.util.Collections.emptyIterator() : port
				.elementIterator("PortDefinitionParameter"); it.hasNext();) {
			Element parameter = (Element) it.next();
			result.add(parameters.addElement(name).addAttribute("name", prefix + parameter.attributeValue("id"))
					.addAttribute("label", parameter.attributeValue("name")));
		}
		return result;
	}

	/**
	 * The parameters of a view component or operation, computed by its type's Logic/Input.template
	 * (or Output.template), which prints an InputParameters (OutputParameters) document for the
	 * "component" it is given; null when the element has no such template. The type is the element's "type"
	 * attribute, else the element's name (the IDE writes a Form as a Form element).
	 */
	private List<Element> typeParameters(final Element component, String name) {
		ComponentTypesExplorer types = OperationElements.is(component) ? explorer.operationTypes()
				: explorer.viewComponentTypes();
		File typeDir = types.getDirectory(component.attributeValue("type", component.getName()));
		final File template = typeDir == null ? null : new File(typeDir, "Logic/"
				+ ("InputParameter".equals(name) ? "Input" : "Output") + ".template");
		if (template == null || !template.isFile()) {
			return null;
		}
		Element parameters = explorer.getContext().getCache().get(ImmutableList.of(component, template),
				new Cache.Initializer1<List<Object>, Element>() {
					@Override
					public Element init(List<Object> key) throws Exception {
						Map<String, Object> variables = Maps.newHashMap();
						variables.put("component", component);
						variables.put("explorer", explorer);
						StringWriter out = new StringWriter();
						GroovyHelper.REGISTRY.getGroovyTemplate(template, null, GroovyHelper.CLASS_LOADER).evaluate(
								variables, out);
						return DocumentHelper.parseText(out.toString().trim()).getRootElement();
					}
				});
		List<Element> result = Lists.newArrayList();
		for (Iterator<?> it = parameters.elementIterator(name); it.hasNext();) {
			result.add((Element) it.next());
		}
		return result;
	}

	/** The flows that enter the element. */
	public List<Element> getEnteringFlows(Element element, FlowType... types) {
		return MElements.getIncomingFlows(element, types);
	}

	/** The flows that leave the element, including those of its events. */
	public List<Element> getExitingFlows(Element element, FlowType... types) {
		List<Element> result = MElements.getOutgoingFlows(element, types);
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (child.getName().endsWith("Event")) {
				result.addAll(MElements.getOutgoingFlows(child, types));
			}
		}
		return result;
	}

	/**
	 * The bindings a flow makes by itself: each output parameter of the source that has an input
	 * parameter of the same name on the target, as a map with "source" and "target".
	 */
	public List<Map<String, String>> getAutomaticParameterBindings(Element flow) {
		List<Map<String, String>> result = Lists.newArrayList();
		if (!"true".equals(flow.attributeValue("automaticCoupling"))) {
			return result;
		}
		Element source = flow.getParent();
		Optional<Element> target = explorer.getByIdOptional(flow, "to");
		if (source == null || !target.isPresent()) {
			return result;
		}
		for (Element out : getOutputParameters(source)) {
			for (Element in : getInputParameters(target.get())) {
				if (MElements.getName(out).equals(MElements.getName(in))) {
					result.add(ImmutableMap.of("source", MElements.getId(out) == null ? MElements.getName(out)
							: MElements.getId(out), "target", MElements.getId(in) == null ? MElements.getName(in)
							: MElements.getId(in)));
				}
			}
		}
		return result;
	}

	/** The closest ancestor-or-self that is protected (access controlled). */
	public Optional<Element> getClosestAccessAwareElement(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			if ("true".equals(e.attributeValue("protected"))) {
				return Optional.of(e);
			}
		}
		return Optional.absent();
	}

	/** The closest ancestor-or-self that requires a secure connection. */
	public Optional<Element> getEffectiveSecureElement(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			if ("true".equals(e.attributeValue("secure"))) {
				return Optional.of(e);
			}
		}
		return Optional.absent();
	}

	/** The master container that frames the element: the closest one among its ancestors' children. */
	public Optional<Element> getEffectiveMasterContainer(Element element) {
		if ("true".equals(element.attributeValue("ignoreMasterContainer"))) {
			return Optional.absent();
		}
		for (Element e = element.getParent(); e != null; e = e.getParent()) {
			Element master = e.element("MasterContainer");
			if (master != null) {
				return Optional.of(master);
			}
		}
		return Optional.absent();
	}

	/** The children of a container that contribute landmarks (landmark="true"), nested ones included. */
	public List<Element> getChildLandmarkContributors(Element element) {
		List<Element> result = Lists.newArrayList();
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if ("true".equals(child.attributeValue("landmark"))) {
				result.add(child);
			}
			result.addAll(getChildLandmarkContributors(child));
		}
		return result;
	}
}
