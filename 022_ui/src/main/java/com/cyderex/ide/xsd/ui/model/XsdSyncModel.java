/*
 * Serves as the root of the sync tree and the registry for all of its nodes. It holds the
 * top-level entities, packages and relationships, and an id-to-node map that SyncNode.setId fills
 * through registerNode. The findNodes variants, getAllNodes, changesFound and importAll all walk
 * that map rather than the tree, so they only see nodes that have been given an id. remove and
 * removeNode detach nodes from both the map and the lists.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.xsd.ui.EntityDuration;
import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XsdSyncModel extends SyncNode{

	private final IDomainModel dataModel;
	private List<EntityPackage> packages;
	private List<Entity> entities;
	private List<Relationship> relationships;
	/**
	 * Id index for the whole tree; it keeps insertion order, and a node whose id changes is
	 * removed and put again, so it moves to the end.
	 */
	private LinkedHashMap<String, SyncNode> nodesById;
	private EntityDuration entityDuration;
	
	protected XsdSyncModel(IDomainModel dataModel) {
		// The root passes null as its own model; nodes created here receive this instance as both
		// parent and model.
		super("XSDSyncModel",Status.NONE,null,null);
		this.dataModel=dataModel;
		nodesById = new LinkedHashMap<String, SyncNode>();
		entities=new ArrayList<Entity>();
		packages=new ArrayList<EntityPackage>();
		relationships=new ArrayList<Relationship>();
	}
	
	public EntityPackage addPackage(Status status){
		EntityPackage pkg = new EntityPackage(status,this,this);
		packages.add(pkg);
		return pkg;
	}

	public IDomainModel getDataModel() {
		return dataModel;
	}

	public void setEntityDuration(EntityDuration duration) {
		this.entityDuration = duration;
	}
	
	public EntityDuration getEntityDuration() {
		// Falls back to EntityDuration.DEFAULT while no duration has been set.
		return entityDuration!=null?entityDuration:EntityDuration.DEFAULT;
	}

	public List<EntityPackage> getPackages() {
		return Collections.unmodifiableList(packages);
	}
	
	public List<Entity> getEntities() {
		return Collections.unmodifiableList(entities);
	}
	
	public Entity addEntity(Status status){
		return addEntity(null,status);
	}

	/**
	 * An entity created inside a package is stored only in that package, not in this model's
	 * top-level entities list.
	 */
	public Entity addEntity(EntityPackage pkg,Status status){
		Entity entity=null;
		if(pkg!=null){
			entity=new Entity(status,pkg,this);
			pkg.addEntity(entity);
		}else{
			entity=new Entity(status,this,this);
			entities.add(entity);
		}
		return entity;
	}


	
	public List<Relationship> getRelationships() {
		// Unlike the other getters, this returns the backing list itself, so changes made by
		// callers alter the model.
		return relationships;
	}
	
	public Relationship addRelationship(String sourceEntityId, String targetEntityId, Status status){
		Relationship rel = new Relationship(sourceEntityId, targetEntityId, status, this, this);
		relationships.add(rel);
		return rel;
	}
	
	/**
	 * Search in the whole tree
	 */
	@Override
	public SyncNode getNodeById(String id){
		return nodesById.get(id);
	}
	
	@Override
	public IMFElement getWebMLElementById(String id){
		return dataModel.getElementById(id);
	}
	
	/**
	 * Return all nodes registered in the syncModel
	 */
	public List<SyncNode> getAllNodes(){
		// A fresh snapshot in registration order, taken from the id index rather than from the
		// child lists.
		List<SyncNode> result=new ArrayList<SyncNode>();
		for(Map.Entry<String, SyncNode> entry:nodesById.entrySet()){
			result.add(entry.getValue());
		}
		return result;
	}
	
	protected void unregisterNode(SyncNode node){
		nodesById.remove(node.getId());
	}
	
	protected void registerNode(SyncNode node){
		nodesById.put(node.getId(),node);
	}
	
	/**
	 * A node is added at most once, even if it matches several of the given classes, because of
	 * the break; subclasses match through isAssignableFrom, and the cast to T is unchecked.
	 */
	public <T extends SyncNode> List<T> findNodes(@SuppressWarnings("unchecked") Class<? extends SyncNode>... filterClass){
		List<T> result=new ArrayList<T>();
		for(SyncNode node:getAllNodes()){
			for(Class<? extends SyncNode> clazz:filterClass){
				if(clazz.isAssignableFrom(node.getClass())){
					result.add((T) node);
					break;
				}
			}
		}
		return result;
	}
	
	public <T extends SyncNode> List<T> findNodes(Class<? extends SyncNode> filterClass){
		List<T> result=new ArrayList<T>();
		for(SyncNode node:getAllNodes()){
			if(filterClass.isAssignableFrom(node.getClass())){
				result.add((T) node);
			}
		}
		return result;
	}
	
	public <T extends SyncNode> List<T> findNodes(Class<? extends SyncNode> filterClass,Status status){
		List<T> result=new ArrayList<T>();
		for(SyncNode node:getAllNodes()){
			// Status and operation are compared by identity, so a null argument matches only nodes
			// whose value is also null.
			if(filterClass.isAssignableFrom(node.getClass()) && 
					node.getStatus()==status){
				result.add((T) node);
			}
		}
		return result;
	}


	public <T extends SyncNode> List<T> findNodes(Class<? extends SyncNode> filterClass,Operation operation){
		List<T> result=new ArrayList<T>();
		for(SyncNode node:getAllNodes()){
			if(filterClass.isAssignableFrom(node.getClass()) && 
					node.getOperation()==operation){
				result.add((T) node);
			}
		}
		return result;
	}

	public <T extends SyncNode> List<T> findNodes(Class<? extends SyncNode> filterClass,Status status,Operation operation){
		List<T> result=new ArrayList<T>();
		for(SyncNode node:getAllNodes()){
			if(filterClass.isAssignableFrom(node.getClass()) && 
					node.getOperation()==operation && node.getStatus()==status){
				result.add((T)node);
			}
		}
		return result;
	}
	
	/**
	 * sourceEnityId must not be null, since equals is called on it.
	 */
	public List<Relationship> getOutgoingRelationships(String sourceEnityId) {
		List<Relationship> result = new ArrayList<Relationship>();
		for(Relationship rel: getRelationships()){
			if(sourceEnityId.equals(rel.getSourceDomainClassId()))
				result.add(rel);
		}
		return result;
	}
	
	/**
	 * Matches in both directions; for ids A and B, the relationships A->B and B->A are both
	 * returned, and a self-relationship A->A is added only once because of the else-if.
	 */
	public List<Relationship> getRelationships(String sourceEnityId, String targetEntityId) {
		List<Relationship> result = new ArrayList<Relationship>();
		for(Relationship rel: getRelationships()){
			if(sourceEnityId.equals(rel.getSourceDomainClassId()) &&
					targetEntityId.equals(rel.getTargetDomainClassId())){
				result.add(rel);
			} else if(targetEntityId.equals(rel.getSourceDomainClassId()) &&
					sourceEnityId.equals(rel.getTargetDomainClassId())) {
				result.add(rel);
			}
		}
		return result;
	}
	
	@Override
	public String getName() {
		return "SyncModel";
	}
	
	/**
	 * Entities lose their own index entry and those of their attributes, then leave their package
	 * or the top-level list; for any other node type only the index entry is dropped and the node
	 * stays in its list.
	 */
	public void remove(SyncNode node) {
		unregisterNode(node);
		SyncNode parent = node.getParent();
		if (node instanceof Entity) {
			for(Attribute attribute:((Entity)node).getAttributes()) {
				unregisterNode(attribute);
			}
			if(parent instanceof EntityPackage) {
				((EntityPackage) parent).removeNode(node);
			}
			else {
				entities.remove(node);
			}
		}
	}
	
	/**
	 * Only entities and relationships are handled here; any other node is ignored.
	 */
	protected void removeNode(SyncNode node) {
		if(node instanceof Entity) {
			entities.remove(node);
		}
		else if(node instanceof Relationship) {
			relationships.remove(node);
		}
		
	}
	public void detachEntity(Entity entity) {
		entities.remove(entity);
	}


	@Override
	public List<SyncNode> getChildren() {
		// Built anew on each call, with entities first, then packages, then relationships;
		// entities held by packages are reached through the package's own children.
		List<SyncNode> children = new ArrayList<>();
		children.addAll(entities);
		children.addAll(packages);
		children.addAll(relationships);
		return children;
	}


	/**
	 * Nodes marked REMOVE and packages are skipped. Any other node that is not INOUT counts as a
	 * change. The first INOUT leaf that is not a Generalization then gives true.
	 */
	public boolean changesFound() {
		for(SyncNode node: getAllNodes()) {
			if(Operation.REMOVE == node.getOperation()) {
				continue;
			}
	
			if(node instanceof EntityPackage) {
				continue;
			}
			
			if(node.getStatus() != Status.INOUT){
				return true;
			}
			
			if(node.getStatus() == Status.INOUT && node.getChildren().isEmpty() && !(node instanceof Generalization)){
				return true;
			}
		} 
		return false;	
	}
	public void importAll() {
		// Registered nodes with status IN, and INOUT nodes without children, are marked IMPORT;
		// all other nodes keep their current operation.
		for(SyncNode node: getAllNodes()) {
				if(Status.IN==node.getStatus()){
					node.setOperation(Operation.IMPORT);
				} else if (Status.INOUT==node.getStatus() && node.getChildren().isEmpty()){
					node.setOperation(Operation.IMPORT);
				} 
		} 
	}
	
	

}
