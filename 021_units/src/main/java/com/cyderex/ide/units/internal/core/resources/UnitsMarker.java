/*
 * Creates, clears and annotates problem markers of a single custom type on workspace resources.
 * Every method catches CoreException, logs it against the units plugin bundle and carries on, so
 * the exception never reaches callers. addProblem returns null on failure, so check its result
 * before passing it to addRequiredNativePluginLocalIdentifier.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.UnitsPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class UnitsMarker {
	public static final String PROBLEM = "com.cyderex.ide.units.problem";
	public static final String REQUIRED_NATIVE_PLUGIN_ID = "com.cyderex.ide.units.REQUIRED_NATIVE_PLUGIN_ID";
	
	private UnitsMarker() {
	}
	
	public static IMarker addProblem(IResource resource, int severity, String message) {
		return addProblem(resource, severity, message, null);
	}
	
	/**
	 * The marker is created first and its attributes are set afterwards; if a later setAttribute
	 * fails, the created marker stays on the resource and null is returned.
	 */
	public static IMarker addProblem(IResource resource, int severity, String message, String locations) {
		try {
			IMarker marker = resource.createMarker(PROBLEM);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.MESSAGE, message);
			// Stored even when locations is null, which is what the three-argument overload
			// passes.
			marker.setAttribute("LOCATIONS", locations);
			return marker;
		} catch (CoreException e) {
			Logs.logError(e, "Error creating marker on " + resource.getFullPath().toString(), UnitsPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	public static void clearProblems(IResource resource) {
		try {
			// DEPTH_ZERO touches only the resource itself, and true also removes marker subtypes;
			// clearAllProblems below differs only in descending into all members.
			resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			Logs.logError(e, "Error clearing markers on " + resource.getFullPath().toString(), UnitsPlugin.getDefault().getBundle());
		}
	}
	
	public static void clearAllProblems(IResource resource) {
		try {
			resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			Logs.logError(e, "Error clearing markers on " + resource.getFullPath().toString(), UnitsPlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Returns the marker it was given whether or not the attribute could be set.
	 */
	public static IMarker addRequiredNativePluginLocalIdentifier(IMarker marker, String id) {
		try {
			marker.setAttribute(REQUIRED_NATIVE_PLUGIN_ID, id);
		} catch (CoreException e) {
			Logs.logError(e, "Error setting required native plugin local identifier", UnitsPlugin.getDefault().getBundle());
		}
		return marker;
	}
}
