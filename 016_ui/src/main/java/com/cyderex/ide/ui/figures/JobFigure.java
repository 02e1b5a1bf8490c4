/*
 * Figure for a job container whose footer shows one figure per trigger of the job. Each footer
 * update removes the figures from the previous call, then rebuilds them from the current trigger
 * list, so repeated updates never duplicate entries.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ITrigger;

import java.util.List;

import org.eclipse.draw2d.IFigure;

/**
 * The figure associated to a job.
 *  
 */
public final class JobFigure extends AbstractWebGridableContainerFigure<IJob> {

	/**
	 * Only these figures are removed from the footer; any other footer children are kept.
	 */
	private final List<IFigure> subTitleFigures = Lists.newArrayList();

	public JobFigure() {
		super(WebMLFigureConstants.JOB_BG_COLOR);
	}

	@Override
	protected void updateFooterFigure(IFigure footer) {
		for (IFigure subTileFigure : subTitleFigures) {
			footer.remove(subTileFigure);
		}
		subTitleFigures.clear();
		for (final ITrigger trigger : getModel().getTriggerList()) {
			final IFigure subTileFigure = JobFigureHelper.createFigure(trigger,
					getGridSpacing());
			subTitleFigures.add(subTileFigure);
			footer.add(subTileFigure);
		}
	}

}
