package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.SubPagePostUpdateStrategy;
import com.cyderex.ide.core.operations.SubPageUpdateStrategy;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IInteractionFlowElement;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Model wrapper for a layout:SubPage element, which points to a page through its pageId attribute.
 */
public final class SubPage extends WebMLElement implements ISubPage {

	/**
	 * The {@link QName} associated to the SubPage <b>layout</b> element.
	 */
	public static final QName QNAME = getQName("layout:SubPage");

	/**
	 * IFML public interface.
	 */
	private static final Class<ISubPage> PUBLIC_TYPE = ISubPage.class;

	/**
	 * Update strategy.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new SubPageUpdateStrategy();

	/**
	 * Post update strategy.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new SubPagePostUpdateStrategy();

	/**
	 * Create a <code>SubPage</code> for one {@link Element}.
	 * 
	 * @param fElem
	 *            The {@link Element} to host.
	 * @param modelId
	 *            The model identifier.
	 */
	public SubPage(Element fElem, String modelId) {
		super(fElem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * Gets the <code>Class</code> representing this <b>layout</b> element using the
	 * associated IFML interface.
	 * 
	 * @return The {@link Class} of this object.
	 */
	@Override
	public final Class<ISubPage> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IInteractionFlowElement getOwnerInteractionFlowElement() {
		// The owner is the referenced page, so it follows the pageId attribute.
		return getReferenceElement();
	}

	@Override
	public final IPage getReferenceElement() {
		// If the id names an element that is not an IPage, the cast throws ClassCastException.
		return (IPage) getElementById(getReferenceValue());
	}

	@Override
	public final String getReferenceValue() {
		return valueOf('@' + getReferenceAttributeName());
	}

	@Override
	public final String getReferenceAttributeName() {
		// Fixed attribute name, so getReferenceValue always reads @pageId.
		return "pageId";
	}

	@Override
	public final boolean hasGrid() {
		// True when at least one layout:Grid child exists.
		if (getGrid() != null) {
			return true;
		}
		return false;
	}

	@Override
	public final IGrid getGrid() {
		// Returns only the first layout:Grid child; getGridList returns all of them.
		return (IGrid) selectSingleElement("layout:Grid", null);
	}

	@Override
	public final List<IGrid> getGridList() {
		return selectElements("layout:Grid", null);
	}
}
