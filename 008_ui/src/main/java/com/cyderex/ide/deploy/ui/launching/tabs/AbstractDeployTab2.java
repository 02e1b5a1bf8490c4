/*
 * Extends the deploy tab with a tabbed layout. addTabFolder makes a CTabFolder under the main area
 * for one category and adds a tab for each child category that has children of its own. Each tab
 * gets a two-column page, and the subclass's addBinding turns each attribute in it into a widget
 * binding, recorded per tab key in bindingsByTabItem. When a status change is reported,
 * updateStatusImage scans every registered folder and gives a tab the error image if any of its
 * bindings is in error. Folders must be created through addTabFolder, which installs the key set
 * and registers the folder that later steps rely on.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractDeployTab2 extends AbstractDeployTab {
	/**
	 * Each folder stores its set of tab keys under this data key, e.g.
	 * "com.cyderex.ide.deploy.ui.launching.tabs.AbstractDeployTab2$TabFolderKey.list".
	 */
	private static final String KEYS_DATA = new StringBuilder(TabFolderKey.class.getName()).append(".list").toString();

	/**
	 * Identifies a tab by category name; equality and hash code use id alone.
	 */
	static final class TabFolderKey {
		public final String id; 
		
		private String asString;
		
		/**
		 * id must be non-null and non-empty, or the constructor throws IllegalArgumentException.
		 */
		public TabFolderKey(String id) {
			this.id = id;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
		}
		
		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public final boolean equals(Object obj) {
			if(!(obj instanceof TabFolderKey)) {
				return false;
			}
			TabFolderKey other = (TabFolderKey)obj;
			if(!Objects.equal(other.id, this.id)) {
				return false;
			}
			return true;
		}
		
		private String computeAsString() {
			return new StringBuilder(getClass().getSimpleName()).append("@").append(id).toString();
		}

		/**
		 * Built lazily and cached; for example, an id "X" gives "TabFolderKey@X".
		 */
		@Override
		public final String toString() {
			if(asString == null) {
				asString = computeAsString();
			}
			if(asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}
	
	/**
	 * Loads an empty list on first access, so getUnchecked never returns null and a tab with no
	 * bindings reports no status. Keys match by category name alone, so same-named tabs in two
	 * folders share one list.
	 */
	private LoadingCache<TabFolderKey, List<WidgetLaunchBinding<?>>> bindingsByTabItem = CacheBuilder.newBuilder().build(new CacheLoader<TabFolderKey, List<WidgetLaunchBinding<?>>>() {
		@Override
		public List<WidgetLaunchBinding<?>> load(TabFolderKey key) throws Exception {
			return Lists.newArrayList();
		}});
	private final List<CTabFolder> tabFolders = Lists.newArrayList();
	/**
	 * Used only for images: its normal image marks each tab, and it is handed to the launch
	 * configuration manager to get the matching error image.
	 */
	private final ILaunchConfigurationTab commonTab = new CommonTab() {
		@Override
		public Image getImage() {
			return CommonImage.PROPERTIES.get();
		}
	};
	
	AbstractDeployTab2(DeployLaunchAttribute attrCategory, WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(attrCategory, webProjectPropertiesProvider);
	}
	
	/**
	 * data is passed unchanged down to every addBinding call.
	 */
	final void addTabFolder(Composite mainArea, DeployLaunchAttribute mainCategory, String data) {
		// Create tab folder
		CTabFolder tabFolder = new CTabFolder(mainArea, SWT.BORDER);
		// This set must be installed before any tab is created, because createTabItem reads and
		// casts it.
		tabFolder.setData(KEYS_DATA, Sets.newHashSet());
		// Registering the folder lets addTabItem's parent check pass and lets updateStatusImage
		// visit it.
		tabFolders.add(tabFolder);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(tabFolder);
		tabFolder.setSimple(false);
		tabFolder.setUnselectedImageVisible(true);
		tabFolder.setUnselectedCloseVisible(false);
		tabFolder.setBorderVisible(true);
		// Create tab groups
		Preconditions.checkNotNull(mainCategory);
		for(DeployLaunchAttribute cat : mainCategory.getChildren()) {
			addTabItem(tabFolder, cat, data);
		}
		// Select first tab
		if(tabFolder.getItemCount() > 0) {
			tabFolder.setSelection(0);
		}
	}
	
	/**
	 * Categories without children are skipped, so no empty tab appears. Otherwise the new tab's
	 * page and key are fetched back from the item, and its child attributes are bound into that
	 * page.
	 */
	protected void addTabItem(CTabFolder folder, DeployLaunchAttribute cat, String data) {
		// Skip categories without children
		if(!cat.hasChildren()) {
			return;
		}
		CTabItem item = createTabItem(folder, cat, data);
		// Fails with IllegalStateException if the folder was not created by addTabFolder.
		Preconditions.checkState(tabFolders.contains(item.getParent()));
		Composite area = (Composite)item.getControl();
		TabFolderKey tabKey = Preconditions.checkNotNull((TabFolderKey)item.getData(TabFolderKey.class.getName()));
		addBindings(cat.getChildren(), tabKey, area, data);
	}
	
	/**
	 * Returns only the bindings made by this call, while the per-tab list keeps growing across
	 * calls. A null from addBinding means the attribute has no widget, and it is left out.
	 */
	Collection<WidgetLaunchBinding<?>> addBindings(Iterable<DeployLaunchAttribute> attributes, TabFolderKey tabKey, Composite area, String data) {
		// Add bindings
		Collection<WidgetLaunchBinding<?>> bindings = Sets.newHashSet();
		for(DeployLaunchAttribute attr : attributes) {
			WidgetLaunchBinding<?> binding = addBinding(attr, area, data);
			if(binding != null) {
				bindings.add(binding);
				bindingsByTabItem.getUnchecked(tabKey).add(binding);
			}
		}
		return bindings;
	}

	protected final CTabItem createTabItem(CTabFolder folder, DeployLaunchAttribute cat, String data) {
		// The key is the category constant's name, so it is unique per category.
		TabFolderKey tabFolderKey = new TabFolderKey(cat.name());
		@SuppressWarnings("unchecked")
		Set<TabFolderKey> tabFolderKeys = (Set<TabFolderKey>)folder.getData(KEYS_DATA);
		Preconditions.checkState(!tabFolderKeys.contains(tabFolderKey));
		// Create tab item
		CTabItem item = new CTabItem(folder, SWT.CLOSE);
		item.setData(TabFolderKey.class.getName(), tabFolderKey);
		item.setText(Enums2.toString(cat, WordFormat.CAPITALIZED_WORDS));
		item.setShowClose(false);
		// Create tab item control
		Composite area = createFillGrabArea(item.getParent(), 2);
		item.setControl(area);
		item.setImage(commonTab.getImage());
		return item;
	}

	abstract WidgetLaunchBinding<?> addBinding(DeployLaunchAttribute attr, Composite area, String data);

	/**
	 * Ignores both statuses and recomputes every tab image from the bindings.
	 */
	@Override
	protected final void statusChanged(IStatus oldStatus, IStatus newStatus) {
		updateStatusImage();
	}
	
	protected final void updateStatusImage() {
		// Iterate over tab folders that compose the tabs and detect error status from binding
		for(CTabFolder tabFolder : tabFolders) {
			for(CTabItem item : tabFolder.getItems()) {
				TabFolderKey tabKey = Preconditions.checkNotNull((TabFolderKey)item.getData(TabFolderKey.class.getName()));
				IStatus firstErrorStatus = null;
				IStatus firstWarningStatus = null;
				for(WidgetLaunchBinding<?> binding : bindingsByTabItem.getUnchecked(tabKey)) {
					IStatus status = binding.getCurrentStatus();
					if(status == null) {
						continue;
					}
					if(status.getSeverity() == IStatus.ERROR) {
						if(firstErrorStatus == null) {
							firstErrorStatus = status;
						}
					} else if(status.getSeverity() == IStatus.WARNING) {
						if(firstWarningStatus == null) {
							firstWarningStatus = status;
						}
					}
				}
				// Error outranks warning; for example, bindings with WARNING then ERROR yield the
				// ERROR status and the error image.
				IStatus status = firstErrorStatus != null ? firstErrorStatus : firstWarningStatus;
				int severity = status != null ? status.getSeverity() : IStatus.OK;
				// Only errors change the image; a warning alone keeps the normal image.
				if(severity == IStatus.ERROR) {
					item.setImage(DebugUIPlugin.getDefault().getLaunchConfigurationManager().getErrorTabImage(commonTab));
				} else {
					item.setImage(commonTab.getImage());					
				}
			}
		}
	}
}
