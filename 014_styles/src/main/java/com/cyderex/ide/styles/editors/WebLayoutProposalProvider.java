/*
 * Builds content-assist proposals for web layout templates. Besides the bundled member, inner,
 * outer and wr tag proposals, it parses each *.tld file directly inside the styles bundle's
 * StyleTemplateEditor folder. Each tag a TLD declares is registered as a runtime tag under that
 * taglib's short name.
 */
package com.cyderex.ide.styles.editors;

import com.google.common.collect.Sets;
import com.google.common.io.Closer;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Loads runtime Web Proposals
 */
class WebLayoutProposalProvider extends TemplateProposalProvider {

	/**
	 * Shared unmodifiable set, so callers of getGenerationTagPrefixes cannot alter it.
	 */
	private static final Set<String> GENERATION_TAG_PREFIXES = Collections.unmodifiableSet(Sets.newHashSet("wr:"));

	public WebLayoutProposalProvider(IElementLayout.Type type) {
		super(ScriptKind.of("layout", type.suffix));
		
		loadMemberProposals("com.cyderex.ide.styles", "StyleTemplateEditor");

		loadInnerProposals("com.cyderex.ide.styles", "StyleTemplateEditor");

		loadOuterProposals("com.cyderex.ide.styles", "StyleTemplateEditor");

		loadTagProposals("com.cyderex.generator.webapp", "Tags/wr", "wr");
		
		// runtime tags from the bundled taglibs
		Bundle stylesBundle = Platform.getBundle("com.cyderex.ide.styles");
		// Null when the folder holds no TLD, in which case no runtime tags are added.
		Enumeration<?> en = stylesBundle.findEntries("StyleTemplateEditor", "*.tld", false);
		if (en != null) {
			while (en.hasMoreElements()) {
				processTaglib((URL) en.nextElement());
			}
		}

	}

	public static Set<String> getGenerationTagPrefixes() {
		return GENERATION_TAG_PREFIXES;
	}

	private void processTaglib(URL url) {
		Element tld;
		try {
			// Closer closes the stream whether reading succeeds or fails. rethrow passes
			// IOException and DocumentException to the outer catch, which logs the error and skips
			// only this TLD.
			Closer closer = Closer.create();
			try {
				InputStream inStream = closer.register(url.openStream());
				SAXReader xmlReader = new SAXReader();
				xmlReader.setEntityResolver(TLDEntityResolver.INSTANCE);
				tld = xmlReader.read(inStream).getRootElement();
			} catch (Throwable e) {
				throw closer.rethrow(e, DocumentException.class);
			} finally {
				closer.close();
			}
		} catch (Exception e) {
			Logs.logError(e, "Could not read TLD from " + url, StylesPlugin.getDefault().getBundle());
			return;
		}
		// local-name() matches with or without the JSP namespace; the hyphenated short-name is
		// tried first, and the older shortname form is used when it is blank.
		String prefix = tld.valueOf("*[local-name() = 'short-name'][1]");
		if (StringUtils.isBlank(prefix)) {
			prefix = tld.valueOf("*[local-name() = 'shortname'][1]");
		}
		for (Element tag : Elements.selectElements(tld,
				"*[local-name() = 'tag']")) {
			TagProposal proposal = TemplateEditorHelper.getRuntimeTagProposal(prefix, tag);
			registerRuntimeTagProposal(proposal);
		}
	}

}
