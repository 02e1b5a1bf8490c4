/*
 * Content-assist processor that takes the word before the caret and decides what to offer: tag
 * names right after '<', attribute names inside an open tag that already has a name, members after
 * a dot, and otherwise matching variables and functions. It asks the ProviderSource for the
 * provider on each request and keeps no proposal state. The static methods turn provider entries
 * into proposals that replace the typed prefix.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagAttributeProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/**
 * Completes the word before the cursor with the variables, functions (and for templates the
 * tags, after '<') of a proposal provider.
 */
public class ScriptCompletionProcessor implements IContentAssistProcessor {

	/**
	 * Yields the provider at request time; a null provider gives no proposals.
	 */
	public interface ProviderSource {

		IScriptProposalProvider get();
	}

	private final ProviderSource source;

	public ScriptCompletionProcessor(ProviderSource source) {
		this.source = source;
	}

	/** The proposals of provider for the typed prefix (after '<' only tags). */
	public static List<ICompletionProposal> computeProposals(IScriptProposalProvider provider, String prefix, int offset,
			boolean afterTagOpen) {
		List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
		if (provider == null) {
			return result;
		}
		// Replacement starts where the prefix starts, so a chosen proposal overwrites it; offset
		// 10 with prefix "va" gives start 8, length 2.
		int start = offset - prefix.length();
		if (afterTagOpen) {
			if (provider instanceof ITemplateProposalProvider) {
				// Runtime tags are added to a new list, leaving the provider's tag list untouched.
				List<TagProposal> tags = new ArrayList<TagProposal>(((ITemplateProposalProvider) provider).getTagProposals());
				tags.addAll(((ITemplateProposalProvider) provider).getRuntimeTagProposals());
				for (TagProposal t : tags) {
					if (t.getQualifiedName().startsWith(prefix)) {
						// The first character of the replacement string is dropped, the text going
						// after the '<' already typed, with the caret at its end.
						String text = t.getReplacementString().substring(1);
						result.add(new CompletionProposal(text, start, prefix.length(), text.length(), t.getImage(),
								t.getQualifiedName(), null, t.getDescription()));
					}
				}
			}
			return result;
		}
		int dot = prefix.lastIndexOf('.');
		// A dot after at least one character means member access: "doc.val" gives varName "doc",
		// member "val", and only "val" is replaced. A leading dot falls through to the plain
		// search.
		if (dot > 0) {
			String varName = prefix.substring(0, dot);
			String member = prefix.substring(dot + 1);
			int memberStart = offset - member.length();
			// Members default to the MemberProposals list of a ScriptProposalProvider; a variable
			// named like the part before the dot replaces them with its own methods, the last such
			// variable winning.
			List<MethodProposal> members = provider instanceof ScriptProposalProvider
					? ((ScriptProposalProvider) provider).getMemberProposals() : new ArrayList<MethodProposal>();
			for (VariableProposal v : provider.getVariableProposals()) {
				if (varName.equals(v.getName())) {
					members = v.getMethodProposals();
				}
			}
			for (MethodProposal m : members) {
				if (m.getName().startsWith(member)) {
					result.add(callProposal(m, memberStart, member.length()));
				}
			}
			return result;
		}
		for (VariableProposal v : provider.getVariableProposals()) {
			// Variables without a name are skipped.
			if (v.getName() != null && v.getName().startsWith(prefix)) {
				result.add(new CompletionProposal(v.getName(), start, prefix.length(), v.getName().length(), v.getImage(),
						v.toString(), null, v.getDescription()));
			}
		}
		for (MethodProposal m : provider.getFunctionProposals()) {
			if (m.getName().startsWith(prefix)) {
				result.add(callProposal(m, start, prefix.length()));
			}
		}
		return result;
	}

