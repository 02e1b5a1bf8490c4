/*
 * User service operation element whose type attribute selects register, login or update through
 * the nested enum.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IUserServiceOperation extends IMFElement, IWebMLElement {

	String QUALIFIED_NAME = "UserServiceOperation";
	String TYPE_ATTRIBUTE_NAME = "type";
	String ASSIGNED_ROLES_ATTRIBUTE_NAME = "assignedRoles";

	enum Type {

		Register("register", "Register"), Login("login", "Login"), Update("update", "Update");

		/**
		 * The code holds the lowercase form and the label the capitalized one; for example, Login
		 * has code login.
		 */
		public final String code;
		public final String label;

		private Type(String code, String label) {
			this.code = code;
			this.label = label;
		}
	}

	Type getType();
}
