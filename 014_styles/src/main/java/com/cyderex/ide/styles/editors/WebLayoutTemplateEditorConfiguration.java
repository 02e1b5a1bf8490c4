/*
 * Supplies the layout-template editor with settings taken from its input. The layout Type comes
 * from the file's sub-extension, and that Type chooses the proposal provider. Runtime tag prefixes
 * are read from .tld descriptors in the bundle on first request and then cached.
 * getInputDescriptor maps an editor input back to the IElementLayout it edits.
 */
package com.cyderex.ide.styles.editors;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IElementLayout.Type;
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

public class WebLayoutTemplateEditorConfiguration extends
		DefaultTemplateEditorConfiguration<Type> {
	
	private Set<String> runtimeTagPrefixes;

	@Override
	public Type getTemplateType(IEditorInput input) {
		// A null name is treated as "". Types are checked in declaration order, and the first
		// whose suffix equals the sub-extension is returned; null means no Type matched.
		String inputName = StringUtils.defaultString(input.getName());
		String subExt = TemplateEditor.getFileSubExtension(inputName);
		for (Type layoutType : Type.values()) {
			if (layoutType.suffix.equals(subExt)) {
				return layoutType;
			}
		}
		return null;
	}

	@Override
	public ITemplateProposalProvider createSpecializedProposalProvider(
			Type layoutType) {
		return new WebLayoutProposalProvider(layoutType);
	}

	public Set<String> getGenerationTagPrefixes() {
		return WebLayoutProposalProvider.getGenerationTagPrefixes();
	}

	public boolean supportRuntimeTags() {
		return true;
	}

	public Set<String> getRuntimeTagPrefixes() {
		// The set is built on the first call and reused afterwards; the tree set keeps the
		// prefixes sorted.
		if (runtimeTagPrefixes == null) {
			Set<String> prefixes = Sets.newTreeSet();
			Bundle stylesBundle = Platform.getBundle("com.cyderex.ide.styles");
			// Only .tld files directly inside StyleTemplateEditor are read, with no recursion.
			// findEntries gives null when nothing matches, hence the check below.
			Enumeration<URL> en = stylesBundle.findEntries("StyleTemplateEditor", "*.tld", false);
			if (en != null) {
				for (URL url : Collections.list(en)) {
					try {
						final Element tld = Documents.parse(Resources.asByteSource(url), DocumentFactory.getInstance()).getRootElement();
						// The short name is found by local name, so any namespace is ignored;
						// "short-name" is tried before "shortname". Each prefix is stored with a
						// colon, so "c" becomes "c:".
						String prefix = tld.valueOf("*[local-name() = 'short-name'][1]");
						if (Strings.isNullOrEmpty(prefix)) {
							prefix = tld.valueOf("*[local-name() = 'shortname'][1]");
						}
						prefixes.add(prefix + ":");
					} catch (Exception e) {
						// A descriptor that fails to load or parse is logged and skipped, and the
						// remaining ones are still read.
						Logs.logError(e, StylesPlugin.getDefault().getBundle());
					}
				}
			}
			runtimeTagPrefixes = Collections.unmodifiableSet(prefixes);
		}
		return runtimeTagPrefixes;
	}

	/**
	 * Answers only requests for IElementLayout. The layout editor's own input is adapted directly,
	 * and a workspace file is resolved through the style model; every other case yields null.
	 */
	public <T> T getInputDescriptor(IEditorInput input, Class<T> type) {
		if (IElementLayout.class.equals(type)) {
			if (input instanceof LayoutTemplateEditor.ElementLayoutEditorInput) {
				return type.cast(input.getAdapter(type));
			}
			if (input instanceof IFileEditorInput){
				IStyleModelElement modelElem = StylesPlugin.getStyleModel().getElementByResource(((IFileEditorInput)input).getFile());
				if (modelElem instanceof IElementLayout){
					return type.cast(modelElem);
				}
			}
		}
		return null;
	}
}
