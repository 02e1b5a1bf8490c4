/*
 * Plug-in activator that keeps a static handle to the running instance and owns the image manager.
 * Its icon accessors ask the manager first and fall back to stock validation images, so callers
 * get a non-null image whenever a stock image exists.
 */
package com.cyderex.ide.components.ui;

import com.google.common.base.Objects;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.graphics.ValidationImage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public final class ComponentsUI extends AbstractUIPlugin {

    /**
     * Set by the constructor and cleared in stop, so getDefault returns null once the bundle has
     * stopped.
     */
    private static ComponentsUI plugin;

    private ComponentsImageManager imageManager;

    public ComponentsUI() {
        super();
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The manager exists only after start; every icon accessor below depends on it.
        imageManager = new ComponentsImageManager();
        // Hands the manager to the bundle context so its dispose, which removes the model
        // listener, is tied to the bundle's lifecycle.
        Bundles.disposeOnClose(context, imageManager);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static ComponentsUI getDefault() {
        return plugin;
    }

    /**
     * Guava firstNonNull returns the manager's image unless it is null, in which case the stock
     * rule image is used; it throws if both are null.
     */
    public Image getImage(IValidationRule validationRule) {
        return Objects.firstNonNull(imageManager.getImage(validationRule),
                ValidationImage.VALIDATION_RULE.get());
    }

    public Image getImage(ISubElement subElement) {
        return Objects.firstNonNull(imageManager.getImage(subElement),
                ValidationImage.SUB_ELEMENT.get());
    }

    public ImageDescriptor getImageDescriptor(IValidationRule validationRule) {
        return Objects.firstNonNull(imageManager.getImageDescriptor(validationRule),
                ValidationImage.VALIDATION_RULE.getDescriptor());
    }

    public ImageDescriptor getImageDescriptor(ISubElement subElement) {
        return Objects.firstNonNull(imageManager.getImageDescriptor(subElement),
                ValidationImage.SUB_ELEMENT.getDescriptor());
    }
}
