/*
 * Starts a debug session against a running web application and adds a WebDebugTarget to the
 * Eclipse launch, in debug mode only. launch checks the project's Model.wr file, then doLaunch
 * calls start, which sends a start request to the application's _debug.jsp page and parses its XML
 * reply. start writes the server's socket port and deployment path into the URLInfo, and doLaunch
 * builds the target from that updated object.
 */
package com.cyderex.ide.debug.core.launcher;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.http.HttpResponse;
import com.cyderex.commons.base.http.HttpSender;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.eclipse.core.net.Proxies;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.ide.debug.core.WebDebugCore;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.WebDebugTarget;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class WebDebugLaunchDelegate extends LaunchConfigurationDelegate {

    /**
     * Shared by all launches and seeded once from the clock when the class loads.
     */
    private static final Random RANDOM_GENERATOR = new Random(System.currentTimeMillis());

    /**
     * nextInt(10000) gives 0 to 9999, written in base 36 and upper-cased, so ids have one to three
     * characters; 35 becomes Z and 9999 becomes 7PR, and two launches can get the same id.
     */
    private static final String generateLaunchId() {
        return Integer.toString(RANDOM_GENERATOR.nextInt(10000), Character.MAX_RADIX).toUpperCase();
    }

    public void launch(final ILaunchConfiguration configuration, final String mode, final ILaunch launch,
            final IProgressMonitor monitor) throws CoreException {
        // Set only at the reconnect check, so a failure before that point is rethrown rather than
        // removing the launch.
        boolean preLaunchDone = false;
        try {
            WebDebugCoreDebug.BASE.debug(WebDebugLaunchDelegate.class.getSimpleName() + ".launch");
            if (!ILaunchManager.DEBUG_MODE.equals(mode)) {
                return;
            }

            IFile modelFile = getModelFile(configuration);
            Preconditions.checkNotNull(modelFile);
            Preconditions.checkState(modelFile.isAccessible());
            IPath modelFileLocation = modelFile.getLocation();
            Preconditions.checkNotNull(modelFileLocation);
            String modelFileLocationPath = modelFileLocation.toString();

            // When the core reports this model file as reconnecting, a later failure removes the
            // launch instead of surfacing an error.
            preLaunchDone = WebDebugCore.getDefault().isReconnecting(modelFileLocationPath);

            this.doLaunch(configuration, mode, launch, monitor);

            // Written only after doLaunch returns, so a failed launch never carries the model file
            // attribute.
            launch.setAttribute(WebDebugConstants.DEBUGGING_MODEL_FILE_ATTRIBUTE_NAME,
                    Strings.nullToEmpty(modelFileLocationPath));
        } catch (Throwable e) {
            // On a reconnect the failed launch is dropped and the error is not rethrown; otherwise
            // runtime and core exceptions propagate, and any other Throwable is not rethrown.
            if (preLaunchDone) {
                DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else if (e instanceof CoreException) {
                throw (CoreException) e;
            }
        }
    }

    private void doLaunch(final ILaunchConfiguration configuration, final String mode, final ILaunch launch,
            final IProgressMonitor monitor) throws CoreException {
        // start returns the same URLInfo after replacing its preferred debug port and deployment
        // path with the server's values.
        WebDebugLaunchConfigurations.URLInfo urlInfo = start(configuration);
        String deploymentPath = Strings.nullToEmpty(urlInfo.getDeploymentPath());

        WebDebugCoreDebug.BASE.debug(WebDebugLaunchConfigurations.URLInfo.class.getSimpleName() + " = %s", urlInfo);
        launch.setAttribute(WebDebugConstants.LAUNCH_ID_ATTRIBUTE_NAME, generateLaunchId());

        WebDebugTarget target;
        // Locale.US keeps month names in English. HH is a 24-hour clock, so no AM/PM marker is
        // needed.
        String timestamp = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.US).format(new Date());
        // The target's second label is the deployment path with the timestamp in parentheses, and
        // its port is the one the server returned.
        target = new WebDebugTarget(launch, urlInfo.getLabel(), deploymentPath + " (" + timestamp + ")",
                urlInfo.applicationName, urlInfo.host, urlInfo.getPreferredDebugPort());
        launch.addDebugTarget(target);
    }

    /**
     * Asks the web application to open a debug socket and returns the URLInfo updated from its
     * reply; every failure leaves as a CoreException.
     */
    private static WebDebugLaunchConfigurations.URLInfo start(final ILaunchConfiguration configuration)
            throws CoreException {
        WebDebugLaunchConfigurations.URLInfo urlInfo = WebDebugLaunchConfigurations.getURLInfo(configuration);
        if (urlInfo == null) {
            throw new CoreException(
                    Statuses.getErrorStatus(null, "Cannot compute URL", WebDebugCore.getDefault().getBundle()));
        }

        // The port part is dropped when the port is null; with port 8080 and application shop the
        // path ends in :8080/shop/_debug.jsp.
        String url = "http://" + urlInfo.host + (urlInfo.port != null ? (":" + urlInfo.port) : "") + "/"
                + urlInfo.applicationName + "/_debug.jsp";
        WebDebugCoreDebug.BASE.debug("==> url:%s", url);
        URI uri;
        try {
            // The parsed URI is used only to configure the proxy; the request itself is built from
            // the url string.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new CoreException(Statuses.getErrorStatus(e, "Invalid url " + url, WebDebugCore.getDefault().getBundle()));
        }

        HttpSender sender;
        {
            try {
                HttpClient client = new HttpClient();
                Proxies.configureProxy(client, uri);
                HttpSender.Builder builder = new HttpSender.Builder(HttpSender.MethodType.GET).client(client).uri(url)
                        .header("com.cyderex.rtx.debug", "true").parameter("op", "start");

                if (urlInfo.getPreferredDebugPort() != null) {
                    builder = builder.parameter("port", urlInfo.getPreferredDebugPort().toString());
                }
                sender = builder.build();
            } catch (Throwable t) {
                throw new CoreException(Statuses.getErrorStatus(t, "Cannot build " + HttpSender.class.getSimpleName(),
                        WebDebugCore.getDefault().getBundle()));
            }
        }
        HttpResponse httpResponse = null;
        // CoreExceptions thrown in this block are neither DocumentException nor IOException, so
        // they pass the catch clauses unchanged.
        try {
            httpResponse = sender.send();
            int statusCode = httpResponse.getStatusCode();
            // verify response
            if (statusCode != HttpStatus.SC_OK) {
                // HttpException is an IOException in Commons HttpClient, so a non-200 status ends
                // in the Failed to connect error below.
                throw new HttpException("Method failed: " + httpResponse.getStatusLine());
            }
            String response = httpResponse.getMessage().getBody();
            WebDebugCoreDebug.BASE.debug("<== res:%s", response);
            SAXReader xmlReader = new SAXReader();
            // Every external entity resolves to empty input, so a DOCTYPE in the reply loads
            // nothing further.
            xmlReader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document docElement = xmlReader.read(new StringReader(response));

            // The comparison ignores case; a missing Result element gives an empty string and
            // counts as failure.
            if (!docElement.valueOf("string(RuntimeDebug/Result)").equalsIgnoreCase("success")) {
                String errorMsg = Strings2.unescapeXml(docElement.valueOf("string(RuntimeDebug/Error)"));
                String exceptionMsg = Strings2.unescapeXml(docElement.valueOf("string(RuntimeDebug/Exception)"));
                // log exception
                Exception excetpion = new Exception(exceptionMsg);
                excetpion.setStackTrace(new StackTraceElement[] {});
                Logs.logError(excetpion, errorMsg, WebDebugCore.getDefault().getBundle());
                // throw exception
                throw new CoreException(Statuses.getErrorStatus(null, errorMsg, WebDebugCore.getDefault().getBundle()));
            }

            String socketPortNumber = docElement.valueOf("string(RuntimeDebug/SocketPortNumber)");
            try {
                // A missing or non-numeric SocketPortNumber makes parseInt fail, and the launch
                // stops with Invalid debug port format.
                urlInfo.setPreferredDebugPort(Integer.parseInt(socketPortNumber));
            } catch (Throwable t) {
                throw new CoreException(
                        Statuses.getErrorStatus(null, "Invalid debug port format", WebDebugCore.getDefault().getBundle()));
            }

            String deploymentPath = docElement.valueOf("string(RuntimeDebug/DeploymentPath)");
            try {
                urlInfo.setDeploymentPath(deploymentPath);
            } catch (Throwable t) {
                throw new CoreException(
                        Statuses.getErrorStatus(null, "Invalid deployment path", WebDebugCore.getDefault().getBundle()));
            }

        } catch (DocumentException e) {
            throw new CoreException(Statuses.getErrorStatus(e, "Cannot parse server response",
                    WebDebugCore.getDefault().getBundle()));
        } catch (IOException e) {
            throw new CoreException(
                    Statuses.getErrorStatus(e, "Failed to connect to Web application", WebDebugCore.getDefault().getBundle()));
        } finally {
            Closeables2.closeQuietly(httpResponse);
        }

        return urlInfo;
    }

    /**
     * Looks up the project named by the WEB_PROJECT attribute, empty by default, and returns its
     * root Model.wr handle; if reading the attribute throws, project stays null and checkNotNull
     * throws.
     */
    public static final IFile getModelFile(ILaunchConfiguration configuration) {
        IProject project = null;
        try {
            String projectName = configuration.getAttribute(WebDebugLaunchConfigurations.Constants.WEB_PROJECT.key, "");
            project = Workspaces.getRoot().getProject(projectName);
        } catch (CoreException e) {
        }
        Preconditions.checkNotNull(project);
        return project.getFile("Model.wr");
    }
}
