/*
 * A child node of a domain class recording that the class extends another class, which is given by
 * id. Its id combines the subclass id and the super class id. Its display name resolves the super
 * class either from the sync tree or from the mobile model.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.Status;

import java.security.InvalidParameterException;

import org.eclipse.swt.graphics.Image;

public class Generalization extends SyncNode {

	private final String superDomainClassId;

	protected Generalization(DomainClass domainClass, String superDomainClassId, Status status, MobileSyncModel syncModel) {
		super("Generalization", status, domainClass, syncModel);
		if (domainClass == null){
			throw new InvalidParameterException("Missing sub class");
		}
		if (superDomainClassId == null){
			throw new InvalidParameterException("Missing super class id");
		}
		this.superDomainClassId = superDomainClassId;
		// setId registers the node in the model under this composite id; for example, subclass id
		// A and super id B give A_B.
		setId(domainClass.getId()+"_"+superDomainClassId);
	}

	public DomainClass getParent() {
		return (DomainClass) super.getParent();
	}
	public DomainClass getDomainClass() {
		return getParent();
	}

	public String getSuperDomainClassId() {
		return superDomainClassId;
	}

	public String getDiffName() {
		String superEntName = superDomainClassId;
		// Ids starting with # are looked up among the sync nodes. Any other id is read from the
		// mobile model element's name attribute.
		if (superEntName.startsWith("#")){
			superEntName = getNodeById(superEntName).getName();
		} else {
			superEntName = getSyncModel().getMobileElementById(superEntName).valueOf("@name");
		}

		return "GENERALIZATION: "+getParent().getName() +"  -->  "+superEntName;
	}
	@Override
	public Image getMobileImage() {
		return getServerImage();
	}

	@Override
	public Image getServerImage() {
		return MobileUIImages.get(MobileUIImages.Key.SUB_CLASS);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getStatus()+"GEN ");
		sb.append("superClass: "+superDomainClassId);
		return sb.toString();
	}
}
