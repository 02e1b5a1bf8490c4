/*
 * Builds a fixed registry of deployment task types, each with an id, an optional main attribute
 * name, a description and an ordered, read-only list of configurable properties. The static
 * initializer creates every type, and the private constructor registers each one in an id map and
 * an ordered list as it is built. Property subclasses carry an attribute name, label, default and
 * initial string values and a validation flag. Combo properties fill a label-to-value map, and
 * several documentation properties check the chosen document format to decide whether they are
 * force-disabled. getAvailableTypes exposes the ordered list minus three types removed at the end
 * of the static block, while getType still finds every type by id.
 */
package com.cyderex.ide.deploy.core;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.modeldoc.GenerationSettings.CustomBooleanPref;
import com.cyderex.commons.mf.modeldoc.GenerationSettings.SectionFilter;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances exist only as the public constants below, because the constructor is private and is
 * called only from the static block, including the anonymous subclass used for documentation.
 */
public class DeploymentTaskType {
  
  /**
   * Combo property that selects which model content the documentation covers; its stored value is
   * the name of a Mode constant, not the label shown to the user.
   */
  public static final class DocumentXPathContentProperty extends ComboProperty {

    public static final String ATTR_NAME = "customXPathInfo";
    
    /**
     * Each constant pairs a stored value (its enum name, such as "ALL") with a display label, such
     * as "Generate all".
     */
    public static enum Mode {
      
      ALL("Generate all"),
      ONLY_DOMAIN_MODEL("Generate only Domain Model"),
      ONLY_WEB_MODEL("Generate only Web Model");
      
      private final String label;
      
      private Mode(String label) {
        this.label = label;
      }
      
    }
    
    /**
     * Passes a null label, which Property turns into "", and a default of "ALL", so documentation
     * covers all models unless the user changes it.
     */
    DocumentXPathContentProperty() {
      super(ATTR_NAME, null, Mode.ALL.name(), null, false);
    }
    
    /**
     * Adds one entry per Mode in declaration order, label to name, for example "Generate only Web
     * Model" to "ONLY_WEB_MODEL"; the LinkedHashMap keeps that order for display.
     */
    @Override
    public void fillItems(LinkedHashMap<String, String> label2value) {
      for(Mode m : Mode.values()) {
        label2value.put(m.label, m.name());
      }
    }
    
  }
  
  /**
   * Filled by the constructor, keyed by id; a second type with the same id would replace the first
   * here while both stayed in TYPES. These two maps must be declared before the static block,
   * because static initializers run in textual order and the constructor would otherwise hit null
   * collections.
   */
  private static final Map<String, DeploymentTaskType> TYPES_BY_ID = new HashMap<String, DeploymentTaskType>();
  /**
   * Holds the types in creation order, which becomes the order returned by getAvailableTypes once
   * the three removals at the end of the static block have run.
   */
  private static final List<DeploymentTaskType> TYPES = Lists.newArrayList();
  
  /**
   * Assigned exactly once in the static block below; the field order here does not affect listing
   * order, which follows the order of the constructor calls.
   */
  public static final DeploymentTaskType ANT;
  public static final DeploymentTaskType BUILD_ANDROID_MOBILE_APP;
  public static final DeploymentTaskType BUILD_IOS_MOBILE_APP;
  public static final DeploymentTaskType COPY_LOCAL_WEBAPP;
  public static final DeploymentTaskType CLEAR_DEPLOYMENT_FOLDER;
  public static final DeploymentTaskType DELETE_HIBERNATE_JAVA_SOURCES;
  public static final DeploymentTaskType JAR_DESCRIPTOR_FOLDER;
  public static final DeploymentTaskType GENERATE_MOBILE_APPLICATION;
  public static final DeploymentTaskType GENERATE_WEB_APPLICATION;
  public static final DeploymentTaskType GENERATE_ENTERPRISE_APPLICATION;
  public static final DeploymentTaskType WAR;
  public static final DeploymentTaskType EAR;
  public static final DeploymentTaskType DEPLOY_APPLICATION;
  public static final DeploymentTaskType DEPLOY_BUSINESS_PROCESS;
  public static final DeploymentTaskType SYNCHRONIZE_DATABASES;
  public static final DeploymentTaskType EXECUTE_SQL;
  public static final DeploymentTaskType COPY_ADDITIONAL_FOLDERS;
  public static final DeploymentTaskType GENERATE_DOCUMENTATION;
  public static final DeploymentTaskType GENERATE_MOBILE_APP_CODE;
  public static final DeploymentTaskType BUILD_MOBILE_APP;
  public static final DeploymentTaskType GENERATE_BPM_ENGINE;
  public static final DeploymentTaskType GENERATE_PROCESS_ARCHIVE;
  public static final DeploymentTaskType DEPLOY_PROCESS_ARCHIVE;
  
