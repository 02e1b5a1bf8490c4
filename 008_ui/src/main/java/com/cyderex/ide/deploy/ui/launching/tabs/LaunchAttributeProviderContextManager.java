/*
 * Holds a base launch attribute provider and an optional context that can substitute a
 * context-specific provider for it. getAttribute returns the base provider when no context is set,
 * and otherwise asks the context for its version. The static helper finds the web project node
 * that matches a context: an enterprise project, a provider, or none.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.IEnterpriseProjectContext;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

final class LaunchAttributeProviderContextManager {
	
	/**
	 * Null means the base attribute applies unchanged.
	 */
	private ILaunchAttributeProviderContext fContext; 
	public final ILaunchAttributeProvider baseAttribute;
	
	/**
	 * Rejects a null base attribute with NullPointerException.
	 */
	LaunchAttributeProviderContextManager (ILaunchAttributeProvider baseAttribute) {
		super();
		this.baseAttribute = baseAttribute;
		Preconditions.checkNotNull(baseAttribute);
	}

	final void setContext(ILaunchAttributeProviderContext newContext) {
		if (fContext == newContext) {
			return;
		}
		fContext = newContext;
	}
	
	final ILaunchAttributeProvider getAttribute() {
		return getAttribute(baseAttribute);
	}
	
	private final ILaunchAttributeProvider getAttribute(@Nonnull ILaunchAttributeProvider attribute) {
		if (fContext == null) {
			return attribute;
		} else {
			return fContext.getAttribute(attribute);
		}
	}

	/**
	 * Maps a context to a node under webProjectRoot. An enterprise project context matches the
	 * SubWebProject child whose project value equals the project name. A provider context searches
	 * recursively by provider id, and a null context gives the root itself. Any other context type
	 * is logged as a warning. When no node is found, an error is logged and the result is null, so
	 * callers must handle null.
	 */
	static final WebProjectPropertiesProvider.IWebProjectNode retrieveReferencedWebProjectNode(ILaunchAttributeProviderContext context, WebProjectPropertiesProvider.IWebProjectNode webProjectRoot) {
		WebProjectPropertiesProvider.IWebProjectNode webProjectNode = null;
		{
			if (context instanceof IEnterpriseProjectContext) {
				IProject project = ((IEnterpriseProjectContext) context).getProject();
				if (project != null) {
					String projectName = project.getName();
					List<WebProjectPropertiesProvider.IWebProjectNode> projects = webProjectRoot.getChildren("SubWebProject");
					for (WebProjectPropertiesProvider.IWebProjectNode subWebProject : projects) {
						if (subWebProject.get("project").equals(projectName)) {
							webProjectNode = subWebProject;
							break;
						}
					}
				}
			} else if (context instanceof ProvidersTab.IProviderContext) {
				ProvidersTreePart.IProvider provider = ((ProvidersTab.IProviderContext) context).getProvider();
				if (provider != null) {
					String providerId = provider.getId();
					webProjectNode = webProjectRoot.getChildByIdRecursively(providerId);
				}
			} else if (context == null) {
				webProjectNode = webProjectRoot;
			} else {
				Exception exc = new Exception("Unexpected context " + context);
				Logs.logWarning(exc, exc.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			}				
		}
		try {
			Preconditions.checkNotNull(webProjectNode, WebProjectPropertiesProvider.IWebProjectNode.class.getSimpleName() + " not found for context %s", context);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			return null;
		} 
		return webProjectNode;
	}
	
}
