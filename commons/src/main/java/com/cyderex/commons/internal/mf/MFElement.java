/*
 * Wraps one dom4j element of a model document and stores itself in that element's data, so bind()
 * can map any XML element back to its model element. bind() reuses the stored wrapper or asks the
 * model's factory from MFRegistry. addChild, removeChild and setAttribute first check modify
 * access through the model's converter, then keep the root element's id, qualified-name and key
 * indexes in step: they unregister before the change and register after it. XPath queries are
 * compiled once per expression with the model's namespaces and functions, cached, and evaluated
 * while holding the compiled object's lock. The id(), key() and get-by-qname() XPath functions
 * find the root element from the context node and answer from its indexes.
 */
package com.cyderex.commons.internal.mf;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.xpath.DefaultXPath;
import org.eclipse.core.runtime.Platform;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.Navigator;
import org.jaxen.SimpleVariableContext;
import org.jaxen.function.StringFunction;

/**
 * Base of the model elements: it wraps one XML element of the model document, which in turn holds
 * the model element as its data. The root element of a document also indexes the elements of the
 * document; its class overrides the register/unregister hooks below.
 */
public abstract class MFElement implements IMFElement {

	protected static final Logger LOG = Logger.getLogger(MFElement.class);

	/**
	 * Shared by every class that does not override getXPathCache(); a plain HashMap, so it is only
	 * touched inside synchronized (cache) in getXPath(String).
	 */
	private static final Map<String, XPath> DEFAULT_XPATH_CACHE = new HashMap<String, XPath>();

	/**
	 * One stateless stub instance serves all elements whose class does not override
	 * getUpdateStrategy(); the same holds for the post-update stub below.
	 */
	private static final IMFUpdateStrategy<?> NO_UPDATE_STRATEGY = new IMFUpdateStrategy.Stub<IMFElement>();

	private static final IMFPostUpdateStrategy<?> NO_POST_UPDATE_STRATEGY = new IMFPostUpdateStrategy.Stub<IMFElement>();

	private final Element elem;

	private final String modelId;

	public MFElement(Element elem, String modelId) {
		this.elem = elem;
		this.modelId = modelId;
		// Registering the wrapper in the element's data is what lets bind() and rootOf() find this
		// object again from a bare dom4j node; it replaces whatever data the element held before.
		elem.setData(this);
	}

	public final Element getDOMElement() {
		return elem;
	}

	public final Document getDOMDocument() {
		return elem.getDocument();
	}

	public final String getModelId() {
		return modelId;
	}

	public final QName getQName() {
		return elem.getQName();
	}

	public final String getQualifiedName() {
		return elem.getQualifiedName();
	}

	/** The full id of the element ("" if it has none). */
	public String getId() {
		// A missing id attribute gives "" rather than null, so callers can compare or split the
		// result without a null check.
		return elem.attributeValue("id", "");
	}

	public static String getFinalId(String id) {
		return com.cyderex.commons.mf.MFElementHelper.getFinalId(id);
	}

	/**
	 * @return the element name as a QName of the given model's namespaces ("layout:Component").
	 */
	protected static QName getQName(String qualifiedName, String modelId) {
		return com.cyderex.commons.mf.MFElementHelper.getQName(qualifiedName, modelId);
	}

	// ---------------------------------------------------------------- tree

	/**
	 * @return the model element of an XML element of this model (built on first use).
	 */
	protected final IMFElement bind(Element xml) {
		if (xml == null) {
			return null;
		}
		Object data = xml.getData();
		// The stored wrapper is reused only if it wraps this very element; any other data, or
		// another element's wrapper, falls through to the factory.
		if (data instanceof MFElement && ((MFElement) data).elem == xml) {
			return (IMFElement) data;
		}
		// With no factory registered for the model the element counts as no model element and null
		// is returned; callers such as getChildren() then skip it.
		MFFactory factory = MFRegistry.getModelFactory(modelId);
		return factory != null ? factory.getElement(xml) : null;
	}

	public IMFElement getParentElement() {
		// Ancestors that bind to null are skipped, so the nearest model ancestor is returned even
		// across plain XML elements.
		for (Element parent = elem.getParent(); parent != null; parent = parent.getParent()) {
			IMFElement bound = bind(parent);
			if (bound != null) {
				return bound;
			}
		}
		return null;
	}

