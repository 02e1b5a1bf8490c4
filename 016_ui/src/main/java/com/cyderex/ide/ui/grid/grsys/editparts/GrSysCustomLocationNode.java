/*
 * Turns a page's custom locations into tree input. groupNodes gathers the names placed on the page
 * itself, the names inherited from the closest master container (for pages) or from the effective
 * toolbars (for screens and toolbars), and the names the layout makes available, then builds one
 * node per distinct name holding a bit set of these facts. Nodes are sorted by name and split into
 * at most four groups; each group checks its nodes against its type and becomes their owner. Each
 * node derives its placement tests, a cached error status and a cached debug string from bits that
 * never change.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.grid.grsys.views.SpecialPagePart;
import com.cyderex.model.query.layout.LocationInfo;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

/**
 * One custom location name as seen from one container, with where it is placed and whether the
 * layout offers it.
 */
public final class GrSysCustomLocationNode implements SpecialPagePart.ISpecialPageInput {
	/**
	 * Nodes that share one placement kind; a node belongs to exactly one group, which sets itself
	 * as the node's owner.
	 */
	public static final class GrSysCustomLocationsGroup {
		/**
		 * The label of each constant is the text shown for its group in the tree.
		 */
		public static enum Type {
			NOT_PLACED("Unused Custom Locations"),

			PLACED_LOCALLY("Used Custom Locations"),

			PLACED_ONLY_IN_MASTER_PAGE("Master Container Custom Locations"),

			PLACED_ONLY_IN_TOOLBAR("Toolbar Custom Locations");

			private final String label;

			private Type(String label) {
				this.label = label;
			}
		}

		public final List<GrSysCustomLocationNode> nodes;
		public final Type type;
		private final String asString;

		/**
		 * Nodes must already match the type; any node that does not fails a checkState here, so
		 * groupNodes must classify with the same tests.
		 */
		private GrSysCustomLocationsGroup(List<GrSysCustomLocationNode> nodes,
				Type type) {
			this.type = type;
			Preconditions.checkNotNull(type);
			if (nodes == null) {
				this.nodes = Collections.emptyList();
			} else {
				this.nodes = Collections.unmodifiableList(nodes);
			}
			// Setting the owner here is what lets the tree edit parts call getOwnerGroup without
			// failing.
			for (GrSysCustomLocationNode node : nodes) {
				node.setOwnerGroup(this);
				switch (type) {
				case NOT_PLACED:
					Preconditions.checkState(!node.isPlaced());
					Preconditions.checkState(node.isAvailable());
					break;
				case PLACED_LOCALLY:
					Preconditions.checkState(node.isPlacedLocally());
					break;
				case PLACED_ONLY_IN_MASTER_PAGE:
					Preconditions.checkState(!node.isPlacedLocally()
							&& node.isPlacedInMasterContainer());
					break;
				case PLACED_ONLY_IN_TOOLBAR:
					Preconditions.checkState(!node.isPlacedLocally()
							&& node.isPlacedInToolbar());
					break;
				}
			}
			// Built once, for example "GrSysCustomLocationsGroup.PLACED_LOCALLY [3]" for three
			// nodes.
			this.asString = new StringBuilder(
					GrSysCustomLocationsGroup.class.getSimpleName())
					.append(".").append(type).append(" [").append(nodes.size())
					.append("]").toString();
		}

		public String getLabel() {
			return type.label;
		}

		public Image getImage() {
			return WebMLImages.get(WebMLImages.Key.CUSTOM_LOCATIONS_GROUP);
		}

		@Override
		public String toString() {
			if (asString == null) {
				return super.toString();
			}
			return asString;
		}
	}

	/**
	 * Codes carried by the error IStatus that getStatus builds.
	 */
	public static interface ErrorCodes {
		int NOT_AVAILABLE_CUSTOM_LOCATION = 1000;

		int CONFLICTING_CUSTOM_LOCATION_WITH_MASTER_CONTAINER_OR_TOOLBAR = 1001;
	}

