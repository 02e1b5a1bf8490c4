/*
 * Turns Groovy problems into problem markers on workspace files, then removes or finds them again.
 * Each public add method goes through addProblems with a kind tag, "template" or "script", and an
 * optional slot. clear and findProblems work on the same marker type, and both include its
 * subtypes. A CoreException on a marker is logged rather than thrown, so callers get back the
 * markers that could be made.
 */
package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.transform.groovy.GroovyProblem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The problem markers of the templates and scripts (type {@value #PROBLEM}, a problem marker):
 * message, severity and line of each problem, plus the fragment key of the slot for a script kept
 * inside another file.
 */
public final class WRMarker {

	public static final String PROBLEM = "com.cyderex.ide.core.problem";

	/** The attribute holding the fragment key of the slot. */
	public static final String SLOT = "slot";

	/**
	 * Attribute naming which add method made the marker: "template" or "script".
	 */
	public static final String KIND = "kind";

	private WRMarker() {
	}

	public static IMarker[] addTemplateProblems(IFile file, List<GroovyProblem> problems) {
		return addProblems(file, null, problems, "template");
	}

	public static IMarker[] addScriptProblems(IFile file, List<GroovyProblem> problems) {
		return addProblems(file, null, problems, "script");
	}

	public static IMarker[] addScriptProblems(IFile file, IResourceSlot slot, List<GroovyProblem> problems) {
		return addProblems(file, slot, problems, "script");
	}

	/**
	 * Wraps the single problem in a list. Returns null when the problem is ignored or its marker
	 * could not be made; otherwise returns the one marker.
	 */
	public static IMarker addScriptProblem(IFile file, IResourceSlot slot, GroovyProblem problem) {
		IMarker[] m = addProblems(file, slot, java.util.Collections.singletonList(problem), "script");
		return m.length == 0 ? null : m[0];
	}

	private static IMarker[] addProblems(IFile file, IResourceSlot slot, List<GroovyProblem> problems, String kind) {
		List<IMarker> markers = new ArrayList<IMarker>();
		// A missing file or a null list gives an empty array, never null.
		if (file == null || !file.exists() || problems == null) {
			return new IMarker[0];
		}
		for (GroovyProblem p : problems) {
			// Problems of severity IGNORE get no marker; every severity other than ERROR becomes a
			// warning.
			if (p.getSeverity() == GroovyProblem.Severity.IGNORE) {
				continue;
			}
			try {
				IMarker m = file.createMarker(PROBLEM);
				m.setAttribute(IMarker.MESSAGE, p.getMessage());
				m.setAttribute(IMarker.SEVERITY,
						p.getSeverity() == GroovyProblem.Severity.ERROR ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
				m.setAttribute(KIND, kind);
				if (p.getSpan() != null && p.getSpan().getLine() >= 0) {
					m.setAttribute(IMarker.LINE_NUMBER, p.getSpan().getLine() + 1);
					int start = p.getSpan().getStart().getCount();
					// Character offsets are set only when there is no slot, because a slot's
					// problems are found in the slot's own text rather than the file's, so slot
					// markers keep just the line. A zero or negative length still marks one
					// character: start 12 with length 0 gives CHAR_END 13.
					if (slot == null && start >= 0 && !p.getSpan().isEntireLine()) {
						m.setAttribute(IMarker.CHAR_START, start);
						m.setAttribute(IMarker.CHAR_END, start + Math.max(1, p.getSpan().getLength()));
					}
				}
				if (slot != null) {
					// The fragment key lets findProblems pick out this slot's markers; the slot's
					// label becomes the marker's location.
					m.setAttribute(SLOT, slot.getFragmentKey());
					m.setAttribute(IMarker.LOCATION, slot.getLabel());
				}
				markers.add(m);
			} catch (CoreException e) {
				// A failure on one problem is logged, and the loop goes on with the next.
				Logs.logError(e);
			}
		}
		return markers.toArray(new IMarker[markers.size()]);
	}

	/** Removes the problems of file. */
	public static void clearProblems(IFile file) {
		clear(file, IResource.DEPTH_ZERO);
	}

	/** Removes the problems of every file of project. */
	public static void clearAllProblems(IProject project) {
		clear(project, IResource.DEPTH_INFINITE);
	}

	private static void clear(IResource resource, int depth) {
		// A null or missing resource is skipped. Deletion covers the problem type and its
		// subtypes, on the file alone at depth zero, or through every member of a project.
		if (resource == null || !resource.exists()) {
			return;
		}
		try {
			resource.deleteMarkers(PROBLEM, true, depth);
		} catch (CoreException e) {
			Logs.logError(e);
		}
	}

	/** The problems of file reported on slot. */
	public static List<IMarker> findProblems(IFile file, IResourceSlot slot) {
		List<IMarker> result = new ArrayList<IMarker>();
		try {
			// Only markers on the file itself are searched. A null slot returns all of them;
			// otherwise only markers whose SLOT attribute equals the slot's fragment key, so
			// markers made without a slot never match a slot.
			for (IMarker m : file.findMarkers(PROBLEM, true, IResource.DEPTH_ZERO)) {
				if (slot == null || slot.getFragmentKey().equals(m.getAttribute(SLOT, null))) {
					result.add(m);
				}
			}
		} catch (CoreException e) {
			Logs.logError(e);
		}
		return result;
	}
}
