/*
 * Shows a mobile domain class beside its server class. The left form holds the id, enclosing
 * package, name, service class and methods; the right form holds the server class's id, dotted
 * package path and name. For INOUT classes, the stored serverResource and serverResourceMethods
 * values of the mobile element are compared with the model, and each differing one shows "stored
 * -> model" and is flagged dirty.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.google.common.base.Joiner;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.DomainClassPackage;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DomainClassPanel extends ElementPanel<DomainClass> {

	private Text mobileId;
	private Text mobileName;
	private Text mobilePackage;
	private Text mobileServerName;
	private Text mobileServerMethods;
	private Text serverId;
	private Text serverName;
	private Text serverPackage;

	public DomainClassPanel(SynchronizationPage page, Composite parent,
			WizardContext context) {
		super(page, parent, context);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		mobileId = createTextField("Identifier", form).second;
		mobilePackage = createTextField("Package", form).second;
		mobileName = createTextField("Name", form).second;
		mobileServerName = createTextField("Service Class", form).second;
		mobileServerMethods = createTextField("Methods", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		serverId = createTextField("Identifier", form).second;
		serverPackage = createTextField("Package", form).second;
		serverName = createTextField("Name", form).second;
	}

	@Override
	protected String getRighText(DomainClass element) {
		return element.getServerClass().valueOf("@name");
	}

	@Override
	protected Image getRightImage(DomainClass element) {
		return WebMLElementLabelProvider.INSTANCE.getImage(element
				.getServerClass());
	}

	@Override
	protected void fillItems(DomainClass domainClass) {
		// Only a DomainClassPackage parent supplies a package name; any other parent leaves the
		// field empty.
		if (domainClass.getParent() instanceof DomainClassPackage) {
			mobilePackage
					.setText(((DomainClassPackage) domainClass.getParent())
							.getPackageName());
		} else {
			mobilePackage.setText("");
		}
		mobileId.setText(domainClass.getId());
		mobileName.setText(domainClass.getName());

		String classServerName = domainClass.getServerName();
		String serverMethods = domainClass.getServerMethods();
		// Cleared before the INOUT check so that marks from an earlier fill do not remain.
		setDirty(mobileServerName, false);
		setDirty(mobileServerMethods, false);
		// Needs the mobile element for this id to exist. For example, a stored "OrderService" and
		// a model "OrderApi" give "OrderService -> OrderApi".
		if (domainClass.getStatus() == Status.INOUT) {
			String currentServerName = getSyncModel().getMobileElementById(
					domainClass.getId()).valueOf("@serverResource");
			if (!currentServerName.equals(classServerName)) {
				classServerName = currentServerName + " -> " + classServerName;
				setDirty(mobileServerName, true);
			}

			String currentServerMethods = getSyncModel().getMobileElementById(
					domainClass.getId()).valueOf("@serverResourceMethods");
			if (!currentServerMethods.equals(serverMethods)) {
				serverMethods = currentServerMethods + " -> " + serverMethods;
				setDirty(mobileServerMethods, true);
			}

		}

		mobileServerName.setText(classServerName);
		mobileServerMethods.setText(serverMethods);
		serverId.setText(domainClass.getServerClass().valueOf("@id"));
		serverPackage.setText(getPackageName(domainClass.getServerClass()));
		serverName.setText(domainClass.getServerClass().valueOf("@name"));
	}

	/**
	 * Walks up the server class's parents while they are packages, inserting each name at the
	 * front so the outermost comes first. A class in package b inside package a gives "a.b". The
	 * walk stops at the first parent that is not a package, and a class with no package parents
	 * gives the empty string.
	 */
	private String getPackageName(IDomainClass serverClass) {
		List<String> packages = new ArrayList<String>();
		for (IMFElement parent = serverClass.getParentElement(); parent instanceof IPackage; parent = parent.getParentElement()) {
			packages.add(0, parent.valueOf("@name"));
		}
		return Joiner.on(".").join(packages);
	}

}
