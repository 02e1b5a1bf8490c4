/*
 * Package node in the XSD sync tree that groups entities and nested packages. It registers itself
 * with the sync model during construction and builds its dotted package name by walking up the
 * parent chain.
 */
package com.cyderex.ide.xsd.ui.model;

import com.google.common.base.Joiner;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EntityPackage extends SyncNode {
	private List<Entity> entities;
	private List<EntityPackage> packages;

	public EntityPackage(Status status, SyncNode parent, XsdSyncModel syncModel) {
		super("Package", status, parent, syncModel);
		this.entities = new ArrayList<Entity>();
		this.packages = new ArrayList<EntityPackage>();
		// Registration runs in the constructor, so a package made by addPackage is known to the
		// sync model before it is added to its parent's list.
		syncModel.registerNode(this);
	}

	public EntityPackage addPackage(Status status) {
		EntityPackage p = new EntityPackage(status, this, getSyncModel());
		this.packages.add(p);
		return p;
	}

	public List<Entity> getEntities() {
		return Collections.unmodifiableList(entities);
	}

	protected void addEntity(Entity entity) {
		this.entities.add(entity);
	}

	public List<EntityPackage> getPackages() {
		return Collections.unmodifiableList(this.packages);
	}

	/**
	 * Only entities are removed; any other node type passed in is ignored.
	 */
	protected void removeNode(SyncNode node) {
		if (node instanceof Entity) {
			this.entities.remove(node);
		}
	}

	@Override
	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(this.entities);
		children.addAll(this.packages);
		// Entities come before sub-packages, and the list is a fresh snapshot wrapped read-only.
		return Collections.unmodifiableList(children);
	}

	public String getPackageName() {
		List<String> tokens = new ArrayList<String>();
		SyncNode p = this;
		// The walk stops at the sync model root or a null parent and prepends each name. For
		// example, package b under package a under the root yields "a.b".
		while (p != null && p != this.getSyncModel()) {
			tokens.add(0, p.getName());
			p = p.getParent();
		}
		return Joiner.on('.').join(tokens);
	}

	@Override
	public String getDiffName() {
		return getName();
	}

	@Override
	public Image getModelImage() {
		return XsdImages.get(XsdImages.Key.PACKAGE);
	}

	@Override
	public Image getXsdImage() {
		return XsdImages.get(XsdImages.Key.XSD);
	}

}