	/**
	 * Returns the non-empty groups in a fixed order: placed locally, only in master container,
	 * only in toolbar, not placed; an empty list when the page has no names at all.
	 */
	public static List<GrSysCustomLocationsGroup> groupNodes(
			ICustomLocationContainer page) {
		List<GrSysCustomLocationNode> notPlacedNodes = Lists.newArrayList();
		List<GrSysCustomLocationNode> placedLocallyNodes = Lists.newArrayList();
		List<GrSysCustomLocationNode> placedOnlyInMasterContainerNodes = Lists
				.newArrayList();
		List<GrSysCustomLocationNode> placedOnlyInToolbarNodes = Lists
				.newArrayList();

		// The first location with a name wins; later ones with the same name are dropped.
		Map<String, ICustomLocation> placedNamesLocally = Maps.newHashMap();
		// Names whose inherited copies are dropped from toolbars, because the local one customizes
		// its content or is useless.
		Set<String> inheritedCustomLocatioNamesToIgnore = Sets.newHashSet();
		// Names whose node is flagged ignoreMasterContainer, which turns off conflict errors and
		// greys inherited-only nodes.
		Set<String> ignoreMasterContainerCLNames = Sets.newHashSet();
		for (ICustomLocation cl : page.getCustomLocationList()) {
			String name = cl.valueOf("@name");
			if (Strings.isNullOrEmpty(name)) {
				Logs.logWarning("Empty custom location name", WRUIPlugin
						.getDefault().getBundle());
				continue;
			}
			// A duplicate local name is logged and skipped, so it sets no flags of its own.
			if (placedNamesLocally.containsKey(name)) {
				Logs.logWarning(new StringBuilder("Custom location ")
						.append(name).append(" already placed locally")
						.toString(), WRUIPlugin.getDefault().getBundle());
				continue;
			}
			placedNamesLocally.put(name, cl);

			boolean ignoreMasterContainer;
			// For a page the flag comes from one page-wide attribute and so is the same for every
			// name; for a screen or toolbar each location decides through its own customizeContent
			// attribute.
			if (page instanceof IPage) {
				ignoreMasterContainer = "true"
						.equalsIgnoreCase(page
								.valueOf("@ignoreMasterContainer"));
			} else if (page instanceof IScreen || page instanceof IToolbar) {
				ignoreMasterContainer = "true".equalsIgnoreCase(cl
						.valueOf("@customizeContent"));
			} else {
				ignoreMasterContainer = false;
			}
			if (ignoreMasterContainer) {
				ignoreMasterContainerCLNames.add(name);
			}
			// A useless local location still counts as placed locally, but it hides inherited
			// copies of its name.
			if (ignoreMasterContainer || GridType.isUselessCustomLocation(cl)) {
				inheritedCustomLocatioNamesToIgnore.add(name);
			}
		}

		Map<String, ICustomLocation> placedNamesInMasterContainer = Maps
				.newHashMap();
		Map<String, ICustomLocation> placedNamesInToolbar = Maps.newHashMap();
		// A page that ignores its master container gets no inherited names at all, so no
		// master-container conflict can arise.
		if (page instanceof IPage) {
			if (!"true"
					.equalsIgnoreCase(page
							.valueOf("@ignoreMasterContainer"))) {
				ICustomLocationContainer clc = GridHelper
						.getClosestAncestorMasterContainer((IPage) page);
				if (clc != null) {
					List<ICustomLocation> customLocations = clc
							.getCustomLocationList();
					fillPlacedNamesInMasterContainerOrToolbar(customLocations,
							placedNamesInMasterContainer);
				}
			}
		} else if (page instanceof IScreen || page instanceof IToolbar) {
			IMFRootElement rootElement = page.getRootElement();
			WRContext context = new WRContext(rootElement);
			MobileExplorer explorer = context.getMobileExplorer().get();
			Map<String, ICustomLocation> customLocationsByNameMap = Maps
					.newHashMap();
			// The map is keyed by name, so when several toolbars place the same name the last one
			// visited supplies the location.
			for (Element eCl : explorer.mobileModel().getEffectiveToolbars(
					((MFElement) page).getDOMElement())) {
				ICustomLocationContainer clc = (ICustomLocationContainer) rootElement
						.getElementById(eCl.attributeValue("id"));
				// The container itself is among its effective toolbars; skipping it keeps its own
				// locations from counting as inherited.
				if (clc == page) {
					continue;
				}
				for (ICustomLocation cl : clc.getCustomLocationList()) {
					if (GridType.isUselessCustomLocation(cl)) {
						continue;
					}
					String clName = cl.valueOf("@name");
					if (inheritedCustomLocatioNamesToIgnore.contains(clName)) {
						continue;
					}
					customLocationsByNameMap.put(clName, cl);
				}
			}

			fillPlacedNamesInMasterContainerOrToolbar(
					customLocationsByNameMap.values(), placedNamesInToolbar);
		}

		// Any name in the layout's custom location infos is available; a position is stored only
		// for the names that have one.
		Map<String, LocationInfo.IdePosition> idePositionByName = Maps.newHashMap();
		Set<String> availableCustomLocationNames = Sets.newHashSet();
		for (LocationInfo customLocationInfo : GridHelper
				.getOrderedCustomLocationInfos(page)) {
			availableCustomLocationNames.add(customLocationInfo.getName());
			if (customLocationInfo.getIdePosition().isPresent()) {
				idePositionByName
						.put(customLocationInfo.getName(), customLocationInfo
								.getIdePosition().get());
			}
		}

		// The union holds every name from any source, so each name yields exactly one node.
		Collection<String> names = Sets.newHashSet();
		names.addAll(availableCustomLocationNames);
		names.addAll(placedNamesLocally.keySet());
		names.addAll(placedNamesInMasterContainer.keySet());
		names.addAll(placedNamesInToolbar.keySet());

		List<String> orderedNames = Lists.newArrayList(names);
		// Alphabetical order here gives the order of nodes inside every group.
		Collections.sort(orderedNames);

		// Example: a name the layout offers (2) and that is placed locally (4) gets data 6 and
		// goes to the locally placed group.
		for (String name : orderedNames) {
			int data = 0;
			if (availableCustomLocationNames.contains(name)) {
				data |= AVAIALABLE;
			}
			if (placedNamesLocally.containsKey(name)) {
				data |= PLACED_LOCALLY;
			}
			if (placedNamesInMasterContainer.containsKey(name)) {
				data |= PLACED_IN_MASTER_CONTAINER;
			}
			if (placedNamesInToolbar.containsKey(name)) {
				data |= PLACED_IN_TOOLBAR;
			}

			// The wrapped location comes first from the page itself, then from the master
			// container, then from the toolbars.
			ICustomLocation wrappingCustomLocation = placedNamesLocally
					.get(name);
			if (wrappingCustomLocation == null) {
				wrappingCustomLocation = placedNamesInMasterContainer.get(name);
			}
			if (wrappingCustomLocation == null) {
				wrappingCustomLocation = placedNamesInToolbar.get(name);
			}

			GrSysCustomLocationNode node = new GrSysCustomLocationNode(page,
					name, idePositionByName.get(name),
					ignoreMasterContainerCLNames.contains(name), data,
					wrappingCustomLocation);

			// The else-if order means a node placed both locally and in a master container is
			// listed only under locally placed.
			if (!node.isPlaced()) {
				notPlacedNodes.add(node);
			} else if (node.isPlacedLocally()) {
				placedLocallyNodes.add(node);
			} else if (node.isPlacedInMasterContainer()) {
				placedOnlyInMasterContainerNodes.add(node);
			} else if (node.isPlacedInToolbar()) {
				placedOnlyInToolbarNodes.add(node);
			} else {
				Exception e = new IllegalStateException(
						new StringBuilder("Unexpected node: ").append(node)
								.toString());
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin
						.getDefault().getBundle());
			}
		}