  static {
    AntBuildFileProperty antBuildFileProperty;
    // A fresh list is assigned before each type that has properties, because the constructor wraps
    // the list it receives in an unmodifiable view rather than copying it, so adding to a reused
    // list would change an earlier type's properties.
    List<Property> properties = null;
    
    // Ant task: the build file is the main attribute and is marked for validation, while target
    // and extra properties are not validated.
    properties = Lists.newArrayList();
    antBuildFileProperty = new AntBuildFileProperty("buildFile", "Build File", null, null, true);
    properties.add(antBuildFileProperty);
    // The target property keeps a reference to the build file property so that its available
    // targets can be tied to whichever build file is chosen.
    properties.add(new AntTargetProperty("target", "Target", null, null, antBuildFileProperty));
    properties.add(new AntPropertiesProperty("properties", null, null, null));
    ANT = new DeploymentTaskType("Ant", "buildFile", properties, "Runs Ant on a supplied buildfile ");

    // Passing null for the properties makes the constructor store an empty list, and a null main
    // attribute becomes "".
    BUILD_ANDROID_MOBILE_APP = new DeploymentTaskType("Build Android Application", null, null,
        "Performs an Android application build.");

    BUILD_IOS_MOBILE_APP = new DeploymentTaskType("Build iOS Application", null, null,
        "Performs an iOS application build.");

    COPY_LOCAL_WEBAPP = new DeploymentTaskType("Copy Local WebApp", null, null,
        ("Copies the Web application from its output path to the deployment folder addressed by"
            + " ${deploy_loc}/${project_name}."));

    CLEAR_DEPLOYMENT_FOLDER = new DeploymentTaskType("Clear Deployment Folder", null, null,
        ("Wipes out the deployment folder addressed by output path.\n"
            + "If the output path is unspecified the ${deploy_loc}/${project_name} is cleared instead."));

    DELETE_HIBERNATE_JAVA_SOURCES = new DeploymentTaskType("Delete Hibernate Java Sources", null, null,
        "Deletes the Hibernate *.java source files from the generated application.");

    JAR_DESCRIPTOR_FOLDER = new DeploymentTaskType("JAR Descriptor Folder", null, null,
        "Replaces the descriptor folder with a single JAR file and stores it in the generated application library folder.");
    
    // Each generation task gets its own stopOnErrors flag stored as the string "false" for both
    // default and initial value; Mobile App Code further down uses "true" as its initial value
    // instead.
    properties = Lists.newArrayList();
    properties.add(new BooleanProperty("stopOnErrors", "Stop plan execution on generation errors",
        Boolean.FALSE.toString(), Boolean.FALSE.toString(), false));
    GENERATE_MOBILE_APPLICATION = new DeploymentTaskType("Generate Mobile Application", null, properties,
        ("Performs a generation of the Mobile project into the output folder.\n"
            + "If the output path is unspecified the ${deploy_loc}/${project_name} is used instead."));

    properties = Lists.newArrayList();
    properties.add(new BooleanProperty("stopOnErrors", "Stop plan execution on generation errors",
        Boolean.FALSE.toString(), Boolean.FALSE.toString(), false));
    GENERATE_WEB_APPLICATION = new DeploymentTaskType("Generate Web Application", null, properties,
        ("Performs a full generation of the Web project into the output folder.\n"
            + "If the output path is unspecified the ${deploy_loc}/${project_name} is used instead."));

    properties = Lists.newArrayList();
    properties.add(new BooleanProperty("stopOnErrors", "Stop plan execution on generation errors",
        Boolean.FALSE.toString(), Boolean.FALSE.toString(), false));
    // The enterprise variant also lets the user choose sub-projects to exclude, under the
    // attribute "excludingSubProjects".
    properties.add(new EnterpriseSubProjectsPropertiesProperty("excludingSubProjects", null, null, null));
    GENERATE_ENTERPRISE_APPLICATION = new DeploymentTaskType("Generate Enterprise Application", null, properties,
        ("Performs a full generation of the Enterprise project into the output folder.\n"
            + "If the output path is unspecified the ${deploy_loc}/${project_name} is used instead."));

    // The file name starts as "${project_name}.war" and is validated; the delete-folder flag has
    // default "false" but initial value "true", so the two values deliberately differ.
    properties = Lists.newArrayList();
    properties.add(new StringProperty("fileName", "Filename", null, "${project_name}.war", true));
    properties.add(new BooleanProperty("deleteDeploymentFolder", "Delete Deployment Folder", Boolean.FALSE.toString(),
        Boolean.TRUE.toString(), false));
    WAR = new DeploymentTaskType("WAR", "fileName", properties,
        ("Packages the application into a Web application archive (WAR) file and stores it in the output folder.\n"
            + "If the output path is unspecified the ${deploy_loc} is used instead."));

    properties = Lists.newArrayList();
    properties.add(new StringProperty("fileName", "Filename", null, "${project_name}.ear", true));
    properties.add(new BooleanProperty("deleteDeploymentFolder", "Delete Deployment Folder", Boolean.FALSE.toString(),
        Boolean.TRUE.toString(), false));
    EAR = new DeploymentTaskType("EAR", "fileName", properties,
        ("Packages the application into a Web application archive (EAR) file and stores it in the output folder.\n"
            + "If the output path is unspecified the ${deploy_loc} is used instead."));
    
    // The "databases" attribute is the main one and is built with multi set to true, whereas
    // Execute SQL below uses a single-database selector.
    properties = Lists.newArrayList();
    properties.add(new DatabasesProperty("databases", "Databases", null, null, true, false));
    SYNCHRONIZE_DATABASES = new DeploymentTaskType("Synchronize Databases", "databases", properties,
        ("Automatically synchronizes the selected runtime databases with their local definitions.\n"
            + "The tasks could also synchronize custom tables and views definitions if the"
            + " local and runtime databases are both MySQL databases."));
    
    // Deploy Application and Deploy Business Process get empty property lists and are removed from
    // TYPES at the end of this block, so only getType can reach them.
    properties = Lists.newArrayList();
    DEPLOY_APPLICATION = new DeploymentTaskType("Deploy Application", null, properties,
        "Deploys the generated application.");
    
    properties = Lists.newArrayList();
    DEPLOY_BUSINESS_PROCESS = new DeploymentTaskType("Deploy Business Process", null, properties,
        "Deploys the business process.");
    
    // The SQL file is the main attribute, and the statement separator starts as ";" with an empty
    // default.
    properties = Lists.newArrayList();
    properties.add(new FileProperty("file", "SQL script file", null, null, false, true));
    properties.add(new DatabasesProperty("database", "Database", null, null, false, true));
    properties.add(new StringProperty("separator", "Statement Separator", null, ";", false));
    properties.add(new BooleanProperty("enableTransaction", "Enable SQL Transaction", Boolean.FALSE.toString(),
        Boolean.TRUE.toString(), false));
    EXECUTE_SQL = new DeploymentTaskType("Execute SQL", "file", properties, "Execute SQL script on a database.");
    
    properties = Lists.newArrayList();
    properties.add(new WebContentFoldersPropertiesProperty("webContentFolders", null, null, null));
    COPY_ADDITIONAL_FOLDERS = new DeploymentTaskType("Copy Additional Folders", null, properties,
        "Each folder will be deployed in the root of the application respecting the specified order.");
    
    // The document format property is built first and kept in a local because the diagram width,
    // diagram format and section filter properties all hold it and read its default when deciding
    // whether to disable themselves.
    properties = Lists.newArrayList();
    DocumentFormatProperty documentFormatProperty = 
        new DocumentFormatProperty("docFormat", "Format");
    properties.add(documentFormatProperty);
    properties.add(new DirectoryProperty("targetPath", "Output Path", null, null, true, true));
    // Each TitleProperty has the same attribute name "$TitleProperty", so properties in this list
    // cannot be told apart by attrName alone where titles are involved.
    properties.add(new TitleProperty("Document properties:"));
    properties.add(new StringProperty("author", "Author", "", "", false));
    properties.add(new StringProperty("title", "Title", "", "", false));
    properties.add(new StringProperty("companyName", "Company", "", "", false));
    properties.add(new FileProperty("logoFilePath", "Logo", null, null, true, false));
    properties.add(new TitleProperty("Generation options:"));
    // Diagram width is stored under "maxDiagramWidthStr" with default "0" and initial "1200", and
    // is disabled when the format is PDF or RTF.
    properties.add(new DiagramWidthProperty("Max diagram width", documentFormatProperty));
    properties.add(new DiagramFormatProperty("Diagram format", documentFormatProperty));
    properties.add(new TitleProperty("Content options:"));
    // Adds one boolean property per custom preference from the generation settings factory, using
    // the preference key as attrName and its default converted to "true" or "false"; the initial
    // value is null, which Property turns into "".
    for(CustomBooleanPref pref :
      WebMLGenerationSettingsFactory.INSTANCE.getCustomBooleanPrefList()) {
      properties.add(new BooleanProperty(pref.key, pref.label,
          Boolean.toString(pref.defaultValue), null, false));
    }
    properties.add(new DocumentXPathContentProperty());
    properties.add(new TitleProperty("Sections:"));
    // The summary filter offers only show-all and show-commented choices and uses the base
    // isForceDisabled, which returns false for every format.
    properties.add(new SectionFilterProperty("summarySectionFilter", "Summary",
        SectionFilter.SHOW_ALL.name(), documentFormatProperty, new SectionFilter[] {
          SectionFilter.SHOW_ALL,
          SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS
        }));
    // The details filter adds SHOW_NONE and overrides isForceDisabled so that it is disabled only
    // for RTF.
    properties.add(new SectionFilterProperty("detailsSectionFilter", "Details",
        SectionFilter.SHOW_ALL.name(), documentFormatProperty, new SectionFilter[] {
          SectionFilter.SHOW_ALL,
          SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS,
          SectionFilter.SHOW_NONE
        }) {
      // The format value is resolved with Kind.valueOf; if that yields null, the format property's
      // default id is resolved instead, and the result is true only when the kind is RTF.
      @Override
      public boolean isForceDisabled(String kindValue) {
        Kind kind = Kind.valueOf(kindValue);
        if(kind == null) {
          kind = Kind.valueOf(documentFormatProperty.defaultValue);
        }
        if(kind == Kind.RTF) {
          return true;
        }
        return false;
      }
    });
    // Its main attribute is the format property's name, "docFormat", and getLabel turns a stored
    // format id into the matching Kind label, returning the value unchanged when no Kind has that
    // id.
    GENERATE_DOCUMENTATION = new DeploymentTaskType("Generate Documentation", 
        documentFormatProperty.attrName, properties, "Performs document generation of the project.") {
      @Override
      public String getLabel(String value) {
        for(Kind k : Kind.values()) {
          if(k.id.equals(value)) {
            return k.label;
          }
        }
        return value;
      }
    };
    
    properties = Lists.newArrayList();
    // Unlike the other generation tasks, the stopOnErrors flag here starts as "true" while its
    // default stays "false".
    properties.add(new BooleanProperty("stopOnErrors", "Stop plan execution on generation errors",
        Boolean.FALSE.toString(), Boolean.TRUE.toString(), false));
    GENERATE_MOBILE_APP_CODE = new DeploymentTaskType("Generate Mobile App Code", null, properties,
        ("Performs a full generation of the Mobile project into the output folder.\n"
            + "If the output path is unspecified the ${mobileapps_loc}/${project_name} is used instead."));

    properties = Lists.newArrayList();
    BUILD_MOBILE_APP = new DeploymentTaskType("Build Mobile App", null, properties,
        ("Deploys the Mobile App into the build folder.\nIf the build path is unspecified"
            + " the ${build_loc} is used instead.\nFinally creates the app package file (.apk for"
            + " Android apps or .ipa for iOS apps) downloadable from the App Dashboard page."));
    
    properties = Lists.newArrayList();
    GENERATE_BPM_ENGINE = new DeploymentTaskType("Generate BPM Engine", null, properties,
        ("Performs a full generation of the BPM Engine into the output folder.\n"
            + "If the output path is unspecified the ${build_loc}/BPM engine/${project_name} is used instead."));

    properties = Lists.newArrayList();
    GENERATE_PROCESS_ARCHIVE = new DeploymentTaskType("Generate Process Archive", null, properties,
        ("Performs a full generation of the selected Processes into the output folder.\n"
            + "If the output path is unspecified the ${build_loc}/Process archive/${project_name} is used instead."));
    
    // Engine URL, user name and password all start as "" and are not validated.
    properties = Lists.newArrayList();
    properties.add(new StringProperty("bpmEngineUrl", "BPM Engine URL", null, "", false));
    properties.add(new StringProperty("bpmUsername", "Username", null, "", false));
    PasswordProperty bpmPasswordProperty = new PasswordProperty("bpmPassword", "Password", 
        null, "", false);
    properties.add(bpmPasswordProperty);
    // The hidden companion attribute is named from the password attribute, giving
    // "bpmPassword.crypted", and holds a value that is not shown on screen.
    properties.add(new HiddenProperty(bpmPasswordProperty.attrName+".crypted"));
    DEPLOY_PROCESS_ARCHIVE = new DeploymentTaskType("Deploy Process Archive", null, properties,
        ("Upload the generated Process Archive on the BPM Engine configured using the available properties."));
  
    // These removals run after every type is registered, so the three types leave the list
    // returned by getAvailableTypes but stay in TYPES_BY_ID and are still found by getType.
    TYPES.remove(DEPLOY_APPLICATION);
    TYPES.remove(DEPLOY_BUSINESS_PROCESS);
    TYPES.remove(GENERATE_DOCUMENTATION);
  }
  
