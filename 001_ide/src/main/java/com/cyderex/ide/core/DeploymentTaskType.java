/*
 * Defines a fixed set of deployment task kinds, each with an id, a short label, a description, an
 * optional main attribute name and a list of property descriptors. The static initializer creates
 * the seven public constants. Each constructor call registers its instance in an id map and in an
 * ordered list, and the lookup methods read only from these two. Each property can build a
 * clipboard attribute descriptor, and its subclass decides which descriptor kind it is.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class DeploymentTaskType {
	/**
	 * Runs Ant on a supplied buildfile 
	 */
	public static final DeploymentTaskType ANT;

	/**
	 * Copies the Web application from its output path to the deployment folder 
	 * addressed by <code>${deploy_loc}/${project_name}</code>
	 */
	public static final DeploymentTaskType COPY_LOCAL_WEBAPP;

	/**
	 * Wipes out the deployment folder addressed by <code>${deploy_loc}/${project_name}</code>
	 */
	public static final DeploymentTaskType CLEAR_DEPLOYMENT_FOLDER;

	/**
	 * Delete the Hibernate <code>*.java</code> source files from the folder <code>${deploy_loc}/${project_name}/WEB-INF/classes </code>
	 */
	public static final DeploymentTaskType DELETE_HIBERNATE_JAVA_SOURCES;

	/**
	 * Replace the descriptor folder with a single JAR file and stores it in the <code>${deploy_loc}/${project_name}/WEB-INF/lib</code> folder
	 */
	public static final DeploymentTaskType JAR_DESCRIPTOR_FOLDER;

	/**
	 * Performs a full generation of the Web project into the deployment folder 
	 * addressed by <code>${deploy_loc}/${project_name}</code>
	 */
	public static final DeploymentTaskType GENERATE_FULL_WEB_PROJECT;

	/**
	 * Packages the application into a Web application archive (WAR) file and stores it in the <code>${deploy_loc}</code> folder 
	 */
	public static final DeploymentTaskType WAR;

	/**
	 * Keys are type ids. This field and TYPES are declared above the static block because the
	 * constructor writes to both while that block runs; moved below it, they would still be null
	 * at that point.
	 */
	private static final Map<String, DeploymentTaskType> TYPES_BY_ID = new HashMap<>();

	/**
	 * Keeps the types in creation order, so values() follows the order of the static block: ANT
	 * first, WAR last.
	 */
	private static final List<DeploymentTaskType> TYPES = new ArrayList<>();

	static {
		// Each type gets its own new list because the constructor only wraps the list it is given
		// as unmodifiable. If one list were reused and cleared, an earlier type's properties would
		// change with it.
		List<Property> properties = new ArrayList<>();
		WorkspaceFileProperty workspaceFileProperty = new WorkspaceFileProperty("buildFile", "Build File", null, null);
		workspaceFileProperty.setDeploymentSourceFile("Deployment/Custom.xml");
		properties.add(workspaceFileProperty);
		ANT = new DeploymentTaskType("Ant", "Ant", null, properties, "Runs Ant on a supplied buildfile ");
		properties = new ArrayList<>();
		COPY_LOCAL_WEBAPP = new DeploymentTaskType("Copy Local WebApp", "Copy Local", null, properties, "Copies the Web application from its output path to the deployment folder addressed by ${deploy_loc}/${project_name}");
		properties = new ArrayList<>();
		CLEAR_DEPLOYMENT_FOLDER = new DeploymentTaskType("Clear Deployment Folder", "Clear", null, properties, "Wipes out the deployment folder addressed by ${deploy_loc}/${project_name}");
		properties = new ArrayList<>();
		DELETE_HIBERNATE_JAVA_SOURCES = new DeploymentTaskType("Delete Hibernate Java Sources", "Del Hibernate Java", null, properties,
				"Delete the Hibernate *.java source files from the folder ${deploy_loc}/${project_name}/WEB-INF/classes ");
		properties = new ArrayList<>();
		JAR_DESCRIPTOR_FOLDER = new DeploymentTaskType("JAR Descriptor Folder", "JAR", null, properties,
				"Replace the descriptor folder with a single JAR file and stores it in the ${deploy_loc}/${project_name}/WEB-INF/lib folder");
		properties = new ArrayList<>();
		properties.add(new DeploymentConfigurationProperty("deploymentConfiguration", "Deployment Configuration", null, null));
		// The main attribute name matches the attrName of this type's only property. WAR does the
		// same below with "fileName"; types given null get an empty string.
		GENERATE_FULL_WEB_PROJECT = new DeploymentTaskType("Generate Full Web Project", "Generate", "deploymentConfiguration", properties,
				"Performs a full generation of the Web project into the deployment folder addressed by ${deploy_loc}/${project_name}");
		properties = new ArrayList<>();
		StringProperty fileProperty = new StringProperty("fileName", "Filename", null, "${project_name}.war");
		properties.add(fileProperty);
		// Default value "false" and initial value "true" are distinct fields, so a new task starts
		// with the folder deleted, while "false" stays the fallback value.
		properties.add(new BooleanProperty("deleteDeploymentFolder", "Delete Deployment Folder", "false", "true"));
		WAR = new DeploymentTaskType("WAR", "WAR", "fileName", properties,
				"Packages the application into a Web application archive (WAR) file and stores it in the ${deploy_loc} folder");
		properties = new ArrayList<>();
		properties.add(new BooleanProperty("boolean", "Boolean", null, null));
		properties.add(new StringProperty("string", "String", null, null));
		properties.add(new FileProperty("fileName", "Filename", null, null));
		properties.add(new WorkspaceFileProperty("wsFileName", "Workspace Filename", null, null));
		properties.add(new DeploymentConfigurationProperty("deploymentConfiguration", "Deployment Configuration", null, null));
		properties.add(new DeploymentPlanProperty("deploymentPlan", "Deployment Plan", null, null));
	}

	/**
	 * A zero-length array passed to toArray, which then returns a new array sized to the list.
	 */
	private static DeploymentTaskType[] EMPTY_ARRAY = new DeploymentTaskType[0];

	/**
	 * Returns a new array on each call, so callers can change it without touching the registry.
	 */
	public static final DeploymentTaskType[] values() {
		return TYPES.toArray(EMPTY_ARRAY);
	}

	/**
	 * Copies the key set, so the caller gets a list it can change. Its order is the HashMap's, not
	 * creation order.
	 */
	public static final List<String> ids() {
		return new ArrayList<>(TYPES_BY_ID.keySet());
	}

	/**
	 * Returns null for an unknown id and also for a null id.
	 */
	public static final DeploymentTaskType getType(final String id) {
		return TYPES_BY_ID.get(id);
	}

	public final String id;

	public final String shortLabel;

	public final String mainAttrName;

	private List<Property> properties;

	public final String description;

	/**
	 * The single attribute type used by every clipboard descriptor the property classes create.
	 */
	private static final ModelDocAttributeType WEBMLDOC_ATTRIBUTE_TYPE = ModelDocAttributeType.GENERAL;

	/**
	 * Private, so the constants above are the only instances. If an id were repeated, the map
	 * would keep the later instance while the list kept both, and values() and ids() would then
	 * differ in length.
	 */
	private DeploymentTaskType(final String id, final String shortLabel, String mainAttrName, final List<Property> properties, String description) {
		super();
		this.id = id;
		this.shortLabel = shortLabel;
		// A null main attribute name is stored as "", so callers test for empty rather than null.
		this.mainAttrName = StringUtils.defaultString(mainAttrName);
		this.properties = Collections.unmodifiableList(properties);
		this.description = StringUtils.defaultString(description);
		TYPES_BY_ID.put(id, this);
		TYPES.add(this);
	}

	public final List<Property> getProperties() {
		return properties;
	}

	@Override
	public final String toString() {
		return id;
	}

	/**
	 * Builds an id-refs descriptor, so the value is treated as a reference to other elements
	 * instead of plain text.
	 */
	public static final class DeploymentConfigurationProperty extends Property {

		public DeploymentConfigurationProperty(final String attrName, String label, String defaultValue, String initialValue) {
			super(attrName, label, defaultValue, initialValue);
		}

		@Override
		public IClipboardAttributeDescriptor createClipboardAttributeDescriptor() {
			return new ClipboardIdRefsAttributeDescriptor(attrName, label, WEBMLDOC_ATTRIBUTE_TYPE);
		}

	}

	public static final class DeploymentPlanProperty extends Property {

		public DeploymentPlanProperty(final String attrName, String label, String defaultValue, String initialValue) {
			super(attrName, label, defaultValue, initialValue);
		}

		@Override
		public IClipboardAttributeDescriptor createClipboardAttributeDescriptor() {
			return new ClipboardIdRefsAttributeDescriptor(attrName, label, WEBMLDOC_ATTRIBUTE_TYPE);
		}

	}

	/**
	 * The only property kind whose descriptor is boolean-typed.
	 */
	public static final class BooleanProperty extends Property {

		public BooleanProperty(final String attrName, String label, String defaultValue, String initialValue) {
			super(attrName, label, defaultValue, initialValue);
		}

		@Override
		public IClipboardAttributeDescriptor createClipboardAttributeDescriptor() {
			return new ClipboardBooleanAttributeDescriptor(attrName, label, WEBMLDOC_ATTRIBUTE_TYPE);
		}

	}

	/**
	 * Adds nothing, so it keeps the plain descriptor from Property.
	 */
	public static final class StringProperty extends Property {

		public StringProperty(final String attrName, String label, String defaultValue, String initialValue) {
			super(attrName, label, defaultValue, initialValue);
		}

	}

	public static final class FileProperty extends Property {

		/**
		 * Stays null until setFilterExtensions is called, and the getter then returns null.
		 */
		private String[] filterExtensions;

		public FileProperty(final String attrName, String label, String defaultValue, String initialValue) {
			super(attrName, label, defaultValue, initialValue);
		}

		public String[] getFilterExtensions() {
			return filterExtensions;
		}

		/**
		 * Package-private, so only code in this package can set the extensions.
		 */
		void setFilterExtensions(String[] filterExtensions) {
			this.filterExtensions = filterExtensions;
		}

	}

	public static final class WorkspaceFileProperty extends Property {

		private String[] filterExtensions;

		/**
		 * ANT's build file property sets this to "Deployment/Custom.xml" in the static block, and
		 * other instances keep null.
		 */
		private String deploymentSourceFile;

		public WorkspaceFileProperty(final String attrName, String label, String defaultValue, String initialValue) {
			super(attrName, label, defaultValue, initialValue);
		}

		public String[] getFilterExtensions() {
			return filterExtensions;
		}

		void setFilterExtensions(String[] filterExtensions) {
			this.filterExtensions = filterExtensions;
		}

		public String getDeploymentSourceFile() {
			return deploymentSourceFile;
		}

		public void setDeploymentSourceFile(String deploymentSourceFile) {
			this.deploymentSourceFile = deploymentSourceFile;
		}

	}

	/**
	 * Subclasses choose the descriptor kind by overriding createClipboardAttributeDescriptor.
	 * StringProperty, FileProperty and WorkspaceFileProperty keep the plain one.
	 */
	public static abstract class Property {

		public final String attrName;

		public final String label;

		public final String defaultValue;

		public final String initialValue;

		public Property(final String attrName, String label, String defaultValue, String initialValue) {
			super();
			// A null value for any of the four fields is stored as "", so none of these public
			// fields is ever null.
			this.attrName = StringUtils.defaultString(attrName);
			this.label = StringUtils.defaultString(label);
			this.defaultValue = StringUtils.defaultString(defaultValue);
			this.initialValue = StringUtils.defaultString(initialValue);
			// Rejects a missing name after the null-to-empty step. For example, null becomes ""
			// and "  " stays "  ", both count as blank, and the Eclipse Assert throws.
			Assert.isTrue(!StringUtils.isBlank(this.attrName));
		}

		/**
		 * The plain descriptor kind, used when a subclass does not override this method.
		 */
		public IClipboardAttributeDescriptor createClipboardAttributeDescriptor() {
			return new ClipboardAttributeDescriptor(attrName, label, WEBMLDOC_ATTRIBUTE_TYPE);
		}

	}

}
