/*
 * Each IfmlNature constant bundles the settings for one kind of project: the nature ids that mark
 * its main projects, the nature ids of its style and components projects, the names of its store
 * templates and components projects, and the IItem resource types for its sample projects, style
 * projects, templates, components and validation rules. The values are fixed when the enum class
 * loads, and the constructor rejects missing ones. getByProject works the other way round: it
 * picks the constant whose nature ids a given project carries, so that callers can then read the
 * matching names and resource types from it.
 */
package com.cyderex.ide.store.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.store.core.model.IItem.ResourceType;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

public enum IfmlNature {

    /**
     * The arguments follow the constructor's order: main nature ids, templates project name,
     * components project name, style nature id, components nature id, then the sample project,
     * style project, template, component and validation rule resource types.
     */
    WEB(
            new String[] {
                    "com.cyderex.ide.wrprojectnature", "com.cyderex.bpm.businessmodelingnature"
            },
            "StoreTemplates",
            "StoreComponents",
            "com.cyderex.ide.styles.wrstylenature",
            "com.cyderex.ide.units.wrunitsnature",
            ResourceType.WEB_PROJECT,
            ResourceType.STYLE_PROJECT,
            ResourceType.TEMPLATE,
            ResourceType.COMPONENT,
            ResourceType.VALIDATION_RULE
    ),
    /**
     * It carries a single main nature id, which meets the constructor's rule of at least one
     * entry.
     */
    MOBILE(
            new String[] { "com.cyderex.ide.MobileNature" },
            "MobileStoreTemplates",
            "MobileStoreComponents",
            "com.cyderex.ide.styles.mobilestylenature",
            "com.cyderex.ide.units.mobilecomponentsnature",
            ResourceType.MOBILE_PROJECT,
            ResourceType.MOBILE_STYLE_PROJECT,
            ResourceType.MOBILE_TEMPLATE,
            ResourceType.MOBILE_COMPONENT,
            ResourceType.MOBILE_VALIDATION_RULE
    );

    private final ResourceType sampleProjectResourceType;
    /**
     * Any one of these ids is enough for getByProject to match, and the array is never empty.
     */
    private final String[] ifmlProjectNatureIds;
    private final ResourceType styleProjectResourceType;
    private final String styleProjectNatureId;
    private final ResourceType templateResourceType;
    private final ResourceType componentResourceType;
    private final ResourceType validationRuleResourceType;
    private final String componentsProjectNatureId;
    private final String storeTemplatesProjectName;
    private final String storeComponentsProjectName;

    /**
     * Guava's checks throw NullPointerException for a null resource type or id array, and
     * IllegalArgumentException for an empty id array or a null or empty string; since this runs
     * while the enum initializes, such a failure surfaces as ExceptionInInitializerError.
     */
    private IfmlNature(
            String[] ifmlProjectNatureIds,
            String storeTemplatesProjectName,
            String storeComponentsProjectName,
            String styleProjectNatureId,
            String componentsProjectNatureId,
            ResourceType sampleProjectResourceType,
            ResourceType styleProjectResourceType,
            ResourceType templateResourceType,
            ResourceType componentResourceType,
            ResourceType validationRuleResourceType) {
        this.sampleProjectResourceType = Preconditions.checkNotNull(sampleProjectResourceType);
        this.ifmlProjectNatureIds = Preconditions.checkNotNull(ifmlProjectNatureIds);
        Preconditions.checkArgument(ifmlProjectNatureIds.length > 0);
        this.styleProjectResourceType = Preconditions.checkNotNull(styleProjectResourceType);
        this.styleProjectNatureId = styleProjectNatureId;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(styleProjectNatureId));
        this.templateResourceType = Preconditions.checkNotNull(templateResourceType);
        this.componentResourceType = Preconditions.checkNotNull(componentResourceType);
        this.validationRuleResourceType = Preconditions.checkNotNull(validationRuleResourceType);
        this.componentsProjectNatureId = componentsProjectNatureId;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(componentsProjectNatureId));
        this.storeTemplatesProjectName = storeTemplatesProjectName;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(storeTemplatesProjectName));
        this.storeComponentsProjectName = storeComponentsProjectName;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(storeComponentsProjectName));
    }

    public ResourceType getSampleProjectResourceType() {
        return sampleProjectResourceType;
    }

    /**
     * Returns the stored array itself, so callers must not modify it; getByProject reads this same
     * array.
     */
    public String[] getIfmlProjectNatureIds() {
        return ifmlProjectNatureIds;
    }

    public ResourceType getStyleProjectResourceType() {
        return styleProjectResourceType;
    }

    public String getStyleProjectNatureId() {
        return styleProjectNatureId;
    }

    public ResourceType getTemplateResourceType() {
        return templateResourceType;
    }

    public ResourceType getComponentResourceType() {
        return componentResourceType;
    }

    public String getComponentsProjectNatureId() {
        return componentsProjectNatureId;
    }

    public ResourceType getValidationRuleResourceType() {
        return validationRuleResourceType;
    }

    /**
     * @return the storeTemplatesProjectName
     */
    public String getStoreTemplatesProjectName() {
        return storeTemplatesProjectName;
    }

    /**
     * @return the storeComponentsProjectName
     */
    public String getStoreComponentsProjectName() {
        return storeComponentsProjectName;
    }

    /**
     * Finds, if existing, the ifml nature matching the given project
     */
    public static final IfmlNature getByProject(@Nonnull IProject project) {
        // A null project fails at once with NullPointerException.
        Preconditions.checkNotNull(project);
        // Constants are tried in declaration order, WEB before MOBILE, and within each the main
        // ids, then the components id, then the style id; the first hit wins, and null means no
        // constant matched. For example, a project carrying only
        // com.cyderex.ide.styles.mobilestylenature fails every WEB check and returns MOBILE, while
        // one carrying both a WEB and a MOBILE main nature returns WEB.
        for (IfmlNature ifmlNature : IfmlNature.values()) {
            for (String natureId : ifmlNature.getIfmlProjectNatureIds()) {
                if (ProjectNatures.hasNature(project, natureId)) {
                    return ifmlNature;
                }
            }
            if (ProjectNatures.hasNature(project, ifmlNature.getComponentsProjectNatureId())) {
                return ifmlNature;
            }
            if (ProjectNatures.hasNature(project, ifmlNature.getStyleProjectNatureId())) {
                return ifmlNature;
            }
        }
        return null;
    }
}
