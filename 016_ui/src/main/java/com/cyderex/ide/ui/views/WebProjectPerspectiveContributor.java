/*
 * Decides which new-wizard entries to hide in a base category, a mobile category and an enterprise
 * category, using configuration options and static wizard flags. getInvalidWizardIds records each
 * hidden wizard by its fully qualified class name under its category id in the caller's multimap.
 * Because that multimap is a SetMultimap, a wizard named by more than one rule is stored once. The
 * new-wizard shortcut and action set lists are always empty, and the documentation controller
 * returned is the WebML singleton.
 */
package com.cyderex.ide.ui.views;

import com.google.common.collect.SetMultimap;
import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFPerspectiveContributor;
import com.cyderex.commons.mf.ui.views.IDocumentationViewController;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.components.ui.wizards.NewValidationRuleWizard;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.styles.ui.wizards.LayoutTemplateWizard;
import com.cyderex.ide.styles.ui.wizards.MobileStyleProjectWizard;
import com.cyderex.ide.styles.ui.wizards.StylePageWizard;
import com.cyderex.ide.styles.ui.wizards.StyleProjectWizard;
import com.cyderex.ide.styles.ui.wizards.WR4ImportStyleWizard;
import com.cyderex.ide.styles.ui.wizards.WR5ImportStyleWizard;
import com.cyderex.ide.styles.ui.wizards.WebStyleProjectWizard;
import com.cyderex.ide.ui.wizards.DataServiceProjectWizard;
import com.cyderex.ide.ui.wizards.DomainModelProjectWizard;
import com.cyderex.ide.ui.wizards.EnterpriseProjectWizard;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;
import com.cyderex.ide.ui.wizards.ModuleProjectWizard;
import com.cyderex.ide.ui.wizards.NewGenericPluginElementWizard;
import com.cyderex.ide.ui.wizards.WR4ImportProjectWizard;
import com.cyderex.ide.ui.wizards.WR5ImportProjectWizard;
import com.cyderex.ide.ui.wizards.WebModelProjectWizard;
import com.cyderex.ide.ui.wizards.WebProjectWizard;
import com.cyderex.ide.ui.wizards.WebProjectWizardOld;
import com.cyderex.ide.ui.wizards.WebToEnterpriseImportProjectWizard;
import com.cyderex.ide.units.ui.wizards.EventWizard;
import com.cyderex.ide.units.ui.wizards.MobileComponentsProjectWizard;
import com.cyderex.ide.units.ui.wizards.WR4ImportUnitWizard;
import com.cyderex.ide.units.ui.wizards.WR5ExportUnitWizard;
import com.cyderex.ide.units.ui.wizards.WR5ImportUnitWizard;
import com.cyderex.ide.units.ui.wizards.WR5ImportUnitsProjectWizard;
import com.cyderex.ide.units.ui.wizards.WebComponentsProjectWizard;

import java.util.Collections;
import java.util.List;

/**
 * Contributor that defines which wizards of the base, mobile and enterprise categories should be
 * disabled according to the current configuration options.
 */
