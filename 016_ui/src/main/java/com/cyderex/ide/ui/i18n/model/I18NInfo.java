/*
 * Gathers the localization state of one web project for the Localize editors: which features the
 * project's natures allow, its subtypes, one LocaleInfo per given locale, and the custom bundle
 * keys read from BundleKey elements. The chosen default locale and the custom key set are shared
 * with every LocaleInfo. Changes to the keys go through setCustomBundleKeys or removeCustomEntry
 * so that every locale stays in step.
 */
package com.cyderex.ide.ui.i18n.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebProject;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public class I18NInfo {
    private final List<LocaleInfo> locales = Lists.newArrayList();
    private LocaleInfo defaultLocale;
    private final List<SubTypeInfo> subTypes = Lists.newArrayList();
    private final Set<String> customBundleKeys = Sets.newHashSet();
    private final IWebProject webProject;
    private final LocaleModelTreeContentProvider modelTreeProvider;
    private final ModelBundleEntryProvider bundleEntryProvider;
    public final IProject project;
    public final IProject[] referencedProjects;
    public final WRContext context;
    public final String[] attributeTypesSupportingLocalePattern;
    public final boolean supportPatterns;
    public final boolean supportSubTypes;
    public final boolean supportDeviceDefault;
    public final ComponentsProjectType componentsProjectType;

    public I18NInfo(IWebProject webProject, List<ILocale> locales) {
        this.webProject = webProject;
        this.context = new WRContext(webProject);
        this.project = context.getProject();
        this.componentsProjectType = ComponentsProjectType.getSupportedType(project);
        this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);
        this.bundleEntryProvider = new ModelBundleEntryProvider(componentsProjectType);
        this.modelTreeProvider = new LocaleModelTreeContentProvider(bundleEntryProvider.childrenCache, componentsProjectType);
        // This local shadows the project field: natures are read from the project holding the web
        // project's file, not from context.getProject().
        IProject project = MFPlugin.getDefault().getFile(webProject).getProject();
        // The branches are checked in order, so a project with one of these natures loses patterns
        // even if it also has MobileNature. Such a project still gets supportDeviceDefault = true
        // below, because that test is separate.
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature") ||
            ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") ||
            ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature") ||
            ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature") ||
            ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
            this.supportSubTypes = false;
            this.supportPatterns = false;
            this.attributeTypesSupportingLocalePattern = new String[0];
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            this.supportSubTypes = false;
            this.supportPatterns = true;
            this.attributeTypesSupportingLocalePattern = DomainModelHelper.getAttributeTypesSupportingLocalePattern();
        } else {
            this.supportSubTypes = true;
            this.supportPatterns = true;
            this.attributeTypesSupportingLocalePattern = DomainModelHelper.getAttributeTypesSupportingLocalePattern();
        }
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            this.supportDeviceDefault = true;
        } else {
            this.supportDeviceDefault = false;
        }
        for (ISubType subType : webProject.getDomainModel().getSubTypeList()) {
            addSubType(new SubTypeInfo(subType));
        }
        // The default is set before addLocale, whose first-locale rule can override it only for
        // the first entry. With [en, it(default)], en becomes the default, then it replaces it.
        // With no flagged locale, the first locale stays the default; with several, the last
        // flagged one wins.
        for (ILocale locale : locales) {
            LocaleInfo localeInfo = new LocaleInfo(locale, this);
            if (locale.isDefaultLocale()) {
                this.defaultLocale = localeInfo;
            }
            addLocale(localeInfo);
        }
        // Names that are empty or all whitespace are skipped, and duplicates collapse in the set.
        for (IMFElement bundleKey : webProject.selectElements("BundleKey")) {
            String key = bundleKey.valueOf("@name");
            if (!StringUtils.isWhitespace(key)) {
                customBundleKeys.add(key);
            }
        }
    }

    public void addLocale(LocaleInfo locale) {
        locales.add(locale);
        // Only the very first locale added becomes the default automatically; later additions
        // never change it.
        if (locales.size() == 1) {
            defaultLocale = locale;
        }
    }

    public void removeLocale(LocaleInfo locale) {
        locales.remove(locale);
        // Removing the default leaves it null; no other locale is promoted until setDefaultLocale
        // is called.
        if (defaultLocale == locale) {
            defaultLocale = null;
        }
    }

    /**
     * The live list is returned, so callers who add to it directly bypass addLocale's default
     * rule.
     */
    public List<LocaleInfo> getLocales() {
        return locales;
    }

    public LocaleInfo getDefaultLocale() {
        return defaultLocale;
    }

    public void addSubType(SubTypeInfo subType) {
        subTypes.add(subType);
    }

    public void removeSubType(SubTypeInfo subType) {
        subTypes.remove(subType);
    }

    public List<SubTypeInfo> getSubTypes() {
        return subTypes;
    }

    public IWebProject getWebProject() {
        return webProject;
    }

    public ModelBundleEntryProvider getBundleEntryProvider() {
        return bundleEntryProvider;
    }

    public LocaleModelTreeContentProvider getModelTreeProvider() {
        return modelTreeProvider;
    }

    /**
     * Old keys not in the new list are removed from every locale, then every key in the new set is
     * added to every locale, including keys that were kept. Example: old {a, b}, new [b, c]
     * removes a and adds b and c.
     */
    public void setCustomBundleKeys(List<String> keys) {
        Set<String> oldKeys = Sets.newHashSet(customBundleKeys);
        customBundleKeys.clear();
        customBundleKeys.addAll(keys);
        oldKeys.removeAll(keys);
        for (String removedKey : oldKeys) {
            for (LocaleInfo locale : locales) {
                locale.removeCustomBundleEntry(removedKey);
            }
        }
        for (String customKey : customBundleKeys) {
            for (LocaleInfo locale : locales) {
                locale.addCustomBundleEntry(customKey);
            }
        }
    }

    public void removeCustomEntry(String key) {
        customBundleKeys.remove(key);
        for (LocaleInfo locale : locales) {
            locale.removeCustomBundleEntry(key);
        }
    }

    public void setDefaultLocale(LocaleInfo locale) {
        this.defaultLocale = locale;
    }

    /**
     * The live set is returned; changing it directly does not update the locales.
     */
    public Set<String> getCustomBundleKeys() {
        return customBundleKeys;
    }
}
