/*
 * Points an Apache HttpClient at the proxy configured for a URI. proxyService looks up the
 * platform's IProxyService through the OSGi bundle context of this class and yields null when
 * there is no bundle, context or service. In that case configureProxy asks the JVM's default
 * ProxySelector instead. The first qualifying proxy is set and the method returns; otherwise the
 * client's proxy is cleared.
 */
package com.cyderex.commons.eclipse.core.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class Proxies {

	private Proxies() {
	}

	/**
	 * Sets on the client the proxy (and its credentials) that the platform's network settings give
	 * for the URI; outside the platform, the one of the default proxy selector. A direct
	 * connection clears the client's proxy.
	 */
	public static void configureProxy(HttpClient client, URI uri) {
		IProxyService service = proxyService();
		if (service != null) {
			for (IProxyData data : service.select(uri)) {
				// SOCKS and other types are skipped, so for a list of a SOCKS entry and an HTTP
				// entry the HTTP one is used.
				if (data.getHost() != null && (IProxyData.HTTP_PROXY_TYPE.equals(data.getType()) || IProxyData.HTTPS_PROXY_TYPE.equals(data.getType()))) {
					client.getHostConfiguration().setProxy(data.getHost(), data.getPort());
					if (data.isRequiresAuthentication() && data.getUserId() != null) {
						// The credentials are scoped to that proxy's host and port.
						client.getState().setProxyCredentials(new AuthScope(data.getHost(), data.getPort()),
								new UsernamePasswordCredentials(data.getUserId(), data.getPassword()));
					}
					return;
				}
			}
		} else {
			ProxySelector selector = ProxySelector.getDefault();
			if (selector != null) {
				for (Proxy proxy : selector.select(uri)) {
					if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
						InetSocketAddress address = (InetSocketAddress) proxy.address();
						client.getHostConfiguration().setProxy(address.getHostString(), address.getPort());
						return;
					}
				}
			}
		}
		// Reached when no entry qualified, including an empty list or no default selector; this
		// clears a proxy left by an earlier call on the same client.
		client.getHostConfiguration().setProxyHost(null);
	}

	private static IProxyService proxyService() {
		try {
			Bundle bundle = FrameworkUtil.getBundle(Proxies.class);
			BundleContext context = bundle == null ? null : bundle.getBundleContext();
			if (context == null) {
				return null;
			}
			ServiceReference<IProxyService> reference = context.getServiceReference(IProxyService.class);
			return reference == null ? null : context.getService(reference);
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}
}
