/*
 * Decorates an editor's title image with an error or warning overlay matching the worst problem
 * marker on its file. The constructor registers for POST_BUILD resource events and records the
 * current title image as the undecorated base. updateEditorImage stores the file to watch and
 * pushes either the base image or a cached overlay image to an IUpdatableTitleEditor.
 * resourceChanged reruns that update on the UI thread when a problem marker on the file changes.
 * updateEditorImage must be called once before any changes are followed, because the file starts
 * out null. dispose unregisters the listener and frees the overlay images.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Keeps the title image of an editor marked with the worst problem (error or warning) of its
 * file, following the problem markers as they change.
 */
public class ErrorTickUpdater implements IResourceChangeListener {

	private final IEditorPart editor;

	private final Image baseImage;

	/**
	 * Overlay images keyed by marker severity, created at most once for error and once for
	 * warning. This class owns and disposes them; the base image is not owned.
	 */
	private final Map<Integer, Image> images = new HashMap<Integer, Image>();

	private IFile file;

	/**
	 * Read by the runnable that resourceChanged queues on the UI thread, which can run after
	 * dispose.
	 */
	private volatile boolean disposed;

	public ErrorTickUpdater(IEditorPart editor) {
		this.editor = editor;
		this.baseImage = editor.getTitleImage();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
	}

	/** The worst severity of the problem markers of the file, -1 without any. */
	public static int getMaxSeverity(IFile file) {
		try {
			// Includes marker subtypes at any depth. For example, one warning plus one error gives
			// SEVERITY_ERROR; no problem markers gives -1.
			return file == null || !file.exists() ? -1
					: file.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			return -1;
		}
	}

	public void updateEditorImage(IFile file) {
		this.file = file;
		int severity = getMaxSeverity(file);
		Image image = baseImage;
		// Info or no problems keeps the base image, so clearing the last error restores the plain
		// icon. A null base image never gets an overlay.
		if (baseImage != null && (severity == IMarker.SEVERITY_ERROR || severity == IMarker.SEVERITY_WARNING)) {
			image = images.get(severity);
			if (image == null) {
				ImageDescriptor overlay = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
						severity == IMarker.SEVERITY_ERROR ? ISharedImages.IMG_DEC_FIELD_ERROR
								: ISharedImages.IMG_DEC_FIELD_WARNING);
				image = new DecorationOverlayIcon(baseImage, overlay, IDecoration.BOTTOM_LEFT).createImage();
				images.put(severity, image);
			}
		}
		if (editor instanceof IUpdatableTitleEditor && image != null) {
			((IUpdatableTitleEditor) editor).updatedTitleImage(image);
		}
	}

	public void resourceChanged(IResourceChangeEvent event) {
		// Before the first updateEditorImage there is no file to match. An event without a delta
		// has no marker changes to inspect.
		if (file == null || event.getDelta() == null) {
			return;
		}
		IMarkerDelta[] deltas = event.findMarkerDeltas(IMarker.PROBLEM, true);
		for (IMarkerDelta delta : deltas) {
			if (file.equals(delta.getResource())) {
				Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
				if (display != null) {
					display.asyncExec(new Runnable() {
						public void run() {
							// Checked on the UI thread, after the event, because dispose may have
							// run in between.
							if (!disposed && (!images.isEmpty() || baseImage != null)) {
								updateEditorImage(file);
							}
						}
					});
				}
				// One matching delta is enough, so at most one update is queued per event.
				return;
			}
		}
	}

	public void dispose() {
		disposed = true;
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		for (Image image : images.values()) {
			image.dispose();
		}
		images.clear();
	}
}
