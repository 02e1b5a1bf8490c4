package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

import java.util.Collections;
import java.util.Set;

import org.eclipse.ui.IEditorInput;

/**
 * What a template editor offers for the files it is registered for: the template type of an
 * input, its proposals and the tag prefixes it highlights.
 */
public class DefaultTemplateEditorConfiguration<T> {

	/** The type of the template of input; none by default. */
	public T getTemplateType(IEditorInput input) {
		return null;
	}

	public ITemplateProposalProvider createSpecializedProposalProvider(T templateType) {
		return new TemplateProposalProvider(templateType == null ? ScriptKind.GENERIC : ScriptKind.of("template", templateType.toString()));
	}

	public boolean supportRuntimeTags() {
		return false;
	}

	/** The prefixes of the generation tags, e.g. "wr:". */
	public Set<String> getGenerationTagPrefixes() {
		return Collections.emptySet();
	}

	public Set<String> getRuntimeTagPrefixes() {
		return Collections.emptySet();
	}

	/** What input describes, adapted to adapter; null by default. */
	public <A> A getInputDescriptor(IEditorInput input, Class<A> adapter) {
		return input == null ? null : input.getAdapter(adapter);
	}
}
