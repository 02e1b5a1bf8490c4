/*
 * Builds, in the constructor, the model changes that bring a web project's Locale,
 * PatternConfiguration and BundleKey elements and its per-locale bundle files in line with an
 * I18NInfo. Execute and redo then replay them. Each change adds a forward operation at the end of
 * the redo list and its inverse at the front of the undo list, so undo runs the inverses newest
 * first. Existing elements are matched by language and country, pattern type or key name. Matched
 * ones are updated, unmatched ones deleted and missing ones created. Bundle files that fall in
 * another workspace project are written at once during construction instead of being queued.
 */
package com.cyderex.ide.ui.i18n.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.PatternConfigurationInfo;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;
import com.cyderex.ide.ui.i18n.model.RestoreDefaultLocaleOperation;
import com.cyderex.ide.ui.i18n.model.SetDefaultLocaleOperation;
import com.cyderex.ide.ui.i18n.model.WriteProjectBundleOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Command that changes localization while preserving unedited id
 */
public final class UpdateI18NCommand extends AbstractMFCommand {

  private final IWebProject fWebProject;
  /**
   * Forward operations in the order they were built; execute and redo run them front to back.
   */
  private final List<IMFOperation> redoOperations = Lists.newArrayList();
  /**
   * Inverse operations, each inserted at index 0, so running the list front to back reverses the
   * forward order.
   */
  private final List<IMFOperation> undoOperations = Lists.newArrayList();
  /**
   * True only when the I18NInfo was built for this same web project. Undo refuses to run
   * otherwise, and redo ends the operation session only in that case.
   */
  private final boolean sameWebProject;

