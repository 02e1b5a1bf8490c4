/*
 * Builds the clipboard manager for the WebML multi editor, with a second copy/paste channel
 * alongside the default one. For that channel, copying turns a selection of content and operation
 * elements into copies placed relative to their nearest common ancestor. It also records which
 * content elements sat in which enclosing container. Paste enablement, the paste command and its
 * execution read that state, so the channel only works after a special copy has marked it ready
 * and stored the container map. The class also gives the filter key names and their default
 * values.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.commands.PasteCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorClipboardHelper;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Shell;

/**
 * Clipboard helper for the WebML multi editor
 */
public class WebMLMultiEditorClipboardHelper extends MFMultiEditorClipboardHelper {

	/**
	 * Data id of the second clipboard channel. Copies and pastes under this id use the custom
	 * enablement, copy and paste logic below, while "DEFAULT_DATA_ID" falls through to the
	 * inherited behaviour.
	 */
	public static final String SPECIAL_PASTE_DATA_ID = "SPECIAL_PASTE_DATA_ID";
	

	/**
	 * Key under which the paste command receives the map from content-container id to the ids of
	 * the copied elements found inside that container.
	 */
	public static final String OLD_IDS_TO_REMOVE_KEY = "OLD_IDS_TO_REMOVE_KEY";



