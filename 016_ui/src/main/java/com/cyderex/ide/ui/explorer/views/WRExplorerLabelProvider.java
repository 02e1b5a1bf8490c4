/*
 * Supplies the text and icons for tree nodes in an explorer view, on top of a base explorer label
 * provider. getText and computeImage each walk an instanceof chain, and the first matching branch
 * wins. Plug-in model and style model elements go to lazily created sub-providers, and workspace
 * resources go to the workbench label provider. java.io.File nodes, working sets and group nodes
 * are handled here. Folders directly under a project's or bundle's Components or Events folder are
 * labelled with the plug-in type found by the folder name. The tree content provider is fetched
 * from a supplier on each call and decides working-set styling, special folder icons and how a
 * shared sub-project finds its parent.
 */
package com.cyderex.ide.ui.explorer.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.commons.mf.ui.views.ImmutableStyledString;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesImages.Key;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.HelpersGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylesLabelProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WRLightweightDecorator;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.ui.viewers.PluginElementsLabelProvider;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

/**
 * Its only state is the two delegate providers, built on demand, and the content-provider supplier
 * given at construction.
 */
public final class WRExplorerLabelProvider extends MFExplorerLabelProvider {

    /* Always false: per-component folder icons are disabled */
    private static final boolean SHOW_COMPONENT_ICON = "".equals("xxx");

    /**
     * Stays null until getUnitsLabelProvider first needs it; read it only through that getter.
     */
    private PluginElementsLabelProvider fUnitsLabelProvider;

    /**
     * Stays null until getStylesLabelProvider first needs it; read it only through that getter.
     */
    private StylesLabelProvider fStylesLabelProvider;

    /**
     * May be null. Every use checks for null and treats a missing supplier like a supplier that
     * returns null. It is queried on each call instead of once, so the current content provider is
     * always the one consulted.
     */
    private final Supplier<ITreeContentProvider> fTreeContentProviderSupplier;

    /**
     * The adornment provider goes straight to super; the supplier is stored as given, and null is
     * accepted.
     */
    public WRExplorerLabelProvider(
            final AdornmentElementsProvider adornmentElementsProvider,
            final Supplier<ITreeContentProvider> treeContentProviderSupplier) {
        super(adornmentElementsProvider);
        fTreeContentProviderSupplier = treeContentProviderSupplier;
    }

    /**
     * Creates the delegate on the first call and returns that same instance on every later call.
     */
    private PluginElementsLabelProvider getUnitsLabelProvider() {
        if (fUnitsLabelProvider == null) {
            fUnitsLabelProvider = new PluginElementsLabelProvider();
        }

        return fUnitsLabelProvider;
    }

    /**
     * Same lazy pattern as getUnitsLabelProvider, applied to the styles delegate.
     */
    private StylesLabelProvider getStylesLabelProvider() {
        if (fStylesLabelProvider == null) {
            fStylesLabelProvider = new StylesLabelProvider();
        }

        return fStylesLabelProvider;
    }

    /**
     * Only when WRLightweightDecorator.DECORATE_PROJECTS is on, and working sets are hidden, do
     * project labels lose their styling. They become an immutable styled string holding just the
     * plain text. This assumes super always returns a StyledString.
     */
    @Override
    public StyledString getStyledText(Object element) {
        // Super's label is computed for every element. For non-project elements, or when the
        // conditions below fail, it is returned unchanged.
        Object styledText = super.getStyledText(element);
        if (WRLightweightDecorator.DECORATE_PROJECTS
                && (element instanceof IProject
                        || element instanceof IStyleProject
                        || element instanceof IUnitProject)) {
            // A null supplier or a null result fails the instanceof test below, so the label from
            // super is kept.
            ITreeContentProvider contentProvider = fTreeContentProviderSupplier != null
                    ? fTreeContentProviderSupplier.get()
                    : null;
            if (contentProvider instanceof MFExplorerContentProvider
                    && !((MFExplorerContentProvider) contentProvider)
                            .isShowWorkingSets()) {
                // Only getString() is carried over, so any style ranges that super attached are
                // dropped.
                styledText = new ImmutableStyledString(
                        ((StyledString) styledText).getString());
            }
        }

        return (StyledString) styledText;
    }

