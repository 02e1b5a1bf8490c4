/*
 * Wraps an application from the OpenShift client so it can be listed under a name that includes
 * its domain.
 */
package com.cyderex.cloud.model;

import com.openshift.client.IApplication;

/** An application of an OpenShift account. */
public class OpenShiftApplication {

	private final IApplication application;

	public OpenShiftApplication(IApplication application) {
		this.application = application;
	}

	public IApplication getWrappedApplication() {
		return application;
	}

	public String getName() {
		// The application "shop" in domain "demo" gives "shop-demo".
		return application.getName() + "-" + application.getDomain().getId();
	}
}
