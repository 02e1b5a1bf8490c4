/*
 * Decides which diagram elements to redraw when the web project model changes. refresh first
 * handles a change of the project's localDeploy attribute through the static
 * refreshGenerateWebApplicationActions. It then queues the old and new home views, every element
 * of seven model types reported with kind 256, and the root of each view delta of kinds 1 or 16.
 * Work is only queued through the handler; the handler performs the redraw. The property panel
 * reselect is deferred to the display thread and guarded by one static flag, so only one reselect
 * is pending at a time.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.CurrentLocalDeployPropertyItem;

import java.util.Collection;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class WebProjectEditorRefreshStrategy extends AbstractEditorRefreshStrategy {
    /**
     * Shared by every instance and every caller of the static methods: true while no
     * property-panel reselect is queued. It is set false when a reselect is queued and set back
     * true in that task's finally block, so a burst of localDeploy changes queues one reselect at
     * a time.
     */
    private static boolean         RESELECTOR_AVAILABLE = true;

    /**
     * Never asks for a title refresh, whatever the element or event.
     */
    @Override
    public boolean refreshTitle(IMFElement e, MFElementChangedEvent event) {
        return false;
    }

    @Override
    public void refresh(MFElementChangedEvent event, MFRefreshHandler<Object,GraphicalEditPart> handler) {
        // Runs before the view handling, with the same handler, so a localDeploy change is queued
        // in the same refresh call as the view changes.
        refreshGenerateWebApplicationActions(event, handler);
        for (IMFElementDelta delta : event.getDeltas(IWebModel.class, 256)) {
            // Both the previous home site view, found from the delta's old attribute value, and
            // the current one, read from the element now, are queued, so the view that stopped
            // being home and the one that became home are both redrawn.
            if (delta.isAttributeChanged("homeSiteView")) {
                handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getOldAttributeValue("homeSiteView")));
                handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getElement().valueOf("@homeSiteView")));
            }
            // Same treatment for the home web view attribute.
            if (delta.isAttributeChanged("homeWebView")) {
                handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getOldAttributeValue("homeWebView")));
                handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getElement().valueOf("@homeWebView")));
            }
        }
        // Queues every element of these seven types reported with kind 256; IDomainModel is among
        // them here but has no root loop below.
        handler.prepareToRefreshAll(ISubProject.class, 256, event);
        handler.prepareToRefreshAll(IDomainModel.class, 256, event);
        handler.prepareToRefreshAll(ISiteView.class, 256, event);
        handler.prepareToRefreshAll(IWebView.class, 256, event);
        handler.prepareToRefreshAll(IAppView.class, 256, event);
        handler.prepareToRefreshAll(IServiceView.class, 256, event);
        handler.prepareToRefreshAll(IModuleView.class, 256, event);
        // For deltas of kind 1 on six view and project types, the delta's root element is queued
        // instead of the changed element itself.
        for (IMFElementDelta delta : event.getDeltas(ISubProject.class, 1)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(ISiteView.class, 1)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IWebView.class, 1)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IAppView.class, 1)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IServiceView.class, 1)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IModuleView.class, 1)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        // The same root queuing is repeated for deltas of kind 16.
        for (IMFElementDelta delta : event.getDeltas(ISubProject.class, 16)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(ISiteView.class, 16)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IWebView.class, 16)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IAppView.class, 16)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IServiceView.class, 16)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IModuleView.class, 16)) {
            handler.prepareToRefresh(delta.getRootElement());
        }
    }

    /**
     * Handles only the first web project delta of kind 256 whose localDeploy attribute changed;
     * the break skips any later ones in the same event.
     */
    public static final void refreshGenerateWebApplicationActions(MFElementChangedEvent event,
            MFRefreshHandler<Object,? extends EditPart> handler) {
        for (IMFElementDelta delta : event.getDeltas(IWebProject.class, 256)) {
            if (!delta.isAttributeChanged("localDeploy")) {
                continue;
            }
            // Any failure while collecting or queuing is swallowed, and the action update below
            // still runs.
            try {
                IMFRootElement rootElement = delta.getRootElement();
                // A hash set, so an element returned by more than one query is queued once.
                Collection<IMFElement> elementsToRefresh = Sets.newHashSet();
                elementsToRefresh.add(rootElement);
                // Collects the root plus every element with one of six qualified names, so these
                // elements are redrawn after the deploy setting changes.
                elementsToRefresh.addAll(rootElement.getElementsByQualifiedName("db:Database"));
                elementsToRefresh.addAll(rootElement.getElementsByQualifiedName("SMTPServer"));
                elementsToRefresh.addAll(rootElement.getElementsByQualifiedName("CookieStorageProvider"));
                elementsToRefresh.addAll(rootElement.getElementsByQualifiedName("WebServiceProvider"));
                elementsToRefresh.addAll(rootElement.getElementsByQualifiedName("XsdProvider"));
                elementsToRefresh.addAll(rootElement.getElementsByQualifiedName("ServiceDataProvider"));
                handler.prepareToRefresh(elementsToRefresh);
                refreshCurrentElementOnPropertyPanel();
            } catch (Throwable ignore) {
            }
            // Runs even when the block above failed, and is given the root element of the delta's
            // root element.
            CurrentLocalDeployPropertyItem.updateGenerateWebApplicationActions(delta.getRootElement()
                    .getRootElement());
            break;
        }
    }

    // Re-applies the current selection so the property sheet shows the updated values
    private static void refreshCurrentElementOnPropertyPanel() {
        try {
            // Returns without queuing anything while a reselect is already pending.
            if (RESELECTOR_AVAILABLE) {
                RESELECTOR_AVAILABLE = false;
                // asyncExec queues the task on the display's UI thread and returns at once, so the
                // reselect runs after the current refresh call has finished.
                Displays.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TabbedPropertySheetPage propertySheetPage = SelectionHelper.retrieveTabbedPropertySheetPage(true);
                            // Without a tabbed property sheet page there is nothing to reselect;
                            // the finally block still frees the flag.
                            if (propertySheetPage == null) {
                                return;
                            }
                            IWorkbenchPart curentSelectionPart = propertySheetPage.getCurentSelectionPart();
                            ISelection currentSelection = propertySheetPage.getCurrentSelection();
                            // Skips when there is no source part, or the selection is missing or
                            // empty, since reapplying it would show nothing.
                            if (curentSelectionPart == null || currentSelection == null || currentSelection.isEmpty()) {
                                return;
                            }
                            // Passing EMPTY first means the page sees a real change when the saved
                            // selection is given back, so it shows the same element again with its
                            // current values.
                            propertySheetPage.selectionChanged(curentSelectionPart, StructuredSelection.EMPTY);
                            propertySheetPage.selectionChanged(curentSelectionPart, currentSelection);
                        } catch (Throwable e) {
                            Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault()
                                    .getBundle());
                        } finally {
                            // Reset in finally so an exception or early return cannot leave the
                            // flag false, which would block every later reselect.
                            RESELECTOR_AVAILABLE = true;
                        }
                    }
                });
            }
        } catch (Throwable ignore) {
        }
    }

}