	/**
	 * Inserts the call of a method with empty parentheses, the caret between them when it takes arguments
	 * ("valueOf()" for "valueOf(String xpath)"), and a field's name as it is.
	 */
	private static CompletionProposal callProposal(MethodProposal m, int start, int length) {
		String text = m.getSignature().equals(m.getName()) ? m.getName() : m.getName() + "()";
		// For signature "valueOf(String xpath)" the text is "valueOf()" (9 characters) and the
		// caret goes to 8, between the parentheses; for "size()" it goes to 6, after them.
		int cursor = m.getSignature().endsWith("()") || !text.endsWith("()") ? text.length() : text.length() - 1;
		return new CompletionProposal(text, start, length, cursor, null, m.toString(), null, m.getDescription());
	}

	/** The text from the '<' of the tag open at offset to offset (null when not inside a tag). */
	private static String openTagBefore(IDocument doc, int offset) throws BadLocationException {
		for (int i = offset - 1; i >= 0; i--) {
			char c = doc.getChar(i);
			// Meeting a '>' first means the last tag is closed, so the caret is not inside one.
			if (c == '>') {
				return null;
			}
			if (c == '<') {
				String text = doc.get(i, offset - i);
				// Only '<', a non-blank name and then whitespace count: "<wr:if test" qualifies,
				// "<wr:if" and "< x" do not; (?s) lets the attributes span lines.
				return text.matches("(?s)<\\S+\\s.*") ? text : null;
			}
		}
		return null;
	}

	/**
	 * The attributes of the tag written in partition (the text from "<prefix:name" to the typed
	 * prefix) that start with prefix and are not declared in it yet.
	 */
	public static List<ICompletionProposal> computeAttributeProposals(IScriptProposalProvider provider, String partition, String prefix,
			int offset) {
		List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
		if (!(provider instanceof ITemplateProposalProvider) || partition == null || partition.length() < 2) {
			return result;
		}
		// The tag name runs from after '<' to the first whitespace: "<wr:if test=" gives "wr:if".
		String tagName = partition.substring(1).split("\\s", 2)[0];
		List<TagProposal> tags = new ArrayList<TagProposal>(((ITemplateProposalProvider) provider).getTagProposals());
		tags.addAll(((ITemplateProposalProvider) provider).getRuntimeTagProposals());
		int start = offset - prefix.length();
		for (TagProposal t : tags) {
			if (!t.getQualifiedName().equals(tagName)) {
				continue;
			}
			for (TagAttributeProposal a : t.getAttributeProposals()) {
				// alreadyDeclared receives the whole written tag, so attributes already in it are
				// left out.
				if (a.getName() != null && a.getName().startsWith(prefix) && !a.alreadyDeclared(partition)) {
					String text = a.getReplacementString();
					result.add(new CompletionProposal(text, start, prefix.length(), text.length(), a.getImage(), a.getName(), null,
							a.getDescription()));
				}
			}
		}
		return result;
	}

	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument doc = viewer.getDocument();
		int start = offset;
		try {
			// The word extends back over identifier characters, ':' and '.', so "wr:i" or
			// "doc.val" are taken whole; after "<wr:i" the prefix is "wr:i" with '<' before it.
			while (start > 0 && (Character.isJavaIdentifierPart(doc.getChar(start - 1)) || doc.getChar(start - 1) == ':'
					|| doc.getChar(start - 1) == '.')) {
				start--;
			}
			String prefix = doc.get(start, offset - start);
			boolean afterTagOpen = start > 0 && doc.getChar(start - 1) == '<';
			List<ICompletionProposal> list;
			// The open-tag search begins before the prefix and is skipped right after '<', where
			// tag names are wanted, not attributes.
			String tag = afterTagOpen ? null : openTagBefore(doc, start);
			if (tag != null) {
				list = computeAttributeProposals(source.get(), tag, prefix, offset);
			} else {
				list = computeProposals(source.get(), prefix, offset, afterTagOpen);
			}
			return list.toArray(new ICompletionProposal[list.size()]);
		} catch (BadLocationException e) {
			// A bad offset gives an empty list rather than an error.
			return new ICompletionProposal[0];
		}
	}

	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		// With the auto activation the editor enables, typing '.' or '<' opens the assistant by
		// itself.
		return new char[] { '.', '<' };
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
