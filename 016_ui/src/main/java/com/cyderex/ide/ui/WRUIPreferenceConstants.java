/*
 * Declares the plug-in's preference keys and fills an Eclipse preference store with their default
 * values. initializeDefaultValues writes defaults in this order: the modeling locale, a short name
 * prefix for each model element type, diagram flags and MIME-type lists, a severity for each
 * validation problem type, template editor colors, and runtime crypto, digest, port and update
 * settings. Prefix keys come from getPrefixPreferenceName, which other code can call to reach the
 * same key. setDefaultPrefix routes every prefix default through it. The method sets defaults and
 * reads them back, but never writes user values, so values a user has already stored stay in
 * effect.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.script.ITemplateColorConstants;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.model.validation.mobile.MobileValidator;
import com.cyderex.ide.model.validation.web.WebValidator;

import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;

/**
 * Constant definitions for plug-in preferences.
 */
public class WRUIPreferenceConstants {

	/**
	 * Single locale model {@value} constant.
	 */
	public final static String MODELING_LOCALE = "MODELING_LOCALE"; //$NON-NLS-1$

	/**
	 * Mime-types to consider as blob {@value} constant.
	 */
	public final static String MODELING_BLOB_MIME_TYPES = "MODELING_BLOB_MIME_TYPES"; //$NON-NLS-1$

	/**
	 * Mime-types to consider as string {@value} constant.
	 */
	public final static String MODELING_STRING_MIME_TYPES = "MODELING_STRING_MIME_TYPES"; //$NON-NLS-1$

	/**
	 * Mime-types to consider as URL {@value} constant.
	 */
	public final static String MODELING_URL_MIME_TYPES = "MODELING_URL_MIME_TYPES"; //$NON-NLS-1$

	/**
	 * Auto-placement setting for units {@value} constant.
	 */
	public final static String MODELING_LAYOUT_UNIT_AUTOPLACEMENT = "MODELING_LAYOUT_UNIT_AUTOPLACEMENT"; //$NON-NLS-1$

	/**
	 * The stored key is the string value, which differs from the field name. Renaming the field is
	 * harmless, but changing the string leaves values that users already saved under the old key
	 * unread.
	 */
	public final static String MODELING_SHOW_COMPONENT_PARTS = "MODELING_SHOW_COMPONENTS_PARTS"; //$NON-NLS-1$

	/**
	 * Color for script in templates {@value} constant.
	 */
	public final static String TEMPLATE_SCRIPT_COLOR = "TEMPLATE_SCRIPT_COLOR"; //$NON-NLS-1$

	/**
	 * Color for expressions in templates {@value} constant.
	 */
	public final static String TEMPLATE_EXPR_COLOR = "TEMPLATE_EXPR_COLOR"; //$NON-NLS-1$

	/**
	 * Color for JSP/HTML attribute values in templates {@value} constant.
	 */
	public final static String TEMPLATE_ATTRIBUTE_COLOR = "TEMPLATE_ATTRIBUTE_COLOR"; //$NON-NLS-1$

	/**
	 * Color for JSP/HTML directive in templates {@value} constant.
	 */
	public final static String TEMPLATE_DIRECTIVE_COLOR = "TEMPLATE_DIRECTIVE_COLOR"; //$NON-NLS-1$

	/**
	 * Color for Generation tags in templates {@value} constant.
	 */
	public final static String TEMPLATE_GENERATION_TAG_COLOR = "TEMPLATE_GENERATION_TAG_COLOR"; //$NON-NLS-1$

	/**
	 * Color for JSP tags in templates {@value} constant.
	 */
	public final static String TEMPLATE_JSP_TAG_COLOR = "TEMPLATE_JSP_TAG_COLOR"; //$NON-NLS-1$

	/**
	 * Color for String in templates {@value} constant.
	 */
	public final static String TEMPLATE_STRING_COLOR = "TEMPLATE_STRING_COLOR"; //$NON-NLS-1$

	/**
	 * Color for text in templates {@value} constant.
	 */
	public final static String TEMPLATE_TEXT_COLOR = "TEMPLATE_TEXT_COLOR"; //$NON-NLS-1$

	/**
	 * Runtime crypt algorithm {@value} constant.
	 */
	public final static String RUNTIME_CRYPT_ALGORITHMS = "RUNTIME_CRYPTALGORITHMS"; //$NON-NLS-1$

	/**
	 * Runtime digest algorithm provider {@value} constant.
	 */
	public final static String RUNTIME_DIGEST_PROVIDERS = "RUNTIME_DIGEST_PROVIDERS"; //$NON-NLS-1$

