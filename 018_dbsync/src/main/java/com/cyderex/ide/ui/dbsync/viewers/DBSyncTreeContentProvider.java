/*
 * Supplies the sync tree's structure from a DBSyncModel. The model's children are up to two
 * category objects plus the job store and data services nodes, the first category holds entities
 * and packages, the second holds relationships, and any other SyncNode yields its own children.
 * Each list of nodes goes through filterNodes, which drops pending, hidden and INOUT nodes unless
 * a descendant survives. getParent maps nodes back to these same display parents so the viewer can
 * reveal and expand them.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.Index;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.RelationshipRole;
import com.cyderex.ide.ui.dbsync.model.SyncNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DBSyncTreeContentProvider implements ITreeContentProvider {

	private DBSyncModel syncModel;

	public DBSyncTreeContentProvider(DBSyncModel syncModel){
		this.syncModel = syncModel;
	}
	
	public Object[] getChildren(Object parent) {
	    // Only the model itself produces the top level, and getElements routes the viewer input
	    // here, so the input is expected to be the model.
	    if (syncModel.equals(parent)){
	      List<Object> rootNodes = new ArrayList<Object>();
	      // The first category appears if any entity has an accepted node, or failing that any
	      // package does.
	      if (!filterNodes(syncModel.getEntities()).isEmpty())
	    	  rootNodes.add(Constants.TREE_CATEGORIES[0]);
		else if (!filterNodes(syncModel.getPackages()).isEmpty())
			rootNodes.add(Constants.TREE_CATEGORIES[0]);
	      
	      if (!filterNodes(syncModel.getRelationships()).isEmpty())
	    	  rootNodes.add(Constants.TREE_CATEGORIES[1]);
	      // The job store and data services are shown whenever present with no operation, without
	      // going through accept.
	      if(syncModel.getJobStore() != null && syncModel.getJobStore().getOperation() == null) 
		  	  rootNodes.add(syncModel.getJobStore());
	      if(syncModel.getDataServices() != null && syncModel.getDataServices().getOperation() == null) 
		  	  rootNodes.add(syncModel.getDataServices());
	      return rootNodes.toArray();
	    }
	    else { 
			List<SyncNode> children = new ArrayList<SyncNode>();
			
	      if(parent.equals(Constants.TREE_CATEGORIES[0])){
	    	  children.addAll(syncModel.getEntities());
	    	  children.addAll(syncModel.getPackages());
	      }
	       else if(parent.equals(Constants.TREE_CATEGORIES[1])) 
	    	   children.addAll(syncModel.getRelationships());
	      else if(parent instanceof SyncNode) 
	    	  children.addAll(((SyncNode)parent).getChildren());
	      children = filterNodes(children);
	      return !children.isEmpty() ? children.toArray() : 
		      	ArrayUtils.EMPTY_OBJECT_ARRAY;
	  }
	}

	public Object getParent(Object element) {
		if (element instanceof SyncNode){
			// An entity inside a package reports the package, while a top-level entity reports the
			// first category, matching how getChildren places them.
			if (element instanceof Entity){
				if (((Entity)element).getParent() instanceof EntityPackage)
					return ((SyncNode)element).getParent();
				return Constants.TREE_CATEGORIES[0];
			}else if (element instanceof ForeignKey || element instanceof Index){
				// Keys and indexes under a generalization or relationship role report that node's
				// parent instead of the node itself.
				if (((SyncNode)element).getParent() instanceof Generalization)
					return ((SyncNode)element).getParent().getParent();
				if (((SyncNode)element).getParent() instanceof RelationshipRole)
					return ((SyncNode)element).getParent().getParent();
			} else if (element instanceof Relationship)
				return Constants.TREE_CATEGORIES[1];
			return ((SyncNode)element).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Runs the full getChildren with its recursive filtering, so it costs as much as expanding
		// the node.
		if(getChildren(element).length > 0) return true;
		  return false;
		  
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public void dispose() {
		this.syncModel = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	/*
	 * Filter Nodes
	 */
	private List<SyncNode> filterNodes(List<? extends SyncNode> nodes){
		List<SyncNode> result = new ArrayList<SyncNode>();
			for (SyncNode node : nodes)
				if (accept(node))
					result.add(node);
		return result;
	}

	private boolean accept(SyncNode node) {
		// Children are checked first, so a node with an accepted descendant is kept even if it is
		// itself pending, hidden or INOUT.
		for (SyncNode n : node.getChildren())
			if (accept(n))
				return true;

		// a package is shown only through its accepted children
		if(node instanceof EntityPackage)
			return false;

		if (node.getOperation() != null || node.isHidden() || node.getStatus() == Constants.Status.INOUT)
			return false;

		return true;

	}
	

}
