/*
 * Reads the deploy-contributor extension point from the Eclipse extension registry and returns the
 * ids of the plugins that supply libraries for a given web project. getConfElements gathers the
 * contributions of one element type sorted by their "priority" attribute. getLibProviderPluginIds
 * keeps those whose enable condition holds for the project.
 */
package com.cyderex.ide.deploy.core;

import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public final class DeployContributorHelper {

  private static final String GENERATION_EXTENSION_POINT = "com.cyderex.ide.deploy.core.deployContributor";

  private static final String LIB_PROVIDER = "LibProvider";

  /**
   * Compares priorities as strings, ignoring case, with a missing or empty value treated as "0".
   * The order is textual, not numeric: "10" sorts before "9".
   */
  private static final Comparator<IConfigurationElement> EXTENSION_COMPARATOR = new Comparator<IConfigurationElement>() {
    @Override
    public int compare(IConfigurationElement o1, IConfigurationElement o2) {
      String p1 = StringUtils.defaultIfEmpty(o1.getAttribute("priority"), "0");
      String p2 = StringUtils.defaultIfEmpty(o2.getAttribute("priority"), "0");
      return p1.compareToIgnoreCase(p2);
    }
  };

  private DeployContributorHelper() {
  }

  /**
   * A LibProvider counts when it has no enableCondition, or when that expression evaluated against
   * the web project yields the text "true". The result holds the contributing plugins' namespace
   * identifiers, with duplicates collapsed.
   */
  public static Set<String> getLibProviderPluginIds(IWebProject webProject) throws Exception {
    Set<String> identifiers = new HashSet<String>();
    for (IConfigurationElement element : getConfElements(LIB_PROVIDER)) {
      String enableCondition = element.getAttribute("enableCondition");
      if (StringUtils.isBlank(enableCondition) || webProject.valueOf(enableCondition).equals("true")) {
        identifiers.add(element.getNamespaceIdentifier());
      }
    }
    return identifiers;
  }

  /**
   * Returns an empty list when the extension point is absent or has no contributions. Otherwise it
   * keeps only the elements whose name equals the given type, in priority order.
   */
  private static List<IConfigurationElement> getConfElements(String type) {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint extensionPoint = registry.getExtensionPoint(GENERATION_EXTENSION_POINT);
    List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
    if (extensionPoint == null) {
      return elements;
    }
    IConfigurationElement[] confElements = extensionPoint.getConfigurationElements();
    if (ArrayUtils.isEmpty(confElements)) {
      return elements;
    }
    for (IConfigurationElement elem : confElements) {
      if (type.equals(elem.getName())) {
        elements.add(elem);
      }
    }
    Collections.sort(elements, EXTENSION_COMPARATOR);
    return elements;
  }

}