		List<GrSysCustomLocationsGroup> list = Lists.newArrayList();
		if (!placedLocallyNodes.isEmpty()) {
			list.add(new GrSysCustomLocationsGroup(placedLocallyNodes,
					GrSysCustomLocationsGroup.Type.PLACED_LOCALLY));
		}
		if (!placedOnlyInMasterContainerNodes.isEmpty()) {
			list.add(new GrSysCustomLocationsGroup(
					placedOnlyInMasterContainerNodes,
					GrSysCustomLocationsGroup.Type.PLACED_ONLY_IN_MASTER_PAGE));
		}
		if (!placedOnlyInToolbarNodes.isEmpty()) {
			list.add(new GrSysCustomLocationsGroup(placedOnlyInToolbarNodes,
					GrSysCustomLocationsGroup.Type.PLACED_ONLY_IN_TOOLBAR));
		}
		if (!notPlacedNodes.isEmpty()) {
			list.add(new GrSysCustomLocationsGroup(notPlacedNodes,
					GrSysCustomLocationsGroup.Type.NOT_PLACED));
		}
		return list;
	}

	/**
	 * Skips empty or useless names and keeps the first location for each name; the map passed in
	 * is filled in place.
	 */
	private static void fillPlacedNamesInMasterContainerOrToolbar(
			Collection<ICustomLocation> customLocations,
			Map<String, ICustomLocation> clByName) {
		for (ICustomLocation cl : customLocations) {
			String name = cl.valueOf("@name");
			if (Strings.isNullOrEmpty(name)) {
				Logs.logWarning("Empty custom location name", WRUIPlugin
						.getDefault().getBundle());
				continue;
			}
			if (GridType.isUselessCustomLocation(cl)) {
				Logs.logWarning(new StringBuilder(
						"Useless custom location ").append(name).toString(),
						WRUIPlugin.getDefault().getBundle());
				continue;
			}
			if (clByName.containsKey(name)) {
				if ("".equals("xxx")) {
					Logs.logWarning(new Exception(new StringBuilder(
							"Custom location ").append(name)
							.append(" already placed in master container or toolbar")
							.toString()), WRUIPlugin.getDefault().getBundle());
				}
				continue;
			}
			clByName.put(name, cl);
		}
	}

	/**
	 * Each flag takes its own bit (2, 4, 8, 16), so any mix can be stored in one int.
	 */
	private static final int AVAIALABLE = 1 << 1;

	private static final int PLACED_LOCALLY = 1 << 2;

	private static final int PLACED_IN_MASTER_CONTAINER = 1 << 3;

	private static final int PLACED_IN_TOOLBAR = 1 << 4;

	public final ICustomLocationContainer page;

	public final String name;

	/**
	 * Null when the layout info gives no IDE position for this name.
	 */
	public final LocationInfo.IdePosition idePosition;

	public final boolean ignoreMasterContainer;

	/**
	 * The bit set from groupNodes; it never changes, which is why status and dataAsString can be
	 * cached.
	 */
	private final int data;

	/**
	 * Built on first use by getDataAsString.
	 */
	private String dataAsString;

	/**
	 * Built on first use by getStatus.
	 */
	private IStatus status;

	/**
	 * Null only when the node is not placed anywhere.
	 */
	private final ICustomLocation wrappingCustomLocation;

	private GrSysCustomLocationsGroup ownerGroup;

	/**
	 * A placed node must have a location to wrap; an unplaced node must at least be available,
	 * otherwise it would have nothing to show.
	 */
	private GrSysCustomLocationNode(ICustomLocationContainer page, String name,
			@Nullable LocationInfo.IdePosition idePosition, boolean ignoreMasterContainer,
			int data, ICustomLocation wrappingCustomLocation) {
		this.page = page;
		this.name = name;
		Preconditions.checkNotNull(page);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		this.idePosition = idePosition;
		this.ignoreMasterContainer = ignoreMasterContainer;
		this.data = data;
		this.wrappingCustomLocation = wrappingCustomLocation;
		if (isPlaced()) {
			Preconditions.checkNotNull(wrappingCustomLocation);
		} else {
			Preconditions.checkState(isAvailable());
		}
	}

	/**
	 * Calls the getter at once so that a null group fails here through its precondition.
	 */
	private void setOwnerGroup(GrSysCustomLocationsGroup ownerGroup) {
		this.ownerGroup = ownerGroup;
		getOwnerGroup();
	}

	/**
	 * Throws NullPointerException until the node has been put in a group.
	 */
	public GrSysCustomLocationsGroup getOwnerGroup() {
		Preconditions.checkNotNull(ownerGroup);
		return ownerGroup;
	}

	public boolean isAvailable() {
		return (getData() & AVAIALABLE) != 0;
	}

	/**
	 * True when any one of the three placement bits is set.
	 */
	public boolean isPlaced() {
		return isPlacedLocally() || isPlacedInMasterContainer()
				|| isPlacedInToolbar();
	}

	public boolean isPlacedLocally() {
		return (getData() & PLACED_LOCALLY) != 0;
	}

	public boolean isPlacedInMasterContainer() {
		return (getData() & PLACED_IN_MASTER_CONTAINER) != 0;
	}

	public boolean isPlacedInToolbar() {
		return (getData() & PLACED_IN_TOOLBAR) != 0;
	}

	private int getData() {
		return data;
	}

	/**
	 * Example: data 4 (placed locally, not available) gives "invalid|placedLocally"; data 2 gives
	 * "notPlaced".
	 */
	private String getDataAsString() {
		if (dataAsString == null) {
			List<String> tokens = Lists.newArrayList();
			if (!isAvailable()) {
				tokens.add("invalid");
			}
			if (!isPlaced()) {
				tokens.add("notPlaced");
			} else {
				if (isPlacedLocally()) {
					tokens.add("placedLocally");
				}
				if (isPlacedInMasterContainer()) {
					tokens.add("placedInMasterContainer");
				}
				if (isPlacedInToolbar()) {
					tokens.add("placedInToolbar");
				}
			}
			dataAsString = Joiner.on('|').join(tokens);
		}
		return dataAsString;
	}

	/**
	 * An unavailable name is an error whatever its placement; otherwise a local placement that
	 * clashes with an inherited one is an error unless ignoreMasterContainer is set, and the
	 * master container is checked before the toolbar.
	 */
	public IStatus getStatus() {
		if (status == null) {
			String errorMsg = null;
			int errorCode = 1;
			if (!isAvailable()) {
				errorMsg = new StringBuilder("Custom location ").append(name)
						.append(" is not available").toString();
				errorCode = ErrorCodes.NOT_AVAILABLE_CUSTOM_LOCATION;
			} else {
				if (isPlacedLocally() && isPlacedInMasterContainer()
						&& !ignoreMasterContainer) {
					errorMsg = new StringBuilder("Custom location ")
							.append(name)
							.append(" is already defined by the master container")
							.toString();
					errorCode = ErrorCodes.CONFLICTING_CUSTOM_LOCATION_WITH_MASTER_CONTAINER_OR_TOOLBAR;
				} else if (isPlacedLocally() && isPlacedInToolbar()
						&& !ignoreMasterContainer) {
					errorMsg = new StringBuilder("Custom location ")
							.append(name)
							.append(" is already defined by the toolbar")
							.toString();
					errorCode = ErrorCodes.CONFLICTING_CUSTOM_LOCATION_WITH_MASTER_CONTAINER_OR_TOOLBAR;
				}
			}
			if (errorMsg != null) {
				status = new Status(IStatus.ERROR, WRUIPlugin.getDefault()
						.getBundle().getSymbolicName(), errorCode, errorMsg,
						null);
			} else {
				status = Status.OK_STATUS;
			}
		}
		return status;
	}

	public Image getImage() {
		return WebMLImages.get(WebMLImages.Key.CUSTOM_LOCATION);
	}

	public String getLabel() {
		return name;
	}

	public final ICustomLocation getWrappingCustomLocation() {
		return wrappingCustomLocation;
	}

	/**
	 * Example: "GrSysCustomLocationNode 'header' : placedLocally"; an error status adds "
	 * (problems detected) ".
	 */
	@Override
	public String toString() {
		return new StringBuilder(GrSysCustomLocationNode.class.getSimpleName())
				.append(" '").append(name).append("'")
				.append(getStatus() == null || getStatus().isOK() ? ""
						: " (problems detected) ").append(" : ")
				.append(getDataAsString()).toString();
	}
}
