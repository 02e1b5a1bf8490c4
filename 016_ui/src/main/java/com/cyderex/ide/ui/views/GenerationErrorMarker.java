/*
 * Creates workspace markers for template evaluation problems and removes generation markers again.
 * addTemplateError keeps one marker per EvaluateProblem in a static map, so reporting the same
 * problem twice returns the existing marker instead of creating another; clearErrors empties that
 * map along with deleting markers. positionMarker turns a problem's span into the marker's line
 * and character range, reading the file's text when the span has no character offsets.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.transform.PositionDelta;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TrackingReader;
import com.cyderex.commons.transform.groovy.EvaluateProblem;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

final class GenerationErrorMarker {

	public static final String GENERATION_ERROR = "com.cyderex.ide.ui.generationError";
	public static final String TEMPLATE_GENERATION_ERROR = "com.cyderex.ide.ui.templateGenerationError";
	
	private GenerationErrorMarker() {
	}

	/**
	 * Static and shared by every caller; entries stay until clearErrors runs, and lookups depend
	 * on EvaluateProblem's equals and hashCode.
	 */
	private static Map<EvaluateProblem, IMarker> templateErrors = new HashMap<EvaluateProblem, IMarker>();
	
	public static IMarker addTemplateError(IResource resource, EvaluateProblem evaluateProblem) {
		try {
			IMarker marker = templateErrors.get(evaluateProblem);
			// Only a new marker gets a message and position; a cached one is returned as it is.
			if(marker == null) {
				marker = resource.createMarker(TEMPLATE_GENERATION_ERROR);
				marker.setAttribute(IMarker.MESSAGE, evaluateProblem.getDescription());
				
				Span evaluateProblemSpan = evaluateProblem.getLocation();
				// Without a location the marker carries only its message.
				if(evaluateProblemSpan != null)
					positionMarker(marker, resource, evaluateProblemSpan);
			}
			
			templateErrors.put(evaluateProblem, marker);
			
			return marker;
		} catch (Throwable e) {
			Logs.logError(e, new StringBuilder("Error creating markers on ")
					.append(resource.getFullPath().toString()).toString(),
					WRUIPlugin.getDefault().getBundle());
		}
		
		return null;
	}	
	
	/**
	 * Clear markers from the resource.
	 * 
	 * @param resource
	 */
	public static void clearErrors(IResource resource) {
		try {
			resource.deleteMarkers(GENERATION_ERROR, true,
					IResource.DEPTH_INFINITE);
			
			// Also drops the cache, so a later addTemplateError for a problem seen before creates
			// a fresh marker.
			templateErrors.clear();
		} catch (CoreException e) {
			Logs.logError(e, new StringBuilder(
					"Error clearing markers on ").append(
					resource.getFullPath().toString()).toString(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	private static void positionMarker(IMarker marker, IResource resource,
			Span span) throws CoreException, IOException {
		// Position the marker
		int charStart = span.getStart().getCount();
		int charEnd = span.getEnd().getCount();
		// A negative count means the offset is not known; it can only be recovered by scanning the
		// file contents, so a resource that is not a file keeps the negative value.
		if ((charStart < 0 || charEnd < 0) && resource instanceof IFile) {
			TrackingReader reader = null;
			try {
				reader = new TrackingReader(new InputStreamReader(
						((IFile) resource).getContents()));
				if (charStart < 0) {
					reader.readToPosition(span.getStart());
					charStart = reader.getPosition().getCount();
				}
				if (charEnd < 0) {
					if (!span.isEntireLine()) {
						reader.readToPosition(span.getEnd());
					} else {
						// Read to the end of the line without the line break
						reader.readToPosition(span.getEnd().add(
								new PositionDelta(-1, 1, 0)));
					}
					charEnd = reader.getPosition().getCount();
				}
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
		marker.setAttribute(IMarker.LINE_NUMBER, span.getLine() + 1);
		marker.setAttribute(IMarker.CHAR_START, charStart);
		marker.setAttribute(IMarker.CHAR_END, charEnd);
	}

}
