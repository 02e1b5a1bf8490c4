/*
 * Turns a model change event into the outline elements that must be refreshed, by queuing them on
 * the given MFRefreshHandler instead of refreshing them directly. refreshOutline first lets the
 * web project editor strategy queue its own updates from the same event and handler. It then
 * registers, per model type, attribute changes on the element itself and structural and name
 * changes on its parents. After that it walks chosen deltas by hand for what those calls do not
 * reach: parent changes, join columns under association roles, duration and name changes of
 * classes, and view changes of associations. It ends with refreshForVRules, which is public and
 * static and accepts a handler for any EditPart type.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.ui.editors.WebProjectEditorRefreshStrategy;

import org.eclipse.gef.EditPart;

/**
 * Outline refresh strategy for the domain model; it keeps no state between events, and all work is
 * done in refreshOutline.
 */
public class DomainModelOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {


    /**
     * Several calls below can queue the same element for one event. For example, a renamed
     * IDomainClass is queued by the ATTRIBUTE_CHANGED registration on itself and again as a parent
     * by the "name" registration.
     */
    @Override
    protected void refreshOutline(MFElementChangedEvent event, MFRefreshHandler<Object,EditPart> handler) {
      // Runs first with the same handler, so whatever it queues is added to the refreshes queued
      // below.
      WebProjectEditorRefreshStrategy.refreshGenerateWebApplicationActions(event, handler);
      // ATTRIBUTE_CHANGED is queued for each listed type on the element itself.
      handler.prepareToRefreshAll(IPackage.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IDomainClass.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IAttribute.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IDatabase.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IAssociation.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IAssociationRole1.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IAssociationRole2.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      
      handler.prepareToRefreshAll(ISubType.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IProperty.class,IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IServiceMethod.class, IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IServiceRole.class, IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IServiceClass.class, IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IDataServiceRestriction.class, IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IAttributesRestrictionCondition.class, IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IUserAssociationRoleRestrictionCondition.class, IMFElementDelta.ATTRIBUTE_CHANGED,event);
      handler.prepareToRefreshAll(IUserServiceOperation.class, IMFElementDelta.ATTRIBUTE_CHANGED,event);
      
      // For these types a structural change refreshes the parent element and not only the element
      // itself.
      handler.prepareToRefreshAllParentsDueStructureChanges(IPackage.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IAttribute.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IDomainClass.class,event );
      handler.prepareToRefreshAllParentsDueStructureChanges(IDatabase.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(ISubType.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IDBMetaData.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IDBError.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(ITable.class,event);
      
      handler.prepareToRefreshAllParentsDueStructureChanges(ISchema.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(ISequence.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IServiceMethod.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IServiceRole.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IServiceClass.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IDataServiceRestriction.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IAttributesRestrictionCondition.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IUserAssociationRoleRestrictionCondition.class,event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IUserServiceOperation.class,event);
      
      // A name change on these types refreshes their parents, on top of the ATTRIBUTE_CHANGED
      // refresh of the element queued above.
      handler.prepareToRefreshAllParents(IAttribute.class,"name",event);
      handler.prepareToRefreshAllParents(IDatabase.class,"name",event);
      handler.prepareToRefreshAllParents(ISubType.class,"name",event);
  
      handler.prepareToRefreshAllParents(IPackage.class,"name",event);
      handler.prepareToRefreshAllParents(IDomainClass.class,"name",event);
      handler.prepareToRefreshAllParents(IAssociation.class,"name",event);
      handler.prepareToRefreshAllParents(IAssociationRole1.class,"name",event);
      handler.prepareToRefreshAllParents(IAssociationRole2.class,"name",event);
      
      // IProperty has no structural-change registration above, so adding or removing a property
      // reaches its parents only through these two calls.
      handler.prepareToRefreshAllParents(IProperty.class,IMFElementDelta.ADDED, event);
      handler.prepareToRefreshAllParents(IProperty.class,IMFElementDelta.REMOVED, event);
      
      // Restriction conditions refresh their parents for all four kinds. Property refreshes its
      // parents only for ADDED and REMOVED.
      for(int kind : new int[]{IMFElementDelta.ADDED,IMFElementDelta.REMOVED,4096,IMFElementDelta.ATTRIBUTE_CHANGED}) {
   	      handler.prepareToRefreshAllParents(IAttributesRestrictionCondition.class,kind,event);
   	      handler.prepareToRefreshAllParents(IUserAssociationRoleRestrictionCondition.class,kind,event);
      }
      
      // A changed derivationQuery on either association role refreshes the role's parents, as the
      // name changes above do.
      handler.prepareToRefreshAllParents(IAssociationRole1.class,"derivationQuery",event);
      handler.prepareToRefreshAllParents(IAssociationRole2.class,"derivationQuery",event);
      handler.prepareToRefreshAllParentsDueStructureChanges(IAssociation.class,event);

      // A generalization delta of any kind refreshes both the old parent and the current parent,
      // so both places where the element was and is are redrawn.
      for (IMFElementDelta delta : event.getDeltas(IGeneralization.class)) {
        handler.prepareToRefresh(delta.getOldParentElement()); // old parent
        handler.prepareToRefresh(delta.getElement().getParentElement()); // new parent
      }
      // For domain classes and packages only kind 4096 takes this two-parent path; their other
      // kinds are covered by the per-type registrations above.
      for (IMFElementDelta delta : event.getDeltas(IDomainClass.class, 4096)) {
        handler.prepareToRefresh(delta.getOldParentElement()); // old parent
        handler.prepareToRefresh(delta.getElement().getParentElement()); // new parent
      }
      for (IMFElementDelta delta : event.getDeltas(IPackage.class, 4096)) {
        handler.prepareToRefresh(delta.getOldParentElement()); // old parent
        handler.prepareToRefresh(delta.getElement().getParentElement()); // new parent
      }
      // A join column counts only when its parent is an association role, and then the role's own
      // parent is queued, two levels above the column; under any other parent nothing is queued.
      for (IMFElementDelta delta : event.getDeltas(IJoinColumn.class, IMFElementDelta.ADDED)) {
        IMFElement parent = delta.getElement().getParentElement();
        if (parent instanceof IAssociationRole) {
          handler.prepareToRefresh(parent.getParentElement());
        }
      }
      // For REMOVED only the old parent is read. The element's current parent is not used here.
      for (IMFElementDelta delta : event.getDeltas(IJoinColumn.class, IMFElementDelta.REMOVED)) {
        IMFElement parent = delta.getOldParentElement();
        if (parent instanceof IAssociationRole) {
          handler.prepareToRefresh(parent.getParentElement());
        }
      }
      // Kind 4096 checks the current and the old parent independently, so a column that moves
      // between two roles refreshes the parents of both roles.
      for (IMFElementDelta delta : event.getDeltas(IJoinColumn.class, 4096)) {
        IMFElement parent = delta.getElement().getParentElement();
        if (parent instanceof IAssociationRole) {
          handler.prepareToRefresh(parent.getParentElement());
        }
        parent = delta.getOldParentElement();
        if (parent instanceof IAssociationRole) {
          handler.prepareToRefresh(parent.getParentElement());
        }
      }
      // Holds only the first class renamed in this event, since later ones never replace it; the
      // data services refresh below therefore uses the web project of that first class.
      IDomainClass aDomainClassRenamed = null;
      for (IMFElementDelta delta : event.getDeltas(IDomainClass.class, IMFElementDelta.ATTRIBUTE_CHANGED)) {
        IDomainClass dClass = (IDomainClass)delta.getElement();

        // A changed "duration" refreshes every attribute of the class, and every incoming and
        // outgoing association together with both of its roles.
        if (delta.isAttributeChanged("duration")){     
           for (IAttribute attr : dClass.getAttributeList()) {
              handler.prepareToRefresh(attr);
           }
           for (IAssociation rel : dClass.getIncomingAssociationList()) {
              handler.prepareToRefresh(rel);
              handler.prepareToRefresh(rel.getAssociationRole1());
              handler.prepareToRefresh(rel.getAssociationRole2());
           }
           for (IAssociation rel : dClass.getOutgoingAssociationList()) {
              handler.prepareToRefresh(rel);
              handler.prepareToRefresh(rel.getAssociationRole1());
              handler.prepareToRefresh(rel.getAssociationRole2());
        }
     }
           
     // A rename refreshes only the incoming and outgoing associations, not their roles or the
     // class attributes.
     if (delta.isAttributeChanged("name")){           
           for (IAssociation rel : dClass.getIncomingAssociationList()) {
              handler.prepareToRefresh(rel);
           }
           for (IAssociation rel : dClass.getOutgoingAssociationList()) {
              handler.prepareToRefresh(rel);
           }
           if(aDomainClassRenamed==null){
              aDomainClassRenamed = dClass;
           }
        }  
      }
      // a class was renamed: refresh the service classes of the data services
      if(aDomainClassRenamed!=null){
     	 // The chain from class to web project to domain model is followed without null checks;
     	 // only the data services object is checked, and when it is null nothing is queued.
     	 IDataServices dataServices = aDomainClassRenamed.getWebProject().getDomainModel().getDataServices();
     	 if(dataServices!=null){
           handler.prepareToRefresh(dataServices.getServiceClassList());
     	 }
      }
      
      // A changed "db:isView" refreshes both roles of the association; each role is null-checked
      // on its own, so a missing first role does not stop the second one from being queued.
      for (IMFElementDelta delta : event.getDeltas(IAssociation.class, IMFElementDelta.ATTRIBUTE_CHANGED)) {
    	  
        if (delta.isAttributeChanged("db:isView")) {
          IAssociation rel = (IAssociation)delta.getElement();
          IAssociationRole role = rel.getAssociationRole1();
          if(role!=null){
        	  handler.prepareToRefresh(role);
          }
          role = rel.getAssociationRole2();
          if(role!=null){
        	  handler.prepareToRefresh(role);
          }          
        }
      }
      
      // Validation rules are handled last, with the same event and handler.
      refreshForVRules(event, handler);
  }
  /**
   * For IVRules and IVRule deltas, refreshes the element that owns the rule. An IBag parent is
   * passed over to the bag's own parent, and when the owner is an IAttribute its domain class is
   * queued as well. Example: a rule added in a bag under an attribute queues the attribute and
   * then the attribute's domain class.
   */
  public static void refreshForVRules(MFElementChangedEvent event, MFRefreshHandler<Object, ? extends EditPart> handler) {

    for(Class<? extends IMFElement> type  : new Class[]{IVRules.class,IVRule.class}){
      // A type with no deltas in the event is skipped before its three kinds are queried.
      if (!event.hasDeltas(type)){
        continue;
      }
      for(int kind : new int[]{IMFElementDelta.ADDED,IMFElementDelta.REMOVED,4096}) {
   		    for (IMFElementDelta delta : event.getDeltas(type,kind)) {
   		      IMFElement parent;
   		      
   		    	// The old parent is read for REMOVED and kind 4096, and the current parent for ADDED
   		    	// and kind 4096. Kind 4096 therefore refreshes both places.
   		    	if((kind==4096) || 
   		    		(kind==IMFElementDelta.REMOVED) || 
   		    		(kind==IMFElementDelta.ATTRIBUTE_CHANGED)){
   		  	        parent = delta.getOldParentElement();
   		  	        // Only one bag level is passed over: if the bag's parent is itself a bag, that
   		  	        // outer bag is what gets refreshed.
   		  	        if(parent instanceof IBag){
   		  	        	parent = parent.getParentElement();
   		  	        }
   		  	        handler.prepareToRefresh(parent);
   		  	        if((parent instanceof IAttribute)){
   			          handler.prepareToRefresh(((IAttribute)parent).getParentDomainClass());
   		  	        }
   		  	    }
   		    	
   		    	if((kind==IMFElementDelta.ADDED) || 
   		    		(kind==4096) || 
   		    		(kind==IMFElementDelta.ATTRIBUTE_CHANGED)){	
   		  	        parent = delta.getElement().getParentElement();
   		  	        if(parent instanceof IBag){
   		  	        	parent = parent.getParentElement();
   		  	        }
   		  	        handler.prepareToRefresh(parent);
   		  	        if((parent instanceof IAttribute)){
   			          handler.prepareToRefresh(((IAttribute)parent).getParentDomainClass());
   		  	        }
   		  	    }
   		    }
      }
    }
  }
  
}