  public UpdateI18NCommand(IWebProject webProject, I18NInfo i18n) {
    super(webProject);
    setLabel("Change Localization");
    fWebProject = webProject;
    sameWebProject = webProject == i18n.getWebProject();

    // Iterate over existing Locale elements
    Set<String> reservedIds = Sets.newHashSet();
    // Ids already handed to locales created by this command, passed to each getFirstFreeId call so
    // two new locales never get the same id.
    for (IMFElement locale : webProject.getWebModel().selectElements(
      "Locale")) {
      LocaleInfo localeInfo = getLocaleInfo(locale, i18n);
      if (localeInfo == null) {
        // Delete old locale
        redoOperations.add(new DeleteMFOperation(locale, webProject));
        // The undo reinserts the deleted locale under the same parent before the same next
        // sibling, putting it back where it was.
        undoOperations.add(0, new AddChildMFOperation(locale, locale
          .getParentElement(), locale.getNextSiblingElement(), webProject));
      } else {
        // Update locale
        Set<String> patternTypes = new HashSet<String>();
        // Types seen here are collected so the following loop creates only the pattern
        // configurations this locale still lacks.
        for (IMFElement patternConf : locale
          .selectElements("PatternConfiguration")) {
          String type = patternConf.valueOf("@type");
          patternTypes.add(type);
          PatternConfigurationInfo patternConfInfo = localeInfo.getPattern(type);
          if (patternConfInfo == null) {
            redoOperations.add(new DeleteMFOperation(patternConf, webProject));
            undoOperations.add(0, new AddChildMFOperation(patternConf,
              patternConf.getParentElement(),
              patternConf.getNextSiblingElement(), webProject));
          } else {
            // Only attributes whose value differs from the stored one get operations, so unchanged
            // configurations record nothing.
            addUpdatePatternOperations(patternConf, patternConfInfo);
          }
        }
        // Add new patterns
        for (Map.Entry<String, PatternConfigurationInfo> entry : localeInfo
          .getPatterns().entrySet()) {
          String typeId = entry.getKey();
          PatternConfigurationInfo patternConfInfo = entry.getValue();
          if (!patternTypes.contains(typeId)) {
            // The cast relies on every Locale element selected from the web model being an
            // ILocale.
            addNewPatternOperations((ILocale) locale, typeId, patternConfInfo);
          }
        }
      }
    }

    // Add new locale operation
    List<ILocale> newLocales = new ArrayList<ILocale>();
    // Locales are created in the order of i18n.getLocales(), and each one's id is reserved before
    // the next is chosen.
    for (LocaleInfo localeInfo : getNewLocaleInfos(i18n)) {
      newLocales.add(addNewLocaleOperations(localeInfo, reservedIds));
    }

    // Set default locale
    SetDefaultLocaleOperation setDefaultLocaleOperation = new SetDefaultLocaleOperation(
      webProject.getWebModel(), i18n.getDefaultLocale(), newLocales);
    // The new locale elements are passed in so the default can point at a locale created in this
    // same command; nothing is recorded when the default is unchanged.
    if (setDefaultLocaleOperation.hasChanges()) {
      redoOperations.add(setDefaultLocaleOperation);
      undoOperations.add(0, new RestoreDefaultLocaleOperation(webProject
        .getWebModel()));
    }

    // Update project bundles
    for (LocaleInfo localeInfo : i18n.getLocales()) {
      IFile file = getBundleFile(localeInfo);
      IProject wsProject = MFPlugin
        .getDefault()
        .getFile(fWebProject)
        .getProject();
      WriteProjectBundleOperation writeProjectBundleOperation = new WriteProjectBundleOperation(
        file, localeInfo.getBundleMap());
      // A bundle file in another workspace project (the enterprise project resolved by
      // getBundleFile) is written immediately and takes no part in redo or undo.
      if (!wsProject.equals(file.getProject())) {
        writeProjectBundleOperation.execute();
      } else {
        redoOperations.add(writeProjectBundleOperation);
        // The current file contents are read now, at construction, so undo restores them; a file
        // that did not exist gets an undo write with a null map.
        if (file.exists()) {
          undoOperations.add(
            0,
            new WriteProjectBundleOperation(file, LocaleInfo
              .readBundleFile(file)));
        } else {
          undoOperations.add(0, new WriteProjectBundleOperation(file, null));
        }
      }
    }

    // Update bundle keys
    Set<String> newBundleKeys = i18n.getCustomBundleKeys();
    // remove both tests and consumes the key, so after this loop the set holds only keys that have
    // no BundleKey element yet.
    for (IMFElement bundleKey : webProject.selectElements("BundleKey")) {
      String key = bundleKey.valueOf("@name");
      if (!newBundleKeys.remove(key)) {
        redoOperations.add(new DeleteMFOperation(bundleKey, webProject));
        undoOperations.add(0, new AddChildMFOperation(bundleKey, bundleKey
          .getParentElement(), bundleKey.getNextSiblingElement(), webProject));
      }
    }
    for (String key : newBundleKeys) {
      // Each remaining key becomes a new BundleKey appended as the last child of the web project,
      // since the sibling is null.
      IBundleKey newBundleKey = createElement(IBundleKey.class, getModelId());
      setAttribute(newBundleKey, "name", key);
      redoOperations.add(new AddChildMFOperation(newBundleKey, webProject,
        null, webProject));
      undoOperations.add(0,
        new DeleteMFOperation(newBundleKey, webProject));
    }
  }

  @Override
  public boolean canExecute() {
    // False only when no operation was recorded; bundle writes already done in the constructor do
    // not count.
    if (redoOperations.isEmpty() && undoOperations.isEmpty()) {
      return false;
    }
    return true;
  }

  @Override
  public final void execute() {
    redo();
  }

  @Override
  public final void undo() {
    // Throws IllegalStateException when the I18NInfo belonged to a different web project.
    Preconditions.checkState(sameWebProject);
    for (IMFOperation operation : undoOperations) {
      operation.execute();
    }
    endOperationSession();
  }

  @Override
  public final void redo() {
    for (IMFOperation operation : redoOperations) {
      operation.execute();
    }
    if (sameWebProject) {
      endOperationSession();

    }
  }

  /**
   * Returns the first LocaleInfo whose language and country, with null read as empty, equal the
   * element's attributes. For example, a LocaleInfo with language "en" and a null country matches
   * an element whose language is "en" and whose country is "".
   */
  private static LocaleInfo getLocaleInfo(IMFElement locale, I18NInfo i18n) {
    String language = locale.valueOf("@language");
    String country = locale.valueOf("@country");
    for (LocaleInfo localeInfo : i18n.getLocales()) {
      String localeLanguage = StringUtils.defaultString(localeInfo
        .getLanguage());
      String localeCountry = StringUtils.defaultString(localeInfo.getCountry());
      if (language.equals(localeLanguage) && country.equals(localeCountry)) {
        return localeInfo;
      }
    }
    return null;
  }

