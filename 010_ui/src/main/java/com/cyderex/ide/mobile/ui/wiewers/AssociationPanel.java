/*
 * Shows one association side by side, with the mobile model's view in the left form and its
 * matching server association chain in the right form. Both halves are built by the ElementPanel
 * form hooks and then filled by fillItems. The server side can hold several server associations in
 * a row: their ids and names are joined, the source class comes from the first link and the target
 * class from the last. For INOUT associations, stored mobile values are compared with the model,
 * and each differing field shows "stored -> model" and is flagged dirty.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.AssociationRole;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AssociationPanel extends ElementPanel<Association> {

	private Text mobileId;
	private Text mobileName;
	private Text mobileSource;
	private Text mobileTarget;
	private Text mobileRole1Name;
	private Text mobileRole2Name;
	private Text mobileRole1Card;
	private Text mobileRole2Card;
	/**
	 * The server role names sit on the mobile side, and they receive the "stored -> model" text
	 * when the stored server property differs.
	 */
	private Text mobileServerRole1Name;
	private Text mobileServerRole2Name;
	/**
	 * Right-hand fields, filled from the server association chain and from the model's roles.
	 */
	private Text serverId;
	private Text serverName;
	private Text serverSource;
	private Text serverTarget;
	private Text serverRole1Name;
	private Text serverRole2Name;
	private Text serverRole1Card;
	private Text serverRole2Card;

	public AssociationPanel(SynchronizationPage page, Composite parent,
			WizardContext context) {
		super(page, parent, context);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		// Only the text widget, the second item of the returned pair, is kept for fillItems.
		mobileId = createTextField("Identifier", form).second;
		mobileName = createTextField("Name", form).second;
		mobileSource = createTextField("Source Class", form).second;
		mobileTarget = createTextField("Target Class", form).second;
		createSection(form, "Association Role 1");
		mobileRole1Name = createTextField("Name", form).second;
		mobileServerRole1Name = createTextField("Server Name", form).second;
		mobileRole1Card = createTextField("Cardinality", form).second;
		createSection(form, "Association Role 2");
		mobileRole2Name = createTextField("Name", form).second;
		mobileServerRole2Name = createTextField("Server Name", form).second;
		mobileRole2Card = createTextField("Cardinality", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		// Mirrors the left side but has no server-name fields, so each role section here has two
		// rows instead of three.
		serverId = createTextField("Identifier", form).second;
		serverName = createTextField("Name", form).second;
		serverSource = createTextField("Source Class", form).second;
		serverTarget = createTextField("Target Class", form).second;
		createSection(form, "Association Role 1");
		serverRole1Name = createTextField("Name", form).second;
		serverRole1Card = createTextField("Cardinality", form).second;
		createSection(form, "Association Role 2");
		serverRole2Name = createTextField("Name", form).second;
		serverRole2Card = createTextField("Cardinality", form).second;
	}

	@Override
	protected void fillItems(Association association) {
		mobileId.setText(association.getId());
		mobileName.setText(getLeftText(association));

		String sourceId = association.getSourceDomainClassId();
		// A "#"-prefixed id is resolved inside the association's own node tree as a DomainClass.
		// Any other id is looked up among the sync model's mobile elements, and its name attribute
		// is read. Either way the label reads like "Order   [#3]".
		if (sourceId.startsWith("#")) {
			DomainClass source = (DomainClass) association.getNodeById(sourceId);
			mobileSource.setText(source.getName() + "   [" + sourceId + "]");
		} else {
			mobileSource.setText(getSyncModel().getMobileElementById(sourceId)
					.valueOf("@name") + "   [" + sourceId + "]");
		}
		String targetId = association.getTargetDomainClassId();
		if (targetId.startsWith("#")) {
			DomainClass target = (DomainClass) association.getNodeById(targetId);
			mobileTarget.setText(target.getName() + "   [" + targetId + "]");
		} else {
			mobileTarget.setText(getSyncModel().getMobileElementById(targetId)
					.valueOf("@name") + "   [" + targetId + "]");
		}
		AssociationRole role1 = association.getRole1();
		AssociationRole role2 = association.getRole2();
		mobileRole1Name.setText(role1.getName());
		mobileRole2Name.setText(role2.getName());
		mobileRole1Card.setText(role1.getCardinality().value);
		mobileRole2Card.setText(role2.getCardinality().value);

		// Needs at least one server association. The ids are joined with dots, so a chain with ids
		// a1 and a2 gives "a1.a2".
		IAssociation[] serverAssociation = association.getServerAssociation();
		StringBuilder associationIdBuilder = new StringBuilder(
				serverAssociation[0].valueOf("@id"));
		for (int i = 1; i < serverAssociation.length; i++) {
			associationIdBuilder.append(".");
			associationIdBuilder.append(serverAssociation[i].valueOf("@id"));
		}
		serverId.setText(associationIdBuilder.toString());
		serverName.setText(getRighText(association));
		// The source comes from the first link of the chain and the target from the last, so a
		// multi-step chain shows its overall endpoints.
		serverSource.setText(serverAssociation[0].getSourceDomainClass()
				.valueOf("@name")
				+ "   [" + serverAssociation[0].getSourceDomainClass().valueOf(
						"@id") + "]");
		serverTarget.setText(serverAssociation[serverAssociation.length - 1]
				.getTargetDomainClass().valueOf("@name")
				+ "   ["
				+ serverAssociation[serverAssociation.length - 1]
						.getTargetDomainClass().valueOf("@id") + "]");

		// Server role names fall back to the empty string. These values may gain a "stored ->
		// model" prefix below before they are written to the mobile server name fields.
		String role1Name = Strings2.defaultIfEmpty(association.getRole1()
				.getServerName(),
				"");
		String role2Name = Strings2.defaultIfEmpty(association.getRole2()
				.getServerName(),
				"");

		serverRole1Card.setText(association.getRole1().getCardinality()
				.toString());
		serverRole2Card.setText(association.getRole2().getCardinality()
				.toString());

		serverRole1Name.setText(association.getRole1().getName());
		serverRole2Name.setText(association.getRole2().getName());

		// Resets every dirty flag first so that marks from an earlier fill do not carry over; only
		// the INOUT branch below sets them again.
		setDirty(mobileRole1Card, false);
		setDirty(mobileRole2Card, false);
		setDirty(mobileServerRole1Name, false);
		setDirty(mobileServerRole2Name, false);

		// Only INOUT associations are compared with the stored mobile association. That lookup may
		// return null, in which case nothing is marked.
		if (association.getStatus() == Status.INOUT) {
			IAssociation mobileAssociation = (IAssociation) getSyncModel()
					.getMobileElementById(association.getId());
			if (mobileAssociation != null) {
				// The stored maxCard attribute is turned into a Cardinality, and an unrecognised
				// value gives null and is ignored. Otherwise a differing value shows as "stored ->
				// model" in the mobile cardinality field.
				AssociationRole.Cardinality maxCardFound = AssociationRole.Cardinality.get(mobileAssociation.getAssociationRole1().valueOf("@maxCard"));
				if (maxCardFound != null && maxCardFound != role1.getCardinality()) {
					mobileRole1Card.setText(maxCardFound.value + " -> " + role1.getCardinality().value);
					setDirty(mobileRole1Card, true);
				}
				maxCardFound = AssociationRole.Cardinality.get(mobileAssociation.getAssociationRole2().valueOf("@maxCard"));
				if (maxCardFound != null && maxCardFound !=  role2.getCardinality()) {
					mobileRole2Card.setText(maxCardFound.value + " -> " + role2.getCardinality().value);
					setDirty(mobileRole2Card, true);
				}
			}

			// Example: with no server name in the model (role1Name is "") and a stored
			// serverProperty of "orders", the field becomes "orders -> " and is flagged dirty.
			if (mobileAssociation != null && !role1Name.equals(mobileAssociation.getAssociationRole1().valueOf("@serverProperty"))) {
				setDirty(mobileServerRole1Name, true);
				role1Name = mobileAssociation.getAssociationRole1().valueOf("@serverProperty") + " -> " + role1Name;
			}
			if (mobileAssociation != null && !role2Name.equals(mobileAssociation.getAssociationRole2().valueOf("@serverProperty"))) {
				setDirty(mobileServerRole2Name, true);
				role2Name = mobileAssociation.getAssociationRole2().valueOf("@serverProperty") + " -> " + role2Name;
			}

		}

		// Written after the comparison, so the field gets either the plain name or the combined
		// "stored -> model" text.
		mobileServerRole1Name.setText(Strings2.defaultIfEmpty(role1Name, ""));
		mobileServerRole2Name.setText(Strings2.defaultIfEmpty(role2Name, ""));
	}

	@Override
	protected String getLeftText(Association association) {
		return association.getName();
	}

	@Override
	protected String getRighText(Association association) {
		// Joins the server association names with underscores, so "a" and "b" give "a_b". When the
		// result is blank, the name is built from the chain's source and target classes instead,
		// each using its name or, if that is empty, its id.
		IAssociation[] serverAssociation = association.getServerAssociation();
		StringBuilder associationNameBuilder = new StringBuilder(
				serverAssociation[0].valueOf("@name"));
		for (int i = 1; i < serverAssociation.length; i++) {
			associationNameBuilder.append("_");
			associationNameBuilder
					.append(serverAssociation[i].valueOf("@name"));
		}
		String name = associationNameBuilder.toString();
		if (Strings2.isBlank(name)) {
			String srcName = Strings2.defaultIfEmpty(
					serverAssociation[0].getSourceDomainClass()
							.valueOf("@name"),
					serverAssociation[0].getSourceDomainClass().valueOf("@id"));
			String trgName = Strings2.defaultIfEmpty(
					serverAssociation[serverAssociation.length - 1]
							.getTargetDomainClass().valueOf("@name"),
					serverAssociation[serverAssociation.length - 1]
							.getTargetDomainClass().valueOf("@id"));
			return srcName + '_' + trgName;
		}
		return name;
	}

	@Override
	protected Image getRightImage(Association element) {
		// The label provider receives the whole server association array rather than a single
		// element.
		return WebMLElementLabelProvider.INSTANCE.getImage(element
				.getServerAssociation());
	}
}
