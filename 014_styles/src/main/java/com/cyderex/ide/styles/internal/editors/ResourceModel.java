/*
 * Wraps one dom4j "Resource" element and exposes its attributes and child elements (version, type,
 * path, url, AMD, TextContent, RuntimeContent, requires) as typed getters and setters that report
 * whether the XML changed. An instance is created with a name and must be bound with setElement
 * before any accessor runs, since each one reads fElement. Setters throw when the element is
 * detached from its document or the resource is inherited. path, url and baseContentReused are
 * kept mutually exclusive: setting one clears the other two. Static helpers build a new Resource
 * element from an optional master and file, and normalize an element by dropping empty children
 * and attributes.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.styles.internal.core.AMDSupportType;
import com.cyderex.ide.styles.internal.core.ResourceModelType;
import com.cyderex.ide.styles.internal.core.ResourceTextContent;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.eclipse.core.resources.IResource;

public final class ResourceModel {

	public final String name;
	public final boolean isInherited;
	/**
	 * Backing element, null until setElement is called; getters dereference it directly.
	 */
	private Element fElement;
	/**
	 * Snapshot of path and url taken in setElement for inherited resources that do not reuse base
	 * content; otherwise left null, which the getters turn into "".
	 */
	private String inheritedPath;
	private String inheritedUrl;
	/**
	 * Parsed form of requiresAttributeValue, reset to null whenever the raw attribute text changes
	 * (see getRequiresAttributeValue).
	 */
	private RequiredResources requires;
	private String requiresAttributeValue;

	ResourceModel(String name, boolean isInherited) {
		this.isInherited = isInherited;
		this.name = name;
		// The check runs after assignment, so a null or empty name throws
		// IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.name));
	}

	/**
	 * The orphan check runs first and dereferences fElement, so a setter called before setElement
	 * fails with NullPointerException, not IllegalStateException.
	 */
	private void checkModifiableStatus() {
		Preconditions.checkState(!isOrphan(), "Cannot be changed orphan resource"); //$NON-NLS-1$
		Preconditions.checkState(!isInherited, "Cannot be changed inherited resource"); //$NON-NLS-1$
	}
	
	/**
	 * Treats null and "" alike and a missing attribute as "", so clearing an absent attribute
	 * returns false. A null value makes dom4j remove the attribute. Example: old "1.0", new null,
	 * becomes "" which differs, so the attribute is removed and true is returned.
	 */
	private final boolean setAttribute(@Nonnull String attributeName, String newValue) {
		newValue = Strings.nullToEmpty(newValue);
		final String oldValue = fElement.attributeValue(attributeName, ""); //$NON-NLS-1$
		if (oldValue.equals(newValue)) {
			return false;
		}
		if (Strings.isNullOrEmpty(newValue)) {
			fElement.addAttribute(attributeName, null);
		} else {
			fElement.addAttribute(attributeName, newValue);
		}
		return true;
	}
	
	void setElement(Element element) {
		fElement = Preconditions.checkNotNull(element);
		// Inherited resources cannot be changed through the setters, so this snapshot of the
		// inherited location stays as it was at binding.
		if (isInherited && !isBaseContentReused()) {
			inheritedPath = getPath();
			inheritedUrl = getUrl();
		}
	}

	private Element getOrCreateAMDElement() {
		Element e = fElement.element("AMD"); //$NON-NLS-1$
		if (e == null) {
			e = fElement.addElement("AMD"); //$NON-NLS-1$
		}
		return e;
	}

	void detach() {
		// After removal from its parent the element has no document, and the second check confirms
		// that it is now an orphan.
		Preconditions.checkState(!isOrphan());
		fElement.getParent().remove(fElement);
		Preconditions.checkState(isOrphan());
	}

	void checkElement(Element element) {
		// Compares identity, not XML content. The exception message holds both elements' XML, or
		// "null" for a missing one.
		if (fElement != element) {
			throw new IllegalStateException(//
					new StringBuilder("Wrong elements:\n") //$NON-NLS-1$
							.append(fElement != null ? fElement.asXML() : null).append("\n")// //$NON-NLS-1$
							.append(element != null ? element.asXML() : null)//
							.toString()//
			); //
		}
	}

	/**
	 * An element counts as orphan when it is not attached to any document, for example after
	 * detach.
	 */
	boolean isOrphan() {
		if (fElement.getDocument() == null) {
			return true;
		} else {
			return false;
		}
	}

	@Nonnull
	public String getVersion() {
		return fElement.attributeValue("version", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	boolean setVersion(String newVersion) {
		checkModifiableStatus();
		return setAttribute("version", newVersion); //$NON-NLS-1$
	}

	@Nonnull
	public String getNativePluginLocalId() {
		return fElement.attributeValue("nativePluginLocalId", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	boolean setNativePluginLocalId(String newNativePluginLocalId) {
		checkModifiableStatus();
		return setAttribute("nativePluginLocalId", newNativePluginLocalId); //$NON-NLS-1$
	}

	@Nonnull
	public String getTypeAttributeValue() {
		return fElement.attributeValue("type", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Nonnull
	public ResourceModelType getType() {
		return ResourceModelType.getByValue(getTypeAttributeValue());
	}

	/**
	 * A null type means UNKNOWN. The comparison uses the parsed enum, so a stored value that
	 * already parses to newType is not rewritten.
	 */
	boolean setType(ResourceModelType newType) {
		checkModifiableStatus();
		if (newType == null) {
			newType = ResourceModelType.UNKNOWN;
		}
		if (getType() == newType) {
			return false;
		}
		return setAttribute("type", newType.value); //$NON-NLS-1$
	}

	@Nonnull
	public String getPath() {
		return fElement.attributeValue("path", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Nonnull
	String getInheritedPath() {
		return Strings.nullToEmpty(inheritedPath);
	}

	/**
	 * A non-empty path also clears url and baseContentReused. The nested calls pass "", which does
	 * not cascade again, so the recursion stops at one level. Example: path "x.css" with url "u"
	 * set gives path "x.css", url removed, and a result of true.
	 */
	boolean setPath(String newPath) {
		checkModifiableStatus();
		boolean changed = setAttribute("path", newPath); //$NON-NLS-1$
		if (!Strings.isNullOrEmpty(newPath)) {
			changed |= setUrl(""); //$NON-NLS-1$
			changed |= setBaseContentReused(false);
		}
		return changed;
	}

	@Nonnull
	public String getUrl() {
		return fElement.attributeValue("url", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Nonnull
	String getInheritedUrl() {
		return Strings.nullToEmpty(inheritedUrl);
	}

	/**
	 * Mirrors setPath: a non-empty url clears path and baseContentReused through calls that pass
	 * "".
	 */
	boolean setUrl(String newUrl) {
		checkModifiableStatus();
		boolean changed = setAttribute("url", newUrl); //$NON-NLS-1$
		if (!Strings.isNullOrEmpty(newUrl)) {
			changed |= setPath(""); //$NON-NLS-1$
			changed |= setBaseContentReused(false);
		}
		return changed;
	}

	public boolean isBaseContentReused() {
		// Only the exact text "true" counts; a missing attribute or any other value reads as
		// false.
		return "true".equals(fElement.attributeValue("baseContentReused")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * true is stored as the attribute "true" and false removes the attribute. Turning it on also
	 * clears path and url, and those calls pass "", so they do not switch this flag back off.
	 */
	boolean setBaseContentReused(boolean flag) {
		checkModifiableStatus();
		boolean changed = false;

		if (isBaseContentReused() != flag) {
			changed = true;
			if (flag) {
				fElement.addAttribute("baseContentReused", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				fElement.addAttribute("baseContentReused", null); //$NON-NLS-1$
			}
		}

		if (flag) {
			changed |= setPath(""); //$NON-NLS-1$
			changed |= setUrl(""); //$NON-NLS-1$
		}
		return changed;
	}

	@Nonnull
	public String getMediaQuery() {
		return fElement.attributeValue("mediaQuery", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	boolean setMediaQuery(String newMediaQuery) {
		checkModifiableStatus();
		return setAttribute("mediaQuery", newMediaQuery); //$NON-NLS-1$
	}

	@Nonnull
	public String getIeCondition() {
		return fElement.attributeValue("ieCondition", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	boolean setIeCondition(String newIeCondition) {
		checkModifiableStatus();
		return setAttribute("ieCondition", newIeCondition); //$NON-NLS-1$
	}

	@Nonnull
	public String getTextContent() {
		// The XPath string() of the first TextContent child, or "" when there is none.
		return fElement.valueOf("string(TextContent)"); //$NON-NLS-1$
	}

	@Nonnull
	ResourceTextContent getResourceTextContent() {
		return ResourceTextContent.get(getTextContent());
	}

	/**
	 * null means EMPTY. The element is created only for a non-empty value and removed when the
	 * value becomes empty, so an empty TextContent child is never left behind.
	 */
	boolean setResourceTextContent(ResourceTextContent resourceTextContent) {
		checkModifiableStatus();
		if (resourceTextContent == null) {
			resourceTextContent = ResourceTextContent.EMPTY;
		}
		final String newValue = resourceTextContent.getValue();
		if (getTextContent().equals(newValue)) {
			return false;
		}
		Element e = fElement.element("TextContent"); //$NON-NLS-1$
		boolean empty = Strings.isNullOrEmpty(newValue);
		if (e == null && !empty) {
			e = fElement.addElement("TextContent"); //$NON-NLS-1$
		} else if (e != null && empty) {
			fElement.remove(e);
			e = null;
		}
		if (e != null) {
			// xml:space="preserve" is set on every write so that parsers keep the text's
			// whitespace.
			e.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), //$NON-NLS-1$
					"preserve"); //$NON-NLS-1$
			e.setText(newValue);
		}
		return true;
	}

	@Nonnull
	public String getAmdSupportAttributeValue() {
		// The AMD values live on an optional AMD child element; when it is missing, both getters
		// return "".
		final Element amdElement = fElement.element("AMD"); //$NON-NLS-1$
		if (amdElement == null) {
			return ""; //$NON-NLS-1$
		} else {
			return amdElement.attributeValue("support", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Nonnull
	public AMDSupportType getAmdSupport() {
		return AMDSupportType.getAMDSupportType(getAmdSupportAttributeValue());
	}

	/**
	 * null means NONE. The AMD child is created only once the value is known to differ.
	 */
	boolean setAmdSupport(AMDSupportType newType) {
		checkModifiableStatus();
		if (newType == null) {
			newType = AMDSupportType.NONE;
		}
		if (getAmdSupport() == newType) {
			return false;
		}
		final Element amdElement = getOrCreateAMDElement();
		amdElement.addAttribute("support", newType.value); //$NON-NLS-1$
		return true;
	}

	@Nonnull
	public String getAmdExportedVars() {
		final Element amdElement = fElement.element("AMD"); //$NON-NLS-1$
		if (amdElement == null) {
			return ""; //$NON-NLS-1$
		} else {
			return amdElement.attributeValue("exportedVars", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A missing AMD element reads as "", so creation happens only for a non-empty new value.
	 * emptyToNull turns clearing into removal of the attribute.
	 */
	boolean setAmdExportedVars(String newVariables) {
		checkModifiableStatus();
		final String oldValue = getAmdExportedVars();
		final String newValue = Strings.nullToEmpty(newVariables);
		if (oldValue.equals(newValue)) {
			return false;
		}
		final Element amdElement = getOrCreateAMDElement();
		amdElement.addAttribute("exportedVars", Strings.emptyToNull(newValue)); //$NON-NLS-1$
		return true;
	}

	@Nonnull
	public String getRuntimeContent() {
		return fElement.valueOf("string(RuntimeContent)"); //$NON-NLS-1$
	}

	/**
	 * Same add/remove rules as setResourceTextContent, but on the raw string with null read as "".
	 */
	boolean setRuntimeContent(String runtimeContent) {
		checkModifiableStatus();
		if (getRuntimeContent().equals(Strings.nullToEmpty(runtimeContent))) {
			return false;
		}

		Element e = fElement.element("RuntimeContent"); //$NON-NLS-1$
		boolean empty = Strings.isNullOrEmpty(runtimeContent);
		if (e == null && !empty) {
			e = fElement.addElement("RuntimeContent"); //$NON-NLS-1$
		} else if (e != null && empty) {
			fElement.remove(e);
			e = null;
		}
		if (e != null) {
			e.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), //$NON-NLS-1$
					"preserve"); //$NON-NLS-1$
			e.setText(runtimeContent);
		}
		return true;
	}

	@Nonnull
	public String getRequiresAttributeValue() {
		final String newRequiresAttributeValue = fElement.attributeValue("requires", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (newRequiresAttributeValue.equals(requiresAttributeValue)) {
			return requiresAttributeValue;
		} else {
			requiresAttributeValue = newRequiresAttributeValue;
			requires = null;
			return requiresAttributeValue;
		}
	}

	@Nonnull
	public RequiredResources getRequiredResourcesSet() {
		// Called for its side effect of dropping a parsed set that no longer matches the
		// attribute; the set is then rebuilt lazily from the current text.
		getRequiresAttributeValue();
		if (requires == null) {
			requires = Preconditions.checkNotNull(RequiredResources.get(requiresAttributeValue));
		}
		return requires;
	}

	@Nonnull
	Collection<RequiredResource> getRequiredResources() {
		final RequiredResources requiredResources = getRequiredResourcesSet();
		return requiredResources.getRequiredResources();
	}

	boolean addRequiredResource(RequiredResource resToAdd) {
		// Called only so that requires is filled, because it is dereferenced on the next line.
		getRequiredResources();
		return requires.addRequiredResource(resToAdd, fElement, "requires"); //$NON-NLS-1$
	}

	boolean removeRequiredResource(RequiredResource resToRemove) {
		getRequiredResources();
		return requires.removeRequiredResource(resToRemove, fElement, "requires"); //$NON-NLS-1$
	}

	/**
	 * Appends a new Resource child to resourcesElement. From a master it copies non-empty
	 * attributes, except path, url and baseContentReused, and deep copies of its child elements,
	 * except TextContent and RuntimeContent. A file then gives the type and path; with no file but
	 * a master, the resource reuses the master's base content. Example: master name="a"
	 * path="x.css" with an AMD child, file null, gives a copy of AMD, baseContentReused="true" and
	 * the given name.
	 */
	static Element addElement(@Nonnull Element resourcesElement, @Nonnull String name,
			@Nullable IResource file, @Nullable ResourceModel masterResourceModel) {
		Preconditions.checkNotNull(resourcesElement);
		// Crea la struttura base per inserire una nuova risorsa
		final Element newElement = resourcesElement.addElement("Resource"); //$NON-NLS-1$
		final Element master = masterResourceModel != null ? masterResourceModel.fElement : null;
		if (master != null) {
			// Copia gli attributi del master, esclusi path, url e baseContentReused
			for (Iterator<?> i = master.attributeIterator(); i.hasNext();) {
				final Attribute attribute = (Attribute) i.next();
				final String v = attribute.getValue();
				if (Strings.isNullOrEmpty(v)) {
					continue;
				}
				final String attrQualifiedName = attribute.getQualifiedName();
				if ("path".equals(attrQualifiedName) || "url".equals(attrQualifiedName) //$NON-NLS-1$ //$NON-NLS-2$
						|| "baseContentReused".equals(attrQualifiedName)) { //$NON-NLS-1$
					continue;
				}
				newElement.addAttribute(attribute.getQName(), v);
			}
			// Copiamo anche gli elementi figli del master per la nuova
			// risorsa
			for (Iterator<?> childIterator = master.elementIterator(); childIterator.hasNext();) {
				final Element child = (Element) childIterator.next();
				final String childQualifiedName = child.getQualifiedName();
				if ("TextContent".equals(childQualifiedName) //$NON-NLS-1$
						|| "RuntimeContent".equals(childQualifiedName)) { //$NON-NLS-1$
					continue;
				}
				newElement.add(child.createCopy());
			}
		}
		if (file != null) {
			final ResourceModelType preferredType = ResourceModelType.getPreferred(file);
			// When no type is preferred for the file, any type copied from the master stays.
			if (preferredType != null) {
				newElement.addAttribute("type", preferredType.value); //$NON-NLS-1$
			}
			final String path = file.getProjectRelativePath().toString();
			newElement.addAttribute("path", path); //$NON-NLS-1$
		} else if (master != null) {
			newElement.addAttribute("baseContentReused", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Set last, so it overwrites a name copied from the master; the name is trimmed.
		newElement.addAttribute("name", name.trim()); //$NON-NLS-1$
		return newElement;
	}

	/**
	 * A null element is a no-op. The AMD, TextContent and RuntimeContent children returned by
	 * ResourcesModel.forceOnlyOne are normalized before the resource's own empty attributes are
	 * removed.
	 */
	static void normalize(Element element) {
		if (element == null) {
			return;
		}
		normalizeAMDElement(ResourcesModel.forceOnlyOne(element, "AMD")); //$NON-NLS-1$
		normalizeTextContentElement(ResourcesModel.forceOnlyOne(element, "TextContent")); //$NON-NLS-1$
		normalizeRuntimeContentElement(ResourcesModel.forceOnlyOne(element, "RuntimeContent")); //$NON-NLS-1$
		ResourcesModel.removeEmptyAttributes(element);
	}

	private static void normalizeAMDElement(Element element) {
		if (element == null) {
			return;
		}
		ResourcesModel.removeEmptyAttributes(element);
		// A support value that maps to NONE is removed. An AMD element with no attributes left is
		// then detached from its parent.
		if (AMDSupportType.NONE == AMDSupportType.getAMDSupportType(element.attributeValue("support"))) { //$NON-NLS-1$
			element.addAttribute("support", null); //$NON-NLS-1$
		}
		// deve rimanere solo se non è vuoto
		if (!element.attributeIterator().hasNext()) {
			element.getParent().remove(element);
		}
	}

	private static void normalizeTextContentElement(Element element) {
		if (element == null) {
			return;
		}
		// Emptiness is judged on the parsed ResourceTextContent value, not on the raw text.
		final ResourceTextContent rtc = ResourceTextContent.get(element.valueOf("string(.)")); //$NON-NLS-1$
		if (Strings.isNullOrEmpty(rtc.getValue())) {
			element.getParent().remove(element);
		}
	}

	private static void normalizeRuntimeContentElement(Element element) {
		if (element == null) {
			return;
		}
		// RuntimeContent is judged on its raw text.
		if (Strings.isNullOrEmpty(element.valueOf("string(.)"))) { //$NON-NLS-1$
			element.getParent().remove(element);
		}
	}

	/**
	 * Only Resource children of the first //Resources node are rewritten. The trailing slash
	 * prevents partial matches: with old "A" and new "B", "A/css/x.css" becomes "B/css/x.css" but
	 * "AB/x.css" is untouched. A null name becomes "null" through String.valueOf.
	 */
	public static void replaceProjectNameIntoResourcesPath(Document layoutDoc, String oldProjectName, String newProjectName) {
		String strToReplace = new StringBuilder(String.valueOf(oldProjectName)).append('/').toString();
		Node resNode = layoutDoc.selectSingleNode("//Resources"); //$NON-NLS-1$
		if (resNode == null)
			return;
		
		for (Object node : resNode.selectNodes("Resource")) { //$NON-NLS-1$
			if (node instanceof Element) {
				Element elem = (Element) node;
				String path = elem.attributeValue("path", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (path.startsWith(strToReplace)) {
					path = new StringBuilder(String.valueOf(newProjectName)).append('/').append(path.substring(strToReplace.length())).toString();
					elem.addAttribute("path", path); //$NON-NLS-1$
				}
			}
		}
		
	}
}