  /**
   * The id doubles as the display name and the lookup key for getType, and toString returns it.
   */
  public final String id;
  /**
   * Names the attribute that identifies a configured task of this type, such as "fileName" for
   * WAR; it is "" for types that have none.
   */
  public final String mainAttrName;
  public final String description;
  /**
   * The list is either an empty list or an unmodifiable view of the list passed to the
   * constructor.
   */
  private List<Property> properties;
  
  private DeploymentTaskType(final String id, final String mainAttrName, final List<Property> properties,
      final String description) {
    this.id = id;
    this.mainAttrName = Strings.nullToEmpty(mainAttrName);
    // A null list is replaced by an empty list, so callers of getProperties do not need to check
    // for null.
    if (properties == null) {
      this.properties = Collections.emptyList();
    } else {
      this.properties = Collections.unmodifiableList(properties);
    }
    this.description = Strings.nullToEmpty(description);
    // Registration happens inside the constructor, so the anonymous subclasses created in the
    // static block are registered too.
    TYPES_BY_ID.put(id, this);
    TYPES.add(this);
  }
  
  /**
   * The base implementation returns the value as is; only the documentation type overrides it to
   * map format ids to labels.
   */
  public String getLabel(String value) {
    return value;
  }
  
  /**
   * Returns a read-only view of TYPES, so later changes to TYPES would show through it.
   */
  public static final List<DeploymentTaskType> getAvailableTypes() {
    return Collections.unmodifiableList(TYPES);
  }

