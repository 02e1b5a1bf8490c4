/*
 * Supplies the text, icons and colours for rows of a declared-resources table, where each row is a
 * DeclaredResourcesTablePart.ITableItem whose data is a ResourceModel or a SeparatorData. Icons
 * are built once in a static initializer: the JS and CSS icons come from the workbench's file-type
 * images, with bundled icons as a fallback, and each icon has an error variant carrying the error
 * overlay. A resource row shows the error variant when markers matching its name exist on the
 * project's Layout.xml. Inherited resources and separators are drawn in gray, and getImage and
 * getText delegate to column 0.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.graphics.OverlayedImageDescriptor;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.internal.core.ResourceModelType;
import com.cyderex.ide.styles.internal.core.resources.StyleMarker;
import com.cyderex.ide.units.ComponentsImages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

final class ResourceModelLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

	/**
	 * Project whose Layout.xml markers decide whether a row shows an error icon.
	 */
	private final IStyleProject fStyleProject;

	public static final Image GENERIC_RESOURCE;
	public static final Image JS_DECLARATION;
	public static Image JAVA_SCRIPT;
	public static Image CSS_STYLESHEET;
	public static final Image NATIVE_PLUGIN;
	public static final Image GENERIC_RESOURCE_ERR;
	public static final Image JS_DECLARATION_ERR;
	public static final Image JAVA_SCRIPT_ERR;
	public static final Image CSS_STYLESHEET_ERR;
	public static final Image NATIVE_PLUGIN_ERR;

	static {
		// Used only to look up icons by file extension and disposed in the finally block. The
		// icons kept are new Images created from descriptors, not jsImage or cssImage themselves.
		WorkbenchLabelProvider internalLabelProvider = new WorkbenchLabelProvider();
		try {
			// Four overlay slots, of which only the fourth holds the error overlay.
			final ImageDescriptor[] overlays = { null, null, null,
					CommonImage.ERROR_OVR.getDescriptor() };
			final Point imageDimension = new Point(16, 16);
			// Project and file handles need not exist; only the file names "myFile.js" and
			// "myFile.css" matter here, since they pick the icon by extension.
			final IProject project = Workspaces.getRoot().getProject("$wr$");

			final Image jsImage = internalLabelProvider.getImage(project.getFile("myFile.js"));
			ImageDescriptor jsDescriptor;
			if (jsImage != null) 
			{
				jsDescriptor = ImageDescriptor.createFromImage(jsImage);
				JAVA_SCRIPT = jsDescriptor.createImage();
			}
			else
			{
				// The descriptor falls back too, so JAVA_SCRIPT_ERR can still be built.
				Logs.logError("Image not found for java script files");
				jsDescriptor = StylesImages.getDescriptor(StylesImages.Key.JAVA_SCRIPT);
				JAVA_SCRIPT = StylesImages.get(StylesImages.Key.JAVA_SCRIPT);
			}
			JAVA_SCRIPT_ERR = new OverlayedImageDescriptor(jsDescriptor, overlays,
					imageDimension).createImage();
			
			final Image cssImage = internalLabelProvider.getImage(project.getFile("myFile.css"));
			ImageDescriptor cssDescriptor;
			if (cssImage != null) 
			{
				cssDescriptor = ImageDescriptor.createFromImage(cssImage);
				CSS_STYLESHEET = cssDescriptor.createImage();
			}
			else
			{
				Logs.logError("Image not found for css files");
				cssDescriptor = StylesImages.getDescriptor(StylesImages.Key.CSS_STYLESHEET);
				CSS_STYLESHEET = StylesImages.get(StylesImages.Key.CSS_STYLESHEET);
			}
			
			CSS_STYLESHEET_ERR = new OverlayedImageDescriptor(cssDescriptor, overlays,
					imageDimension).createImage();
			// JS_DECLARATION
			final ImageDescriptor tagDescriptor = MFImages.TAG.getDescriptor();
			JS_DECLARATION = MFImages.TAG.get();
			JS_DECLARATION_ERR = new OverlayedImageDescriptor(tagDescriptor,
					overlays, imageDimension).createImage();
			// GENERIC_RESOURCE
			final ImageDescriptor fileDescriptor = CommonImage.FILE
					.getDescriptor();
			GENERIC_RESOURCE = CommonImage.FILE.get();
			GENERIC_RESOURCE_ERR = new OverlayedImageDescriptor(fileDescriptor,
					overlays, imageDimension).createImage();

			// NATIVE_PLUGIN
			NATIVE_PLUGIN = ComponentsImages.NATIVE_PLUGIN_RESOURCE.get();
			NATIVE_PLUGIN_ERR = new OverlayedImageDescriptor(
					ComponentsImages.NATIVE_PLUGIN_RESOURCE.getDescriptor(),
					overlays, imageDimension).createImage();
		} finally {
			internalLabelProvider.dispose();
		}
	}

	public ResourceModelLabelProvider(IStyleProject styleProject) {
		fStyleProject = Preconditions.checkNotNull(styleProject);
	}

	/**
	 * Gray for inherited resources and separators; null keeps the table's default colour.
	 */
	public Color getForeground(Object element, int columnIndex) {
		if (!(element instanceof DeclaredResourcesTablePart.ITableItem<?>)) {
			return null;
		}
		final DeclaredResourcesTablePart.ITableItem<?> tableItem = (DeclaredResourcesTablePart.ITableItem<?>) element;
		final Object data = tableItem.getData();
		if (data == null) {
			return null;
		}

		if ((data instanceof ResourceModel) && ((ResourceModel) data).isInherited) {
			return ColorConstants.gray;
		} else if (data instanceof DeclaredResourcesTablePart.SeparatorData) {
			return ColorConstants.gray;
		} else {
			return null;
		}
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	/**
	 * A null model is treated as UNKNOWN. Any type other than the four checked gets the generic
	 * file icon.
	 */
	Image getResourceModelImage(ResourceModel resourceModel, boolean withError) {
		final ResourceModelType type = resourceModel != null ? resourceModel.getType() : ResourceModelType.UNKNOWN;
		if (ResourceModelType.JS_DECLARATION == type) {
			return withError ? JS_DECLARATION_ERR : JS_DECLARATION;
		}
		if (ResourceModelType.JAVA_SCRIPT == type) {
			return withError ? JAVA_SCRIPT_ERR : JAVA_SCRIPT;
		}
		if (ResourceModelType.CSS_STYLESHEET == type) {
			return withError ? CSS_STYLESHEET_ERR : CSS_STYLESHEET;
		}
		// native plugin
		if (ResourceModelType.NATIVE_PLUGIN == type) {
			return withError ? NATIVE_PLUGIN_ERR : NATIVE_PLUGIN;
		}

		// Default resource image icon
		return withError ? GENERIC_RESOURCE_ERR : GENERIC_RESOURCE;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (!(element instanceof DeclaredResourcesTablePart.ITableItem<?>)) {
			return null;
		}
		final DeclaredResourcesTablePart.ITableItem<?> tableItem = (DeclaredResourcesTablePart.ITableItem<?>) element;
		final Object data = tableItem.getData();
		if (data == null) {
			return null;
		}

		if (data instanceof ResourceModel) {
			final ResourceModel resourceModel = (ResourceModel) data;
			return getResourceModelImage(resourceModel, hasError(resourceModel));

		} else if (data instanceof DeclaredResourcesTablePart.SeparatorData) {
			// Separators use the workbench's shared image registered under the key
			// "IMG_OBJ_SEPARATOR".
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage("IMG_OBJ_SEPARATOR");
		}
		return null;
	}

	/**
	 * True only when at least one marker on Layout.xml matches the resource name. Any Throwable is
	 * logged and treated as no error, so painting the row goes on.
	 */
	private boolean hasError(ResourceModel resourceModel) {
		try {
			if (resourceModel == null || Strings.isNullOrEmpty(resourceModel.name)) {
				return false;
			}
			IProject prj = fStyleProject.getProject();
			if (prj == null) {
				return false;
			}
			final IFile fLayoutXMLFile = prj.getFile("Layout.xml"); //$NON-NLS-1$
			if (!StyleMarker.getResourceTypeMarkers(fLayoutXMLFile, StyleMarker.getResourceNamePredicate(resourceModel.name)).iterator().hasNext()) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			Logs.logError(e, StylesPlugin.getDefault().getBundle());
			return false;
		}
	}

	/**
	 * The column index is ignored, so every column shows the same text. Example: name "lib" with
	 * version "2.0" gives "lib (2.0)"; an empty version gives just "lib".
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof DeclaredResourcesTablePart.ITableItem<?>)) {
			return null;
		}
		final DeclaredResourcesTablePart.ITableItem<?> tableItem = (DeclaredResourcesTablePart.ITableItem<?>) element;
		final Object data = tableItem.getData();
		if (data == null) {
			return null;
		}

		if (data instanceof ResourceModel) {
			final ResourceModel resourceModel = (ResourceModel) data;
			final String ver = resourceModel.getVersion();
			if (!Strings.isNullOrEmpty(ver)) {
				return new StringBuilder().append(resourceModel.name).append(" (")//$NON-NLS-1$
						.append(ver).append(")").toString();//$NON-NLS-1$
			} else {
				return resourceModel.name;
			}
		} else if (data instanceof DeclaredResourcesTablePart.SeparatorData) {
			return ((DeclaredResourcesTablePart.SeparatorData) data).label;
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		// Single-column views get the first column's icon and text.
		return getColumnImage(element, 0);
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, 0);
	}
}
