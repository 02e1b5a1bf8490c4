package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.SubEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.SubEventUpdateStrategy;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Model wrapper for a sub-event element. Nested sub-events are its direct children, and the owning
 * plugin event is found by walking up.
 */
public class SubEvent extends WebMLElement implements ISubEvent {

	/**
	 * IFLM public interface.
	 */
	private static final Class<ISubEvent> PUBLIC_TYPE = ISubEvent.class;

	/**
	 * Create a <code>SubEvent</code> on one {@link Element}.
	 * 
	 * @param fElem
	 *            The {@link Element} to be hosted.
	 * @param modelId
	 *            The model identifier.
	 * 
	 */
	public SubEvent(final Element fElem, final String modelId) {
		super(fElem, modelId);
	}

	/**
	 * Update strategy.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new SubEventUpdateStrategy();

	/**
	 * Post update strategy.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new SubEventPostUpdateStrategy();

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * The <code>Class</code> representing this element using the associated IFLM
	 * interface.
	 * 
	 * @return The {@link Class} of this object.
	 */
	@Override
	public final Class<ISubEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<ISubEvent> getSubEventList() {
		// Selects every child element, then removes the non-ISubEvent ones in place. This requires
		// the list returned by selectElements to support Iterator.remove.
		List<ISubEvent> list = selectElements("*", null);
		for (Iterator<?> i = list.iterator(); i.hasNext();) {
			Object e = i.next();
			if (!(e instanceof ISubEvent)) {
				i.remove();
			}
		}
		return list;
	}

	@Override
	public final IPluginEvent getClosestPluginEvent() {
		// Resolved by UnitHelper from this element's position in the model.
		return UnitHelper.getClosestPluginEvent(this);
	}

}
