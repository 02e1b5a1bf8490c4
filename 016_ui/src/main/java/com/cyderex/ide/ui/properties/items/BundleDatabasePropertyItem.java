/*
 * A property item that picks a database from the list held by the element's project domain model.
 * It also adds a "Bundle Store Mapping" hyperlink in link slot 1. Constructors take the name and
 * label directly or from a plugin property, and pass a fixed chooser prompt to the superclass.
 * Activating the link hands the link and section to createJobStoreMappingActivated.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class BundleDatabasePropertyItem extends WebMLIdRefPropertyItem {

	
	public BundleDatabasePropertyItem(
		IPluginProperty unitProp,
		int linksCount) {
		// The item name is read from the plugin property's "attributeName" entry.
		this(
			unitProp.get("attributeName"),
			unitProp.getLabel(),
			linksCount);
	}


	public BundleDatabasePropertyItem(String name, String label, int linksCount) {
		super(
			name,
			label,
			"Choose a database:",
			false,
			linksCount);
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean avoidNull) {
		// The cast requires elem to be an IWebMLElement, otherwise a ClassCastException is thrown.
		// avoidNull is not used when building this list.
		return ((IWebMLElement) elem).getWebProject().getDomainModel()
				.getDatabaseList();

	}
	

	
	@Override
	protected ImageHyperlink createImageHyperlink(
		Composite parent,
		final MFPropertySection propSection,
		int index) {
		// Only index 1 gets the custom link; every other index falls back to the superclass, so
		// slot 1's default link is replaced.
		if (index == 1) {
			// The same image is passed for both image arguments.
			final ImageHyperlink bundleStoreMappingLink =
				createImageHyperlink(
					parent,
					propSection,
					"Bundle Store Mapping",
					WebMLImages.get(WebMLImages.Key.DB_JOB_STORE),
					WebMLImages.get(WebMLImages.Key.DB_JOB_STORE));
			// The anonymous listener captures the final link and section so both reach the handler
			// on activation.
			bundleStoreMappingLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public	void linkActivated(HyperlinkEvent e) {
					createJobStoreMappingActivated(bundleStoreMappingLink, propSection);
				}
				});
			return bundleStoreMappingLink;
		}
		return super.createImageHyperlink(parent, propSection, index);
	}

	protected void createJobStoreMappingActivated(
		ImageHyperlink bundleStoreMappingLinks,
		MFPropertySection propSection) {
		MFDebugHelper
			.printOutTraceLine(
				"TODO 4 Kim              ");

	}

}
