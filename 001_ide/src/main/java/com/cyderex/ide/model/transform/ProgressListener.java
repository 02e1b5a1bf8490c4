/*
 * Transform listener that reports a dom4j transformation on an Eclipse progress monitor. begin
 * wraps the monitor in a SubMonitor sized by the node estimate, each step becomes its subtask,
 * each transformed node is one unit of work, and end calls done. The SubMonitor exists only after
 * begin, so events that come before it are ignored. Cancellation is checked at each node and stops
 * the transformation with OperationCanceledException.
 */
package com.cyderex.ide.model.transform;

import com.cyderex.commons.dom4j.transform.DefaultTransformListener;
import com.cyderex.commons.dom4j.transform.Step;
import com.cyderex.commons.dom4j.transform.TransformContext;

import org.dom4j.Node;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Reports a transformation on a monitor, one unit a transformed node (of the estimated total),
 * and stops it by {@link OperationCanceledException} when the monitor is canceled.
 */
final class ProgressListener extends DefaultTransformListener {

	private final IProgressMonitor monitor;
	private final int totalNodes;
	private SubMonitor subMonitor;

	ProgressListener(IProgressMonitor monitor, int totalNodes) {
		this.monitor = monitor;
		this.totalNodes = totalNodes;
	}

	@Override
	public void begin(TransformContext context) {
		// SubMonitor.convert also accepts a null monitor.
		subMonitor = SubMonitor.convert(monitor, "Transforming", totalNodes);
	}

	@Override
	public void beginStep(TransformContext context, Step step) {
		if (subMonitor != null) {
			subMonitor.subTask(String.valueOf(step));
		}
	}

	@Override
	public void nodeTransformed(TransformContext context, Node node) {
		if (subMonitor == null) {
			return;
		}
		if (subMonitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		subMonitor.worked(1);
	}

	@Override
	public void end(TransformContext context) {
		if (subMonitor != null) {
			subMonitor.done();
		}
	}
}
