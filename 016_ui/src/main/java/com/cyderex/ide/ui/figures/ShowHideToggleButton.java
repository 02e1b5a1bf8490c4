/*
 * Standalone show/hide toggle that keeps a transparency element's gr:hide attribute and its
 * checked state in step. setElement must be called before a click, because the listener registered
 * in the constructor writes the new state for the element last set. The write goes through a
 * command on the active editor's command stack, and painting or writing failures are logged
 * instead of thrown.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.MFToggleButton;
import com.cyderex.ide.model.ITransparencyElement;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.commands.CommandStack;

public final class ShowHideToggleButton extends MFToggleButton {

	private IMFElement element;

	public ShowHideToggleButton() {
		super(WebMLImages.get(WebMLImages.Key.SHOW_FIGURE), WebMLImages.get(WebMLImages.Key.HIDE_FIGURE), false);
		addToggleStateListener(new MFToggleButton.IToggleStateListener() {
			@Override
			public void stateChanged(boolean checked) {
				doStateChanged(checked);
			}
		});
	}

	@Override
	public void paint(Graphics graphics) {
		// Paints at full opacity even inside translucent graphics, then restores the previous
		// alpha in finally so later figures draw as before.
		int oldAlpha = graphics.getAlpha();
		boolean alphaChanged = false;
		try {
			if (oldAlpha!=255) {
				alphaChanged = true;
				graphics.setAlpha(255);
			}
			super.paint(graphics);
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		} finally {
			if (alphaChanged) {
				graphics.setAlpha(oldAlpha);
			}
		}
	}
	
	private void doStateChanged(boolean checked) {
		try {
			// A click before setElement fails this assertion; the error is logged and no command
			// runs.
			Assert.isNotNull(element);
			IMFRootElement rootElement = element.getRootElement();
			MFMultiEditor multiEditor = (MFMultiEditor)Workbenches.getActiveEditor();
			MFScrollingGraphicalViewer viewer = multiEditor.getActiveGraphEditor().getGraphicalViewer();
			String newValue = checked ? "true" : null;
			AbstractMFCommand cmd = new SetAttributeCommand(element, "gr:hide", newValue,  element.getModelId(), viewer);
			// Targets the sub-editor that owns the element's current root.
			cmd.setEditor(multiEditor.getEditor(rootElement.selectSingleElement(MFUIRegistry.getRootXPathProvider(element.getModelId()).computeCurrentRootXPath(element))));
			((CommandStack)multiEditor.getAdapter(CommandStack.class)).execute(cmd);
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}
	
	public void setElement(ITransparencyElement element) {
		this.element = element;
		// A null element leaves the button unchecked.
		setChecked(this.element!=null && "true".equals(this.element.valueOf("@gr:hide")));
		// the same instance may be reused for different elements (or for a null element), so the state must be repainted
		repaint();
	}
}
