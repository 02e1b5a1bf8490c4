/*
 * Floating figure for a set-context event that shows a fixed icon and lists the event's context
 * parameters in the title tooltip.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Image;

public final class SetContextEventFigure extends FloatingEventFigure<ISetContextEvent> {

	@Override
	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
		// Reads the figure's own model, not the model argument.
		ISetContextEvent event = getModel();
		// Space-separated id references: runs of spaces give empty tokens, which are skipped, and
		// ids that resolve to no element are dropped.
		String idRefs = event.valueOf("@contextParameters");
		if (Strings.isNullOrEmpty(idRefs)) {
			return;
		}
		List<IMFElement> parameters = Lists.newArrayList();
		for (String idRef : Splitter.on(' ').omitEmptyStrings().split(idRefs)) {
			IMFElement parameter = event.getElementById(idRef);
			if (parameter!=null) {
				parameters.add(parameter);
			}
		}
		fillParametersToolTipInfo(extraTitleFigure, parameters);
	}

	@Override
	protected Image getImage(ISetContextEvent event, MFScrollingGraphicalViewer editPartViewer) {
		return WebMLImages.SET_CONTEXT_EVENT_30.get();
	}
}