  /**
   * Each of the seven attributes gets its own comparison, so only the ones that changed produce
   * set and restore operations.
   */
  private void addUpdatePatternOperations(IMFElement patternConf,
      PatternConfigurationInfo patternConfInfo) {
    addSetAttributeOperation(patternConf, "pattern", patternConfInfo
      .getPattern());
    addSetAttributeOperation(patternConf, "maxDecimal", patternConfInfo
      .getMaxDecimal());
    addSetAttributeOperation(patternConf, "minDecimal", patternConfInfo
      .getMinDecimal());
    addSetAttributeOperation(patternConf, "minInteger", patternConfInfo
      .getMinInteger());
    addSetAttributeOperation(patternConf, "useThousandSeparator",
      patternConfInfo.isUseThousandSeparator());
    addSetAttributeOperation(patternConf, "useNumberPattern", patternConfInfo
      .isUseNumberPattern());
    addSetAttributeOperation(patternConf, "deviceDefault", patternConfInfo
      .isDeviceDefault());
  }

  /**
   * Null and empty count as equal, and an empty value is written as null. For example, old "2" and
   * new "" give a redo that sets null and an undo that sets "2", while old null and new "" give
   * nothing.
   */
  private void addSetAttributeOperation(IMFElement elem, String name,
      String newValue) {
    String oldValue = elem.valueOf("@" + name);
    if (!StringUtils.defaultString(oldValue).equals(
      StringUtils.defaultString(newValue))) {
      redoOperations.add(new SetAttributeMFOperation(elem, name, StringUtils
        .defaultIfEmpty(newValue, null), elem.getRootElement()));
      undoOperations.add(0, new SetAttributeMFOperation(elem, name, StringUtils
        .defaultIfEmpty(oldValue, null), elem.getRootElement()));
    }
  }

  private void addSetAttributeOperation(IMFElement elem, String name,
      boolean newValue) {
    // An absent attribute, or any value that Boolean.valueOf does not read as true, counts as
    // false.
    boolean oldValue = Boolean.valueOf(elem.valueOf("@" + name));
    if (oldValue != newValue) {
      // True is stored as "true" and false as null, the same form that addNewPatternOperations
      // uses.
      redoOperations.add(new SetAttributeMFOperation(elem, name, newValue ? "true"
        : null, elem.getRootElement()));
      undoOperations.add(0, new SetAttributeMFOperation(elem, name, oldValue ? "true"
        : null, elem.getRootElement()));
    }
  }

  /**
   * Existing and requested locales are compared by the key language + "_" + country. For example,
   * language "de" and country "AT" give "de_AT", and language "en" with a null country gives
   * "en_".
   */
  private List<LocaleInfo> getNewLocaleInfos(I18NInfo i18n) {
    Set<String> localeKeys = Sets.newHashSet();
    for (IMFElement locale : fWebProject.getWebModel().selectElements("Locale")) {
      String localeKey = locale.valueOf("@language") + "_"
        + locale.valueOf("@country");
      localeKeys.add(localeKey);
    }
    List<LocaleInfo> newLocaleInfos = Lists.newArrayList();
    for (LocaleInfo localeInfo : i18n.getLocales()) {
      String localeKey = StringUtils.defaultString(localeInfo.getLanguage())
        + "_" + StringUtils.defaultString(localeInfo.getCountry());
      if (!localeKeys.contains(localeKey)) {
        newLocaleInfos.add(localeInfo);
      }
    }
    return newLocaleInfos;
  }

