package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorInput;

/**
 * The editor of template files, with the completions (scripts and tags) of the template type of
 * its configuration. Besides those a subclass registers, its configurations are the ones
 * contributed for its editor id to the extension point {@value #CONFIGURATIONS_EXTENSION_POINT}
 * ({@code configuration} elements: {@code editorId}, {@code predicate} (an IPathPredicate) and
 * {@code class} (the configuration)), in their order.
 */
public class TemplateEditor extends AbstractConfiguredEditor<DefaultTemplateEditorConfiguration<?>> {

	public static final String CONFIGURATIONS_EXTENSION_POINT = "com.cyderex.commons.mf.ui.templateEditorConfigurations";

	@Override
	public void init(org.eclipse.ui.IEditorSite site, IEditorInput input) throws org.eclipse.ui.PartInitException {
		registerContributedConfigurations(site.getId());
		super.init(site, input);
	}

	/** Registers the configurations contributed for the editor id. */
	private void registerContributedConfigurations(String editorId) {
		org.eclipse.core.runtime.IExtensionRegistry registry = org.eclipse.core.runtime.Platform.getExtensionRegistry();
		if (registry == null || editorId == null) {
			return;
		}
		for (org.eclipse.core.runtime.IConfigurationElement element : registry
				.getConfigurationElementsFor(CONFIGURATIONS_EXTENSION_POINT)) {
			if (!editorId.equals(element.getAttribute("editorId"))) {
				continue;
			}
			try {
				Object predicate = element.createExecutableExtension("predicate");
				Object configuration = element.createExecutableExtension("class");
				if (predicate instanceof IPathPredicate && configuration instanceof DefaultTemplateEditorConfiguration) {
					registerConfiguration((IPathPredicate) predicate, (DefaultTemplateEditorConfiguration<?>) configuration);
				}
			} catch (org.eclipse.core.runtime.CoreException e) {
				com.cyderex.commons.eclipse.core.runtime.Logs.logError(e,
						com.cyderex.commons.mf.ui.MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Colours the directive lines ("#?delimiters", "#?include"), the scripts (between the delimiters of
	 * a first line "#?delimiters", else {@code <% %>}), the generation tags of the configuration and,
	 * where it supports them, its runtime tags. A script or a tag may span lines: each change colours
	 * the whole document again.
	 */
	@Override
	protected IPresentationReconciler createPresentationReconciler() {
		final DefaultTemplateEditorConfiguration<?> configuration = getConfiguration();
		if (configuration == null) {
			return null;
		}
		// the directive and tag rules, the same for every change; the script rule follows the document's delimiters
		final EndOfLineRule directive = new EndOfLineRule("#?", token(ITemplateColorConstants.DIRECTIVE));
		directive.setColumnConstraint(0);
		final Token script = token(ITemplateColorConstants.SCRIPT);
		final List<IRule> tagRules = new ArrayList<IRule>();
		addTagRules(tagRules, configuration.getGenerationTagPrefixes(), ITemplateColorConstants.GENERATION_TAG);
		if (configuration.supportRuntimeTags()) {
			addTagRules(tagRules, configuration.getRuntimeTagPrefixes(), ITemplateColorConstants.JSP_TAG);
		}
		RuleBasedScanner scanner = new RuleBasedScanner() {
			@Override
			public void setRange(IDocument document, int offset, int length) {
				List<IRule> rules = new ArrayList<IRule>();
				rules.add(directive);
				Matcher delimiters = GroovyTemplateParser.DELIMITERS.matcher(document.get());
				boolean declared = delimiters.lookingAt();
				rules.add(new MultiLineRule(declared ? delimiters.group(1) : "<%", declared ? delimiters.group(2) : "%>", script));
				rules.addAll(tagRules);
				setRules(rules.toArray(new IRule[rules.size()]));
				super.setRange(document, offset, length);
			}
		};
		DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner) {
			@Override
			public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean documentPartitioningChanged) {
				return new Region(0, event.getDocument().getLength());
			}
		};
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	private void addTagRules(List<IRule> rules, Iterable<String> prefixes, RGB color) {
		for (String prefix : prefixes) {
			rules.add(new MultiLineRule("<" + prefix, ">", token(color)));
			rules.add(new MultiLineRule("</" + prefix, ">", token(color)));
		}
	}

	private Token token(RGB color) {
		return new Token(new TextAttribute(getSharedColors().getColor(color)));
	}

	/** The extension before the last one: "page.layout.tpl" gives "layout", "a.tpl" gives "". */
	public static String getFileSubExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int last = fileName.lastIndexOf('.');
		if (last <= 0) {
			return "";
		}
		int before = fileName.lastIndexOf('.', last - 1);
		return before < 0 ? "" : fileName.substring(before + 1, last);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected IScriptProposalProvider createProposalProvider(DefaultTemplateEditorConfiguration<?> configuration,
			IEditorInput input) {
		DefaultTemplateEditorConfiguration raw = configuration;
		return raw.createSpecializedProposalProvider(raw.getTemplateType(input));
	}
}
