/*
 * Root of a sync tree that pairs a mobile domain model with a server domain model. It owns the
 * top-level packages, domain classes and associations, and keeps a registry of nodes by id, which
 * nodes fill through registerNode and setId. Lookups, filtered searches, change detection and
 * importAll all run over that registry in registration order. Domain classes are added either to a
 * package or directly to the root. Removing a class unregisters it and its attributes, then
 * detaches it from whichever list holds it.
 */
package com.cyderex.ide.mobile.ui.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.model.IDomainModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobileSyncModel extends SyncNode {

	private final IDomainModel dataModel;
	private final IDomainModel serverDomainModel;
	private List<DomainClassPackage> packages;
	private List<DomainClass> domainClasses;
	private List<Association> associations;
	/**
	 * Registry of nodes keyed by id; LinkedHashMap keeps registration order, which getAllNodes,
	 * findNodes, changesFound and importAll inherit.
	 */
	private LinkedHashMap<String, SyncNode> nodesById;

	protected MobileSyncModel(IDomainModel dataModel,
			IDomainModel serverDomainModel) {
		// The root passes null for both parent and model; getName is overridden to return a fixed
		// name.
		super("MobileSyncModel", Status.NONE, null, null);
		this.dataModel = dataModel;
		this.serverDomainModel = serverDomainModel;
		nodesById = new LinkedHashMap<String, SyncNode>();
		domainClasses = new ArrayList<DomainClass>();
		packages = new ArrayList<DomainClassPackage>();
		associations = new ArrayList<Association>();
	}

	public DomainClassPackage addPackage(Status status) {
		DomainClassPackage pkg = new DomainClassPackage(status, this,
				this);
		packages.add(pkg);
		return pkg;
	}

	public IDomainModel getMobileDomainModel() {
		return dataModel;
	}

	public List<DomainClassPackage> getPackages() {
		return Collections.unmodifiableList(packages);
	}

	public List<DomainClass> getDomainClasses() {
		return Collections.unmodifiableList(domainClasses);
	}
	
	/**
	 * Skips the class whose id is exactly MUser; only top-level classes are scanned, not classes
	 * inside packages.
	 */
	public List<DomainClass> getDomainClassesWithoutAppUser() {
		List<DomainClass> domainClassesToReturn = Lists.newArrayList();
		for (DomainClass domainClass : domainClasses) {
			if(!domainClass.getId().equals("MUser"))
				domainClassesToReturn.add(domainClass);
		}
		return Collections.unmodifiableList(domainClassesToReturn);
	}
	
	/**
	 * Returns null when no top-level class has the id MUser.
	 */
	public DomainClass getAppUserDomainClass() {
		for (DomainClass domainClass : domainClasses) {
			if("MUser".equals(domainClass.getId())) 
				return domainClass;
		}
		return null;
	}

	public DomainClass addDomainClass(Status status) {
		return addDomainClass(null, status);
	}

	public DomainClass addDomainClass(DomainClassPackage pkg, Status status) {
		DomainClass domainClass = null;
		// With a package, the class goes only into that package's list; without one, it becomes a
		// top-level class in the root list.
		if (pkg != null) {
			domainClass = new DomainClass(status, pkg, this);
			pkg.addDomainClass(domainClass);
		} else {
			domainClass = new DomainClass(status, this, this);
			domainClasses.add(domainClass);
		}
		return domainClass;
	}

	/**
	 * Returns a fresh, mutable list, unlike getDomainClasses.
	 */
	public List<Association> getAssociationsWithoutAssignedUserAssociations() {
		List<Association> tempAssociations = Lists.newArrayList();
		for (Association association : associations) {
			if (!association.isUserAssociation()) {
				tempAssociations.add(association);
			}
		}
		return tempAssociations;
	}
	
	public List<Association> getAssignedUserAssociations() {
		List<Association> tempAssociations = Lists.newArrayList();
		for (Association association : associations) {
			if (association.isUserAssociation()) {
				tempAssociations.add(association);
			}
		}
		return tempAssociations;
	}
	
	/**
	 * The association is kept in the root list whatever classes it connects.
	 */
	public Association addAssociation(String sourceDomainClassId,
			String targetDomainClassId, Status status) {
		Association association = new Association(sourceDomainClassId,
				targetDomainClassId, status, this, this);
		associations.add(association);
		return association;
	}

	@Override
	public SyncNode getNodeById(String id) {
		return nodesById.get(id);
	}

	@Override
	public IMFElement getMobileElementById(String id) {
		return dataModel.getElementById(id);
	}

	public IMFElement getServerElementById(String id) {
		return serverDomainModel.getElementById(id);
	}

	/**
	 * Copies the registry values in registration order, so callers iterate over a snapshot that
	 * later registry changes do not affect.
	 */
	public List<SyncNode> getAllNodes() {
		List<SyncNode> result = new ArrayList<SyncNode>();
		for (Map.Entry<String, SyncNode> entry : this.nodesById.entrySet()) {
			result.add(entry.getValue());
		}
		return result;
	}

	protected void unregisterNode(SyncNode node) {
		nodesById.remove(node.getId());
	}

	protected void registerNode(SyncNode node) {
		nodesById.put(node.getId(), node);
	}

	/**
	 * A node is added at most once, when it is an instance of any given class; the break stops
	 * duplicates when several classes match. With no classes passed, the result is empty.
	 */
	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(
			Class<? extends SyncNode>... filterClass) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes()) {
			for (Class<? extends SyncNode> clazz : filterClass) {
				// isAssignableFrom also matches subclasses of the filter class.
				if (clazz.isAssignableFrom(node.getClass())) {
					result.add((T) node);
					break;
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(
			Class<? extends SyncNode> filterClass) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes()) {
			if (filterClass.isAssignableFrom(node.getClass())) {
				result.add((T) node);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(
			Class<? extends SyncNode> filterClass, Status status) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes()) {
			if (filterClass.isAssignableFrom(node.getClass())
					&& node.getStatus() == status) {
				result.add((T) node);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(
			Class<? extends SyncNode> filterClass, Operation operation) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes()) {
			if (filterClass.isAssignableFrom(node.getClass())
					&& node.getOperation() == operation) {
				result.add((T) node);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(
			Class<? extends SyncNode> filterClass, Status status,
			Operation operation) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes()) {
			if (filterClass.isAssignableFrom(node.getClass())
					&& node.getOperation() == operation
					&& node.getStatus() == status) {
				result.add((T) node);
			}
		}
		return result;
	}

	/**
	 * Only non-user associations are considered; sourceEnityId must not be null, because equals is
	 * called on it.
	 */
	public List<Association> getOutgoingAssociations(String sourceEnityId) {
		List<Association> result = new ArrayList<Association>();
		for (Association association : getAssociationsWithoutAssignedUserAssociations()) {
			if (sourceEnityId.equals(association.getSourceDomainClassId())) {
				result.add(association);
			}
		}
		return result;
	}

	/**
	 * Matches in either direction: for ids A and B, both A to B and B to A associations are
	 * returned; both ids must be non-null.
	 */
	public List<Association> getAssociations(String sourceEnityId,
			String targetDomainClassId) {
		List<Association> result = new ArrayList<Association>();
		for (Association association : getAssociationsWithoutAssignedUserAssociations()) {
			if ((sourceEnityId.equals(association.getSourceDomainClassId()) && targetDomainClassId
					.equals(association.getTargetDomainClassId()))) {
				result.add(association);
			} else if (targetDomainClassId.equals(association
					.getSourceDomainClassId())
					&& sourceEnityId.equals(association
							.getTargetDomainClassId())) {
				result.add(association);
			}
		}
		return result;
	}

	public String getName() {
		return "SyncModel";
	}

	/**
	 * Every node is unregistered. A domain class also has its attributes unregistered and is
	 * detached from its package or from the root list; other node types stay in their parents'
	 * lists.
	 */
	public void remove(SyncNode node) {
		unregisterNode(node);
		SyncNode parent = node.getParent();
		if (node instanceof DomainClass) {
			DomainClass removedDomainClass = (DomainClass) node;
			List<Attribute> attributes = removedDomainClass.getAttributes();
			for (Attribute attribute : attributes) {
				unregisterNode(attribute);
			}
			if (parent instanceof DomainClassPackage) {
				DomainClassPackage domainClassPackage = (DomainClassPackage) parent;
				domainClassPackage.removeNode(node);
			} else {
				this.domainClasses.remove(node);
			}
		}
	}

	/**
	 * Unlike remove, this detaches the node from the root lists without touching the registry.
	 */
	protected void removeNode(SyncNode node) {
		if (node instanceof DomainClass) {
			domainClasses.remove(node);
		} else if (node instanceof Association) {
			associations.remove(node);
		}
	}
	
	/**
	 * Drops the class from the top-level list only; the registry and the packages are left
	 * untouched.
	 */
	public void detachDomainClass(DomainClass domainClass){
	    domainClasses.remove(domainClass);
	}

	/**
	 * The order is domain classes, packages, then associations; unlike the other getChildren
	 * overrides, the returned list is mutable.
	 */
	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(domainClasses);
		children.addAll(packages);
		children.addAll(associations);
		return children;
	}

	/**
	 * Scans in registration order and skips removed nodes and packages. Any non-INOUT node means
	 * changes. The first childless INOUT node that is not a generalization ends the scan and
	 * answers true.
	 */
	public boolean changesFound() {
		for (SyncNode node : getAllNodes()) {
			// Nodes with no operation set also pass this test, since null differs from REMOVE.
			if (Operation.REMOVE != node.getOperation() && !(node instanceof DomainClassPackage)) {
				if (node.getStatus() != Status.INOUT) {
					return true;
				} else if (node.getStatus() == Status.INOUT 
						&& node.getChildren().isEmpty()
						&& !(node instanceof Generalization)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Marks nodes with status IN, and childless nodes with status INOUT, for import; other nodes
	 * keep their current operation.
	 */
	public void importAll() {
		for (SyncNode node : getAllNodes()) {
			if (Status.IN == node.getStatus()){
				node.setOperation(Operation.IMPORT);
			} else if (Status.INOUT == node.getStatus() 
					&& node.getChildren().isEmpty()){
				node.setOperation(Operation.IMPORT);
			}
		}
	}
}