public final class WebProjectPerspectiveContributor extends AbstractMFExecutableExtension
    implements IMFPerspectiveContributor {

  /**
   * Root category id; the mobile and enterprise ids are built from it, so changing it changes all
   * three.
   */
  private static final String BASE_CATEGORY_ID = "com.cyderex.ide.ui"; //$NON-NLS-1$

  /**
   * The category id is derived from the base id, giving "com.cyderex.ide.ui.mobile"; the
   * enterprise id follows the same rule with ".enterprise".
   */
  private static final String MOBILE_CATEGORY_ID = BASE_CATEGORY_ID + ".mobile"; //$NON-NLS-1$

  private static final String ENTERPRISE_CATEGORY_ID = BASE_CATEGORY_ID + ".enterprise"; //$NON-NLS-1$

  public WebProjectPerspectiveContributor() {
    super(1);
  }

  @Override
  public List<String> getNewWizardShortcutList(final String perspectiveId) {
    // No shortcuts or action sets are contributed for any perspective, and the perspective id is
    // not consulted.
    return Collections.emptyList();
  }

  @Override
  public List<String> getActionSetList(final String perspectiveId) {
    return Collections.emptyList();
  }

  @Override
  public void getInvalidWizardIds(final SetMultimap<String, String> invalidWizardIdsCache) {
    // Wizards guarded by their own static ENABLE flag are hidden whenever that flag is false,
    // regardless of configuration options.
    if (!NewGenericPluginElementWizard.ENABLE) {
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, NewGenericPluginElementWizard.class.getName());
    }

    // EventWizard is hidden here only when TEMP_FLAG is set and mobile custom components are
    // unsupported; the web-modeling rule below may add it again, and the set semantics absorb the
    // duplicate.
    if (EventWizard.TEMP_FLAG && !ConfigurationOptionsHelper.supportMobileCustomComponents()) {
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, EventWizard.class.getName());
    }

    if (!WebProjectWizardOld.ENABLE) {
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WebProjectWizardOld.class.getName());
    }

    // Without web modeling, every web project, import, unit and style wizard in the base category
    // is hidden. With web modeling on, only the custom style and custom components project wizards
    // can still be hidden, each by its own option.
    if (!ConfigurationOptionsHelper.supportWebModeling()) {
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WebProjectWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR4ImportProjectWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR5ImportProjectWizard.class.getName());

      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WebComponentsProjectWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, EventWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, NewValidationRuleWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR4ImportUnitWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR5ImportUnitWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR5ImportUnitsProjectWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR5ExportUnitWizard.class.getName());

      invalidWizardIdsCache.put(BASE_CATEGORY_ID, StyleProjectWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WebStyleProjectWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, StylePageWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR4ImportStyleWizard.class.getName());
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, WR5ImportStyleWizard.class.getName());
    } else {
      if (!ConfigurationOptionsHelper.supportWebCustomStyle()) {
        invalidWizardIdsCache.put(BASE_CATEGORY_ID, WebStyleProjectWizard.class.getName());
      }
      if (!ConfigurationOptionsHelper.supportWebCustomComponents()) {
        invalidWizardIdsCache.put(BASE_CATEGORY_ID, WebComponentsProjectWizard.class.getName());
      }
    }

    // The mobile category follows the same pattern: without mobile modeling all four mobile
    // wizards are hidden, otherwise the style and components wizards follow their own options.
    if (!ConfigurationOptionsHelper.supportMobileModeling()) {
      invalidWizardIdsCache.put(MOBILE_CATEGORY_ID, MobileProjectWizard.class.getName());
      invalidWizardIdsCache.put(MOBILE_CATEGORY_ID, MobileStyleProjectWizard.class.getName());
      invalidWizardIdsCache.put(MOBILE_CATEGORY_ID, DataServiceProjectWizard.class.getName());
      invalidWizardIdsCache.put(MOBILE_CATEGORY_ID, MobileComponentsProjectWizard.class.getName());
    } else {
      if (!ConfigurationOptionsHelper.supportMobileCustomStyle()) {
        invalidWizardIdsCache.put(MOBILE_CATEGORY_ID, MobileStyleProjectWizard.class.getName());
      }
      if (!ConfigurationOptionsHelper.supportMobileCustomComponents()) {
        invalidWizardIdsCache.put(MOBILE_CATEGORY_ID, MobileComponentsProjectWizard.class.getName());
      }
    }

    // The layout template wizard stays visible if any one of the three options holds; for example,
    // web modeling off with mobile custom style on keeps it. The mobile custom style option is
    // checked on its own here, whether or not mobile modeling is supported.
    if (!ConfigurationOptionsHelper.supportWebModeling()
        && !ConfigurationOptionsHelper.supportMobileCustomStyle()
        && !ConfigurationOptionsHelper.supportWebCustomStyle()) {
      invalidWizardIdsCache.put(BASE_CATEGORY_ID, LayoutTemplateWizard.class.getName());
    }

    // When the enterprise core is disabled, all five enterprise-category project wizards are
    // hidden. This method only adds entries, so its results join whatever the caller's multimap
    // already holds.
    if (!EnterpriseCore.isEnabled()) {
      invalidWizardIdsCache.put(ENTERPRISE_CATEGORY_ID,
          WebToEnterpriseImportProjectWizard.class.getName());
      invalidWizardIdsCache.put(ENTERPRISE_CATEGORY_ID, EnterpriseProjectWizard.class.getName());
      invalidWizardIdsCache.put(ENTERPRISE_CATEGORY_ID, DomainModelProjectWizard.class.getName());
      invalidWizardIdsCache.put(ENTERPRISE_CATEGORY_ID, WebModelProjectWizard.class.getName());
      invalidWizardIdsCache.put(ENTERPRISE_CATEGORY_ID, ModuleProjectWizard.class.getName());
    }
  }

  @Override
  public IDocumentationViewController getDocumentationViewController() {
    // Returns the shared singleton, so every caller gets the same controller.
    return WebMLDocumentationViewController.INSTANCE;
  }

}
