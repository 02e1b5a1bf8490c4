/*
 * Configures the layout template editor. It picks the layout type from the file name's
 * sub-extension and supplies a LayoutProposalProvider for that type. It reports the generation and
 * runtime tag prefixes the editor recognizes. Runtime prefixes come from the same bundle TLD files
 * the provider parses and are cached as one pipe-joined string. An editor input is resolved to its
 * IElementLayout either through the dedicated layout input or by looking up the workspace file in
 * the style model.
 */
package com.cyderex.ide.styles.editors;

import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModelElement;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.osgi.framework.Bundle;

public class LayoutTemplateEditorConfiguration extends DefaultTemplateEditorConfiguration<IElementLayout.Type> {

	/**
	 * Holds the cached runtime prefixes, sorted and joined with '|'. A blank value means not yet
	 * computed, so the TLDs are scanned again on each call while no prefix has been found.
	 */
	private String runtimeTagPrefixes;

	@Override
	public IElementLayout.Type getTemplateType(IEditorInput editorInput) {
		String fileName = StringUtils.defaultString(editorInput.getName());
		String subExtension = TemplateEditor.getFileSubExtension(fileName);
		for (IElementLayout.Type type : IElementLayout.Type.values()) {
			if (type.getSuffix().equals(subExtension)) {
				return type;
			}
		}
		// Returned when no Type suffix equals the sub-extension.
		return null;
	}

	public ITemplateProposalProvider createSpecializedProposalProvider(IElementLayout.Type templateType) {
		return new LayoutProposalProvider(templateType);
	}

	public boolean supportRuntimeTags() {
		return true;
	}

	public Set<String> getGenerationTagPrefixes() {
		return Collections.singleton(LayoutProposalProvider.getGenerationTagPrefixes());
	}

	public Set<String> getRuntimeTagPrefixes() {
		if (StringUtils.isBlank(runtimeTagPrefixes)) {
			List<String> prefixes = new ArrayList<String>();
			Bundle bundle = Platform.getBundle("com.cyderex.ide.styles");
			Enumeration entries = bundle.findEntries("StyleTemplateEditor", "*.tld", false);
			if (entries != null) {
				while (entries.hasMoreElements()) {
					InputStream stream = null;
					URL entry = (URL) entries.nextElement();
					try {
						SAXReader reader = new SAXReader();
						stream = entry.openStream();
						reader.setEntityResolver(TLDEntityResolver.INSTANCE);
						Document document = reader.read(stream);
						Element rootElement = document.getRootElement();
						String prefix = rootElement.valueOf("*[local-name() = 'short-name'][1]");
						if (StringUtils.isBlank(prefix)) {
							prefix = rootElement.valueOf("*[local-name() = 'shortname'][1]");
						}
						// Each prefix gets a trailing colon, so a short-name of wr becomes wr:,
						// the same form as the generation prefix.
						prefixes.add(prefix + ":");
					} catch (Exception exception) {
						WRUIStartupPlugin.logException(exception, "Could not read from " + entry.getFile(), "com.cyderex.ide.styles");
					} finally {
						IOUtils.closeQuietly(stream);
					}
				}
			}
			// The case-insensitive sort gives the cache one order, whatever order the bundle
			// returns entries in.
			Collections.sort(prefixes, String.CASE_INSENSITIVE_ORDER);
			runtimeTagPrefixes = StringUtils.join(prefixes, "|");
		}
		// A new set is built from the cache on every call, and its insertion order keeps the
		// sorted order.
		return new LinkedHashSet<String>(Arrays.asList(StringUtils.split(runtimeTagPrefixes, "|")));
	}

	public <T> T getInputDescriptor(IEditorInput input, Class<T> adapter) {
		if (IElementLayout.class.equals(adapter)) {
			if (input instanceof LayoutTemplateEditor.ElementLayoutEditorInput) {
				// Delegates to the layout input's own adapter lookup.
				return input.getAdapter(adapter);
			} else if (input instanceof IFileEditorInput) {
				// Plain file inputs are mapped through the style model. A missing element or one
				// that is not a layout falls through to null.
				IStyleModelElement modelElem = StylesPlugin.getStyleModel().getElementByResource(((IFileEditorInput) input).getFile());
				if (modelElem instanceof IElementLayout) {
					return (T) modelElem;
				}
			}
		}
		return null;
	}

}
