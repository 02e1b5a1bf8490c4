package com.cyderex.commons.internal.mf;

import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.mf.IMFCustomConstructor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.util.UserDataAttribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Builds the model elements of a model's XML elements: the class of an element is chosen by its
 * qualified name (root classes for the root of a document), else by the custom constructors, then the
 * filters (which choose for the names a qualified name alone does not decide). Every class has a public (Element, String modelId) constructor.
 */
public class MFFactory {

	private final Class<? extends IMFRootElement> rootPublicType;
	private final Map<QName, Class<? extends MFElement>> classesByQName;
	private final Map<QName, Class<? extends IMFRootElement>> rootClassesByQName;
	private final Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName;
	private final List<Class<? extends IMFRootElement>> rootPublicTypes;
	private final Map<Class<? extends IMFElement>, Class<? extends MFElement>> classesByInterfaces;
	private final Map<Class<? extends IMFElement>, QName> qNamesByInterfaces;
	private final Map<IMFFactoryFilter, Class<? extends MFElement>> classesByFilters;
	private final Collection<IMFCustomConstructor> customConstructors;
	private final String packageName;
	private final String modelId;
	/**
	 * The document factory of model documents: its elements hold the model element wrapping them,
	 * and its documents take the model's expanders (IMFRootElement.setElementExpander); XPath
	 * prefixes resolve from the elements' own namespace declarations.
	 */
	public static final DocumentFactory DOC_FACTORY = new FastDocumentFactory(Collections.<String, String> emptyMap()) {
		private static final long serialVersionUID = 1L;

		{
			setXPathNamespaceURIs(null);
		}

		@Override
		public Attribute createAttribute(Element owner, QName qname, String value) {
			return new UserDataAttribute(qname, value);
		}
	};

	private final Map<String, Class<? extends IMFElement>> publicTypesByQualifiedName = new LinkedHashMap<String, Class<? extends IMFElement>>();
	private final Map<Class<?>, Constructor<?>> constructors = new HashMap<Class<?>, Constructor<?>>();

	public MFFactory(Class<? extends IMFRootElement> rootPublicType,
			Map<QName, Class<? extends MFElement>> classesByQName,
			Map<QName, Class<? extends IMFRootElement>> rootClassesByQName,
			Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName,
			List<Class<? extends IMFRootElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, Class<? extends MFElement>> classesByInterfaces,
			Map<Class<? extends IMFElement>, QName> qNamesByInterfaces,
			Map<IMFFactoryFilter, Class<? extends MFElement>> classesByFilters,
			Collection<IMFCustomConstructor> customConstructors, String packageName, String modelId) {
		this.rootPublicType = rootPublicType;
		this.classesByQName = classesByQName;
		this.rootClassesByQName = rootClassesByQName;
		this.leafRootClassesByQName = leafRootClassesByQName;
		this.rootPublicTypes = rootPublicTypes;
		this.classesByInterfaces = classesByInterfaces;
		this.qNamesByInterfaces = qNamesByInterfaces;
		this.classesByFilters = classesByFilters;
		this.customConstructors = customConstructors;
		this.packageName = packageName;
		this.modelId = modelId;
		for (Map.Entry<Class<? extends IMFElement>, QName> entry : qNamesByInterfaces.entrySet()) {
			publicTypesByQualifiedName.put(entry.getValue().getQualifiedName(), entry.getKey());
		}
	}

