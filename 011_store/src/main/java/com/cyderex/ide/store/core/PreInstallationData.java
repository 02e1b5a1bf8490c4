package com.cyderex.ide.store.core;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * A store data bundle holding pre-installation data.
 * 
 */
public final class PreInstallationData {

	private Set<IFile> targetFiles;
	private Set<IResource> caseVariantResources;

	/**
	 * Guava's copyOf takes a snapshot, so later changes to the caller's sets are not seen here,
	 * and a null element throws NullPointerException.
	 */
	PreInstallationData(Set<IFile> targetFiles, Set<IResource> caseVariantResources) {
		this.targetFiles = ImmutableSet.copyOf(targetFiles);
		this.caseVariantResources = ImmutableSet.copyOf(caseVariantResources);
	}

	/**
	 * @return a set of target files
	 */
	public Set<IFile> getTargetFiles() {
		return targetFiles;
	}

	/**
	 * @return a set of existing resources whose names would end up in a case-insensitive collision with content resources
	 */
	public Set<IResource> getCaseVariantResources() {
		return caseVariantResources;
	}
}
