/*
 * Keeps an index of the resources declared under a layout's Resources element, plus those declared
 * in the layouts of inherited style projects, working on DOM elements rather than raw XML.
 * updateChildren rebuilds the local and inherited maps. Only when an entry was added or dropped
 * does it recompute the included map, where a local entry hides an inherited one of the same name.
 * The alwaysRequired attribute is cached by its text, and its parsed RequiredResources is rebuilt
 * only after that text changes. Static helpers normalize a Resources DOM by keeping the first
 * Resources element, dropping empty attributes and removing Resource children left with no
 * attributes or child elements.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IResource;

/**
 * Helping model used to provide simple access to
 * resource (e.g. jar/images/..) part. This model is not notified
 * for raw XML changes, it just works on DOM elements and
 * keeps index of last state synchronized (manually and programmatically).
 * 
 * Handle inheritance and local resources present in the Layout.xml file.
 */
public final class ResourcesModel {
 	
	public ResourcesModel(Element layoutElement, @Nonnull IStyleProject styleProject) {
		this.fLayoutElement   = Preconditions.checkNotNull(layoutElement);
		this.fStyleProject = Preconditions.checkNotNull(styleProject);
	}
	
	private final Element fLayoutElement;
	private final IStyleProject fStyleProject;
	
	/**
	 * Parsed form of alwaysRequiredAttributeValue; null means it must be parsed again on next
	 * access.
	 */
	private RequiredResources alwaysRequiredResources;
	/**
	 * Merge of the local and inherited maps with locals winning on name clashes; only
	 * updateChildren rewrites it.
	 */
	private final Map<String, ResourceModel> includedResources = Maps.newHashMap();
	private final Map<String, ResourceModel> localResources = Maps.newHashMap();
	private final Map<String, ResourceModel> inheritedResources = Maps.newHashMap();
	/**
	 * Last seen alwaysRequired text, where a missing attribute or a missing Resources element is
	 * stored as empty.
	 */
	private String alwaysRequiredAttributeValue;
	
	/*******************************************************************************/
	
	/**
	 * Return the Resources element, or null if missing.
	 */
	private Element getResourcesElement() {
		return fLayoutElement.element("Resources"); //$NON-NLS-1$
	}
	
	/**
	 * Never return null (possible only when file has
	 * invalid structure).
	 */
	private Element getOrCreateResourcesElement() {
		// Adds a Resources child when it is missing, so write paths always have an element to
		// edit.
		Element e = fLayoutElement.element("Resources"); //$NON-NLS-1$
		if(e == null) {
			e = fLayoutElement.addElement("Resources"); //$NON-NLS-1$
		}
		return e;
	}
	
	/**
	 * Passing null means a conflicting duplicate makes checkElement's exception propagate instead
	 * of being collected.
	 */
	void refreshChildren() {
		updateChildren(null);
	}
	
	/**
	 * Update model and return list of duplicated elements (to delete).
	 */
	public Collection<Element> reload() {
		// Resource elements with a blank name, and those rejected by checkElement, are gathered
		// here for the caller to remove.
		Collection<Element> duplicatedElements = Sets.newHashSet();
		updateChildren(duplicatedElements);
		return duplicatedElements;
	}
	
	/**
	 * Used to store attribute value to speed up performances
	 * (check before retrieving "required" resources for it).
	 */
	public String getAlwaysRequiredAttributeValue() {
		// check input(s), possibly null
		Element resourcesElement = getResourcesElement();
		
		// get and clean value for compare 
		String newAlwaysRequiredAttributeValue = Strings.nullToEmpty(resourcesElement != null ? 
				resourcesElement.attributeValue("alwaysRequired") : //$NON-NLS-1$
				null);
		
		// check if exists a previous value (then, no need to update links)
		if(newAlwaysRequiredAttributeValue.equals(alwaysRequiredAttributeValue)) {
			return alwaysRequiredAttributeValue;
		}

		// force to update internal model
		alwaysRequiredAttributeValue = newAlwaysRequiredAttributeValue;
		// Any text change clears the parsed set. On the first call the field is still null, so
		// even an empty value clears it.
		alwaysRequiredResources = null;
		return alwaysRequiredAttributeValue;
	}
	
