/*
 * Works out where a web application being debugged can be reached from an Eclipse launch
 * configuration, and defines the attribute keys those configurations use.
 * getURLInfo(configuration) either takes host, port, application name and preferred debug port
 * straight from custom attributes, or derives them from a workspace project: the HTTP port from a
 * Model.wr file and the application name from the last segments of .Temp~/.deployPath. Most
 * failures become a CoreException with an error status tied to this plugin's bundle. toString
 * dumps every key for diagnostics.
 */
package com.cyderex.ide.debug.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.CharSource;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;

public final class WebDebugLaunchConfigurations {

    // Debug model and launch configuration type ids
    public static final String ID_DEBUG_MODEL = "web.debugModel" ; //$NON-NLS-1$
    public static final String ID_WEB_LAUNCH_CONFIGURATION_TYPE = "web.launchType"; //$NON-NLS-1$
    
    /**
     * Each key is the bundle symbolic name, a dot and a suffix; the application keys add a
     * WEB_APPLICATION_ infix, giving for example "<symbolic name>.WEB_APPLICATION_PORT".
     */
    public enum Constants {
        
        WEB_PROJECT(BASE + "WEB_PROJECT"), //$NON-NLS-1$
        USE_CUSTOM_PROPERTIES(BASE + "USE_CUSTOM_PROPERTIES"), //$NON-NLS-1$
        WEB_APPLICATION_HOST(WEB_APPLICATION_BASE + "HOST"), //$NON-NLS-1$
        WEB_APPLICATION_PORT(WEB_APPLICATION_BASE + "PORT"), //$NON-NLS-1$
        WEB_APPLICATION_NAME(WEB_APPLICATION_BASE + "NAME"), //$NON-NLS-1$
        WEB_APPLICATION_PREFERRED_DEBUG_PORT(WEB_APPLICATION_BASE + "PREFERRED_DEBUG_PORT"); //$NON-NLS-1$
        
        public final String key;
        
        private Constants(String key) {
            this.key = key;
        }
    }

    /**
     * Evaluated when the class is initialized, and it dereferences WebDebugCore.getDefault(), so
     * this class must not be loaded before the plugin has started.
     */
    static final String BASE = WebDebugCore.getDefault().getBundle().getSymbolicName() + '.'; 
    static final String WEB_APPLICATION_BASE = BASE + "WEB_APPLICATION_"; //$NON-NLS-1$
    
    // Port validation methods
    
    private static final Pattern HTTP_PORT_PATTERN = Pattern.compile("\\bhttpPort=\"(\\d+)\""); //$NON-NLS-1$

    /**
     * Returns null for a null or empty value, so a missing port stays missing; otherwise it parses
     * as decimal, so "8080" gives 8080 while "80a" ends in a CoreException "Invalid port 80a". The
     * initial zero is never returned, because throwError always throws.
     */
    private static Integer computePort(final String portValue) throws CoreException {
        if ( Strings.isNullOrEmpty(portValue) ) return null;
        int port = 0;
        try{
            port = Integer.parseInt(portValue);
        }
        catch(Throwable e) {
            throwError("Invalid port " + portValue); //$NON-NLS-1$
        }
        return port;
    }

    /**
     * Always throws, so callers treat a call as a branch that never returns and the code after it
     * runs only when the guarding condition was false.
     */
    private static void throwError(String message) throws CoreException {
        IStatus status = Statuses.getErrorStatus(null, message, WebDebugCore.getDefault()
                .getBundle());
        CoreException exc = new CoreException(status);
        throw exc;
    }
    
