/*
 * Static implementations of model methods for validation rules, containers, sub-elements and
 * references, each taking the model object as self. A rule's storage string decides where it
 * lives: a "workspace:" prefix gives a workspace folder and a "bundle:" prefix gives a bundle
 * entry, and getName falls back from one to the other. Child lookups run the model's select query
 * and filter the results by Java type. The normalizing getters tidy prefixes and labels, using
 * defaults from the rule or element name. getProject finds a rule's owner by scanning every
 * project known to ComponentsCore.
 */
package com.cyderex.ide.components.internal.core;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.mf.core.annotations.CustomMethod;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Custom method implementations for the validation model.
 */
public final class Components {

  /**
   * The class holds only static methods, so the private constructor prevents instances.
   */
  private Components() {
  }

  /**
   * <code>IValidationRule.getWorkspaceFolder()</code>
   */
  public static IFolder getWorkspaceFolder(IValidationRule self) {
    String container = self.getStringValue(IValidationRule.Storage.class);
    // For "workspace:/Proj/rules" the rest, "/Proj/rules", becomes a folder path under the
    // workspace root; any other storage kind gives null.
    if (container.startsWith("workspace:")) {
      return Workspaces.getRoot().getFolder(new Path(container.substring("workspace:"
          .length())));
    }
    return null;
  }

  /**
   * <code>IValidationRule.getBundleEntry()</code>
   */
  public static BundleEntry getBundleEntry(IValidationRule self) {
    String container = self.getStringValue(IValidationRule.Storage.class);
    // For "bundle:my.bundle/rules/r1" the text up to the first slash, "my.bundle", names the
    // bundle and "rules/r1" is the entry path inside it.
    if (container.startsWith("bundle:")) {
      String fullPath = container.substring("bundle:".length());
      int sepIndex = fullPath.indexOf('/');
      String symbolicName = fullPath.substring(0, sepIndex);
      String path = fullPath.substring(sepIndex + 1);
      return new BundleEntry(Platform.getBundle(symbolicName), new Path(path));
    }
    return null;
  }
  
  /**
   * <code>IValidationRule.getName()</code>
   */
  public static String getName(IValidationRule self) {
    // The workspace folder takes precedence over the bundle entry; a rule stored in neither way
    // gets an empty name rather than null.
    IFolder folder = self.getWorkspaceFolder();
    if (folder != null) {
      return folder.getName();
    }
    BundleEntry entry = self.getBundleEntry();
    if (entry != null) {
      return entry.getPath().lastSegment();
    }
    return "";
  }

  /**
   * <code>IValidationContainer.getSubElement()</code>
   */
  public static ISubElement getSubElement(IValidationContainer self, String name) {
    // Returns the first child sub-element with the given name, or null when none matches.
    for (ISubElement subElem : getChildrenTyped(self, ISubElement.class)) {
      if (subElem.getElementName().equals(name)) {
        return subElem;
      }
    }
    return null;
  }
  
  /**
   * <code>ISubElement.getSubElementReference()</code>
   */
  public static ISubElementReference getSubElementReference(ISubElement self, String name) {
    // Same first-match-or-null lookup, over the references among the results of select("*").
    for (ISubElementReference ref : Iterables.filter(self.select("*"), ISubElementReference.class)) {
      if (ref.getElementName().equals(name)) {
        return ref;
      }
    }
    return null;
  }
  
  /**
   * <code>ISubElement.getSubElementReferenceList()</code>
   */
  public static List<ISubElementReference> getSubElementReferenceList(ISubElement self) {
    return getChildrenTyped(self, ISubElementReference.class);
  }

  /**
   * <code>ISubElementReference.getReferencedSubElement()</code>
   */
  public static ISubElement getReferencedSubElement(ISubElementReference self) {
    for (ISubElement subElem : Iterables.filter(self.getValidationRule().select(".//*"), ISubElement.class)) {
      if (subElem.getElementName().equals(self.getElementName())) {
        return subElem;
      }
    }
    return null;
  }
  
