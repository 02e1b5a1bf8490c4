/*
 * Keeps the registry of cloud accounts both in memory and in the workspace's instance-scope
 * preferences, and creates free CydeRex cloud accounts over HTTP. A lazily created singleton holds
 * one CloudServices list; getCloudServices fills it from the preferences on its first call.
 * addCloudService and deleteCloudService change the list and the matching preference node together
 * and flush each change. When no preference service can be reached, getRoot answers null and
 * accounts live only for the session. Both mutators are synchronized on the singleton, so the
 * list's change listeners run while that lock is held.
 */
package com.cyderex.eclipse.cloud.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.json.JSONObject;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.model.AmazonElasticBeanstalkService;
import com.cyderex.cloud.model.CydeRexCloudService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.cloud.model.OpenShiftService;

/**
 * The registered cloud accounts, kept in the workspace's preferences (node
 * {@value #PREFERENCES_NODE}, one child per account), and the types of cloud this installation
 * can deploy to.
 */
public final class CloudCore {

	public static final String PREFERENCES_NODE = "com.cyderex.eclipse.cloud";
	public static final String FREE_ACCOUNT_NAME = "Free CydeRex Cloud Account";

	/**
	 * Keys inside each account's node; save writes only those that fit the account's class, and
	 * read uses the same names to rebuild it.
	 */
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String API_KEY = "apiKey";
	private static final String SECRET_KEY = "secretKey";
	private static final String ACCESS_KEY = "accessKey";
	private static final String REGION = "region";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String SERVER_URL = "serverURL";

	/**
	 * Created on the first getDefault call, under the class lock.
	 */
	private static CloudCore instance;

	private final CloudServices services = new CloudServices();
	/**
	 * Set before the read, so if load throws, later calls return the list as it was and never read
	 * again.
	 */
	private boolean loaded;

	private CloudCore() {
	}

	public static synchronized CloudCore getDefault() {
		if (instance == null) {
			instance = new CloudCore();
		}
		return instance;
	}

	public synchronized CloudServices getCloudServices() {
		if (!loaded) {
			loaded = true;
			services.load(load());
		}
		return services;
	}

	/**
	 * Whether this installation can deploy to the type: the CydeRex cloud always (its address is
	 * a setting), the others when their client library is present.
	 */
	public boolean isAvailable(CloudServiceType type) {
		switch (type) {
		case CYDEREX_CLOUD:
			return true;
		case AMAZON_ELASTIC_BEANSTALK:
			return isLoadable("com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk");
		case OPENSHIFT:
			return isLoadable("com.openshift.client.IOpenShiftConnection");
		default:
			return false;
		}
	}

