/*
 * Gathers what the command that wraps an element into a new grid needs: which element is removed,
 * which cell receives the new grid, and the content, attributes and sub-elements to carry over.
 * The static get method chooses these places and returns null when the transform is not allowed,
 * and the constructor only checks and stores them. The heavier data is computed on the first call
 * to any getter through update, which fills it once and caches it, so the getters can be called in
 * any order. The attribute names and child tags that may be copied come from the cell clipboard
 * handler registered for the webml model.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.GridViewPageHelper;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public final class TransformIntoGridInput {
	
	/**
	 * Clipboard handler registered for ICell in the webml registry. Its copied attribute names and
	 * child node tags decide what a grid cell may receive from the transformed element.
	 */
	public static final AbstractMFClipboardHandler CELL_CLIPBOARD_HANDLER;
	
	/**
	 * Child tags that update never copies to the new cell, even when CELL_CHILDREN_TAGS also lists
	 * them.
	 */
	private static final Set<String> RESERVED_SUB_ELEMENTS_TAGS;
	static {
		Set<String> set = Sets.newHashSet();
		set.add("layout:Component");
		set.add("layout:Attribute");
		set.add("layout:Field");
		set.add("layout:Event");
		set.add("layout:SubPage");
		set.add("layout:Fragment");
		set.add("layout:Grid");
		set.add("layout:Row");
		RESERVED_SUB_ELEMENTS_TAGS = Collections.unmodifiableSet(set);
	}
	
	public static final Set<String> CELL_ATTRIBUTE_NAMES;
	public static final Set<String> CELL_CHILDREN_TAGS;
	static {
		// These are resolved once at class load, and both sets are read-only views over the
		// handler's collections.
		Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers = MFRegistry.getClipboardHandlers("webml");
		CELL_CLIPBOARD_HANDLER = (AbstractMFClipboardHandler) clipboardHandlers.get(ICell.class);
		CELL_ATTRIBUTE_NAMES = Collections.unmodifiableSet(CELL_CLIPBOARD_HANDLER.getAttributeNamesToCopy());
		CELL_CHILDREN_TAGS = Collections.unmodifiableSet(CELL_CLIPBOARD_HANDLER.getChildNodeTypesMap().keySet());
	}
	
	/**
	 * Returns null for null input, for a grid, and for a cell whose parent grid is the current
	 * grid root model. For a cell, its enclosing grid is the element removed and the grid's parent
	 * cell is the target. For any other element, the element itself is removed and its parent cell
	 * is both source and target.
	 */
	public static final TransformIntoGridInput get(GrSysViewPageConfiguration conf, IMFElement elementToTransform) {
		if (elementToTransform == null) {
			return null;
		}
		if (elementToTransform instanceof IGrid) {
			return null;
		}
		ICell sourceContainer;
		IMFElement elementToBeRemoved;
		ICell targetContainer;
		if (elementToTransform instanceof ICell) {
			sourceContainer = (ICell) elementToTransform;
			elementToBeRemoved = GridHelper.getParentGrid(sourceContainer);
			if (conf.getCurrentGridRootModel() == elementToBeRemoved) {
				//Transform into element command is not allowed from root model
				return null;
			}
			targetContainer = (ICell) elementToBeRemoved.getParentElement();
		} else {
			sourceContainer = (ICell) elementToTransform.getParentElement();
			elementToBeRemoved = elementToTransform;
			targetContainer = sourceContainer;
		}
		// Read before anything is removed, so the new grid can be inserted where the removed
		// element was. It may be null, and it is the only field not marked @Nonnull.
		IMFElement nextTargetSiblingElement = elementToBeRemoved.getNextSiblingElement();
		return new TransformIntoGridInput(conf, elementToTransform, 
				elementToBeRemoved, sourceContainer, 
				targetContainer, nextTargetSiblingElement);
	}

	@Nonnull
	public final GrSysViewPageConfiguration conf;
	@Nonnull
	public final IMFRootElement rootElement;
	@Nonnull
	public final IMFElement elementToTransform;
	@Nonnull
	public final IMFElement elementToBeRemoved;
	@Nonnull
	public final ICell sourceContainer;
	@Nonnull
	public final ICell targetContainer;
	@Nonnull
	public final GridType targetGridType;
	public final IMFElement nextTargetSiblingElement;

	/**
	 * Lazy state filled by update. initDone becomes true on the first getter call even if the
	 * computation then fails.
	 */
	private boolean initDone = false;
	private Map<String, String> attributeValuesToTransfer;
	private Set<Element> subElementsToTransfer;
	private List<IMFElement> elementsToPlace;
	private String gridLabel;
	private GridSystem.ColumnCount columnCount; 

	private TransformIntoGridInput(GrSysViewPageConfiguration conf, 
			IMFElement elementToTransform, 
			IMFElement elementToBeRemoved, 
			ICell sourceContainer,
			ICell targetContainer,
			IMFElement nextTargetSiblingElement) {
		this.conf = conf;
		Preconditions.checkNotNull(conf);
		this.elementToTransform = elementToTransform;
		Preconditions.checkNotNull(elementToTransform);
		this.rootElement = elementToTransform.getRootElement();
		Preconditions.checkNotNull(this.rootElement);
		this.elementToBeRemoved = elementToBeRemoved;
		Preconditions.checkNotNull(elementToBeRemoved);
		this.sourceContainer = sourceContainer;
		Preconditions.checkNotNull(sourceContainer);
		this.targetContainer = targetContainer;
		Preconditions.checkNotNull(targetContainer);
		this.nextTargetSiblingElement = nextTargetSiblingElement;

		// Grid type of the grid that encloses the target cell. A null result makes construction
		// fail.
		this.targetGridType = GridType.getParentGridType(targetContainer);
		Preconditions.checkNotNull(this.targetGridType);
	}

	/**
	 * Computes the lazy fields once. initDone is set before the work, so a failure is not retried.
	 * Any Throwable is logged, and the finally block leaves the three collections empty rather
	 * than null. gridLabel and columnCount keep whatever was assigned before the failure.
	 */
	private void update() {
		if (!initDone) {
			try {
				initDone = true;

				gridLabel = WebMLElementLabelProvider.INSTANCE.getText(
						elementToTransform);
				Preconditions.checkNotNull(elementToTransform
						.getRootElement());		

				List<IMFElement> elementsToPlace = Lists.newArrayList();

				List<IMFElement> sources = Lists.newArrayList();
				// For a cell, sourceContainer is that same cell, so its own layout items are the
				// elements placed into the new grid.
				if (elementToTransform instanceof ICell) {
					List<ILayoutItem> cellChildren = sourceContainer
							.getLayoutItemList();
					sources.add(elementToTransform);					
					elementsToPlace.addAll(cellChildren);
				} else {
					// For any other element, new layout elements are built from the children of
					// its pool node in the grid tree. They are then filtered, ordered like the
					// element's own layout children, and given its layout properties. The parent
					// cell is the source of attributes.
					ICell parentCell = (ICell) elementToTransform.getParentElement();
					sources.add(parentCell);					
					Object poolNode = GridViewPageHelper.getPoolNodeToSelect((IWebMLElement) elementToTransform);
					Object[] poolNodes = (poolNode != null) ? conf.getGridTreeContentProvider().getChildren(poolNode)
								: null;
					// A null pool node leaves elementsToPlace empty.
					for (int i = 0; poolNodes != null && i < poolNodes.length; i++) {
						elementsToPlace.addAll(PlaceNewElementCommand.createNewElements(poolNodes[i], targetContainer));					
					}
					LayoutPropertiesSet.removeNotShownLayoutElements(elementsToPlace, elementToTransform);
					sortElementsToPlace(elementsToPlace, elementToTransform);
					transferLayoutProperties(elementsToPlace, elementToTransform);
				}

				Map<String, String> attributeValuesToTransfer = Maps.newHashMap();
				Set<Element> subElementsToTransfer = Sets.newHashSet();
				// Each branch above adds exactly one source. An attribute is kept only if the cell
				// handler also copies it, and among values the first non-empty one wins.
				for (IMFElement elem : sources) {
					// A source that is null or has no root element is skipped.
					if (elem == null 
							|| elem.getRootElement() == null) {
						continue;
					}

					IMFClipboardHandler clipboardHandler = elem.getClipboardHandler();
					AbstractMFClipboardHandler elemClipboardHandler = (AbstractMFClipboardHandler) clipboardHandler;

					for (String attrName : elemClipboardHandler.getAttributeNamesToCopy()) {
						//Target cell (new grid) has no label
						//Target cell (new grid) has to be GridCell - type attribute
						if (!"label".equals(attrName) && 
								!"containerType".equals(attrName)
								&& CELL_ATTRIBUTE_NAMES.contains(attrName)
								&& !attributeValuesToTransfer.containsKey(attrName)) {
							String attrValue = elem.valueOf("@" + attrName);
							if (!Strings.isNullOrEmpty(attrValue)) {
								attributeValuesToTransfer.put(attrName, attrValue);
							}
						}
					}
					// A child is kept when its tag is known to both handlers and is not reserved.
					// Each kept child is copied with MFElementHelper.createCopy, so the set holds
					// copies rather than the source's own DOM nodes.
					for (String tag : elemClipboardHandler.getChildNodeTypesMap().keySet()) {
						if (!RESERVED_SUB_ELEMENTS_TAGS.contains(tag)
								&& CELL_CHILDREN_TAGS.contains(tag)) {
							for (IMFElement child : elem.selectElements(tag)) {
								MFElement mfChild = (MFElement) child;
								Element clone = MFElementHelper.createCopy(mfChild.getDOMElement(), "webml");
								subElementsToTransfer.add(clone);
							}							
						}
					}
				}				
				// The count is read from the current grid root model, not from the target. A null
				// or reserved count throws IllegalStateException, which is logged below and leaves
				// all three collections empty.
				columnCount = conf.layoutSystem.readGridColumnCount(conf.getCurrentGridRootModel());
				Preconditions.checkState(columnCount != null && !columnCount.isReserved, "Invalid column count %s", columnCount);

				// These are published only after every step succeeds, as read-only views.
				this.elementsToPlace = Collections.unmodifiableList(elementsToPlace);
				this.attributeValuesToTransfer = Collections.unmodifiableMap(attributeValuesToTransfer);
				this.subElementsToTransfer = Collections.unmodifiableSet(subElementsToTransfer);
			} catch (Throwable exception) {
				Logs.logError(exception, 
						WRUIPlugin.getDefault().getBundle());
			} finally {
				if (this.elementsToPlace == null) {
					this.elementsToPlace = Collections.emptyList();
				}
				if (this.attributeValuesToTransfer == null) {
					this.attributeValuesToTransfer = Collections.emptyMap();
				}
				if (this.subElementsToTransfer == null) {
					this.subElementsToTransfer = Collections.emptySet();
				}
			}
		}
	}

	public String getGridLabel() {
		update();
		return gridLabel;
	}

	public List<IMFElement> getElementsToPlace() {
		update();
		return elementsToPlace;
	}	
	
	public Map<String, String> getAttributeValuesToTransfer() {
		update();
		return attributeValuesToTransfer;
	}

	public Set<Element> getSubElementsToTransfer() {
		update();
		return subElementsToTransfer;
	}
	
	public GridSystem.ColumnCount getColumnCount() {
		update();
		return columnCount;
	}

	/**
	 * Reorders new elements to follow the source component's layout children, type by type in
	 * LayoutComponentPartType order. Example: with idRefs [a, b, c] and parts referencing c then
	 * a, the indexes are 2 and 0, so a comes first. A reference missing from idRefs gets -1 and
	 * sorts before the others. Non-parts compare by the empty string, which also gives -1 unless
	 * some layout child has an empty reference. Collections.sort is stable, so ties keep their
	 * earlier order.
	 */
	private static void sortElementsToPlace(List<IMFElement> newElementsToPlace, IMFElement source) {
		if (!(source instanceof ILayoutComponent) ||
				newElementsToPlace == null || newElementsToPlace.isEmpty()) {
			return;
		}
		final ILayoutComponent layoutUnit = (ILayoutComponent) source;
		// order new elements to place as in the source existing unit
		List<String> idRefs = Lists.newArrayList();
		for (LayoutComponentPartType childType : LayoutComponentPartType.values()) {
			for (IMFElement child : GrSysOutlineEditPartFactory.getOrderedLayoutChildren(layoutUnit, childType)) {
				idRefs.add(child.valueOf("@" + childType.referenceAttributeName));
			}
		}
		class ElementToPlaceComparator implements Comparator<IMFElement> {
			@Override
			public int compare(IMFElement o1, IMFElement o2) {
				String idRef1 = getIdRef(o1);
				String idRef2 = getIdRef(o2);
				int i1 = idRefs.indexOf(idRef1);
				int i2 = idRefs.indexOf(idRef2);
				// The subtraction cannot overflow, since both values are list indexes or -1.
				return i1 - i2;
			}
			private String getIdRef(IMFElement element) {
				if (element instanceof ILayoutComponentPart) {
					return ((ILayoutComponentPart) element).getReferenceValue();
				} else {
					return "";
				}
			}
		};
		Collections.sort(newElementsToPlace, new ElementToPlaceComparator());
	}

	/**
	 * Copies the source's layout property set onto every new element. Nothing happens when the
	 * list is empty or the source has no property set, and the source must be an IWebMLElement.
	 */
	private static void transferLayoutProperties(List<IMFElement> newElementsToPlace, IMFElement source) {
		if (source == null || newElementsToPlace == null || newElementsToPlace.isEmpty()) {
			return;
		}
		LayoutPropertiesSet props = LayoutPropertiesSet.get((IWebMLElement) source);
		if (props == null) {
			return;
		}
		for (IMFElement elementToPlace : newElementsToPlace) {
			props.transferTo(elementToPlace);
		}
	}
	
}
