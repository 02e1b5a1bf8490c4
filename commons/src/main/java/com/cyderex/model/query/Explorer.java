package com.cyderex.model.query;

import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.webnew.NewWebExplorer;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.cyderex.model.query.webold.domain.DataMappingExplorer;
import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.problems.MalformedModelException;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import org.dom4j.Element;

/**
 * Entry point of the queries over one project's model; the sub-explorers answer the queries of
 * one area (domain model, interaction model, layout, component types...).
 */
public abstract class Explorer {

	protected final Context context;
	private DomainModelExplorer domainModel;
	private ValidationExplorer validation;
	private DataMappingExplorer dataMapping;
	private StylesExplorer styles;
	private ExpressionsExplorer expressions;
	private ComponentTypesExplorer eventTypes;
	private ComponentTypesExplorer operationTypes;
	private ComponentTypesExplorer viewComponentTypes;
	private ComponentTypesExplorer validationRuleTypes;

	protected Explorer(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public ProjectType getProjectType() {
		return context.getProjectType();
	}

	/**
	 * The element of that id: through the context's element retriever when there is one, else
	 * searched in the project's document.
	 * 
	 * @throws IllegalIdException when no element has that id
	 */
	public Element getById(String id) {
		Optional<Element> element = getByIdOptional(id);
		if (!element.isPresent()) {
			throw new IllegalIdException(id);
		}
		return element.get();
	}

	public Optional<Element> getByIdOptional(String id) {
		if (Strings.isNullOrEmpty(id)) {
			return Optional.absent();
		}
		ElementRetriever retriever = context.getElementRetriever();
		Element element = retriever != null ? retriever.getById(id) : null;
		if (element == null && context.getProject() != null) {
			element = MElements.getById(context.getProject(), id);
		}
		return Optional.fromNullable(element);
	}

	/** The element referenced by an attribute of the given element. */
	public Element getById(Element element, String attributeName) {
		return getById(element.attributeValue(attributeName));
	}

	public Optional<Element> getByIdOptional(Element element, String attributeName) {
		return getByIdOptional(element.attributeValue(attributeName));
	}

	/**
	 * The elements referenced by a space-separated id list attribute (none when it is missing).
	 * Ids are resolved while iterating, so testing for emptiness resolves nothing.
	 * 
	 * @throws MalformedModelException while iterating, at an id no element has
	 */
	public Iterable<Element> getByIdsOptional(Element element, String attributeName) {
		Iterable<String> ids = Splitter.on(' ').omitEmptyStrings().split(Strings.nullToEmpty(element.attributeValue(attributeName)));
		return Iterables.transform(ids, new Function<String, Element>() {
			@Override
			public Element apply(String id) {
				Optional<Element> referenced = getByIdOptional(id);
				if (!referenced.isPresent()) {
					throw new MalformedModelException("Invalid id '" + id + "' in " + attributeName);
				}
				return referenced.get();
			}
		});
	}

	/**
	 * The id of the project an element belongs to when it comes from another project (enterprise
	 * sub-projects): the "ownerProjectId" of its closest ancestor-or-self that has one.
	 */
	public Optional<String> getExternalProjectId(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			String owner = e.attributeValue("ownerProjectId");
			if (!Strings.isNullOrEmpty(owner)) {
				return Optional.of(owner);
			}
		}
		return Optional.absent();
	}

	private LayoutModel layoutModel;
	private InteractionModel intModel;

	private static final class LayoutModel extends AbstractLayoutModelExplorer<LayoutModel> {
		LayoutModel(Explorer explorer) {
			super(explorer);
		}
	}

	private static final class InteractionModel extends AbstractInteractionModelExplorer<InteractionModel> {
		InteractionModel(Explorer explorer) {
			super(explorer);
		}
	}

	public synchronized AbstractLayoutModelExplorer<?> layoutModel() {
		if (layoutModel == null) {
			layoutModel = new LayoutModel(this);
		}
		return layoutModel;
	}

	public synchronized AbstractInteractionModelExplorer<?> intModel() {
		if (intModel == null) {
			intModel = new InteractionModel(this);
		}
		return intModel;
	}

	public synchronized DomainModelExplorer domainModel() {
		if (domainModel == null) {
			domainModel = new DomainModelExplorer(this);
		}
		return domainModel;
	}

	public synchronized ValidationExplorer validation() {
		if (validation == null) {
			validation = new ValidationExplorer(this);
		}
		return validation;
	}

	public synchronized DataMappingExplorer dataMapping() {
		if (dataMapping == null) {
			dataMapping = new DataMappingExplorer(this);
		}
		return dataMapping;
	}

	public synchronized StylesExplorer styles() {
		if (styles == null) {
			styles = new StylesExplorer(this);
		}
		return styles;
	}

	public synchronized ExpressionsExplorer expressions() {
		if (expressions == null) {
			expressions = new ExpressionsExplorer(this);
		}
		return expressions;
	}

	public synchronized ComponentTypesExplorer eventTypes() {
		if (eventTypes == null) {
			eventTypes = new ComponentTypesExplorer(context, "Event.xml");
		}
		return eventTypes;
	}

	public synchronized ComponentTypesExplorer operationTypes() {
		if (operationTypes == null) {
			operationTypes = new ComponentTypesExplorer(context, "Component.xml");
		}
		return operationTypes;
	}

	public synchronized ComponentTypesExplorer viewComponentTypes() {
		if (viewComponentTypes == null) {
			viewComponentTypes = new ComponentTypesExplorer(context, "Component.xml");
		}
		return viewComponentTypes;
	}

	public synchronized ComponentTypesExplorer validationRuleTypes() {
		if (validationRuleTypes == null) {
			validationRuleTypes = new ComponentTypesExplorer(context, "ValidationRule.xml");
		}
		return validationRuleTypes;
	}

	/** This explorer as a web explorer. @throws IllegalStateException for a mobile project */
	public OldWebExplorer asOldWeb() {
		if (this instanceof OldWebExplorer) {
			return (OldWebExplorer) this;
		}
		throw new IllegalStateException("Not a web project: " + getProjectType());
	}

	/** This explorer as a web explorer (old web or web client). @throws IllegalStateException for a mobile project */
	public WebExplorer asWeb() {
		if (this instanceof WebExplorer) {
			return (WebExplorer) this;
		}
		throw new IllegalStateException("Not a web project: " + getProjectType());
	}

	/** This explorer as an IFML web explorer. @throws IllegalStateException for other projects */
	public NewWebExplorer asNewWeb() {
		if (this instanceof NewWebExplorer) {
			return (NewWebExplorer) this;
		}
		throw new IllegalStateException("Not an IFML web project: " + getProjectType());
	}

	/** This explorer as a mobile explorer. @throws IllegalStateException for a web project */
	public MobileExplorer asMobile() {
		if (this instanceof MobileExplorer) {
			return (MobileExplorer) this;
		}
		throw new IllegalStateException("Not a mobile project: " + getProjectType());
	}
}