	/**
	 * Runtime scheduler changes auto update log {@value} constant.
	 */
	public final static String RUNTIME_AUTO_UPDATE_LOG = "RUNTIME_AUTO_UPDATE_RUNTIME_LOG"; //$NON-NLS-1$

	/**
	 * Runtime scheduler auto update interval {@value} constant.
	 */
	public final static String RUNTIME_AUTO_UPDATE_INTERVAL = "RUNTIME_AUTO_UPDATE_INTERVAL"; //$NON-NLS-1$

	/**
	 * Default Apache Derby port {@value} constant.
	 */
	public final static String APACHE_DEFAULT_DERBY_PORT = "APACHE_DEFAULT_DERBY_PORT"; //$NON-NLS-1$

	/**
	 * Boolean flag whose default, false, is set in initializeDefaultValues. The key equals the
	 * field name.
	 */
	public final static String MODELING_SHOW_PIN_EVENT_OVR = "MODELING_SHOW_PIN_EVENT_OVR"; //$NON-NLS-1$

	/**
	 * Boolean flag whose default, true, is set in initializeDefaultValues.
	 */
	public final static String MODELING_SHOW_FLOATING_EVENT_TITLE = "MODELING_SHOW_FLOATING_EVENT_TITLE"; //$NON-NLS-1$

