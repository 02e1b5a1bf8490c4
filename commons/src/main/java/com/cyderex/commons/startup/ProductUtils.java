package com.cyderex.commons.startup;

import com.cyderex.commons.base.Version;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The version and build id of the running product: the version of the bundle that defines the
 * product (else of this bundle), the build id its qualifier or the product property "buildId".
 */
public final class ProductUtils {

	/** A product version, as {@link Version} and as the full text with the qualifier. */
	public static final class CydeRexVersion {
		public final Version version;
		public final String fullVersion;

		CydeRexVersion(org.osgi.framework.Version osgiVersion) {
			this.version = Version.of(shortVersion(osgiVersion));
			this.fullVersion = osgiVersion.toString();
		}
	}

	public static final CydeRexVersion CYDEREX_VERSION;
	/** major.minor.micro */
	public static final String VERSION;
	public static final String BUILD_ID;

	static {
		org.osgi.framework.Version osgiVersion = org.osgi.framework.Version.emptyVersion;
		String buildId = null;
		IProduct product = null;
		try {
			product = Platform.getProduct();
		} catch (RuntimeException e) {
			// not running inside the platform
		}
		Bundle bundle = product != null ? product.getDefiningBundle() : FrameworkUtil.getBundle(ProductUtils.class);
		if (bundle != null) {
			osgiVersion = bundle.getVersion();
		}
		if (product != null) {
			buildId = product.getProperty("buildId");
		}
		if (Strings.isNullOrEmpty(buildId)) {
			buildId = osgiVersion.getQualifier();
		}
		CYDEREX_VERSION = new CydeRexVersion(osgiVersion);
		VERSION = shortVersion(osgiVersion);
		BUILD_ID = Strings.isNullOrEmpty(buildId) ? "0" : buildId;
	}

	private ProductUtils() {
	}

	private static String shortVersion(org.osgi.framework.Version version) {
		return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
	}
}
