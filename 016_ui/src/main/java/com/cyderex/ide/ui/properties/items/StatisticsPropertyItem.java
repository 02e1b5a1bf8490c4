/*
 * Provides a browse hyperlink that opens a statistics dialog for the selected site view, service
 * view or web project. On activation, the element groups to count are collected under a busy
 * indicator into a map keyed by model interface. The dialog then receives that map, the model's
 * referenced projects and the components project type supported by the model's project. The item
 * has no property control and its refresh does nothing, so all work happens when the link is
 * activated.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dialogs.StatisticsDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class StatisticsPropertyItem extends
        AbstractMFPropertyItem {

    public StatisticsPropertyItem(String labelText, int externalEditorsCount) {
        super(labelText, externalEditorsCount);
    }

    /**
     * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#refresh(java.util.List, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, java.lang.Object)
     */
    @Override
    @Deprecated
    public void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
    }

    /**
     * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createImageHyperlink(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.properties.MFPropertySection, int)
     */
    @Override
    protected final ImageHyperlink createImageHyperlink(Composite parent,
            final MFPropertySection propSection, int index) {
        // Only slot 0 gets the browse link; other indices return null.
        if (index != 0) {
            return null;
        }
        final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
        editLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                showStatistics(propSection, editLink);
            }
        });
        return editLink;
    }

    /**
     * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createPropertyControl(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.properties.MFPropertySection)
     */
    @Override
    protected Control createPropertyControl(Composite parent,
            MFPropertySection propSection) {
        // Supplies no property control; this item contributes only its hyperlink.
        return null;
    }

    private void showStatistics(MFPropertySection propSection, ImageHyperlink editLink) {
        final IMFElement model = propSection.getSingleModel();
        if (model == null) {
            return;
        }
        // Filled inside the runnable. BusyIndicator.showWhile runs the runnable on the calling
        // thread before returning, so the map is complete before the dialog is built.
        final Map<Class<? extends IMFElement>, Collection<? extends IMFElement>> elementsByClass = Maps.newHashMap();
        // Collect the elements to count, grouped by type
        BusyIndicator.showWhile(null, new Runnable() {
            @Override
            public void run() {
                // Computed once and stored in each of the three branches.
                Set<IMFElement> contextParameters = model.getElementsByQualifiedName("ContextParameter");
                // A site view counts areas, filtered pages, view components, operations and
                // context parameters. A service view counts service ports, operations and context
                // parameters. Any other model type leaves the map empty, and the dialog still
                // opens.
                if (model instanceof ISiteView) {
                    ISiteView sv = (ISiteView) model;
                    List<IArea> areas = sv.selectElements(".//Area");
                    elementsByClass.put(IArea.class, areas);
                    // Nested and master-container pages are filtered out, so only the pages kept
                    // by getTopLevelPages are counted.
                    List<IPage> pages = getTopLevelPages(sv.selectElements(".//Page"));
                    elementsByClass.put(IPage.class, pages);
                    elementsByClass.put(IViewComponent.class, WebModelHelper.getAllViewComponents(model));
                    elementsByClass.put(IOperation.class, WebModelHelper.getAllOperations(model));
                    elementsByClass.put(IContextParameter.class, contextParameters);
                } else if (model instanceof IServiceView) {
                    IServiceView sv = (IServiceView) model;
                    elementsByClass.put(IServicePort.class, sv.getServicePortList());
                    elementsByClass.put(IOperation.class, WebModelHelper.getAllOperations(model));
                    elementsByClass.put(IContextParameter.class, contextParameters);
                } else if (model instanceof IWebProject) {
                    IWebProject webProject = (IWebProject) model;
                    elementsByClass.put(IArea.class, webProject.getElementsByQualifiedName("Area"));
                    // Copied into a List because getTopLevelPages takes a List, while
                    // getElementsByQualifiedName returns a Set.
                    List<IMFElement> pages = new ArrayList<IMFElement>(webProject.getElementsByQualifiedName("Page"));
                    elementsByClass.put(IPage.class, getTopLevelPages(pages));
                    elementsByClass.put(IViewComponent.class, WebModelHelper.getAllViewComponents(model));
                    elementsByClass.put(IOperation.class, WebModelHelper.getAllOperations(model));
                    elementsByClass.put(IContextParameter.class, contextParameters);
                }
            }
        });
        // The project comes from the file behind the model's root element, and it decides the
        // supported components project type.
        IProject project = MFPlugin.getDefault().getFile(model.getRootElement()).getProject();
        ComponentsProjectType supportedComponentsProjectType = ComponentsProjectType.getSupportedType(project);
        // Open dialog
        StatisticsDialog dialog = new StatisticsDialog(editLink.getShell(), elementsByClass, MFPlugin.getDefault()
                .getReferencedProjects(model.getRootElement()), supportedComponentsProjectType);
        dialog.open();
    }

    /**
     * Casts each element to IPage, so the input must hold only pages. A page is kept when it is
     * top-level or a content page and its parent is not an IMasterContainer. For example, a
     * content page directly inside a master container is skipped.
     */
    private static List<IPage> getTopLevelPages(List<IMFElement> pages) {
        List<IPage> topLevelPages = new ArrayList<IPage>(pages.size());
        for (IMFElement elem : pages) {
            IPage page = (IPage) elem;
            if ((!page.isTopLevel() && !page.isContentPage())
                    || page.getParentElement() instanceof IMasterContainer) {
                // Skip pages that are neither top-level nor content pages, or that belong to a master container
                continue;
            }
            topLevelPages.add(page);
        }
        return topLevelPages;
    }

}
