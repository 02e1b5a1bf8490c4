/*
 * Base for the General page of a plugin element editor. Building the form fills the body through a
 * subclass hook, then loads values and sets enabled states; refresh repeats those two steps in the
 * same order. Loading values runs doAdjustValues and then cleanBeforeStates, both left to
 * subclasses together with statesBeforeSave. The page can also import a user-chosen image. The
 * image is scaled into a square icon, saved as PNG into the type's Images folder, and any error is
 * logged and shown in a dialog.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.graphics.AlphaCompositeImageDescriptor;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class AbstractGeneralPage<E extends AbstractPluginElementFormEditor<?>> extends AbstractEditorPage {
	protected final Map<Object, Boolean> statesBeforeSave = Maps.newHashMap();
	
	public AbstractGeneralPage(E editor, boolean readOnly) {
		// The page id is fixed to "general", which gotoMarker passes to setActivePage.
		super(editor, "general", "General", readOnly);
	}
	
	@Override
	protected final void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("General Properties");
		Composite body = managedForm.getForm().getBody();
		
		// Fill the body with the page fields
		fillBody(body, toolkit);
		
		// Initialize enabled state check and set values.
		adjustValues();
		// Values are adjusted before enabled states, the same order refresh uses.
		adjustEnabledStates();
	}
	
	abstract void fillBody(Composite body, FormToolkit toolkit);
	
	abstract void adjustEnabledStates();
	
	protected final void adjustValues() {
		// do pre-set values initialization
		doAdjustValues();
		// clear cache...
		cleanBeforeStates();
	}
	
	abstract void doAdjustValues();
	
	abstract void cleanBeforeStates();
	
	public abstract void adjustBeforeSave();
	
	@Override
	public final void refresh() {
		adjustValues();
		adjustEnabledStates();
	}
	
	@Override
	protected abstract String[] getRelevantXPaths();
	
	@Override
	protected abstract void reveal(Element element, IMarker marker);
	
	// Import icon methods. It is here for global usage.
	// ---------------------------------------------------------------------------------------------------
	protected final boolean importIcon(int size) {
		// Target folder is the project's definitions directory, then the type name, then Images.
		// Any exception, including the RuntimeException thrown by importImage, is logged and shown
		// in an error dialog, and false is returned. Returns true only when an icon file was
		// written.
		boolean imported = false;
		try {
			Shell shell = Workbenches.getActiveShell();
			ITopPluginType<?, ?, ?> componentType = getEditor().getType();
			imported = importImage(shell, size, componentType.getProject().getFolder(componentType.getDefinitionsDirName())
					.getFolder(componentType.getName()).getFolder("Images"));
		} catch (Exception exception) {
			Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
			ErrorDialogBuilder builder = new ErrorDialogBuilder().shell(Workbenches.getActiveShell()).title("Error");
			builder.message(exception.getMessage()).exception(exception).build().open();
		}
		return imported;
	}
	
	/**
	 * Concatenating a Class uses Class.toString, so the key is "class " followed by the fully
	 * qualified class name plus the suffix.
	 */
	private final static String IMPORT_IMAGE_PATH = AbstractGeneralPage.class + ".IMPORT_IMAGE_PATH";
	
	/**
	 * Returns false when the dialog is cancelled or no scaled image was produced, and true after
	 * size.png is written. Failures after a path is chosen are rethrown wrapped in a
	 * RuntimeException naming the path.
	 */
	private static boolean importImage(Shell shell, int size, IFolder imagesFolder) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText("Import " + size + "x" + size + " Icon");
		dialog.setFilterExtensions(new String[] { "*." + MFUIPlugin.ImageFormat.PNG.extension,
		                                          "*." + MFUIPlugin.ImageFormat.GIF.extension,
		                                          "*." +  MFUIPlugin.ImageFormat.JPEG.extension,
		                                          "*." +  MFUIPlugin.ImageFormat.BMP.extension });
		IDialogSettings settings = Dialogs.getDialogSettings(UnitsPlugin.getDefault(),
				AbstractGeneralPage.class.getName());
		// The last folder used is remembered in the dialog settings. It is read before the dialog
		// opens and written only after a file was chosen, so a cancelled dialog keeps the previous
		// folder.
		dialog.setFilterPath(settings.get(IMPORT_IMAGE_PATH));
		
		String path = dialog.open();
		// SWT FileDialog.open returns null when the user cancels.
		if (Strings.isNullOrEmpty(path)) {
			return false;
		}
		
		try {
			settings.put(IMPORT_IMAGE_PATH, dialog.getFilterPath());
			
			// Resize the image to the requested size
			Image srcImage = null;
			Image newImage = null;
			try {
				// Loading can throw for a missing or unreadable file; the source image holds OS
				// resources and is disposed in the finally block whether or not scaling succeeded.
				srcImage = new Image(shell.getDisplay(), path);
				// Produces a size-by-size image with the source scaled to fit and centred, as
				// traced in ResizableDescriptor.drawCompositeImage.
				newImage = new ResizableDescriptor(srcImage.getImageData(), size, size).createImage();
			} finally {
				try {
					if (srcImage != null) {
						srcImage.dispose();
						srcImage = null;
					}
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}
			
			if (newImage == null) {
				return false;
			}
			
			// write the new icon
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageLoader imageLoader = new ImageLoader();
				// Only the scaled image's data is encoded, and always as PNG, whatever the source
				// format was.
				imageLoader.data = new ImageData[] { newImage.getImageData() };
				imageLoader.save(out, SWT.IMAGE_PNG);
				ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
				
				// The file is named after the size, for example 32.png, so importing the same size
				// again overwrites the earlier icon.
				IFile file = imagesFolder.getFile(size + ".png");
				
				imagesFolder.refreshLocal(IResource.DEPTH_ZERO, null);
				if (file.exists()) {
					// force true lets the write go ahead even if the workspace is out of sync with
					// the file system; the second argument false keeps no local history of the old
					// content.
					file.setContents(in, true, false, null);
				} else {
					file.create(in, true, null);
				}
				imagesFolder.refreshLocal(IResource.DEPTH_ZERO, null);
			} finally {
				try {
					if (newImage != null) {
						// The scaled image is disposed whether or not writing succeeded.
						newImage.dispose();
						newImage = null;
					}
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}
			return true;
		} catch (Exception exception) {
			throw new RuntimeException("Cannot import " + path, exception);
		}
	}
	
	/**
	 * Image descriptor that draws one source image, given either as a descriptor or as raw
	 * ImageData, scaled to fit a fixed size with its aspect ratio kept and centred.
	 */
	private static final class ResizableDescriptor extends AlphaCompositeImageDescriptor {
		
		private final ImageDescriptor baseImageDescriptor;
		private final ImageData imageData;
		private final Point size;
		
		/**
		 * Exactly one of the two sources is set and the other stays null; width and height must be
		 * positive, checked after the null check.
		 */
		public ResizableDescriptor(ImageDescriptor baseImageDescriptor, int width, int height) {
			this.baseImageDescriptor = Preconditions.checkNotNull(baseImageDescriptor);
			this.imageData = null;
			this.size = new Point(width, height);
			Assert.isTrue(width > 0, "Width must be > 0");
			Assert.isTrue(height > 0, "Height must be > 0");
		}
		
		public ResizableDescriptor(ImageData imageData, int width, int height) {
			this.baseImageDescriptor = null;
			this.imageData = Preconditions.checkNotNull(imageData);
			this.size = new Point(width, height);
			Assert.isTrue(width > 0, "Width must be > 0");
			Assert.isTrue(height > 0, "Height must be > 0");
		}
		
		@Override
		protected Point getSize() {
			return size;
		}
		
		@Override
		protected void drawCompositeImage(int width, int height) {
			// A descriptor source is asked for fresh ImageData on every draw; raw ImageData is
			// used as given.
			ImageData bg = baseImageDescriptor != null ? baseImageDescriptor.getImageData() : imageData;
			
			float ratioWidth = (float) width / (float) bg.width;
			float ratioHeight = (float) height / (float) bg.height;
			// The smaller ratio keeps the whole image inside the target. Example: a 64x32 source
			// drawn into 32x32 gives ratios 0.5 and 1.0, so 0.5; it scales to 32x16 and is drawn
			// at x=0, y=8.
			float ratio = Math.min(ratioWidth, ratioHeight);
			
			// Each side is floored at 1 so a very thin source never scales to zero: 400x2 into
			// 32x32 gives ratio 0.08, so 32 by 0.16, which becomes 32x1.
			int newWidth = (int) Math.max(bg.width * ratio, 1);
			int newHeight = (int) Math.max(bg.height * ratio, 1);
			bg = bg.scaledTo(newWidth, newHeight);
			
			// Integer division centres the image; when the leftover space is odd, the extra pixel
			// falls on the right or bottom.
			int x = (width - bg.width) / 2;
			int y = (height - bg.height) / 2;
			
			drawImage(bg, x, y);
		}
	}
	// ---------------------------------------------------------------------------------------------------
}
