/*
 * Base for parts that keep a non-null reference to the owning ResourcesPage, with a shared width
 * for resource-name fields.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

abstract class AbstractResourcesPagePart extends AbstractResourcePart {

    protected static final int RESOURCE_NAME_WIDTH = 150;

    final ResourcesPage fResourcesPage;

    AbstractResourcesPagePart(ResourcesPage resourcesPage) {
        fResourcesPage = Preconditions.checkNotNull(resourcesPage);
    }

    
    @Override
    abstract Composite createControlPanel(Composite parent, FormToolkit toolkit);


    /**
     * Selection listener that forwards default selection, such as Enter or a double-click, to
     * widgetSelected, so subclasses handle both in one method.
     */
    static abstract class InternalSelectionAdapter implements SelectionListener {

        @Override
        public final void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
        }
    }
}
