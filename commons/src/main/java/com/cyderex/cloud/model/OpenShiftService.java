/*
 * Holds the login and broker address of an OpenShift account, and opens a new broker connection
 * through connect for every lookup. getApplication and the listing Callables walk each of the
 * user's domains and its applications, while the creation Callables go through the user object. A
 * Callable does nothing until it is called, and library exceptions pass through it. Applications
 * are found by the "name-domain" form that OpenShiftApplication produces, or by bare name.
 */
package com.cyderex.cloud.model;

import com.cyderex.cloud.CloudServiceType;
import com.openshift.client.IApplication;
import com.openshift.client.IDomain;
import com.openshift.client.IOpenShiftConnection;
import com.openshift.client.OpenShiftConnectionFactory;
import com.openshift.client.OpenShiftException;
import com.openshift.client.cartridge.IEmbeddedCartridge;
import com.openshift.client.cartridge.IStandaloneCartridge;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * An OpenShift v2 account, reached through the OpenShift client library. Applications are
 * created on the Tomcat (JBoss EWS) cartridge.
 */
public class OpenShiftService extends AbstractCloudService implements IOpenShiftService {

	/**
	 * Client identifier sent with every connection.
	 */
	private static final String CLIENT_ID = "cyderex-ide";

	private final String username;
	private final String password;
	private final String serverURL;

	public OpenShiftService(String id, String name, String username, String password, String serverURL) {
		super(id, name, CloudServiceType.OPENSHIFT);
		this.username = username;
		this.password = password;
		this.serverURL = serverURL;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getServerURL() {
		return serverURL;
	}

	/** A connection to the broker of the account. */
	public IOpenShiftConnection connect() {
		OpenShiftConnectionFactory factory = new OpenShiftConnectionFactory();
		// A null or blank address uses the library's default broker; any other value is passed on
		// as given.
		if (serverURL == null || serverURL.trim().length() == 0) {
			return factory.getConnection(CLIENT_ID, username, password);
		}
		return factory.getConnection(CLIENT_ID, username, password, serverURL);
	}

	/** The application named "name-domain" (or just "name" in any domain); null when absent. */
	public IApplication getApplication(String qualifiedName) {
		// Every call reconnects and fetches the domains again, so the result shows the broker's
		// current state at the cost of a round trip.
		for (IDomain domain : connect().getDomains()) {
			for (IApplication application : domain.getApplications()) {
				String name = application.getName();
				// Both forms are checked for each application in turn, so a bare name returns the
				// first application with that name in the first domain listed. A qualified name
				// such as "shop-demo" also matches an application actually named "shop-demo".
				if (qualifiedName.equals(name + "-" + domain.getId()) || qualifiedName.equals(name)) {
					return application;
				}
			}
		}
		return null;
	}

	public Callable<List<OpenShiftApplication>> getCloudApplicationListCallable() {
		return new Callable<List<OpenShiftApplication>>() {
			public List<OpenShiftApplication> call() {
				List<OpenShiftApplication> applications = new ArrayList<OpenShiftApplication>();
				for (IDomain domain : connect().getDomains()) {
					for (IApplication application : domain.getApplications()) {
						applications.add(new OpenShiftApplication(application));
					}
				}
				return applications;
			}
		};
	}

	public Callable<Set<String>> getDomainsCallable() {
		return new Callable<Set<String>>() {
			public Set<String> call() {
				// Keeps the broker's order of domains and drops any repeated id.
				Set<String> ids = new LinkedHashSet<String>();
				for (IDomain domain : connect().getDomains()) {
					ids.add(domain.getId());
				}
				return ids;
			}
		};
	}

	public Callable<IDomain> createDomainCallable(final String domainId) {
		return new Callable<IDomain>() {
			public IDomain call() {
				return connect().getUser().createDomain(domainId);
			}
		};
	}

	public Callable<IApplication> createOpenShiftApplicationCallable(final String name, final String domainId) {
		return new Callable<IApplication>() {
			public IApplication call() {
				IOpenShiftConnection connection = connect();
				IDomain domain = connection.getUser().getDomain(domainId);
				if (domain == null) {
					throw new OpenShiftException("Unknown domain '" + domainId + "'");
				}
				IStandaloneCartridge cartridge = null;
				// Every cartridge is scanned and the last one whose name starts with "jbossews" is
				// kept, so when there are several Tomcat cartridges the broker's list order
				// decides which one is used.
				for (IStandaloneCartridge candidate : connection.getStandaloneCartridges()) {
					if (candidate.getName().startsWith("jbossews")) {
						cartridge = candidate;
					}
				}
				if (cartridge == null) {
					throw new OpenShiftException("No Tomcat (jbossews) cartridge on " + (serverURL != null ? serverURL : "the broker"));
				}
				// Takes the bare application name; the domain supplies the suffix seen in
				// "name-domain".
				return domain.createApplication(name, cartridge);
			}
		};
	}

	public Callable<List<IEmbeddedCartridge>> getCloudDatabaseListCallable(final String qualifiedApplicationName) {
		return new Callable<List<IEmbeddedCartridge>>() {
			public List<IEmbeddedCartridge> call() {
				List<IEmbeddedCartridge> databases = new ArrayList<IEmbeddedCartridge>();
				IApplication application = getApplication(qualifiedApplicationName);
				// An application that cannot be found gives an empty list, not an error.
				if (application != null) {
					for (IEmbeddedCartridge cartridge : application.getEmbeddedCartridges()) {
						// Lower-casing makes the prefix test ignore case, so "MySQL" counts as a
						// database; other embedded cartridges are skipped.
						String cartridgeName = cartridge.getName().toLowerCase();
						if (cartridgeName.startsWith("mysql") || cartridgeName.startsWith("postgresql")) {
							databases.add(cartridge);
						}
					}
				}
				return databases;
			}
		};
	}
}
