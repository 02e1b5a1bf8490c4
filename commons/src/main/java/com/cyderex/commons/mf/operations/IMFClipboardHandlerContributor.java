package com.cyderex.commons.mf.operations;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Takes part in copy and paste beyond the handlers: it records information at copy time and fixes
 * the pasted elements with it.
 */
public interface IMFClipboardHandlerContributor {

	/** What a contributor recorded at copy time. */
	interface Info {
	}

	void fillInfoSet(Set<Info> contributorsInfoSet, ClipboardElementSet clipboardElementSet, IProject[] referencedProjects);

	void fix(Set<Info> contributorsInfoSet, List<IMFOperation> redoOperations, List<IMFOperation> undoOperations,
			ClipboardContext clipboardContext);
}
