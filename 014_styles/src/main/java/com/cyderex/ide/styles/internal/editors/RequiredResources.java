/*
 * Parses a space-separated attribute value into RequiredResource entries keyed by resource name,
 * keeping the first entry for each name and skipping tokens that RequiredResource.get rejects.
 * After every change the canonical attribute string is rebuilt by sorting the entries' values and
 * joining them with single spaces. Equality and hashing use only that string, so inputs listing
 * the same entries in a different order compare equal. Add and remove change the map, rebuild the
 * string, then write it into a dom4j element attribute; validate reports names whose tokens are
 * missing from the current value.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Element;

/**
 * Utility class to avoid to deal with the plain String representation of required resource names.
 */
public final class RequiredResources {

  /**
   * At most one entry per name; HashMap iteration order is arbitrary, which is why the canonical
   * string is sorted.
   */
  private final Map<String, RequiredResource> content = Maps.newHashMap();
  /**
   * Starts as "" so equals and hashCode work even with no entries; every change to content must be
   * followed by updateCurrentAttributeValue.
   */
  private String currentAttributeValue = "";

  static RequiredResources get(String attributeValue) {
    return new RequiredResources(attributeValue);
  }

  private RequiredResources(String attributeValue) {

    attributeValue = Strings.nullToEmpty(attributeValue);

    // Example: "b a:1.0 a:2.0" keeps b and a:1.0, drops a:2.0 as a second entry for a, and yields
    // the value "a:1.0 b".
    for (String value : extracValues(attributeValue)) {
      RequiredResource requiredResource = RequiredResource.get(value);
      if (requiredResource == null) {
        // invalid resource name ignored
        continue;
      }
      // The first occurrence of a name wins; later ones are silently dropped.
      if (content.containsKey(requiredResource.name)) {
        // trying to add the same required resource multiple times
        continue;
      }
      content.put(requiredResource.name, requiredResource);
    }

    updateCurrentAttributeValue();
  }
  
  /**
   * Only the space character separates tokens; omitEmptyStrings drops the empty pieces produced by
   * runs of spaces, so "a  b" gives two tokens.
   */
  private final static Iterable<String> extracValues(String attributeValue) {
    //all spaces acts as token separator
    return Splitter.on(' ').omitEmptyStrings().split(Strings.nullToEmpty(attributeValue));
  }

  private void updateCurrentAttributeValue() {
    List<String> values = Lists.newArrayList();
    for (RequiredResource requiredResource : content.values()) {
      values.add(requiredResource.value);
    }
    // Lexical sort of the full values makes the string independent of map order, e.g. "b" and
    // "a:1.0" join as "a:1.0 b".
    Collections.sort(values);
    currentAttributeValue = Joiner.on(' ').join(values);
  }

  @Override
  public int hashCode() {
    return currentAttributeValue.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RequiredResources)) {
      return false;
    }
    RequiredResources other = (RequiredResources) obj;
    return currentAttributeValue.equals(other.currentAttributeValue);
  }

  String getCurrentAttributeValue() {
    return Strings.nullToEmpty(currentAttributeValue);
  }
  
  
  /**
   * Gets the collection with the resources names currently owned by this {@link RequiredResources}.<br/>
   * The returned collection is a "view" of the corresponding internal one and may reflect 
   * the contents changes. For further informations about the behavior of the unmodifiable view see 
   * {@link Collections#unmodifiableCollection(Collection)}.
   */
  public Collection<RequiredResource> getRequiredResources() {
    return Collections.unmodifiableCollection(content.values());
  }
  
  boolean addRequiredResource(RequiredResource resToAdd, @Nonnull Element resourcesElement, @Nonnull String attributeName) {
    if (resToAdd == null) {
      return false;
    }
    // An entry with the same name but a different version is replaced by put, e.g. a:1.0 becomes
    // a:2.0; an identical value returns false and leaves the element alone.
    RequiredResource oldRequiredResource = content.get(resToAdd.name);
    if (resToAdd.equals(oldRequiredResource)) {
      return false;
    }
    content.put(resToAdd.name, resToAdd);
    updateCurrentAttributeValue();
    return updateElement(resourcesElement, attributeName);
  }

  boolean removeRequiredResource(RequiredResource resToRemove, @Nonnull Element resourcesElement, @Nonnull String attributeName) {
    if (resToRemove == null) {
      return false;
    }
    // Removal matches by name only, so the versions in resToRemove are ignored.
    if (!content.containsKey(resToRemove.name)) {
      return false;
    }
    content.remove(resToRemove.name);
    updateCurrentAttributeValue();
    return updateElement(resourcesElement, attributeName);
  }

  /**
   * Returns true only when the attribute was rewritten; a missing attribute reads as "", and an
   * unchanged value logs a warning and returns false.
   */
  private boolean updateElement(@Nonnull Element resourcesElement, @Nonnull String attributeName) {
    String oldValue = resourcesElement.attributeValue(attributeName, "");
    String newValue = getCurrentAttributeValue();
    if (oldValue.equals(newValue)) {
      Logs.logWarning("Unexpected state");
      return false;
    }
    if (newValue == null) {
      resourcesElement.addAttribute(attributeName, null);
    }
    else {
      resourcesElement.addAttribute(attributeName, newValue);
    }
    return true;
  }
  
  
  /**
   * Tokens are compared whole, versions included: requiring "a:1.0" while the current value holds
   * "a:2.0" reports "a". The name is added once per missing token, so two missing tokens for one
   * name add it twice.
   */
  public void validate(String requiresAttributeValue, @Nonnull Collection<String> missingNames) {
    Set<String> set1 = Sets.newHashSet(extracValues(requiresAttributeValue));
    if (set1.isEmpty()) {
      return;
    }
    Set<String> set2 = Sets.newHashSet(extracValues(getCurrentAttributeValue()));
    for (String token : set1) {
      if (!set2.contains(token)) {
        RequiredResource requiredResource = RequiredResource.get(token);
        if (requiredResource != null) {
          missingNames.add(requiredResource.name);
        }
      }
    }
  }
  
}