	/**
	 * Initializes plug-in preference defaults.
	 * 
	 * @param store
	 *            the preference store for the plug-in
	 */
	public static final void initializeDefaultValues(IPreferenceStore store) {
		// The default is a locale code in language_country form.
		store.setDefault(MODELING_LOCALE, "en_US"); //$NON-NLS-1$
		// Each call stores a non-empty name prefix under the key that getPrefixPreferenceName
		// builds for the type. An empty or null value makes setDefaultPrefix throw
		// IllegalStateException, and none of the later defaults in this method get set.
		setDefaultPrefix(IAlternative.class, "alt", store); //$NON-NLS-1$
		setDefaultPrefix(IArea.class, "area", store); //$NON-NLS-1$
		setDefaultPrefix(IAttribute.class, "att", store); //$NON-NLS-1$
		setDefaultPrefix(IConditionExpression.class, "cexpr", store); //$NON-NLS-1$
		setDefaultPrefix(IContextParameter.class, "ctx", store); //$NON-NLS-1$
		setDefaultPrefix(
				IContentModuleDefinition.class, "cmd", store); //$NON-NLS-1$
		setDefaultPrefix(
				ICustomLinkPropagations.class, "lnpr", store); //$NON-NLS-1$
		setDefaultPrefix(IDatabase.class, "db", store); //$NON-NLS-1$
		setDefaultPrefix(IDomainClass.class, "cls", store); //$NON-NLS-1$
		setDefaultPrefix(IErrorFlow.class, "ef", store); //$NON-NLS-1$
		setDefaultPrefix(IJob.class, "job", store); //$NON-NLS-1$
		setDefaultPrefix(
				IHybridModuleDefinition.class, "hmd", store); //$NON-NLS-1$
		setDefaultPrefix(ILinkedResource.class, "lr", store); //$NON-NLS-1$
		setDefaultPrefix(ILinkSequence.class, "lnseq", store); //$NON-NLS-1$
		setDefaultPrefix(IParameterBinding.class, "par", store); //$NON-NLS-1$
		setDefaultPrefix(IDataFlow.class, "df", store); //$NON-NLS-1$
		setDefaultPrefix(INavigationFlow.class, "nf", store); //$NON-NLS-1$
		setDefaultPrefix(ILocale.class, "lcl", store); //$NON-NLS-1$
		setDefaultPrefix(IMasterContainer.class, "mct", store); //$NON-NLS-1$
		setDefaultPrefix(IAbstractPage.class, "apg", store); //$NON-NLS-1$
		setDefaultPrefix(IModulePackage.class, "mpkg", store); //$NON-NLS-1$
		// getPrefixPreferenceName maps IModuleView to the IModulePackage key, so this call writes
		// the same key as the line above, with the same value.
		setDefaultPrefix(IModuleView.class, "mpkg", store); //$NON-NLS-1$
		setDefaultPrefix(ISuccessFlow.class, "sf", store); //$NON-NLS-1$
		setDefaultPrefix(IActionDefinition.class, "ad", store); //$NON-NLS-1$
		setDefaultPrefix(IPackage.class, "pkg", store); //$NON-NLS-1$
		setDefaultPrefix(IPage.class, "page", store); //$NON-NLS-1$
		setDefaultPrefix(IToolbar.class, "tlb", store); //$NON-NLS-1$
		setDefaultPrefix(IScreenSet.class, "scs", store); //$NON-NLS-1$
		setDefaultPrefix(IScreen.class, "scr", store); //$NON-NLS-1$
		setDefaultPrefix(IServicePort.class, "serport", store); //$NON-NLS-1$
		setDefaultPrefix(IProperty.class, "prop", store); //$NON-NLS-1$
		setDefaultPrefix(IAssociation.class, "as", store); //$NON-NLS-1$
		// IAssociationRole1 and IAssociationRole2 get no call of their own.
		// getPrefixPreferenceName sends both to this IAssociationRole key, so they share this
		// prefix.
		setDefaultPrefix(IAssociationRole.class, "role", store); //$NON-NLS-1$
		setDefaultPrefix(IServiceView.class, "wsv", store); //$NON-NLS-1$
		setDefaultPrefix(ISiteView.class, "sv", store); //$NON-NLS-1$
		setDefaultPrefix(IWebView.class, "wv", store); //$NON-NLS-1$
		setDefaultPrefix(IAppView.class, "av", store); //$NON-NLS-1$
		setDefaultPrefix(ISMTPServer.class, "smtp", store); //$NON-NLS-1$
		setDefaultPrefix(IRole.class, "rl", store); //$NON-NLS-1$
		setDefaultPrefix(
				IParameterDeclaration.class, "prd", store); //$NON-NLS-1$
		setDefaultPrefix(
				ICookieStorageProvider.class, "csp", store); //$NON-NLS-1$
		setDefaultPrefix(ISubType.class, "sbt", store); //$NON-NLS-1$
		setDefaultPrefix(ITrigger.class, "trg", store); //$NON-NLS-1$
		setDefaultPrefix(IVariable.class, "var", store); //$NON-NLS-1$
		setDefaultPrefix(
				IWebServiceProvider.class, "wsp", store); //$NON-NLS-1$
		setDefaultPrefix(
				IServiceDataProvider.class, "sdp", store); //$NON-NLS-1$
		setDefaultPrefix(IBPMResource.class, "bpmr", store); //$NON-NLS-1$
		setDefaultPrefix(
				IRunningProfile.class, "rp", store); //$NON-NLS-1$
		setDefaultPrefix(IXsdProvider.class, "xsdp", store); //$NON-NLS-1$
		setDefaultPrefix(IXsdResource.class, "xsdr", store); //$NON-NLS-1$
		setDefaultPrefix(IJumpEvent.class, "jmpe", store); //$NON-NLS-1$
		setDefaultPrefix(ILandingEvent.class, "lnde", store); //$NON-NLS-1$
		setDefaultPrefix(
				IGenericSystemEvent.class, "gse", store); //$NON-NLS-1$
		setDefaultPrefix(
				IOnSelectEvent.class, "oslte", store); //$NON-NLS-1$
		setDefaultPrefix(
				IOnSubmitEvent.class, "osbme", store); //$NON-NLS-1$
		setDefaultPrefix(
				IOnLoadEvent.class, "oloae", store); //$NON-NLS-1$
		setDefaultPrefix(IBackEvent.class, "bke", store); //$NON-NLS-1$
		setDefaultPrefix(ISetContextEvent.class, "scxe", store); //$NON-NLS-1$
		setDefaultPrefix(ISuccessEvent.class, "scce", store); //$NON-NLS-1$
		setDefaultPrefix(IErrorEvent.class, "erre", store); //$NON-NLS-1$
		setDefaultPrefix(
				ILandingEventParameter.class, "lndp", store); //$NON-NLS-1$
		setDefaultPrefix(
				IJumpBackEventParameter.class, "jmbp", store); //$NON-NLS-1$
		setDefaultPrefix(IInputPort.class, "ipt", store); //$NON-NLS-1$
		setDefaultPrefix(IOutputPort.class, "opt", store); //$NON-NLS-1$
		setDefaultPrefix(IAction.class, "act", store); //$NON-NLS-1$
		setDefaultPrefix(IModule.class, "mod", store); //$NON-NLS-1$
		setDefaultPrefix(
				IInputPortDefinition.class, "ipd", store); //$NON-NLS-1$
		setDefaultPrefix(
				IOutputPortDefinition.class, "opd", store); //$NON-NLS-1$
		setDefaultPrefix(
				ISuccessPortDefinition.class, "spd", store); //$NON-NLS-1$
		setDefaultPrefix(
				IErrorPortDefinition.class, "epd", store); //$NON-NLS-1$
		setDefaultPrefix(
				IPortDefinitionParameter.class, "pdp", store); //$NON-NLS-1$
		setDefaultPrefix(
				IAttributesRestrictionCondition.class, "arcond", store); //$NON-NLS-1$
		setDefaultPrefix(
				IUserAssociationRoleRestrictionCondition.class, "rrcond", store); //$NON-NLS-1$
		// Diagram flags are stored as booleans. The two event-display keys have no javadoc and
		// take their defaults only here.
		store.setDefault(MODELING_LAYOUT_UNIT_AUTOPLACEMENT, true);
		store.setDefault(MODELING_SHOW_COMPONENT_PARTS, false);
		store.setDefault(MODELING_SHOW_PIN_EVENT_OVR, false);
		store.setDefault(MODELING_SHOW_FLOATING_EVENT_TITLE, true);
		// Each MIME-type list is one string whose entries are separated by newline characters. The
		// bare entry "image" sits alongside specific image subtypes.
		store.setDefault(
				MODELING_BLOB_MIME_TYPES, "image\nimage/gif\nimage/jpg\nimage/png\n" + //$NON-NLS-1$
						"application/doc\napplication/pdf\n" + //$NON-NLS-1$
						"application/x-shockwave-flash\napplication/zip\n" + //$NON-NLS-1$
						"audio/mpeg\nvideo/mpeg\nvideo/quicktime"); //$NON-NLS-1$
		store.setDefault(
				MODELING_STRING_MIME_TYPES, "text/plain\n" + //$NON-NLS-1$
						"text/html\n"); //$NON-NLS-1$
		// The URL list holds the entries "url" and "email", which are not MIME types of the form
		// type/subtype.
		store.setDefault(MODELING_URL_MIME_TYPES, "url\nemail"); //$NON-NLS-1$

		// Merges the problem types of the three validators into one map keyed by preference key,
		// so a key shared by several validators gets one default. A repeated key must map to the
		// very same object, compared with == rather than equals. Otherwise checkArgument throws
		// IllegalArgumentException, and the severities, colors and runtime settings that follow
		// are left unset.
		Map<String, IProblemInfo.IType> keys = Maps.newHashMap();
		for (IProblemInfo.IType type : WebValidator.getProblemTypes()) {
			if (keys.containsKey(type.getKey())) {
				Preconditions.checkArgument(keys.get(type.getKey()) == type);
			} else {
				keys.put(type.getKey(), type);
			}
		}
		// The full package name is written out because this class's simple name is the same as the
		// imported WebValidator. The loop applies the same identity check to a second validator.
		for (IProblemInfo.IType type : com.cyderex.ide.model.validation.webclient.WebValidator
				.getProblemTypes()) {
			if (keys.containsKey(type.getKey())) {
				Preconditions.checkArgument(keys.get(type.getKey()) == type);
			} else {
				keys.put(type.getKey(), type);
			}
		}
		// Same merge for the mobile validator. A key first seen here is added, and a key already
		// seen must be the identical object.
		for (IProblemInfo.IType type : MobileValidator.getProblemTypes()) {
			if (keys.containsKey(type.getKey())) {
				Preconditions.checkArgument(keys.get(type.getKey()) == type);
			} else {
				keys.put(type.getKey(), type);
			}
		}
		// Each severity default is stored as the string from name(), so renaming an enum constant
		// changes the stored text. HashMap iteration order does not matter, because each key is
		// written once.
		for (IProblemInfo.IType type : keys.values()) {
			store.setDefault(type.getKey(), type.getDefaultSeverity().name());
		}

		// Colors are stored as "red,green,blue" decimal strings built by getRGBString from the
		// shared template color constants.
		store.setDefault(TEMPLATE_SCRIPT_COLOR,
				getRGBString(ITemplateColorConstants.SCRIPT));
		store.setDefault(TEMPLATE_EXPR_COLOR,
				getRGBString(ITemplateColorConstants.EXPR));
		store.setDefault(TEMPLATE_ATTRIBUTE_COLOR,
				getRGBString(ITemplateColorConstants.ATTRIBUTE));
		store.setDefault(TEMPLATE_DIRECTIVE_COLOR,
				getRGBString(ITemplateColorConstants.DIRECTIVE));
		store.setDefault(TEMPLATE_GENERATION_TAG_COLOR,
				getRGBString(ITemplateColorConstants.GENERATION_TAG));
		store.setDefault(TEMPLATE_JSP_TAG_COLOR,
				getRGBString(ITemplateColorConstants.JSP_TAG));
		store.setDefault(TEMPLATE_STRING_COLOR,
				getRGBString(ITemplateColorConstants.STRING));
		store.setDefault(TEMPLATE_TEXT_COLOR,
				getRGBString(ITemplateColorConstants.TEXT));
		// The algorithm list is one string of label=implementation-class entries joined by '|',
		// with no separator after the last. The label may contain spaces, as in "DES3 Unicode".
		StringBuffer buf = new StringBuffer();
		buf.append("DES3 Unicode=com.cyderex.data.crypto.DES3Unicode|"); //$NON-NLS-1$
		buf.append("Nullable DES3 Unicode=com.cyderex.data.crypto.NullableDES3Unicode|"); //$NON-NLS-1$
		buf.append("MD5=com.cyderex.data.crypto.MD5|"); //$NON-NLS-1$
		buf.append("PBKDF2WithHmacSHA1=com.cyderex.data.crypto.PBKDF2WithHmacSHA1CryptImplementation"); //$NON-NLS-1$
		store.setDefault(RUNTIME_CRYPT_ALGORITHMS, buf.toString());

		// The buffer is replaced before reuse so the crypt entries do not leak into this value.
		// The provider list uses the same label=class form and holds a single entry here.
		buf = new StringBuffer();
		buf.append("SUN JCE=com.sun.crypto.provider.SunJCE"); //$NON-NLS-1$
		store.setDefault(RUNTIME_DIGEST_PROVIDERS, buf.toString());
		// Port and interval defaults are stored as strings rather than ints, while the auto-update
		// log flag is a boolean.
		store.setDefault(APACHE_DEFAULT_DERBY_PORT, "60000"); //$NON-NLS-1$
		store.setDefault(RUNTIME_AUTO_UPDATE_LOG, false);
		store.setDefault(RUNTIME_AUTO_UPDATE_INTERVAL, "15"); //$NON-NLS-1$

		// warn about built-in event types that have no default prefix
		for (Class<? extends IEvent<?>> publicType : AbstractEventClipboardHandler.ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG
				.values()) {
			// This check must run after all setDefaultPrefix calls, because it reads back the
			// defaults written above. getDefaultString returns an empty string when a key has no
			// default, so a built-in event type without a prefix is only reported on standard
			// error and does not stop initialization.
			String d = store.getDefaultString(getPrefixPreferenceName(publicType));
			if (Strings.isNullOrEmpty(d)) {
				System.err.println("WARNING: " + publicType + " is not registered by " + WRUIPreferenceConstants.class);
			}
		}
	}

