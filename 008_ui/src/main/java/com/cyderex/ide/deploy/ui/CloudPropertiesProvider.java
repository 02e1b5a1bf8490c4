package com.cyderex.ide.deploy.ui;

import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.s3.internal.BucketNameUtils;
import com.amazonaws.services.s3.model.Bucket;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.openshift.client.IApplication;
import com.openshift.client.cartridge.IEmbeddedCartridge;
import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.Database;
import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.CydeRexCloudUtils;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.cloud.model.OpenShiftApplication;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.eclipse.cloud.core.CloudCore;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The Class CloudPropertiesProvider.
 */
public final class CloudPropertiesProvider {

	/**
	 * The Class CloudApplicationInfo.
	 */
	public static final class CloudApplicationInfo {
		
		/** The service id. */
		public final String serviceId;
		
		/** The id. */
		public final String id;
		
		/** The name. */
		public final String name;

		/**
		 * Instantiates a new cloud application info.
		 *
		 * @param serviceId the service id
		 * @param id the id
		 * @param name the name
		 */
		private CloudApplicationInfo(String serviceId, String id, String name) {
			// The field is set before its check, but a failed check throws out of the constructor,
			// so no instance with a blank service id is ever created.
			this.serviceId = serviceId;
			Preconditions.checkArgument(!Strings2.isBlank(serviceId));
			
			this.id = id;
			// The id only rejects null or empty, so a whitespace-only id is accepted, unlike the
			// service id.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			
			// The name is never null afterwards, which toString and the duplicate checks rely on.
			this.name = Strings.nullToEmpty(name);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// For example, service id "svc", id "app1" and a null name give
			// "CloudApplicationInfo.svc[app1] ''".
			return new StringBuilder(CloudApplicationInfo.class.getSimpleName()).append('.').append(serviceId).append("[").append(id).append("] '").append(name).append("'").toString();
		}
	}

	/**
	 * The Class CloudDatabaseInfo.
	 */
	public static final class CloudDatabaseInfo {
		
		/** The service id. */
		public final String serviceId;
		
		/** The id. */
		public final String id;
		
		/** The name. */
		public final String name;

		/**
		 * Instantiates a new cloud database info.
		 *
		 * @param serviceId the service id
		 * @param id the id
		 * @param name the name
		 */
		private CloudDatabaseInfo(String serviceId, String id, String name) {
			this.serviceId = serviceId;
			Preconditions.checkArgument(!Strings2.isBlank(serviceId));
			
			this.id = id;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			
			this.name = Strings.nullToEmpty(name);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return new StringBuilder(CloudDatabaseInfo.class.getSimpleName()).append('.').append(serviceId).append("[").append(id).append("] '").append(name).append("'").toString();
		}
	}

	/**
	 * The Class CloudEnvironmentInfo.
	 */
	public static final class CloudEnvironmentInfo {
		
		/** The service id. */
		public final String serviceId;
		
		/** The id. */
		public final String id;
		
		/** The name. */
		public final String name;

		/**
		 * Instantiates a new cloud environment info.
		 *
		 * @param serviceId the service id
		 * @param id the id
		 * @param name the name
		 */
		private CloudEnvironmentInfo(String serviceId, String id, String name) {
			this.serviceId = serviceId;
			Preconditions.checkArgument(!Strings2.isBlank(serviceId));
			
			this.id = id;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			
			this.name = Strings.nullToEmpty(name);			
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return new StringBuilder(CloudEnvironmentInfo.class.getSimpleName()).append('.').append(serviceId).append("[").append(id).append("] '").append(name).append("'").toString();
		}
	}
	
	/**
	 * The Class CloudBucketInfo.
	 */
	public static final class CloudBucketInfo {
		
		/** The service id. */
		public final String serviceId;
		
		/** The id. */
		public final String id;
		
		/** The name. */
		public final String name;

		/**
		 * Instantiates a new cloud bucket info.
		 *
		 * @param serviceId the service id
		 * @param id the id
		 * @param name the name
		 */
		private CloudBucketInfo(String serviceId, String id, String name) {
			this.serviceId = serviceId;
			Preconditions.checkArgument(!Strings2.isBlank(serviceId));
			
			this.id = id;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			
			this.name = Strings.nullToEmpty(name);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return new StringBuilder(CloudBucketInfo.class.getSimpleName()).append('.').append(serviceId).append("[").append(id).append("] '").append(name).append("'").toString();
		}
	}

