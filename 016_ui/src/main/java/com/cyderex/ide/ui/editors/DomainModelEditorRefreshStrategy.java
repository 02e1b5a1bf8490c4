/*
 * Turns model change events into a set of domain model diagram elements to refresh. The method
 * first lets the web project strategy update its generate actions. Then, if a project's tooltip
 * setting changed, it queues every element in the edit part registry and stops. Otherwise it
 * queues changed attributes, packages, classes, generalizations and associations, plus the parents
 * of changed comments, roles and structure. It then follows relations by hand: association and
 * generalization ends before and after a change, parents of moved classes and packages,
 * associations owning changed join columns, attributes of classes whose duration changed, classes
 * of recoloured packages, hide toggles and attributes using a renamed sub-type. Apart from
 * resetting package colours, it only queues elements on the MFRefreshHandler.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.figures.PackageColorsManager;
import com.cyderex.ide.ui.viewers.DomainModelOutlineRefreshStrategy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.gef.GraphicalEditPart;

public class DomainModelEditorRefreshStrategy
extends AbstractEditorRefreshStrategy
{

    @Override
    public boolean refreshTitle(
        final IMFElement elem,
        MFElementChangedEvent event )
    {
        // The title is left unchanged for every event.
        return false;
    }

    @Override
    public void refresh(
        final MFElementChangedEvent event,
        final MFRefreshHandler<Object, GraphicalEditPart> handler )
    {
    	WebProjectEditorRefreshStrategy.refreshGenerateWebApplicationActions(event, handler);
    	for (IMFElementDelta delta : event.getDeltas(IWebProject.class, 256)) {
			if (delta.isAttributeChanged("gr:showTooltip")){
				// tooltip setting changed: refresh everything and stop
				for (Iterator<?> iterator = handler.getEditPartRegistry().keySet().iterator(); iterator.hasNext();) {
					Object object = iterator.next();
					if (object instanceof IMFElement) {						
						handler.prepareToRefresh((IMFElement) object);
					}
				}
				return;
			}
		}
        handler.prepareToRefreshAll(IAttribute.class, 256, event);
        handler.prepareToRefreshAll(IPackage.class, 256, event);
        handler.prepareToRefreshAll(IDomainClass.class, 256, event);
        handler.prepareToRefreshAll(IGeneralization.class, 256, event);
        handler.prepareToRefreshAll(IAssociation.class, 256, event);
        handler.prepareToRefreshAllParents(IComment.class, 256, event);
        handler.prepareToRefreshAllParents(IAssociationRole1.class, 256, event);
        handler.prepareToRefreshAllParents(IAssociationRole2.class, 256, event);
        handler.prepareToRefreshAllParentsDueStructureChanges(IPackage.class, event);
        handler.prepareToRefreshAllParentsDueStructureChanges(IAttribute.class, event);
        handler.prepareToRefreshAllParentsDueStructureChanges(IDomainClass.class, event);
        handler.prepareToRefreshAllParentsDueStructureChanges(IComment.class, event);



        // Any association change refreshes both end classes. When an end attribute is changed
        // (ATTRIBUTE_CHANGED), the class it left is found through the old attribute value and refreshed
        // too.
        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IAssociation.class).iterator(); iterator.hasNext();)
        {
            final IMFElementDelta delta = iterator.next();
            final IAssociation rel=(IAssociation)delta.getElement();
            // Ends are looked up by id in the delta's root element, because the association stores
            // them as id attributes. For example, if the source moves from "A" to "B", "B" is
            // found through the current value below and "A" through the old value.
            handler.prepareToRefresh(delta.getRootElement().getElementById(rel.valueOf("@sourceClass")));
            handler.prepareToRefresh(delta.getRootElement().getElementById(rel.valueOf("@targetClass")));
            // The equality test matches only deltas whose kinds are exactly ATTRIBUTE_CHANGED, so
            // a delta that combines this with other kinds does not take the old-value path.
            if(delta.getKinds()==IMFElementDelta.ATTRIBUTE_CHANGED
            && delta.getChangedAttributeNames().contains("sourceClass"))
            {

                handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getOldAttributeValue("sourceClass")));
                handler.prepareToRefresh(delta.getRootElement().getElementById(rel.valueOf("@sourceClass")));
            }
            if(delta.getKinds()==IMFElementDelta.ATTRIBUTE_CHANGED
            && delta.getChangedAttributeNames().contains("targetClass"))
            {
                handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getOldAttributeValue("targetClass")));
                handler.prepareToRefresh(delta.getRootElement().getElementById(rel.valueOf("@targetClass")));
            }
        }
        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IGeneralization.class).iterator(); iterator.hasNext();)
        {
            final IMFElementDelta delta = iterator.next();
            final IGeneralization gen=(IGeneralization)delta.getElement();

            // A generalization sits inside its sub-class, so the old and current parents are the
            // sub-class before and after the change. The super-class is resolved by id.
            handler.prepareToRefresh(delta.getOldParentElement());
            handler.prepareToRefresh(delta.getElement().getParentElement());
            handler.prepareToRefresh(delta.getRootElement().getElementById(gen.valueOf("@superClass")));
            if(delta.getKinds()==IMFElementDelta.ATTRIBUTE_CHANGED
            && delta.getChangedAttributeNames().contains("superClass"))
            {
                handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getOldAttributeValue("superClass")));
                handler.prepareToRefresh(delta.getRootElement().getElementById(gen.valueOf("@superClass")));
            }

        }

  	    // moved classes: refresh old and new parent
        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IDomainClass.class, 4096).iterator(); iterator.hasNext();)
        {
        	final IMFElementDelta delta = iterator.next();
    	    handler.prepareToRefresh(delta.getOldParentElement());
    	    handler.prepareToRefresh(delta.getElement().getParentElement());							
        }

  	    // moved packages: refresh old and new parent
        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IPackage.class, 4096).iterator(); iterator.hasNext();)
        {
        	final IMFElementDelta delta = iterator.next();
    	    handler.prepareToRefresh(delta.getOldParentElement());
    	    handler.prepareToRefresh(delta.getElement().getParentElement());							
        }

        // join column changes refresh the association owning the role
        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IJoinColumn.class, 1).iterator(); iterator.hasNext();)
        {
        	final IMFElementDelta delta = iterator.next();
        	// This loop checks the join column's current parent, while the two loops below check
        	// its old parent. In each case, only a column inside an association role queues
        	// something, and what gets queued is the role's own parent.
        	IMFElement pe = delta.getElement().getParentElement();
        	if (pe instanceof IAssociationRole) {
        		handler.prepareToRefresh(pe.getParentElement());
        	}
        }		

        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IJoinColumn.class, 16).iterator(); iterator.hasNext();)
        {
        	final IMFElementDelta delta = iterator.next();
        	IMFElement pe = delta.getOldParentElement();
        	if (pe instanceof IAssociationRole) {
        		handler.prepareToRefresh(pe.getParentElement());
        	}
        }		
        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IJoinColumn.class, 4096).iterator(); iterator.hasNext();)
        {
        	final IMFElementDelta delta = iterator.next();
        	IMFElement pe = delta.getOldParentElement();
        	if (pe instanceof IAssociationRole) {
        		handler.prepareToRefresh(pe.getParentElement());
        	}
        }		

        for (Iterator<IMFElementDelta> iterator = event.getDeltas(IDomainClass.class, 256).iterator(); iterator.hasNext();)
        {
            final IMFElementDelta delta = iterator.next();
            // A duration change queues every attribute of the class one by one.
            if (delta.isAttributeChanged("duration")) {
            	final IDomainClass entity = (IDomainClass) delta.getElement();
                for (Iterator<IAttribute> attributeIt = entity.getAttributeList().iterator(); attributeIt.hasNext();) {
                	handler.prepareToRefresh(attributeIt.next());
                }            	
            }
        }
        // Colour deltas are merged into one set, so a package changed in both attributes is
        // handled once. The package and each class from getDomainClassList are queued, and then
        // the package's custom colours are reset.
        Set<IMFElementDelta> deltas = new HashSet<IMFElementDelta>();
        deltas.addAll(event.getDeltasByAttributeName("gr:color"));
        deltas.addAll(event.getDeltasByAttributeName("gr:colorOnlyOnEntity"));
        for (IMFElementDelta delta : deltas) {
        	final IMFElement element = delta.getElement();
        	if (element instanceof IPackage) {
        		final IPackage _package = (IPackage) element;
        		handler.prepareToRefresh(_package);
        		for (IDomainClass entity : _package.getDomainClassList()) {
            		handler.prepareToRefresh(entity);
            	}
        		PackageColorsManager.getDefault().resetCustomColors(_package);
        	}
        }
        
        // Further refresh is delegated to DomainModelOutlineRefreshStrategy.refreshForVRules with
        // the same event and handler.
        DomainModelOutlineRefreshStrategy.refreshForVRules(event, handler);
     
        Set<IMFElementDelta> deltas2 = event.getDeltasByAttributeName("gr:hide");
        // For a hide toggle, the element's associations, generalizations and every descendant are
        // queued. The method returns inside the loop, so only the first such delta is handled, and
        // the sub-type step below runs only when no hide attribute changed.
        for (Iterator iterator2 = deltas2.iterator(); iterator2.hasNext();) {
        	IMFElementDelta delta = (IMFElementDelta) iterator2.next();
        	final IMFElement element = delta.getElement();
			for (IMFElement tmp : element.getElementsByQualifiedName("Association")) {
				handler.prepareToRefresh(tmp);
			}
			for (IMFElement tmp : element.getElementsByQualifiedName("Generalization")) {
				handler.prepareToRefresh(tmp);
			}
			for (IMFElement tmp : element.selectElements(".//*")) {
				handler.prepareToRefresh(tmp);
			}
			return;
		}
        for (Iterator<IMFElementDelta> iterator = event.getDeltas(ISubType.class, 256).iterator(); iterator.hasNext();) {
        	final IMFElementDelta delta = iterator.next();
        	if (delta.isAttributeChanged("name")) {
            	final ISubType subType = (ISubType) delta.getElement();
            	// A renamed sub-type queues every attribute in the model whose subType attribute
            	// equals the sub-type's id; for example, id "st3" selects
            	// .//Attribute[string(@subType) = 'st3']. The cast relies on the sub-type's parent
            	// being the domain model.
            	final String subTypeId = subType.valueOf("@id");
                final IDomainModel model = (IDomainModel) subType.getParentElement();
                handler.prepareToRefresh(model.selectElements(
                		new StringBuilder(".//Attribute[string(@subType) = '").append(subTypeId).append("']").toString()
                ));							
            }
        }

    }
}