	private static void setDefaultPrefix(
			Class<? extends IMFElement> publicType, String value,
			IPreferenceStore store) {
		// Rejects null as well as "". The %s in the message is filled with the type, so the error
		// names the type whose prefix was missing.
		Preconditions.checkState(!Strings.isNullOrEmpty(value),
				"Invalid empty value for %s", publicType); //$NON-NLS-1$
		store.setDefault(getPrefixPreferenceName(publicType), value);
	}

	/**
	 * Builds the preference key for a type's default name prefix, as "MODELING_" + fully qualified
	 * name + "_PREFIX". For example, IPage gives "MODELING_com.cyderex.ide.model.IPage_PREFIX".
	 * Renaming or moving a model interface therefore changes its key, so stored user values are no
	 * longer found.
	 */
	public static final String getPrefixPreferenceName(
			Class<? extends IMFElement> publicType) {
		// IModuleView shares the IModulePackage key, so a prefix set or read for either type
		// reaches the same preference.
		if (publicType == IModuleView.class) {
			publicType = IModulePackage.class;
		}
		// Both role subtypes resolve through a recursive call, so they get exactly the key of
		// IAssociationRole. For IAssociationRole itself, neither branch matches, so the recursion
		// ends in one step.
		if (publicType == IAssociationRole1.class
				|| publicType == IAssociationRole2.class) {
			return getPrefixPreferenceName(IAssociationRole.class);
		}
		// Uses getName(), the binary class name, so a nested type would appear with '$' in its
		// key.
		return "MODELING_" + publicType.getName() + "_PREFIX";
	}

	/**
	 * Simple private helper method
	 */
	private static String getRGBString(RGB RGBColor) {
		// Joins the three channel values in red, green, blue order with commas and no spaces. For
		// example, RGB(0, 128, 255) gives "0,128,255".
		String stringColor = Integer.toString(RGBColor.red) + "," //$NON-NLS-1$
				+ Integer.toString(RGBColor.green) + "," //$NON-NLS-1$
				+ Integer.toString(RGBColor.blue);
		return stringColor;
	}
}