	@Nonnull
	public RequiredResources getAlwaysRequiredResourcesSet() {
		// force to update internal state	
		getAlwaysRequiredAttributeValue();

		if(alwaysRequiredResources == null) {
			// Parsing happens lazily here, and RequiredResources.get must not return null.
			alwaysRequiredResources = Preconditions.checkNotNull(RequiredResources.get(alwaysRequiredAttributeValue));
		}
		return alwaysRequiredResources;
	}
	
	Collection<RequiredResource> getAlwaysRequiredResources() {
		return getAlwaysRequiredResourcesSet().getRequiredResources();
	}
	
	/**
	 * The first call parses alwaysRequiredResources and brings it in line with the current
	 * attribute before the element is edited.
	 */
	boolean addAlwaysRequiredResource(RequiredResource resToAdd) {
		// enforce previous resources
		getAlwaysRequiredResources();			
		Element resourcesElement = getOrCreateResourcesElement();
		return alwaysRequiredResources.addRequiredResource(resToAdd, resourcesElement, "alwaysRequired"); //$NON-NLS-1$
	}
	
	boolean removeAlwaysRequiredResource(RequiredResource resToRemove) {
		// enforce previous resources
		getAlwaysRequiredResources();	
		Element resourcesElement = getOrCreateResourcesElement();
		return alwaysRequiredResources.removeRequiredResource(resToRemove, resourcesElement, "alwaysRequired"); //$NON-NLS-1$
	}
	
	/**
	 * The view is read-only but live: it reflects later updateChildren calls, because the same map
	 * is cleared and refilled.
	 */
	public Collection<ResourceModel> getIncludedResources() {
		return Collections.unmodifiableCollection(includedResources.values());
	}
	
	public Collection<ResourceModel> getLocalIncludedResources() {
		return Collections.unmodifiableCollection(localResources.values());
	}
	
	/**
	 * Looks in the merged map, so a local resource shadows an inherited one with the same name;
	 * returns null if the name is absent.
	 */
	public ResourceModel getIncludedResourceByName(String resourceName) {
		return includedResources.get(resourceName);
	}
	
	public ResourceModel getInheritedIncludedResourceByName(String resourceName) {
		return inheritedResources.get(resourceName);
	}
	