  private ILocale addNewLocaleOperations(LocaleInfo localeInfo,
      Set<String> reservedIds) {
    ILocale newLocale = createElement(ILocale.class, getModelId());
    String parentId = MFElementHelper.getParentId(fWebProject);
    // The id is the first free Locale id under the web project's parent id, skipping ids reserved
    // earlier in this command.
    String id = fWebProject.getIdProvider().getFirstFreeId(parentId,
      ILocale.class, reservedIds, true).idValue;
    reservedIds.add(id);
    setAttribute(newLocale, "id", id);
    setAttribute(newLocale, "country", localeInfo.getCountry());
    setAttribute(newLocale, "language", localeInfo.getLanguage());
    // A null sibling appends the new locale as the last child of the web model.
    redoOperations.add(new AddChildMFOperation(newLocale, fWebProject
      .getWebModel(), null, fWebProject));

    // Add pattern configuration
    for (Map.Entry<String, PatternConfigurationInfo> entry : localeInfo
      .getPatterns().entrySet()) {
      String typeId = entry.getKey();
      PatternConfigurationInfo patternConfInfo = entry.getValue();
      addNewPatternOperations(newLocale, typeId, patternConfInfo);
    }

    // This delete is inserted at the front after the pattern deletes, so undo removes the locale
    // before its pattern configurations.
    undoOperations.add(0, new DeleteMFOperation(newLocale, fWebProject));
    return newLocale;
  }

  private void addNewPatternOperations(ILocale locale, String type,
      PatternConfigurationInfo patternConfInfo) {
    IPatternConfiguration newPatternConf = createElement(
      IPatternConfiguration.class, getModelId());
    setAttribute(newPatternConf, "type", type);
    setAttribute(newPatternConf, "pattern", patternConfInfo.getPattern());
    setAttribute(newPatternConf, "maxDecimal", patternConfInfo.getMaxDecimal());
    setAttribute(newPatternConf, "minDecimal", patternConfInfo.getMinDecimal());
    setAttribute(newPatternConf, "minInteger", patternConfInfo.getMinInteger());
    // Boolean flags are stored as "true" or left null, matching the string form that
    // addSetAttributeOperation compares against.
    setAttribute(newPatternConf, "useThousandSeparator", patternConfInfo
      .isUseThousandSeparator() ? "true" : null);
    setAttribute(newPatternConf, "useNumberPattern", patternConfInfo
      .isUseNumberPattern() ? "true" : null);
    setAttribute(newPatternConf, "deviceDefault", patternConfInfo
      .isDeviceDefault() ? "true" : null);
    redoOperations.add(new AddChildMFOperation(newPatternConf, locale, null,
      fWebProject));
    undoOperations.add(0, new DeleteMFOperation(newPatternConf, fWebProject));
  }

  private IFile getBundleFile(LocaleInfo locale) {
    IProject wsProject = MFPlugin
      .getDefault()
      .getFile(fWebProject)
      .getProject();
    // For a project with one of these natures (the enterprise nature counts only when
    // EnterpriseCore is enabled), the bundle goes into the enterprise project. A shared sub
    // project throws a RuntimeException, and an empty enterprise name fails checkState.
    if ((EnterpriseCore.isEnabled() && ProjectNatures.hasNature(wsProject,
      "com.cyderex.ide.EnterpriseNature"))
      || ProjectNatures.hasNature(wsProject,
        "com.cyderex.ide.DataModelNature")
      || ProjectNatures.hasNature(wsProject,
        "com.cyderex.ide.WebModelNature")
      || ProjectNatures.hasNature(wsProject,
        "com.cyderex.ide.ModuleNature")) {
      IEPSubProject subProject = EnterpriseCore
        .getDefault()
        .getEPSubProject(wsProject);
      if (subProject.isShared()) {
        throw new RuntimeException("Unsupported shared project "
          + wsProject);
      }
      String epName = subProject
        .getRelativeEnterpriseProjectName();
      Preconditions.checkState(!Strings.isNullOrEmpty(epName));
      wsProject = Workspaces.getRoot().getProject(epName);
    }
    // For example, language "fr" and country "CA" give Config/ProjectBundle_fr_CA.xml; with an
    // empty country the name is Config/ProjectBundle_fr.xml.
    String bundleFileName = "Config/ProjectBundle_"
      + StringUtils.defaultString(locale.getLanguage());
    String country = StringUtils.defaultString(locale.getCountry());
    if (!"".equals(country)) {
      bundleFileName += '_' + country;
    }
    bundleFileName += ".xml";
    return wsProject.getFile(bundleFileName);
  }

}
