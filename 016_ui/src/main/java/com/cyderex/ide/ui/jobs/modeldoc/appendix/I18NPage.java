/*
 * Builds the localization appendix. fill treats the context's project root as a web project and
 * adds two sections, in this order: the locales, then the custom bundle key names. Each section is
 * a titled div holding a "list" div, and each entry in it is a "node" div with one label.
 */
package com.cyderex.ide.ui.jobs.modeldoc.appendix;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.ide.core.modeldoc.WebMLDocAppendixPage;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Localization appendix of the model documentation: the locales of the project (the default one
 * marked) and its custom bundle keys.
 */
public class I18NPage extends WebMLDocAppendixPage {

	public I18NPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
		super(appendixInfoKind, modelDocContext);
	}

	@Override
	protected void fill(AbstractContainer appendixContainer) {
		// The cast requires the documentation context's root element to be a web project; any
		// other root throws ClassCastException before anything is appended.
		IWebProject webProject = (IWebProject) modelDocContext.getProjectRootElement();
		appendLocales(appendixContainer, webProject);
		appendBundleKeys(appendixContainer, webProject);
	}

	private void appendLocales(AbstractContainer appendixContainer, IWebProject webProject) {
		Div mainDiv = appendixContainer.addDiv("Locales");
		mainDiv.addTitle("Locales");
		Div listDiv = mainDiv.addDiv("list");
		for (ILocale locale : webProject.getWebModel().getLocaleList()) {
			// e.g. "it_IT (default)"; a locale without country shows the language alone.
			String language = locale.valueOf("@language");
			String country = locale.valueOf("@country");
			String label = StringUtils.isEmpty(country) ? language : language + "_" + country;
			listDiv.addDiv("node").addLabel(locale.isDefaultLocale() ? label + " (default)" : label);
		}
	}

	private void appendBundleKeys(AbstractContainer appendixContainer, IWebProject webProject) {
		Div mainDiv = appendixContainer.addDiv("BundleKeys");
		mainDiv.addTitle("Custom Keys");
		Div listDiv = mainDiv.addDiv("list");
		List<String> keys = new ArrayList<String>();
		for (IMFElement bundleKey : webProject.selectElements("BundleKey")) {
			String key = bundleKey.valueOf("@name");
			// Null or blank names are skipped, and a name used by several BundleKey elements is
			// listed once; for example, names b, a, b end up as a, b.
			if (!StringUtils.isBlank(key) && !keys.contains(key)) {
				keys.add(key);
			}
		}
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(keys);
		for (String key : keys) {
			listDiv.addDiv("node").addLabel(key);
		}
	}
}
