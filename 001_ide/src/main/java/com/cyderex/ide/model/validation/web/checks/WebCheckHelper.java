/*
 * Provides predicates and lookups for web-model validation checks over dom4j elements, backed by
 * an OldWebExplorer that resolves ids and answers domain-model and web-model queries. Most methods
 * read attributes straight from the element they are given. isIneffectiveDistinctFlag compares a
 * component's display, sort and output attributes with the key attributes of its bound class. It
 * gets the output attributes from getOutputAttributes, which walks exiting flow bindings and
 * view-component variables and then filters the keys it collects against the model. The only state
 * is the explorer passed at construction.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.ide.model.validation.checks.IfmlCheckHelper;
import com.cyderex.model.elements.IFComponentElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.query.ParameterBindingInfo;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.cyderex.model.webold.elements.JobElements;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class WebCheckHelper extends IfmlCheckHelper {
  /**
   * Explorer used for id lookups and domain-model and web-model queries; the constructor rejects
   * null through checkNotNull.
   */
  private final OldWebExplorer xp;

  public WebCheckHelper(OldWebExplorer xp) {
    super(xp);
    this.xp = Preconditions.checkNotNull(xp);
  }

  /**
   * Returns true only when customURLName is non-empty and UTF-8 URL encoding changes it. For
   * example, "my page" encodes to "my+page" and is invalid, while "my-page" is unchanged and
   * valid. A missing or empty attribute counts as valid.
   */
  boolean isInvalidCustomURLName(Element elem) {
    String customURLName = elem.attributeValue("customURLName");
    if (!Strings.isNullOrEmpty(customURLName)) {
      try {
        if (!customURLName.equals(URLEncoder.encode(customURLName, "UTF-8"))) {
          return true;
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Applies Java identifier rules: the first char must pass isJavaIdentifierStart and each later
   * char isJavaIdentifierPart. For example, "_a1" passes, "1a" fails at the first char and "a-b"
   * fails at the dash. Null or empty is invalid, and reserved words such as "class" are not
   * rejected.
   */
  boolean isValidName(String varName) {
    if (Strings.isNullOrEmpty(varName)) {
      return false;
    }
    if (!Character.isJavaIdentifierStart(varName.charAt(0))) {
      return false;
    } else {
      for (int i = 1; i < varName.length(); i++) {
        char c = varName.charAt(i);
        if (!Character.isJavaIdentifierPart(c)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Produces one value per element in iteration order, substituting "" for an absent attribute, so
   * the result has the same size as the input.
   */
  List<String> getElementsSpecificAttribute(Collection<Element> elements, String attribute) {
    List<String> attributes = Lists.newArrayList();
    for (Element element : elements) {
      attributes.add(element.attributeValue(attribute, ""));
    }
    return attributes;
  }

  /**
   * Same body as the Collection overload; the compiler picks it for List arguments because List is
   * the more specific type.
   */
  List<String> getElementsSpecificAttribute(List<Element> elements, String attribute) {
    List<String> attributes = Lists.newArrayList();
    for (Element element : elements) {
      attributes.add(element.attributeValue(attribute, ""));
    }
    return attributes;
  }

  /**
   * Returns the single input port definition only if: there is exactly one, it has no
   * NavigationFlow or SuccessFlow child, def has exactly one Page child, and the port's parent
   * holds at most two child elements. Any other shape yields null. The name parameter is not read.
   */
  Element checkModuleWithSingleElement(Element def, String name, List<Element> inputPortDefinitions) {
    if(inputPortDefinitions.size()!=1) 
      return null;
    Element inputPortDefinition=inputPortDefinitions.iterator().next();
    if(inputPortDefinition==null)
      return null;
    List<Element> temp = Elements.selectElements(inputPortDefinition, "NavigationFlow|SuccessFlow");
    if(temp==null||!temp.isEmpty())
      return null;
    List<Element> pages = Elements.selectElements(def, "Page");
    if(pages==null||pages.size()!=1)
      return null;
    
    // The wildcard counts every child of the parent, the port itself included, so at most one
    // sibling is allowed.
    List<Element> allComponents = Elements.selectElements(inputPortDefinition.getParent(), "*");
    if(allComponents==null||allComponents.size()>2)
      return null;
    
    return inputPortDefinition;
  }
  
  /**
   * Returns true only when the job has at least one Trigger and every trigger's schedulePolicy is
   * one of the four session or login events. For example, triggers onUserLogin and onSessionCreate
   * give true, and adding one trigger without schedulePolicy makes it false.
   */
  @MixinMethod(documented = true)
  public boolean isSessionEnabledJob(Element job) {
    JobElements.checkArgument(job);
    ImmutableList<String> sessionAwarePolicies = ImmutableList.of(
        "onUserLogin", "onUserLogout", "onSessionCreate", "onSessionDestroy");
    List<Element> triggers = Elements.selectElements(job, "Trigger");
    if(triggers.isEmpty()) {
      return false;
    }
    for (Iterator it = triggers.iterator(); it.hasNext();) {
      Element trigger = (Element) it.next();
      String schedulePolicy = trigger.attributeValue("schedulePolicy");
      if(Strings.isNullOrEmpty(schedulePolicy)) {
        return false;
      } else if(!sessionAwarePolicies.contains(schedulePolicy)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Decides whether distinct=true adds nothing because the selected attributes already cover every
   * key attribute of the bound class. For example, keys [k1] with displayAttributes "k1 name" give
   * true, while keys [k1, k2] with only k1 selected give false. The result is false when distinct
   * is not "true" or the class has no key attributes.
   */
  @SuppressWarnings("unchecked")
  @MixinMethod
  public boolean isIneffectiveDistinctFlag(Element component) {
       Element dclass = xp.getById(component.attributeValue("dataBinding"));

    List<Element> keyAttributes = xp.domainModel().getKeyAttributes(dclass); 
    List<String> keyAttributesIds = Lists.newArrayList();
    for (Iterator keyAttrsIter = keyAttributes.iterator(); keyAttrsIter
        .hasNext();) {
      Element keyAttr = (Element) keyAttrsIter.next();
      keyAttributesIds.add(keyAttr.attributeValue("id"));
    }
    if ("true".equals(component.attributeValue("distinct"))
        && !keyAttributes.isEmpty()) {
      List<String> selectedAttributes = Lists.newArrayList();
      // displayAttributes is a space-separated id list; omitEmptyStrings keeps repeated spaces
      // from adding empty entries.
      for (String displayAttr : Splitter.on(' ').omitEmptyStrings()
          .split(component.attributeValue("displayAttributes", ""))) {
        selectedAttributes.add(displayAttr);
      }
      for (Element sortAttribute : Elements.selectElements(component,
          "SortAttribute")) {
        selectedAttributes.add(sortAttribute.attributeValue("attribute"));
      }
      // Only output parameters written as data[].<key> count, because getOutputAttributes strips
      // that prefix and drops everything else.
      Set<String> outputAttrs = getOutputAttributes(component, "data[].", null);
      // handle source param
      for (String outputAtt : outputAttrs) {
        selectedAttributes.add(outputAtt);
      }
      
      for (String selectedAttr : selectedAttributes) {
        // remove(Object) drops one occurrence of the id; selected ids that are not keys leave the
        // list unchanged.
        keyAttributesIds.remove(selectedAttr);
      }
      return keyAttributesIds.isEmpty();
    }
    return false;
  }
  
  /**
   * Collects the source param of each binding on the component's exiting flows and, for view
   * components, the parameter attribute of component-based variables. It keeps only names that
   * start with prefix and end with suffix, storing the text between them. For example, prefix
   * "data[]." turns "data[].att1" into "att1". A null prefix or suffix matches everything.
   */
  private Set<String> getOutputAttributes(Element ifComp, @Nullable String prefix,
      @Nullable String suffix) {
    IFComponentElements.checkArgument(ifComp);
    prefix = Strings.nullToEmpty(prefix);
    suffix = Strings.nullToEmpty(suffix);
    Set<String> result = Sets.newHashSet();
    for (Element flow :  xp.asWeb().webModel().getExitingFlows(ifComp)) {
      for (ParameterBindingInfo bindingInfo : xp.asWeb().webModel().getParameterBindingInfos(flow)) {
        String source = bindingInfo.getSourceParam();
        if (source == null || !source.startsWith(prefix) || !source.endsWith(suffix)) {
          continue;
        }
        result.add(source.substring(prefix.length(), source.length() - suffix.length()));
      }
    }
    if (ViewComponentElements.is(ifComp)) {
      for (Element var : xp.asWeb().expressions().getComponentBasedVariables(ifComp)) {
        String parameter = var.attributeValue("parameter");
        if (parameter == null || !parameter.startsWith(prefix) || !parameter.endsWith(suffix)) {
          continue;
        }
        result.add(parameter.substring(prefix.length(), parameter.length() - suffix.length()));
      }
    }
    // Keep only keys that resolve to an existing attribute (optionally role-qualified)
    for (Iterator<String> iter = result.iterator(); iter.hasNext();) {
      String id = iter.next();
      // Any key containing a dot is removed.
      if (id.indexOf(".") != -1) {
        iter.remove();
      } else if (id.indexOf("_") != -1 && !id.startsWith("_") && !id.endsWith("_")) {
        String[] parts = StringUtils.split(id, "_");
        Element role = null;
        try {
          role = xp.domainModel().getRoleByExpression(parts[0]);
        } catch (IllegalIdException e) {
          // unknown role: the key is dropped below
        }
        Element attr = xp.getByIdOptional(parts[1]).orNull();
        if (role == null || attr == null) {
          iter.remove();
        }
      } else {
        // Plain keys must be existing ids in the model.
        if (!xp.getByIdOptional(id).isPresent()) {
          iter.remove();
        }
      }
    }
    return result;
  }

  /**
   * Returns true when derivationQuery starts with "simpleCalculated::", such as
   * "simpleCalculated::a+b". A value without "::" yields an empty prefix and false.
   */
  public boolean isSimpleCalculated(Element attribute) {
    String dq = attribute.attributeValue("derivationQuery", "");
    String prefix = getDQPrefix(dq);
    return prefix.equals("simpleCalculated");
  }

  /**
   * Returns the text before the first "::", or "" when there is none.
   */
  private String getDQPrefix(String dq) {
    int index = dq.indexOf("::");
    if (index == -1) {
      return "";
    }
    return StringUtils.substringBefore(dq, "::");
  }

}