	/**
	 * Instantiates a new cloud properties provider.
	 */
	private CloudPropertiesProvider() {
		
	}
	
	/**
	 * Gets the cloud service.
	 *
	 * @param serviceId the service id
	 * @return the cloud service
	 */
	public static ICloudService getCloudService(String serviceId) {
		// A blank id returns null without querying the registered services.
		if (Strings2.isBlank(serviceId)) return null;
		
		// Null entries in the registry are skipped. If two services share an id, the first one in
		// list order wins.
		for (ICloudService iCloudService : CloudCore.getDefault().getCloudServices().getCloudServiceList()) {
			if (iCloudService == null) continue;
			if (serviceId.equals(iCloudService.getId())) return iCloudService;
		}
		return null;
	}
	
	/**
	 * Gets the available cloud application info.
	 *
	 * @param serviceId the service id
	 * @return the available cloud application info
	 */
	public static Iterable<CloudApplicationInfo> getAvailableCloudApplicationInfo(final String serviceId) {
		// An anonymous Runnable can only capture final locals, so the result is passed out through
		// the wrapper's mutable field. BusyIndicator.showWhile runs the runnable synchronously on
		// the calling thread, so the field is set by the time it is read below.
		final _Wrapper<Iterable<CloudApplicationInfo>> result = _Wrapper.get();
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				result.object = doGetAvailableCloudApplicationInfo(serviceId);
			}
		});
		return result.object;
	}

	/**
	 * Do get available cloud application info.
	 *
	 * @param serviceId the service id
	 * @return the iterable
	 */
	private static Iterable<CloudApplicationInfo> doGetAvailableCloudApplicationInfo(String serviceId) {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return Collections.emptyList();
		List<CloudApplicationInfo> list = Lists.newArrayList();
		try {
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				IAmazonElasticBeanstalkService awsCloudService = (IAmazonElasticBeanstalkService) iCloudService;
				List<ApplicationDescription> applicationDescriptions = awsCloudService.getApplicationDescriptionListCallable().call();
				for (ApplicationDescription applicationDescription : applicationDescriptions) {
					list.add(new CloudApplicationInfo(serviceId, applicationDescription.getApplicationName(), applicationDescription.getApplicationName()));
				}
			} else if (iCloudService instanceof ICydeRexCloudService) {
				ICydeRexCloudService wrCloudService = (ICydeRexCloudService) iCloudService;
				List<CloudApplication> applications = wrCloudService.getCloudApplicationListCallable().call();
				for (CloudApplication application : applications) {
					list.add(new CloudApplicationInfo(serviceId, application.getName(), application.getName()));
				}
			} else if (iCloudService instanceof IOpenShiftService) {
				IOpenShiftService osCloudService = (IOpenShiftService) iCloudService;
				List<OpenShiftApplication> applications = osCloudService.getCloudApplicationListCallable().call();
				for (OpenShiftApplication osApplication : applications) {
					IApplication application = osApplication.getWrappedApplication();
					// The OpenShift id and name are "<application>-<domain id>". For example,
					// application "shop" in domain "acme" gives "shop-acme". A null application
					// name becomes the text "null".
					String name = new StringBuilder(String.valueOf(application.getName())).append('-').append(application.getDomain().getId()).toString();
					list.add(new CloudApplicationInfo(serviceId, name, name));
				}
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return Collections.emptyList();
		}
		// The result is read-only, so callers cannot add entries to it.
		return Collections.unmodifiableList(list);
	}	

	/**
	 * Creates the open shift domain.
	 *
	 * @param serviceId the service id
	 * @param domain the domain
	 * @throws Exception the exception
	 */
	public static void createOpenShiftDomain(String serviceId, String domain) throws Exception {
		// An unknown or non-OpenShift service id is silently ignored. Unlike the listing methods,
		// errors from the call propagate to the caller.
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return;
		if (iCloudService instanceof IOpenShiftService) {
			IOpenShiftService osCloudService = (IOpenShiftService) iCloudService;
			osCloudService.createDomainCallable(domain).call();
		}
	}
	
	/**
	 * Gets the open shift domains.
	 *
	 * @param serviceId the service id
	 * @return the open shift domains
	 * @throws Exception the exception
	 */
	public static Set<String> getOpenShiftDomains(String serviceId) throws Exception {
		// This returns null, not an empty set, for an unknown or non-OpenShift service, so callers
		// must check for null.
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return null;
		if (iCloudService instanceof IOpenShiftService) {
			IOpenShiftService osCloudService = (IOpenShiftService) iCloudService;
			return osCloudService.getDomainsCallable().call();			
		}
		return null;
	}
	
	/**
	 * Creates the cloud application info.
	 *
	 * @param serviceId the service id
	 * @param name the name
	 * @param domain the domain
	 * @return the cloud application info
	 * @throws CoreException the core exception
	 */
	public static CloudApplicationInfo createCloudApplicationInfo(String serviceId, String name, String domain) throws CoreException {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return null;
		// The duplicate check re-lists every application, which shows the busy cursor again. If
		// that listing fails it comes back empty, and creation then goes ahead without the check.
		for (CloudApplicationInfo applicationInfo : getAvailableCloudApplicationInfo(serviceId)) {
			if (applicationInfo == null) continue;
			// Names are compared exactly and case-sensitively. A null name is treated as "" on
			// both sides, so it clashes with any listed entry whose name is empty.
			if (Strings.nullToEmpty(applicationInfo.name).equals(Strings.nullToEmpty(name)))
				throw new CoreException(Statuses.getErrorStatus(new Exception("The application '" + name + "' already exists."), "The application '" + name + "' already exists.", DeployUI.getDefault().getBundle())); 
		}
		// A duplicate is the only case reported as a CoreException. Creation errors are logged and
		// turned into a null return.
		try {
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				IAmazonElasticBeanstalkService awsCloudService = (IAmazonElasticBeanstalkService) iCloudService;
				ApplicationDescription applicationDescription = awsCloudService.createApplicationDescriptionCallable(name).call();
				return new CloudApplicationInfo(serviceId, applicationDescription.getApplicationName(), applicationDescription.getApplicationName());
			} else if (iCloudService instanceof IOpenShiftService) {
				IOpenShiftService osCloudService = (IOpenShiftService) iCloudService;
				IApplication application = osCloudService.createOpenShiftApplicationCallable(name, domain).call();
				// This builds the same "<application>-<domain id>" form as the listing, so a
				// created entry has the same id as when it is listed later.
				return new CloudApplicationInfo(serviceId, application.getName() + "-" + application.getDomain().getId(), application.getName() + "-" + application.getDomain().getId());
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return null;
		}
		return null;
	}
	
	/**
	 * Support cloud application creation.
	 *
	 * @param serviceId the service id
	 * @return true, if successful
	 */
	public static boolean supportCloudApplicationCreation(String serviceId) {
		// Keep these answers in sync with the branches of createCloudApplicationInfo, which only
		// creates for Elastic Beanstalk and OpenShift.
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return false;
		try {
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				return true;
			} else if (iCloudService instanceof ICydeRexCloudService) {
				return false;
			} else if (iCloudService instanceof IOpenShiftService) {
				return true;
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return false;
		}
		return false;
	}
	
	/**
	 * Gets the available cloud database info.
	 *
	 * @param serviceId the service id
	 * @param name the name
	 * @return the available cloud database info
	 */
	public static Iterable<CloudDatabaseInfo> getAvailableCloudDatabaseInfo(final String serviceId, final String name) {
		final _Wrapper<Iterable<CloudDatabaseInfo>> result = _Wrapper.get();
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				result.object = doGetAvailableCloudDatabaseInfo(serviceId, name);
			}
		});
		return result.object;
	}

	/**
	 * Do get available cloud database info.
	 *
	 * @param serviceId the service id
	 * @param name the name
	 * @return the iterable
	 */
	private static Iterable<CloudDatabaseInfo> doGetAvailableCloudDatabaseInfo(String serviceId, String name) {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return Collections.emptyList();
		List<CloudDatabaseInfo> list = Lists.newArrayList();
		try {
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				IAmazonElasticBeanstalkService awsCloudService = (IAmazonElasticBeanstalkService) iCloudService;
				List<DBInstance> dbInstances = awsCloudService.getDBInstanceListCallable().call();
				for (DBInstance dbInstance : dbInstances) {
					list.add(new CloudDatabaseInfo(serviceId, dbInstance.getDBName(), dbInstance.getDBName()));
				}
			} else if (iCloudService instanceof ICydeRexCloudService) {
				ICydeRexCloudService wrCloudService = (ICydeRexCloudService) iCloudService;
				// This branch builds its own client from the service's API and secret keys instead
				// of going through a callable on the service.
				CydeRexCloudClient client = CydeRexCloudClientFactory.getClient(wrCloudService.getApiKey(), wrCloudService.getSecretKey());
				Domain domain = CydeRexCloudUtils.getDomain(client);
				for (CloudApplication cloudApplication : CydeRexCloudUtils.getApplications(client, domain)) {
					Database database = cloudApplication.getDatabase();
					list.add(new CloudDatabaseInfo(serviceId, database.getDatabaseName(), database.getDatabaseName()));
				}
			} else if (iCloudService instanceof IOpenShiftService) {
				IOpenShiftService osCloudService = (IOpenShiftService) iCloudService;
				// Each entry uses the owning application's name as both id and name, so the
				// databases of one application all share the same id.
				List<IEmbeddedCartridge> databases = osCloudService.getCloudDatabaseListCallable(name).call();
				for (IEmbeddedCartridge iEmbeddedCartridge : databases) {
					list.add(new CloudDatabaseInfo(serviceId, iEmbeddedCartridge.getApplication().getName(), iEmbeddedCartridge.getApplication().getName()));
				}
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * Gets the available cloud environment info.
	 *
	 * @param serviceId the service id
	 * @param name the name
	 * @return the available cloud environment info
	 */
	public static Iterable<CloudEnvironmentInfo> getAvailableCloudEnvironmentInfo(final String serviceId, final String name) {
		final _Wrapper<Iterable<CloudEnvironmentInfo>> result = _Wrapper.get();
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				result.object = doGetAvailableCloudEnvironmentInfo(serviceId, name);
			}
		});
		return result.object;
	}

	/**
	 * Do get available cloud environment info.
	 *
	 * @param serviceId the service id
	 * @param applicationName the application name
	 * @return the iterable
	 */
	private static Iterable<CloudEnvironmentInfo> doGetAvailableCloudEnvironmentInfo(String serviceId, String applicationName) {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return Collections.emptyList();
		List<CloudEnvironmentInfo> list = Lists.newArrayList();
		try {
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				IAmazonElasticBeanstalkService awsCloudService = (IAmazonElasticBeanstalkService) iCloudService;
				// Elastic Beanstalk is the only place where id and name differ: the id is the
				// environment id, and the name is the display name.
				List<EnvironmentDescription> environmentDescriptions = awsCloudService.getEnvironmentDescriptionListCallable(applicationName).call();
				for (EnvironmentDescription environmentDescription : environmentDescriptions) {
					list.add(new CloudEnvironmentInfo(serviceId, environmentDescription.getEnvironmentId(), environmentDescription.getEnvironmentName()));
				}
			} else if (iCloudService instanceof ICydeRexCloudService) {
				// no environments for this service
			} else if (iCloudService instanceof IOpenShiftService) {
				// no environments for this service
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Creates the cloud environment info.
	 *
	 * @param serviceId the service id
	 * @param name the name
	 * @return the cloud environment info
	 * @throws CoreException the core exception
	 */
	public static CloudEnvironmentInfo createCloudEnvironmentInfo(String serviceId, String name) throws CoreException {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return null;
		// Existing environments are listed with a null application name, and the check compares
		// against each environment's name, not its id.
		for (CloudEnvironmentInfo environmentInfo : getAvailableCloudEnvironmentInfo(serviceId, null)) {
			if (environmentInfo == null) continue;
			if (Strings.nullToEmpty(environmentInfo.name).equals(Strings.nullToEmpty(name)))
				throw new CoreException(Statuses.getErrorStatus(new Exception("The environment '" + name + "' already exists."), "The environment '" + name + "' already exists.", DeployUI.getDefault().getBundle()));
		}
		// No branch creates anything, so apart from the duplicate exception this method always
		// returns null. Services other than Elastic Beanstalk and OpenShift also log a warning.
		try {
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				// environment creation not supported
			} else if (iCloudService instanceof IOpenShiftService) {
				// environment creation not supported
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return null;
		}
		return null;
	}
	
	/**
	 * Support cloud environment.
	 *
	 * @param serviceId the service id
	 * @return true, if successful
	 */
	public static boolean supportCloudEnvironment(String serviceId) {
		// Only Elastic Beanstalk returns environments from doGetAvailableCloudEnvironmentInfo, so
		// it is the only service answering true here.
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return false;
		try {
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				return true;
			} else if (iCloudService instanceof ICydeRexCloudService) {
				return false;
			} else if (iCloudService instanceof IOpenShiftService) {
				return false;
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return false;
		}
		return false;
	}
	
	/**
	 * Support cloud environment creation.
	 *
	 * @param serviceId the service id
	 * @return true, if successful
	 */
	public static boolean supportCloudEnvironmentCreation(String serviceId) {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return false;
		try {
			// The CydeRex cloud service has no branch here, so asking about it logs a warning
			// before returning false.
			if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				return false;
			} else if (iCloudService instanceof IOpenShiftService) {
				return false;
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return false;
		}
		return false;
	}
	
	/**
	 * Validate environment.
	 *
	 * @param environment the environment
	 * @return the i status
	 */
	public static IStatus validateEnvironment(String environment) {
		// Returns null when the name passes every rule. The checks are deliberately not chained
		// with else, so each failing rule overwrites the previous status and only the last failing
		// rule's message is reported. For example, "a_b" breaks both the underscore rule and the
		// length rule, but only the length message comes back, so reordering these checks changes
		// which message users see.
		IStatus iStatus = null;
		// The null check must come first, because every later check calls a method on the string.
		if (environment == null)
			return Statuses.getErrorStatus(null, "Environment name cannot be null", null);
		if (environment.contains("_"))
			iStatus = Statuses.getErrorStatus(null, "Environment name should not contain '_'", null);
		if (environment.contains("!") || environment.contains("@") || environment.contains("#"))
			iStatus = Statuses.getErrorStatus(null, "Environment name contains illegal characters", null);
		// Bounds are inclusive: "abcd" (4 characters) and a 23-character name pass, while 3 or 24
		// characters fail.
		if (environment.length() < 4 || environment.length() > 23)
			iStatus = Statuses.getErrorStatus(null, "Environment name should be between 4 and 23 characters long", null);
		if (environment.startsWith("-") || environment.startsWith("."))
			iStatus = Statuses.getErrorStatus(null, "Environment name should not start with '-' or '.'", null);
		if (environment.endsWith("-") || environment.endsWith("."))
			iStatus = Statuses.getErrorStatus(null, "Environment name should not end with '-' or '.'", null);
		if (environment.contains(".."))
			iStatus = Statuses.getErrorStatus(null, "Environment name should not contain two adjacent periods", null);
		if (environment.contains("-.") || environment.contains(".-"))
			iStatus = Statuses.getErrorStatus(null, "Environment name should not contain dashes next to periods", null);
		return iStatus;
	}
	
	
	/**
	 * Gets the available cloud bucket info.
	 *
	 * @param serviceId the service id
	 * @return the available cloud bucket info
	 */
	public static Iterable<CloudBucketInfo> getAvailableCloudBucketInfo(final String serviceId) {
		final _Wrapper<Iterable<CloudBucketInfo>> result = _Wrapper.get();
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				result.object = doGetAvailableCloudBucketInfo(serviceId);
			}
		});
		return result.object;
	}
	
	/**
	 * Do get available cloud bucket info.
	 *
	 * @param serviceId the service id
	 * @return the iterable
	 */
	private static Iterable<CloudBucketInfo> doGetAvailableCloudBucketInfo(String serviceId) {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return Collections.emptyList();
		List<CloudBucketInfo> list = Lists.newArrayList();
		try {
			// OpenShift yields an empty list without a warning. The CydeRex cloud service falls
			// through to the warning instead.
			if (iCloudService instanceof IOpenShiftService) {
				// no buckets for this service
			} else if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				IAmazonElasticBeanstalkService awsCloudService = (IAmazonElasticBeanstalkService) iCloudService;
				List<Bucket> buckets = awsCloudService.getBucketListCallable().call();
				for (Bucket bucket : buckets) {
					list.add(new CloudBucketInfo(serviceId, bucket.getName(), bucket.getName()));
				}
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * Creates the cloud bucket info.
	 *
	 * @param serviceId the service id
	 * @param name the name
	 * @return the cloud bucket info
	 * @throws CoreException the core exception
	 */
	public static CloudBucketInfo createCloudBucketInfo(String serviceId, String name) throws CoreException {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return null;
		// Bucket names are compared exactly against the listed names. If the listing fails, the
		// check is skipped.
		for (CloudBucketInfo bucketInfo : getAvailableCloudBucketInfo(serviceId)) {
			if (bucketInfo == null) continue;
			if (Strings.nullToEmpty(bucketInfo.name).equals(Strings.nullToEmpty(name)))
				throw new CoreException(Statuses.getErrorStatus(new Exception("The bucket '" + name + "' already exists."), "The bucket '" + name + "' already exists.", DeployUI.getDefault().getBundle()));
		}
		try {
			if (iCloudService instanceof IOpenShiftService) {
				// OpenShift returns null here without logging, while unknown service types log a
				// warning first.
				return null;
			} else if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				IAmazonElasticBeanstalkService awsCloudService = (IAmazonElasticBeanstalkService) iCloudService;
				Bucket bucket = awsCloudService.createBucketCallable(name).call();
				return new CloudBucketInfo(serviceId, bucket.getName(), bucket.getName());
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return null;
		}
		return null;
	}
	
	/**
	 * Support cloud bucket.
	 *
	 * @param serviceId the service id
	 * @return true, if successful
	 */
	public static boolean supportCloudBucket(String serviceId) {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return false;
		try {
			// The CydeRex cloud service reaches the warning branch and gets false.
			if (iCloudService instanceof IOpenShiftService) {
				return false;
			} else if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				return true;
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return false;
		}
		return false;
	}
	
	/**
	 * Support cloud bucket creation.
	 *
	 * @param serviceId the service id
	 * @return true, if successful
	 */
	public static boolean supportCloudBucketCreation(String serviceId) {
		ICloudService iCloudService = getCloudService(serviceId);
		if (iCloudService == null) return false;
		try {
			if (iCloudService instanceof IOpenShiftService) {
				return false;
			} else if (iCloudService instanceof IAmazonElasticBeanstalkService) {
				return true;
			} else logsUnimplementedCase(iCloudService);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return false;
		}
		return false;
	}
	
	/**
	 * Validate bucket.
	 *
	 * @param bucket the bucket
	 * @return the i status
	 */
	public static IStatus validateBucket(String bucket) {
		// Returns null for a valid name. Otherwise the status carries the message of the
		// IllegalArgumentException thrown by the AWS SDK's bucket-name validation.
		IStatus iStatus = null;
		try {
			BucketNameUtils.validateBucketName(bucket);
		} catch (IllegalArgumentException e) {
			// Invalid bucket name
			iStatus = Statuses.getErrorStatus(null, e.getLocalizedMessage(), null);
		}
		return iStatus;
	}
	
	/**
	 * Logs unimplemented case.
	 *
	 * @param iCloudService the i cloud service
	 */
	private static void logsUnimplementedCase(ICloudService iCloudService) {
		// Callers only pass a service already found by getCloudService, so the argument is never
		// null here.
		Logs.logWarning(null, new StringBuilder("Unimplemented case for cloud account ").append(iCloudService.getId()).toString(), DeployUI.getDefault().getBundle());
	}
	
	/**
	 * The Class _Wrapper.
	 *
	 * @param <T> the generic type
	 */
	private static final class _Wrapper<T> {
		
		/** The object. */
		public T object;

		/**
		 * Creates a new wrapper.
		 *
		 * @param <T> the generic type
		 * @return the _ wrapper
		 */
		public static <T> _Wrapper<T> get() {
			// The wrapped object starts as null until the runnable assigns it.
			return new _Wrapper<T>();
		}
	}
	
}
