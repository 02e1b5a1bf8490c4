/*
 * Shared string keys for attribute labels and attribute names (OIDs, remote OIDs, created/updated
 * timestamps and unsent-change timestamps), plus a comparator that orders model elements by their
 * name attribute.
 */
package com.cyderex.ide.mobile.ui;

import com.cyderex.commons.mf.IMFElement;

import java.util.Comparator;

public interface Constants {

	public static final String SERVER_CLASS_ATTR_LABEL = "Server Class";
	public static final String SERVER_ATTRIBUTE_ATTR_LABEL = "Server Attribute";
	public static final String SERVER_ASSOCIATION_ATTR_LABEL = "Server Association";
	
	public static final String SERVER_OID_ATTRIBUTE_NAME = "OID";

	public static final String REMOTE_OID_ATTRIBUTE_NAME = "remoteOid";
	public static final String IMPLICIT_OID_ATTRIBUTE = "implicitOid";
	public static final String CREATED_AT_ATTRIBUTE_NAME = "createdAt";
	public static final String UPDATED_AT_ATTRIBUTE_NAME = "updatedAt";
	/**
	 * The remote variants contain a space, so they are separate keys from the camelCase createdAt
	 * and updatedAt names.
	 */
	public static final String REMOTE_CREATED_AT_ATTRIBUTE_NAME = "remote createdAt";
	public static final String REMOTE_UPDATED_AT_ATTRIBUTE_NAME = "remote updatedAt";
	public static final String UNSENT_CREATE_TIMESTAMP_ATTRIBUTE = "unsentCreateTimestamp";
	public static final String UNSENT_UPDATE_TIMESTAMP_ATTRIBUTE = "unsentUpdateTimestamp";
	public static final String CREATE_TIMESTAMP_ATTRIBUTE = "createTimestamp";
	public static final String UPDATE_TIMESTAMP_ATTRIBUTE = "updateTimestamp";
	
	public static final String OID_ATTRIBUTE_NAME = "oid";
	public static final String USER_OID_ATTRIBUTE = "userOID";

	Comparator<IMFElement> MF_NAME_COMPARATOR = new Comparator<IMFElement>() {
		@Override
		public int compare(IMFElement o1, IMFElement o2) {
			return o1.valueOf("@name").compareToIgnoreCase(o2.valueOf("@name"));
		}
	};

}
