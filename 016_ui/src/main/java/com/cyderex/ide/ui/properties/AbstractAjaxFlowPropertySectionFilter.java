/*
 * Decides whether an AJAX flow section applies to a selected navigation flow. It resolves the
 * flow's logical source and target to the nearest page-like container and tests whether each one
 * counts as a page. The two constructor flags select one of three acceptance rules over those
 * tests. compute climbs the parent chain and isSimilarToPage classifies an element.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRUIPlugin;

/**
 * Subclasses fix the flag pair, and with it which acceptance rule applies.
 */
abstract class AbstractAjaxFlowPropertySectionFilter extends
        WebMLBulkPropertySectionFilter {

    private final boolean requiredWaintingDialog;

    private final boolean requiredOpenWindow;

    /**
     * Both flags false would match no rule in evaluateModel, so that pair is rejected here.
     */
    protected AbstractAjaxFlowPropertySectionFilter(
            boolean requiredWaintingDialog, boolean requiredOpenWindow) {
        this.requiredWaintingDialog = requiredWaintingDialog;
        this.requiredOpenWindow = requiredOpenWindow;

        if (!requiredWaintingDialog && !requiredOpenWindow) {
            throw new RuntimeException("Useless filter");
        }
    }

    @Override
    public boolean evaluateModel(final IMFElement model,
            ISectionDescriptor descriptor) {
        // A non-flow selection is logged as an error and the section is hidden.
        if (!(model instanceof INavigationFlow)) {
            Logs.logError("Unexpected model " + model,
                    WRUIPlugin.getDefault().getBundle());
            return false;
        }

        INavigationFlow flow = (INavigationFlow) model;

        // If no page-like ancestor is found, the raw logical source is kept.
        IMFElement src = flow.getSourceElementLogically();
        IMFElement srcTemp = compute(src);
        if (srcTemp != null) {
            src = srcTemp;
        }
        // A module never counts as a page-like source, even one isSimilarToPage would accept.
        boolean srcTest = isSimilarToPage(src) && !(src instanceof IModule);

        IMFElement tgx = flow.getTargetElementLogically();
        IMFElement tgxTemp = compute(tgx);
        if (tgxTemp != null) {
            tgx = tgxTemp;
        }

        // A master-container target is replaced by a page-like source, so the src == tgx identity
        // checks below treat the two as the same page.
        if (srcTest && tgx instanceof IMasterContainer) {
            tgx = src;
        }
        boolean tgxTest = isSimilarToPage(tgx);

        // Window only: the section applies when the source is not page-like and the target is.
        if (!requiredWaintingDialog && requiredOpenWindow) {
            if (!srcTest && tgxTest) {
                return true;
            } else {
                return false;
            }
        }

        // Both flags: both ends must be page-like and resolve to different elements.
        if (requiredWaintingDialog && requiredOpenWindow) {
            if (srcTest && tgxTest && src != tgx) {
                return true;
            } else {
                return false;
            }
        }

        // Waiting dialog only: the source must be page-like, and the target must be either not
        // page-like or the same element as the source.
        if (requiredWaintingDialog && !requiredOpenWindow) {
            if (!srcTest) {
                return false;
            }
            if (!tgxTest) {
                return true;
            }

            if (src == tgx) {
                return true;
            } else {
                return false;
            }
        }

        // Reached only if no rule above matched, which the constructor check rules out.
        throw new RuntimeException("Unexpected state");
    }

    /**
     * Returns the nearest element, starting from this one, that is a master container or a
     * page-like page, content module or module. It returns null on reaching null or the web model
     * root. For example, a page that is neither content nor top-level makes it move on to its
     * parent.
     */
    private static IMFElement compute(IMFElement element) {
        if (element instanceof IWebModel || element == null) {
            return null;
        } else if (element instanceof IMasterContainer) {
            return element;
        } else if (element instanceof IGenericPage
                || element instanceof IContentModuleDefinition
                || element instanceof IModule) {
            if (isSimilarToPage(element)) {
                return element;
            } else {
                return compute(element.getParentElement());
            }

        } else {
            return compute(element.getParentElement());
        }
    }

    /**
     * Master containers, content pages, top-level pages and content module definitions count as
     * pages. A module counts only when its definition is hybrid and has no content page.
     */
    private static final boolean isSimilarToPage(IMFElement element) {

        if (element instanceof IMasterContainer) {
            return true;
        }

        if (element instanceof IPage) {
            IPage page = (IPage) element;
            if (page.isContentPage()) {
                return true;
            }
            if (page.isTopLevel()) {
                return true;
            }

            return false;
        }

        if (element instanceof IContentModuleDefinition) {
            return true;
        }

        if (element instanceof IModule) {
            IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) ((IModule) element)
                    .getDefinition();
            if (moduleDefinition instanceof IHybridModuleDefinition
                    && ((IHybridModuleDefinition) moduleDefinition)
                            .getContentPage() == null) {
                return true;
            }
        }

        return false;
    }

}
