/*
 * Plugin activator for the store integration and the single entry point other code uses to reach
 * the store. On start it reads system properties for the store address, extra tool versions and
 * resource-type mode, and when the address is non-empty it builds the client, model, local mapper,
 * installer and credentials handler. Most public methods pass straight to StoreClient and rewrap
 * its IOException, DocumentException and CoreException as StoreException, so callers catch one
 * checked type. Credential queries go to the credentials handler, project mappings to the local
 * mapper, and uninstalls to the installer. Version and build strings come from the product's
 * about.mappings, which is read lazily.
 */
package com.cyderex.ide.store.core;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IAuthorization.Role;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IProfile;
import com.cyderex.ide.store.core.model.IReview;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IStoreMapping;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

@SuppressWarnings("restriction")
public final class StoreCore extends Plugin {

	/**
	 * Set in start and cleared in stop, so getDefault returns null before the bundle starts and
	 * after it stops.
	 */
	private static StoreCore plugin;

	/**
	 * System property holding the store base address. If it is unset, start uses
	 * DEFAULT_STORE_ADDRESS. If it is set to an empty string, isStoreEnabled is false and no store
	 * collaborators are built.
	 */
	private static final String STORE_ADDRESS_KEY = "wr.storeAddress";
	/**
	 * Comma-separated names. start splits them, trims each one and drops empty entries.
	 */
	private static final String STORE_TOOL_VERSIONS_KEY = "wr.storeToolVersions";
	private static final String DEFAULT_STORE_ADDRESS = "https://www.store-vendor.example/store";
	/**
	 * Only the exact lowercase string "true" turns the mode on, because start compares with
	 * equals. "TRUE" leaves it off.
	 */
	private static final String STORE_USE_OLD_RESOURCE_TYPES = "wr.storeUseOldResourceTypes";

	/**
	 * Resolved in start and used both as the client's base address and as the enable switch.
	 */
	private String address;
	/**
	 * This and the collaborator fields below are assigned only when the store is enabled.
	 * Otherwise they stay null, so the delegating methods need isStoreEnabled to be true.
	 */
	private StoreClient storeClient;
	private StoreModel storeModel;
	private StoreLocalMapper storeLocalMapper;
	private StoreInstaller storeInstaller;
	private List<String> additionalToolVersions;
	private StoreCredentialsHandler storeCredentialsHandler;
	/**
	 * Cache filled on first use by getAboutMappings.
	 */
	private Properties aboutMappings;
	private boolean useOldResourceTypes;
	/**
	 * Built on every start, whether or not the store is enabled.
	 */
	private DocumentFactory docFactory;

