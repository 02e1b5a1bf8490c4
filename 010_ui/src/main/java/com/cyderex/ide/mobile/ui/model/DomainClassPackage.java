/*
 * A tree node that groups domain classes and nested packages under the sync model, and derives a
 * dotted package name by walking up its parents. Nested packages are created through addPackage,
 * while domain classes are attached by the model through addDomainClass. Both lists are exposed
 * only as read-only views.
 */
package com.cyderex.ide.mobile.ui.model;

import com.google.common.base.Joiner;
import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class DomainClassPackage extends SyncNode {

	private List<DomainClass> domainClasses;
	private List<DomainClassPackage> packages;

	public DomainClassPackage(Status status, SyncNode parent,
			MobileSyncModel syncModel) {
		super("Package", status, parent, syncModel);
		domainClasses = new ArrayList<DomainClass>();
		packages = new ArrayList<DomainClassPackage>();
		// The node is registered while its id is still unset, so the model map holds it under a
		// null key until setId moves it to its real id.
		syncModel.registerNode(this);
	}

	public DomainClassPackage addPackage(Status status) {
		DomainClassPackage pkg = new DomainClassPackage(status, this,
				getSyncModel());
		packages.add(pkg);
		return pkg;
	}

	public List<DomainClass> getDomainClasses() {
		return Collections.unmodifiableList(domainClasses);
	}

	protected void addDomainClass(DomainClass domainClass) {
		domainClasses.add(domainClass);
	};

	public List<DomainClassPackage> getPackages() {
		return Collections.unmodifiableList(packages);
	}

	/**
	 * Only domain classes are removed here; nested packages and any other node type are ignored.
	 */
	protected void removeNode(SyncNode node) {
		if (node instanceof DomainClass) {
			domainClasses.remove(node);
		}
	}

	@Override
	public List<SyncNode> getChildren() {
		// Domain classes come before nested packages in the returned list.
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(domainClasses);
		children.addAll(packages);
		return Collections.unmodifiableList(children);
	}

	/**
	 * Walks from this package up through its parents until it reaches the model or null,
	 * prepending each name; for a package b inside a package a, the result is a.b.
	 */
	public String getPackageName() {
		List<String> tokens = new ArrayList<String>();
		SyncNode pkg = this;
		while (pkg != null && pkg != getSyncModel()) {
			tokens.add(0, pkg.getName());
			pkg = pkg.getParent();
		}
		return Joiner.on('.').join(tokens);
	}

	@Override
	public String getDiffName() {
		return getName();
	}

	@Override
	public Image getMobileImage() {
		return getServerImage();
	}

	@Override
	public Image getServerImage() {
		return MobileUIImages.get(MobileUIImages.Key.PACKAGE);
	}
}
