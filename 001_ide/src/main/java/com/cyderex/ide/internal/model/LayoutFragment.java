/*
 * Layout fragment element whose only own data is its "type" attribute, mapped to a
 * LayoutFragmentHelper.LayoutFragmentType. Update and post-update use fragment-specific
 * strategies, each a single static instance shared by all fragments.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.LayoutFragmentHelper;
import com.cyderex.ide.core.operations.LayoutFragmentPostUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutFragmentUpdateStrategy;
import com.cyderex.ide.model.ILayoutFragment;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LayoutFragment extends WebMLElement implements ILayoutFragment {

	public static final QName QNAME = getQName("layout:Fragment");
	private static final Class<ILayoutFragment> PUBLIC_TYPE = ILayoutFragment.class;
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LayoutFragmentUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new LayoutFragmentPostUpdateStrategy();

	public LayoutFragment(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<ILayoutFragment> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final LayoutFragmentHelper.LayoutFragmentType getType() {
		// Passes the raw attribute text to getByValue, which decides how a missing or unknown
		// value maps to a type.
		return LayoutFragmentHelper.LayoutFragmentType.getByValue(valueOf("@type"));
	}
}
