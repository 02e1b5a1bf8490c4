/*
 * Backs every model element proxy by turning interface calls into reads and writes on one XML
 * element. invoke tries, in this order: Object methods, the IModelElement methods, CustomMethod
 * delegation, default interface methods, XPath-annotated getters, and then name conventions for
 * getters, setters, add, remove and delete. Attribute names and namespaces come from the nested
 * property types, and values are parsed by return type, with annotated defaults. Every write
 * reports the changed element to the owning ModelDocument, which batches or delivers the change.
 */
package com.cyderex.mf.core;

import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.DefaultBooleanValue;
import com.cyderex.mf.core.annotations.DefaultEnumValue;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;
import com.cyderex.mf.core.annotations.XPath;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The behaviour of a model element proxy. A getter getX/isX/hasX reads property X: the attribute
 * "x" (typed by the return type, defaults from the property's annotations), the first child of an
 * element type, the children of a list's element type, or what its {@link XPath} selects; a setter
 * setX writes it, addX/removeX add and remove children; {@link CustomMethod}s call the static
 * method of the same name of their class with the element first.
 */
final class ModelElementHandler implements InvocationHandler {

	/**
	 * The document that caches this proxy; it wraps related elements and receives change reports.
	 */
	private final ModelDocument document;
	private final Element element;
	/**
	 * The interface this proxy implements; property types are looked up among its nested types.
	 */
	private final Class<? extends IModelElement> type;

	ModelElementHandler(ModelDocument document, Element element, Class<? extends IModelElement> type) {
		this.document = document;
		this.element = element;
		this.type = type;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int argc = args == null ? 0 : args.length;
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(name)) {
				// Identity equality and hash agree with the document's one-proxy-per-element
				// cache.
				return proxy == args[0];
			} else if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			} else if ("toString".equals(name)) {
				return type.getSimpleName() + element.attributes();
			}
			// Any other Object method runs on the handler itself.
			return method.invoke(this, args);
		}
		if (method.getDeclaringClass() == IModelElement.class) {
			return invokeModelElement(name, args);
		}
		CustomMethod custom = method.getAnnotation(CustomMethod.class);
		if (custom != null) {
			return invokeCustom(custom.value(), proxy, method, args);
		}
		// Default methods are run on the proxy through a private lookup, so their body can call
		// the generated accessors.
		if (method.isDefault()) {
			return MethodHandles.privateLookupIn(method.getDeclaringClass(), MethodHandles.lookup())
					.unreflectSpecial(method, method.getDeclaringClass()).bindTo(proxy).invokeWithArguments(args);
		}
		XPath xpath = method.getAnnotation(XPath.class);
		// An XPath annotation is honoured only on methods with no arguments.
		if (xpath != null && argc == 0) {
			return select(xpath.value(), method.getGenericReturnType());
		}
		// Both prefixes are three letters long: getName and hasName both read property Name.
		if (argc == 0 && (name.startsWith("get") || name.startsWith("has")) && name.length() > 3) {
			return get(name.substring(3), method);
		}
		if (argc == 0 && name.startsWith("is") && name.length() > 2) {
			return get(name.substring(2), method);
		}
		if (argc == 1 && name.startsWith("set") && name.length() > 3) {
			set(name.substring(3), method, args[0], (IModelElement) proxy);
			return null;
		}
		// Any name beginning with add appends the argument's XML element; the rest of the name is
		// not checked. The child must not already have a parent.
		if (argc == 1 && name.startsWith("add") && args[0] instanceof IModelElement) {
			element.add(((IModelElement) args[0]).getXmlElement());
			document.changed((IModelElement) proxy);
			return null;
		}
		if (argc == 1 && name.startsWith("remove") && args[0] instanceof IModelElement) {
			element.remove(((IModelElement) args[0]).getXmlElement());
			document.changed((IModelElement) proxy);
			return null;
		}
		// The parent is read before detach, because detaching clears it. The change is reported on
		// the parent, or on the element itself when it had none.
		if (argc == 0 && "delete".equals(name)) {
			// destroys the receiver from its parent structure
			Element parent = element.getParent();
			element.detach();
			document.changed(parent != null ? document.<IModelElement> wrap(parent, null) : (IModelElement) proxy);
			return null;
		}
		throw new UnsupportedOperationException(type.getName() + "." + name);
	}

	private Object invokeModelElement(String name, Object[] args) {
		if ("getDocument".equals(name)) {
			return document;
		} else if ("getStringValue".equals(name)) {
			Class<?> property = (Class<?>) args[0];
			// The raw attribute text is returned, with no annotated default applied.
			Attribute attribute = element.attribute(attributeQName(property, property.getSimpleName()));
			return attribute != null ? attribute.getValue() : "";
		} else if ("getParent".equals(name) || "getParentElement".equals(name)) {
			// Gives null for the root, and also when the parent's name is not a meta-model type.
			return document.wrap(element.getParent(), null);
		} else if ("getPublicType".equals(name)) {
			return type;
		} else if ("getChildren".equals(name)) {
			return document.wrapAll(element.elements(), null);
		} else if ("valueOf".equals(name)) {
			return element.valueOf((String) args[0]);
		} else if ("getText".equals(name)) {
			return element.getText();
		} else if ("selectElements".equals(name) || "select".equals(name)) {
			return document.wrapAll(element.selectNodes((String) args[0]), null);
		} else if ("selectSingle".equals(name)) {
			Object node = element.selectSingleNode((String) args[0]);
			return node instanceof Element ? document.wrap((Element) node, null) : null;
		} else if ("createDetachedCopy".equals(name)) {
			return document.createDetachedCopy(element);
		} else if ("getXmlElement".equals(name)) {
			return element;
		}
		throw new UnsupportedOperationException(name);
	}

	private static Object invokeCustom(Class<?> owner, Object proxy, Method method, Object[] args) throws Throwable {
		int argc = args == null ? 0 : args.length;
		for (Method candidate : owner.getMethods()) {
			if (candidate.getName().equals(method.getName()) && candidate.getParameterTypes().length == argc + 1
					&& candidate.getParameterTypes()[0].isInstance(proxy)) {
				Object[] all = new Object[argc + 1];
				all[0] = proxy;
				if (argc > 0) {
					System.arraycopy(args, 0, all, 1, argc);
				}
				try {
					// The method is called with a null receiver, so only a static method works.
					return candidate.invoke(null, all);
				} catch (InvocationTargetException e) {
					// The cause is rethrown so callers see the delegate's own exception rather
					// than the reflection wrapper.
					throw e.getCause();
				}
			}
		}
		throw new UnsupportedOperationException("No " + owner.getName() + "." + method.getName());
	}

	// ---------------------------------------------------------------- properties

	/** The nested property type of the element type (or of its super-interfaces) with that name. */
	private Class<?> propertyType(String propertyName) {
		return findProperty(type, propertyName);
	}

	/**
	 * Searches depth first: nested types of the owner, then each super-interface in declaration
	 * order.
	 */
	private static Class<?> findProperty(Class<?> owner, String propertyName) {
		for (Class<?> nested : owner.getDeclaredClasses()) {
			if (nested.getSimpleName().equals(propertyName) && IModelProperty.class.isAssignableFrom(nested)) {
				return nested;
			}
		}
		for (Class<?> parent : owner.getInterfaces()) {
			Class<?> found = findProperty(parent, propertyName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static QName attributeQName(Class<?> property, String propertyName) {
		// WebRoot becomes webRoot.
		String local = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);
		com.cyderex.mf.core.annotations.Namespace ns = property != null
				? property.getAnnotation(com.cyderex.mf.core.annotations.Namespace.class) : null;
		if (ns != null) {
			IModelNamespace namespace = ModelDocument.namespace(ns.value());
			String prefix = namespace.getPrefix();
			if (local.startsWith(prefix) && local.length() > prefix.length()) {
				// A leading namespace prefix is removed from the name: with prefix xs, property
				// XsType gives local name type in that namespace.
				local = Character.toLowerCase(local.charAt(prefix.length())) + local.substring(prefix.length() + 1);
			}
			return QName.get(local, Namespace.get(prefix, namespace.getUri()));
		}
		return QName.get(local);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object get(String propertyName, Method method) {
		Class<?> returnType = method.getReturnType();
		// Model-element return types take precedence, then collections, and only then attributes.
		if (IModelElement.class.isAssignableFrom(returnType)) {
			Element child = firstChild((Class<? extends IModelElement>) returnType);
			return document.wrap(child, (Class<? extends IModelElement>) returnType);
		}
		if (List.class.isAssignableFrom(returnType) || Collection.class.isAssignableFrom(returnType)
				|| Iterable.class.isAssignableFrom(returnType)) {
			Class<? extends IModelElement> itemType = itemType(method.getGenericReturnType());
			List<IModelElement> result = new ArrayList<IModelElement>();
			if (itemType != null) {
				String childName = document.qname(itemType).getName();
				for (Object child : element.elements()) {
					Element e = (Element) child;
					// A child matches by element name, or by mapping to a type that is a subtype
					// of the item type.
					if (e.getName().equals(childName) || itemType.isAssignableFrom(typeOrObject(e))) {
						result.add(document.wrap(e, itemType));
					}
				}
			}
			return result;
		}
		Class<?> property = propertyType(propertyName);
		// An enum getter with no nested property type uses the enum class itself as the property.
		// For example, returning enum Color reads attribute color, in the enum's namespace if it
		// has one.
		if (returnType.isEnum() && property == null) {
			property = returnType;
			propertyName = returnType.getSimpleName();
		}
		Attribute attribute = element.attribute(attributeQName(property, propertyName));
		String value = attribute != null ? attribute.getValue() : null;
		if (returnType == String.class) {
			return value != null ? value : "";
		}
		if (returnType == int.class || returnType == Integer.class) {
			if (value != null && value.trim().length() > 0) {
				try {
					return Integer.valueOf(value.trim());
				} catch (NumberFormatException e) {
					// falls back to the default
				}
			}
			DefaultIntegerValue def = property != null ? property.getAnnotation(DefaultIntegerValue.class) : null;
			// A value that is missing or unparsable, such as abc, falls back to the annotated
			// default; without one, an int gives 0 and an Integer gives null.
			return def != null ? Integer.valueOf(def.value()) : (returnType == int.class ? Integer.valueOf(0) : null);
		}
		if (returnType == boolean.class || returnType == Boolean.class) {
			if (value != null && value.length() > 0) {
				// Boolean.valueOf gives true only for true (any case) and false for any other
				// text. The length test is on the untrimmed text, so blank spaces read as false
				// rather than as the default.
				return Boolean.valueOf(value.trim());
			}
			DefaultBooleanValue def = property != null ? property.getAnnotation(DefaultBooleanValue.class) : null;
			return def != null ? Boolean.valueOf(def.value()) : (returnType == boolean.class ? Boolean.FALSE : null);
		}
		if (returnType.isEnum()) {
			return toEnum((Class<? extends Enum>) returnType, value);
		}
		// Other return types get the raw attribute text, or null when the attribute is missing.
		return value;
	}

	private Class<?> typeOrObject(Element e) {
		Class<?> t = document.typeOf(e);
		// Object is a supertype of no model interface, so an element with an unknown name never
		// matches by type.
		return t != null ? t : Object.class;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object toEnum(Class<? extends Enum> enumType, String value) {
		Object defaultConstant = null;
		for (Object constant : enumType.getEnumConstants()) {
			Enum e = (Enum) constant;
			// A constant matches by its name ignoring case, or by its camel-case text: WEB_PROJECT
			// matches either web_project or webProject.
			if (value != null && (e.name().equalsIgnoreCase(value) || toText(e).equals(value))) {
				return e;
			}
			try {
				if (enumType.getField(e.name()).isAnnotationPresent(DefaultEnumValue.class)) {
					defaultConstant = e;
				}
			} catch (NoSuchFieldException ex) {
				// not a constant field
			}
		}
		// With no match, including a null value, the result is the last constant marked
		// DefaultEnumValue, or null when none is marked.
		return defaultConstant;
	}

	/** The text of a property value: lower camel case for enum constants (WEB_PROJECT: webProject). */
	static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Enum) {
			StringBuilder sb = new StringBuilder();
			boolean upper = false;
			for (char c : ((Enum<?>) value).name().toCharArray()) {
				if (c == '_') {
					upper = true;
				} else {
					// The first letter is lower-cased because upper starts false, and repeated
					// underscores act as one.
					sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
					upper = false;
				}
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends IModelElement> itemType(Type genericType) {
		if (genericType instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
			if (args.length == 1) {
				Type arg = args[0];
				if (arg instanceof java.lang.reflect.WildcardType) {
					Type[] upper = ((java.lang.reflect.WildcardType) arg).getUpperBounds();
					// A wildcard stands for its upper bound: List<? extends IFoo> gives IFoo.
					arg = upper.length > 0 ? upper[0] : Object.class;
				}
				if (arg instanceof Class && IModelElement.class.isAssignableFrom((Class<?>) arg)) {
					return (Class<? extends IModelElement>) arg;
				}
			}
		}
		// A non-model item type gives null, so the getter returns an empty list.
		return null;
	}

	private Element firstChild(Class<? extends IModelElement> childType) {
		String childName = document.qname(childType).getName();
		for (Object child : element.elements()) {
			Element e = (Element) child;
			if (e.getName().equals(childName) || childType.isAssignableFrom(typeOrObject(e))) {
				return e;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Object select(String xpath, Type returnType) {
		// A String return type gives the XPath's string value, and a model type gives the first
		// selected element or null; anything else is treated as a list of wrapped elements.
		Class<?> raw = returnType instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) returnType).getRawType()
				: (Class<?>) returnType;
		if (raw == String.class) {
			return element.valueOf(xpath);
		}
		if (IModelElement.class.isAssignableFrom(raw)) {
			Object node = element.selectSingleNode(xpath);
			return node instanceof Element ? document.wrap((Element) node, (Class<? extends IModelElement>) raw) : null;
		}
		return document.wrapAll(element.selectNodes(xpath), itemType(returnType));
	}

	@SuppressWarnings("unchecked")
	private void set(String propertyName, Method method, Object value, IModelElement proxy) {
		Class<?> paramType = method.getParameterTypes()[0];
		if (IModelElement.class.isAssignableFrom(paramType)) {
			// Replaces the first child of that type. The new child is appended at the end, so its
			// position can change, and a null value only removes the old child.
			Element old = firstChild((Class<? extends IModelElement>) paramType);
			if (old != null) {
				element.remove(old);
			}
			if (value != null) {
				element.add(((IModelElement) value).getXmlElement());
			}
		} else {
			Class<?> property = propertyType(propertyName);
			if (paramType.isEnum() && property == null) {
				property = paramType;
				propertyName = paramType.getSimpleName();
			}
			// toText turns null into null, which removes the attribute.
			setAttribute(attributeQName(property, propertyName), toText(value));
		}
		// The change is reported even when the new value equals the old one.
		document.changed(proxy);
	}

	void setAttribute(QName qname, String value) {
		Attribute attribute = element.attribute(qname);
		if (value == null) {
			if (attribute != null) {
				element.remove(attribute);
			}
		} else if (attribute != null) {
			attribute.setValue(value);
		} else {
			element.addAttribute(qname, value);
		}
	}
}
