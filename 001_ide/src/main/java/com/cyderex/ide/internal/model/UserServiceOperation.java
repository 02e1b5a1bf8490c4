/*
 * Model element for the UserServiceOperation element name, with its own update and post-update
 * strategies and IUserServiceOperation as public type. Its one piece of logic maps the element's
 * type attribute onto the IUserServiceOperation.Type enum by matching code strings.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.UserServiceOperationPostUpdateStrategy;
import com.cyderex.ide.core.operations.UserServiceOperationUpdateStrategy;
import com.cyderex.ide.model.IUserServiceOperation;

import org.dom4j.Element;
import org.dom4j.QName;

public final class UserServiceOperation extends WebMLElement implements
		IUserServiceOperation {
	public static final QName QNAME = getQName("UserServiceOperation");
	private final static Class<IUserServiceOperation> PUBLIC_TYPE = IUserServiceOperation.class;
	
	/**
	 * Static and shared by all instances of this class.
	 */
	private final static IMFUpdateStrategy<?> UPDATE_STRATEGY = new UserServiceOperationUpdateStrategy();
	private final static IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new UserServiceOperationPostUpdateStrategy();

	public UserServiceOperation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IUserServiceOperation> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IUserServiceOperation.Type getType() {
		String value = valueOf("@type");
		if (Strings.isNullOrEmpty(value)) {
			return null;
		}
		for (IUserServiceOperation.Type type: IUserServiceOperation.Type.values()) {
			if (value.equals(type.code)) {
				return type;
			}
		}
		return null;
	}
}
