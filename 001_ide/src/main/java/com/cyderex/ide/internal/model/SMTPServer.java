package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.SMTPServerUpdateStrategy;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISMTPServer;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents ISMTPServer element.
 * 
 * @see ISMTPServer
 */
public final class SMTPServer extends WebMLElement implements ISMTPServer {

	/**
	 * Creates a new WebML DOM element.
	 * 
	 * @param elem
	 *            The wrapped DOM element.
	 * @param modelId
	 *            The identifier of the model that contains this element.
	 */
	public SMTPServer( Element elem, String modelId ) {
		super(elem, modelId);
	}

	/**
	 * Returns the update strategy that must be used in case of values update of
	 * this element.
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		// A single static strategy instance is shared by every SMTP server, so it must not keep
		// state tied to one element.
		return UPDATE_STRATEGY;
	}

	/**
	 * QName of this element.
	 */
	public static final QName QNAME = getQName( "SMTPServer" );
	/**
	 * The public API interface of this element.
	 */
	private static final Class<ISMTPServer> PUBLIC_TYPE = ISMTPServer.class;
	/**
	 * The update strategy stored all the strategies that must be executed to handle
	 * update of model elements ids.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new SMTPServerUpdateStrategy();

	/**
	 * Returns the element public interface type.
	 */
	@Override
	public final Class<ISMTPServer> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IProperty> getPropertyList() {
		// Properties are not selected from child elements here but computed by
		// WebModelHelper.getDeployingPropertyList, so the result need not match a plain child
		// selection.
		return WebModelHelper.getDeployingPropertyList( this );
	}

}
