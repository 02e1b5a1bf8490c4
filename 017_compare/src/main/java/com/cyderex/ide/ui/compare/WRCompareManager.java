/*
 * Configures the shared compare framework for WebML models. It creates the label provider,
 * comparator factory, property descriptor factory, import context and structure viewer. Each
 * factory that takes an argument is handed this manager. Tree node configs are gathered from each
 * editor family. Elements are matched across versions by a composite key. Reading a model first
 * needs the multi-page editor contributor prepared.
 */
package com.cyderex.ide.ui.compare;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.AbstractCompareManager;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.commons.mf.ui.compare.MFImportContext;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.compare.comparators.IMFComparatorFactory;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.compare.comparators.WebMLComparatorFactory;
import com.cyderex.ide.ui.compare.properties.WebMLPropertyDescriptorFactory;
import com.cyderex.ide.ui.editors.AppViewEditorConfigs;
import com.cyderex.ide.ui.editors.DefinitionsEditorConfigs;
import com.cyderex.ide.ui.editors.DomainModelEditorConfigs;
import com.cyderex.ide.ui.editors.ProjectFormEditorConfigs;
import com.cyderex.ide.ui.editors.ServiceViewEditorConfigs;
import com.cyderex.ide.ui.editors.SiteViewEditorConfigs;
import com.cyderex.ide.ui.editors.WebProjectMultiEditorContributor;
import com.cyderex.ide.ui.grid.std.editparts.StdOutlineEditPartFactory;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;

class WRCompareManager extends AbstractCompareManager<IWebMLElement> {

	/**
	 * Public types whose keys also carry the element name. Several elements of one such type can
	 * then be told apart.
	 */
	private final static Set<Class<? extends IMFElement>> PLUGIN_COMPONENT_PUBLIC_TYPES;

	static {
		Set<Class<? extends IMFElement>> set = new HashSet<Class<? extends IMFElement>>();
		set.add(IViewComponent.class);
		set.add(IOperation.class);
		set.add(ISubUnit.class);
		set.add(IVRule.class);
		set.add(ISubVRule.class);
		// Wrapped unmodifiable, so the shared static set cannot be changed after class loading.
		PLUGIN_COMPONENT_PUBLIC_TYPES = Collections.unmodifiableSet(set);
	}

	public WRCompareManager() {
		super("CydeRex Compare", "wrElement", "webml", "wr");
	}

	public final IMFCompareLabelProvider<IWebMLElement> createCompareLabelProvider() {
		return new WRCompareLabelProvider();
	}

	public final IMFComparatorFactory createComparatorFactory() {
		return new WebMLComparatorFactory(this);
	}

	public final IMFPropertyDescriptorFactory createPropertyDescriptorFactory() {
		return new WebMLPropertyDescriptorFactory(this);
	}

	/**
	 * Builds a new map on each call by passing the configs of seven editor sources through
	 * fillMap. The result never shares the target map with a caller of an earlier call.
	 */
	public final Map<Class<? extends IMFElement>, ? extends List<IMFTreeNodeConfig<? extends IMFElement>>> createTreeNodeConfigs() {
		Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> treeNodeConfigs = Maps.newHashMap();
		fillMap(ProjectFormEditorConfigs.TREE_NODE_CONFIGS, treeNodeConfigs);
		fillMap(DomainModelEditorConfigs.TREE_NODE_CONFIGS, treeNodeConfigs);
		fillMap(SiteViewEditorConfigs.TREE_NODE_CONFIGS, treeNodeConfigs);
		fillMap(ServiceViewEditorConfigs.TREE_NODE_CONFIGS, treeNodeConfigs);
		fillMap(DefinitionsEditorConfigs.TREE_NODE_CONFIGS, treeNodeConfigs);
		fillMap(AppViewEditorConfigs.TREE_NODE_CONFIGS, treeNodeConfigs);
		fillMap(StdOutlineEditPartFactory.TREE_NODE_CONFIGS, treeNodeConfigs);
		return treeNodeConfigs;
	}

	/**
	 * Key is the public type's toString plus, for the types above, "$" and the name. For example,
	 * an IViewComponent named "List" gives "interface com.cyderex.ide.model.IViewComponent$List",
	 * while other types give the type string alone.
	 */
	public final String getKeyComposite(IMFElement element) {
		Class<?> publicType = element.getPublicType();
		String suffix = "";
		if (PLUGIN_COMPONENT_PUBLIC_TYPES.contains(publicType)) {
			// Only the simple name from the element's qualified name is used, not its full path.
			suffix = new StringBuilder("$").append(element.getQName().getName()).toString();
		}
		// For types outside the set the suffix stays empty, so all elements of such a type share
		// one key.
		return new StringBuilder(publicType.toString()).append(suffix).toString();
	}

	/**
	 * Returns true when the contributor's pre-initialization succeeds. On PartInitException the
	 * error is logged to this plugin's bundle and false is returned.
	 */
	public final boolean handleReadModel(IMFRootElement root) {
		try {
			WebProjectMultiEditorContributor.preInit();
		} catch (PartInitException e) {
			Logs.logError(e, WRComparePlugin.getDefault().getBundle());
			return false;
		}
		return true;
	}

	/**
	 * Child ordering in compare trees follows the same shared comparator used by the WebML
	 * viewers.
	 */
	@Override
	protected IMFTreeChildrenComparator getTreeChildrenComparator() {
		return WebMLTreeChildrenComparator.INSTANCE;
	}

	public final MFImportContext createImportContext(IMFRootElement sourceRootElement, IMFRootElement targetRootElement, UndoManager.CompoundOperation compOp, IProject project) {
		return new WRImportContext(sourceRootElement, targetRootElement, compOp, project);
	}

	public final MFStructureDiffViewer createStructureDiffViewer(Composite parent, CompareConfiguration config) {
		return new WRStructureDiffViewer(parent, config, this);
	}

}
