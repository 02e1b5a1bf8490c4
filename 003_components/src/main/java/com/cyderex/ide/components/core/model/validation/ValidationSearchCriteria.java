/*
 * Decides whether a validation rule matches a search made of a project filter plus at most one
 * target: a component path, the domain-class flag or the attribute flag. The Builder collects the
 * choices, and build() hands them to the private constructor, which copies the filter's project
 * type and project set and rejects conflicting targets. apply() then rejects a rule step by step:
 * missing or wrong project type, a workspace project outside the set, and then the kind and
 * contexts checks for whichever target was chosen. The text form is computed once and cached.
 */
package com.cyderex.ide.components.core.model.validation;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsProjectType;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.resources.IProject;

public final class ValidationSearchCriteria implements Predicate<IValidationRule> {
  
  /**
   * A null type makes apply() reject every rule.
   */
  @Nullable private final ComponentsProjectType type;
  /**
   * Null means no project restriction.
   */
  @Nullable private final Set<IProject> projects;
  /**
   * Holds "tag" or "tag/sub" from the Builder; null or empty means no component target.
   */
  private final String componentPath;
  private final boolean domainClassFlag;
  private final boolean attributeClassFlag;
  private final boolean ignoreContexts;
  /**
   * Filled lazily by toString(); the only field that is not final.
   */
  private String asString;

  private ValidationSearchCriteria(Builder builder) {
    this.type = builder.componentProjectSearchingFilter.fType;
    this.projects =  builder.componentProjectSearchingFilter.referencedProjects;
    this.componentPath = builder.componentPath;
    this.domainClassFlag = builder.domainClassFlag;
    this.attributeClassFlag = builder.attributeClassFlag;
    this.ignoreContexts = builder.ignoreContexts;
    // Only one target kind may be set: both flags, or a flag together with a non-empty path, make
    // build() throw.
    if (domainClassFlag && attributeClassFlag) {
      throw new RuntimeException("Cannot set both constraints domain class and attribute");
    }
    else if (domainClassFlag || attributeClassFlag) {
      if (!Strings.isNullOrEmpty(componentPath)) {
        throw new RuntimeException("Cannot set both constraints domain class/attribute and component path");
      }
    }
  }

  @Override
  public boolean apply(IValidationRule input) {
    if (type == null) {
      return false;
    }
    if (input.getProject().getType() != type) {
      return false;
    }
    // Rules with no workspace folder, such as bundle-stored ones, skip the project check.
    if (projects != null && input.getWorkspaceFolder() != null) {
      if (!projects.contains(input.getWorkspaceFolder().getProject())) {
        return false;
      }
    }
    boolean isForSingleProperty = IValidationRule.Type.Value.SINGLE_PROPERTY.get().equals(input.getType());
    if (!Strings.isNullOrEmpty(componentPath)) {
      // check type of validation
      boolean isRequiredForSingleProperty = (componentPath.indexOf('/') > 0);
      if (isForSingleProperty != isRequiredForSingleProperty) {
        return false;
      }
      // check path
      if (!ignoreContexts) {
        // An empty contexts string places no restriction; otherwise it is a '|'-separated list, so
        // "Grid | Form" yields {"Grid", "Form"} and componentPath "Grid" passes.
        if (!input.getContexts().equals("")) {
          Set<String> contexts = 
            Sets.newHashSet(Splitter.on("|")
                                    .omitEmptyStrings()
                                    .trimResults().split(input.getContexts()));
          if (!contexts.contains(componentPath)) {
            return false;
          }
        }
      }
    }
    else if (domainClassFlag){
      // check type of validation
      if (isForSingleProperty) {
        return false;
      }
      // Domain-class search: only rules that are not single-property get this far, and a non-empty
      // contexts list must contain "Class".
      if (!ignoreContexts) {
        if (!input.getContexts().equals("")) {
          Set<String> contexts = 
            Sets.newHashSet(Splitter.on("|")
                                    .omitEmptyStrings()
                                    .trimResults().split(input.getContexts()));
          if (!contexts.contains("Class")) {
            return false;
          }
        }
      }
    }
    else if (attributeClassFlag){
      // check type of validation
      if (!isForSingleProperty) {
        return false;
      }
      // Attribute search mirrors the domain-class case: only single-property rules get here, and a
      // non-empty contexts list must contain "Attribute".
      if (!ignoreContexts) {
        if (!input.getContexts().equals("")) {
          Set<String> contexts =
            Sets.newHashSet(Splitter.on("|")
                                    .omitEmptyStrings()
                                    .trimResults().split(input.getContexts()));
          if (!contexts.contains("Attribute")) {
            return false;
          }
        }
      }
    }
    // Reached when every check passed; with no target set, only the type and project checks were
    // applied.
    return true;
  }

  /**
   * Setters return this for chaining; a later component or subComponent call replaces the earlier
   * path.
   */
  public static final class Builder {
    
    private String componentPath;
    private boolean domainClassFlag;
    private boolean attributeClassFlag;
    private boolean ignoreContexts = false;
    private final ComponentProjectSearchingFilter componentProjectSearchingFilter;
    
    public Builder(@Nonnull ComponentProjectSearchingFilter componentProjectSearchingFilter) {
      this.componentProjectSearchingFilter = componentProjectSearchingFilter;
    }

    public Builder component(String componentTag) {
      // A null tag fails here with NullPointerException rather than later in apply().
      Preconditions.checkNotNull(componentTag);
      this.componentPath = componentTag;
      return this;
    }
    
    public Builder subComponent(String componentTag, String subComponentTag) {
      Preconditions.checkNotNull(componentTag);
      Preconditions.checkNotNull(subComponentTag);
      this.componentPath = componentTag + "/" + subComponentTag;
      return this;
    }
    
    public Builder domainClass() {
      this.domainClassFlag = true;
      return this;
    }

    public Builder attribute() {
      this.attributeClassFlag = true;
      return this;
    }
    
    /**
     * Makes apply() skip every contexts check while still applying the single-property kind check.
     */
    public Builder ignoreContexts() {
      this.ignoreContexts = true;
      return this;
    }

    /**
     * Throws RuntimeException for conflicting targets; each call builds a new criteria from the
     * builder's current state.
     */
    public ValidationSearchCriteria build() {
      return new ValidationSearchCriteria(this);
    }
  }
  
  private String computeAsString() {
    TreeSet<IProject> sortedProjects = null;
    if (projects != null) {
      // Sorting by resource path makes the text the same whatever the set's iteration order, so
      // equal criteria print alike.
      sortedProjects = Sets.newTreeSet(Workspaces.getResourcePathComparator());
      sortedProjects.addAll(projects);
    }

    return MoreObjects.toStringHelper(this)
                      .add("componentPath", componentPath)
                      .add("domainClassFlag", domainClassFlag)
                      .add("attributeClassFlag", attributeClassFlag)
                      .add("ignoreContexts", ignoreContexts)
                      .add("projects", sortedProjects)
                      .toString();
  }
  
  @Override
  public final String toString() {
    // Computed on the first call and reused, which holds because every field it reads is final.
    if (asString == null) {
      asString = computeAsString();
    }
    if (asString == null) {
      asString = super.toString();
    }
    return asString;
  }

}
