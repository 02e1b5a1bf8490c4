/*
 * Model object for an AppView element. It resolves its home view element and login panel through
 * the ids stored in its home and login attributes. It lists its actions, modules, screen sets,
 * screens, toolbars and component configurations by element name. The class itself is not final,
 * but every method it declares is.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.AppViewPostUpdateStrategy;
import com.cyderex.ide.core.operations.AppViewUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IToolbar;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class AppView extends FloatingEventsContainer implements IAppView {
	public static final QName QNAME = getQName("AppView");

	private static final Class<IAppView> PUBLIC_TYPE = IAppView.class;

	/**
	 * Static and returned by a final getter, so every AppView, subclasses included, shares this
	 * one instance.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AppViewUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new AppViewPostUpdateStrategy();

	public AppView(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IAppView> getPublicType() {
		return PUBLIC_TYPE;
	}

	/** @sameas IAppView#getHomeViewElement() */
	@Override
	public final IHomeViewElement getHomeViewElement() {
		// The attribute is read again on each call, so a changed home id shows up on the next
		// call; an id naming another element type fails the cast.
		return (IHomeViewElement) getElementById(valueOf("@home"));
	}

	/** @sameas IAppView#getLoginPanel() */
	@Override
	public final ILoginPanel getLoginPanel() {
		// Same lookup as getHomeViewElement, driven by the login attribute.
		return (ILoginPanel) getElementById(valueOf("@login"));
	}

	/** @sameas IAppView#getActionList() */
	@Override
	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}

	public final List<IModule> getModuleList() {
		return selectElements("Module", null);
	}

	/** @sameas IAppView#getScreenSetList() */
	@Override
	public final List<IScreenSet> getScreenSetList() {
		return selectElements("ScreenSet", null);
	}

	/** @sameas IAppView#getScreenList() */
	@Override
	public final List<IScreen> getScreenList() {
		return selectElements("Screen", null);
	}

	/** @sameas IAppView#getToolbarList() */
	@Override
	public final List<IToolbar> getToolbarList() {
		return selectElements("Toolbar", null);
	}

	/** @sameas IAppView#getComponentConfigurationList() */
	@Override
	public final List<IComponentConfiguration> getComponentConfigurationList() {
		// Selected with the layout: prefix, unlike the other lists here.
		return selectElements("layout:ComponentConfiguration", null);
	}
}