    /**
     * The header line holds the type name, or MISSING TYPE when the type lookup fails, followed by
     * the configuration name. Then comes one key=value line per Constants entry, with missing
     * values printed empty.
     */
    static final String toString(ILaunchConfiguration configuration) {
        ILaunchConfigurationType launchConfigurationType = null;
        try {
            launchConfigurationType = configuration.getType();
        }
        catch (CoreException e) {
            // skip
        }
        StringBuilder sb = new StringBuilder();
        if (launchConfigurationType != null)
            sb.append(launchConfigurationType.getName());
        else
            sb.append("MISSING TYPE"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        sb.append(configuration.getName());
        sb.append("\n"); //$NON-NLS-1$
        for(Constants c: Constants.values() ) {
            String key = c.key;
            sb.append(key + "=" + getAttribute(configuration, key) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.toString();
    }
    
    /**
     * Both an absent key and a failed lookup come back as the empty string, so callers test with
     * isNullOrEmpty and cannot tell the two apart.
     */
    private static final String getAttribute(ILaunchConfiguration configuration, String key) {
        try {
            return configuration.getAttribute(key, ""); //$NON-NLS-1$
        }
        catch (CoreException e) {
            // configuration.getAttribute should not throw an exception because of the default return value "" for
            // nonexistent keys
            return ""; //$NON-NLS-1$
        }
    }
    
    /**
     * URL components
     * http://HOST:PORT/APPLICATION_NAME
     */
    public static final class URLInfo {
        public final String host;
        public final Integer port;
        public final String applicationName;
        private Integer preferredDebugPort;
        private String label;
        private String deploymentPath;
        
        /**
         * Going through the setter builds the label during construction, so getLabel is not null
         * once an instance exists.
         */
        private URLInfo(String host, Integer port, String applicationName, Integer preferredDebugPort){
            this.host = host;
            this.port = port;
            this.applicationName = applicationName;
            setPreferredDebugPort(preferredDebugPort);
        }
        
        public void setPreferredDebugPort(Integer preferredDebugPort) {
        	this.preferredDebugPort = preferredDebugPort;
        	updateLabel();
        }
        
        public Integer getPreferredDebugPort() {
        	return preferredDebugPort;
        }
        
        /**
         * Strips a single trailing slash or backslash unless the path is one character long, so
         * "/srv/app/" becomes "/srv/app" while "/" stays "/". The factory methods here never set
         * this path.
         */
        public void setDeploymentPath(String deploymentPath) {
			this.deploymentPath = deploymentPath;
			
			// drop trailing slash/backslash.
			if(this.deploymentPath != null && this.deploymentPath.length() > 1 && (this.deploymentPath.endsWith("\\") || this.deploymentPath.endsWith("/"))) {
				this.deploymentPath = this.deploymentPath.substring(0, this.deploymentPath.length()-1);
			}
		}
        
        public String getDeploymentPath() {
			return deploymentPath;
		}
        
        public String getLabel() {
        	return label;
        }
        
        @Override
        public String toString() {
            return URLInfo.class.getSimpleName() + "http://" + this.host + 
                    ((this.port != null) ? (':' + this.port.toString()) : "") + // $NON-NLS-2$
                    '/' + this.applicationName + " ... " + ((preferredDebugPort != null)?preferredDebugPort.toString() : ""); // $NON-NLS-2$
        }
        
        private void updateLabel() {
        	this.label = "http://" + this.host + 
                    ((this.port != null) ? (':' + this.port.toString()) : "") + // $NON-NLS-2$
                    '/' + this.applicationName + "    (debug port: " + ((preferredDebugPort != null)?preferredDebugPort.toString() : "") + ")"; // $NON-NLS-2$
        }
        
    }
    
    /**
     * Custom attributes are used only when USE_CUSTOM_PROPERTIES equals "true", ignoring case. Any
     * other value, including a missing one, falls back to the project named by WEB_PROJECT.
     */
    public static final URLInfo getURLInfo(ILaunchConfiguration configuration) throws CoreException {
        if ("true".equalsIgnoreCase(getAttribute(configuration, Constants.USE_CUSTOM_PROPERTIES.key))) { //$NON-NLS-1$
            return getCustomURLInfo(configuration);
        } else {
            return getURLInfo(getAttribute(configuration, Constants.WEB_PROJECT.key)); 
        }
    }

    /**
     * The host is always localhost on this path. The steps run in order: the project must be
     * accessible, then the Model.wr that owns the port is read, then .Temp~/.deployPath must
     * exist.
     */
    public static final URLInfo getURLInfo(final String projectName) throws CoreException {
        String host = null;
        Integer port = null;
        String applicationName = null;
        host = "localhost"; //$NON-NLS-1$
        // Validate project
        IProject webProject = Workspaces.getRoot().getProject( projectName );
        if (webProject == null || ! webProject.isAccessible()) {
            throwError("Project " + projectName + " not accessible");  //$NON-NLS-1$ //$NON-NLS-2$
        }
        String portValue = "";
        IFile portOwnerFile;
        // Model and module projects take their port from the Model.wr of the project named by
        // their own enterpriseProject attribute. If that attribute is missing, checkState throws
        // an IllegalStateException that is not wrapped in a CoreException.
        if (ProjectNatures.hasNature(webProject, "com.cyderex.ide.WebModelNature") || ProjectNatures.hasNature(webProject, "com.cyderex.ide.ModuleNature")) {
            String portOwnerFileName = readEnterpriseProjectValue(webProject);
            Preconditions.checkState( !Strings.isNullOrEmpty(portOwnerFileName) );
            portOwnerFile = Workspaces.getRoot().getProject(portOwnerFileName).getFile("Model.wr");
        } else {
            portOwnerFile = webProject.getFile("Model.wr");
        }
        if (portOwnerFile == null || !portOwnerFile.isAccessible()) { 
            throwError("File " + portOwnerFile + " not accessible");
        }
        try {
            CharSource source = Workspaces.asCharSource(portOwnerFile);
            String content = source.read();
            // The first httpPort="digits" match, as a whole word, wins. With no match portValue
            // stays empty, computePort returns null and the URL carries no port.
            final Matcher matcher = HTTP_PORT_PATTERN.matcher(content);
            if (matcher.find()) {
                portValue = matcher.group(1);
                portValue = Strings2.unescapeXml(portValue);
            }
        } catch (Throwable e) {
            // Any read or parse failure, runtime errors included, is reported only by file name
            // and the cause is dropped.
            throwError("Unexpected error parsing " + portOwnerFile + " file");
        } 
        port = computePort(portValue);
        // Read application name
        final IFile deployPathFile = webProject.getFile(".Temp~/.deployPath"); //$NON-NLS-1$
        if (deployPathFile == null || !deployPathFile.isAccessible())
            throwError("Deployment information not found for project " + projectName + ": regenerate the project and retry."); //$NON-NLS-1$ //$NON-NLS-2$
        String applName = null;
        try {
            CharSource source = Workspaces.asCharSource(deployPathFile);
            String content = source.read();
            // Backslashes are turned into slashes so that Windows and Unix separators split the
            // same way.
            content = content.replace('\\', '/');
            // This throws inside the try, so an unsupported project reaches the caller through
            // throwError with that exception's localized message.
            Preconditions.checkState( WebDebugConstants.SUPPORTED_PROJECT_NATURES_PREDICATE.apply(webProject) );
            List<String> tokens = Lists.newArrayList( Splitter.on('/').split(content) );
            if (ProjectNatures.hasNature(webProject, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(webProject, "com.cyderex.ide.DataServiceNature")) {
                // Takes the last segment as is; "/deploy/shop" gives "shop".
                applName = tokens.get(tokens.size() - 1);
            } else if (ProjectNatures.hasNature(webProject, "com.cyderex.ide.WebModelNature") || ProjectNatures.hasNature(webProject, "com.cyderex.ide.ModuleNature")) {
                // Joins the last two segments, each cut before its last dot;
                // "/deploy/ent.ear/web.war" gives "ent/web". With only one segment, index size-2
                // is out of range, and the catch below turns that into a CoreException.
                applName = Strings2.substringBeforeLast(tokens.get(tokens.size() - 2), ".") + '/' + Strings2.substringBeforeLast(tokens.get(tokens.size() - 1), ".");  //$NON-NLS-1$ //$NON-NLS-2$
            } else if (ProjectNatures.hasNature(webProject, "com.cyderex.ide.EnterpriseNature")) {
                // Cuts the last segment before its last dot; "/deploy/ent.ear" gives "ent".
                applName = Strings2.substringBeforeLast(tokens.get(tokens.size() - 1), ".");   //$NON-NLS-1$
            } else {
                // Caught just below and rethrown as a CoreException carrying this message.
                throw new RuntimeException("Unexpected project type" + webProject); //$NON-NLS-1$
            }
        }
        catch(Throwable e) {
            throwError( e.getLocalizedMessage() );
        }
        // Catches an empty last segment, as when the content ends with a separator such as
        // "/deploy/".
        if ( Strings.isNullOrEmpty(applName) ) {
            throwError("Cannot parse deployment information for project " + projectName + "."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        applicationName = applName;
        // Application info derived from a project never carries a preferred debug port.
        return new URLInfo(host, port, applicationName, /*preferredDebugPort*/null);
    }

    /**
     * Host and application name are required. Port and preferred debug port may be blank and then
     * stay null, while non-numeric values throw.
     */
    private static URLInfo getCustomURLInfo(ILaunchConfiguration configuration) throws CoreException {
        String host = null;
        Integer port = null;
        String applicationName = null;
        Integer preferredDebugPort = null;
        
        // Validate host
        final String hostValue = getAttribute(configuration, Constants.WEB_APPLICATION_HOST.key);
        if( Strings.isNullOrEmpty(hostValue) ) {
            throwError( "Missing host" ); //$NON-NLS-1$
        }
        host = hostValue; 
        // Validate port
        final String portValue = getAttribute(configuration, Constants.WEB_APPLICATION_PORT.key);
        port = computePort(portValue);
        
        // Validate application name
        final String applName = getAttribute(configuration, Constants.WEB_APPLICATION_NAME.key); 
        if ( Strings.isNullOrEmpty(applName) ) {
            throwError( "Missing application name" ); //$NON-NLS-1$
        }
        applicationName = applName;

        // Validate preferred debug port
        final String debugPortValue = getAttribute(configuration, Constants.WEB_APPLICATION_PREFERRED_DEBUG_PORT.key);
        preferredDebugPort = computePort(debugPortValue);
        
        return new URLInfo(host, port, applicationName, preferredDebugPort);

    }
    
    /**
     * Matches the first tag that carries enterpriseProject="...", allowing whitespace around '=',
     * and captures the non-empty quoted value.
     */
    private static final Pattern ENTERPRISE_PROJECT_PATTERN = Pattern.compile("<[^>]+\\benterpriseProject\\s*=\\s*\"([^\"]+)\""); //$NON-NLS-1$
    
    /**
     * Returns null when nothing matches, which getURLInfo's checkState turns into an
     * IllegalStateException. Read failures become a RuntimeException that wraps the cause rather
     * than a CoreException.
     */
    private static String readEnterpriseProjectValue(final IProject project) {
        try {
            final IFile modelFile = project.getFile("Model.wr");
            CharSource source = Workspaces.asCharSource(modelFile);
            String content = source.read();
            final Matcher matcher = ENTERPRISE_PROJECT_PATTERN.matcher(content);
            if (!matcher.find())
                return null;
            return matcher.group(1);
        } catch (Throwable exception) {
            throw new RuntimeException("Missing enterprise project value for " + project, exception);
        }
    }

}
