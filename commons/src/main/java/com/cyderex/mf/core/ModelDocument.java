/*
 * Maps an XML document to model elements. Each XML element is wrapped, on first request, in a
 * dynamic proxy of the meta-model interface whose element name matches its local name, and later
 * requests return that same proxy from an identity map. Edits made through the shared session or
 * through the proxies are gathered in a change set. startUpdate and endUpdate nest through a depth
 * counter, and the outermost endUpdate hands the gathered elements to the listeners as one event.
 * A change recorded while no session is open is delivered at once.
 */
package com.cyderex.mf.core;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A model document: model elements are proxies of the meta-model's interfaces over the XML
 * elements, made on first use.
 */
final class ModelDocument implements IModelDocument {

	private final IMetaModel metaModel;
	private final Document document;
	/**
	 * Keys are element names as elementName derives them; two public types with the same element
	 * name leave only the later one in the map.
	 */
	private final Map<String, Class<? extends IModelElement>> typesByElementName = new HashMap<String, Class<? extends IModelElement>>();
	/**
	 * Identity keys give distinct XML elements distinct proxies even when their content is equal.
	 * Because one proxy per element is kept, the proxies' identity-based equals stays consistent.
	 */
	private final Map<Element, IModelElement> elements = new IdentityHashMap<Element, IModelElement>();
	/**
	 * Copy-on-write lets endUpdate iterate over the listeners while a listener adds or removes
	 * one, without a ConcurrentModificationException.
	 */
	private final List<IModelChangedListener> listeners = new CopyOnWriteArrayList<IModelChangedListener>();
	/**
	 * Keeps the order of first change and holds each element once, however often it changed within
	 * a session.
	 */
	private final Set<IModelElement> changed = new LinkedHashSet<IModelElement>();
	/**
	 * The number of open startUpdate calls; changes are only batched while it is above zero.
	 */
	private int sessionDepth;
	private final IModelUpdateSession session = new Session();

	ModelDocument(IMetaModel metaModel, Document document) {
		this.metaModel = metaModel;
		this.document = document;
		// With no meta-model the name map stays empty, so wrap succeeds only when it is given a
		// default type.
		if (metaModel != null) {
			for (Class<? extends IModelElement> type : metaModel.getPublicTypes()) {
				typesByElementName.put(elementName(type), type);
			}
		}
	}

