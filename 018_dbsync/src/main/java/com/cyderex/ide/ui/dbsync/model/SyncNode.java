/*
 * Base node of the sync tree, holding a fixed type and status, a parent link, names, an operation,
 * an error and dependency ids. Setting an id registers the node in its DBSyncModel, and lookups by
 * id go through that model. Subclasses override getChildren, names and images, and getDescendant
 * collects the subtree from getChildren.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.dbsync.Constants;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public class SyncNode {

	/**
	 * One list shared by every node that has no children.
	 */
	private static final List<SyncNode> EMPTY_LIST = new ArrayList<SyncNode>(); 
	
	private final String type;
	private String id;
	private String modelName;
	private final Constants.Status status;
	private Constants.Operation operation;
	private boolean hidden;
	private SyncNode parent;
	/**
	 * Insertion-ordered; adding the same id twice has no further effect.
	 */
	private Set<String> dependencies;
	private final DBSyncModel syncModel;

	private String error;

	protected SyncNode(String type, Constants.Status status, SyncNode parent, DBSyncModel syncModel) {
		// Type and status are required and cannot change later; parent and model are not checked.
		if (type == null) {
			throw new InvalidParameterException("Invalid 'type' parameter value");
		}
		if (status == null) {
			throw new InvalidParameterException("Invalid 'status' parameter value");
		}
		this.type = type;
		this.status = status;
		this.parent = parent;
		this.syncModel = syncModel;
		dependencies = new LinkedHashSet<String>();
	}

	protected void setParent(SyncNode parent) {
		this.parent = parent;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		if (id == null) {
			throw new InvalidParameterException("Invalid 'id' parameter");
		}
		// Re-assigning an id first unregisters the node under the old one, so the model does not
		// keep it under both; a null id is rejected before anything changes.
		if (this.id != null) {
			// unregister current node
			syncModel.unregisterNode(this);
		}
		this.id = id;
		// register current node
		syncModel.registerNode(this);
	}

	public String getModelName() {
		// An empty or null model name falls back to the id, e.g. no model name and id "e1" give
		// "e1".
		return StringUtils.defaultIfEmpty(modelName, id);
	}

	public String getDatabaseName() {
		return getModelName();
	}

	public String getLabel() {
		// Model name, comparator symbol, then database name, which subclasses may compute
		// differently.
		return getModelName() + Constants.COMPARATOR_SYMBOL + getDatabaseName();
	}

	public Image getImage() {
		return null;
	}

	public Image getDatabaseImage() {
		return getImage();
	}

	public void setModelName(String name) {
		this.modelName = name;
	}

	public Constants.Status getStatus() {
		return status;
	}

	public SyncNode getParent() {
		return parent;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}
	
	public DBSyncModel getSyncModel() {
		return syncModel;
	}
	
	public SyncNode getNodeById(String id) {
		return syncModel.getNodeById(id);
	}

	public IMFElement getWebMLElementById(String id) {
		return getSyncModel().getDatabase().getElementById(id);
	}

	public Constants.Operation getOperation() {
		return operation;
	}

	public void setOperation(Constants.Operation operation) {
		this.operation = operation;
	}

	public void addDependency(String depId) {
		dependencies.add(depId);
	}

	public Set<String> getDependencies() {
		return Collections.unmodifiableSet(dependencies);
	}
	
	public static boolean isDerived(SyncNode node) {
		// Null and non-table nodes count as not derived.
		if(node instanceof TableBasedNode) {
			return ((TableBasedNode) node).isDerived();
		}
		return false;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getNameAndId() {
		String id = getId();
		// Gives "Name [id]" when an id is set, otherwise just the model name.
		return (id != null) ?  
				 new StringBuilder().append(getModelName()).append(" [").append(id).append("]").toString() 
				 : getModelName();
	}

	@Override
	public String toString() {
		return getNameAndId();
	}

	public List<SyncNode> getChildren() {
		return EMPTY_LIST;
	}
	
	public final Set<SyncNode> getDescendant() {
		// Hash set, so a node reached twice appears once and order is not kept.
		Set<SyncNode> result = new HashSet<SyncNode>(); 
		for(SyncNode child : getChildren()) {
			result.add(child);
			result.addAll(child.getDescendant());
		}
		return result;
	}
}
