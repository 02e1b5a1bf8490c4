/*
 * Exports a WebML diagram as an image. It supplies the model id, the help context, a zero figure
 * offset and a proposed file name to the shared export action. File names are proposed only for
 * domain models, site views, service views and generic module definitions.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.IWorkbenchPart;

public class ExportWebMLDiagramImageAction extends ExportDiagramImageAction {

	public ExportWebMLDiagramImageAction(
			final IWorkbenchPart part) {
	}

	@Override
	protected String getModelId() {
		return "webml";
	}

	@Override
	public String getHelpId() {
		return "com.cyderex.ide.ui.GenerateDiagramImageDialog";
	}

	protected Point getFigureBoundsOffset() {
		return new Point(0, 0);
	}

	public String getCandidateFileName(IMFElement model) {
		final String projectName = super.getCandidateFileName(model);
		if (projectName == null) {
			return null;
		}
		final String base = projectName
				+ "_"
				+ WebMLElementLabelProvider.getGenericText(model
						.getPublicType());
		if (model instanceof IDomainModel) {
			return base;
		}
		if (model instanceof ISiteView
				|| model instanceof IServiceView
				|| model instanceof IGenericModuleDefinition) {
			return base + '_' + model.valueOf("@name");
		}
		return null;
	}
}
