/*
 * Model wrapper for a temp:LayoutViewer element. It overrides only the post-update strategy and
 * the public type. The class itself is not final, but its getters are.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutViewerPostUpdateStrategy;
import com.cyderex.ide.model.ILayoutViewer;

import org.dom4j.Element;
import org.dom4j.QName;

public class LayoutViewer extends WebMLElement implements ILayoutViewer {

	/**
	 * Unlike the other layout elements here, the tag uses the "temp" prefix.
	 */
	public static final QName QNAME = getQName("temp:LayoutViewer");

	private static final Class<ILayoutViewer> PUBLIC_TYPE = ILayoutViewer.class;
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new LayoutViewerPostUpdateStrategy();

	public LayoutViewer(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<ILayoutViewer> getPublicType() {
		return PUBLIC_TYPE;
	}

}
