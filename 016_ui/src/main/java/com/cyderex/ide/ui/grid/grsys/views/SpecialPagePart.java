/*
 * Base for panels shown in place of a page. createControl builds the panel and lets subclasses
 * fill it. refresh must come after createControl, because getControl throws NullPointerException
 * until the panel exists.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class SpecialPagePart<T extends SpecialPagePart.ISpecialPageInput> {

	public static interface ISpecialPageInput {
	}

	private Composite panel;

	public final SpecialPagePartFactory.Type type;

	public final GrSysViewPageConfiguration conf;

	SpecialPagePart(SpecialPagePartFactory.Type type, GrSysViewPageConfiguration conf) {
		this.type = type;
		// The type must be non-null.
		Preconditions.checkNotNull(type);
		this.conf = conf;
		Preconditions.checkNotNull(type);
	}

	public final Composite createControl(Composite parent) {
		// The panel fills the parent with a white background and the parent's font, and is set up
		// before fillPanel adds subclass content.
		panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		panel.setBackground(ColorConstants.white);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		GridLayoutFactory.swtDefaults().applyTo(panel);
		fillPanel(panel);
		return panel;
	}

	abstract void fillPanel(Composite panel);

	public final Control getControl() {
		Preconditions.checkNotNull(panel);
		return panel;
	}

	public final void refresh(final T input) {
		// Called only for its null check, so refresh fails before doRefresh when no control has
		// been created.
		getControl();
		doRefresh(input);
	}

	abstract void doRefresh(final T input);
	
	abstract void clear();
}
