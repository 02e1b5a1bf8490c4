/*
 * Classifies Eclipse projects by the nature ids they carry, using fixed ordered id arrays and a
 * map from id to display label. Each lookup walks an array with ProjectNatures.hasNature, and the
 * methods that return an id or label return the first match, so array order decides the result
 * when a project has several natures. The boolean checks answer whether any id of a group is
 * present. getSupportedStyleProjectNature uses its own priority chain rather than the arrays.
 */
package com.cyderex.ide.core;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public final class CydeRexNatures {
  
  public static final String BPM_NATURE_ID = "com.cyderex.bpm.businessmodelingnature";
  
  /**
   * Order matters: getGenericWRNature returns the first id here that the project has. For example,
   * a project with both wrprojectnature and MobileNature yields
   * "com.cyderex.ide.wrprojectnature".
   */
  public static final String[] ALL_WR_NATURES = new String[] {
    "com.cyderex.ide.wrprojectnature",
    "com.cyderex.ide.WebNature",
    "com.cyderex.ide.EnterpriseNature",
    "com.cyderex.ide.DataModelNature",
    "com.cyderex.ide.WebModelNature",
    "com.cyderex.ide.ModuleNature",
    "com.cyderex.ide.styles.wrstylenature",
    "com.cyderex.ide.styles.webstylenature",
    "com.cyderex.ide.styles.mobilestylenature",
    "com.cyderex.ide.units.wrunitsnature",
    "com.cyderex.ide.units.webcomponentsnature",
    "com.cyderex.ide.units.mobilecomponentsnature",
    "com.cyderex.bpm.businessmodelingnature",
    "com.cyderex.ide.MobileNature",
    "com.cyderex.ide.DataServiceNature"
  };
  
  /**
   * Returns the first id in ALL_WR_NATURES that the project has; a null or inaccessible project,
   * or one with none of these natures, yields null.
   */
  public static String getGenericWRNature(final IProject project) {
		if (project == null || !project.isAccessible())
			return null;
		
		// Walks in array order, so an earlier id wins over a later one the project also has.
		for (String natureId : ALL_WR_NATURES)
			if (ProjectNatures.hasNature(project, natureId))
				return natureId;
		return null;
	}
  
  /**
   * Gives the same answer as getGenericWRNature(project) != null, but stops at a boolean without
   * returning the id.
   */
  public static final boolean isGenericWRProject(final IProject project) {
    if (project == null || !project.isAccessible())
      return false;
    
    for (String natureId : ALL_WR_NATURES)
      if (ProjectNatures.hasNature(project, natureId))
        return true;
    return false;
  }
  
  //-------------------------------------------------------------------------------------------------------------------
  
  private static final String[] MODEL_FILE_BASED_NATURES = new String[] {
      "com.cyderex.ide.wrprojectnature",
      "com.cyderex.ide.WebNature",
      "com.cyderex.ide.EnterpriseNature",
      "com.cyderex.ide.DataModelNature",
      "com.cyderex.ide.WebModelNature",
      "com.cyderex.ide.ModuleNature",
      "com.cyderex.ide.MobileNature",
      "com.cyderex.ide.DataServiceNature",
      "com.cyderex.bpm.businessmodelingnature"
  };
  

  /**
   * True when the project has any id in MODEL_FILE_BASED_NATURES, which leaves out the style and
   * units natures of ALL_WR_NATURES, so a project with only wrstylenature gives false.
   */
  public static final boolean isModelFileProjectBased(final IProject project) {
    if (project == null || !project.isAccessible())
      return false;
    
    for (final String natureId : MODEL_FILE_BASED_NATURES)
      if (ProjectNatures.hasNature(project, natureId))
        return true;
    return false;
  }
  
  //-------------------------------------------------------------------------------------------------------------------
  
  private static final String[] WEB_PROJECT_NATURES = new String[] {
      "com.cyderex.ide.wrprojectnature",
      "com.cyderex.ide.WebNature",
      "com.cyderex.ide.EnterpriseNature",
      "com.cyderex.ide.DataModelNature",
      "com.cyderex.ide.WebModelNature",
      "com.cyderex.ide.ModuleNature",
      "com.cyderex.bpm.businessmodelingnature"
  };
  
  /**
   * True for any id in WEB_PROJECT_NATURES; MobileNature and DataServiceNature are not in that
   * array, so a project with only those gives false.
   */
  public static final boolean isGenericWebProject(final IProject project) {
    if (project == null || !project.isAccessible())
      return false;
    
    for (final String natureId : WEB_PROJECT_NATURES)
      if (ProjectNatures.hasNature(project, natureId))
        return true;
    return false;
  }
  
  //-------------------------------------------------------------------------------------------------------------------
  
  private static final String[] MOBILE_PROJECT_NATURES = new String[] {
      "com.cyderex.ide.MobileNature"
  };
  
  /**
   * The array has one id, so this is a single hasNature check behind the null and accessibility
   * guard.
   */
  public static final boolean isGenericMobileProject(final IProject project) {
    if (project == null || !project.isAccessible())
      return false;
    
    for (final String natureId : MOBILE_PROJECT_NATURES)
      if (ProjectNatures.hasNature(project, natureId))
        return true;
    return false;
  }
  
  //-------------------------------------------------------------------------------------------------------------------
  
  private static final String[] DATA_SERVICE_PROJECT_NATURES = new String[] {
    "com.cyderex.ide.DataServiceNature"
  };
  
  /**
   * Same shape as isGenericMobileProject, checking only DataServiceNature.
   */
  public static final boolean isGenericDataServiceProject(final IProject project) {
    if (project == null || !project.isAccessible())
      return false;
    
    for (final String natureId : DATA_SERVICE_PROJECT_NATURES)
      if (ProjectNatures.hasNature(project, natureId))
        return true;
    return false;
  }
  
  //-------------------------------------------------------------------------------------------------------------------
  
  public static final String[] ENTERPRISE_COMPONING_PROJECT_NATURES = new String[] {
      "com.cyderex.ide.wrprojectnature",
      "com.cyderex.ide.EnterpriseNature",
      "com.cyderex.ide.DataModelNature",
      "com.cyderex.ide.WebModelNature",
      "com.cyderex.ide.ModuleNature"
  };
  
  /**
   * Returns the first matching id in ENTERPRISE_COMPONING_PROJECT_NATURES order, for example
   * wrprojectnature over ModuleNature when both are present, or null for a null, inaccessible or
   * non-matching project.
   */
  public static String getComponingEnterpriseProjectNature(final IProject project) {
		if (project == null || !project.isAccessible())
			return null;
		
		for (final String natureId : ENTERPRISE_COMPONING_PROJECT_NATURES)
			if (ProjectNatures.hasNature(project, natureId))
				return natureId;
		return null;
	}
  
  /**
   * Boolean form of getComponingEnterpriseProjectNature over the same array.
   */
  public static final boolean isGenericEnterpriseComponingProject(final IProject project) {
    if (project == null || !project.isAccessible())
      return false;
    
    for (final String natureId : ENTERPRISE_COMPONING_PROJECT_NATURES)
      if (ProjectNatures.hasNature(project, natureId))
        return true;
    return false;
  }
  
  
  //-------------------------------------------------------------------------------------------------------------------
  
  private static final Map<String, String> GENERIC_PROJECT_NATURE_LABELS;
  static {
    // Filled once in the static initializer and then wrapped read-only, so the labels cannot
    // change at run time; wrprojectnature and WebNature both map to "Web Project".
    final Map<String, String> tmp = Maps.newHashMap();
    
    tmp.put("com.cyderex.ide.wrprojectnature",                           "Web Project");
    tmp.put("com.cyderex.ide.EnterpriseNature",                          "Enterprise Project");
    tmp.put("com.cyderex.ide.DataModelNature",                           "DomainModel Project");
    tmp.put("com.cyderex.ide.WebModelNature",                            "WebModel Project");
    tmp.put("com.cyderex.ide.ModuleNature",                              "Module Project");
    tmp.put("com.cyderex.ide.WebNature",                                 "Web Project");
    tmp.put("com.cyderex.ide.styles.wrstylenature",                      "Style Project");
    tmp.put("com.cyderex.ide.styles.webstylenature",                     "Web Style Project");
    tmp.put("com.cyderex.ide.styles.mobilestylenature",                  "Mobile Style Project");
    tmp.put("com.cyderex.ide.units.wrunitsnature",                       "Components Project");
    tmp.put("com.cyderex.ide.units.webcomponentsnature",                 "Web Components Project");
    tmp.put("com.cyderex.ide.units.mobilecomponentsnature",              "Mobile Components Project");
    tmp.put("com.cyderex.bpm.businessmodelingnature",                    "BPMN Project");
    tmp.put("com.cyderex.ide.MobileNature",                              "Mobile Project");
    tmp.put("com.cyderex.ide.DataServiceNature",                         "DataService Project");
    
    GENERIC_PROJECT_NATURE_LABELS = Collections.unmodifiableMap(tmp);
  }
  
  /**
   * An id with no entry, including null (a HashMap accepts a null key lookup), comes back as the
   * empty string, never null.
   */
  public static final String getProjectNatureLabel(final String natureId) {
    return Strings.nullToEmpty(GENERIC_PROJECT_NATURE_LABELS.get(natureId));
  }
  
  //-------------------------------------------------------------------------------------------------------------------
  
  public static final String getProjectNatureLabel(final IProject project) {
    // There is no null or accessibility guard here, so the caller must pass a project hasNature
    // can query. The first id in ALL_WR_NATURES decides the label: a project with ModuleNature and
    // wrstylenature gets "Module Project".
    for (final String natureId : ALL_WR_NATURES)
      if (ProjectNatures.hasNature(project, natureId))
        return getProjectNatureLabel(natureId);
    // A project with none of the listed natures gets the empty string, matching the unknown-id
    // case above.
    return "";
  }
  
  //-------------------------------------------------------------------------------------------------------------------
  
  public static String getSupportedStyleProjectNature(final IProject project) {
    // Stays null when none of the checked natures is present. For example, a project with only
    // DataModelNature is not in any branch and gets null.
    String styleNature = null;

    // Priority order: any of these four natures selects wrstylenature even if MobileNature or
    // WebNature is also present. A project with MobileNature and WebNature gets mobilestylenature,
    // because the mobile branch is tested first.
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") ||
        ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature") ||
        ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") ||
        ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature"))
      styleNature = "com.cyderex.ide.styles.wrstylenature";
    else if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
      styleNature = "com.cyderex.ide.styles.mobilestylenature";
    else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature"))
      styleNature = "com.cyderex.ide.styles.webstylenature";
    
    return styleNature;
  }
  
}