  /**
   * Returns null for an id that was never registered; types removed from the available list can
   * still be found here.
   */
  public static final DeploymentTaskType getType(final String id) {
    return TYPES_BY_ID.get(id);
  }
  
  public final List<Property> getProperties() {
    return properties;
  }
  
  @Override
  public final String toString() {
    return id;
  }
  
  /**
   * Base for every configurable attribute; the constructor turns null strings into "" and rejects
   * a missing attribute name.
   */
  public abstract static class Property {
    
    public final String attrName;
    public final boolean canBeValidated;
    public final String label;
    public final String defaultValue;
    public final String initialValue;
    
    Property(final String attrName, final String label, final String defaultValue, final String initialValue, boolean canBeValidated) {
      this.attrName = nullToEmpty(attrName);
      this.label = nullToEmpty(label);
      this.defaultValue = nullToEmpty(defaultValue);
      this.initialValue = nullToEmpty(initialValue);
      // The check runs after null has been turned into "", so both a null and an empty attribute
      // name cause an IllegalArgumentException with no message.
      if (isNullOrEmpty(this.attrName)) {
        throw new IllegalArgumentException();
      }
      this.canBeValidated = canBeValidated;
    }
    
  }
  
  /**
   * Its label is fixed as "Hidden" and its default and initial values are "", so it carries only
   * an attribute name.
   */
  public static class HiddenProperty extends Property {
    
