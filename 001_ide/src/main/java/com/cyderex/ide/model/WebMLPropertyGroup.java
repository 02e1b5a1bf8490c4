/*
 * Defines the fixed set of named groups that WebML element properties are sorted into, each one a
 * shared constant built once at class load. Every group pairs an id with a display name through
 * MFCommonPropertyGroup. Code elsewhere refers to these constants by identity rather than creating
 * new instances.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.MFCommonPropertyGroup;

/*
 * Elements of type WebMLPropertyGroup describe the basic groups/categories
 * used to organize the properties shown in the property sheet of
 * WebML elements.
 * 
 */
public final class WebMLPropertyGroup extends MFCommonPropertyGroup {

  public static final IPropertyGroup MOBILE         = new WebMLPropertyGroup("mobile", "Mobile");

  /**
   * MOBILEMAPPING and MAPPING share the name "Mapping" and differ only by id, so anything that
   * tells groups apart must compare ids, not names.
   */
  public static final IPropertyGroup MOBILEMAPPING  = new WebMLPropertyGroup("mobileMapping", "Mapping");

  public static final IPropertyGroup MAPPING        = new WebMLPropertyGroup("mapping", "Mapping");
  
  public static final IPropertyGroup XSD            = new WebMLPropertyGroup("xsd", "XSD");

  public static final IPropertyGroup BLOB           = new WebMLPropertyGroup("blob", "BLOB");

  /**
   * ADVANCEDMAPPING and RUNTIMEMAPPING are separate groups from MAPPING, each with its own id and
   * name.
   */
  public static final IPropertyGroup ADVANCEDMAPPING = new WebMLPropertyGroup("advancedMapping","Advanced");

  public static final IPropertyGroup RUNTIMEMAPPING   = new WebMLPropertyGroup("runtimeMapping","Runtime");

  public static final IPropertyGroup LAYOUT        = new WebMLPropertyGroup("layout", "Layout");

  public static final IPropertyGroup AJAX          = new WebMLPropertyGroup("ajax", "AJAX");

  public static final IPropertyGroup VALIDATION    = new WebMLPropertyGroup("validation", "Validation");

  public static final IPropertyGroup CONDITION     = new WebMLPropertyGroup("condition", "Condition");

  public static final IPropertyGroup SECURITY       = new WebMLPropertyGroup("security", "Security");

  public static final IPropertyGroup SERVICES       = new WebMLPropertyGroup("services","Services/Jobs");

  public static final IPropertyGroup LOCALIZATION   = new WebMLPropertyGroup("localization","Localization");

  public static final IPropertyGroup DEPLOYMENT     = new WebMLPropertyGroup("deployment", "Deployment");
  
  public static final IPropertyGroup STATISTICS     = new WebMLPropertyGroup("statistics", "Statistics");
  
  public static final IPropertyGroup BAM = new WebMLPropertyGroup("bam", "BAM");

  public static final IPropertyGroup COMMENT     = new WebMLPropertyGroup("comment", "Comment");

  /**
   * The first argument is the id and the second the name, both forwarded unchanged. Because the
   * class is final, the protected constructor can only be called from this class or from code in
   * the same package.
   */
  protected WebMLPropertyGroup(String id, String name) {
    super(id, name);
  }
}
