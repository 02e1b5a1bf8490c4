/*
 * After a web model has been updated, clears reference attributes whose ids no longer point at an
 * element of the expected kind. It also prunes the url fragment list down to ids that resolve to
 * context parameters. Every change goes through Operations.changeAttributeValue into one
 * RedoUndoOperations, which is returned so the caller can undo or redo the batch. A separate
 * static check, supportSystemModel, decides whether an element is inside a Selector plugin
 * component of a non-generic action definition in a WEB_OLD project.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.ILoginDefinition;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class WebModelPostUpdateStrategy
    extends
    AbstractWebMLPostUpdateStrategy<IWebModel> {

  @Override
  protected RedoUndoOperations postUpdateChanges(IWebModel element,
      IMFRootElement elementRoot) {
    // Collects every attribute change made below; it is returned even when it holds no changes.
    RedoUndoOperations rou = new RedoUndoOperations();

    // A null or empty attribute means there is no reference, so it is left alone.
    String value =
        element.valueOf("@defaultLocale");
    // A dangling id or an id of the wrong kind fails the instanceof test. For example,
    // defaultLocale="sv1" naming a site view is cleared to null, and so is an id that finds no
    // element.
    if (!Strings.isNullOrEmpty(value)
        && !(element.getElementById(value) instanceof ILocale)) {
      Operations.changeAttributeValue(element,
          "defaultLocale", null, rou, elementRoot);
    }

    value = element.valueOf("@homeSiteView");
    if (!Strings.isNullOrEmpty(value)
        && !(element.getElementById(value) instanceof ISiteView)) {
      Operations.changeAttributeValue(element,
          "homeSiteView", null, rou, elementRoot);
    }

    value = element.valueOf("@homeWebView");
    if (!Strings.isNullOrEmpty(value)
        && !(element.getElementById(value) instanceof IWebView)) {
      Operations.changeAttributeValue(element,
          "homeWebView", null, rou, elementRoot);
    }

    value = element.valueOf("@loginDefinition");
    if (!Strings.isNullOrEmpty(value)
        && !(element.getElementById(value) instanceof ILoginDefinition)) {
      Operations.changeAttributeValue(element,
          "loginDefinition", null, rou, elementRoot);
    }

    // The boolean result is ignored here; any change it makes is already recorded in rou.
    removeInvalidContextParameterReferences(element, elementRoot, rou);

    return rou;
  }

  /**
   * Returns true only when the urlFragment attribute was rewritten.
   */
  private static boolean removeInvalidContextParameterReferences(IWebModel element,
      IMFRootElement elementRoot, RedoUndoOperations rou) {
    String value = element.valueOf("@urlFragment");
    if (Strings.isNullOrEmpty(value)) {
      return false;
    }
    List<String> fragments = Lists.newArrayList();
    boolean changed = false;
    // For example, "p1 targetURLName x9", where only p1 is a context parameter, keeps [p1] and
    // sets changed because of x9.
    for (String idRef : Splitter.on(' ').split(value)) {
      /* 
       * Leave out the legacy "targetURLName" reference; on its own it does
       * not mark a change.
       */
      if ("targetURLName".equals(idRef)) {
        continue;
      }
      if (elementRoot.getElementById(idRef) instanceof IContextParameter) {
        fragments.add(idRef);
      } else {
        changed = true;
      }
    }
    // When nothing was dropped, the attribute is left as it was, so a "targetURLName" entry stays
    // in place.
    if (!changed) {
      return false;
    }
    // The rewritten value holds only the kept ids, so "targetURLName" is dropped whenever any
    // other id was removed. In the example above the result is "p1".
    value = Joiner.on(' ').join(fragments);
    return Operations.changeAttributeValue(element,
        "urlFragment", value, rou, elementRoot);
  }

  /**
   * Returns true only if every check passes, in this order: the nearest module definition is an
   * action definition of a non-GENERIC type, a plugin component encloses the element, the root has
   * a workspace file in a WEB_OLD project, and the top plugin type is named "Selector".
   */
  public static boolean supportSystemModel(IWebMLElement element) {
    /* Check type of enclosing action definitions */
    IGenericModuleDefinition<?> ad = WebModelHelper.getAncestorOrSelfGenericModuleDefinition(element);
    if (!(ad instanceof IActionDefinition))
      return false;
    IActionDefinition.ActionDefinitionType actionType = ((IActionDefinition) ad).getActionDefinitionType();
    if (actionType == null)
      return false;
    if (actionType == IActionDefinition.ActionDefinitionType.GENERIC)
      return false;

    /* Check that plugin component is of type 'Selector' */
    IPluginComponent<?> pc = WebModelHelper.getAncestorOrSelfPluginComponent(element);
    if (pc == null)
      return false;
    // Without a backing file there is no project to classify, so the check fails.
    IFile f = MFPlugin.getDefault().getFile(element.getRootElement());
    if (f == null)
      return false;
    IProject project = f.getProject();
    ComponentsProjectType projectType = ComponentsProjectType.getSupportedType(project);
    if (projectType != ComponentsProjectType.WEB_OLD)
      return false;
    ITopPluginType<?, ?, ?> pt = UnitHelper.getTopPluginType(pc, projectType);
    if (pt == null)
      return false;
    // The name comparison is exact and case-sensitive.
    if ("Selector".equals(pt.getName()))
      return true;

    return false;
  }
}
