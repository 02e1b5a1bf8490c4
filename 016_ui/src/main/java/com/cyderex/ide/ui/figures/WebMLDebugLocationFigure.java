/*
 * Draws a debug marker for one model element on a graph editor overlay, and updates it when
 * updateBreakpoint is called. That method looks up the element's debug info in the multi editor's
 * info set, keyed by the element's XPath and the figure's type and step names. It then checks the
 * executing debug location manager, building and registering an entry when the set has none. The
 * result is wrapped in a figure info; getBounds collapses the figure when that info is null or
 * empty, and the inner label rebuilds its text and tooltip from it. The label paints the icon,
 * overlay and boxed text, and a double click toggles the breakpoint through
 * ToggleBreakpointAction.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.ToggleBreakpointAction;
import com.cyderex.ide.ui.editors.WebMLDebugElementListener;
import com.cyderex.ide.ui.editors.WebMLDebugLocationManager;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The type and step names are fixed at construction and form part of every lookup key; index is
 * public and is shown only in toString here.
 */
public final class WebMLDebugLocationFigure
		extends MFDebugLocationLayer.MFDebugLocationFigure {

	// ---------------------
	// simple debug location
	// ---------------------

	protected final static Font TEXT_FONT;
	static {

		// smaller italic font for the location label
		FontData[] heightSmallerFontData = FontHelper.ITALIC_FONT.getFontData();
		// Each FontData entry is set to height 6, and TEXT_FONT is then built from the changed
		// array.
		for (int i = 0; i < heightSmallerFontData.length; i++) {
			heightSmallerFontData[i].setHeight(6);
		}
		// Display.getCurrent() returns a display only on the UI thread, so this class must first
		// be loaded there.
		TEXT_FONT = new Font(Display.getCurrent(), heightSmallerFontData);
	}
	/**
	 * Outline and text color of the boxed label drawn in paint.
	 */
	private static final Color TEXT_COLOR = new Color(null, 34, 177, 76);

	private final String typeName;
	private final String stepName;
	/**
	 * Replaced on every updateBreakpoint call that gets past its early returns; until then it is
	 * null, which getBounds treats as no info.
	 */
	private IMFDebugLocationManager.MFDebugLocationFigureInfo breakpointFigureInfo;
	/**
	 * The label is created in the constructor and added as this figure's child; it holds the icons
	 * and text.
	 */
	private DebugLocationBookmarkLabel bookmarkLabel;
	public final int index;

	public WebMLDebugLocationFigure(GraphicalEditPart ownerEditPart
			, AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager
			, String typeName
			, String stepName
			, int index
			, MFScrollingGraphicalViewer viewer
			, boolean supportBulletImage) {
		
		super(ownerEditPart, bookmarkFigureManager, viewer, "WEBML_DEBUG_LOCATION_FIGURE", "Debug Location Layer");
		this.bookmarkLabel = new DebugLocationBookmarkLabel(supportBulletImage);

		this.typeName = typeName;
		// Each field is assigned before it is checked, so a null name fails here rather than later
		// in a lookup.
		Assert.isNotNull(this.typeName);
		this.stepName = stepName;
		Assert.isNotNull(this.stepName);
		this.add(bookmarkLabel);
		bookmarkLabel.setOpaque(false);
		this.setOpaque(false);

		this.index = index;
	}
	
	public IMFDebugLocationManager.MFDebugLocationFigureInfo getBreakpointFigureInfo() {
		return breakpointFigureInfo;
	}

	public final DebugLocationBookmarkLabel getBookmarkLabel() {
		return bookmarkLabel;
	}

	@Override
	public Rectangle getBounds() {
		// without debug information the figure takes no space
		if (breakpointFigureInfo == null || !breakpointFigureInfo.hasInfo()) {
			Rectangle bounds = super.getBounds();
			// Keeps the position but drops the size, e.g. (40, 60, 30, 12) becomes (40, 60, 0, 0).
			return new Rectangle(bounds.x, bounds.y, 0, 0);
		}

		return super.getBounds();
	}
	
	//---------------------------
	// updateBreakpoint(): local debug information
	//---------------------------

	protected final void updateBreakpoint() {
		// Without a viewer, graph editor or info set, the method returns early and leaves the
		// previous figure info and icons untouched.
		MFMultiEditor multiEditor;
		if (getViewer() == null || getViewer().getGraphEditor() == null) {
			return;
		}

		multiEditor = getViewer().getGraphEditor().getMultiEditor();
		MFDebugLocationLayer.MFDebugLocationLayerInfoSet debugLocationLayerInfoSet = null;
		if (multiEditor != null) {
			debugLocationLayerInfoSet = multiEditor.getDebugLocationLayerInfoSet();
		}
		if (debugLocationLayerInfoSet == null) {
			return;
		}

		Object model = getOwner().getModel();
		// Blank names fail here, which is stricter than the constructor's null checks.
		Assert.isTrue(!StringUtils.isBlank(typeName));
		Assert.isTrue(!StringUtils.isBlank(stepName));

		MFDebugLocationLayer.MFDebugLocationLayerInfo debugLocationLayerInfo = null;
		boolean isOnCallStack = false;
		boolean isOnIP = false;

		if (model instanceof IMFElement) {
			IMFElement mfElement = (IMFElement) model;

			String location = null;

			if (!debugLocationLayerInfoSet.isEmpty()) {
				// The XPath is fetched at most once and reused by the executing-location lookup
				// below.
				location = location == null ? mfElement.getXPath() : location;
				debugLocationLayerInfo = debugLocationLayerInfoSet.getInfo(location, typeName, stepName);
			}

			// look up the location among the currently executing debug locations
			if (!WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER.isEmpty()) {
				// The model file and XPath, together with the type and step names, identify the
				// location in the executing debug location manager.
				IFile modelFile = MFPlugin.getDefault().getFile(mfElement.getRootElement());
				location = location == null ? mfElement.getXPath() : location;
				WebDebugLocation webDebugLocation = (WebDebugLocation)
						WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER
								.getWebDebugLocation(modelFile, location, typeName, stepName);
				if(webDebugLocation != null){
					// An executing location with no entry in the set gets one built and added, so
					// later lookups through the set find it.
					if(debugLocationLayerInfo == null){
						debugLocationLayerInfo = WebMLDebugLocationManager.buildMFDebugLocationLayerInfoFor(
								webDebugLocation);
						debugLocationLayerInfoSet.addMFDebugLocationLayerInfo(debugLocationLayerInfo);
					}
					isOnCallStack = true;
					// multiEditor is not null here, because the info set is only obtained from it.
					// The location counts as the instruction pointer only when it equals the
					// manager's selected location.
					isOnIP = webDebugLocation
							.equals(multiEditor.getDebugLocationManager().getSelectedWebLocation());
				}
			}
		}

		if (debugLocationLayerInfo != null) {
			// A location found in the set but not executing is updated with both flags false,
			// which clears flags set by an earlier call.
			debugLocationLayerInfo.update(isOnCallStack, isOnIP);
		}
		// The previous info is kept so that the label text and tooltip are rebuilt only when the
		// info object or the overlay icon changes.
		MFDebugLocationLayer.MFDebugLocationLayerInfo oldDebugLocationLayerInfo = breakpointFigureInfo != null ? breakpointFigureInfo.debugLocationLayerInfo : null;
		breakpointFigureInfo = new IMFDebugLocationManager.MFDebugLocationFigureInfo(debugLocationLayerInfo);

		Image oldIcon = bookmarkLabel.getIcon();
		Image oldOvrIcon = bookmarkLabel.getOverlayImg();
		// The icon stays blank when there is no info, when enabledBreakpoint is null, or when the
		// label does not support the bullet image.
		Image newIcon = MFImages.get(MFImages.Key.BLANK);
		Image newOvrIcon = null;

		// switched icons based on breakpointFigureInfo content

		if (debugLocationLayerInfo != null) {

			// breakpoint icon, only where the label supports the bullet image
			if(debugLocationLayerInfo.enabledBreakpoint != null 
					&& bookmarkLabel.supportBulletImage) {
				// A disabled breakpoint gets the off icon whatever its execution type is; an
				// enabled one gets the begin, end or plain on icon.
				if (!debugLocationLayerInfo.enabledBreakpoint) {
					newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_OFF);
				} else {
			        if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.BEGIN == debugLocationLayerInfo.executionType) {
			        	newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_BEGIN);
			        } else if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.END == debugLocationLayerInfo.executionType) {
			        	newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_END);
					} else {
						newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_ON);
					}
				}
			}
			
			// manage directly the image for the icon ovr
		    if (debugLocationLayerInfo.isOnIP()) {
	        	// The instruction-pointer overlay takes priority over the call-stack overlay;
	        	// neither is set when both flags are false.
	        	newOvrIcon = WebMLImages.get(WebMLImages.Key.FIG_WEB_DEBUG_LOCATION1_OVR);
		    } else if (debugLocationLayerInfo.isOnCallStack()) {
	        	newOvrIcon = WebMLImages.get(WebMLImages.Key.FIG_WEB_DEBUG_LOCATION2_OVR);
			}
		    
		}

		// Each icon is replaced only when it differs from the current one.
		if (!ObjectUtils.equals(newIcon, oldIcon)) {
			bookmarkLabel.setIcon(newIcon);
		}
		if (!ObjectUtils.equals(newOvrIcon, oldOvrIcon)) {
			bookmarkLabel.setOverlayImg(newOvrIcon);
		}
		// The label is rebuilt when the info object changes or the overlay changes. For example,
		// the same info that becomes the instruction pointer changes the overlay from null to the
		// first overlay, which triggers the update that sets the label text.
		if (!ObjectUtils.equals(oldDebugLocationLayerInfo, breakpointFigureInfo.debugLocationLayerInfo)
				|| !ObjectUtils.equals(newOvrIcon, oldOvrIcon)) {
			bookmarkLabel.update(breakpointFigureInfo);
		}
	}
	
	@Override
	public String toString() {
		// For example, it appends ".Type.Step.#3" to the parent's string.
		return super.toString()
		+ "." + typeName
		+ '.' + stepName
		+ ".#" + index
		;
	}

	//---------------------------
	// Debug Location Icon Label
	//---------------------------
	
	final class DebugLocationBookmarkLabel
		extends AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents {

		/**
		 * These are copied from the latest info by update; doubleClickPerformed acts only when
		 * typeName, stepName and enabledBreakpoint are all non-null.
		 */
		private String typeName;
		private String groupName;
		private String stepName;
		
		private Boolean enabledBreakpoint;

		private Image overlayImg;
		/**
		 * When false, updateBreakpoint never sets a breakpoint icon, so the icon stays blank.
		 */
		private final boolean supportBulletImage;

		public DebugLocationBookmarkLabel(boolean supportBulletImage) {
			this.supportBulletImage = supportBulletImage;
			MFImages.Key blankKey = MFImages.Key.BLANK;
			Image blankImg = MFImages.get(blankKey);
			this.setIcon(blankImg);
			// The label starts with the blank icon and the small italic font defined by the outer
			// class.
			this.setFont(WebMLDebugLocationFigure.TEXT_FONT);
		}

		public Image getOverlayImg() {
			return overlayImg;
		}

		/**
		 * This is private, so only the outer figure's updateBreakpoint sets the overlay.
		 */
		private void setOverlayImg(Image overlayImg) {
			this.overlayImg = overlayImg;
		}

		//----------------------------
		// update utils
		//----------------------------

		@Override
		public void paint(Graphics graphics) {
			graphics.pushState();
			try {
				Rectangle bounds = getBounds().getCopy();
				// Drawing below uses local unzoomed coordinates: the origin is moved to the
				// label's corner and then scaled by the viewer zoom.
				graphics.translate(bounds.x, bounds.y);
				graphics.scale(getZoom());

				// disabled helper that fills the area to show the bounds
				if ("".equals("x")) {
					graphics.pushState();
					try {
						Rectangle fooRect = bounds.getCopy();
						fooRect.y = -100;
						fooRect.x = -100;
						fooRect.width += 1000;
						fooRect.height += 1000;
						graphics.setForegroundColor(ColorConstants.blue);
						graphics.setBackgroundColor(graphics.getForegroundColor());
						graphics.fillRectangle(fooRect);
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}

				Image icon = getIcon();
				Image ovrIcon = getOverlayImg();
				// Integer division happens before the conversion to double; a 16-pixel overlay
				// gives 8.
				double ovrImgWidth = ovrIcon != null ? ovrIcon.getBounds().width / 2 : 0;

				// The text is measured only when an overlay exists; otherwise the zero dimension
				// puts the icon at x = 0.
				Dimension textDim = ovrIcon != null ? getTextSize().getCopy() : new Dimension();

				if (icon != null) {
					// With text 40 wide and a 16-pixel overlay, the icon is drawn at x = 48 and
					// the overlay at x = 40, so they overlap by half the overlay's width.
					graphics.drawImage(icon, (int) (textDim.width + ovrImgWidth), 0);
				}

				// add ovr
				if (ovrIcon != null) {
					graphics.drawImage(ovrIcon, textDim.width, 0);

					// The box starts one pixel down and is two pixels narrower than the text; the
					// text is drawn from its top-left corner.
					Rectangle rect = new Rectangle(0, 1, textDim.width - 2, textDim.height);
					graphics.setBackgroundColor(ColorConstants.white);
					graphics.fillRoundRectangle(rect, 3, 3);
					graphics.setForegroundColor(TEXT_COLOR);
					graphics.drawRoundRectangle(rect, 3, 3);
					graphics.setFont(getFont());
					graphics.drawText(getText(), rect.getTopLeft());
				}

			} catch (Throwable e) {
				// Any failure while painting is logged instead of leaving paint.
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}

		private void update(IMFDebugLocationManager.MFDebugLocationFigureInfo breakpointFigureInfo) {
			// The text is cleared first, so it stays empty unless the location is on the call
			// stack or is the instruction pointer.
			this.setText("");

			if (!breakpointFigureInfo.hasInfo()) {
				// Without info, the tooltip and names are cleared, so a double click does nothing.
				this.setToolTip(null);
				stepName = null;
				typeName = null;
				return;
			}

			typeName = breakpointFigureInfo.debugLocationLayerInfo.typeName;
			groupName = breakpointFigureInfo.debugLocationLayerInfo.groupName;
			stepName = breakpointFigureInfo.debugLocationLayerInfo.stepName;
			enabledBreakpoint = breakpointFigureInfo.debugLocationLayerInfo.enabledBreakpoint;

			if (breakpointFigureInfo.debugLocationLayerInfo.isOnCallStack()
					|| breakpointFigureInfo.debugLocationLayerInfo.isOnIP()) {
				// label enhancement
				this.setText(" " + breakpointFigureInfo.debugLocationLayerInfo.label.toUpperCase() + "  ");
			}

			// tooltip
			
			IFigure toolTipFigure = new Figure();
			toolTipFigure.setBorder(new MarginBorder(4));
			toolTipFigure.setOpaque(false);

 			// The tooltip children are stacked vertically, aligned top-left and not stretched,
 			// with 4 pixels between them.
 			ToolbarLayout toolbarLayout = new ToolbarLayout(false);
			toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
			toolbarLayout.setStretchMinorAxis(false);
			toolbarLayout.setSpacing(4);
			toolTipFigure.setLayoutManager(toolbarLayout);

			Label label = new Label();
			// This gives the group label alone, or, for example, "group: SAVE  " when the label
			// has text.
			label.setText(breakpointFigureInfo.debugLocationLayerInfo.groupLabel
					+ (Strings.isNullOrEmpty(getText()) ? "" : ":" + getText()));
			toolTipFigure.add(label);
			setToolTip(toolTipFigure);
		}

		public boolean clickPerformed(MFScrollingGraphicalViewer viewer) {
			return false;
		}

		/**
		 * Toggles the breakpoint of this debug location.
		 */
		public boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer) {
			try {
				// The names and enabled state come from the last update that had info.
				if (typeName == null || stepName == null || enabledBreakpoint == null) {
					return false;
				}
				
				MFGraphEditor graphEditor = viewer != null ? viewer.getGraphEditor() : null;
				if (graphEditor == null) {
					return false;
				}

				// The action gets the current enabled state, so it can toggle the breakpoint; the
				// selection is the outer figure's owner edit part.
				ToggleBreakpointAction action = new ToggleBreakpointAction(graphEditor, true, enabledBreakpoint,
						typeName
						, groupName
						);
				action.setSelection(new StructuredSelection(WebMLDebugLocationFigure.this.getOwner()));
				
				if (action.isEnabled()) {
					action.run();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
			// The result is false in every case, even after the action has run.
			return false;
		}
		
		public boolean hoverPerformed(MFScrollingGraphicalViewer viewer) {
			return false;
		}
		
		@Override
		public String toString() {
			return super.toString()
					+ " of " + WebMLDebugLocationFigure.this;
		}

	}

}