	public final String getModelId() {
		return modelId;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final Class<? extends IMFRootElement> getRootPublicType() {
		return rootPublicType;
	}

	public final String getRootTypeClassQualifiedName() {
		QName qname = qNamesByInterfaces.get(rootPublicType);
		return qname != null ? qname.getQualifiedName() : null;
	}

	public final List<Class<? extends IMFRootElement>> getRootPublicTypes() {
		return Collections.unmodifiableList(rootPublicTypes);
	}

	/**
	 * The qualified names of the root element types, i.e. of the elements that a multi-file
	 * project keeps in a file (folder) of their own.
	 */
	public final List<String> getRootConstructorQualifiedNames() {
		List<String> names = new ArrayList<String>();
		for (QName qname : rootClassesByQName.keySet()) {
			names.add(qname.getQualifiedName());
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * The qualified names of the root types whose files hold no other root.
	 */
	public final Set<String> getLeafRootConstructorQualifiedNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (QName qname : leafRootClassesByQName.keySet()) {
			names.add(qname.getQualifiedName());
		}
		return names;
	}

	public final Class<? extends IMFElement> getPublicTypeByQualifiedName(String qualifiedName) {
		return publicTypesByQualifiedName.get(qualifiedName);
	}

	public final Map<String, Class<? extends IMFElement>> getPublicTypesByQualifiedName() {
		return Collections.unmodifiableMap(publicTypesByQualifiedName);
	}

	public final String getQualifiedNameByPublicType(Class<? extends IMFElement> publicType) {
		QName qname = qNamesByInterfaces.get(publicType);
		return qname != null ? qname.getQualifiedName() : null;
	}

	public final Map<Class<? extends IMFElement>, String> getQualifiedNameByPublicTypes() {
		Map<Class<? extends IMFElement>, String> result = new LinkedHashMap<Class<? extends IMFElement>, String>();
		for (Map.Entry<Class<? extends IMFElement>, QName> entry : qNamesByInterfaces.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getQualifiedName());
		}
		return result;
	}

	/**
	 * The public types whose elements are of the given type, with their qualified names.
	 */
	public final Map<Class<? extends IMFElement>, String> getImplementationsOf(Class<?> type) {
		Map<Class<? extends IMFElement>, String> result = new LinkedHashMap<Class<? extends IMFElement>, String>();
		for (Map.Entry<Class<? extends IMFElement>, QName> entry : qNamesByInterfaces.entrySet()) {
			Class<? extends MFElement> c = classesByInterfaces.get(entry.getKey());
			if (type.isAssignableFrom(entry.getKey()) || (c != null && type.isAssignableFrom(c))) {
				result.put(entry.getKey(), entry.getValue().getQualifiedName());
			}
		}
		return result;
	}

	/**
	 * A new detached element of the given public type (its XML element included).
	 */
	public IMFElement createElement(Class<? extends IMFElement> publicType) {
		QName qname = qNamesByInterfaces.get(publicType);
		if (qname == null) {
			throw new IllegalArgumentException("No element name for " + publicType.getName());
		}
		return createGenericElement(publicType, qname.getQualifiedName());
	}

	/**
	 * A new detached element of the given public type with the given element name (for types
	 * whose elements have several names, such as plug-in components).
	 */
	public IMFElement createGenericElement(Class<? extends IMFElement> publicType, String qualifiedName) {
		QName qname = com.cyderex.commons.mf.MFElementHelper.getQName(qualifiedName, modelId);
		if (qname == null) {
			throw new IllegalArgumentException("Unknown element name " + qualifiedName);
		}
		Element xml = MFRegistry.getDocumentFactory(modelId).createElement(qname);
		Class<? extends MFElement> c = classesByInterfaces.get(publicType);
		if (c == null) {
			throw new IllegalArgumentException("No element class for " + publicType.getName());
		}
		return newInstance(c, xml);
	}

	/** The model element of a (detached) XML element, see {@link #getElement(Element)}. */
	public IMFElement createElement(Element xml) {
		return getElement(xml);
	}

	/**
	 * @return the model element of the XML element, built (with those of its ancestors) if needed;
	 *         null if the model has no class for it.
	 */
	public IMFElement getElement(Element xml) {
		Object data = xml.getData();
		if (data instanceof MFElement && ((MFElement) data).getDOMElement() == xml) {
			return (IMFElement) data;
		}
		Element parent = xml.getParent();
		if (parent != null) {
			getElement(parent);
		}
		return build(xml);
	}

	/**
	 * Builds the root element of a document and indexes the whole document in it.
	 */
	public IMFRootElement createRootElement(Document doc) {
		if (!(doc.getRootElement() instanceof org.dom4j.util.UserDataElement)) {
			// read with another factory: its elements cannot hold model elements
			doc.setRootElement(com.cyderex.commons.mf.MFElementHelper.createCopy(doc.getRootElement(), modelId, null));
		}
		IMFElement root = getElement(doc.getRootElement());
		if (!(root instanceof IMFRootElement)) {
			throw new IllegalArgumentException("Unknown root element " + doc.getRootElement().getQualifiedName());
		}
		((MFElement) root).registerAll();
		return (IMFRootElement) root;
	}

	private IMFElement build(Element xml) {
		QName qname = xml.getQName();
		Document doc = xml.getDocument();
		boolean documentRoot = doc != null && doc.getRootElement() == xml;
		Class<?> c = documentRoot ? rootClassesByQName.get(qname) : null;
		// a qualified name with a class decides; custom constructors and filters choose for the other
		// names (component, event and validation rule types, their sub-elements)
		if (c == null) {
			c = classesByQName.get(qname);
		}
		if (c == null) {
			for (IMFCustomConstructor constructor : customConstructors) {
				if (constructor.accept(xml)) {
					IMFElement built = constructor.build(xml, modelId);
					if (built != null && xml.getData() != built) {
						xml.setData(built);
					}
					return built;
				}
			}
			for (Map.Entry<IMFFactoryFilter, Class<? extends MFElement>> entry : classesByFilters.entrySet()) {
				if (entry.getKey().accept(xml)) {
					c = entry.getValue();
					break;
				}
			}
		}
		if (c == null) {
			return null;
		}
		return newInstance(c, xml);
	}

	private IMFElement newInstance(Class<?> c, Element xml) {
		try {
			Constructor<?> constructor;
			synchronized (constructors) {
				constructor = constructors.get(c);
				if (constructor == null) {
					constructor = c.getDeclaredConstructor(Element.class, String.class);
					constructor.setAccessible(true);
					constructors.put(c, constructor);
				}
			}
			return (IMFElement) constructor.newInstance(xml, modelId);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException("Cannot build " + c.getName(), cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot build " + c.getName(), e);
		}
	}
}