	@Override
	public ClipboardManager createClipboardManager(final CommandStack commandStack, final MFMultiEditor multiEditor) {
		// The manager serves both data ids. Each override below tests the id first and delegates
		// to the superclass for any id other than SPECIAL_PASTE_DATA_ID.
		final ClipboardManager cm = new ClipboardManager(commandStack, multiEditor.getModelId(), new String[] {
				"DEFAULT_DATA_ID", SPECIAL_PASTE_DATA_ID}) {


			@Override
			protected boolean computePasteEnabledStatus(final ClipboardManagerData data) {
				// Special paste requires a prepared copy (ready) and exactly one non-null target
				// that holds ViewComponents and lies outside any SiteView. The clipboard content
				// must also come from the same project as the edited model file. Only then is the
				// inherited check consulted.
				if (SPECIAL_PASTE_DATA_ID.equals(data.dataId)) {
					if (!ready) return false;
					final Set<IMFElement> selectedElements = data.selectedElements;
					if (selectedElements == null || selectedElements.size() != 1) return false;
					final IMFElement selectedElement = selectedElements.iterator().next();
					if (selectedElement == null) return false;
					final ClipboardElementSet ces = data.clipboardElementSet;
					if (ces == null) return false;
					final IFile modelFile = multiEditor.getModelFile();
					final IProject project = modelFile != null ? modelFile.getProject() : null;
					if (project == null || ces.project == null || !project.equals(ces.project)) return false;
					if (selectedElement.selectSingleElement("ViewComponents") == null) return false;
					if (selectedElement.selectSingleElement("ancestor-or-self::SiteView") != null) return false;
				}
				return super.computePasteEnabledStatus(data);
			}

			// Filled by doCreateCopyInfo and handed to the paste command. Keyed by the id of the
			// enclosing container, with the ids of the selected elements inside it as values.
			private final Map<String, Set<String>> oldIdsToRemove = new HashMap<String, Set<String>>();

			// True only when the last special copy selected both content and operation elements;
			// it gates paste enablement.
			private boolean ready = false;

			// first means the element holds ViewComponents, second means it holds Operations; a
			// null container yields false for both.
			private final UnmodifiablePair<Boolean, Boolean> testContainer(final IMFElement container) {
				final boolean isContentContainer = (container != null && container.selectSingleElement("ViewComponents") != null);
				final boolean isOperationContainer = (container != null && container.selectSingleElement("Operations") != null);
				return new UnmodifiablePair<Boolean, Boolean>(isContentContainer, isOperationContainer);
			}

			@Override
			protected CopyInfo doCreateCopyInfo(final Set<IMFElement> selectedElements,
					final String dataId) {

				if (!SPECIAL_PASTE_DATA_ID.equals(dataId)) return super.doCreateCopyInfo(selectedElements, dataId);

				// State from the previous special copy is discarded first, so a rejected selection
				// leaves special paste disabled.
				oldIdsToRemove.clear();
				ready = false;

				if (selectedElements == null) return super.doCreateCopyInfo(null, dataId);

				boolean hasContentElements = false;
				boolean hasOperationElements = false;

				final Set<IMFElement> modelElems2 = new HashSet<IMFElement>(selectedElements);
				for (final IMFElement elem : selectedElements) {
					final String elemId = elem.valueOf("@id");
					IMFElement parent = elem.getParentElement();
					// A bag between the element and its owner is skipped, so the test runs on the
					// owning element.
					if (parent instanceof IBag) parent = parent.getParentElement();
					final UnmodifiablePair<Boolean, Boolean> pair = testContainer(parent);
					final boolean isContentContainer = pair.first;
					final boolean isOperationContainer = pair.second;
					// A single element outside any content or operation container cancels the
					// whole special copy with an empty selection.
					if (!isContentContainer && !isOperationContainer) return super.doCreateCopyInfo(null, dataId);
					hasContentElements |= isContentContainer;
					hasOperationElements |= isOperationContainer;
					if (isContentContainer) {
						IMFElement contentContainer = parent;
						// Climbs from the parent until it reaches the element whose own parent
						// holds Operations. That element is recorded and copied along with the
						// selection; the result is null if no such ancestor exists.
						while (contentContainer != null && !testContainer(contentContainer.getParentElement()).second) {
							contentContainer = contentContainer.getParentElement();
						}
						if (contentContainer != null) {
							final String contentContainerId = contentContainer.valueOf("@id");
							Set<String> set = oldIdsToRemove.get(contentContainerId);
							if (set == null) {
								set = new HashSet<String>();
								oldIdsToRemove.put(contentContainerId, set);
							}
							set.add(elemId);
							modelElems2.add(contentContainer);
						}
					}
				}

				// Both kinds must be present; for example, two view components with no operation
				// leave ready false.
				ready = hasContentElements && hasOperationElements;

				if (!ready) return super.doCreateCopyInfo(null, dataId);

				// The set now holds the climbed-to containers as well as the original selection,
				// and is pruned with SelectionHelper.removeDescendants before being copied.
				SelectionHelper.removeDescendants(modelElems2);

				final CopyInfo copyInfo = super.doCreateCopyInfo(modelElems2, dataId);

				// For each copied element, its non-bag ancestors are listed from the root down to
				// its direct parent. The shortest list is kept because a common ancestor cannot
				// lie deeper than it.
				final Map<String, List<IMFElement>> parents = new HashMap<String, List<IMFElement>>();
				List<IMFElement> shortedParentsSet = null;
				for (final IMFElement elem : modelElems2) {
					final String elemId = elem.valueOf("@id");
					final List<IMFElement> list = new ArrayList<IMFElement>();
					parents.put(elemId, list);
					IMFElement parent = elem.getParentElement();
					while (parent != null) {
						if (!(parent instanceof IBag)) list.add(0, parent);
						parent = parent.getParentElement();
					}
					final int shortest = (shortedParentsSet != null ? shortedParentsSet.size() : Integer.MAX_VALUE);
					if (list.size() < shortest) shortedParentsSet = list;
				}

				IMFElement nearestAncestor = null;

				// Scans the shortest chain from its deepest entry upward. The first index where
				// every other chain holds an equal element gives the nearest common ancestor.
				// Other chains are at least as long, so index i exists in them. If nothing
				// matches, nearestAncestor stays null and offsets are summed up to the root.
				for (int i = shortedParentsSet.size() - 1; i >= 0; i--) {
					final IMFElement parent = shortedParentsSet.get(i);
					boolean found = true;
					for (final List<IMFElement> list : parents.values()) {
						if (shortedParentsSet == list) continue;
						final IMFElement parent2 = list.get(i);
						if (parent.equals(parent2)) continue;
						found = false;
						break;
					}
					if (found) {
						nearestAncestor = parent;
						break;
					}
				}

				// Makes each copy's gr:x/gr:y relative to the common ancestor by adding the
				// offsets of every ancestor below it. For example, an element at (10,20) in a
				// container at (100,50) that sits directly under the common ancestor becomes
				// (110,70).
				for (final ClipboardElement clipboardElement : copyInfo.clipboardElems) {
					final Point absDelta = new Point();
					final List<IMFElement> list = parents.get(clipboardElement.id);
					for (int i = list.size() - 1; i >= 0; i--) {
						final IMFElement p = list.get(i);
						if (p == nearestAncestor) break;
						try {
							final String grXValue = p.valueOf("@gr:x");
							final String grYValue = p.valueOf("@gr:y");
							// Ancestors lacking either coordinate add nothing. A non-numeric
							// coordinate is logged and only that ancestor is skipped.
							if (StringUtils.isBlank(grXValue) || StringUtils.isBlank(grYValue)) continue;
							final int grX = Integer.parseInt(grXValue);
							final int grY = Integer.parseInt(grYValue);
							absDelta.x += grX;
							absDelta.y += grY;
						} catch (final Throwable t) {
							Logs.logError(t, WRUIPlugin.getDefault().getBundle());
						}
					}
					// If the copy lacks coordinates or they are not numbers, the error is logged
					// and the copy keeps its original values.
					try {
						final QName qNameX = MFElementHelper.getQName("gr:x", "webml");
						final QName qNameY = MFElementHelper.getQName("gr:y", "webml");
						final int grX = Integer.parseInt(clipboardElement.copy.attributeValue(qNameX)) + absDelta.x;
						final int grY = Integer.parseInt(clipboardElement.copy.attributeValue(qNameY)) + absDelta.y;
						clipboardElement.copy.addAttribute(qNameX, Integer.toString(grX));
						clipboardElement.copy.addAttribute(qNameY, Integer.toString(grY));
					} catch (final Throwable t) {
						Logs.logError(t, WRUIPlugin.getDefault().getBundle());
					}
				}

				return copyInfo;
			}

			@Override
			protected PasteCommand createPasteCommand(final EditPartViewer editPartViewer, final Shell shell,
					final boolean excludeExternalConnections,
					final Map<String, Object> extraParamsMap, final String dataId, final boolean enableEndOperationSession) {

				if (!SPECIAL_PASTE_DATA_ID.equals(dataId)) return super.createPasteCommand(editPartViewer, shell,
						excludeExternalConnections, extraParamsMap, dataId, enableEndOperationSession);

				// The special paste always passes false for enableEndOperationSession and attaches
				// the map collected at copy time.
				final PasteCommand pasteCommand = super.createPasteCommand(editPartViewer, shell,
					excludeExternalConnections, extraParamsMap, dataId, false);
				if (pasteCommand == null) return null;

				pasteCommand.putOtherCommandData(OLD_IDS_TO_REMOVE_KEY, oldIdsToRemove);
				return pasteCommand;
			}

			@Override
			protected void executePasteCommand(final Command pasteCommand, final String dataId) {
				if (!SPECIAL_PASTE_DATA_ID.equals(dataId)) {
					super.executePasteCommand(pasteCommand, dataId);
					return;
				}
				// The special command is executed directly rather than through the superclass
				// path; a null command does nothing.
				if (pasteCommand != null) {
					pasteCommand.execute();
				}
			}

		};

		return cm;
	}

	@Override
	public String[] getAlphaFigureManagerKeys() {
		return new String[] { "DATAMODEL", "WEBVIEW"};
	}

	@Override
	public int getDefaultFilterValue(final String key) {
		// Both keys returned by getAlphaFigureManagerKeys default to 0; any other key uses the
		// inherited default.
		if ("DATAMODEL".equals(key)) return 0;
		if ("WEBVIEW".equals(key)) return 0;
		return super.getDefaultFilterValue(key);
	}
}