    @Override
    public String getText(Object element) {
        // Order matters here. An element matching more than one of these types gets the text of
        // the earliest matching branch.
        if (element instanceof IPluginModelElement) {
            return getUnitsLabelProvider().getText(element);
        } else if (element instanceof WRExplorerContentProvider.CydeRexProjectsGroup) {
            // The group node carries its display label in a field, which is read directly.
            return ((WRExplorerContentProvider.CydeRexProjectsGroup) element).label;
        } else if (element instanceof CydeRexDefaultProjectsNode
                || element instanceof OtherWorkingSetGroupNode) {
            // These grouping nodes supply their label through toString().
            return element.toString();
        } else if (element instanceof IWorkingSet) {
            return ((IWorkingSet) element).getName();
        } else if (element instanceof IStyleModelElement) {
            return getStylesLabelProvider().getText(element);
        } else if (element instanceof IResource) {
            // Runs six nature checks in turn. Each applies only to a folder whose parent sits
            // directly under the project (identity comparison) and is named Components, or, for
            // the units natures, Components or Events. If no nature yields a type, the folder
            // falls through to the workbench label.
            if (element instanceof IFolder) {
                IFolder folder = (IFolder) element;
                IProject prj = folder.getProject();
                // Example: project P with this nature and folder P/Components/Button. The parent
                // is Components and its parent is P, so getTypeByName("Button", null, WEB_OLD)
                // supplies the label. A null result moves on to the next nature check.
                if (ProjectNatures.hasNature(prj,
                        "com.cyderex.ide.styles.wrstylenature")) { //$NON-NLS-1$
                    IContainer parent = folder.getParent();
                    if (parent != null && parent.getParent() == prj
                            && "Components".equals(parent.getName())) { //$NON-NLS-1$
                        IPluginPropertyHolder<?, ?, ?> type = UnitHelper
                                .getTypeByName(folder.getName(), null,
                                        ComponentsProjectType.WEB_OLD);
                        if (type != null) {
                            return type.getLabel();
                        }
                    }
                }

                // Same shape as the check above, but MOBILE types are used for this style nature.
                if (ProjectNatures.hasNature(prj,
                        "com.cyderex.ide.styles.mobilestylenature")) { //$NON-NLS-1$
                    IContainer parent = folder.getParent();
                    if (parent != null && parent.getParent() == prj
                            && "Components".equals(parent.getName())) { //$NON-NLS-1$
                        IPluginPropertyHolder<?, ?, ?> type = UnitHelper
                                .getTypeByName(folder.getName(), null,
                                        ComponentsProjectType.MOBILE);
                        if (type != null) {
                            return type.getLabel();
                        }
                    }
                }

                // Same shape again, with WEB types for this style nature.
                if (ProjectNatures.hasNature(prj,
                        "com.cyderex.ide.styles.webstylenature")) { //$NON-NLS-1$
                    IContainer parent = folder.getParent();
                    if (parent != null && parent.getParent() == prj
                            && "Components".equals(parent.getName())) { //$NON-NLS-1$
                        IPluginPropertyHolder<?, ?, ?> type = UnitHelper
                                .getTypeByName(folder.getName(), null,
                                        ComponentsProjectType.WEB);
                        if (type != null) {
                            return type.getLabel();
                        }
                    }
                }

                // The units natures also accept a parent named Events. This one resolves against
                // WEB_OLD.
                if (ProjectNatures.hasNature(prj,
                        "com.cyderex.ide.units.wrunitsnature")) { //$NON-NLS-1$
                    IContainer parent = folder.getParent();
                    if (parent != null && parent.getParent() == prj
                            && ("Components".equals(parent.getName()) //$NON-NLS-1$
                            || "Events".equals(parent.getName()))) { //$NON-NLS-1$
                        IPluginPropertyHolder<?, ?, ?> type = UnitHelper
                                .getTypeByName(folder.getName(), null,
                                        ComponentsProjectType.WEB_OLD);
                        if (type != null) {
                            return type.getLabel();
                        }
                    }
                }

                // Accepts Components or Events parents, resolving against WEB types.
                if (ProjectNatures.hasNature(prj,
                        "com.cyderex.ide.units.webcomponentsnature")) { //$NON-NLS-1$
                    IContainer parent = folder.getParent();
                    if (parent != null && parent.getParent() == prj
                            && ("Components".equals(parent.getName()) //$NON-NLS-1$
                            || "Events".equals(parent.getName()))) { //$NON-NLS-1$
                        IPluginPropertyHolder<?, ?, ?> type = UnitHelper
                                .getTypeByName(folder.getName(), null,
                                        ComponentsProjectType.WEB);
                        if (type != null) {
                            return type.getLabel();
                        }
                    }
                }

                // Accepts Components or Events parents, resolving against MOBILE types.
                if (ProjectNatures.hasNature(prj,
                        "com.cyderex.ide.units.mobilecomponentsnature")) { //$NON-NLS-1$
                    IContainer parent = folder.getParent();
                    if (parent != null && parent.getParent() == prj
                            && ("Components".equals(parent.getName()) //$NON-NLS-1$
                            || "Events".equals(parent.getName()))) { //$NON-NLS-1$
                        IPluginPropertyHolder<?, ?, ?> type = UnitHelper
                                .getTypeByName(folder.getName(), null,
                                        ComponentsProjectType.MOBILE);
                        if (type != null) {
                            return type.getLabel();
                        }
                    }
                }

            }

            // Reached by every resource that is not a folder, and by folders for which no type
            // label was found.
            return getWorkbenchLabelProvider().getText(element);
        } else if (element instanceof File) {
            File f = (File) element;
            // A directory counts only when its parent is named Components or Events and a META-INF
            // directory sits beside that parent. Example: /b/Components/Grid with /b/META-INF
            // present looks up the bundle project that owns Grid.
            if (f.isDirectory()) {
                File parent = f.getParentFile();
                if (parent != null
                        && new File(parent.getParentFile(), "META-INF") //$NON-NLS-1$
                                .isDirectory()
                        && ("Components".equals(parent.getName()) //$NON-NLS-1$
                                || "Events".equals(parent.getName()) //$NON-NLS-1$
                                || "Components".equals(parent.getName()))) { //$NON-NLS-1$
                    IUnitProject compPrj = UnitsPlugin
                            .findBundleProjectByDirectory(f);
                    if (compPrj != null) {
                        // The type set comes from the owning project's plug-in model, not from a
                        // fixed constant as in the folder branch.
                        ComponentsProjectType componentsProjectType = compPrj
                                .getPluginModel().getType();
                        IPluginPropertyHolder<?, ?, ?> type = UnitHelper
                                .getTypeByName(f.getName(), null,
                                        componentsProjectType);
                        if (type != null) {
                            return type.getLabel();
                        }
                    }
                }
            }

            // Files and unmatched directories show their bare file name.
            return f.getName();
        } else if (element instanceof HelpersGroupNode) {
            return ((HelpersGroupNode) element).toString();
        } else {
            // Elements of any other type use the base explorer label.
            return super.getText(element);
        }
    }