  /**
   * <code>IValidationContainer.getPropertyList()</code>
   */
  public static List<IValidationProperty> getPropertyList(IValidationContainer self) {
    return getChildrenTyped(self, IValidationProperty.class);
  }

  /**
   * <code>IValidationContainer.getSubElementList()</code>
   */
  public static List<ISubElement> getSubElementList(IValidationContainer self) {
    return getChildrenTyped(self, ISubElement.class);
  }

  /**
   * <code>IValidationContainer.getConditionalExpressionList()</code>
   */
  public static List<IConditionalExpression> getConditionalExpressionList(IValidationContainer self) {
    return getChildrenTyped(self, IConditionalExpression.class);
  }

  private static <T> List<T> getChildrenTyped(IValidationElement self, Class<T> type) {
    // Copies the filtered results into a new ArrayList, so callers can change the returned list
    // freely.
    return Lists.newArrayList(Iterables.filter(self.select("*"), type));
  }

  /**
   * <code>IValidationContainer.getNormalizedIdPrefix();</code>
   */
  public static String getNormalizedIdPrefix(IValidationContainer self) {
    String prefix = self.getIdPrefix();

    // An id prefix that is empty after this step defaults to "vr" for a rule and to "svr" for any
    // other container.
    prefix = Strings2.deleteWhitespace(prefix);
    if (prefix.equals("")) {
      if (self instanceof IValidationRule) {
        return "vr";
      }
      else {
        return "svr";
      }
    }
    return prefix;
  }
  
  /**
   * <code>IValidationContainer.getNormalizedNamePrefix();</code>
   */
  public static String getNormalizedNamePrefix(IValidationContainer self) {
    String prefix = self.getNamePrefix();

    // Splits on whitespace runs and rejoins with single spaces, so "  Order   Form " becomes
    // "Order Form".
    prefix = Joiner.on(' ').join(Splitter.on(CharMatcher.WHITESPACE).omitEmptyStrings().split(prefix));
    
    // An empty result falls back to the rule's name or the sub-element's name; any other container
    // returns the empty string.
    if (prefix.equals("")) {
      if (self instanceof IValidationRule) {
        return ((IValidationRule)self).getName();
      }
      else if (self instanceof ISubElement) {
        return ((ISubElement)self).getElementName();
      }
    }
    return prefix;
  }

  /**
   * <code>IValidationContainer.getNormalizedLabel();</code>
   */
  public static String getNormalizedLabel(IValidationContainer self) {
    String prefix = self.getLabel();

    // Applies the same whitespace collapse and name fallback as the name prefix, here to the
    // label.
    prefix = Joiner.on(' ').join(Splitter.on(CharMatcher.WHITESPACE).omitEmptyStrings().split(prefix));
    
    if (prefix.equals("")) {
      if (self instanceof IValidationRule) {
        return ((IValidationRule)self).getName();
      }
      else if (self instanceof ISubElement) {
        return ((ISubElement)self).getElementName();
      }
    }
    return prefix;
  }
  
  /**
   * <code>IValidationContainer.getPropertyList(Class)</code>
   */
  @CustomMethod(Components.class)
  public static <T extends IValidationProperty> List<T> getPropertyList(IValidationContainer self, Class<T> type) {
    // Typed overload: it keeps only the children that are instances of type.
    return getChildrenTyped(self, type);
  }
  
  /**
   * <code>IValidationRule.getProject()</code>
   */
  public static IComponentsProject getProject(IValidationRule self) {
    // Compares by identity across every project's rules, so the cost grows with the total rule
    // count and a rule held by no project yields null.
    for (IComponentsProject project : ComponentsCore.getDefault().getAllProjects()) {
      for (IValidationRule r : project.getValidationRules()) {
        if (r == self) {
          return project;
        }
      }
    }
    return null;
  }
}
