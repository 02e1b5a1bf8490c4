package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.MasterPagePostUpdateStrategy;
import com.cyderex.ide.core.operations.MasterPageUpdateStrategy;
import com.cyderex.ide.model.IMasterPage;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * <p>Implementation for the type {@link IMasterPage}. <!-- begin-user-doc
 * --> <!-- end-user-doc --></p>
 */
public class MasterPage extends GenericPage implements IMasterPage {

	/**
	 * Reads a static field declared further down. Static fields are set when the class is
	 * initialized, before any instance exists, so the declaration order does not matter here.
	 */
	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	/**
	 * <p>Implementation for the {@link QName} of the type {@link IMasterPage}. <!-- begin-user-doc --> <!-- end-user-doc --></p>
	 */
	public static final QName QNAME = getQName("MasterPage", "webml");

	/**
	 * <p>Public type for {@link IMasterPage}. <!-- begin-user-doc --> <!-- end-user-doc --></p>
	 */
	private static final Class<IMasterPage> PUBLIC_TYPE = IMasterPage.class;

	
	/**
	 * <p>Update strategy for the type {@link IMasterPage}. <!-- begin-user-doc --> <!-- end-user-doc --></p>
	 */
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new MasterPageUpdateStrategy();

	/**
	 * Master pages supply both an update and a post update strategy, and each is one instance
	 * shared by all master pages.
	 */
	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * <p>Post update strategy for the type {@link IMasterPage}. <!-- begin-user-doc --> <!-- end-user-doc --></p>
	 */
	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new MasterPagePostUpdateStrategy();

	/**
	 * <p>Constructor for MasterPage. <!-- begin-user-doc --> <!-- end-user-doc --></p>
	 */
	public MasterPage(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * <p>The public type for this type. <!-- begin-user-doc --> <!-- end-user-doc --></p>
	 */
	@Override
	public Class<IMasterPage> getPublicType() {
		return PUBLIC_TYPE;
	}

}
