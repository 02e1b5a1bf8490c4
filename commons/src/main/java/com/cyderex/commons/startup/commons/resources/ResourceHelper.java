package com.cyderex.commons.startup.commons.resources;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Helpers on workspace resources. */
public final class ResourceHelper {

	/** The folders that version control systems keep inside projects. */
	public static final Set<String> RESERVED_TEAM_FOLDER_NAMES = ImmutableSet.of("CVS", ".svn", ".git", ".hg", ".bzr");

	private ResourceHelper() {
	}

	/**
	 * The charset set on the resource itself. Without a context, when none is set, the one it
	 * inherits; within a context, null when it is the context's own default.
	 */
	public static String getContextualDefaultCharset(IResource resource, IContainer context) {
		try {
			String charset = explicitCharset(resource);
			if (context == null) {
				if (charset != null) {
					return charset;
				}
				return resource instanceof IFile ? ((IFile) resource).getCharset(true)
						: ((IContainer) resource).getDefaultCharset(true);
			}
			if (charset == null || charset.equals(context.getDefaultCharset(true))) {
				return null;
			}
			return charset;
		} catch (CoreException e) {
			return null;
		}
	}

	private static String explicitCharset(IResource resource) throws CoreException {
		if (resource instanceof IFile) {
			return ((IFile) resource).getCharset(false);
		}
		if (resource instanceof IContainer && resource.exists()) {
			return ((IContainer) resource).getDefaultCharset(false);
		}
		return null;
	}
}