    HiddenProperty(final String attrName) {
      super(attrName, "Hidden", null, null, false);
    }
    
  }
  
  /**
   * Base for properties chosen from a list of options; subclasses supply the options through
   * fillItems.
   */
  public abstract static class ComboProperty extends Property {
    
    ComboProperty(final String attrName, final String label, final String defaultValue, final String initialValue, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
    }
    
    /**
     * Implementations put display label to stored value into the map in the order the options
     * should appear; a repeated label would replace the earlier entry.
     */
    public abstract void fillItems(LinkedHashMap<String, String> label2value);
    
  }
  
  /**
   * Represents a section heading in the property list rather than a stored setting; the heading
   * text lives in title, not in label.
   */
  public static final class TitleProperty extends Property {
    
    public final String title;
    
    TitleProperty(final String title) {
      // The attribute name is "$" plus the simple class name, "$TitleProperty", which satisfies
      // the non-empty name check without taking a real setting name.
      super("$" + TitleProperty.class.getSimpleName(), null, null, null, false);
      this.title = nullToEmpty(title);
    }
  }
  
  /**
   * Chooses the documentation output format; its stored values are Kind ids, and the other
   * documentation properties read its default when a format value cannot be resolved.
   */
  public static final class DocumentFormatProperty 
  extends ComboProperty {
    
    DocumentFormatProperty(String attrName, String label) {
      // The default is the MULTI_HTML kind's id, and this property is marked for validation.
      super(attrName, label, Kind.MULTI_HTML.id, null, true);
    }

    /**
     * Lists every Kind in order of Kind.values(), mapping each kind's label to its id.
     */
    @Override
    public void fillItems(LinkedHashMap<String, String> label2value) {
      for(Kind k : Kind.values()) {
        label2value.put(k.label, k.id);
      }
    }
  }
  
