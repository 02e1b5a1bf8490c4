/*
 * Adapts an IWebMLElement found by a search to the generic search result element. It supplies the
 * label, icon and graph editor paths, and redirects selection of condition elements to their
 * parent. It also records once, at construction, whether the element belongs to another project,
 * which SearchPrecomputedQueryEngine uses to filter results.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.search.AbstractMFSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IConditionalLayout;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

final class SearchResultElement extends AbstractMFSearchResultElement {
    /**
     * Computed once in the constructor; later model changes do not update it.
     */
    private final boolean belongsToOtherProject;

    public SearchResultElement(IFile file, IWebMLElement elem, SearchResultElementsContainer searchResultElementsContainer) {
        super(elem, file, searchResultElementsContainer);
        this.belongsToOtherProject = EnterpriseCore.belongsToOtherProject(elem);
    }

    @Override
    protected IMFElement getSelectableElement(IMFElement element) {
        // Conditional visibility elements and conditional layouts are not selected themselves;
        // their parent element is returned instead.
        if (VisibilityConditionTypes.Type.isConditionalVisibility(element) || (element instanceof IConditionalLayout))
            return element.getParentElement();
        return element;
    }

    @Override
    public final boolean belongsToOtherProject() {
        return belongsToOtherProject;
    }

    @Override
    public String computeLabel(IMFElement element, IFile file) {
        return WebMLElementLabelProvider.INSTANCE.getText(element);
    }

    @Override
    public String computeGraphEditorPath(IMFElement element) {
        return AbstractWebMLSelectionHandler.computeGraphEditorPath(element);
    }

    @Override
    public String computeGraphEditorInputPath(IMFElement element) {
        return AbstractWebMLSelectionHandler.computeGraphEditorInputPath(element);
    }

    @Override
    public Image computeImage(IMFElement element, IFile file) {
        // Layout components get a unit image only when they reference a view component whose top
        // plugin type resolves for the project's component type. In every other case, including a
        // missing reference or type, the generic label provider image is used.
        if (element instanceof ILayoutComponent) {
            final IViewComponent el = ((ILayoutComponent) element).getReferenceElement();
            if (el != null) {
                final IProject project = file.getProject();
                final ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
                final IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(el, componentsProjectType);
                if (unitType != null) {
                    // Passes "16" and a four-slot overlay array in which only the second slot is
                    // set, to STYLE_OVR.
                    return WebMLElementLabelProvider.getUnitImage((IPluginComponent) el, "16", new IMFImageProvider[] { null, ComponentsImages.STYLE_OVR, null, null }, false,
                            componentsProjectType, project);
                }
            }
        }
        return WebMLElementLabelProvider.INSTANCE.getImage(element);
    }
}
