/*
 * Model element for the UserServices element name, with its own update and post-update strategies.
 * It resolves the domain class its userClass attribute refers to, falling back to a default id,
 * and lists its operation child elements.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.UserServicesPostUpdateStrategy;
import com.cyderex.ide.core.operations.UserServicesUpdateStrategy;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class UserServices extends WebMLElement implements IUserServices {
	public static final QName QNAME = getQName("UserServices");
	private final static Class<IUserServices> PUBLIC_TYPE = IUserServices.class;
	
	/**
	 * Static and shared by all instances of this class.
	 */
	private final static IMFUpdateStrategy<?> UPDATE_STRATEGY = new UserServicesUpdateStrategy();
	private final static IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new UserServicesPostUpdateStrategy();

	public UserServices(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IUserServices> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IDomainClass getUserDomainClass() {
		String idRef = valueOf("@userClass");
		if (Strings.isNullOrEmpty(idRef)) {
			idRef = "User";
		}		
		return (IDomainClass) getElementById(idRef);
	}

	@SuppressWarnings("unchecked")
	public final List<IUserServiceOperation> getUserServiceOperationList() {
		// Selects with the pattern "UserServiceOperation" and returns the list under an unchecked
		// cast, without checking the elements' types.
		return selectElements("UserServiceOperation", null);
	}
}
