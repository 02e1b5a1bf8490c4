/*
 * Before a referenced project is deleted, it checks the project's natureId. If the value equals
 * the data-service nature id, it asks the updater to set server-mapping attributes to null across
 * the deleted element's model. These are serverClass and serverResource on each Class,
 * serverAttribute and serverProperty on each Attribute, and serverAssociation on each Association
 * plus serverProperty on both of its roles. Any other nature id schedules nothing. Each change is
 * only registered through prepareToSetAttribute, tagged with this class and the debug info.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IReferencedProject;

/**
 * The class <code>ReferencedProjectUpdateStrategy</code> 
 */
public final class ReferencedProjectUpdateStrategy
extends AbstractWebMLUpdateStrategy<IReferencedProject>
{
    @Override
    public void aboutToDelete(IReferencedProject delRef, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo updaterDebugInfo)
    {
        // The literal is the receiver of equals, so a null natureId simply skips the whole block.
        String natureId = delRef.valueOf("@natureId");
        if("com.cyderex.ide.DataServiceNature".equals(natureId)){
            // Queries start from the deleted project's own root element, not from the updater's
            // root.
            IMFRootElement rootElement = delRef.getRootElement();
            for(IMFElement elem:rootElement.getElementsByQualifiedName("Class")){
                updater.prepareToSetAttribute(elem, "serverClass", null, 
                                              getClass(), updaterDebugInfo);
                updater.prepareToSetAttribute(elem, "serverResource", null, 
                                              getClass(), updaterDebugInfo);
            }
            
            for(IMFElement elem:rootElement.getElementsByQualifiedName("Attribute")){
                updater.prepareToSetAttribute(elem, "serverAttribute", null, 
                                              getClass(), updaterDebugInfo);
                updater.prepareToSetAttribute(elem, "serverProperty", null, 
                                              getClass(), updaterDebugInfo);
            }
            
            for(IMFElement elem:rootElement.getElementsByQualifiedName("Association")){
                // The cast assumes that every element named Association implements IAssociation;
                // any other element throws ClassCastException here.
                IAssociation association = (IAssociation)elem;
                updater.prepareToSetAttribute(association, "serverAssociation", null, 
                                              getClass(), updaterDebugInfo);
                // Both association roles get serverProperty set to null, in addition to the
                // association's own serverAssociation.
                updater.prepareToSetAttribute(association.getAssociationRole1(), "serverProperty", null, 
                                              getClass(), updaterDebugInfo);
                updater.prepareToSetAttribute(association.getAssociationRole2(), "serverProperty", null, 
                                              getClass(), updaterDebugInfo);
            }
        }
    }
}