	/** The element name of a type: its simple name without the leading I. */
	static String elementName(Class<?> type) {
		String name = type.getSimpleName();
		return name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1)) ? name.substring(1) : name;
	}

	public IMetaModel getMetaModel() {
		return metaModel;
	}

	public Document getXmlDocument() {
		return document;
	}

	Class<? extends IModelElement> typeOf(Element element) {
		return typesByElementName.get(element.getName());
	}

	/** The model element of an XML element, null if its name is no type of the meta-model. */
	@SuppressWarnings("unchecked")
	synchronized <T extends IModelElement> T wrap(Element element, Class<? extends IModelElement> defaultType) {
		if (element == null) {
			return null;
		}
		IModelElement wrapped = elements.get(element);
		if (wrapped == null) {
			Class<? extends IModelElement> type = typeOf(element);
			if (type == null) {
				// The default type is used only when the element's name is not a known type; a
				// known name always wins.
				type = defaultType;
			}
			if (type == null) {
				// Nothing is cached here, so a later call with a default type can still wrap the
				// element.
				return null;
			}
			wrapped = (IModelElement) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
					new ModelElementHandler(this, element, type));
			elements.put(element, wrapped);
		}
		return (T) wrapped;
	}

	public <T extends IModelElement> T getRootElement() {
		Element root = document.getRootElement();
		// No default type is passed, so a root whose name is not a meta-model type gives null.
		return root != null ? this.<T>wrap(root, null) : null;
	}

	public <T extends IModelElement> T create(Class<T> type) {
		// The new element has no parent, yet it is cached in this document's map, so its proxy
		// reports changes to this document's listeners.
		Element element = Models.getXmlDocumentFactory(metaModel).createElement(qname(type));
		return this.<T>wrap(element, type);
	}

	QName qname(Class<?> type) {
		com.cyderex.mf.core.annotations.Namespace ns = type.getAnnotation(com.cyderex.mf.core.annotations.Namespace.class);
		if (ns != null) {
			IModelNamespace namespace = namespace(ns.value());
			return QName.get(elementName(type), Namespace.get(namespace.getPrefix(), namespace.getUri()));
		}
		return QName.get(elementName(type));
	}

	static IModelNamespace namespace(Class<? extends IModelNamespace> type) {
		IModelNamespace[] constants = type.getEnumConstants();
		if (constants != null && constants.length > 0) {
			// A namespace enum is expected to have one constant; only the first is used.
			return constants[0];
		}
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot get namespace " + type.getName(), e);
		}
	}

	public void toXml(java.io.Writer writer, org.dom4j.io.OutputFormat format,
			final com.google.common.base.Predicate<? super org.dom4j.Attribute> attributePredicate) throws java.io.IOException {
		// With no format given, the output is indented (pretty print).
		org.dom4j.io.OutputFormat outputFormat = format != null ? format : org.dom4j.io.OutputFormat.createPrettyPrint();
		org.dom4j.io.XMLWriter xmlWriter = new org.dom4j.io.XMLWriter(writer, outputFormat) {
			@Override
			protected void writeAttributes(Element element) throws java.io.IOException {
				for (int i = 0, n = element.attributeCount(); i < n; i++) {
					org.dom4j.Attribute attribute = element.attribute(i);
					// Only attributes are filtered: elements and text are written as usual.
					if (attributePredicate == null || attributePredicate.apply(attribute)) {
						writeAttribute(attribute);
					}
				}
			}
		};
		xmlWriter.write(document);
		// XMLWriter can buffer output, so it is flushed before returning.
		xmlWriter.flush();
	}

	/** A copy of the element as the root of a new document of the same meta-model. */
	IModelElement createDetachedCopy(Element element) {
		org.dom4j.DocumentFactory factory = Models.getXmlDocumentFactory(metaModel);
		Document copyDoc = factory.createDocument();
		copyDoc.setRootElement(element.createCopy());
		// The copy gets its own document, with its own proxy cache, listeners and session, so
		// edits to it never reach this document's listeners.
		ModelDocument copy = new ModelDocument(metaModel, copyDoc);
		return copy.wrap(copyDoc.getRootElement(), typeOf(element));
	}

	public String valueOf(String xpath) {
		return document.valueOf(xpath);
	}

	public String getXMLEncoding() {
		return document.getXMLEncoding();
	}

	public void setXMLEncoding(String encoding) {
		document.setXMLEncoding(encoding);
	}

	// ---------------------------------------------------------------- updates

	public synchronized IModelUpdateSession startUpdate() {
		sessionDepth++;
		return session;
	}

	public void endUpdate() {
		ModelChangedEvent event = null;
		synchronized (this) {
			// An extra endUpdate cannot drive the depth below zero.
			if (sessionDepth > 0) {
				sessionDepth--;
			}
			if (sessionDepth == 0 && !changed.isEmpty()) {
				// The event takes its own copy of the set, so clearing the set afterwards leaves
				// the event intact.
				event = new ModelChangedEvent(this, changed);
				changed.clear();
			}
		}
		if (event != null) {
			// Listeners are called after the lock is released, so no lock is held while they run.
			for (IModelChangedListener listener : listeners) {
				listener.modelChanged(event);
			}
		}
	}

	public synchronized IModelUpdateSession getUpdateSession() {
		// Returns the one shared session without changing sessionDepth.
		return session;
	}

	/** Records a change; outside a session, listeners hear of it at once. */
	void changed(IModelElement element) {
		boolean notifyNow;
		synchronized (this) {
			changed.add(element);
			// For example, a setter called at depth 0 records its element, then the start/end pair
			// below raises the depth to 1, lowers it back to 0 and delivers an event holding just
			// that element. At depth 2 the element is only recorded.
			notifyNow = sessionDepth == 0;
		}
		if (notifyNow) {
			startUpdate();
			endUpdate();
		}
	}

	public void addModelChangedListener(IModelChangedListener listener) {
		// Adding the same listener twice has no effect, so it is notified once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeModelChangedListener(IModelChangedListener listener) {
		listeners.remove(listener);
	}

	static ModelElementHandler handler(IModelElement element) {
		// Valid only for proxies made by wrap; any other object makes this cast fail.
		return (ModelElementHandler) Proxy.getInvocationHandler(element);
	}

	private final class Session implements IModelUpdateSession {
		public void setProperty(IModelElement element, Class<? extends IModelProperty> property, Object value) {
			// Goes through the handler's attribute naming, so the written attribute is the one the
			// property's getter reads.
			handler(element).setAttribute(ModelElementHandler.attributeQName(property, property.getSimpleName()),
					ModelElementHandler.toText(value));
			changed(element);
		}

		public void setText(IModelElement element, String text) {
			element.getXmlElement().setText(text == null ? "" : text);
			changed(element);
		}

		public void addChild(IModelElement parent, IModelElement child) {
			// dom4j rejects a child element that already has a parent, so the child must be
			// detached first.
			parent.getXmlElement().add(child.getXmlElement());
			changed(parent);
		}

		public void removeChild(IModelElement parent, IModelElement child) {
			parent.getXmlElement().remove(child.getXmlElement());
			changed(parent);
		}
	}

	List<IModelElement> wrapAll(List<?> nodes, Class<? extends IModelElement> defaultType) {
		List<IModelElement> result = new ArrayList<IModelElement>();
		for (Object node : nodes) {
			// Text, attribute and other non-element nodes are skipped, and so are elements that
			// cannot be wrapped.
			if (node instanceof Element) {
				IModelElement wrapped = wrap((Element) node, defaultType);
				if (wrapped != null) {
					result.add(wrapped);
				}
			}
		}
		return result;
	}
}
