/*
 * After a layout component changes, this reconciles its parts with the view component it
 * references and returns the resulting redo/undo operations. It resolves the components project
 * type from the file that holds the root element. It then looks up the view component's top plugin
 * type for that project and passes a one-element list to LayoutPartsFixer.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.units.core.IComponentType;

import java.util.List;

public final class LayoutComponentPostUpdateStrategy
extends AbstractLayoutElementPostUpdateStrategy<ILayoutComponent>
{
    @Override
    protected RedoUndoOperations
        postUpdate( final ILayoutComponent element, final IMFRootElement rootElement ) {
        final RedoUndoOperations redoOperations = new RedoUndoOperations();
        try {
            IViewComponent viewComponent = element.getReferenceElement();
            List<ILayoutComponent> compToFix = ImmutableList.<ILayoutComponent>of(element);
            // checkNotNull throws when the project has no supported type; like any other failure
            // in this block, it lands in the catch below.
            final ComponentsProjectType projectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType( MFPlugin.getDefault().getFile( rootElement ).getProject() ));
            final IComponentType componentType = (IComponentType) UnitHelper.getTopPluginType( viewComponent, projectType );
            
            LayoutPartsFixer.fixByViewComponent(viewComponent, compToFix, componentType, rootElement, redoOperations);
            
        } catch ( final Throwable th ) {
            Logs.logError( th, WRCorePlugin.getDefault().getBundle() );
        }
        
        return redoOperations;
        
    }

}