    /**
     * The two special-folder checks run before any type dispatch, so they override every branch
     * below. The content provider fetched here is reused later to find a shared sub-project's tree
     * parent.
     */
    protected Image computeImage(Object element) {
        ITreeContentProvider contentProvider = fTreeContentProviderSupplier != null
                ? fTreeContentProviderSupplier.get()
                : null;
        if (contentProvider != null && WRExplorerContentProvider
                .isSrcComponentsFolder(element, contentProvider)) {
            // Returns the shared folder image composed with the components JavaScript image.
            return CommonImage.FOLDER.get(null, null,
                    ComponentsImages.JAVASCRIPT, null);
        } else if (contentProvider != null && WRExplorerContentProvider
                .isNativePluginsFolder(element, contentProvider)) {
            return ComponentsImages.NATIVE_PLUGINS_FOLDER.get();
        }

        // Only the java.io.File branch below uses these shared images.
        ISharedImages sharedImages = PlatformUI.getWorkbench()
                .getSharedImages();
        if (element instanceof IStyleProject) {
            IStyleProject styleProject = (IStyleProject) element;
            // A style project that is not available gets the workbench closed-project image
            // instead of the style plug-in image.
            if (!styleProject.isAvailable(null)) {
                return PlatformUI.getWorkbench().getSharedImages()
                        .getImage(ISharedImages.IMG_OBJ_PROJECT_CLOSED);
            }

            return StylesImages.get(Key.STYLE_PLUGIN);
        } else if (element instanceof WRExplorerContentProvider.CydeRexProjectsGroup) {
            return MFImages.SHOW_WORKING_SETS.get();
        } else if (element instanceof IWorkingSet) {
            IWorkingSet set = (IWorkingSet) element;
            // The enterprise working-set image is used only when the set contains a project whose
            // name equals the set name and that project has the enterprise nature. Example: set
            // "Orders" holding project "Orders" with that nature. Any other set gets the generic
            // working-set image.
            IAdaptable[] elements = set.getElements();
            if (elements != null) {
                String setName = set.getName();
                for (IAdaptable e : elements) {
                    // Null entries, and entries that do not adapt to IProject, are skipped.
                    IProject prj = e != null ? e.getAdapter(
                            IProject.class) : null;
                    if (prj != null && prj.getName().equals(setName)
                            && ProjectNatures.hasNature(prj,
                                    "com.cyderex.ide.EnterpriseNature")) { //$NON-NLS-1$
                        return WebMLImages.ENTERPRISE_PROJECT_WORKING_SET
                                .get();
                    }
                }
            }
            return MFImages.SHOW_WORKING_SETS.get();
        } else if (element instanceof CydeRexDefaultProjectsNode
                || element instanceof OtherWorkingSetGroupNode) {
            return MFImages.SHOW_WORKING_SETS.get();
        } else if (element instanceof IStyleModelElement) {
            return getStylesLabelProvider().getImage(element);
        } else if (element instanceof IUnitProject) {
            return ComponentsImages.COMPONENTS_PLUGIN.get();
        } else if (element instanceof IPluginModelElement) {
            return getUnitsLabelProvider().getImage(element);
        } else if (element instanceof IProject) {
            IProject prj = (IProject) element;
            // A non-empty style nature wins over the components natures checked next.
            if (!Strings
                    .isNullOrEmpty(StylesPlugin.getStyleProjecNature(prj))) {
                return StylesImages.get(Key.STYLE_PROJECT);
            }
            if (ProjectNatures.hasNature(prj, "com.cyderex.ide.units.wrunitsnature") //$NON-NLS-1$
                    || ProjectNatures.hasNature(prj, "com.cyderex.ide.units.mobilecomponentsnature") //$NON-NLS-1$
                    || ProjectNatures.hasNature(prj, "com.cyderex.ide.units.webcomponentsnature")) { //$NON-NLS-1$
                return ComponentsImages.COMPONENTS_PROJECT.get();
            } else if (ProjectNatures.hasNature(prj,
                    "com.cyderex.ide.WebModelNature")) { //$NON-NLS-1$
                // For web model projects, this block looks up the enterprise project and marks its
                // default web model project with overlays. Any exception is logged, and
                // enterpriseProject keeps whatever value it had, which is null unless a lookup
                // succeeded.
                IEnterpriseProject enterpriseProject = null;
                try {
                    // There are three cases. With no sub-project, the result is null. An unshared
                    // sub-project gives its relative enterprise project. A shared one is resolved
                    // through its parent in the tree.
                    IEPSubProject epSubProject = EnterpriseCore.getDefault()
                            .getEPSubProject(prj);
                    if (epSubProject == null) {
                        enterpriseProject = null;
                    } else if (!epSubProject.isShared()) {
                        enterpriseProject = epSubProject
                                .getRelativeEnterpriseProject();
                    } else {
                        try {
                            // For a working-set parent, the workspace project with the same name
                            // is used; a project parent is used directly. Without a content
                            // provider, enterpriseProject stays null.
                            if (contentProvider != null) {
                                Object parent = contentProvider.getParent(prj);
                                IProject ep = null;
                                if (parent instanceof IWorkingSet) {
                                    String workingSetName = ((IWorkingSet) parent)
                                            .getName();
                                    ep = Workspaces.getRoot()
                                            .getProject(workingSetName);
                                } else if (parent instanceof IProject) {
                                    ep = (IProject) parent;
                                }
                                enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault()
                                        .getEPSubProject(ep);
                                // A failed lookup throws NullPointerException here. The inner
                                // catch wraps it with the project name, and the outer catch logs
                                // it, so the method still returns an image.
                                Preconditions.checkNotNull(enterpriseProject);
                            }
                        } catch (Throwable exception) {
                            throw new RuntimeException(
                                    "Cannot retrieve main enteprise project for " //$NON-NLS-1$
                                            + prj,
                                    exception);
                        }
                    }
                } catch (Throwable exception) {
                    // Errors are logged and not rethrown, so one bad project cannot stop the tree
                    // from painting.
                    Logs.logError(exception,
                            WRUIPlugin.getDefault().getBundle());
                }

                IProject defaultWebModelProject = enterpriseProject != null
                        ? enterpriseProject.getDefaultWebModelProject()
                        : null;
                // equals(null) is false, so a missing enterprise project falls through to the
                // workbench image.
                if (prj.equals(defaultWebModelProject)) {
                    // Returns the sub-project image with the web model nature overlay and the
                    // default-project overlay.
                    return WebMLImages.SUB_PROJECT.get(null,
                            WebMLImages.WEBMODEL_PROJECT_NATURE_OVR,
                            WebMLImages.DEFAULT_PROJECT_OVR, null);
                }
            }
            return getWorkbenchLabelProvider().getImage(element);
        } else if (element instanceof HelpersGroupNode) {
            // All three group node types share the element layout node image.
            return StylesImages.get(Key.ELEMENT_LAYOUT_NODE);
        } else if (element instanceof ElementLayoutGroupNode) {
            return StylesImages.get(Key.ELEMENT_LAYOUT_NODE);
        } else if (element instanceof StylePageGroupNode) {
            return StylesImages.get(Key.ELEMENT_LAYOUT_NODE);
        } else if (element instanceof File) {
            File file = (File) element;
            if (file.isDirectory()) {
                // Gated by SHOW_COMPONENT_ICON. When it is off, every directory gets the shared
                // folder image. When it is on, a component or event directory tries its plug-in
                // type icon first, then a validation rule directory tries the rule's image.
                if (WRExplorerLabelProvider.SHOW_COMPONENT_ICON) {
                    Image img = isComponentDir(file) || isEventDir(file)
                            ? getPluginTypeImage(file)
                            : null;
                    if (img != null) {
                        return img;
                    }
                    img = isValidationRuleDir(file)
                            ? getValidationRuleImage(file)
                            : null;
                    if (img != null) {
                        return img;
                    }
                }
                return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
            } else {
                // Exact names are checked before the suffix checks. For example, Input.template
                // gets the input-params image instead of going through the generic .template
                // lookup.
                if (file.getName().equals("Input.template")) { //$NON-NLS-1$
                    return ComponentsImages.INPUT_PARAMS.get();
                } else if (file.getName().equals("Output.template")) { //$NON-NLS-1$
                    return ComponentsImages.OUTPUT_PARAMS.get();
                } else if (file.getName().equals("Logic.template")) { //$NON-NLS-1$
                    return ComponentsImages.LOGIC.get();
                } else if (file.getName().equals("Component.xml")) { //$NON-NLS-1$
                    return ComponentsImages.COMPONENT.get();
                } else if (file.getName().equals("Event.xml")) { //$NON-NLS-1$
                    return ComponentsImages.EVENT.get();
                } else if (file.getName().equals("ValidationRule.xml")) { //$NON-NLS-1$
                    return ValidationImage.VALIDATION_RULE.get();
                } else if (file.getName().endsWith(".template")) { //$NON-NLS-1$
                    // Any other .template file uses the image for its layout type when one can be
                    // resolved from the file, and the generic template image otherwise.
                    IElementLayout.Type type = IElementLayout.Type.getType(file);
                    if (type != null) {
                        return StylesImages.getByLayoutType(type);
                    }
                    return MFImages.TEMPLATE.get();
                } else if (file.getName().endsWith(".error.page")) { //$NON-NLS-1$
                    return StylesImages.get(Key.ERROR_PAGE);
                } else if (file.getName().endsWith(".expire.page")) { //$NON-NLS-1$
                    return StylesImages.get(Key.EXPIRE_PAGE);
                } else if (file.getName().endsWith(".login.page")) { //$NON-NLS-1$
                    return StylesImages.get(Key.LOGIN_PAGE);
                } else if (file.getName().equals("Layout.xml")) { //$NON-NLS-1$
                    return StylesImages.get(Key.STYLE);
                }
                // Files matching none of the names or suffixes get the shared file image.
                return sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
            }
        } else if (element instanceof IFile) {
            IFile file = (IFile) element;
            // A resolvable layout type takes priority over the page suffixes; anything else gets
            // the workbench image.
            IElementLayout.Type type = IElementLayout.Type.getType(file);
            if (type != null) {
                return StylesImages.getByLayoutType(type);
            } else if (file.getName().endsWith(".error.page")) { //$NON-NLS-1$
                return StylesImages.get(Key.ERROR_PAGE);
            } else if (file.getName().endsWith(".expire.page")) { //$NON-NLS-1$
                return StylesImages.get(Key.EXPIRE_PAGE);
            } else if (file.getName().endsWith(".login.page")) { //$NON-NLS-1$
                return StylesImages.get(Key.LOGIN_PAGE);
            }
            return getWorkbenchLabelProvider().getImage(element);
        } else if (element instanceof IFolder) {
            IFolder folder = (IFolder) element;
            if (WRExplorerLabelProvider.SHOW_COMPONENT_ICON) {
                // Maps the workspace folder to its file-system directory so that the File-based
                // helpers below can inspect it.
                File dir = folder.getLocation().toFile();
                Image img = isComponentDir(dir) || isEventDir(dir)
                        ? getPluginTypeImage(dir)
                        : null;
                if (img != null) {
                    return img;
                }
                img = isValidationRuleDir(dir)
                        ? getValidationRuleImage(dir)
                        : null;
                if (img != null) {
                    return img;
                }
            }
            return getWorkbenchLabelProvider().getImage(element);
        } else if (element instanceof IResource) {
            // Remaining resources that did not match an earlier branch use the workbench image.
            return getWorkbenchLabelProvider().getImage(element);
        } else {
            // Unrecognised element types get no image.
            return null;
        }
    }

