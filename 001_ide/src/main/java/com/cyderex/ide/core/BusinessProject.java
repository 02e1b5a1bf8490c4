/*
 * Static helpers for projects with the business modeling nature: filters for attributes, property
 * tabs and event types, plus a cache of one BusinessBackendProject per project. The cache key,
 * HashKey, hashes on the project alone. Two keys compare equal only when the last-modified times
 * of Model.wr and of every file under the Model folder also match. So any edit to those files
 * makes the next lookup miss and rebuild the backend project, which re-reads the model. Stale
 * entries for the same project are removed before the new one is stored, which keeps at most one
 * entry per project.
 */
package com.cyderex.ide.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IBusinessBackendProject;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public final class BusinessProject {

	private BusinessProject() {
	}

	/**
	 * The attribute is not inspected; the result depends only on whether the project has the
	 * business modeling nature.
	 */
	public static boolean acceptAttribute(final Attribute attribute, final IProject project) {
		if(!ProjectNatures.hasNature(project,"com.cyderex.bpm.businessmodelingnature")) {
			return false;
		}
		return true;
	}

	/**
	 * Callers must pass a project with the business modeling nature, or IllegalArgumentException
	 * is thrown. Within such projects the security and services tabs are hidden and every other
	 * tab is shown.
	 */
	public static boolean acceptProperties(final String tabId, final IMFElement model, final IProject project) {
		Preconditions.checkArgument(ProjectNatures.hasNature(project,"com.cyderex.bpm.businessmodelingnature"));
		if(WebMLPropertyGroup.SECURITY.getId().equals(tabId)) {
			return false;
		}
		if(WebMLPropertyGroup.SERVICES.getId().equals(tabId)) {
			return false;
		}
		return true;
	}

	public static boolean supportEvent(final IEventsContainer<?> eventsContainer, final Class<? extends IMFElement> eventPublicType) {
		// Classes are compared with ==, so only ISetContextEvent itself is excluded, not its
		// subtypes.
		if(ISetContextEvent.class==eventPublicType) {
			return false;
		}		
		return true;
	}

	/**
	 * Keyed by HashKey. Because equality includes file timestamps, an old key for the same project
	 * falls in the same bucket but no longer matches.
	 */
	private static final Map<HashKey, BusinessBackendProject> BUSINESS_BACKEND_PROJECT_BY_HASH_CODE = Maps.newHashMap();
	
	public static IBusinessBackendProject getBusinessBackendProject(final IProject project) {
		// Building the key walks the whole Model folder tree and reads each file's timestamp, so
		// every call costs a directory scan.
		final HashKey hashKey = new HashKey(project);
		BusinessBackendProject businessBackendProject = BUSINESS_BACKEND_PROJECT_BY_HASH_CODE.get(hashKey);
		if(businessBackendProject==null || !businessBackendProject.hashKey.equals(hashKey)) {
			businessBackendProject = new BusinessBackendProject(project, hashKey);			
			// Drops every earlier key for this project so the map does not grow with each model
			// edit.
			for (final Iterator<HashKey> it = BUSINESS_BACKEND_PROJECT_BY_HASH_CODE.keySet().iterator(); it.hasNext();) {
				if (Objects.equal(it.next().fProject, project)) {
					it.remove();
				}
			}
			BUSINESS_BACKEND_PROJECT_BY_HASH_CODE.put(hashKey, businessBackendProject);
		}
		return businessBackendProject;
	}

	static final class HashKey {

		private final IProject fProject;

		/**
		 * Maps each file to its last-modified time; an entry of 0 stands for a file that is
		 * inaccessible or out of sync with the file system.
		 */
		private final Map<IFile, Long> lastModifiedValues = Maps.newHashMap();

		private String asString;

		private HashKey(final IProject project) {
			this.fProject = project;
			fill(lastModifiedValues, project.getFile("Model.wr"));
			fill(lastModifiedValues, project.getFolder("Model"));
		}

		/**
		 * Recurses into subfolders except those with reserved team folder names. If the folder
		 * cannot be listed, for example because it does not exist, the error is logged and the
		 * folder adds no entries.
		 */
		private static void fill(final Map<IFile, Long> map, final IFolder folder) {
			final IResource[] children;
			try {
				children = folder.members();
			} catch (final CoreException e) {
				Logs.logError(e, WRCorePlugin.getDefault().getBundle());
				return;
			}
			for (final IResource child : children) {
				if (child instanceof IFolder) {
					final String folderName = child.getName();
					if (!ResourceHelper.RESERVED_TEAM_FOLDER_NAMES.contains(folderName)) {
						fill(map, (IFolder) child);
					}
				} else if (child instanceof IFile) {
					fill(map, (IFile) child);
				}
			}
		}

		private static void fill(final Map<IFile, Long> map, final IFile file) {
			map.put(file, computeLastModifiedFile(file));
		}

		private static long computeLastModifiedFile(final IFile file) {
			if (file.isAccessible() && file.isSynchronized(IResource.DEPTH_INFINITE)) {
				return file.getLocation().toFile().lastModified();
			}
			return 0;
		}

		/**
		 * Uses only the project, so keys that differ only in timestamps still land together. Equal
		 * keys always share a project, which keeps this consistent with equals.
		 */
		@Override public int hashCode() {
			return this.fProject.hashCode();
		}

		@Override public final boolean equals(final Object obj) {
			if (!(obj instanceof HashKey)) {
				return false;
			}
			final HashKey other = (HashKey) obj;
			if (!Objects.equal(other.fProject, this.fProject)) {
				return false;
			}
			if (!Objects.equal(other.lastModifiedValues, this.lastModifiedValues)) {
				return false;
			}
			return true;
		}

		private String computeAsString() {
			return getClass().getSimpleName() + " of " + this.fProject.getName(); 
		}
		
		/**
		 * Computes the text on the first call and caches it.
		 */
		@Override public final String toString()	{
			if(this.asString==null) {
				this.asString = computeAsString();
			}
			if(this.asString==null) {
				this.asString = super.toString();
			}
			return this.asString;
		}

	}
}
