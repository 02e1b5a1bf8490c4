/*
 * Builds tree edit parts for the mobile grid outline. Elements get a DefaultTreeNodeEditPart
 * driven by a per-type node config, and tree node wrappers get a wrapper part. Screens and
 * toolbars have their own configs in an unmodifiable map whose keys must match
 * TREE_NODE_CONFIG_KEYS, and any other type falls back to a new config of the deprecated kind.
 * Every config shares one presentation and name-based direct editing, and lists the element's base
 * children, then its own additions, then its property list.
 */
package com.cyderex.ide.ui.grid.mobile.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.DefaultTreeNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.TreeNodeWrapperEditPart;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.grid.mobile.views.MobileTreeNodePresentation;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;

public final class MobileOutlineEditPartFactory
extends AbstractGridContentOutlineEditPartFactory
{

	public MobileOutlineEditPartFactory(AbstractGridContentOutlinePage gridContentOutlinePage)
	{
		super(gridContentOutlinePage);
		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeMap = Maps.newHashMap();
		treeNodeMap.put(IScreen.class, new ScreenTreeNodeConfig());
		treeNodeMap.put(IToolbar.class, new ToolbarTreeNodeConfig());
		treeNodeConfigs = Collections.unmodifiableMap(treeNodeMap);
		// Throws IllegalArgumentException when the map keys and the public key set differ, so the
		// two must be edited together.
		Preconditions.checkArgument(treeNodeConfigs.keySet().equals(TREE_NODE_CONFIG_KEYS));
	}
	
	/**
	 * This set is filled in the static initializer, which runs before any constructor, so the key
	 * check always sees it complete.
	 */
	public static final Set<Class<? extends IMFElement>> TREE_NODE_CONFIG_KEYS;
	static {
		Set<Class<? extends IMFElement>> set = Sets.newHashSet();
		set.add(IScreen.class);
		set.add(IToolbar.class);
		TREE_NODE_CONFIG_KEYS = Collections.unmodifiableSet(set);
	}
	private final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeConfigs;
	
	/*
	 * Model - EditPart mapping
	 */
	IMFTreeNodeConfig<? extends IMFElement> getTreeNodeConfig(Class<?> publicType)
	{
		IMFTreeNodeConfig<? extends IMFElement> conf = treeNodeConfigs.get(publicType);
		// Unregistered types get a new config on each call, so this method never returns null.
		if (conf == null)
			return new FooTreeNodeConfig();
		return conf;
	}
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public EditPart createEditPart(EditPart context, Object model)
	{
		EditPart editPart = null;
		if (model instanceof IMFElement) {
			IMFElement mfElem = (IMFElement)model;
			// The lookup uses the element's public type rather than getClass().
			Class<? extends IMFElement> publicType = mfElem.getPublicType();
			IMFTreeNodeConfig<? extends IMFElement> treeNodeConfig = getTreeNodeConfig(publicType);
			if (treeNodeConfig != null)
				editPart = new DefaultTreeNodeEditPart((IMFTreeNodeConfig)treeNodeConfig);
		} else if (model instanceof TreeNodeWrapper) {
			TreeNodeWrapper wrapper = (TreeNodeWrapper)model;
			// The flag passed on tells whether the wrapper has a graph editor input element.
			editPart = new TreeNodeWrapperEditPart(wrapper.getGraphEditorInputElement() != null);
		}
		if (editPart != null)
			editPart.setModel(model);
		else {
			// Models that are neither elements nor wrappers are logged and yield null.
			Logs.logError(
					"Grid edit part not registered for model type "+(model != null ? model.getClass() : null),
					MFUIPlugin.getDefault().getBundle());
		}
		return editPart;
	}

	/*
	 * other
	 */
	@Deprecated
	private final class FooTreeNodeConfig
	extends AbstractTreeGridNodeConfig<IWebMLElement>
	{
		@Override
		void doFillModelChildren(IWebMLElement element, List<Object> children)
		{
		}
		@Override
		public final EditPolicy createTreeContainerEditPolicy()
		{
			// The outer factory's map is read when the policy is created, so it is already
			// assigned even though this config was built during the constructor.
			return new DefaultTreeContainerEditPolicy(MobileOutlineEditPartFactory.this.treeNodeConfigs);
		}
		@Override
		public final IMFDirectEditHandler getDirectEditHandler()
		{
			return new NameDirectEditHandler();
		}
	}

	private final class ToolbarTreeNodeConfig
	extends AbstractTreeGridNodeConfig<IToolbar>
	{
		@Override
		void doFillModelChildren(IToolbar element, List<Object> children)
		{
		}
		@Override
		public final EditPolicy createTreeContainerEditPolicy()
		{
			return new DefaultTreeContainerEditPolicy(MobileOutlineEditPartFactory.this.treeNodeConfigs);
		}
		@Override
		public final IMFDirectEditHandler getDirectEditHandler()
		{
			return new NameDirectEditHandler();
		}
	}

	private final class ScreenTreeNodeConfig
	extends AbstractTreeGridNodeConfig<IScreen>
	{
		@Override
		void doFillModelChildren(IScreen element, List<Object> children)
		{
		}
		@Override
		public final EditPolicy createTreeContainerEditPolicy()
		{
			return new DefaultTreeContainerEditPolicy(MobileOutlineEditPartFactory.this.treeNodeConfigs);
		}
		@Override
		public final IMFDirectEditHandler getDirectEditHandler()
		{
			return new NameDirectEditHandler();
		}
	}
	
	private abstract class AbstractTreeGridNodeConfig<E extends IWebMLElement>
	extends AbstractMFTreeNodeConfig<E>
	{
		
		public AbstractTreeGridNodeConfig()
		{
			super("webml");
		}

		@Override
		protected final IMFTreeNodePresentation computePresentation()
		{
			// All node configs share this single presentation instance.
			return MobileTreeNodePresentation.INSTANCE;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected final void fillModelChildren(
				AbstractMFTreeNodeConfig.ModelChildrenInfo<E> modelChildrenInfo)
		{
			// The base children are filled first, so the hook's children and then the properties
			// are appended after them.
			super.fillModelChildren(modelChildrenInfo);
			E element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			doFillModelChildren(element, children);
			// input properties
			appendToList(children, element.getPropertyList());
		}
		/**
		 * This default hook adds nothing; subclasses append type-specific children here.
		 */
		void doFillModelChildren(E element, List<Object> children)
		{
		}

	}
	
}