    /**
     * Returns true only for an existing directory that holds a ValidationRule.xml file, whose
     * parent is named ValidationRules, and whose parent has a parent of its own. Example:
     * /p/ValidationRules/Required containing ValidationRule.xml returns true. A null or
     * non-directory argument returns false.
     */
    private static boolean isValidationRuleDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            if (!new File(dir, "ValidationRule.xml").isFile()) { //$NON-NLS-1$
                return false;
            }

            File parent = dir.getParentFile();
            if (parent == null) {
                return false;
            }
            if (!"ValidationRules".equals(parent.getName())) { //$NON-NLS-1$
                return false;
            }

            if (parent.getParentFile() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The directory's grandparent, as a canonical path, selects the components project. The image
     * comes from the first rule whose name equals the directory name. An IOException is logged and
     * gives null, and so does an unknown project or a name with no match.
     */
    private static Image getValidationRuleImage(File validationRuleDir) {
        String path = null;
        try {
            // Callers pass only directories accepted by isValidationRuleDir, which guarantees that
            // both parent levels exist.
            path = validationRuleDir.getParentFile().getParentFile()
                    .getCanonicalPath();
        } catch (IOException e) {
            Logs.logError(e, UnitsPlugin.getDefault().getBundle());
            return null;
        }
        IComponentsProject prj = ComponentsCore.getDefault()
                .getComponentsProjectByAbsolutePath(path);
        if (prj != null) {
            String name = validationRuleDir.getName();
            for (IValidationRule validationRule : prj.getValidationRules()) {
                if (name.equals(validationRule.getName())) {
                    return ComponentsViewers.LABEL_PROVIDER
                            .getImage(validationRule);
                }
            }
        }
        return null;
    }

    /**
     * Same structure as isValidationRuleDir, but requires a Component.xml file and a parent named
     * Components.
     */
    private static boolean isComponentDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            if (!new File(dir, "Component.xml").isFile()) { //$NON-NLS-1$
                return false;
            }

            File parent = dir.getParentFile();
            if (parent == null) {
                return false;
            }
            if (!"Components".equals(parent.getName())) { //$NON-NLS-1$
                return false;
            }

            if (parent.getParentFile() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same structure as isValidationRuleDir, but requires an Event.xml file and a parent named
     * Events.
     */
    private static boolean isEventDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            if (!new File(dir, "Event.xml").isFile()) { //$NON-NLS-1$
                return false;
            }

            File parent = dir.getParentFile();
            if (parent == null) {
                return false;
            }
            if (!"Events".equals(parent.getName())) { //$NON-NLS-1$
                return false;
            }

            if (parent.getParentFile() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The grandparent path (the bundle directory) is resolved against each ComponentsProjectType's
     * unit model in declaration order. The first model that owns a project at that path decides
     * the outcome: its top plug-in type named after the directory supplies the icon, or null if
     * there is none, and later types are not tried.
     */
    private static Image getPluginTypeImage(File pluginDir) {
        String path = null;
        try {
            path = pluginDir.getParentFile().getParentFile().getCanonicalPath();
        } catch (IOException e) {
            // Logged against the units plug-in bundle; null lets the caller fall back to the plain
            // folder image.
            Logs.logError(e, UnitsPlugin.getDefault().getBundle());
            return null;
        }

        for (ComponentsProjectType type : ComponentsProjectType.values()) {
            IUnitProject project = UnitsPlugin.getUnitModel(type)
                    .getUnitProjectByAbsolutePath(path);
            if (project != null) {
                ITopPluginType<?, ?, ?> pluginType = UnitsPlugin
                        .getUnitModel(type)
                        .getTopPluginType(pluginDir.getName(), null);
                return pluginType != null ? pluginType.getIcon() : null;
            }
        }

        return null;
    }

}
