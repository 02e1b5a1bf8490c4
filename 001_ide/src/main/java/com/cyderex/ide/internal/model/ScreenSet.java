package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ScreenSetPostUpdateStrategy;
import com.cyderex.ide.core.operations.ScreenSetUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IToolbar;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents IScreenSet element.
 * 
 * @see IScreenSet
 */
public class ScreenSet extends FloatingEventsContainer implements IScreenSet {

	/**
	 * Creates a new WebML DOM element.
	 * 
	 * @param elem
	 *            The wrapped DOM element.
	 * @param modelId
	 *            The identifier of the model that contains this element.
	 */
	public ScreenSet(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Returns the update strategy that must be used in case of values update of
	 * this element.
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		// Static strategy shared by all screen sets, so it must not keep state tied to one
		// element; update and post-update strategies are separate objects.
		return UPDATE_STRATEGY;
	}

	/**
	 * Returns the post update strategy that must be used in case of values update of
	 * this element.
	 */
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * QName of this element.
	 */
	public static final QName QNAME = getQName("ScreenSet");
	/**
	 * The public API interface of this element.
	 */
	private static final Class<IScreenSet> PUBLIC_TYPE = IScreenSet.class;
	/**
	 * The update strategy stored all the strategies that must be executed to handle
	 * update of model elements ids.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ScreenSetUpdateStrategy();
	/**
	 * The post update strategy stored all the strategies that must be executed to
	 * handle update of model elements ids.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ScreenSetPostUpdateStrategy();

	/**
	 * Returns the element public interface type.
	 */
	@Override
	public final Class<IScreenSet> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}

	@Override
	public final List<IModule> getModuleList() {
		return selectElements("Module", null);
	}

	@Override
	public final List<IScreenSet> getScreenSetList() {
		return selectElements("ScreenSet", null);
	}

	@Override
	public final List<IScreen> getScreenList() {
		// Like the other child lists here, this selects only direct children, so screens inside
		// nested ScreenSet or Module elements are not included.
		return selectElements("Screen", null);
	}

	@Override
	public final List<IToolbar> getToolbarList() {
		return selectElements("Toolbar", null);
	}

	@Override
	public final boolean isProtected() {
		// Only the exact string "true" marks the set protected; any other value or no attribute
		// reads as false.
		return "true".equals(valueOf("@protected"));
	}

	@Override
	public final List<IComponentConfiguration> getComponentConfigurationList() {
		// Component configurations use the layout: prefix, unlike the other child lists of this
		// element.
		return selectElements("layout:ComponentConfiguration", null);
	}

}