	/**
	 * Order matters here. address must be set before isStoreEnabled reads it. The client is
	 * created before the model that wraps it, and the local mapper before the installer that takes
	 * it.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		docFactory = new FastDocumentFactory.Builder().build();
		address = System.getProperty(STORE_ADDRESS_KEY, DEFAULT_STORE_ADDRESS);

		if (isStoreEnabled()) {
			storeClient = new StoreClient(address);
			storeModel = new StoreModel(storeClient);
			storeLocalMapper = new StoreLocalMapper();
			storeInstaller = new StoreInstaller(storeLocalMapper);

			String additionalToolVersionsValue = System.getProperty(STORE_TOOL_VERSIONS_KEY, "");
			// For example, a property value of "a, b,,c" gives the immutable list [a, b, c]. With
			// the default empty value the list is empty.
			additionalToolVersions = ImmutableList.copyOf(Splitter.on(",").omitEmptyStrings().trimResults()
					.split(additionalToolVersionsValue));

			storeCredentialsHandler = new StoreCredentialsHandler(this);
			// Stored credentials are loaded once during start, so the credential getters have
			// values right after startup without a login.
			storeCredentialsHandler.loadCredentials();
			useOldResourceTypes = "true".equals(System.getProperty(STORE_USE_OLD_RESOURCE_TYPES));
		}
	}

	/**
	 * Only the static instance is cleared. The collaborators built in start are not shut down
	 * here.
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static StoreCore getDefault() {
		return plugin;
	}

	public DocumentFactory getDocumentFactory() {
		return docFactory;
	}

	/**
	 * The provider is handed to the client, which must exist, so this needs the store to be
	 * enabled.
	 */
	public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
		storeClient.setCredentialsProvider(credentialsProvider);
	}

	/**
	 * True when address is non-null and non-empty. Because the default address is non-empty, the
	 * store is disabled only by an explicit empty property.
	 */
	public boolean isStoreEnabled() {
		return !Strings.isNullOrEmpty(address);
	}

	public boolean usesOldResourceTypes() {
		return useOldResourceTypes;
	}

	/**
	 * Returns the additional toolVersion names configured through the
	 * corresponding system property.
	 *
	 * @return the list
	 */
	public List<String> getAdditionalToolVersions() {
		// An empty immutable list when the property is unset.
		return additionalToolVersions;
	}

	/**
	 *
	 * @return the user name of the currently logged user
	 */
	public String getStoreUsername() {
		return storeCredentialsHandler.getUsername();
	}

	/**
	 * Returns the display name of the currently logged in user.
	 *
	 * @return the name the user wants to publish his items with
	 */
	public String getStoreDisplayName() {
		return storeCredentialsHandler.getDisplayName();
	}

	public String getStoreToken() {
		return storeCredentialsHandler.getToken();
	}

	public Role getStoreRole() {
		return storeCredentialsHandler.getRole();
	}

	public String getStoreUserId() {
		return storeCredentialsHandler.getUserId();
	}

	public void saveCredentials(String username, String token) {
		storeCredentialsHandler.saveCredentials(username, token);
	}

	public void addCredentialsListener(IStoreCredentialsListener listener) {
		storeCredentialsHandler.addListener(listener);
	}

	public void removeCredentialsListener(IStoreCredentialsListener listener) {
		storeCredentialsHandler.removeListener(listener);
	}

	public StoreModel getStoreModel() {
		return storeModel;
	}

	/**
	 * Flattens every version of every item in every store, keeping the versions that
	 * searchCriteria, used as a Guava predicate, accepts. Output order follows store, then item,
	 * then version order. For example, stores [S1{I1{v1,v2}}, S2{I2{v3}}] with criteria accepting
	 * v2 and v3 give [v2, v3]. An empty store list gives an empty list.
	 */
	public List<IVersion> filterVersions(List<IStore> stores, StoreSearchCriteria searchCriteria) {
		List<IVersion> resultVersions = Lists.newArrayList();
		for (IStore store : stores) {
			for (IItem item : store.getItemList()) {
				List<IVersion> versions = item.getVersionList();
				Iterable<IVersion> filteredVersions = Iterables.filter(versions, searchCriteria);
				Iterables.addAll(resultVersions, filteredVersions);
			}
		}
		return resultVersions;
	}

	/**
	 * Each checked exception from the client is wrapped unchanged as the cause of a
	 * StoreException. The methods below follow the same pattern for whichever exceptions their
	 * client call declares.
	 */
	public IItem getItem(int itemId) throws StoreException {
		try {
			return storeClient.getItem(itemId);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		} catch (CoreException e) {
			throw new StoreException(e);
		}
	}

	public IStore getItems() throws StoreException {
		try {
			return storeClient.getItems();
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		} catch (CoreException e) {
			throw new StoreException(e);
		}
	}

	public StoreBinaryData getBinary(IVersion version) throws StoreException {
		try {
			return storeClient.loadBinary(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public StoreBinaryData getTemplatesBinary(IVersion version) throws StoreException {
		try {
			return storeClient.loadTemplates(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public StoreBinaryData getSampleProjectBinary(IVersion version) throws StoreException {
		try {
			return storeClient.loadSampleProject(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}
	
	public StoreBinaryData getScreenshotsBinary(IItem item) throws StoreException {
		try {
			return storeClient.loadScreenshots(item);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}
	
	public StoreBinaryData getTempScreenshotsBinary(IItem item) throws StoreException {
		try {
			return storeClient.loadTempScreenshots(item);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public StoreBinaryData getStyleProjectBinary(IVersion version) throws StoreException {
		try {
			return storeClient.loadStyleProject(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Only the eleven listed resource types reach the installer. Any other type throws a
	 * StoreException whose message names the type as a phrase. The catch clauses do not intercept
	 * that exception because they handle only CoreException and IOException.
	 */
	public void uninstallItem(IItem item, Set<IProject> projects, IProgressMonitor monitor) throws StoreException {
		try {
			switch (item.getResourceType()) {
			case WEB_PROJECT:
			case MOBILE_PROJECT:
			case BPM_PROJECT:
			case STYLE_PROJECT:
			case MOBILE_STYLE_PROJECT:
			case TEMPLATE:
			case MOBILE_TEMPLATE:
			case COMPONENT:
			case MOBILE_COMPONENT:
			case VALIDATION_RULE:
			case MOBILE_VALIDATION_RULE:
				storeInstaller.uninstall(item, projects, monitor);
				break;
			default:
				throw new StoreException(String.format("%s not handled",
						Enums2.toString(item.getResourceType(), WordFormat.PHRASE)));
			}
		} catch (CoreException e) {
			throw new StoreException(e);
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Returns whatever int the client's createItem returns. imageFile and screenshotsFile may be
	 * null. thumbnailFile is not marked nullable.
	 */
	public int createItem(IItem item, @Nullable File imageFile, @Nullable File screenshotsFile, File thumbnailFile)
			throws StoreException {
		try {
			return storeClient.createItem(item, imageFile, screenshotsFile, thumbnailFile);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Unlike createItem, all three files may be null here.
	 */
	public void modifyItem(IItem item, @Nullable File imageFile, @Nullable File screenshotsFile, @Nullable File thumbnailFile)
			throws StoreException {
		try {
			storeClient.modifyItem(item, imageFile, screenshotsFile, thumbnailFile);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Every attachment file is optional. The item is passed alongside the version, whereas
	 * modifyVersion takes only the version.
	 */
	public int createVersion(IVersion version, IItem item, @Nullable File binaryFile, @Nullable File templatesFile, @Nullable File sampleProjectFile,
			@Nullable File styleProjectFile) throws StoreException {
		try {
			return storeClient.createVersion(version, item, binaryFile, templatesFile, sampleProjectFile, styleProjectFile);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void modifyVersion(IVersion version, @Nullable File binaryFile, @Nullable File templatesFile, @Nullable File sampleProjectFile,
			@Nullable File styleProjectFile) throws StoreException {
		try {
			storeClient.modifyVersion(version, binaryFile, templatesFile, sampleProjectFile, styleProjectFile);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Returns the client's answer for the given item id unchanged.
	 */
	public int getNextOrdinal(int itemId) throws StoreException {
		try {
			return storeClient.getNextOrdinal(itemId);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void deleteVersion(IVersion version) throws StoreException {
		try {
			storeClient.deleteVersion(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void deleteItem(IItem item) throws StoreException {
		try {
			storeClient.deleteItem(item);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void writeReview(int itemId, String review) throws StoreException {
		try {
			storeClient.writeReview(itemId, review);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public List<IReview> getReviews(int itemId) throws StoreException {
		try {
			return storeClient.getReviews(itemId);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (CoreException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public IReview getReview(int itemId) throws StoreException {
		try {
			return storeClient.getReview(itemId);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (CoreException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Purely local lookup through the mapper, so no client exceptions are involved.
	 */
	public IStoreMapping getMapping(IProject project) {
		return storeLocalMapper.getMapping(project);
	}

	/**
	 * Delegates directly. The declared StoreException comes from the mapper, not from rewrapping
	 * here.
	 */
	public void mapResource(String resourcePath, IVersion version, IProject project) throws StoreException {
		storeLocalMapper.mapResource(resourcePath, version, project);
	}

	public List<IToolVersion> getToolVersions() throws StoreException {
		try {
			return storeClient.getToolVersions();
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		} catch (CoreException e) {
			throw new StoreException(e);
		}
	}

	public List<IAuthorization> getAuthorizations() throws StoreException {
		try {
			return storeClient.getAuthorizations();
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		} catch (CoreException e) {
			throw new StoreException(e);
		}
	}

	public void deleteToolVersion(IToolVersion toolVersion) throws StoreException {
		try {
			storeClient.deleteToolVersion(toolVersion);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void createToolVersion(String name) throws StoreException {
		try {
			storeClient.createToolVersion(name);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void createAuthorization(String user, Role role) throws StoreException {
		try {
			storeClient.createAuthorization(user, role);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void deleteAuthorization(String user) throws StoreException {
		try {
			storeClient.deleteAuthorization(user);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void itemInstalled(int itemId) throws StoreException {
		try {
			storeClient.itemInstalled(itemId);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Order matters. The client authenticates first, then the returned signature is saved as the
	 * token for this username, and only then is the handler told. If the client throws, nothing is
	 * saved and the handler is not notified.
	 */
	public IAuthorization authenticate(String username, String password) throws StoreException {
		try {
			IAuthorization auth = storeClient.authenticate(username, password);
			saveCredentials(username, auth.getSignature());
			storeCredentialsHandler.authenticated(auth);
			return auth;
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Re-checks the current session with the client and notifies the handler, but unlike
	 * authenticate it saves no credentials.
	 */
	public IAuthorization checkCurrentAuthentication() throws StoreException {
		try {
			IAuthorization auth = storeClient.checkCurrentAuthentication();
			storeCredentialsHandler.authenticated(auth);
			return auth;
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void makePublisher() throws StoreException {
		try {
			storeClient.makePublisher();
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public IProfile getProfile(String user) throws StoreException {
		try {
			return storeClient.getProfile(user);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (CoreException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Value under key "0" of the product's about.mappings, or an empty string when that key is
	 * absent or nothing could be loaded.
	 */
	public String getToolVersion() {
		return Strings.nullToEmpty(getAboutMappings().getProperty("0"));
	}

	/**
	 * Same as getToolVersion but uses key "1".
	 */
	public String getToolBuildId() {
		return Strings.nullToEmpty(getAboutMappings().getProperty("1"));
	}

	/**
	 * Loads at most once per instance. An empty result, when there is no product or a read fails,
	 * is also cached, so there is no retry on later calls.
	 */
	private Properties getAboutMappings() {
		if (this.aboutMappings == null) {
			this.aboutMappings = loadAboutMappings();
		}
		return this.aboutMappings;
	}

	private Properties loadAboutMappings() {
		Properties props = new Properties();
		// With no running product the properties stay empty, and both getters return empty
		// strings.
		IProduct product = Platform.getProduct();
		if (product != null) {
			InputStream in = null;
			try {
				ByteSource supplier = Bundles.asByteSource(product.getDefiningBundle(), "about.mappings");
				in = supplier.openStream();
				props.load(in);
			} catch (IOException | IllegalArgumentException e) {
				// ignore
			} finally {
				// Runs whether or not loading succeeded, so a stream that was opened gets closed.
				// in is still null if openStream never ran.
				Closeables2.closeQuietly(in);
			}
		}
		return props;
	}

	public void approveItem(IItem item) throws StoreException {
		try {
			storeClient.approveItem(item);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void rejectItem(IItem item, String rejectionReason) throws StoreException {
		try {
			storeClient.rejectItem(item, rejectionReason);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void approveVersion(IVersion version) throws StoreException {
		try {
			storeClient.approveVersion(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void rejectVersion(IVersion version, String rejectionReason) throws StoreException {
		try {
			storeClient.rejectVersion(version, rejectionReason);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void reopenForEditVersion(IVersion version) throws StoreException {
		try {
			storeClient.reopenForEditVersion(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	public void submitForApprovalVersion(IVersion version) throws StoreException {
		try {
			storeClient.submitForApprovalVersion(version);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * The toggle is done by the client. This class keeps no vote state.
	 */
	public void toggleVoteUp(int itemId) throws StoreException {
		try {
			storeClient.toggleVoteUp(itemId);
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (DocumentException e) {
			throw new StoreException(e);
		}
	}
	
	/**
	 * Static and re-evaluated on every call from system properties and configuration options, so
	 * results can change if those change. The "Store.enableAllResourceType" override is compared
	 * case-insensitively and returns true for every type.
	 */
	public static boolean isSupported(ResourceType resourceType) {
		if("true".equalsIgnoreCase(System.getProperty("Store.enableAllResourceType"))) {
			MFDebugHelper.printOutPending();
			return true;
		}
		
		// A COMPONENT is rejected only when web, BPM and data-service modeling are all
		// unsupported. If any one of them is supported, it passes this check.
		if(resourceType==ResourceType.COMPONENT && !ConfigurationOptionsHelper.supportWebModeling() && !ConfigurationOptionsHelper.supportBPMModeling() && !ConfigurationOptionsHelper.supportDataServiceModeling()) {
			return false;
		}

		// For example, TEMPLATE with web modeling unsupported returns false here.
		if((resourceType==ResourceType.WEB_PROJECT || resourceType==ResourceType.VALIDATION_RULE || resourceType==ResourceType.STYLE_PROJECT || resourceType==ResourceType.TEMPLATE) && !ConfigurationOptionsHelper.supportWebModeling()) {
			return false;
		}
		if(resourceType==ResourceType.BPM_PROJECT && !ConfigurationOptionsHelper.supportBPMModeling()) {
			return false;
		}
		// These mobile types depend on mobile custom style support, not on general mobile
		// modeling.
		if((resourceType==ResourceType.MOBILE_STYLE_PROJECT || resourceType==ResourceType.MOBILE_TEMPLATE) && !ConfigurationOptionsHelper.supportMobileCustomStyle()) {
			return false;
		}
		if((resourceType==ResourceType.MOBILE_PROJECT || resourceType==ResourceType.MOBILE_COMPONENT || resourceType==ResourceType.MOBILE_VALIDATION_RULE) && !ConfigurationOptionsHelper.supportMobileModeling()) {
			return false;
		}
		// Any type not matched by a failing check above, including types not named in any check,
		// is reported as supported.
		return true;
	}
	

}
