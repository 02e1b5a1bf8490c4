/*
 * Adds three buttons to the alignment menu: a reorder button and two distribute buttons. The
 * reorder button acts only on the graphical viewer of the editor given at construction. Its
 * perform method reads the selected model elements from that viewer and passes them to
 * FormatterManager.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.formatter.FormatterManager;

import java.util.ArrayList;
import java.util.List;

public final class WebMLAlignmentButtonContributor implements AlignmentMenuAction.ICustomAlignmentButtonContributor {

	/**
	 * Editor whose graphical viewer is the only one the reorder button accepts.
	 */
	private final MFGraphEditor graphEditor;


	/**
	 * @param graphEditor
	 */
	public WebMLAlignmentButtonContributor(MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;
	}

	/**
	 * contribute custom buttons
	 *
	 * @see com.cyderex.commons.mf.ui.actions.AlignmentMenuAction.ICustomAlignmentButtonContributor#getButtonsInfo()
	 */
	public List<AlignmentMenuAction.CustomAlignmentButtonInfo> getButtonsInfo() {
		List<AlignmentMenuAction.CustomAlignmentButtonInfo> buttonsInfo = new ArrayList<AlignmentMenuAction.CustomAlignmentButtonInfo>();
		// The buttons appear in the list in the order they are added here. The two distribute
		// entries differ only by their boolean flag, true first.
		buttonsInfo.add(new GraphNodesFormatterButtonInfo());
		buttonsInfo.add(new AlignmentMenuAction.DistributeButtonInfo(true));
		buttonsInfo.add(new AlignmentMenuAction.DistributeButtonInfo(false));
		return buttonsInfo;
	}

	/**
	 * The class is contributed by {@link WebMLAlignmentButtonContributor}
	 */
	private final class GraphNodesFormatterButtonInfo extends AlignmentMenuAction.CustomAlignmentButtonInfo {

		public GraphNodesFormatterButtonInfo() {
			// Passes the tool string, the reorder image from WebMLImages and the label Reorder to
			// the base button info.
			super("GRAPH_NODES_FORMATTER_TOOL", WebMLImages.GRAPH_NODES_FORMATTER.get(), "Reorder");
		}

		/**
		 * @see com.cyderex.commons.mf.ui.actions.AlignmentMenuAction.CustomAlignmentButtonInfo#perform(com.cyderex.commons.mf.ui.actions.AlignmentMenuAction.AlignmentArgument)
		 */
		public void perform(AlignmentMenuAction.AlignmentArgument alignmentArgument) {
			try {
				MFScrollingGraphicalViewer graphicalViewer = graphEditor.getGraphicalViewer();
				// A request from any other viewer fails checkArgument with
				// IllegalArgumentException, which the catch below logs, so nothing is formatted.
				Preconditions.checkArgument(alignmentArgument.viewer == graphicalViewer);
				List<IMFElement> selectedElements = SelectionHelper.getModelElements(alignmentArgument.viewer.getSelection(), false);
				FormatterManager.processElements(selectedElements);
			} catch (Throwable t) {
				// Catching Throwable means no failure, including one raised inside the formatter,
				// leaves perform; it is only logged against the UI bundle.
				Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}

	}
}
