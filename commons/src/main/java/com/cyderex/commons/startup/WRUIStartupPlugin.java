package com.cyderex.commons.startup;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The startup plug-in (activator of the commons bundle): the running edition, the stored
 * credentials and the update settings.
 */
public final class WRUIStartupPlugin extends AbstractUIPlugin {

	/** The product property that names the edition (an {@link EditionId#id}). */
	public static final String EDITION_PRODUCT_PROPERTY = "edition";

	/** The pages of the Welcome view: their folder under the branding's intro/html. */
	public enum IntroId {
		WEB("web", "https://www.vendor.example/release-notes/web"),
		MOBILE("mobile", "https://www.vendor.example/release-notes/mobile"),
		BPM("bpm", "https://www.vendor.example/release-notes/bpm");

		public final String subFolderName;
		public final String releaseNotesUrl;

		IntroId(String subFolderName, String releaseNotesUrl) {
			this.subFolderName = subFolderName;
			this.releaseNotesUrl = releaseNotesUrl;
		}
	}

	/** The licence kinds, as the build names them. */
	public enum LicenseEdition {
		COMMUNITY("Community"), PROFESSIONAL("Professional"), ENTERPRISE("Enterprise");

		private final String externalName;

		LicenseEdition(String externalName) {
			this.externalName = externalName;
		}

		public String getExternalName() {
			return externalName;
		}
	}

	/**
	 * The editions. A higher editing level opens every project saved by a lower one; community
	 * editions activate with name and password, the others also with a serial.
	 */
	public enum EditionId {
		Enterprise_Platform("Enterprise Platform", "CydeRex Enterprise Platform", "Enterprise\nPlatform", LicenseEdition.ENTERPRISE, IntroId.WEB, 3),
		Web_Platform_Professional_Edition("Web Platform Professional Edition", "CydeRex Web Platform Professional Edition", "Web Platform\nProfessional", LicenseEdition.PROFESSIONAL, IntroId.WEB, 2),
		Web_Platform_Community_Edition("Web Platform Community Edition", "CydeRex Web Platform Community Edition", "Web Platform\nCommunity", LicenseEdition.COMMUNITY, IntroId.WEB, 1),
		Mobile_Platform_Professional_Edition("Mobile Platform Professional Edition", "CydeRex Mobile Platform Professional Edition", "Mobile Platform\nProfessional", LicenseEdition.PROFESSIONAL, IntroId.MOBILE, 2),
		Mobile_Platform_Community_Edition("Mobile Platform Community Edition", "CydeRex Mobile Platform Community Edition", "Mobile Platform\nCommunity", LicenseEdition.COMMUNITY, IntroId.MOBILE, 1),
		BPM_Platform_Professional_Edition("BPM Platform Professional Edition", "CydeRex BPM Platform Professional Edition", "BPM Platform\nProfessional", LicenseEdition.PROFESSIONAL, IntroId.BPM, 2),
		BPM_Platform_Community_Edition("BPM Platform Community Edition", "CydeRex BPM Platform Community Edition", "BPM Platform\nCommunity", LicenseEdition.COMMUNITY, IntroId.BPM, 1);

		public final String id;
		public final String label;
		public final String splashLabel;
		public final LicenseEdition licenseEdition;
		public final IntroId introId;
		public final Integer editingLevel;
		public final boolean isCommunity;
		public final boolean enabled = true;
		/** Startup waits in the splash until the edition is activated. */
		public final boolean useInteractiveSplash = true;
		/** The activation asks for a serial too. */
		public final boolean useActivationWizard;

		EditionId(String id, String label, String splashLabel, LicenseEdition licenseEdition, IntroId introId,
				Integer editingLevel) {
			this.id = id;
			this.label = label;
			this.splashLabel = splashLabel;
			this.licenseEdition = licenseEdition;
			this.introId = introId;
			this.editingLevel = editingLevel;
			this.isCommunity = licenseEdition == LicenseEdition.COMMUNITY;
			this.useActivationWizard = !isCommunity;
		}

		/** The edition of that id, or null. */
		public static EditionId getEditionId(String id) {
			for (EditionId editionId : values()) {
				if (editionId.id.equals(id)) {
					return editionId;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return id;
		}
	}

	/** The running edition: the product's "edition" property, Web Platform Community by default. */
	public static final EditionId EDITION_ID = computeEditionId();

	private static WRUIStartupPlugin plugin;

	public WRUIStartupPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/** The started plug-in; outside the platform an instance without bundle. */
	public static synchronized WRUIStartupPlugin getDefault() {
		if (plugin == null) {
			plugin = new WRUIStartupPlugin();
		}
		return plugin;
	}

	/** The credentials stored by the activation. */
	public static CredentialsInfo getCredentialsInfo() {
		return SerialTypeHelper.getCredentials();
	}

	/** Whether the installation can be updated: its install area is writable and p2 manages it. */
	public static boolean isUpdatable() {
		Location installLocation = Platform.getInstallLocation();
		return installLocation != null && !installLocation.isReadOnly()
				&& !Strings.isNullOrEmpty(System.getProperty("eclipse.p2.profile"));
	}

	/** Turns off the platform's automatic update check. */
	public void disableAutoUpdate() {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("org.eclipse.equinox.p2.ui.sdk.scheduler");
		node.putBoolean("enabled", false);
		try {
			node.flush();
		} catch (Exception e) {
			Logs.logError(e, getBundle());
		}
	}

	public static void logException(Throwable throwable, String message, String pluginId) {
		Logs.logError(throwable, message, pluginId == null ? null : Platform.getBundle(pluginId));
	}

	private static EditionId computeEditionId() {
		String id = null;
		try {
			IProduct product = Platform.getProduct();
			if (product != null) {
				id = product.getProperty(EDITION_PRODUCT_PROPERTY);
			}
		} catch (RuntimeException e) {
			// not running inside the platform
		}
		EditionId editionId = EditionId.getEditionId(id);
		return editionId != null ? editionId : EditionId.Web_Platform_Community_Edition;
	}
}
