package com.cyderex.commons.mf.ui.explorer.views;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Labels of the explorer: those of the workbench, with the number of adornment elements (e.g.
 * the members of a working set node) shown as a counter.
 */
public class MFExplorerLabelProvider extends LabelProvider implements IStyledLabelProvider, ILabelProvider {

	/** The elements decorating a node (shown as a counter after its label). */
	public interface AdornmentElementsProvider {

		Object[] getAdornmentElements(Object obj);
	}

	private final WorkbenchLabelProvider workbenchLabelProvider = new WorkbenchLabelProvider();

	private final AdornmentElementsProvider adornmentElementsProvider;

	public MFExplorerLabelProvider(AdornmentElementsProvider adornmentElementsProvider) {
		this.adornmentElementsProvider = adornmentElementsProvider;
	}

	/** The workbench's labels of resources (what subclasses fall back to). */
	protected WorkbenchLabelProvider getWorkbenchLabelProvider() {
		return workbenchLabelProvider;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof OtherWorkingSetGroupNode) {
			return ((OtherWorkingSetGroupNode) element).getLabel();
		}
		return workbenchLabelProvider.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		return computeImage(element);
	}

	/** The element's image: the workbench's, unless a subclass chooses its own. */
	protected Image computeImage(Object element) {
		return workbenchLabelProvider.getImage(element);
	}

	@Override
	public StyledString getStyledText(Object element) {
		StyledString s = new StyledString(String.valueOf(getText(element)));
		Object[] adornments = adornmentElementsProvider != null ? adornmentElementsProvider.getAdornmentElements(element) : null;
		if (adornments != null && adornments.length > 0) {
			s.append(" (" + adornments.length + ")", StyledString.COUNTER_STYLER);
		}
		return s;
	}

	@Override
	public void dispose() {
		workbenchLabelProvider.dispose();
		super.dispose();
	}
}
