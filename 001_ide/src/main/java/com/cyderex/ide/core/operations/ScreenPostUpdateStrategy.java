/*
 * Runs the follow-up fixes on a screen after it changes, recording its model edits in the given
 * undo/redo operations. doPostUpdate first drops useless boundary events and reorders events for
 * the mobile project type. It then fixes layout parts by panel and clears the protected attribute
 * of a login screen. Finally it removes layout parts and interactors whose reference resolves
 * inside a toolbar the screen cannot use. The panel fix and the toolbar cleanup each run in their
 * own try block, so a failure in either is logged and the rest of the update still runs.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ILayoutInteractor;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.util.Set;

import org.dom4j.Element;

public final class ScreenPostUpdateStrategy extends AbstractGenericPagePostUpdateStrategy<IScreen> {

    @Override
    void doPostUpdate(IScreen rootElem, IMFRootElement webMLModel, RedoUndoOperations operations) {
        PostUpdateStrategyOperationHelper.removeUselessBoundaryEvents(rootElem, webMLModel, operations);
        PostUpdateStrategyOperationHelper.fixEventOrder(rootElem, ComponentsProjectType.MOBILE, webMLModel, operations);
        try {
            LayoutPartsFixer.fixByPanel(rootElem, webMLModel, operations);
        } catch (Throwable e) {
            Logs.logError(e, WRCorePlugin.getDefault().getBundle());
        }
        // A screen that is both login and protected gets its protected attribute set to null, so
        // after this step a login screen is not left protected.
        if (rootElem.isLogin() && rootElem.isProtected()) {
            Operations.changeAttributeValue(rootElem, "protected", null, operations, webMLModel);
        }
        // removes layout parts referring to toolbars that are not available to the screen
        try {
            // The available set starts with the screen's own toolbars and is then extended with
            // the effective toolbars that the mobile model computes from the screen's DOM element.
            Set<IToolbar> availableToolbarNodes = Sets.newHashSet();
            for (IToolbar toolbar : rootElem.getToolbarList()) {
                availableToolbarNodes.add(toolbar);
            }
            WRContext wrContext = new WRContext(webMLModel);
            MobileExplorer mobileExplorer = wrContext.getMobileExplorer().get();
            for (Element ref : mobileExplorer.mobileModel().getEffectiveToolbars(((MFElement) rootElem).getDOMElement())) {
                // checkNotNull throws if an effective toolbar id does not resolve in the model;
                // the throw is caught below and logged, and the whole toolbar cleanup is skipped.
                Object ref2 = Preconditions.checkNotNull(webMLModel.getElementById(ref.attributeValue("id")));
                IToolbar toolbar = (IToolbar) ref2;
                availableToolbarNodes.add(toolbar);
            }
            // Every descendant is scanned, but only layout component parts and layout interactors
            // carry a reference to check; all others are skipped.
            for (IMFElement descendant : rootElem.selectElements(".//*")) {
                String refValue = null;
                if (descendant instanceof ILayoutComponentPart) {
                    refValue = ((ILayoutComponentPart) descendant).getReferenceValue();
                } else if (descendant instanceof ILayoutInteractor) {
                    refValue = ((ILayoutInteractor) descendant).getReferenceValue();
                } else {
                    continue;
                }
                IMFElement refElem = descendant.getElementById(refValue);
                // Walks from the referenced element up through its ancestors and removes the
                // descendant at the first toolbar outside the available set. Example: a part
                // referring to a button inside toolbar T, where T is neither the screen's own
                // toolbar nor an effective one, is removed. If the reference resolves to nothing,
                // the loop does not run and the part stays.
                for (IMFElement elem = refElem;
                     elem != null;
                     elem = elem.getParentElement()) {
                    if (elem instanceof IToolbar && !availableToolbarNodes.contains(elem)) {
                        Operations.removeNode(descendant, operations, webMLModel);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            Logs.logError(e, WRCorePlugin.getDefault().getBundle());
        }
    }

}
