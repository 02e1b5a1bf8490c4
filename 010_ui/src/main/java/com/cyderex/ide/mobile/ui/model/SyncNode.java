/*
 * Base node of the sync tree: each node has a fixed type and status, a mutable id, name, operation
 * and server name, a parent link and a reference to the root model. Setting an id moves the node
 * to that key in the model registry, so lookups by id go through the model. Children are empty by
 * default and overridden by container nodes. Descendants, toString and ordering build on
 * getChildren, getType and getName.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.Status;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class SyncNode implements Comparable<SyncNode>{

	protected static String COMPARATOR_SYMBOL = " <=> ";
	/**
	 * Shared by every node without children, so this single instance must never be modified.
	 */
	private static final List<SyncNode> EMPTY_LIST = new ArrayList<SyncNode>();
	private final MobileSyncModel syncModel;
	private final String type;
	private String id;
	private String name;
	private final Status status;
	private Operation operation;
	private SyncNode parent;
	/**
	 * Dependency ids in insertion order, with duplicates ignored.
	 */
	private Set<String> dependencies;
	private String serverName;

	protected SyncNode(String type, Status status, SyncNode parent,
			MobileSyncModel syncModel) {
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
		this.dependencies = new LinkedHashSet<String>();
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

	/**
	 * Needs a non-null model. The node is unregistered under its old id before the new one is
	 * stored, so the registry does not keep it under a stale key.
	 */
	public void setId(String id) {
		if (id == null) {
			throw new InvalidParameterException("Invalid 'id' parameter");
		}
		syncModel.unregisterNode(this);
		this.id = id;
		syncModel.registerNode(this);
	}

	public String getName() {
		return name;
	}
	
	public String getDiffName() {
		return getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public Status getStatus() {
		return status;
	}

	public Image getMobileImage() {
		return null;
	}

	public Image getServerImage() {
		return null;
	}

	public SyncNode getParent() {
		return parent;
	}

	public MobileSyncModel getSyncModel() {
		return syncModel;
	}

	public SyncNode getNodeById(String id) {
		return syncModel.getNodeById(id);
	}
	public IMFElement getMobileElementById(String id) {
		return getSyncModel().getMobileElementById(id);
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	/**
	 * Appends the id in brackets, for example Order [42]; without an id, only the name is shown.
	 */
	public String getNameAndId() {
		String id = getId();
		if (id != null) {
			return getName() + " [" + id + "]";
		} else {
			return getName();
		}
	}

	public List<SyncNode> getChildren() {
		return EMPTY_LIST;
	}

	/**
	 * Recursively collects the children and their descendants into a set, so a node reached twice
	 * is listed once.
	 */
	public final Set<SyncNode> getDescendant() {
		Set<SyncNode> result = new HashSet<SyncNode>();
		for (SyncNode child : getChildren()) {
			result.add(child);
			result.addAll(child.getDescendant());
		}
		return Collections.unmodifiableSet(result);
	}

	public void addDependency(String depId) {
		dependencies.add(depId);
	}

	public Set<String> getDependencies() {
		return Collections.unmodifiableSet(dependencies);
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public void removeServerNameAttr() {
		this.serverName = null;
	}
	
	public String getServerName() {
		return this.serverName;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("id:" + getId());
		sb.append("name:" + getName());
		// Children are separated by a comma and a newline, and the last child is followed by a
		// newline only.
		Iterator<SyncNode> iterator = getChildren().iterator();
		while (iterator.hasNext()) {
			SyncNode node = iterator.next();
			sb.append("  "+node);
			if (iterator.hasNext()){
				sb.append(",\n");
			}else {
				sb.append("\n");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public int compareTo(SyncNode o) {
		// Orders by type, then by name, both ignoring case; names are compared only when the types
		// match, and must then be non-null.
		int typeComp = getType().compareToIgnoreCase(o.getType());
		if (typeComp == 0) {
			return getName().compareToIgnoreCase(o.getName());
		} else {
			return typeComp;
		}
	}
}