	public IMFRootElement getRootElement() {
		// A root element answers for itself without climbing; this is also why the index lookups
		// below treat root == this separately.
		if (this instanceof IMFRootElement && isDocumentRoot()) {
			return (IMFRootElement) this;
		}
		// Climbing to the topmost element works for detached subtrees too; such a subtree has a
		// root element only if its top binds to an IMFRootElement.
		Element top = elem;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		IMFElement bound = bind(top);
		return bound instanceof IMFRootElement ? (IMFRootElement) bound : null;
	}

	private boolean isDocumentRoot() {
		Document doc = elem.getDocument();
		// An element outside any document counts as the document root when it has no parent.
		return doc == null ? elem.getParent() == null : doc.getRootElement() == elem;
	}

	public List<IMFElement> getChildren() {
		List<IMFElement> children = new ArrayList<IMFElement>();
		// Walks all content nodes in order, skipping text, comments and elements that do not bind,
		// so the list holds only model children.
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				IMFElement child = bind((Element) node);
				if (child != null) {
					children.add(child);
				}
			}
		}
		return children;
	}

	public boolean hasChildren() {
		// Builds and binds the whole child list just to test emptiness.
		return !getChildren().isEmpty();
	}

	/**
	 * Appends (or inserts before the given sibling) a detached element; the root element indexes
	 * it and its descendants.
	 */
	public void addChild(IMFElement child, IMFElement before) {
		checkModifyAccess();
		Element childElem = ((MFElement) child).getDOMElement();
		// An element that already is a direct child is left where it is, even if a different
		// position was asked for through before.
		if (childElem.getParent() == elem) {
			return;
		}
		// The sibling is honoured only when it is a direct child of this element; otherwise the
		// child is appended at the end. The index counts all content nodes, so with content [text,
		// A, text, B] and before B the child goes in at index 3.
		if (before != null && ((MFElement) before).getDOMElement().getParent() == elem) {
			List<Node> content = elem.content();
			content.add(content.indexOf(((MFElement) before).getDOMElement()), childElem);
		} else {
			elem.add(childElem);
		}
		// The root is looked up after inserting, so the new subtree is indexed by the root of the
		// tree it now belongs to; registration order is ids, qualified names, keys.
		MFElement root = (MFElement) getRootElement();
		if (root != null) {
			root.registerIds(childElem);
			root.registerQNames(childElem);
			root.registerKeys(childElem);
		}
	}

	public final void addChild(IMFElement child) {
		addChild(child, null);
	}

	/**
	 * Detaches a child; the root element forgets it and its descendants.
	 */
	public void removeChild(IMFElement child) {
		checkModifyAccess();
		Element childElem = ((MFElement) child).getDOMElement();
		// Unregistering happens while the child is still attached, in the reverse order of
		// registration, so the root can still reach the subtree's entries; only then is the child
		// detached.
		MFElement root = (MFElement) getRootElement();
		if (root != null) {
			root.unregisterKeys(childElem);
			root.unregisterQNames(childElem);
			root.unregisterIds(childElem);
		}
		elem.remove(childElem);
	}

	// ---------------------------------------------------------------- attributes

	/** Fails (ModelAccessException) when the model's converter refuses changes of this element. */
	private void checkModifyAccess() {
		// Elements of a detached tree have no root and are not checked at all, so building a
		// subtree before adding it needs no access.
		if (getRootElement() == null) {
			return;
		}
		com.cyderex.commons.mf.IMFModelConverter converter = MFRegistry.getModelConverter(modelId);
		if (converter != null) {
			converter.checkModifyAccess(this);
		}
	}

	/**
	 * Sets (or, with a null value, removes) an attribute, keeping the indexes of the root element in
	 * step with the new id and key values.
	 */
	public void setAttribute(String qualifiedName, int value) {
		// The number is written in decimal, e.g. 42 becomes "42".
		setAttribute(qualifiedName, Integer.toString(value));
	}

	public void setAttribute(String qualifiedName, String value) {
		checkModifyAccess();
		QName qname = attributeQName(qualifiedName);
		MFElement root = (MFElement) getRootElement();
		// Only the unprefixed name "id" updates the id index; a prefixed id attribute does not.
		boolean isId = "id".equals(qualifiedName);
		// The root is asked whether the attribute affects keys before the value changes, so the
		// answer and the unregistration are based on the old state.
		boolean affectsKeys = root != null && root.affectKeys(qualifiedName, elem);
		// Index entries of the old value are removed first and entries of the new value are added
		// after the change; for an id changed from "a" to "b", lookups of "a" stop finding this
		// element and lookups of "b" start to.
		if (root != null) {
			if (isId) {
				root.unregisterId(elem);
			}
			if (affectsKeys) {
				root.unregisterKeys(elem);
			}
		}
		Attribute attribute = elem.attribute(qname);
		// A null value removes the attribute; if it is absent nothing changes, though the indexes
		// are still unregistered and registered again.
		if (value == null) {
			if (attribute != null) {
				elem.remove(attribute);
			}
		} else if (attribute != null) {
			attribute.setValue(value);
		} else {
			elem.addAttribute(qname, value);
		}
		if (root != null) {
			if (isId) {
				root.registerId(elem);
			}
			if (affectsKeys) {
				root.registerKeys(elem);
			}
		}
	}

	public String getAttribute(String qualifiedName) {
		Attribute attribute = elem.attribute(attributeQName(qualifiedName));
		return attribute != null ? attribute.getValue() : null;
	}

	public void setText(String text) {
		// A null text is stored as the empty string.
		elem.setText(text == null ? "" : text);
	}

	private QName attributeQName(String qualifiedName) {
		// A name without a prefix maps to an attribute in no namespace; "xml:" names such as
		// "xml:lang" map to the local name "lang" in the XML namespace.
		if (qualifiedName.indexOf(':') < 0) {
			return QName.get(qualifiedName);
		}
		if (qualifiedName.startsWith("xml:")) {
			return QName.get(qualifiedName.substring(4), org.dom4j.Namespace.XML_NAMESPACE);
		}
		// Any other prefix must be one of the model's namespaces; an unknown prefix is rejected
		// with IllegalArgumentException rather than being written as a literal name.
		QName qname = getQName(qualifiedName, modelId);
		if (qname == null) {
			throw new IllegalArgumentException("Unknown namespace prefix of " + qualifiedName);
		}
		return QName.get(qname.getName(), qname.getNamespace());
	}

	// ---------------------------------------------------------------- XPath

	/**
	 * XPath variables whose values are expressions evaluated on an element (e.g. $id as "@id").
	 */
	public static final class XPathVariableSet {
		private final MFElement owner;
		/**
		 * Insertion order is kept, so evaluate() returns the variables in the order they were
		 * added; adding an existing name replaces its expression.
		 */
		private final Map<String, String> expressions = new LinkedHashMap<String, String>();

		public XPathVariableSet(IMFElement owner) {
			this.owner = (MFElement) owner;
		}

		public XPathVariableSet addVariable(String name, String expression) {
			expressions.put(name, expression);
			return this;
		}

		/**
		 * @return the variables with the string values of their expressions on the element.
		 */
		public Map<String, Object> evaluate(IMFElement elem) {
			// A null element evaluates the expressions on the owner instead.
			IMFElement context = elem != null ? elem : owner;
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String> entry : expressions.entrySet()) {
				// Each expression goes through valueOf(), so each variable holds the XPath string
				// value, e.g. "" when "@id" selects nothing.
				values.put(entry.getKey(), context.valueOf(entry.getValue()));
			}
			return values;
		}
	}

	/**
	 * An XPath locating this element: id('x') when its model finds it by its id x, else the steps
	 * (qualified names with positions) below the nearest ancestor found so, or from the root.
	 */
	public String getXPath() {
		return com.cyderex.commons.mf.MFElementHelper.computeXPath(elem, getRootElement());
	}

	/**
	 * The compiled expressions of this element class; subclasses may share one map.
	 */
	protected Map<String, XPath> getXPathCache() {
		return DEFAULT_XPATH_CACHE;
	}

	public final XPath getXPath(String expression) {
		Map<String, XPath> cache = getXPathCache();
		// Lookup and compilation both run under the cache's lock, so each expression is compiled
		// once per cache even when threads ask at the same time.
		synchronized (cache) {
			XPath xpath = cache.get(expression);
			if (xpath == null) {
				xpath = createXPath(expression);
				cache.put(expression, xpath);
			}
			return xpath;
		}
	}

	private XPath createXPath(String expression) {
		DefaultXPath xpath = new DefaultXPath(expression);
		// The model's namespace prefixes are bound to each compiled expression; the model's own
		// functions are used only when the registry has a function context for it.
		xpath.setNamespaceURIs(MFRegistry.getNamespaceURIs(modelId));
		FunctionContext functions = MFRegistry.getFunctionContext(modelId);
		if (functions != null) {
			xpath.setFunctionContext(functions);
		}
		return xpath;
	}

	private XPath getXPath(String expression, Map<String, ?> variables) {
		// Without variables the cached, shared expression is used; with variables a fresh,
		// uncached one is compiled, because a variable context set on a shared expression would
		// affect every other user of it.
		if (variables == null || variables.isEmpty()) {
			return getXPath(expression);
		}
		XPath xpath = createXPath(expression);
		SimpleVariableContext context = new SimpleVariableContext();
		for (Map.Entry<String, ?> entry : variables.entrySet()) {
			context.setVariableValue(entry.getKey(), entry.getValue());
		}
		xpath.setVariableContext(context);
		return xpath;
	}

	public String valueOf(String xpath) {
		XPath compiled = getXPath(xpath);
		// Compiled expressions are shared through the cache, so evaluation is serialised per
		// expression object.
		synchronized (compiled) {
			return compiled.valueOf(elem);
		}
	}

	/** The XPath expression evaluated as a boolean (XPath boolean() of its value). */
	public boolean booleanValueOf(String xpath, Map<String, ?> variables) {
		// The expression is wrapped before compiling, e.g. "@a='1'" becomes "boolean(@a='1')", and
		// without variables it is cached under the wrapped text.
		XPath compiled = getXPath("boolean(" + xpath + ")", variables);
		synchronized (compiled) {
			return Boolean.TRUE.equals(compiled.evaluate(elem));
		}
	}

	public Number numberValueOf(String xpath) {
		XPath compiled = getXPath(xpath);
		synchronized (compiled) {
			Number n = compiled.numberValueOf(elem);
			// A null number is turned into NaN, so callers always receive a Number.
			return n != null ? n : Double.valueOf(Double.NaN);
		}
	}

	public List<?> selectNodes(String xpath) {
		XPath compiled = getXPath(xpath);
		synchronized (compiled) {
			return compiled.selectNodes(elem);
		}
	}

	public Node selectSingleNode(String xpath) {
		XPath compiled = getXPath(xpath);
		synchronized (compiled) {
			return compiled.selectSingleNode(elem);
		}
	}

	public <T extends IMFElement> List<T> selectElements(String xpath) {
		return selectElements(xpath, null);
	}

	@SuppressWarnings("unchecked")
	public <T extends IMFElement> List<T> selectElements(String xpath, Map<String, ?> variables) {
		XPath compiled = getXPath(xpath, variables);
		List<?> nodes;
		synchronized (compiled) {
			nodes = compiled.selectNodes(elem);
		}
		// Selected nodes that are not elements, such as attributes or text, and elements that do
		// not bind are dropped from the result.
		List<T> result = new ArrayList<T>(nodes.size());
		for (Object node : nodes) {
			if (node instanceof Element) {
				IMFElement bound = bind((Element) node);
				if (bound != null) {
					result.add((T) bound);
				}
			}
		}
		return result;
	}

	public <T extends IMFElement> T selectSingleElement(String xpath) {
		return selectSingleElement(xpath, null);
	}

	public <T extends IMFElement> T selectSingleElement(String xpath, Map<String, ?> variables) {
		List<T> elems = selectElements(xpath, variables);
		// Takes the first bound element of the full selection; an empty selection gives null.
		return elems.isEmpty() ? null : elems.get(0);
	}

	public Set<String> getIdsByFinalId(String id) {
		IMFRootElement root = getRootElement();
		// On the root itself, or in a tree without a root element, the result here is an empty
		// set.
		return root != null && root != this ? root.getIdsByFinalId(id) : Collections.<String>emptySet();
	}

	/** The elements of the model with the given (whitespace separated) ids. */
	public List<IMFElement> getElementsById(String ids) {
		IMFRootElement root = getRootElement();
		// Without a root element a new empty list is returned.
		return root != null ? root.getElementsById(ids) : new ArrayList<IMFElement>();
	}

	/** The next sibling that is a model element, null if none. */
	public IMFElement getNextSiblingElement() {
		Element parent = elem.getParent();
		if (parent == null) {
			return null;
		}
		List<?> content = parent.content();
		// The scan starts just after this element in the parent's content and skips text and
		// unbound elements.
		for (int i = content.indexOf(elem) + 1; i < content.size(); i++) {
			Object node = content.get(i);
			if (node instanceof Element) {
				IMFElement bound = bind((Element) node);
				if (bound != null) {
					return bound;
				}
			}
		}
		return null;
	}

	public IMFElement getElementById(String id) {
		IMFRootElement root = getRootElement();
		return root != null && root != this ? root.getElementById(id) : null;
	}

	/**
	 * The elements of the given qualified name in the model of this element (the root's index):
	 * callers look the model up through any of its elements and filter the result themselves.
	 */
	public <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
		IMFRootElement root = getRootElement();
		// On the root itself or in a detached tree the result here is an empty set.
		if (root == null || root == this) {
			return Collections.emptySet();
		}
		return root.<T>getElementsByQualifiedName(qualifiedName);
	}

	// ---------------------------------------------------------------- behaviour

	public IMFClipboardHandler getClipboardHandler() {
		return getClipboardHandler(getPublicType());
	}

	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
		// Handlers are looked up by the public type in the model's registry map; a type with no
		// handler gives null.
		return MFRegistry.getClipboardHandlers(modelId).get(publicType);
	}

	public String getFinalId() {
		return getFinalId(getId());
	}

	public String getText() {
		return elem.getText();
	}

	/** The XML of the element (indented). */
	public String toXMLString() {
		java.io.StringWriter out = new java.io.StringWriter();
		try {
			// The whole subtree is written with dom4j's pretty-print format; an IOException from
			// the writer is rethrown unchecked.
			org.dom4j.io.XMLWriter writer = new org.dom4j.io.XMLWriter(out, org.dom4j.io.OutputFormat.createPrettyPrint());
			writer.write(elem);
			writer.flush();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	public IMFUpdateStrategy<?> getUpdateStrategy() {
		return NO_UPDATE_STRATEGY;
	}

	public IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return NO_POST_UPDATE_STRATEGY;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object getAdapter(Class adapter) {
		// The element itself answers when it already implements the requested type; otherwise the
		// platform's adapter manager is asked.
		if (adapter.isInstance(this)) {
			return this;
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	// ---------------------------------------------------------------- root indexes (root classes override)

	protected void registerId(Element e) {
	}

	protected void registerIds(Element e) {
	}

	protected void unregisterId(Element e) {
	}

	protected void unregisterIds(Element e) {
	}

	protected void registerQName(Element e) {
	}

	protected void registerQNames(Element e) {
	}

	protected void unregisterQName(Element e) {
	}

	protected void unregisterQNames(Element e) {
	}

	protected void registerKeys(Element e) {
	}

	protected void unregisterKeys(Element e) {
	}

	/**
	 * Returning false means setAttribute() never unregisters or registers keys unless a root class
	 * says otherwise.
	 */
	protected boolean affectKeys(String attributeQName, Element e) {
		return false;
	}

	/** Indexes the whole document of a root element (called once it is bound). */
	final void registerAll() {
		// Registers in the same order as addChild(): ids, qualified names, keys.
		registerIds(elem);
		registerQNames(elem);
		registerKeys(elem);
	}

	@Override
	public String toString() {
		// An element of class Foo named layout:Component with id x prints as "Foo[layout:Component
		// id=x]"; a missing id prints as "id=".
		return getClass().getSimpleName() + "[" + elem.getQualifiedName() + " id=" + elem.attributeValue("id", "") + "]";
	}

	// ---------------------------------------------------------------- XPath functions

	private static IMFRootElement rootOf(Context context) {
		// Only the first node of the context decides the model; an empty context or a non-node
		// value gives no root.
		List<?> nodes = context.getNodeSet();
		if (nodes.isEmpty() || !(nodes.get(0) instanceof Node)) {
			return null;
		}
		Node node = (Node) nodes.get(0);
		// Attributes and text use their parent element; a node with no parent that belongs to a
		// document, such as the document node, starts from the document's root element.
		Element top = node instanceof Element ? (Element) node : node.getParent();
		if (top == null && node.getDocument() != null) {
			top = node.getDocument().getRootElement();
		}
		while (top != null && top.getParent() != null) {
			top = top.getParent();
		}
		// The top element's data must be the root wrapper registered by the MFElement constructor,
		// otherwise no root is found.
		Object data = top != null ? top.getData() : null;
		return data instanceof IMFRootElement ? (IMFRootElement) data : null;
	}

	private static List<String> stringValues(Object arg, Navigator navigator) {
		List<String> values = new ArrayList<String>();
		// A node-set argument yields one string per node; any other value yields a single string.
		if (arg instanceof List) {
			for (Object item : (List<?>) arg) {
				values.add(StringFunction.evaluate(item, navigator));
			}
		} else {
			values.add(StringFunction.evaluate(arg, navigator));
		}
		return values;
	}

	private static List<Element> domElements(Collection<? extends IMFElement> elems) {
		List<Element> result = new ArrayList<Element>(elems.size());
		for (IMFElement e : elems) {
			result.add(((MFElement) e).elem);
		}
		return result;
	}

	/**
	 * id(ids): the elements of the model with the given (whitespace separated) ids.
	 */
	public static class IdFunction implements Function {
		public Object call(Context context, List args) throws FunctionCallException {
			// A wrong argument count fails the call with FunctionCallException.
			if (args.size() != 1) {
				throw new FunctionCallException("id() requires one argument");
			}
			IMFRootElement root = rootOf(context);
			List<Element> result = new ArrayList<Element>();
			if (root == null) {
				return result;
			}
			for (String value : stringValues(args.get(0), context.getNavigator())) {
				// Each value is split on whitespace, so "a b a" looks up a, b and a again; the
				// repeated element is skipped, keeping the order of first appearance.
				StringTokenizer tokenizer = new StringTokenizer(value);
				while (tokenizer.hasMoreTokens()) {
					IMFElement found = root.getElementById(tokenizer.nextToken());
					if (found != null && !result.contains(((MFElement) found).elem)) {
						result.add(((MFElement) found).elem);
					}
				}
			}
			return result;
		}
	}

	/**
	 * key(name, value): the elements indexed by the key of the model under the given value.
	 */
	public static class KeyFunction implements Function {
		public Object call(Context context, List args) throws FunctionCallException {
			if (args.size() != 2) {
				throw new FunctionCallException("key() requires two arguments");
			}
			IMFRootElement root = rootOf(context);
			List<Element> result = new ArrayList<Element>();
			if (root == null) {
				return result;
			}
			// The key name is the XPath string value of the first argument; every string from the
			// second argument is looked up under that name.
			String name = StringFunction.evaluate(args.get(0), context.getNavigator());
			for (String value : stringValues(args.get(1), context.getNavigator())) {
				// Results of all values are merged, with an element found under several values
				// listed only once.
				for (Element e : domElements(root.getElementsByKey(name, value))) {
					if (!result.contains(e)) {
						result.add(e);
					}
				}
			}
			return result;
		}
	}

	/**
	 * get-by-qname(qualifiedName): the elements of the model with the given qualified name.
	 */
	public static class GetByQNameFunction implements Function {
		public Object call(Context context, List args) throws FunctionCallException {
			if (args.size() != 1) {
				throw new FunctionCallException("get-by-qname() requires one argument");
			}
			IMFRootElement root = rootOf(context);
			if (root == null) {
				return new ArrayList<Element>();
			}
			String qualifiedName = StringFunction.evaluate(args.get(0), context.getNavigator());
			// Elements are returned in the order of the root's index, with no duplicate check
			// here.
			return domElements(root.<IMFElement>getElementsByQualifiedName(qualifiedName));
		}
	}
}
