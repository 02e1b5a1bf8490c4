/*
 * Plays the role of the model's element classes. wrap picks a model interface from the dom4j
 * element's name and returns a dynamic proxy, and every call on that proxy lands in invoke. invoke
 * answers each method it knows from the wrapped element, its parent or its document. Each call
 * builds new proxies, so identity rests on equals and hashCode, which compare the wrapped dom4j
 * element. Lookups by id search the whole document from the root every time. A method it does not
 * handle throws UnsupportedOperationException, naming the method and the element.
 */
package com.cyderex.ide.derivation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IWebProject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Test double of the "webml" model: the model interfaces the derivation code calls, answered from
 * a plain dom4j document the way the model's element classes answer them.
 */
final class XmlModel implements InvocationHandler {

	private final Element element;

	private XmlModel(Element element) {
		this.element = element;
	}

	/**
	 * Nodes that are not elements, and null, give null, so empty lookups and selects return null.
	 * Names not listed fall back to plain IMFElement. dom4j's getName is the local name, so
	 * db:Database and db:JoinColumn match without their prefix.
	 */
	static IMFElement wrap(Node node) {
		if (!(node instanceof Element)) {
			return null;
		}
		Element e = (Element) node;
		String name = e.getName();
		Class<?> type = IMFElement.class;
		if (name.equals("WebProject")) {
			type = IWebProject.class;
		} else if (name.equals("DomainModel")) {
			type = IDomainModel.class;
		} else if (name.equals("Class")) {
			type = IDomainClass.class;
		} else if (name.equals("Attribute")) {
			type = IAttribute.class;
		} else if (name.startsWith("AssociationRole")) {
			type = IAssociationRole.class;
		} else if (name.equals("Association")) {
			type = IAssociation.class;
		} else if (name.equals("Database")) {
			type = IDatabase.class;
		} else if (name.equals("JoinColumn")) {
			type = IJoinColumn.class;
		} else if (name.equals("Generalization")) {
			type = IGeneralization.class;
		}
		return (IMFElement) Proxy.newProxyInstance(XmlModel.class.getClassLoader(), new Class<?>[] {type},
				new XmlModel(e));
	}

	/**
	 * A selected node that is not an element becomes a null entry, keeping the list the same
	 * length as the selection.
	 */
	private static List<IMFElement> wrapAll(List<?> nodes) {
		List<IMFElement> result = new ArrayList<IMFElement>();
		for (Object n : nodes) {
			result.add(wrap((Node) n));
		}
		return result;
	}

	private IMFElement byId(String id) {
		return wrap(find(element.getDocument().getRootElement(), id));
	}

	/**
	 * Depth-first search in document order: the first element carrying the id wins, and none gives
	 * null.
	 */
	private static Element find(Element e, String id) {
		if (id.equals(e.attributeValue("id"))) {
			return e;
		}
		for (Object child : e.elements()) {
			Element found = find((Element) child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A role element sits directly under its Association element.
	 */
	private Element association() {
		return element.getParent();
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String m = method.getName();
		// Role1 sees the association's sourceClass as its source and targetClass as its target;
		// role2 sees them swapped.
		boolean role1 = element.getName().equals("AssociationRole1");
		if (m.equals("equals")) {
			// Two proxies are equal when they wrap the very same dom4j element object, and
			// hashCode follows that element.
			return args[0] != null && Proxy.isProxyClass(args[0].getClass())
					&& ((XmlModel) Proxy.getInvocationHandler(args[0])).element == element;
		} else if (m.equals("hashCode")) {
			return element.hashCode();
		} else if (m.equals("toString")) {
			return element.getName() + "[" + element.attributeValue("id") + "]";
		} else if (m.equals("valueOf")) {
			return element.valueOf((String) args[0]);
		} else if (m.equals("getElementById")) {
			return byId((String) args[0]);
		} else if (m.equals("getWebProject") || m.equals("getRootElement")) {
			return wrap(element.getDocument().getRootElement());
		} else if (m.equals("getParentElement") || m.equals("getParentDomainClass") || m.equals("getParentAssociation")) {
			return wrap(element.getParent());
		} else if (m.equals("selectSingleElement")) {
			return wrap(element.selectSingleNode((String) args[0]));
		} else if (m.equals("selectElements")) {
			return wrapAll(element.selectNodes((String) args[0]));
		} else if (m.equals("getDomainModel")) {
			return wrap(element.element("DomainModel"));
		} else if (m.equals("getAttributeList")) {
			return wrapAll(element.selectNodes("Attribute"));
		} else if (m.equals("getJoinColumnList")) {
			return wrapAll(element.selectNodes("db:JoinColumn"));
		} else if (m.equals("getGeneralization")) {
			return wrap(element.selectSingleNode("Generalization"));
		} else if (m.equals("getSuperDomainClass")) {
			// On a Generalization the element itself holds superClass; on a class its
			// Generalization child does. With neither, the result is null.
			Node gen = element.getName().equals("Generalization") ? element : element.selectSingleNode("Generalization");
			return gen == null ? null : byId(((Element) gen).attributeValue("superClass"));
		} else if (m.equals("hasDerivationQuery")) {
			// An absent derivationQuery and an empty one both count as none.
			return element.attributeValue("derivationQuery", "").length() > 0;
		} else if (m.equals("getSourceDomainClass")) {
			return byId(association().attributeValue(role1 ? "sourceClass" : "targetClass"));
		} else if (m.equals("getTargetDomainClass")) {
			return byId(association().attributeValue(role1 ? "targetClass" : "sourceClass"));
		} else if (m.equals("getInverseRole")) {
			// The inverse of role1 is its AssociationRole2 sibling, and the other way round.
			return wrap(association().element(role1 ? "AssociationRole2" : "AssociationRole1"));
		}
		throw new UnsupportedOperationException(m + " of " + element.getName());
	}
}
