/*
 * Models the deploy launch configuration attributes as a tree of enum constants, where each
 * constant holds its parent and a root holds null. getChildren finds a constant's direct children
 * by scanning every constant for that parent, then caches the result on the constant. getKey
 * climbs the parent chain and joins each level's default key with dots, root first, so each
 * attribute's key is its path from the root. Many constants carry WordFormatText annotations that
 * pair word formats with label text, and toString renders a constant through Enums2 in phrase
 * format.
 */
package com.cyderex.ide.deploy.core.launching;

import static com.google.common.collect.ImmutableList.copyOf;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.reverse;
import static com.cyderex.commons.base.WordFormat.CAPITALIZED_WORDS;
import static com.cyderex.commons.base.WordFormat.PHRASE;

import com.google.common.base.Joiner;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.annotations.WordFormatText;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;

import java.util.Collection;
import java.util.List;

/**
 * Declaration order matters twice here: a constructor argument may only name a constant declared
 * above it, so every parent must come before its children, and getChildren lists children in
 * declaration order because it walks values().
 */
public enum DeployLaunchAttribute implements ILaunchAttributeProvider {
	/**
	 * A root attribute with no parent, so its key is its default key alone; CLOUD_SERVICE through
	 * CERTIFICATE_THUMBPRINT and a few later constants hang directly under it.
	 */
	MAIN(null),
	/**
	 * Key example: getKey gives MAIN's default key, a dot, then this constant's default key.
	 */
	CLOUD_SERVICE(MAIN),
	CLOUD_APPLICATION(MAIN),
	CLOUD_ENVIRONMENT(MAIN),
	CLOUD_BUCKET(MAIN),	
	/**
	 * Each annotation pairs a format with label text; in this single form, PHRASE is paired with
	 * one string.
	 */
	@WordFormatText(format=WordFormat.PHRASE, value="App Name")
	APP_NAME(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="App Id")
	APP_ID(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="App Version")
	APP_VERSION(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Build Mode")
	BUILD_MODE(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Distribution")
	IOS_DISTRIBUTION(MAIN),	
	@WordFormatText(format=WordFormat.PHRASE, value="iOS Certificate")
	IOS_CERTIFICATE_IOFILE(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="iOS Certificate Password")
	IOS_CERTIFICATE_PASSWORD(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="iOS Provisioning Profile")
	IOS_PROVISIONING_PROFILE(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Target Devices")
	IOS_TARGET_DEVICES(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="App Identifier Prefix")
	APP_IDENTIFIER_PREFIX(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Keychain Group")
	KEYCHAIN_GROUP(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Keystore File")
	KEYSTORE_IOFILE(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Keystore Password")
	KEYSTORE_PASSWORD(MAIN),
	/**
	 * Three constants under MAIN share the label "Target Devices" (iOS, Android, Windows), so the
	 * label alone does not tell them apart in a flat list.
	 */
	@WordFormatText(format=WordFormat.PHRASE, value="Target Devices")
	ANDROID_TARGET_DEVICES(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Target Devices")
	WINDOWS_TARGET_DEVICES(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Architecture")
	WINDOWS_ARCHITECTURE(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Key Alias")
	KEY_ALIAS(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Key Password")
	KEY_PASSWORD(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Account Manager App Id")
	PACKAGE_NAME(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Notification Sender ID")
	NOTIFICATION_SENDER_ID(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Publisher")
	PUBLISHER(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Publisher Display Name")
	PUBLISHER_DISPLAY_NAME(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Certificate Key File")
	CERTIFICATE_KEY_FILE(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="Certificate Thumbprint")
	CERTIFICATE_THUMBPRINT(MAIN),

	
	/**
	 * Second root; GENERAL, AUTHENTICATION_ACCESS, SECURITY, SERVICES_JOBS, MOBILE and
	 * MODEL_PROPERTIES are its direct children.
	 */
	MODEL(null),
	
	/**
	 * Intermediate group: OUTPUT_PATH sits three levels deep, so its key joins three default keys
	 * in the order MODEL, GENERAL, OUTPUT_PATH.
	 */
	GENERAL(MODEL),
	@WordFormatText(format=WordFormat.PHRASE, value="Output Path")
	OUTPUT_PATH(GENERAL),
	/**
	 * Although declared among GENERAL's children, these three point to MAIN, so getChildren on
	 * MAIN lists them after CERTIFICATE_THUMBPRINT, following declaration order.
	 */
	APPLICATION_SERVER(MAIN),
	VALIDATE_PROJECT_DEPENDENCIES(MAIN),
	BPM_SELECTED_PROCESSES(MAIN),
	@WordFormatText(format=WordFormat.PHRASE, value="HTTP Port")
	HTTP_PORT(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="HTTPS Port")
	HTTPS_PORT(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Default Application Encoding")
	DEFAULT_APPLICATION_ENCODING(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Default Server Encoding")
	DEFAULT_SERVER_ENCODING(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Server Name")
	SERVER_NAME(GENERAL),
	HOST_ALWAYS_ALLOWED(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Use Absolute URL")
	USE_ABSOLUTE_URL(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Use Default URL Encoding")
	USE_DEFAULT_URL_ENCODING(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Max Upload File Size")
	MAX_UPLOAD_SIZE(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Resource Servlet Path")
	RESOURCE_SERVLET_PATH(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Browser Integration")
	BROWSER_INTEGRATION(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Inspect Elements")
	INSPECT_ELEMENTS(GENERAL),
	/**
	 * Array form: two formats and two labels, here identical, given side by side.
	 */
	@WordFormatText(format={CAPITALIZED_WORDS, PHRASE}, value={"Current Running Profiles", "Current Running Profiles"})
	RUNNING_PROFILE(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Session Timeout")
	SESSION_TIMEOUT(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Default Cookie Timeout")
	DEFAULT_COOKIE_TIMEOUT(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Database")
	BPM_ENGINE_DATABASE(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Schema")
	BPM_ENGINE_SCHEMA(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Table Prefix")
	BPM_ENGINE_TABLE_PREFIX(GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Mail Provider")
	BPM_ENGINE_SMTP_SERVER(GENERAL),

	/**
	 * Group nodes such as this one carry labels in both formats, while leaf attributes above carry
	 * only a PHRASE label.
	 */
	@WordFormatText(format={CAPITALIZED_WORDS, PHRASE}, value={"Authentication & Access", "Authentication & Access"})
	AUTHENTICATION_ACCESS(MODEL),
	@WordFormatText(format=WordFormat.PHRASE, value="Enable Admin Area")
	ENABLE_ADMIN_AREA(AUTHENTICATION_ACCESS),
	@WordFormatText(format=WordFormat.PHRASE, value="Admin Path")
	ADMIN_PATH(AUTHENTICATION_ACCESS),
	@WordFormatText(format=WordFormat.PHRASE, value="Admin Username")
	ADMIN_USERNAME(AUTHENTICATION_ACCESS),
	@WordFormatText(format=WordFormat.PHRASE, value="Encrypt Admin Password")
	ADMIN_ENCRYPT_PASSWORD(AUTHENTICATION_ACCESS),
	@WordFormatText(format=WordFormat.PHRASE, value="Admin Password")
	ADMIN_PASSWORD(AUTHENTICATION_ACCESS),
	
	SECURITY(MODEL),
	@WordFormatText(format=WordFormat.PHRASE, value="Protect URL")
	PROTECT_URL(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Protect BLOB")
	PROTECT_BLOB(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Digest Id")
	DIGEST_ID(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Digest with Session Id")
	DIGEST_WITH_SESSION_ID(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Digest Type")
	DIGEST_TYPE(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Digest Provider")
	DIGEST_PROVIDER(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Digest Algorithm")
	DIGEST_ALGORITHM(SECURITY),
	/**
	 * Like BLOB_DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE, this has no label annotation and no
	 * children; it is a plain leaf under SECURITY.
	 */
	DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="BLOB Digest Id")
	BLOB_DIGEST_ID(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="BLOB Digest with Session Id")
	BLOB_DIGEST_WITH_SESSION_ID(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="BLOB Digest Type")
	BLOB_DIGEST_TYPE(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="BLOB Digest Provider")
	BLOB_DIGEST_PROVIDER(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="BLOB Digest Algorithm")
	BLOB_DIGEST_ALGORITHM(SECURITY),
	BLOB_DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Module Domain Name")
	MODULE_DOMAIN_NAME(SECURITY),
	@WordFormatText(format=WordFormat.PHRASE, value="Strict Module Access")
	STRICT_MODULE_ACCESS(SECURITY),
	
	@WordFormatText(format={CAPITALIZED_WORDS, PHRASE}, value={"Services/Jobs", "Services/Jobs"})
	SERVICES_JOBS(MODEL),
	@WordFormatText(format=WordFormat.PHRASE, value="Target Namespace URI")
	TARGET_NAMESPACE_URI(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="SOAP Version")
	SOAP_VERSION(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="SOAP Binding Style")
	SOAP_BINDING_STYLE(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Enable REST Summary Page")
	ENABLE_REST_SUMMARY_PAGE(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Thread Pool Size")
	THREAD_POOL_SIZE(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Job Store Type")
	JOB_STORE_TYPE(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Job Database")
	JOB_DATABASE(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Job Schema")
	JOB_SCHEMA(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Job Table Prefix")
	JOB_TABLE_PREFIX(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Clustered Job Store")
	CLUSTERED_JOB_STORE(SERVICES_JOBS),
	@WordFormatText(format=WordFormat.PHRASE, value="Job Group Name")
	JOB_GROUP_NAME(SERVICES_JOBS),

	/**
	 * Two formats but a single value string; the label text is "General" even though the constant
	 * is named MOBILE.
	 */
	@WordFormatText(format={CAPITALIZED_WORDS, PHRASE}, value="General")
	MOBILE(MODEL),
	@WordFormatText(format=WordFormat.PHRASE, value="Back-end Base URL")
	BACK_END_BASE_URL(MOBILE),
	@WordFormatText(format=WordFormat.PHRASE, value="Check Credentials on Resume")
	CHECK_CREDENTIALS_ON_RESUME(MOBILE),

	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	MODEL_PROPERTIES(MODEL),
	
	/**
	 * TASKS is a root that no constant names as its parent, so getChildren returns an empty list
	 * and hasChildren returns false.
	 */
	TASKS(null),
	PROVIDERS(null),
	
	/**
	 * The provider subtree goes deepest; DATABASE_MAPPING_URL has the chain PROVIDERS,
	 * DATABASE_PROVIDER, MAPPING, DATABASE_MAPPING_URL, so its key joins four default keys.
	 */
	DATABASE_PROVIDER(PROVIDERS),
	MAPPING(DATABASE_PROVIDER),
	@WordFormatText(format=WordFormat.PHRASE, value="Type")
	DATABASE_MAPPING_TYPE(MAPPING),
	@WordFormatText(format=WordFormat.PHRASE, value="URL")
	DATABASE_MAPPING_URL(MAPPING),
	@WordFormatText(format=WordFormat.PHRASE, value="Username")
	DATABASE_MAPPING_USERNAME(MAPPING),
	@WordFormatText(format=WordFormat.PHRASE, value="Encrypt Password")
	ENCRYPT_DATABASE_MAPPING_PASSWORD(MAPPING),
	@WordFormatText(format=WordFormat.PHRASE, value="Password")
	DATABASE_MAPPING_PASSWORD(MAPPING),
	@WordFormatText(format=WordFormat.PHRASE, value="Default Schema")
	DEFAULT_SCHEMA(MAPPING),
	ADVANCED(DATABASE_PROVIDER),
	@WordFormatText(format=WordFormat.PHRASE, value="Schema Mask")
	SCHEMA_MASK(ADVANCED),
	@WordFormatText(format=WordFormat.PHRASE, value="Table Mask")
	TABLE_MASK(ADVANCED),
	@WordFormatText(format=WordFormat.PHRASE, value="Show SQL in Console")
	SHOW_SQL_IN_CONSOLE(ADVANCED),
	@WordFormatText(format=WordFormat.PHRASE, value="Read Indexes")
	READ_INDEXES(ADVANCED),
	@WordFormatText(format=WordFormat.PHRASE, value="Read Procedures")
	READ_PROCEDURES(ADVANCED),
	@WordFormatText(format=WordFormat.PHRASE, value="Table Export Prefix")
	TABLE_EXPORT_PREFIX(ADVANCED),
	@WordFormatText(format=WordFormat.PHRASE, value="View Export Prefix")
	VIEW_EXPORT_PREFIX(ADVANCED),
	@WordFormatText(format=WordFormat.PHRASE, value="Disable View Export Suffix")
	DISABLE_VIEW_EXPORT_SUFFIX(ADVANCED),
	/**
	 * RUNTIME's children are declared further down, after the cookie storage block; that order is
	 * allowed because the parent comes first, and getChildren still finds them because it scans
	 * every constant.
	 */
	RUNTIME(DATABASE_PROVIDER),
	/**
	 * Only some provider groups add a General/Properties split; here the General node gets its own
	 * leaf attributes.
	 */
	COOKIE_STORAGE_PROVIDER(PROVIDERS),
	@WordFormatText(format=CAPITALIZED_WORDS, value="General")
	COOKIE_STORAGE_PROVIDER_GENERAL(COOKIE_STORAGE_PROVIDER),
	@WordFormatText(format=WordFormat.PHRASE, value="Cookie Name")
	COOKIE_STORAGE_PROVIDER_COOKIE_NAME(COOKIE_STORAGE_PROVIDER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Domain")
	COOKIE_STORAGE_PROVIDER_DOMAIN(COOKIE_STORAGE_PROVIDER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Timeout")
	COOKIE_STORAGE_PROVIDER_TIMEOUT(COOKIE_STORAGE_PROVIDER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Encryption Key")
	COOKIE_STORAGE_PROVIDER_ENCRYPTION_KEY(COOKIE_STORAGE_PROVIDER_GENERAL),
	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	COOKIE_STORAGE_PROVIDER_PROPERTIES(COOKIE_STORAGE_PROVIDER),
	/**
	 * First of RUNTIME's children; among them, getChildren keeps declaration order, from
	 * DATABASE_CLOUD through IGNORE_SCHEMA.
	 */
	@WordFormatText(format=WordFormat.PHRASE, value="Cloud Database")
	DATABASE_CLOUD(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="JNDI Name")
	DATABASE_JNDI_NAME(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Connections")
	CONNECTIONS(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Validate Connection")
	VALIDATE_CONNECTION(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Validation Query")
	VALIDATION_QUERY(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Transaction Isolation")
	TRANSACTION_ISOLATION(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Type")
	DATABASE_RUNTIME_TYPE(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="URL")
	DATABASE_RUNTIME_URL(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Username")
	DATABASE_RUNTIME_USERNAME(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Encrypt Password")
	ENCRYPT_DATABASE_RUNTIME_PASSWORD(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Password")
	DATABASE_RUNTIME_PASSWORD(RUNTIME),
	CONNECTION_PROVIDER(RUNTIME),
	@WordFormatText(format=WordFormat.PHRASE, value="Ignore Schema")
	IGNORE_SCHEMA(RUNTIME),
	/**
	 * A sibling of MAPPING, ADVANCED and RUNTIME under DATABASE_PROVIDER, placed after RUNTIME's
	 * leaves.
	 */
	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	DATABASE_PROPERTIES(DATABASE_PROVIDER),
	SMTP_SERVER(PROVIDERS),
	@WordFormatText(format=CAPITALIZED_WORDS, value="General")
	SMTP_SERVER_GENERAL(SMTP_SERVER),
	@WordFormatText(format=WordFormat.PHRASE, value="JNDI Name")
	SMTP_JNDI_NAME(SMTP_SERVER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Host")
	SMTP_URL(SMTP_SERVER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Port")
	SMTP_PORT(SMTP_SERVER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Use SSL")
	SMTP_USE_SSL(SMTP_SERVER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Username")
	SMTP_USERNAME(SMTP_SERVER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Encrypt Password")
	ENCRYPT_SMTP_PASSWORD(SMTP_SERVER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Password")
	SMTP_PASSWORD(SMTP_SERVER_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="Default From")
	SMTP_FROM(SMTP_SERVER_GENERAL),
	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	SMTP_SERVER_PROPERTIES(SMTP_SERVER),
	WEB_SERVICE(PROVIDERS),
	@WordFormatText(format=CAPITALIZED_WORDS, value="General")
	WEB_SERVICE_GENERAL(WEB_SERVICE),
	@WordFormatText(format=WordFormat.PHRASE, value="File")
	WEB_SERVICE_WSDL_FILE(WEB_SERVICE_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="URI")
	WEB_SERVICE_WSDL_URI(WEB_SERVICE_GENERAL),
	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	WEB_SERVICE_PROPERTIES(WEB_SERVICE),
	/**
	 * XSD_PROVIDER and OTHER_PROVIDER have only General and Properties children, and no leaves
	 * below either one.
	 */
	XSD_PROVIDER(PROVIDERS),
	@WordFormatText(format=CAPITALIZED_WORDS, value="General")
	XSD_PROVIDER_GENERAL(XSD_PROVIDER),
	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	XSD_PROVIDER_PROPERTIES(XSD_PROVIDER),
	XSD_RESOURCE(PROVIDERS),
	@WordFormatText(format=CAPITALIZED_WORDS, value="General")
	XSD_RESOURCE_GENERAL(XSD_RESOURCE),
	@WordFormatText(format=WordFormat.PHRASE, value="Type")
	XSD_RESOURCE_TYPE(XSD_RESOURCE_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="File")
	XSD_RESOURCE_FILE(XSD_RESOURCE_GENERAL),
	@WordFormatText(format=WordFormat.PHRASE, value="URI")
	XSD_RESOURCE_URI(XSD_RESOURCE_GENERAL),
	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	XSD_RESOURCE_PROPERTIES(XSD_RESOURCE),
	OTHER_PROVIDER(PROVIDERS),
	@WordFormatText(format=CAPITALIZED_WORDS, value="General")
	OTHER_PROVIDER_GENERAL(OTHER_PROVIDER),
	@WordFormatText(format=CAPITALIZED_WORDS, value="Properties")
	OTHER_PROVIDER_PROPERTIES(OTHER_PROVIDER),

	/**
	 * Deprecated root, kept with its single child so both constants still resolve and still build
	 * keys.
	 */
	@Deprecated
	@WordFormatText(format=CAPITALIZED_WORDS, value="Additional folders")
	OTHER(null),
	@Deprecated
	ADDITIONAL_WEB_CONTENT_FOLDERS(OTHER),
	
	/**
	 * Appended at the end yet parented to GENERAL, so these two come last in GENERAL's children,
	 * after BPM_ENGINE_SMTP_SERVER.
	 */
	APP_PUBLIC_URL(GENERAL),
	FAKE_CONFIGURATION(GENERAL);

	/**
	 * Set once by the constructor; null marks a root, and getKey's upward walk stops there.
	 */
	public final DeployLaunchAttribute parent;

	/**
	 * Lazily filled cache of direct children; null means not yet computed. Two threads may both
	 * compute it at once, but each builds an equal list from the same constants. Because the field
	 * is volatile, a reader that sees the reference also sees the complete list.
	 */
	private volatile List<DeployLaunchAttribute> children;

	/**
	 * Runs once per constant during class initialisation, while the constants are created in
	 * declaration order.
	 */
	private DeployLaunchAttribute(DeployLaunchAttribute parent) {
		this.parent = parent;
	}

	/**
	 * Reads the volatile field once into a local, so the null check and the returned value use the
	 * same reference even if another thread writes the field in between.
	 */
	public Collection<DeployLaunchAttribute> getChildren() {
		List<DeployLaunchAttribute> result = children;
		if (result == null) {
			List<DeployLaunchAttribute> list = newArrayList();
			// A linear scan over all constants with an identity comparison, which is enough for
			// enum constants; it runs at most a few times per constant, since later calls reuse
			// the cache.
			for (DeployLaunchAttribute attr : values())
				if (attr.parent == this)
					list.add(attr);
			// Stored as an immutable copy so callers cannot add or remove children through the
			// returned collection.
			result = copyOf(list);
			// Publishes the immutable list; later calls skip the scan and return this same
			// instance.
			children = result;
		}
		return result;
	}
	
	/**
	 * Calls getChildren only to make sure the cache is filled, then reads the field. A constant
	 * with no children gets an empty list, not null, so this returns false for leaves and for
	 * TASKS.
	 */
	public boolean hasChildren() {
		getChildren();
		return children != null && !children.isEmpty();
	}

	/**
	 * Collects default keys from this constant up to the root, child first, then reverses them so
	 * the root comes first. For OUTPUT_PATH the tokens are [key(OUTPUT_PATH), key(GENERAL),
	 * key(MODEL)], reversed and joined as key(MODEL).key(GENERAL).key(OUTPUT_PATH). The result is
	 * rebuilt on every call and never cached.
	 */
	@Override
	public String getKey() {
		List<String> tokens = newArrayList(LaunchConfigurations.getDefaultKey(this));
		for (DeployLaunchAttribute ancestor = parent; ancestor != null; ancestor = ancestor.parent) 
			tokens.add(LaunchConfigurations.getDefaultKey(ancestor));
		// reverse returns a reversed view rather than a copy, and Joiner walks that view once to
		// build the dotted string.
		return Joiner.on('.').join(reverse(tokens));
	}

	/**
	 * Renders the constant in phrase form; getKey does not use this text, so display text and
	 * stored key are produced separately.
	 */
	@Override
	public String toString() {
		return Enums2.toString(this, WordFormat.PHRASE);
	}
}
