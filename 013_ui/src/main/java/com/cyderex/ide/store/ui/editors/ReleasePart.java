/*
 * Builds a right-aligned block of two labels for a search result and refills them from an item.
 * createControl must run before update, because update writes to the labels it creates. update
 * also re-lays out the block so the new text widths take effect.
 */
package com.cyderex.ide.store.ui.editors;

import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;

import java.text.DateFormat;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The author and release line of a search result: who published the item, and the name and date
 * of its last installable version.
 */
final class ReleasePart {
	private final FormToolkit toolkit;
	private Label authorLabel;
	private Label releaseLabel;

	ReleasePart(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	Control createControl(Composite parent) {
		Composite area = toolkit.createComposite(parent);
		GridLayoutFactory.fillDefaults().applyTo(area);
		authorLabel = toolkit.createLabel(area, "", SWT.RIGHT);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(authorLabel);
		releaseLabel = toolkit.createLabel(area, "", SWT.RIGHT);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(releaseLabel);
		return area;
	}

	void update(IItem item) {
		// A null or empty display name falls back to the raw author; if both are empty the label
		// is cleared instead of showing a bare "by ".
		String author = StringUtils.defaultIfEmpty(item.getAuthorDisplayName(), item.getAuthor());
		authorLabel.setText(StringUtils.isEmpty(author) ? "" : "by " + author);
		IVersion version = item.getLastInstallableVersion();
		// There are three cases: with no installable version the line is blank; a version without
		// a timestamp gives, for example, "Release 1.2"; otherwise the medium-style date of the
		// default locale is appended after a comma.
		if (version == null) {
			releaseLabel.setText("");
		} else if (version.getUpdateTimestamp() == null) {
			releaseLabel.setText("Release " + version.getName());
		} else {
			releaseLabel.setText("Release " + version.getName() + ", "
					+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(version.getUpdateTimestamp()));
		}
		authorLabel.getParent().layout(true, true);
	}
}