  /**
   * Chooses the image format for diagrams, stored under "diagramFormatStr"; PNG is the default
   * because it is the first entry in ITEMS.
   */
  public static final class DiagramFormatProperty extends ComboProperty {

    /**
     * Each entry is used as both the label and the stored value.
     */
    private static final String[] ITEMS = new String[] {
      "PNG",
      "JPEG"
    };
    
    public final DocumentFormatProperty documentFormatProperty;
    
    DiagramFormatProperty(String label, DocumentFormatProperty documentFormatProperty) {
      // checkNotNull throws a NullPointerException if no format property is given, because
      // isForceDisabled needs it.
      super("diagramFormatStr", label, ITEMS[0], null, false);
      this.documentFormatProperty = Preconditions.checkNotNull(documentFormatProperty);
    }

    @Override
    public void fillItems(LinkedHashMap<String, String> label2value) {
      for(String v : ITEMS) {
        label2value.put(v, v);
      }
      
    }
    
    /**
     * Resolves the format value with Kind.valueOf, falls back to the format property's default
     * when that yields null, and disables diagram format for PDF and RTF, for example returning
     * true for RTF and false for MULTI_HTML.
     */
    public boolean isForceDisabled(String kindValue) {
      Kind kind = Kind.valueOf(kindValue);
      if(kind == null) {
        kind = Kind.valueOf(documentFormatProperty.defaultValue);
      }
      if(kind == Kind.PDF || kind == Kind.RTF) {
        return true;
      }
      return false;
    }
    
  }
  
