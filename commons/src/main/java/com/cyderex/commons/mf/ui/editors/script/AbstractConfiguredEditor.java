/*
 * Picks a configuration for the edited file by testing the input's path against the registered
 * predicates in order. It then builds, from that configuration, the proposal provider that content
 * assist queries. The viewer configuration set in the constructor reaches the provider lazily
 * through getProposalProvider, which caches it until a new input is set. Subclasses supply the
 * provider and may supply text colouring.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * A text editor whose configuration is chosen by the path of its input among those registered
 * (the first whose predicate accepts it) and whose content assist offers that configuration's
 * proposals.
 */
abstract class AbstractConfiguredEditor<C> extends TextEditor {

	/**
	 * LinkedHashMap keeps registration order, so the first matching predicate wins; registering an
	 * equal predicate again replaces its configuration but keeps its place.
	 */
	private final Map<IPathPredicate, C> configurations = new LinkedHashMap<IPathPredicate, C>();

	private IScriptProposalProvider proposalProvider;

	AbstractConfiguredEditor() {
		setSourceViewerConfiguration(new TextSourceViewerConfiguration(getPreferenceStore()) {
			@Override
			public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
				ContentAssistant assistant = new ContentAssistant();
				// The processor gets a supplier rather than a provider, so each request reads the
				// current provider, which changes with the input.
				assistant.setContentAssistProcessor(new ScriptCompletionProcessor(() -> getProposalProvider()),
						org.eclipse.jface.text.IDocument.DEFAULT_CONTENT_TYPE);
				assistant.enableAutoActivation(true);
				return assistant;
			}

			@Override
			public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
				IPresentationReconciler reconciler = createPresentationReconciler();
				// Without a reconciler from the subclass, the default one of the text viewer
				// configuration applies.
				return reconciler == null ? super.getPresentationReconciler(sourceViewer) : reconciler;
			}
		});
	}

	/** What colours the text of the current input; none by default. */
	protected IPresentationReconciler createPresentationReconciler() {
		return null;
	}

	protected final void registerConfiguration(IPathPredicate predicate, C configuration) {
		configurations.put(predicate, configuration);
	}

	/**
	 * A path input gives its path, a URI input the path part of its URI, and any other input only
	 * its name. So predicates may see a bare file name; the result is null only for a null input.
	 */
	static IPath pathOf(IEditorInput input) {
		if (input instanceof IPathEditorInput) {
			return ((IPathEditorInput) input).getPath();
		}
		if (input instanceof IURIEditorInput && ((IURIEditorInput) input).getURI() != null) {
			return new Path(((IURIEditorInput) input).getURI().getPath());
		}
		return input == null ? null : new Path(input.getName());
	}

	/** The configuration of the current input. */
	public C getConfiguration() {
		IPath path = pathOf(getEditorInput());
		for (Map.Entry<IPathPredicate, C> e : configurations.entrySet()) {
			// A null path matches no predicate, so the method then returns null.
			if (path != null && e.getKey().apply(path)) {
				return e.getValue();
			}
		}
		return null;
	}

	protected abstract IScriptProposalProvider createProposalProvider(C configuration, IEditorInput input);

	public IScriptProposalProvider getProposalProvider() {
		if (proposalProvider == null) {
			C conf = getConfiguration();
			// With no configuration the field stays null, so the lookup runs again on the next
			// call.
			proposalProvider = conf == null ? null : createProposalProvider(conf, getEditorInput());
		}
		return proposalProvider;
	}

	@Override
	protected void doSetInput(IEditorInput input) throws org.eclipse.core.runtime.CoreException {
		// Clearing the cached provider before the new input is set makes the next request build
		// one from the new file's configuration.
		proposalProvider = null;
		super.doSetInput(input);
	}
}
