package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.RunningProfileUpdateStrategy;
import com.cyderex.ide.model.IRunningProfile;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents IRunningProfile element.
 * 
 * @see IRunningProfile
 */
public final class RunningProfile extends WebMLElement implements IRunningProfile {

	/**
	 * Creates a new WebML DOM element.
	 * 
	 * @param elem
	 *            The wrapped DOM element.
	 * @param modelId
	 *            The identifier of the model that contains this element.
	 */
	public RunningProfile( Element elem, String modelId ) {
		super(elem, modelId);
	}

	/**
	 * Returns the update strategy that must be used in case of values update of
	 * this element.
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		// A single static strategy instance is shared by every running profile, so it must not
		// keep state tied to one element.
		return UPDATE_STRATEGY;
	}

	/**
	 * QName of this element.
	 */
	public static final QName QNAME = getQName( "RunningProfile" );
	/**
	 * The public API interface of this element.
	 */
	private static final Class<IRunningProfile> PUBLIC_TYPE = IRunningProfile.class;
	/**
	 * The update strategy stored all the strategies that must be executed to handle
	 * update of model elements ids.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new RunningProfileUpdateStrategy();

	/**
	 * Returns the element public interface type.
	 */
	@Override
	public final Class<IRunningProfile> getPublicType() {
		// Returns the fixed interface class rather than getClass(), so callers see IRunningProfile
		// instead of this internal type.
		return PUBLIC_TYPE;
	}

}
