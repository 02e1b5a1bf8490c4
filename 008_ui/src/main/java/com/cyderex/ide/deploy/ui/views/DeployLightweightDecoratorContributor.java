/*
 * Supplies the icon shown over workspace files that hold deploy launch configurations, chosen by
 * the configuration's type identifier. getImageDescriptor looks up a file's configuration through
 * DeployCore, compares its type id against a fixed list of ids and returns the matching
 * DeployImage descriptor. Any other outcome yields null, which leaves the resource undecorated;
 * unknown types and failures go to the plugin's log instead of being thrown.
 */
package com.cyderex.ide.deploy.ui.views;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFLightweightDecoratorContributor;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * <p>
 * Decorates deploy resources with an icon matching their deploy type.
 */
public final class DeployLightweightDecoratorContributor extends AbstractMFExecutableExtension
implements IMFLightweightDecoratorContributor {

	public DeployLightweightDecoratorContributor() {
		super(1);
	}

	/**
	 * Provides image for 'deploy' resources.
	 * 
	 * @see IMFLightweightDecoratorContributor#getImageDescriptor(IResource)
	 */
	public ImageDescriptor getImageDescriptor(IResource resource) {
		// Exceptions and errors raised during the lookup are caught below and turned into a null
		// result, so no decoration request fails outright.
		try  {
			if (resource==null || !(resource instanceof IFile)) {
				return null;
			}
			// A file that is not a deploy configuration yields no launch configuration and
			// therefore no decoration.
			ILaunchConfiguration lc = 
				DeployCore.getLaunchConfiguration((IFile)resource);
			if (lc==null) {
				return null;
			}
			// getType can throw CoreException, for example when the type id is not registered; the
			// catch below logs it.
			String lcType = lc.getType().getIdentifier();
			// The ids are all distinct, so the order of these checks does not matter. A new deploy
			// type needs its own branch here, or it falls through to the warning.
			if ("com.cyderex.ide.deploy.core.LocalLaunchConfigurationType".equals(lcType)) {
				return DeployImage.LOCAL_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.LocalEnterpriseLaunchConfigurationType".equals(lcType)) {
				return DeployImage.LOCAL_ENTERPRISE_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.AmazonElasticBeanstalkLaunchConfigurationType".equals(lcType)) {
				return DeployImage.AWS_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.CydeRexCloudLaunchConfigurationType".equals(lcType)) {
				return DeployImage.CYDEREX_CLOUD_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.OpenShiftLaunchConfigurationType".equals(lcType)) {
				return DeployImage.OPENSHIFT_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.IOSMobileLaunchConfigurationType".equals(lcType)) {
				return DeployImage.IOS_BUILD.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.AndroidMobileLaunchConfigurationType".equals(lcType)) {
				return DeployImage.ANDROID_BUILD.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.WindowsMobileLaunchConfigurationType".equals(lcType)) {
				return DeployImage.WINDOWS_BUILD.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.BPMEngineLocalLaunchConfigurationType".equals(lcType)) {
				return DeployImage.BPM_LOCAL_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.BPMEngineOpenShiftLaunchConfigurationType".equals(lcType)) {
				return DeployImage.BPM_OPENSHIFT_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.BPMEngineCydeRexCloudLaunchConfigurationType".equals(lcType)) {
				return DeployImage.BPM_CYDEREX_CLOUD_DEPLOY.getDescriptor();
			}
			if ("com.cyderex.ide.deploy.core.BPMProcessesLaunchConfigurationType".equals(lcType)) {
				return DeployImage.BPM_PROCESSES_DEPLOY.getDescriptor();
			}
			// Reached for a configuration of an unlisted type; the warning is logged again on
			// every decoration request for such a file.
			Logs.logWarning(null, "Missing image descriptor for deploy type "+lcType, DeployUI.getDefault().getBundle());
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
		return null;
	}

}
