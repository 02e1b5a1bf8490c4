/*
 * Reads a server association element into its source class id and, for each of the two roles, the
 * role id and a valid field-name form of the role's name.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.lang.ClassHelper;

import org.dom4j.Element;

final class AssociationsHelperInfo {

	public final String associationId1;

	public final String serverProperty1;

	public final String associationId2;

	public final String serverProperty2;

	public final String sourceClassId;

	/**
	 * Throws IllegalStateException when sourceClass is missing or empty. Each role is handled in
	 * the same order, role 1 then role 2.
	 */
	AssociationsHelperInfo(Element serverAssociationElement)
			throws MissingDataServiceElementException {
		this.sourceClassId = serverAssociationElement
				.attributeValue("sourceClass");
		Preconditions.checkState(!Strings.isNullOrEmpty(sourceClassId));
		// a missing role element falls back to the role's element name
		Element ar1 = serverAssociationElement
				.element("AssociationRole1");
		if (ar1 != null) {
			this.associationId1 = ar1
					.attributeValue("id");
			// The name attribute is used when present, otherwise the role id. Example: a role with
			// id r7 and no name gives toValidFieldName("r7").
			this.serverProperty1 = ClassHelper.toValidFieldName(ar1
					.attributeValue("name",
							this.associationId1));
		} else {
			this.associationId1 = "AssociationRole1";
			this.serverProperty1 = "AssociationRole1";
		}
		// An empty property name throws MissingDataServiceElementException carrying the role id,
		// and role 2 is then not read.
		if (Strings.isNullOrEmpty(serverProperty1)) {
			throw new MissingDataServiceElementException(
					serverAssociationElement, associationId1);
		}
		Element ar2 = serverAssociationElement
				.element("AssociationRole2");
		if (ar2 != null) {
			this.associationId2 = ar2
					.attributeValue("id");
			this.serverProperty2 = ClassHelper.toValidFieldName(ar2
					.attributeValue("name",
							this.associationId2));
		} else {
			this.associationId2 = "AssociationRole2";
			this.serverProperty2 = "AssociationRole2";
		}
		if (Strings.isNullOrEmpty(serverProperty2)) {
			throw new MissingDataServiceElementException(
					serverAssociationElement, associationId2);
		}
	}

}
