/*
 * Defines the base node of a synchronisation tree that links ids from the domain model with
 * locations in XSD schemas. Each node has a fixed type and status, an optional operation, a parent
 * link and the XsdSyncModel it belongs to. That model keeps an id index which setId updates, so
 * lookups by id go through the shared model. Subclasses supply children by overriding getChildren,
 * which toString, getDescendant and the model's traversals all build on. setXsdLocation attaches
 * the schema, collection, schema object and QName path once they are resolved.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.swt.graphics.Image;

public class SyncNode implements Comparable<SyncNode> {
	protected static String COMPARATOR_SYMBOL=" <=> ";
	/**
	 * Returned by the base getChildren, so every node that does not override it hands out this
	 * same list instance.
	 */
	private static final List<SyncNode> EMPTY_LIST = new ArrayList<SyncNode>();

	private final XsdSyncModel syncModel;
	private final String type;
	private String id;
	private String name;
	private final Status status;
	private Operation operation;
	private SyncNode parent;
	/**
	 * Ids of nodes that may influence this one, kept once each and in the order they were added.
	 */
	private Set<String> dependencies;
	private IXsdProvider xsdProvider;
	private XmlSchema xmlSchema;
	private XmlSchemaCollection schemas;
	private XmlSchemaObject xmlSchemaObject;
	private List<QName> xmlSchemaObjectPath;
	

	/**
	 * type and status are required, while parent and syncModel may be null; the root XsdSyncModel
	 * passes null for both.
	 */
	protected SyncNode(String type, Status status, SyncNode parent, XsdSyncModel syncModel) {
		if(type==null){
			throw new InvalidParameterException("Invalid 'type' parameter value");
		}
		if(status==null){
			throw new InvalidParameterException("Invalid 'status' parameter value");
		}
		this.type = type;
		this.status = status;
		this.parent = parent;
		this.syncModel=syncModel;
		this.dependencies = new LinkedHashSet<String>();
	}

	protected void setParent(SyncNode parent){
		this.parent=parent;
	}
	
	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		if(id==null){
			throw new InvalidParameterException("Invalid 'id' parameter");
		}
		// The node is removed from the model's index under its old id before the id changes, then
		// registered under the new one, so the index never keeps a stale key pointing at this
		// node.
		syncModel.unregisterNode(this);
		this.id = id;
		syncModel.registerNode(this);
	}

	public String getName() {
		// Passes id to Strings2.defaultIfEmpty as the default, so the displayed name can come from
		// the id when no name is set.
		return Strings2.defaultIfEmpty(name, id);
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

	public Image getModelImage() {
		return null;
	}

	public Image getXsdImage() {
		return null;
	}
	
	public SyncNode getParent() {
		return parent;
	}
	
	public XsdSyncModel getSyncModel() {
		return syncModel;
	}
	
	public SyncNode getNodeById(String id){
		return syncModel.getNodeById(id);
	}
	
	public IMFElement getWebMLElementById(String id){
		return getSyncModel().getWebMLElementById(id);
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	/**
	 * With name "Order" and id "e1" this gives "Order [e1]"; with a null id only the name is
	 * returned.
	 */
	public String getNameAndId() {
		String id = getId();
		if( id != null){
			return getName() + " [" + id + "]"; 
		}else{
			return getName();
		}
	}

	public List<SyncNode> getChildren(){
		return EMPTY_LIST;
	}
	
	/**
	 * Recursively collects children, grandchildren and so on into a hash set, so the order is lost
	 * and a node reached twice appears once; the result cannot be modified.
	 */
	public final Set<SyncNode> getDescendant(){
		Set<SyncNode> result=new HashSet<SyncNode>();
		for(SyncNode child:getChildren()){
			result.add(child);
			result.addAll(child.getDescendant());
		}
		return Collections.unmodifiableSet(result);
	}
	
	public void addDependency(String depId){
		dependencies.add(depId);
	}
	
	/**
	 * @return the ids of the dependencies that may influence this node
	 */
	public Set<String> getDependencies(){
		return Collections.unmodifiableSet(dependencies);
	}
	
	
	public void setXsdLocation(IXsdProvider xsdProvider,XmlSchema schema, XmlSchemaCollection schemas, XmlSchemaObject xmlSchemaObject, List<QName> path) {
		if(xsdProvider==null){
			throw new InvalidParameterException("Null xsdProvider parameter");
		}
		if(schema==null){
			throw new InvalidParameterException("Null schema parameter");
		}
		if(schemas==null){
			throw new InvalidParameterException("Null schemas parameter");
		}
		if(xmlSchemaObject==null){
			throw new InvalidParameterException("Null xmlSchemaObject parameter");
		}
		if(path==null){
			throw new InvalidParameterException("Null path parameter");
		}
		this.xsdProvider = xsdProvider;
		this.xmlSchema = schema;
		this.schemas = schemas;
		this.xmlSchemaObject = xmlSchemaObject;
		// The path is copied before it is wrapped, so later changes to the caller's list do not
		// show through getXmlSchemaObjectPath.
		this.xmlSchemaObjectPath = Collections.unmodifiableList(new ArrayList<QName>(path));
	}

	public IXsdProvider getXsdProvider() {
		return xsdProvider;
	}

	public XmlSchema getXmlSchema() {
		return xmlSchema;
	}

	public XmlSchemaCollection getXmlSchemaCollection() {
		return schemas;
	}

	public XmlSchemaObject getXmlSchemaObject() {
		return xmlSchemaObject;
	}

	public List<QName> getXmlSchemaObjectPath() {
		return xmlSchemaObjectPath;
	}
	
	
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder("{");
		sb.append("id:").append(getId());
		sb.append("name:").append(getName());
		// Each child is rendered through its own toString, so the whole subtree is nested inside
		// the braces, with children separated by a comma and a newline.
		Iterator<SyncNode> iterator = getChildren().iterator();
		while(iterator.hasNext()) {
			SyncNode node = iterator.next();
			sb.append("  ").append(node);
			if(iterator.hasNext()) {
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
		// Orders by type and then by name, both ignoring case; for example, two nodes of type
		// "Entity" named "alpha" and "Beta" compare by name, so "alpha" sorts first.
		int typeComp = getType().compareToIgnoreCase(o.getType());
		if(typeComp==0) {
			return getName().compareToIgnoreCase(o.getName());
		}
		return typeComp;
	}
}
