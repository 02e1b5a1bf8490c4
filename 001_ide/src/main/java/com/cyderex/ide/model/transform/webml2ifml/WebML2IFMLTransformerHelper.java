/*
 * Static helpers for the WebML to IFML transformation that keep per-element bookkeeping in the
 * temporary namespace: random ids, the tag and id an element had before, a new-element mark, and
 * pending input parameters stored as child elements. Each temporary QName is built through the
 * DocumentFactory of the element's own QName. removeInvalidAttributes skips that namespace, so
 * these markers survive the attribute cleanup. The class also finds or creates Events children,
 * tests whether an element can be a side component, and maps ports and events to the element that
 * logically owns them.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public final class WebML2IFMLTransformerHelper {

	/**
	 * This Random is shared by every caller and seeded from the clock, so the generated ids differ
	 * from run to run.
	 */
	public final static Random RANDOM_GENERATOR = new Random(System.currentTimeMillis());

	private WebML2IFMLTransformerHelper() {
	}

	private static DocumentFactory retrieveDocumentFactory(Element node) {
		// The factory is taken from the element's own QName, so the QNames created here come from
		// the same factory as the element.
		DocumentFactory docFactory = node.getQName().getDocumentFactory();
		if (MFDebugHelper.ENABLED) {
			if ("".equals("xx")) {
				DocumentFactory rootDocFactory = node.getDocument().getRootElement().getQName().getDocumentFactory();
				if (docFactory != rootDocFactory) {
					throw new RuntimeException("Diff. Doc.Factory:\n" + docFactory + "\nvs\n" + rootDocFactory);
				}
			}
		}
		return docFactory;
	}

	/**
	 * Assign the given element a random identifier (hexadecimal number)
	 * 
	 * @param element
	 * @return the generated identifier
	 */
	public static String applyRndId(@Nonnull Element element) {
		// The assertion requires that the element has no random id yet, and it is only checked
		// when assertions are enabled. Without them, an existing id is overwritten.
		String rndId = element.attributeValue(getRndIdQName(element));
		assert (Strings.isNullOrEmpty(rndId));

		// Worked example: if nextLong returns -255, abs gives 255 and the id is "FF".
		// Math.abs(Long.MIN_VALUE) stays negative, and toHexString prints it unsigned as
		// "8000000000000000".
		rndId = Long.toHexString(Math.abs(RANDOM_GENERATOR.nextLong())).toUpperCase();
		element.addAttribute(getRndIdQName(element), rndId);

		// The id is read back through getRndId, which asserts that it is not empty.
		return getRndId(element);
	}

	public static boolean ensureNoRndId(@Nonnull Element element) {
		String rndId = element.attributeValue(getRndIdQName(element));
		if (!Strings.isNullOrEmpty(rndId)) {
			// In dom4j, adding an attribute with a null value removes it. The method returns true
			// only when a non-empty id was present, so an empty value is left in place.
			element.addAttribute(getRndIdQName(element), null);
			return true;
		}
		return false;
	}

	public static String getRndId(@Nonnull Element element) {
		String rndId = element.attributeValue(getRndIdQName(element));
		assert (!Strings.isNullOrEmpty(rndId));
		return rndId;
	}

	private static QName getRndIdQName(Element element) {
		DocumentFactory docFactory = retrieveDocumentFactory(element);
		return docFactory.createQName("temp:rndId", "http://www.cyderex.com/2006/WebML/Temp");
	}

	/**************************************************************************
	 * Temporary tag
	 *************************************************************************/

	public static Element changeQName(Element element, String newTag, DocumentFactory docFactory) {
		// The current qualified name is saved before the rename. Renaming twice overwrites it, so
		// only the tag from just before the latest rename is kept.
		saveOldTag(element);
		element.setQName(docFactory.createQName(newTag));
		return element;
	}

	public static Element changeQName(Element element, String localName, Namespace namespace, DocumentFactory docFactory) {
		saveOldTag(element);
		element.setQName(docFactory.createQName(localName, namespace));
		return element;
	}

	private static void saveOldTag(Element element) {
		String oldTag = element.getQualifiedName();
		element.addAttribute(getOldTagQName(element), oldTag);
	}

	/**
	 * Returns null for an element that changeQName never renamed.
	 */
	public static String getOldTag(@Nonnull Element element) {
		return element.attributeValue(getOldTagQName(element));
	}

	private static QName getOldTagQName(Element element) {
		DocumentFactory docFactory = retrieveDocumentFactory(element);
		return docFactory.createQName("temp:oldTag", "http://www.cyderex.com/2006/WebML/Temp");
	}

	public static QName getOldLinkTypeQName(Element element) {
		DocumentFactory docFactory = retrieveDocumentFactory(element);
		return docFactory.createQName("temp:oldLinkType", "http://www.cyderex.com/2006/WebML/Temp");
	}

	/**************************************************************************
	 * OLD ID
	 *************************************************************************/

	public static void saveOldId(String id, Element element) {
		// A later call overwrites the id saved earlier.
		assert (!Strings.isNullOrEmpty(id));
		element.addAttribute(getOldIdQName(element), id);
	}

	private static QName getOldIdQName(Element element) {
		DocumentFactory docFactory = retrieveDocumentFactory(element);
		return docFactory.createQName("temp:oldId", "http://www.cyderex.com/2006/WebML/Temp");
	}

	public static String getOldId(Element element) {
		return element.attributeValue(getOldIdQName(element));
	}

	/**************************************************************************
	 * Events node
	 *************************************************************************/
	@Nonnull
	public static Element getOrCreateEventsNode(@Nonnull Element unitElement) {
		// The first existing Events child is reused. Only a newly created one is marked as new,
		// and the mark also gives it a random id.
		Iterator<Element> iter = Elements.elementIterator(unitElement, "Events");
		if (iter.hasNext()) {
			return iter.next();
		}
		else
			return markAsNewElement(unitElement.addElement("Events"));
	}

	/**************************************************************************
	 * isNewElement
	 *************************************************************************/

	private static QName getIsNewElementQName(Element element) {
		DocumentFactory docFactory = retrieveDocumentFactory(element);
		return docFactory.createQName("temp:isNewElement", "http://www.cyderex.com/2006/WebML/Temp");
	}

	public static Element markAsNewElement(Element element) {
		element.addAttribute(getIsNewElementQName(element), "true");
		// applyRndId asserts that there is no id yet, so marking the same element twice trips the
		// assertion when assertions are enabled.
		applyRndId(element);
		return element;
	}

	public static boolean isNewElement(Element element) {
		return "true".equals(element.attributeValue(getIsNewElementQName(element)));
	}

	/**************************************************************************
	 * removeInvalidAttributes
	 *************************************************************************/

	/**
	 * Remove the attributes that are not allowed by the content model of the
	 * element.
	 * 
	 * @param element
	 */
	public static void removeInvalidAttributes(@Nonnull Element element) {
		String elementQname = element.getQualifiedName();

		// The set is created only when the first attribute to remove is found, so elements with
		// only valid attributes allocate nothing.
		Set<Attribute> attributes2Remove = null;

		try {
			/*
			 * Iterate through attributes, and remove the ones that are invalid
			 * gather attributes to remove in a collection first, in order to
			 * prevent java.util.ConcurrentModificationException
			 */
			for (Attribute attr : Elements.attributes(element)) {
				QName q = attr.getQName();

				// allow all the temporary attributes to remain
				if ("http://www.cyderex.com/2006/WebML/Temp".equals(q.getNamespaceURI()))
					continue;

				String aName = q.getQualifiedName();
				// allow the id to remain
				if ("id".equals(aName))
					continue;

				// Validity is looked up by the qualified names of both the attribute and the
				// element, so a prefixed attribute must be listed under its prefix.
				if (WebML2IFMLModelInfoProvider.isAttributeAvailableFor(aName, elementQname))
					continue;

				if (attributes2Remove == null)
					attributes2Remove = Sets.newHashSet();

				attributes2Remove.add(attr);
			}
		}
		catch (Throwable th) {
			// Any failure during the lookup, including Errors, is rethrown with the element's
			// qualified name to help trace the missing entry.
			throw new RuntimeException("Exception removing invalid attributes for element with qualified name " + elementQname
					+ ".\n" + "See " + WebML2IFMLModelInfoProvider.class.getName()
					+ ".fillAvailableAttributes method", th);
		}

		if (attributes2Remove == null || attributes2Remove.isEmpty())
			return;

		// Attributes are detached only after the loop over them has ended.
		for (Attribute attr : attributes2Remove) {
			attr.detach();
		}
	}

	/**************************************************************************
	 * add inputParameters
	 *************************************************************************/

	private static QName getTempInputParamsQName(Element element) {
		DocumentFactory docFactory = retrieveDocumentFactory(element);
		return docFactory.createQName("temp:inputParams", "http://www.cyderex.com/2006/WebML/Temp");
	}

	private static QName getTempParamQName(Element element) {
		DocumentFactory docFactory = retrieveDocumentFactory(element);
		return docFactory.createQName("temp:param", "http://www.cyderex.com/2006/WebML/Temp");
	}

	public static void addTempInputParam(Element entranceElement, String parameterName, String parameterLabel) {
		assert (!Strings.isNullOrEmpty(parameterName));

		QName inputParamsQName = getTempInputParamsQName(entranceElement);

		Element inputParams = entranceElement.element(inputParamsQName);
		if (inputParams == null) {
			// The container is created on the first call. Later calls append to it.
			inputParams = entranceElement.addElement(inputParamsQName);
		}

		// Each call adds a new param child and does not check for an existing name, so two calls
		// with "id" leave two params named "id".
		inputParams
				.addElement(getTempParamQName(entranceElement)) //
				.addAttribute("name", parameterName) //
				.addAttribute("label", parameterLabel);
	}

	public static List<Element> getTempInputParameters(Element element) {
		QName inputParamsQName = getTempInputParamsQName(element);
		Element inputParams = element.element(inputParamsQName);

		// An element that never got input params yields an empty list instead of null.
		if (inputParams == null)
			return Collections.emptyList();
		else
			return Elements.elements(inputParams, getTempParamQName(element));
	}

	/**************************************************************************
	 * isSideComponentCapable
	 *************************************************************************/

	public static boolean isSideComponentCapable(Element element) {
		String tag = element.getQualifiedName();
		// A renamed GetUnit counts only when its parent is an Operations element, while a
		// SetContextEvent counts wherever it appears.
		if (PreTransformer.getNewComponentQualifiedName("GetUnit").equals(tag)
				&& "Operations".equals(element.getParent().getQualifiedName())) {
			return true;
		}
		else if ("SetContextEvent".equals(tag)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**************************************************************************
	 * toLogically
	 *************************************************************************/

	public static Element toLogically(Element element) {
		String elementTag = element.getQualifiedName();
		Element parent = element.getParent();

		// Ports map to their parent element. Events map to their grandparent, which for an event
		// inside an Events child added by getOrCreateEventsNode is the unit. Any other element is
		// returned unchanged.
		if ("InputPort".equals(elementTag) || "OutputPort".equals(elementTag)) {
			return parent;
		}
		else if ("OnSelectEvent".equals(elementTag) //
				|| "OnSubmitEvent".equals(elementTag) //
				|| "OnLoadEvent".equals(elementTag) //
				|| ActionDefinitionHandler.ActionEventType.getByQualifiedName(elementTag) != null) {
			return parent.getParent();
		}
		else
			return element;
	}
}
