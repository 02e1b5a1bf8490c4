/*
 * Builds content-assist proposals for a layout template editor of one layout type. The constructor
 * first loads member, inner, outer and tag proposals from plug-in resources. It then parses each
 * TLD file found in the styles bundle's template folder and adds one runtime tag proposal per
 * declared tag. The generation tag prefix is a fixed constant that the editor configuration also
 * uses.
 */
package com.cyderex.ide.styles.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.core.IElementLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

class LayoutProposalProvider extends TemplateProposalProvider {

	public LayoutProposalProvider(IElementLayout.Type layoutType) {
		super(ScriptKind.of("layout", layoutType.getSuffix())
				);
		loadMemberProposals("com.cyderex.ide.styles", "StyleTemplateEditor");
		loadInnerProposals("com.cyderex.ide.styles", "StyleTemplateEditor");
		loadOuterProposals("com.cyderex.ide.styles", "StyleTemplateEditor");
		loadTagProposals("com.cyderex.generator.webapp", "Tags/wr", "wr");
		Bundle bundle = Platform.getBundle("com.cyderex.ide.styles");
		// The false argument makes the search non-recursive, so only .tld files directly in the
		// folder are read.
		Enumeration<?> entries = bundle.findEntries("StyleTemplateEditor", "*.tld", false);
		// findEntries returns null when nothing matches, and then there are no runtime tags to
		// add.
		if (entries == null) {
			return;
		}
		while (entries.hasMoreElements()) {
			URL entry = (URL) entries.nextElement();
			processTLD(entry);
		}
	}

	public static String getGenerationTagPrefixes() {
		return "wr:";
	}

	private void processTLD(URL url) {
		InputStream stream = null;
		try {
			SAXReader reader = new SAXReader();
			// The resolver is set before reading, so any DTD reference in the TLD is resolved
			// through it.
			reader.setEntityResolver(TLDEntityResolver.INSTANCE);
			stream = url.openStream();
			Document document = reader.read(stream);
			Element rootElement = document.getRootElement();
			@SuppressWarnings("unchecked")
			List<Element> tagElems = rootElement.selectNodes("*[local-name() = 'tag']");
			// Some TLDs name the prefix short-name and others shortname. Matching on local-name()
			// ignores namespaces, so both namespaced and plain documents match.
			String prefix = rootElement.valueOf("*[local-name() = 'short-name'][1]");
			if (StringUtils.isBlank(prefix)) {
				prefix = rootElement.valueOf("*[local-name() = 'shortname'][1]");
			}
			for (Element tagElem : tagElems) {
				TagProposal proposal = TemplateEditorHelper.getRuntimeTagProposal(prefix, tagElem);
				addRuntimeTagProposal(proposal);
			}
		} catch (Exception e) {
			WRUIStartupPlugin.logException(e, "Could not read TLD from " + url, "com.cyderex.ide.styles");
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}
}
