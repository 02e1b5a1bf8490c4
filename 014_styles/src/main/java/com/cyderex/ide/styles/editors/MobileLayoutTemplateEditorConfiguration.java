/*
 * Configures the mobile layout template editor. It maps an editor input to a layout type by
 * sub-extension, creates a MobileLayoutProposalProvider for that type, and reports the tag and
 * attribute prefixes the editor treats as generation, runtime or DSL markup. Runtime prefixes are
 * read lazily from the same *.directives.xml files the provider uses, and DSL prefixes come from
 * the HTML5 mobile proposals; each set is computed once and then cached.
 */
package com.cyderex.ide.styles.editors;

import com.google.common.collect.Sets;
import com.google.common.io.Resources;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModelElement;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.osgi.framework.Bundle;

/**
 * Editor configuration for mobile templates
 */
public class MobileLayoutTemplateEditorConfiguration extends
		DefaultTemplateEditorConfiguration<IElementLayout.Type> {

	private Set<String> runtimeTagPrefixes;
	private Set<String> runtimeAttributePrefixes;

	private Set<String> dslTagPrefixes ;

	/**
	 * One instance, built for HTML "5" and the mobile nature, serves every provider created here
	 * and the DSL prefix set.
	 */
	private final HtmlProposals htmlProposals = new HtmlProposals("5", HtmlProposals.Nature.MOBILE);

	@Override
	public IElementLayout.Type getTemplateType(IEditorInput input) {
		String inputName = StringUtils.defaultString(input.getName());
		String subExt = TemplateEditor.getFileSubExtension(inputName);
		for (IElementLayout.Type layoutType : IElementLayout.Type.values()) {
			// Returns the first type whose suffix equals the sub-extension, or null when none
			// matches.
			if (layoutType.suffix.equals(subExt)) {
				return layoutType;
			}
		}
		return null;
	}

	@Override
	public ITemplateProposalProvider createSpecializedProposalProvider(
			IElementLayout.Type type) {
		return new MobileLayoutProposalProvider(type, htmlProposals);
	}

	public Set<String> getGenerationTagPrefixes() {
		// A new mutable set on each call.
		return Sets.newHashSet("wr:");
	}

	public boolean supportRuntimeTags() {
		return true;
	}

	public Set<String> getRuntimeAttributePrefixes() {
		// One computePrefixes call fills both runtime sets, so calling either getter first also
		// readies the other.
		if(runtimeAttributePrefixes == null) {
			computePrefixes();
		}
		return runtimeAttributePrefixes;
	}

	public Set<String> getRuntimeTagPrefixes() {
		if(runtimeTagPrefixes == null) {
			computePrefixes();
		}
		return runtimeTagPrefixes;
	}

	private void computePrefixes() {
		// Tree sets keep the prefixes sorted and drop duplicates across files.
		Set<String> tagPrefixes = Sets.newTreeSet();
		Set<String> attrPrefixes = Sets.newTreeSet();
		Bundle stylesBundle = Platform.getBundle("com.cyderex.ide.styles");
		@SuppressWarnings("unchecked")
		Enumeration<URL> en = stylesBundle.findEntries("MobileStyleTemplateEditor", "*.directives.xml", false);
		if (en != null) {
			for (URL url : Collections.list(en)) {
				try {
					Element directives = Documents.parse(Resources.asByteSource(url), DocumentFactory.getInstance()).getRootElement();
					// A file whose root prefix is "x" adds "x-" to both sets; its general
					// Attribute names are added whole to the attribute set only.
					tagPrefixes.add(directives.attributeValue("prefix") + '-');
					attrPrefixes.add(directives.attributeValue("prefix") + '-');
					for (Element attribute : Elements.selectElements(directives, "Attribute")) {
						attrPrefixes.add(attribute.valueOf("@name"));
					}
				} catch (Exception e) {
					// A file that fails to parse is logged and skipped; the other files still
					// contribute.
					Logs.logError(e, StylesPlugin.getDefault().getBundle());
				}
			}
		}

		// Cached as unmodifiable views, so callers cannot change them.
		this.runtimeTagPrefixes = Collections.unmodifiableSet(tagPrefixes);
		this.runtimeAttributePrefixes = Collections.unmodifiableSet(attrPrefixes);

	}

	public Set<String> getDSLTagPrefixes() {
		if(dslTagPrefixes == null) {
			Set<String> prefixes = Sets.newTreeSet();
			// Every HTML tag name becomes a DSL prefix.
			for (TagProposal tagProposal : htmlProposals.getTagProposals()) {
				prefixes.add(tagProposal.getTagName());
			}
			dslTagPrefixes = Collections.unmodifiableSet(prefixes);
		}
		return dslTagPrefixes;
	}

	public <T> T getInputDescriptor(IEditorInput input, Class<T> type) {
		// Only IElementLayout descriptors are supported; any other type or kind of input gives
		// null.
		if (IElementLayout.class.equals(type)) {
			if (input instanceof LayoutTemplateEditor.ElementLayoutEditorInput) {
				return type.cast(input.getAdapter(type));
			} else if (input instanceof IFileEditorInput) {
				// Workspace files are resolved through the style model; if the element found is
				// not a layout, the result is null.
				IStyleModelElement modelElem = StylesPlugin.getStyleModel()
						.getElementByResource(
								((IFileEditorInput) input).getFile());
				if (modelElem instanceof IElementLayout) {
					return type.cast(modelElem);
				}
			}
		}
		return null;
	}
}
