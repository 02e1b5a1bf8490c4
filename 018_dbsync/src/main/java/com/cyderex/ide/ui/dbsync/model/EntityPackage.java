/*
 * Models a named package node in the sync tree that groups entities and nested packages. Its id is
 * the dotted path of model names from itself up to the owning sync model, so the id depends on the
 * parent chain. Child packages are created on first lookup by name and reused afterwards.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dbsync.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public class EntityPackage extends SyncNode {

	// the entities contained in the package
	private List<Entity> entities;

	// the packages contained in the package, by name
	private Map<String, EntityPackage> packageMap;

	private List<EntityPackage> packages;

	public EntityPackage(String name, SyncNode parent, DBSyncModel syncModel) {
		super("Package", Constants.Status.NONE, parent, syncModel);
		setModelName(name);
		entities = new ArrayList<Entity>();
		packages = new ArrayList<EntityPackage>();
		packageMap = new HashMap<String, EntityPackage>();
		// Registration must come after setModelName, because the sync model keys the node by
		// getId, which is built from the model name.
		syncModel.registerNode(this);
	}

	/**
	 * The id is always derived from the package path, so it cannot be assigned directly.
	 */
	public void setId(String id) {
		throw new UnsupportedOperationException(
				"Cannot set id on class packages");
	}

	public String getId() {
		return getPackageName();
	}

	public EntityPackage locatePackage(String name) {
		// The map is keyed by the simple child name, not the dotted path, so repeated calls with
		// one name return the same child.
		EntityPackage pkg = packageMap.get(name);
		if (pkg == null) {
			pkg = new EntityPackage(name, this, getSyncModel());
			pkg.setModelName(name);
			packages.add(pkg);
			packageMap.put(name, pkg);
		}
		return pkg;
	}
	
	public List<Entity> getEntities() {
		return Collections.unmodifiableList(entities);
	}

	protected void addEntity(Entity entity) {
		this.entities.add(entity);
	}

	public List<EntityPackage> getPackages() {
		return Collections.unmodifiableList(packages);
	}

	@Override
	public String getDatabaseName() {
		return getModelName();
	}

	@Override
	public String getLabel() {
		return getModelName();
	}

	@Override
	public Image getImage() {
		return WebMLImages.PACKAGE.get();
	}

	protected void removeNode(SyncNode node) {
		// Only entities are removed; nested packages and other node types are left untouched.
		if (node instanceof Entity)
			this.entities.remove(node);
	}

	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(entities);
		children.addAll(packages);
		return children;
	}

	public String getPackageName() {
		List<String> tokens = new ArrayList<String>();
		SyncNode pkg = this;
		// For a package "b" inside "a" directly under the sync model, names are prepended to give
		// ["a","b"], joined as "a.b"; the walk stops at the sync model or a null parent.
		while (pkg != null) {
			if (pkg == getSyncModel())
				break;
			tokens.add(0, pkg.getModelName());
			pkg = pkg.getParent();
		}
		return StringUtils.join(tokens, ".");
	}
}
