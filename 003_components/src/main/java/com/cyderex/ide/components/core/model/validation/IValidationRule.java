/*
 * Root element of one validation rule definition. It holds the rule's type and contexts and names
 * the files and folders a rule uses. It locates the rule in a workspace folder or a bundle entry,
 * through methods handled by Components. As an IValidationContainer it also holds the rule's
 * properties and sub-elements.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.internal.core.Components;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.Namespace;

import org.eclipse.core.resources.IFolder;

public interface IValidationRule extends IValidationContainer {
	public interface Contexts extends IModelProperty {

	}

	/**
	 * Kept in TempNamespace; a stored value starts with WORKSPACE_PREFIX or BUNDLE_PREFIX to tell
	 * where the rule lives.
	 */
	@Namespace(TempNamespace.class)
	public interface Storage extends IModelProperty {
		public String WORKSPACE_PREFIX = "workspace:";

		public String BUNDLE_PREFIX = "bundle:";
	}

	public interface Type extends IModelProperty {
		/**
		 * Each constant pairs the stored text with its display label, e.g. SINGLE_PROPERTY stores
		 * "singleProperty" and shows "Single Property".
		 */
		public enum Value {
			SINGLE_PROPERTY("singleProperty", "Single Property"),

			OBJECT("object", "Object");

			private final String value;

			private final String label;

			private Value(String value, String label) {
				this.value = value;
				this.label = label;
			}

			/**
			 * Returns the stored text, which is what getType yields, not the enum name.
			 */
			public String get() {
				return value;
			}

			public String getLabel() {
				return label;
			}
		}
	}

	/**
	 * File and folder names expected inside a rule's folder; the rule's folders are grouped under
	 * GROUP_FOLDER_NAME.
	 */
	public String CONFIG_FILE_NAME = "ValidationRule.xml";

	public String LOGIC_FOLDER_NAME = "Logic";

	public String LAYOUT_FOLDER_NAME = "Layout";

	public String IMAGES_FOLDER_NAME = "Images";

	public String LOGIC_FILE_NAME = "Logic.template";

	public String WEB_LOGIC_FILE_NAME = "WebLogic.template";

	public String MOBILE_LOGIC_FILE_NAME = "MobileLogic.template";

	public String BUNDLE_FILE_NAME = "Bundle.xml";

	public String IMAGE_FILE_NAME = "16.png";

	public String GROUP_FOLDER_NAME = "ValidationRules";

	/**
	 * Raw stored text; compare it with Type.Value.get(), not with an enum constant.
	 */
	public String getType();

	public String getContexts();

	/**
	 * Folder of the rule in the workspace, handled by Components.
	 */
	@CustomMethod(Components.class)
	public IFolder getWorkspaceFolder();

	/**
	 * Bundle entry of the rule, handled by Components like getWorkspaceFolder.
	 */
	@CustomMethod(Components.class)
	public BundleEntry getBundleEntry();

	@CustomMethod(Components.class)
	public String getName();

	@CustomMethod(Components.class)
	public IComponentsProject getProject();

}
