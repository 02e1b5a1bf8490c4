/*
 * Builds and caches the icons of validation rules and their sub-elements. An icon comes from the
 * rule's workspace folder when it has one, otherwise from its bundle entry, otherwise there is
 * none. Each lookup turns the location into a key (the workspace file's full path or the bundle
 * URL's external form), registers an image descriptor in the shared catalog on first use, and then
 * reads the image or descriptor back from the catalog. As a model-change listener, the class
 * evicts keys when a project or workspace file goes away or changes, so the next lookup rebuilds
 * the descriptor from the current file.
 */
package com.cyderex.ide.components.ui;

import com.cyderex.commons.base.Disposable;
import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.commons.eclipse.ui.graphics.IImageCatalog;
import com.cyderex.commons.eclipse.ui.graphics.ImageCatalogManager;
import com.cyderex.commons.eclipse.ui.graphics.WorkspaceFileImageDescriptor;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsDelta;
import com.cyderex.ide.components.core.ComponentsModelChangedEvent;
import com.cyderex.ide.components.core.IComponentsModelChangedListener;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

final class ComponentsImageManager implements Disposable,
        IComponentsModelChangedListener {

    /**
     * Icons live under this folder, relative to either the rule's workspace folder or its bundle
     * entry.
     */
    private static final String IMAGES_RELATIVE_PATH = "Images/";

    /**
     * Resolves to "Images/16.png", the rule's own icon; a sub-element's icon is instead
     * "Images/<element name>.png" in the same folder.
     */
    private static final String ICON_16_RELATIVE_PATH = IMAGES_RELATIVE_PATH
            + "16.png";

    /**
     * Single catalog behind every lookup and eviction below, so an image created for a workspace
     * key is the one removed when that file changes.
     */
    private ImageCatalogManager imageCatalogManager = new ImageCatalogManager(true);

    /**
     * Registers for model changes at construction, so a new instance starts evicting stale
     * workspace icons at once; dispose removes the registration.
     */
    public ComponentsImageManager() {
        ComponentsCore.getDefault().addModelChangedListener(this);
    }

    /**
     * The workspace folder takes precedence over a bundle entry; with neither the result is null,
     * which callers replace with a default. For a rule folder "/proj/rules/r1", the icon is the
     * workspace file "/proj/rules/r1/Images/16.png".
     */
    public Image getImage(IValidationRule validationRule) {
        if (validationRule.getWorkspaceFolder() != null) {
            return getWorkspaceImage(getImageFile(validationRule));
        } else if (validationRule.getBundleEntry() != null) {
            BundleEntry iconEntry = validationRule.getBundleEntry().append(
                    new Path(ICON_16_RELATIVE_PATH));
            return getBundleImage(iconEntry);
        } else {
            return null;
        }
    }

    public ImageDescriptor getImageDescriptor(IValidationRule validationRule) {
        if (validationRule.getWorkspaceFolder() != null) {
            return getWorkspaceImageDescriptor(getImageFile(validationRule));
        } else if (validationRule.getBundleEntry() != null) {
            BundleEntry iconEntry = validationRule.getBundleEntry().append(
                    new Path(ICON_16_RELATIVE_PATH));
            return getBundleImageDescriptor(iconEntry);
        } else {
            return null;
        }
    }

    /**
     * A sub-element has no location of its own, so its rule's location is used with the element
     * name as file name: element "Field" resolves to "Images/Field.png".
     */
    public Image getImage(ISubElement subElement) {
        IValidationRule validationRule = subElement.getValidationRule();
        if (validationRule.getWorkspaceFolder() != null) {
            return getWorkspaceImage(getImageFile(subElement));
        } else if (validationRule.getBundleEntry() != null) {
            BundleEntry iconEntry = validationRule
                    .getBundleEntry()
                    .append(new Path(IMAGES_RELATIVE_PATH)
                            .append(subElement.getElementName())
                            .addFileExtension("png"));
            return getBundleImage(iconEntry);
        } else {
            return null;
        }
    }

    public ImageDescriptor getImageDescriptor(ISubElement subElement) {
        IValidationRule validationRule = subElement.getValidationRule();
        if (validationRule.getWorkspaceFolder() != null) {
            return getWorkspaceImageDescriptor(getImageFile(subElement));
        } else if (validationRule.getBundleEntry() != null) {
            BundleEntry iconEntry = validationRule
                    .getBundleEntry()
                    .append(new Path(IMAGES_RELATIVE_PATH)
                            .append(subElement.getElementName())
                            .addFileExtension("png"));
            return getBundleImageDescriptor(iconEntry);
        } else {
            return null;
        }
    }

    /**
     * An inaccessible file (missing, or in a closed project) yields null and nothing is cached.
     * The descriptor is put only when the key is absent, and the method is synchronized with
     * eviction, so a key gets at most one descriptor at a time.
     */
    private synchronized Image getWorkspaceImage(IFile file) {
        if (file.isAccessible()) {
            String key = toImageKey(file);
            if (getImageCatalog().getDescriptor(key) == null) {
                ImageDescriptor descr = new WorkspaceFileImageDescriptor(file);
                getImageCatalog().put(key, descr);
            }
            // Unlike the descriptor variant, this asks the catalog for the Image built from the
            // stored descriptor.
            return getImageCatalog().get(key);
        } else {
            return null;
        }
    }

    private synchronized ImageDescriptor getWorkspaceImageDescriptor(IFile file) {
        if (file.isAccessible()) {
            String key = toImageKey(file);
            if (getImageCatalog().getDescriptor(key) == null) {
                ImageDescriptor descr = new WorkspaceFileImageDescriptor(file);
                getImageCatalog().put(key, descr);
            }
            return getImageCatalog().getDescriptor(key);
        } else {
            return null;
        }
    }

    private IImageCatalog getImageCatalog() {
        return imageCatalogManager.get();
    }

    /**
     * FileLocator.find returns null when the entry is absent from the bundle, and then no key is
     * registered.
     */
    private synchronized Image getBundleImage(BundleEntry entry) {
        URL url = FileLocator.find(entry.getBundle(), entry.getPath(), null);
        if (url == null) {
            return null;
        }
        // Bundle icons are keyed by URL, which no change event in componentsModelChanged removes,
        // so they stay cached once put.
        String key = toImageKey(url);
        if (getImageCatalog().getDescriptor(key) == null) {
            ImageDescriptor descr = ImageDescriptor.createFromURL(url);
            getImageCatalog().put(key, descr);
        }
        return getImageCatalog().get(key);
    }

    private synchronized ImageDescriptor getBundleImageDescriptor(
            BundleEntry entry) {
        URL url = FileLocator.find(entry.getBundle(), entry.getPath(), null);
        if (url == null) {
            return null;
        }
        String key = toImageKey(url);
        if (getImageCatalog().getDescriptor(key) == null) {
            ImageDescriptor descr = ImageDescriptor.createFromURL(url);
            getImageCatalog().put(key, descr);
        }
        return getImageCatalog().getDescriptor(key);
    }

    /**
     * Synchronized with the lookups so a key is not removed between the absence check and the
     * read. Eviction only drops the entry; the next lookup recreates it from the file as it now
     * is.
     */
    public synchronized void componentsModelChanged(ComponentsModelChangedEvent event) {
        for (ComponentsDelta delta : event.getDeltas()) {
            switch (delta.getType()) {
            // Only each rule's "Images/16.png" key is removed here, built through its workspace
            // folder.
            case PROJECT_REMOVED:
                for (IValidationRule rule : delta.getProject()
                        .getValidationRules()) {
                    getImageCatalog().remove(toImageKey(getImageFile(rule)));
                }
                break;
            // The delta file's full path matches the key made by toImageKey(IFile) for an icon
            // file.
            case FILE_REMOVED:
            case FILE_CHANGED:
                getImageCatalog().remove(toImageKey(delta.getFile()));
                break;
            }
        }
    }

    private IFile getImageFile(IValidationRule validationRule) {
        return validationRule.getWorkspaceFolder().getFile(
                new Path(ICON_16_RELATIVE_PATH));
    }

    private IFile getImageFile(ISubElement subElement) {
        return subElement
                .getValidationRule()
                .getWorkspaceFolder()
                .getFile(
                        new Path(IMAGES_RELATIVE_PATH).append(
                                subElement.getElementName()).addFileExtension(
                                "png"));
    }

    /**
     * The full workspace path, e.g. "/proj/rules/r1/Images/16.png", is the same string for lookups
     * and for eviction events.
     */
    private String toImageKey(IFile file) {
        return file.getFullPath().toString();
    }

    private String toImageKey(URL url) {
        return url.toExternalForm();
    }

    /**
     * Only the listener registration is undone here.
     */
    public void dispose() {
        ComponentsCore.getDefault().removeModelChangedListener(this);
    }
}
