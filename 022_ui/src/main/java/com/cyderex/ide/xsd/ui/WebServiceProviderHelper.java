/*
 * Loads the WSDL or WADL description of a web-service provider element, either from a file
 * resolved against the Eclipse project or from a URI. The file attribute is tried before the uri
 * attribute, and both have variables resolved by the resource locator first. Read errors are
 * logged and rethrown as CoreException; I/O causes become UnavailableResourcesException, which
 * carries the failing location.
 */
package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.ws.WebServicesDescriptionFactory;
import com.cyderex.xsd.resources.IResourceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;

import javax.wsdl.WSDLException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class WebServiceProviderHelper {
	
	/**
	 * Only static members, so no instances are made.
	 */
	private WebServiceProviderHelper() {}
	
	public static WebServicesDescription getDescription(IWebServiceProvider wsProvider, IResourceLocator resourceLocator) throws CoreException {
		// An empty resourceType defaults to WSDL. An unknown type name makes valueOf throw
		// IllegalArgumentException before the try block, so it is not wrapped in CoreException.
		WebServicesDescription.Type resourceType = WebServicesDescription.Type.valueOf(Strings2.defaultIfEmpty(wsProvider.valueOf("@resourceType"), WebServicesDescription.Type.WSDL.name()));
		
		URI location = null;
		try {
			String uri = wsProvider.valueOf("@uri");
			String filePath = wsProvider.valueOf("@file");
			if (!Strings2.isBlank(filePath)) {
    			filePath = resourceLocator.resolveVariables(filePath);
    			IProject project = MFPlugin.getDefault().getFile(wsProvider.getRootElement()).getProject();
    			File projectDir = project.getLocation().toFile();
				File file = new File(projectDir, filePath);
				// A path starting with "/" is resolved from the project's parent directory:
				// "/Other/a.wsdl" becomes projectDir/../Other/a.wsdl.
				if(filePath.startsWith("/")) {
					file = new File(new File(projectDir, ".."), filePath);
				}
				// If the file is missing, the path is tried again under the sibling directory
				// named by currentEnterpriseProjectName. The resulting URI is used even if that
				// file is also missing, so the error comes from the description factory.
				if(file == null || !file.exists()) {
					String enterpriseProjectName = wsProvider.getRootElement().valueOf("@currentEnterpriseProjectName");
					if(!Strings2.isBlank(enterpriseProjectName)) {
	    				projectDir = new File(projectDir, "../"+enterpriseProjectName);
	    				file = new File(projectDir, filePath);
					}
				}
                location = file.toURI();
                if(WebServicesDescription.Type.WSDL == resourceType) {
                	return WebServicesDescriptionFactory.getWsdl(location.toString(), null, resourceLocator);
                } else if(WebServicesDescription.Type.WADL == resourceType) {
                	return WebServicesDescriptionFactory.getWadl(location.toString(), null, resourceLocator);
                }
			} else if (!Strings2.isBlank(uri)) {
    			uri = resourceLocator.resolveVariables(uri);
    			location = new URI(uri);
    			if(WebServicesDescription.Type.WSDL == resourceType) {
    				return WebServicesDescriptionFactory.getWsdl(location.toString(), null, resourceLocator);
    			} else if(WebServicesDescription.Type.WADL == resourceType) {
    				return WebServicesDescriptionFactory.getWadl(location.toString(), null, resourceLocator);
    			}
			}
            // Reached when both attributes are blank, or when the type is neither WSDL nor WADL.
            // InvalidParameterException is a RuntimeException, so the last catch wraps it in a
            // CoreException.
            throw new InvalidParameterException("Nor URL neither file property has been definied on web service provider " + wsProvider.valueOf("@name") +"[" + wsProvider.valueOf("@id") +"]");
		} catch (WSDLException e) {
			Logs.logError(e, "Unable to read web-services description for provider '" + wsProvider.valueOf("@name") + " [" + wsProvider.valueOf("@id") +"]'", XsdUIPlugin.getDefault().getBundle());
			// An I/O cause reports the location as unavailable; the location can be null if the
			// failure happened before the URI was built.
			if (e.getTargetException() instanceof IOException) {
			    throw new UnavailableResourcesException("Unavailable web-services description", location != null ? location.toString() : null);
			}
			throw new CoreException(new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.cyderex.ide.xsd.ui", "An error occurs reading the web-services description", e));
		} catch (Exception e) {
			throw new CoreException(new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.cyderex.ide.xsd.ui", "An error occurs reading the web-services description", e));
		}
	}
}