  /**
   * Numeric diagram width stored as a string, and marked for validation.
   */
  public static final class DiagramWidthProperty extends Property {

    public final DocumentFormatProperty documentFormatProperty;
    
    DiagramWidthProperty(String label, DocumentFormatProperty documentFormatProperty) {
      super("maxDiagramWidthStr", label, "0", Integer.toString(1200), true);
      this.documentFormatProperty = Preconditions.checkNotNull(documentFormatProperty);
    }
    
    /**
     * Uses the same resolve-then-fallback steps and the same PDF and RTF rule as the diagram
     * format property.
     */
    public boolean isForceDisabled(String kindValue) {
      Kind kind = Kind.valueOf(kindValue);
      if(kind == null) {
        kind = Kind.valueOf(documentFormatProperty.defaultValue);
      }
      if(kind == Kind.PDF || kind == Kind.RTF) {
        return true;
      }
      return false;
    }
    
  }
  
  /**
   * Offers a chosen subset of SectionFilter values for one documentation section; the subclass in
   * the static block changes when it is disabled.
   */
  public static class SectionFilterProperty 
  extends ComboProperty {
    
    public final DocumentFormatProperty documentFormatProperty;
    /**
     * The array is kept without copying, and its order is the order of the options in fillItems.
     */
    private final SectionFilter[] filters;

    SectionFilterProperty(final String attrName, final String label, final String defaultValue, 
        final DocumentFormatProperty documentFormatProperty, 
        final SectionFilter[] filters) {
      super(attrName, label, defaultValue, null, false);
      this.documentFormatProperty = Preconditions.checkNotNull(documentFormatProperty);
      this.filters = Preconditions.checkNotNull(filters);
    }
    
    /**
     * Maps each filter's label to its enum name, for example SHOW_ALL's label to "SHOW_ALL", which
     * is the form used for the default value in the static block.
     */
    @Override
    public void fillItems(LinkedHashMap<String, String> label2value) {
      for(SectionFilter f : filters) {
        label2value.put(f.label, f.name());
      }
    }

    /**
     * Returns false in this base class, so a section filter stays enabled for every format unless
     * a subclass overrides this.
     */
    public boolean isForceDisabled(String kindValue) {
      return false;
    }
    
  }
  
  /**
   * Directory-valued attribute; useVariables is a per-property flag, and the documentation output
   * path sets it to true.
   */
  public static final class DirectoryProperty extends Property {
    
    private final boolean useVariables;

    DirectoryProperty(final String attrName, final String label, final String defaultValue, final String initialValue, 
        final boolean useVariables, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
      this.useVariables = useVariables;
    }
    
    public boolean useVariables() {
      return useVariables;
    }
  }
  
  /**
   * Shared base for file-valued attributes holding a variables flag and optional filter
   * extensions.
   */
  public static abstract class AbstractFileProperty extends Property {
    
    private String[] filterExtensions;
    private final boolean useVariables;
    