	private static boolean isLoadable(String className) {
		try {
			// Passing false loads the class without running its static initializers; LinkageError
			// covers a class that is found but whose own dependencies are missing.
			Class.forName(className, false, CloudCore.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/** A new unique service id. */
	public static String newId() {
		return UUID.randomUUID().toString();
	}

	/** Registers and stores the service (replacing one with the same id). */
	public synchronized void addCloudService(ICloudService service) {
		// Removing by id first makes a re-added service replace the older entry. Listeners fire
		// once for the removal if an entry had that id, then again for the addition, and the new
		// entry goes to the end of the list.
		getCloudServices().remove(service);
		getCloudServices().add(service);
		save(service);
	}

	public synchronized void deleteCloudService(ICloudService service) {
		getCloudServices().remove(service);
		Preferences root = getRoot();
		if (root != null) {
			try {
				// The check matters because Preferences.node creates missing nodes; without it,
				// deleting an unsaved service would create an empty node just to remove it.
				if (root.nodeExists(service.getId())) {
					root.node(service.getId()).removeNode();
				}
				root.flush();
			} catch (BackingStoreException e) {
				throw new IllegalStateException("The cloud services could not be saved", e);
			}
		}
	}

	/** The address of the CydeRex cloud (setting {@value CydeRexCloudClientFactory#URL_PROPERTY}). */
	public static String getFreeDomainAddress() {
		// The system property overrides the default address; it is read on every call, so changing
		// it takes effect at once.
		return System.getProperty(CydeRexCloudClientFactory.URL_PROPERTY, CydeRexCloudClientFactory.DEFAULT_URL);
	}

	/**
	 * Asks the CydeRex cloud for a free account for the licensed user (POST accounts/free with
	 * the name and serial; it answers the account's API key and secret key) and registers it as
	 * {@value #FREE_ACCOUNT_NAME}.
	 */
	public ICydeRexCloudService createCydeRexCloudFreeAccount(String name, String serial) {
		JSONObject request = new JSONObject();
		// Null inputs are sent as empty strings, so both keys are always present in the request
		// body.
		request.put("name", name != null ? name : "");
		request.put("serial", serial != null ? serial : "");
		JSONObject answer;
		try {
			answer = new JSONObject(post(getFreeDomainAddress() + "/accounts/free", request.toString()));
		} catch (IOException e) {
			throw new IllegalStateException("The free CydeRex Cloud account could not be created: " + e.getMessage(), e);
		}
		// getString throws if either key is missing from the answer, and then nothing is
		// registered.
		ICydeRexCloudService service = new CydeRexCloudService(newId(), FREE_ACCOUNT_NAME, answer.getString(API_KEY),
				answer.getString(SECRET_KEY));
		addCloudService(service);
		return service;
	}

	/**
	 * Sends body as UTF-8 JSON and returns the response body as text. Any status of 400 or above
	 * becomes an IOException carrying the status and the error body, e.g. a 404 with body x gives
	 * "HTTP 404: x".
	 */
	private static String post(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		// One minute each for connecting and for waiting on data, in milliseconds.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Accept", "application/json");
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(bytes);
		}
		int code = connection.getResponseCode();
		// getErrorStream can return null when the server sent no body, hence the null check below.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0;) {
					buffer.write(chunk, 0, n);
				}
			} finally {
				in.close();
			}
		}
		String answer = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		if (code >= 400) {
			throw new IOException("HTTP " + code + ": " + answer);
		}
		return answer;
	}

	private static Preferences getRoot() {
		try {
			return InstanceScope.INSTANCE.getNode(PREFERENCES_NODE);
		} catch (RuntimeException | LinkageError e) {
			// no preference service outside the platform: the services are kept for the session
			return null;
		}
	}

	/**
	 * Each child node's name is the account's id. Nodes that read cannot turn into an account are
	 * skipped instead of failing the whole load.
	 */
	private static List<ICloudService> load() {
		List<ICloudService> loaded = new ArrayList<ICloudService>();
		Preferences root = getRoot();
		if (root == null) {
			return loaded;
		}
		try {
			for (String id : root.childrenNames()) {
				ICloudService service = read(id, root.node(id));
				if (service != null) {
					loaded.add(service);
				}
			}
		} catch (BackingStoreException e) {
			throw new IllegalStateException("The cloud services could not be read", e);
		}
		return loaded;
	}

	private static ICloudService read(String id, Preferences node) {
		CloudServiceType type;
		try {
			// A missing type reads as the empty string, which valueOf rejects, so the node is
			// ignored like any unknown type name.
			type = CloudServiceType.valueOf(node.get(TYPE, ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
		// A missing name falls back to the id, and missing credentials below read as empty
		// strings.
		String name = node.get(NAME, id);
		switch (type) {
		case CYDEREX_CLOUD:
			return new CydeRexCloudService(id, name, node.get(API_KEY, ""), node.get(SECRET_KEY, ""));
		case AMAZON_ELASTIC_BEANSTALK:
			return new AmazonElasticBeanstalkService(id, name, node.get(ACCESS_KEY, ""), node.get(SECRET_KEY, ""),
					node.get(REGION, ""));
		case OPENSHIFT:
			return new OpenShiftService(id, name, node.get(USERNAME, ""), node.get(PASSWORD, ""), node.get(SERVER_URL, ""));
		default:
			return null;
		}
	}

	/**
	 * Writes type and name, then only the fields of the account's concrete class; any other
	 * ICloudService class gets just those two keys. Every value must be non-null, since
	 * Preferences.put rejects null.
	 */
	private static void save(ICloudService service) {
		Preferences root = getRoot();
		if (root == null) {
			return;
		}
		Preferences node = root.node(service.getId());
		node.put(TYPE, service.getType().name());
		node.put(NAME, service.getName());
		if (service instanceof CydeRexCloudService) {
			node.put(API_KEY, ((CydeRexCloudService) service).getApiKey());
			node.put(SECRET_KEY, ((CydeRexCloudService) service).getSecretKey());
		} else if (service instanceof AmazonElasticBeanstalkService) {
			AmazonElasticBeanstalkService aws = (AmazonElasticBeanstalkService) service;
			node.put(ACCESS_KEY, aws.getAccessKey());
			node.put(SECRET_KEY, aws.getSecretKey());
			node.put(REGION, aws.getRegion());
		} else if (service instanceof OpenShiftService) {
			OpenShiftService openShift = (OpenShiftService) service;
			node.put(USERNAME, openShift.getUsername());
			node.put(PASSWORD, openShift.getPassword());
			node.put(SERVER_URL, openShift.getServerURL());
		}
		try {
			// Flushing the root also persists the child node written above.
			root.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("The cloud services could not be saved", e);
		}
	}
}
