/*
 * Supplies the attribute descriptors, child element types and public view types that the inherited
 * clipboard handler collects through its fill hooks, for the element type it is built with. Each
 * descriptor pairs an attribute name with a display label, a doc attribute type and a property
 * group, and dedicated descriptor classes mark booleans, passwords and id references. The nested
 * enum maps stored orientation values to display labels. A static block looks up the deploy UI
 * bundle once, when the class loads, and records whether it is present. The class also answers
 * model doc and diagram queries: only the standard sheet kind gets a sheet, and no diagram is
 * offered.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.sheets.WebProjectDocSheet;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;

public final class WebProjectClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	/**
	 * Orientation values as stored in the attribute, each paired with its display label. VALUES
	 * and LABELS are parallel arrays in declaration order, so the same index in both always refers
	 * to one constant; for example, index 3 holds "" and "Device Default".
	 */
	public enum MobileOrientation {
		LANDSCAPE("landscape", "Landscape"), //$NON-NLS-1$ //$NON-NLS-2$
		PORTRAIT("portrait", "Portrait"), //$NON-NLS-1$ //$NON-NLS-2$
		FREE("free", "Free"), //$NON-NLS-1$ //$NON-NLS-2$
		DEVICE_DEFAULT("", "Device Default"); //$NON-NLS-1$ //$NON-NLS-2$

		/**
		 * Lookup from stored value to constant, built once in the static block. DEVICE_DEFAULT is
		 * keyed by the empty string, so an empty attribute value resolves to it rather than to
		 * null.
		 */
		private static final Map<String, MobileOrientation> ENUM_BY_VALUE;
		public final static String ATTRIBUTE_NAME = "orientation"; //$NON-NLS-1$
		public final static String[] VALUES;
		public final static String[] LABELS;
		public final String value;
		public final String label;

		static {
			// Enum static fields are initialized only after every constant has been constructed,
			// so the tables are filled here and not in the constructor. Values must stay unique,
			// because ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate
			// key, and that would stop the enum from loading.
			List<String> values = Lists.newArrayList();
			List<String> labels = Lists.newArrayList();
			ImmutableMap.Builder<String, MobileOrientation> builder = ImmutableMap.builder();
			for (MobileOrientation obj : MobileOrientation.values()) {
				builder.put(obj.value, obj);
				values.add(obj.value);
				labels.add(obj.label);
			}
			ENUM_BY_VALUE = builder.build();
			// Passing an empty array lets toArray allocate one sized to the list, so each array
			// ends up with four entries.
			VALUES = values.toArray(new String[0]);
			LABELS = labels.toArray(new String[0]);
		}

		private MobileOrientation(String value, String label) {
			this.value = value;
			this.label = label;
		}

		/**
		 * Matches on the stored value, not on the label. For example, get("portrait") returns
		 * PORTRAIT, while get("Portrait") returns null because no key is capitalized.
		 */
		public static MobileOrientation get(String value) {
			return ENUM_BY_VALUE.get(value);
		}
	}


	
	/**
	 * Shared public descriptors. The constructor arguments are the attribute name, display label,
	 * doc attribute type and property group, in that order.
	 */
	public static final ClipboardAttributeDescriptor OUTPUT_PATH_ATTRIBUTE_DESCRIPTOR = new ClipboardAttributeDescriptor(
    		"outputPath", "Output Path", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$
    public static final ClipboardAttributeDescriptor TOOL_VERSION_PROPERTY = new ClipboardAttributeDescriptor(
    		"toolVersion", "Tool Version", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String CURRENT_LOCAL_DEPLOY_LABEL = "Current Deploy Configuration"; //$NON-NLS-1$
	public static final String CURRENT_LOCAL_DEPLOY_ATTRIBUTE_NAME = "localDeploy"; //$NON-NLS-1$
	/**
	 * Mobile attributes keep the GENERAL doc attribute type but are placed in the MOBILE property
	 * group.
	 */
	public static final ClipboardAttributeDescriptor APP_NAME_PROPERTY = new ClipboardAttributeDescriptor(
			"appName", "App Name", ModelDocAttributeType.GENERAL,
			WebMLPropertyGroup.MOBILE); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ClipboardAttributeDescriptor BACK_END_BASE_URL_PROPERTY = new ClipboardAttributeDescriptor(
			"backEndBaseUrl", "Back-end Base URL", ModelDocAttributeType.GENERAL,
			WebMLPropertyGroup.MOBILE); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Pairs the SECURITY doc type with the SECURITY group and is added to the copy list by
     * reference, so code that compares against this constant sees the same object that is in the
     * list.
     */
    public static final ClipboardAttributeDescriptor MODULE_DOMAIN_NAME_ATTRIBUTE_DESCRIPTOR = new ClipboardAttributeDescriptor(
    		"moduleDomainName", "Model Element Domain Name", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Boolean attributes use ClipboardBooleanAttributeDescriptor and are typed through the
	 * interface, so they fit in the same descriptor lists as the others.
	 */
	public static final IClipboardAttributeDescriptor CHECK_CREDENTIALS_ON_RESUME_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			"checkCredentialsOnResume", "Check Credentials on Resume", ModelDocAttributeType.GENERAL,
			WebMLPropertyGroup.MOBILE); //$NON-NLS-1$ //$NON-NLS-2$
	public static final IClipboardAttributeDescriptor FULL_SCREEN_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			"fullScreen", "Full Screen", ModelDocAttributeType.GENERAL,
			WebMLPropertyGroup.MOBILE); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The labels in this group are short, such as "Platform" and "API Key", so only the attribute
	 * name tells these descriptors apart from others with similar labels.
	 */
	public static final ClipboardAttributeDescriptor PUSH_NOTIFICATION_PLATFORM_ATTRIBUTE_DESCRIPTOR = new ClipboardAttributeDescriptor(
			"pushNotificationPlatform", "Platform", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ClipboardAttributeDescriptor PUSH_NOTIFICATION_API_KEY_ATTRIBUTE_DESCRIPTOR = new ClipboardAttributeDescriptor(
			"pushNotificationApiKey", "API Key", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ClipboardAttributeDescriptor PUSH_NOTIFICATION_APNS_CERTIFICATE_ATTRIBUTE_DESCRIPTOR = new ClipboardAttributeDescriptor(
			"pushNotificationApnsCertificate", "APNS Certificate", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ClipboardAttributeDescriptor PUSH_NOTIFICATION_APNS_CERTIFICATE_PASSPHRASE_ATTRIBUTE_DESCRIPTOR = new ClipboardAttributeDescriptor(
			"pushNotificationApnsCertificatePassPhrase", "APNS Certificate Passphrase", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$
	public static final IClipboardAttributeDescriptor PUSH_NOTIFICATION_SANDBOX_ATTRIBUTE_DESCRIPTOR = new ClipboardBooleanAttributeDescriptor(
			"pushNotificationSandbox", "Sandbox", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$

	

	/**
	 * All setup is done by the superclass; this class adds content only through the fill hooks it
	 * overrides.
	 */
	public WebProjectClipboardHandler(
		Map<Class<? extends IMFElement>, IMFClipboardHandler> customClipboardHanlderMap,
		Class<? extends IMFElement> publicType) {
		super(customClipboardHanlderMap, publicType);
	}

	/**
	 * Appends descriptors in a fixed order: the inherited UUID descriptor and the tool version
	 * first, then general settings, then security, services and localization attributes, and
	 * finally the database and mail provider references. Static descriptors are shared, but the
	 * inline ones are created again on every call, so two calls produce separate descriptor
	 * objects. The caller's list is only appended to; nothing is removed and nothing is checked
	 * for duplicates.
	 */
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> discoveredAttributes) {

    	discoveredAttributes.add(UUID_PROPERTY);
    	discoveredAttributes.add(TOOL_VERSION_PROPERTY);
    	// Built from the two public constants instead of a shared field, so any code that matches
    	// this attribute should compare against CURRENT_LOCAL_DEPLOY_ATTRIBUTE_NAME, not against a
    	// descriptor instance.
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			CURRENT_LOCAL_DEPLOY_ATTRIBUTE_NAME, CURRENT_LOCAL_DEPLOY_LABEL, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
    	discoveredAttributes.add(OUTPUT_PATH_ATTRIBUTE_DESCRIPTOR);
    	discoveredAttributes.add(BACK_END_BASE_URL_PROPERTY);
    	discoveredAttributes.add(APP_NAME_PROPERTY);
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"httpPort", "HTTP Port", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"httpsPort", "HTTPS Port", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"defaultApplicationEncoding", "Default Application Encoding", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"defaultServerEncoding", "Default Server Encoding", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"serverName", "Server Name", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"useAbsoluteURL", "Use Absolute URL", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"useDefaultURLEncoding", "Use Default URL Encoding", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"maxUploadFileSize", "Max Upload File Size", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));  //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"resourceServletPath", "Resource Servlet Path", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"enableBrowserIntegration", "Browser Integration", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"enableInspectElements", "Inspect Elements", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"includeSiteViewKeywords", "Site View Keywords", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"includeAreaKeywords", "Area Keywords", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"firstLevelAreaKeywords", "Level 1 Area Keywords Only", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"includePageKeywords", "Page/Operation Keywords", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	// Id reference descriptor. Its false argument is passed unchanged to
    	// ClipboardIdRefsAttributeDescriptor, as are those of the job database, database and mail
    	// provider references further down.
    	discoveredAttributes.add(new ClipboardIdRefsAttributeDescriptor(
    			"runningProfile", "Current Running Profiles", false, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"enableProjectDependencies", "Project Dependencies", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"sessionTimeout", "Session Timeout", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"defaultCookieTimeout", "Default Cookie Timeout", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"adminArea", "Enable Admin Area", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"adminPath", "Admin Path", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"adminUser", "Admin Username", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	// adminCryptedPassword is described as a boolean flag, while the adminPassword value
    	// itself goes through ClipboardPasswordDescriptor.
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"adminCryptedPassword", "Crypted Admin Password", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardPasswordDescriptor(
    			"adminPassword", "Admin Password", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"enterpriseProject", "Enterprise Project", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL)); //$NON-NLS-1$ //$NON-NLS-2$ 
    	// ORIENTATION_PROPERTY is declared further down the class. Because it is static, it is
    	// already set by the time this instance method runs.
    	discoveredAttributes.add(ORIENTATION_PROPERTY);
	discoveredAttributes.add(FULL_SCREEN_PROPERTY);


    	// From here on, descriptors carry the SECURITY doc type and group. URL and BLOB digest
    	// settings share their labels and differ only by the blob prefix in the attribute name;
    	// for example, "Digest Id" labels both digestId and blobDigestId.
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"protectURL", "Protect URL", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"protectBLOB", "Protect BLOB", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"digestId", "Digest Id", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"digestWithSessionId", "Digest with Session Id", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"digestType", "Digest Type", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"digestProviderClass", "Digest Provider", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"digestAlgorithm", "Digest Algorithm", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"blobDigestId", "Digest Id", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"blobDigestWithSessionId", "Digest with Session Id", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"blobDigestType", "Digest Type", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"blobDigestProviderClass", "Digest Provider", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"blobDigestAlgorithm", "Digest Algorithm", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(MODULE_DOMAIN_NAME_ATTRIBUTE_DESCRIPTOR);
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"strictModuleAccess", "Strict Module Access", WebMLDocAttributeType.SECURITY, WebMLPropertyGroup.SECURITY)); //$NON-NLS-1$ //$NON-NLS-2$

    	// Attributes named threadPool*, job*, db:job* and ws* carry the SERVICES type and group.
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"threadPoolSize", "Thread Pool Size", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"jobStoreType", "Job Store Type", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardIdRefsAttributeDescriptor(
    			"db:jobDatabase", "Job Database", false, WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"db:jobSchema", "Job Schema", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"db:jobTablePrefix", "Job Table Prefix", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"db:clusteredJobStore", "Clustered Job Store", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"jobGroupName", "Job Group Name", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"wsTnsUri", "Target Namespace URI", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"wsSoapVersion", "SOAP Version", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"wsSoapBindingStyle", "SOAP Binding Style", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardBooleanAttributeDescriptor(
    			"wsEnableRestSummaryPage", "Enable REST Summary Page", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	// The two bundle attributes are the only LOCALIZATION entries. The db:database, db:schema
    	// and db:tablePrefix attributes that follow go back to SERVICES.
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"bundleStoreType", "Bundle Store Type", WebMLDocAttributeType.LOCALIZATION, WebMLPropertyGroup.LOCALIZATION)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"db:bundleRefreshTimeout", "Bundle Refresh Timeout", WebMLDocAttributeType.LOCALIZATION, WebMLPropertyGroup.LOCALIZATION)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardIdRefsAttributeDescriptor(
    			"db:database", "Database", false, WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"db:schema", "Schema", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardAttributeDescriptor(
    			"db:tablePrefix", "Table Prefix", WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	discoveredAttributes.add(new ClipboardIdRefsAttributeDescriptor(
    			"mailProvider", "Mail Provider", false, WebMLDocAttributeType.SERVICES, WebMLPropertyGroup.SERVICES)); //$NON-NLS-1$ //$NON-NLS-2$
    	
	}

	/**
	 * Append the child node type map
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypeMap) {
		// Registers nine child element types through the inherited addChildNodeType helper, which
		// writes into the map it is given.
		addChildNodeType(childNodeTypeMap, IBundleKey.class);
		addChildNodeType(childNodeTypeMap, IDomainModel.class);
		addChildNodeType(childNodeTypeMap, IWebModel.class);
		addChildNodeType(childNodeTypeMap, IServiceDataProviders.class);
		addChildNodeType(childNodeTypeMap, IRoles.class);
		addChildNodeType(childNodeTypeMap, IBPMResources.class);
		addChildNodeType(childNodeTypeMap, IRunningProfiles.class);
		addChildNodeType(childNodeTypeMap, ISubProject.class);
		addChildNodeType(childNodeTypeMap, IReferencedProject.class);
	}
	
	/**
	 * Calls super first so the inherited public types remain in the set, then adds five view
	 * interfaces. Adding a type that is already present leaves the set unchanged.
	 */
	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> discoveredPublicTypes) {
		super.fillCustomPublicTypes(discoveredPublicTypes);
		discoveredPublicTypes.add(ISiteView.class);
		discoveredPublicTypes.add(IWebView.class);
		discoveredPublicTypes.add(IServiceView.class);
		discoveredPublicTypes.add(IModuleView.class);
		discoveredPublicTypes.add(IAppView.class);
	}

	// Deploy Specific
	public static final Class<? extends Plugin> DEPLOY_UI_PLUGIN_CLASS;

	/**
	 * Both deploy fields are assigned once, by the static block below. The class is null when the
	 * bundle is absent, and this flag is true exactly when the class is non-null.
	 */
	public static final boolean DEPLOY_PLUGIN_ENABLED;
	
	static {
		// A local variable holds the result so that the final static field is assigned in exactly
		// one place, after the try.
		Class<? extends Plugin> deployUIClass;
		try {
			// Platform.getBundle returns null when the bundle is not installed, and the deploy
			// plugin is then reported as disabled.
			Bundle deployUIBundle = Platform.getBundle("com.cyderex.ide.deploy.ui"); //$NON-NLS-1$
			deployUIClass = deployUIBundle == null ? null : (Class<? extends Plugin>) deployUIBundle.loadClass("com.cyderex.ide.deploy.ui.DeployUI"); //$NON-NLS-1$
		} catch (Throwable e) {
			// Any failure while loading, including a missing class, is logged against the core
			// plugin's bundle and then rethrown by Throwables.propagate, which wraps checked
			// exceptions in a RuntimeException. Because this happens in a static initializer, the
			// class fails to load.
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			Throwables.propagate(e);
			deployUIClass = null;
		}
		DEPLOY_UI_PLUGIN_CLASS = deployUIClass;
		DEPLOY_PLUGIN_ENABLED = DEPLOY_UI_PLUGIN_CLASS != null;
	}

	/**
	 * Declared after the deploy static block, so it is initialized only once that block has
	 * finished; static code above this line must not read it.
	 */
	public static final ClipboardAttributeDescriptor ORIENTATION_PROPERTY = new ClipboardAttributeDescriptor(
			MobileOrientation.ATTRIBUTE_NAME, "Orientation", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$

	/**
	 * Returns null for any sheet kind other than ModelDocSheet.STANDARD_SHEET_KIND, so callers
	 * must handle null. A null kind also yields null, because equals is called on the constant.
	 * Each accepted call creates a new WebProjectDocSheet from the given model, perspective id and
	 * context.
	 */
	public ModelDocSheet createModelDocSheet(IMFElement model, String perspectiveId, IModelDocContext context, DocSheetKind sheetKind) {
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		return new WebProjectDocSheet(model, perspectiveId, context);
	}

	/**
	 * Returns true for every instance; the class is final, so no subclass can change the answer.
	 */
	public final boolean canContainOtherMainModel() {
		return true;
	}

	/**
	 * Returns null for every pair of arguments, not an empty collection, which matches hasDiagram
	 * returning false.
	 */
	public Collection<? extends IMFElement> getDiagramChildren(IMFElement parent, IMFElement elementToCheck) {
		return null;
	}

	public boolean hasDiagram() {
		return false;
	}

	/**
	 * Delegates to hasDiagram so that links are never shown while no diagram exists; the element
	 * argument is ignored.
	 */
	public boolean showLinksInDiagram(IMFElement element) {
		return hasDiagram();
	}
}