    AbstractFileProperty(final String attrName, final String label, final String defaultValue, final String initialValue, 
        final boolean useVariables, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
      this.useVariables = useVariables;
    }
    public final boolean useVariables() {
      return useVariables;
    }
    /**
     * Returns null until setFilterExtensions has been called, and returns the stored array itself,
     * not a copy.
     */
    public final String[] getFilterExtensions() {
      return filterExtensions;
    }
    
    /**
     * Package-private, so only code in this package can set the extensions; the array is stored as
     * given.
     */
    final void setFilterExtensions(final String[] filterExtensions) {
      this.filterExtensions = filterExtensions;
    }
  }
  
  public static final class FileProperty extends AbstractFileProperty {

    FileProperty(final String attrName, final String label, final String defaultValue, final String initialValue, final boolean useVariables, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, useVariables, canBeValidated);
    }
    
  }
  
  /**
   * Workspace files are built with useVariables fixed to false, regardless of the caller.
   */
  public static class WorkspaceFileProperty extends AbstractFileProperty {

    WorkspaceFileProperty(final String attrName, final String label, final String defaultValue, final String initialValue, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, false, canBeValidated);
    }
    
  }
  
  public static final class AntBuildFileProperty extends WorkspaceFileProperty {
    
    /**
     * Relative paths of two template build files exposed as constants.
     */
    public static final String BASE_WEB_TEMPLATE_FILENAME = "Scripts/CustomWeb.xml";
    public static final String BASE_MOBILE_TEMPLATE_FILENAME = "Scripts/CustomMobile.xml";

    AntBuildFileProperty(final String attrName, final String label, final String defaultValue, final String initialValue, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
    }
    
  }
  
  /**
   * Ant target selector tied to a build file property; unlike the other dependents here, it does
   * not check that property for null.
   */
  public static final class AntTargetProperty extends Property {
    
    public final AntBuildFileProperty antBuildFileProperty;

    AntTargetProperty(final String attrName, final String label, final String defaultValue, final String initialValue,
        AntBuildFileProperty antBuildFileProperty) {
      super(attrName, label, defaultValue, initialValue, false);
      this.antBuildFileProperty = antBuildFileProperty;
    }
    
  }
  
  public static final class AntPropertiesProperty extends Property {

    AntPropertiesProperty(final String attrName, final String label, final String defaultValue, final String initialValue) {
      super(attrName, label, defaultValue, initialValue, false);
    }
    
  }
  
  public static final class EnterpriseSubProjectsPropertiesProperty extends Property {

    EnterpriseSubProjectsPropertiesProperty(final String attrName, final String label, final String defaultValue, final String initialValue) {
      super(attrName, label, defaultValue, initialValue, false);
    }
    
  }
  
  public static final class WebContentFoldersPropertiesProperty extends Property {

    WebContentFoldersPropertiesProperty(final String attrName, final String label, final String defaultValue, final String initialValue) {
      super(attrName, label, defaultValue, initialValue, false);
    }
    
  }

  /**
   * Boolean values are kept as the strings "true" or "false", as produced by Boolean.toString in
   * the static block.
   */
  public static final class BooleanProperty extends Property {
    
    BooleanProperty(final String attrName, final String label, final String defaultValue, final String initialValue, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
    }
    
  }
  
  public static final class StringProperty extends Property {

    StringProperty(final String attrName, final String label, final String defaultValue, final String initialValue, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
    }
    
  }
  
  /**
   * The password value is held as a plain string like other properties; the "bpmPassword.crypted"
   * hidden property is registered next to it.
   */
  public static final class PasswordProperty extends Property {

    PasswordProperty(final String attrName, final String label, final String defaultValue, final String initialValue, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
    }
    
  }
  
  public static final class DatabasesProperty extends Property {
    
    /**
     * True when several databases may be chosen, as in Synchronize Databases, and false for the
     * single database of Execute SQL.
     */
    public final boolean multi;
    
    DatabasesProperty(final String attrName, final String label, final String defaultValue, final String initialValue, final boolean multi, boolean canBeValidated) {
      super(attrName, label, defaultValue, initialValue, canBeValidated);
      this.multi = multi;
    }
  }
}
