/*
 * Turns plugin and validation property descriptions into processed, wrapped text and caches the
 * result per property object. It also builds the PropertyItemDescriptionKey used to look up the
 * description of a model element's property. Both caches are created or emptied in aboutToReInit,
 * so they must exist before either getPropertyDescription is called. createKey1 normalizes the
 * category, property key and element key from the element's type and project nature, then hands
 * them to createKey2, which applies shared aliases and upper-cases category and key. One lazily
 * created instance, bound to the com.cyderex.ide.ui bundle, is shared through getDefault.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Description provider for the "com.cyderex.ide.ui" bundle. It caches processed descriptions of
 * plugin and validation properties, and it builds description lookup keys from model elements.
 */
public final class WRPropertyDescriptionHelper extends
		MFPropertyItemDescriptionProvider {

	/**
	 * Cache from plugin property to its processed and wrapped description; it stays null until
	 * aboutToReInit first runs.
	 */
	private Map<IPluginProperty<?>, String> pluginProperty2DescMap;

	/**
	 * Same cache for validation properties, with the same lifetime.
	 */
	private Map<IValidationProperty, String> validationProperty2DescMap;

	/**
	 * Shared instance created on the first getDefault call; later calls return the same object.
	 */
	private static MFPropertyItemDescriptionProvider singleton;

	protected WRPropertyDescriptionHelper(Bundle bundle) {
		super(bundle);
	}

	public static MFPropertyItemDescriptionProvider getDefault() {
		if (singleton == null) {
			singleton = new WRPropertyDescriptionHelper(Platform
					.getBundle("com.cyderex.ide.ui")); //$NON-NLS-1$
		}
		return singleton;
	}
	
	/**
	 * Besides the inherited reinitialization, creates both caches on first use and clears them
	 * afterwards, so descriptions cached before a reinit are rebuilt on the next lookup.
	 */
	@Override
	protected void aboutToReInit() {
		super.aboutToReInit();
		if (this.pluginProperty2DescMap == null) {
			this.pluginProperty2DescMap = Maps.newHashMap();
		} else {
			this.pluginProperty2DescMap.clear();
		}
		if (this.validationProperty2DescMap == null) {
			this.validationProperty2DescMap = Maps.newHashMap();
		} else {
			this.validationProperty2DescMap.clear();
		}
	}

	/**
	 * Returns null for a null property. On a cache miss the raw description goes through
	 * processDescription into a buffer, the buffer text is wrapped, and that final string is
	 * stored, so later calls for an equal property skip both steps.
	 */
	public final String getPropertyDescription(IPluginProperty<?> property) {
		String descr = null;
		if (property != null) {
			descr = this.pluginProperty2DescMap.get(property);
			if (descr == null) {				
				StringBuffer sb = new StringBuffer();
				this.processDescription(property.getDescription(), sb);
				descr = this.wrap(sb.toString());
				this.pluginProperty2DescMap.put(property, descr);
			}
		}
		return descr;
	}

	public final String getPropertyDescription(IValidationProperty prop) {
		String descr = null;
		if (prop != null) {
			descr = this.validationProperty2DescMap.get(prop);
			if (descr == null) {
				StringBuffer sb = new StringBuffer();
				String pDescrText = prop.getDescriptionText();
				// Unlike the plugin variant, a null description text is replaced by an empty
				// string before processing, so the cached value is the wrapped form of empty text.
				this.processDescription(StringUtils.defaultString(pDescrText),
						sb);
				descr = this.wrap(sb.toString());
				this.validationProperty2DescMap.put(prop, descr);
			}
		}
		return descr;
	}

	
	/**
	 * Derives the element key from the model's type and narrows the key to one nature only for
	 * Mobile and Web projects. It always passes a null plural label, so createKey2 reuses the
	 * singular text for it.
	 */
	public final PropertyItemDescriptionKey createKey1(IMFElement model, String propertyCategory, String propertyKey) {
		// Category and key are upper-cased first so the comparisons below against upper-cased
		// group names ignore the caller's case; for example "Mobile" becomes "MOBILE" and matches
		// the MOBILE group name.
		propertyCategory = propertyCategory.toUpperCase(); 
		propertyKey = propertyKey.toUpperCase();

		String elementKey = null;
		if ("MOBILEMAPPING".equalsIgnoreCase(propertyCategory)) { //$NON-NLS-1$
			propertyCategory = WebMLPropertyGroup.MOBILEMAPPING.getName().toUpperCase();
		} else if (WebMLPropertyGroup.MOBILE.getName().toUpperCase().equals(propertyCategory)) {
			// The MOBILE category is redirected: domain models read their descriptions from the
			// DEPLOYMENT group, every other element from GENERAL.
			if (model instanceof IDomainModel) {
				propertyCategory = WebMLPropertyGroup.DEPLOYMENT.getName().toUpperCase();				
			} else {
				propertyCategory = MFCommonPropertyGroup.GENERAL.getName().toUpperCase();
			}
		}

		// Parameter-flow keys with text after "SOURCE " or "TARGET " are cut to the bare word,
		// e.g. "SOURCE UNIT" becomes "SOURCE"; the trailing space in the prefix leaves a key
		// already equal to "SOURCE" untouched.
		if (MFCommonPropertyGroup.GENERAL.getName().toUpperCase().equals(propertyCategory) && model instanceof IParameterFlow) {
			if (propertyKey.startsWith("SOURCE ")) { //$NON-NLS-1$
				propertyKey = "SOURCE"; //$NON-NLS-1$
			} else if (propertyKey.startsWith("TARGET ")) { //$NON-NLS-1$
				propertyKey = "TARGET"; //$NON-NLS-1$
			}
		}

		// Plugin components share one element key per kind: view components map to
		// "ViewComponent", all others to "Operation".
		if (model instanceof IPluginComponent) {
			@SuppressWarnings("rawtypes")
			final IPluginComponent pluginComponent = (IPluginComponent) model;
			elementKey = (pluginComponent instanceof IViewComponent) ? "ViewComponent" : "Operation"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (model instanceof ISubUnit) {
			// Sub-units in the AJAX category are described as view components under "AJAX FIELDS";
			// in any other category they use "SubComponent".
			if ("AJAX".equalsIgnoreCase(propertyCategory)) { //$NON-NLS-1$
				elementKey = "ViewComponent"; //$NON-NLS-1$
				propertyCategory = "AJAX Fields".toUpperCase(); //$NON-NLS-1$
			} else 
				elementKey = "SubComponent"; //$NON-NLS-1$
		} else {
			// Other elements are keyed by their qualified name, with the listed layout: and db:
			// names replaced by plain keys, e.g. "layout:Attribute" becomes "LayoutAttribute";
			// unlisted names pass through unchanged.
			elementKey = model.getQName().getQualifiedName();
			if ("layout:Cell".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "Cell";				 //$NON-NLS-1$
			} else if ("layout:CustomLocation".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "CustomLocation"; //$NON-NLS-1$
			} else if ("layout:Grid".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "Grid"; //$NON-NLS-1$
			} else if ("layout:Attribute".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "LayoutAttribute"; //$NON-NLS-1$
			} else if ("layout:Field".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "LayoutField";			 //$NON-NLS-1$
			} else if ("layout:Event".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "LayoutEvent";				 //$NON-NLS-1$
			} else if ("layout:Fragment".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "LayoutFragment";				 //$NON-NLS-1$
			} else if ("layout:SubPage".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "LayoutSubPage";				 //$NON-NLS-1$
			} else if ("layout:Component".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "LayoutComponent";				 //$NON-NLS-1$
			} else if ("layout:Row".equals(elementKey)) { //$NON-NLS-1$
				elementKey = "Row";				 //$NON-NLS-1$
			} else if ("db:Database".equals(elementKey)) {
				elementKey = "Database"; // $NON-NLS-3$
			} else if ("Parameter".equals(elementKey)) {
				elementKey = "Parameter"; // $NON-NLS-3$
			}
		
		}

		// The key stays nature-neutral with an empty id for any nature value other than Mobile or
		// Web.
		String onlyForNatureId = ""; //$NON-NLS-1$
		String natureId = getGenericWRNature(model);
		if ("com.cyderex.ide.MobileNature".equals(natureId) //$NON-NLS-1$
				|| "com.cyderex.ide.WebNature".equals(natureId)) { //$NON-NLS-1$
			onlyForNatureId = natureId;
		}
		
		return createKey2(elementKey, null, propertyCategory, propertyKey,
				onlyForNatureId);
	}

	/**
	 * Resolves the project through the file backing the element's root; when no file is found, a
	 * null project is passed on to CydeRexNatures.
	 */
	private static String getGenericWRNature(IMFElement model) {
		IFile modelFile = MFPlugin.getDefault().getFile(
				model.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		return CydeRexNatures.getGenericWRNature(project); 
	}

	/**
	 * Upper-casing happens only at the end, so the case-insensitive alias checks accept both the
	 * upper-case values from createKey1 and mixed-case input from other callers. The element key
	 * itself is not upper-cased.
	 */
	public final PropertyItemDescriptionKey createKey2(String elementKey, String pluralElementLabel,
			String propertyCategory, String propertyKey, String onlyForNatureId) {
		// The reference texts come from the element key before the aliasing below, so a key
		// renamed to "Generalization" still carries reference texts derived from "Class". A null
		// element key is treated as an empty string.
		String elementRefText = getSplittedByUpperChars(StringUtils
				.defaultString(elementKey));
		String elementRefsText = StringUtils.defaultIfEmpty(pluralElementLabel,
				elementRefText);
		// A null or empty category falls back to GENERAL, which the "Super Class" rule below
		// depends on.
		propertyCategory = StringUtils.defaultIfEmpty(propertyCategory,
				"GENERAL");

		propertyKey = StringUtils.defaultString(propertyKey);

		// Mapping-style category names are folded into the names the descriptions use, e.g.
		// "RuntimeMapping" becomes "RUNTIME".
		if ("SERVICES".equalsIgnoreCase(propertyCategory)) { //$NON-NLS-1$
			propertyCategory = "SERVICES/JOBS"; //$NON-NLS-1$
		} else if ("ADVANCEDMAPPING".equalsIgnoreCase(propertyCategory)) { //$NON-NLS-1$
			propertyCategory = "ADVANCED"; //$NON-NLS-1$
		} else if ("RUNTIMEMAPPING".equalsIgnoreCase(propertyCategory)) { //$NON-NLS-1$
			propertyCategory = "RUNTIME"; //$NON-NLS-1$
		}

		// Property aliases are tested in order and at most one applies. Example: key "Source Page"
		// on element "OKLINK" skips the LINK-only rule, becomes "Source", then "SOURCE" after
		// upper-casing; on "LINK" it would end as "SOURCE/SOURCE PAGE".
		if ("id".equalsIgnoreCase(propertyKey)) {
			propertyKey = "Identifier";
		} else if ("Super Class".equalsIgnoreCase(propertyKey)
				&& "GENERAL".equalsIgnoreCase(propertyCategory) 
				&& "Class".equalsIgnoreCase(elementKey)) {
			// Super-class descriptions are filed under the generalization element, so both the
			// property key and the element key are swapped.
			propertyKey = "Target Class"; //$NON-NLS-1$
			elementKey = "Generalization"; //$NON-NLS-1$
		} else if ((("TARGET".equalsIgnoreCase(propertyKey) || //$NON-NLS-1$
				"TARGET PAGE".equalsIgnoreCase(propertyKey)) && ( //$NON-NLS-1$
				"LINK".equalsIgnoreCase(elementKey) //$NON-NLS-1$
						|| "OKLINK".equalsIgnoreCase(elementKey) //$NON-NLS-1$
						|| "KOLINK".equalsIgnoreCase(elementKey)))) { //$NON-NLS-1$
			propertyKey = "Target/Target Page"; //$NON-NLS-1$
		} else if ((("SOURCE".equalsIgnoreCase(propertyKey) || //$NON-NLS-1$
				"SOURCE PAGE".equalsIgnoreCase(propertyKey)) && ( //$NON-NLS-1$
				"LINK".equalsIgnoreCase(elementKey) //$NON-NLS-1$
				))) {
			propertyKey = "Source/Source Page"; //$NON-NLS-1$
		} else if ((("SOURCE".equalsIgnoreCase(propertyKey) || //$NON-NLS-1$
				"SOURCE PAGE".equalsIgnoreCase(propertyKey)) && ( //$NON-NLS-1$
				"OKLINK".equalsIgnoreCase(elementKey) //$NON-NLS-1$
						|| "KOLINK".equalsIgnoreCase(elementKey)))) { //$NON-NLS-1$ 
			propertyKey = "Source"; //$NON-NLS-1$
		} else if ("Autocomplete Update Element CallBack".equalsIgnoreCase(propertyKey)) { //$NON-NLS-1$
			propertyKey = "Autoc. Update Callback"; //$NON-NLS-1$
		} else if ("Autocomplete After Update Element CallBack".equalsIgnoreCase(propertyKey)) { //$NON-NLS-1$
			propertyKey = "Autoc. After Update Callback"; //$NON-NLS-1$
		} else if ("Component Configuration".equalsIgnoreCase(propertyKey)) { //$NON-NLS-1$
			propertyKey = "Component Conf."; //$NON-NLS-1$
		} else if ("Horizontal Align".equalsIgnoreCase(propertyKey)) { //$NON-NLS-1$
			propertyKey = "Horiz. Align"; //$NON-NLS-1$
		}
		return new PropertyItemDescriptionKey(elementRefText,
				elementRefsText, elementKey, propertyCategory.toUpperCase(),
				propertyKey.toUpperCase(), onlyForNatureId);
	}
}
