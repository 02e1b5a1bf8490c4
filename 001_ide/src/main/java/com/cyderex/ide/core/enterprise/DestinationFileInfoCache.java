/*
 * Keeps one DestinationFileInfo per file, created on first request and then reused, so every
 * caller sharing an instance edits the same object. getProjects reports the projects of the files
 * cached so far, and saveAll writes every cached entry back.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class DestinationFileInfoCache {

	/**
	 * The Guava loading cache has no size or expiry limit, so entries stay until this object is
	 * discarded.
	 */
	private final LoadingCache<IFile, DestinationFileInfo> destinationFileInfoCaches = CacheBuilder.newBuilder().build(new CacheLoader<IFile, DestinationFileInfo>() {

		@Override
		public DestinationFileInfo load(IFile file)
				throws Exception {
			return new DestinationFileInfo(file);
		}
	});

	public DestinationFileInfo get(IFile file) {
		return destinationFileInfoCaches.getUnchecked(file);
	}
	
	public Collection<IProject> getProjects() {
		
		final Collection<IProject> prjs = Sets.newHashSet();
		
		// Only keys are read, so only files already requested through get contribute; several
		// files of one project give one entry.
		for (IFile file : destinationFileInfoCaches.asMap().keySet()) {
			
			final IProject prj = file != null
					? file.getProject() : null;
			if (prj != null) {
				prjs.add(prj);
			}
			
		}
		
		return prjs;
	}
	
	public void saveAll() {

		for (final DestinationFileInfo destinationFileInfo : destinationFileInfoCaches.asMap().values()) {
			try {
				destinationFileInfo.save();
			} catch (final Throwable e) {
				// Any failure is wrapped with the file name, and the first one ends the loop, so
				// entries not yet reached stay unsaved.
				throw new RuntimeException("Cannot save " + destinationFileInfo.file, e);
			}
		}

	}

}