	@SuppressWarnings("unchecked")
	private void updateChildren(Collection<Element> duplicatedElements) {
		boolean changed = false;
		Collection<String> localNamesToRemove = Sets.newHashSet();

		// Local entries that report themselves orphaned are dropped first, which lets a Resource
		// element for the same name be indexed again below.
		for(ResourceModel res : localResources.values()) {
			if(res.isOrphan()) {
				localNamesToRemove.add(res.name);
			}
		}
		
		changed |= !localNamesToRemove.isEmpty();
		for(String name : localNamesToRemove) {
			localResources.remove(name);
		}
		
		Element resourcesElement = getResourcesElement();
		if(resourcesElement != null) {
			for(Iterator<?> iter = resourcesElement.elementIterator("Resource"); iter.hasNext(); ) { //$NON-NLS-1$
				Element child = (Element) iter.next();
				
				// Names are trimmed, so " a " and "a" are the same resource. A blank or missing
				// name marks the element for deletion when collecting, and it is simply skipped on
				// refresh.
				String name = child.attributeValue("name", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				if(Strings.isNullOrEmpty(name)) {
					if(duplicatedElements!=null) {
						duplicatedElements.add(child);
					}
					continue;
				}
				
				// A name already indexed is checked against this element, and a passing check
				// changes nothing. If the check throws, the element is collected as a duplicate,
				// or the exception propagates when no collection was passed.
				ResourceModel currentRes = localResources.get(name);
				if(currentRes!=null) {
					try {
						currentRes.checkElement(child);
					
					} catch(RuntimeException e) {
						if(duplicatedElements==null) {
							throw e;
						} else {
							duplicatedElements.add(child);
						}
					}

					continue;
				}
				
				// Only a newly seen local name counts as a change.
				ResourceModel newLocalRes = new ResourceModel(name, false);
				newLocalRes.setElement(child);
				localResources.put(name, newLocalRes);
				changed = true;
			}
		}

		Set<String> inheritedNames = Sets.newHashSet();

		// Each inherited project's layout is read from its own document. A failure in one project
		// is logged as a warning, and the remaining projects are still read.
		for(IStyleProject inheritedStyleProject : fStyleProject.getInheritedStyleProject()) {

			try {
				Element inheritedResourcesElement = LayoutXMLPersister.readDocument(inheritedStyleProject).document
						.getRootElement().element("Resources"); //$NON-NLS-1$
				if(inheritedResourcesElement==null) {
					continue;
				}
				
				for(Iterator<?> iter=inheritedResourcesElement.elementIterator("Resource"); iter.hasNext(); ) { //$NON-NLS-1$
					Element child = (Element) iter.next();

					String name = child.attributeValue("name", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
					if(Strings.isNullOrEmpty(name)) {
						// nothing
						continue;
					}

					// Existing inherited entries are reused and repointed to the freshly read
					// element, which alone is not a change. When two inherited projects declare
					// one name, the later project's element wins.
					ResourceModel inheritedRes = inheritedResources.get(name); 
					if(inheritedRes==null) {
						inheritedRes = new ResourceModel(name, true);
						inheritedResources.put(name, inheritedRes);
						changed = true;
					}

					inheritedRes.setElement(child);

					// keep exists
					inheritedNames.add(name);
				}

			} catch(Throwable e) {
				// Skip any exception and log
				Logs.logWarning(e, "Error processing style " + inheritedStyleProject, StylesPlugin.getDefault().getBundle()); //$NON-NLS-1$
			}
		}
		
		// Inherited names not seen in this pass are removed, and any such removal counts as a
		// change.
		Set<String> inheritedNamesToRemove = Sets.newHashSet();
		inheritedNamesToRemove.addAll(inheritedResources.keySet());
		inheritedNamesToRemove.removeAll(inheritedNames);
		
		changed |= !inheritedNamesToRemove.isEmpty();
		for(String name : inheritedNamesToRemove) {
			inheritedResources.remove(name);
		}
		
		// Force refresh
		if(changed) {
			// The merged map is rebuilt from locals first, then inherited names not already
			// present. For example, local {a} with inherited {a, b} yields a from the local map
			// and b from the inherited one.
			includedResources.clear();
			includedResources.putAll(localResources);
			for(Map.Entry<String, ResourceModel> entry : inheritedResources.entrySet()) {
				String name = entry.getKey();
				if(includedResources.containsKey(name)) {
					// local resource already exists, skip
					continue;
				}
				includedResources.put(name, entry.getValue());
			}
		}
	}
	
	/**
	 * Groups included resource names by path, skipping those with no path, so two resources
	 * pointing at one path share a collection. The result is unmodifiable and empty when nothing
	 * is included.
	 */
	Map<String, Collection<String>> getPath2ResourceNames() {
		Collection<ResourceModel> resourceModelsCollection = includedResources.values();
		if(resourceModelsCollection == null || resourceModelsCollection.isEmpty()) {
			return Collections.emptyMap();
		}
		
		ImmutableSetMultimap.Builder<String, String> builder = ImmutableSetMultimap.builder();
		
		String path;
		for(ResourceModel resourceModel : resourceModelsCollection) {
			path = resourceModel.getPath();
			if(Strings.isNullOrEmpty(path)) {
				continue;
			}
			
			builder.put(path, resourceModel.name);
		}
		return Collections.unmodifiableMap(Preconditions.checkNotNull(builder.build().asMap()));
	}
	
	/**
	 * Add file as resource or master resource (full path).
	 */
	void addLocalResource(@Nonnull String name, @Nullable IResource file, @Nullable ResourceModel masterResourceModel) {
		// Only writes the new Resource element; the local map picks it up on the next
		// updateChildren. Fails for an empty name or for a name already in the local map.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		// assert if is not unique
		Preconditions.checkState(!localResources.containsKey(name), "Local resource with name %s already exists", name);
		Element resourcesElement = getOrCreateResourcesElement();
		Element newElement = ResourceModel.addElement(resourcesElement, name, file, masterResourceModel);
		Preconditions.checkNotNull(newElement);
		Preconditions.checkState(resourcesElement==newElement.getParent());
	}
	
	/*******************************************************************************/
	
	/**
	 * Clean (normalize) DOM Resources.
	 */
	public static void normalize(@Nonnull Element rootElement) {
		Preconditions.checkNotNull(rootElement);
		
		// Extra Resources elements after the first are removed together with their content, and
		// without any Resources element there is nothing to normalize.
		Element resourcesElement = forceOnlyOne(rootElement, "Resources"); //$NON-NLS-1$
		
		if(resourcesElement==null) {
			return;
		}
		
		removeEmptyAttributes(resourcesElement);
		
		// Empty children are gathered first and removed afterwards, so the element iterator is not
		// disturbed while walking.
		Set<Element> childrenToRemove = Sets.newHashSet();
		Iterator<?> iter = resourcesElement.elementIterator("Resource"); //$NON-NLS-1$
		while(iter.hasNext()) {
			Element child = (Element) iter.next();
			ResourceModel.normalize(child);
			// A child counts as empty only after ResourceModel.normalize has run and only if it
			// has no attributes and no child elements left.
			if( !child.attributeIterator().hasNext() &&
				!child.elementIterator().hasNext()) {
				// empty
				childrenToRemove.add(child);
			}
		}

		for(Element child : childrenToRemove) {
			resourcesElement.remove(child);
		}
	}
	
	/**
	 * @return the first of duplicated
	 */
	static Element forceOnlyOne(Element parent, String tag) {
		// Returns null for a null parent or when no child has the tag.
		if(parent==null) {
			return null;
		}
		Preconditions.checkArgument(!Strings.isNullOrEmpty(tag));

		@SuppressWarnings("unchecked")
		List<Element> list = parent.elements(tag);
		if(list==null || list.isEmpty()) {
			return null;
		}

		Element element = null;
		// Removing through this list's iterator drops the later matching elements from the parent,
		// keeping only the first.
		for(Iterator<?> iter=list.iterator(); iter.hasNext(); ) {
			Element e = (Element) iter.next();
			if(element==null) {
				element = e;
			} else {
				// OK, only the first
				iter.remove();
			}
		}
		
		return Preconditions.checkNotNull(element);
		
	}
	
	/**
	 * Remove all attributes with empty value.
	 */
	static void removeEmptyAttributes(Element element) {
		if(element==null) {
			return;
		}
		
		// Attributes are collected first and removed afterwards so the attribute iterator is not
		// modified mid-walk. Null and empty values both count as empty.
		Set<Attribute> emptyAttributes = Sets.newHashSet();
		for(Iterator<?> iter=element.attributeIterator(); iter.hasNext(); ) {
			Attribute attribute = (Attribute) iter.next();
			if(Strings.isNullOrEmpty(attribute.getValue())) {
				emptyAttributes.add(attribute);
			}
		}
		
		for(Attribute attribute : emptyAttributes) {
			element.remove(attribute);
		}
	}
}
