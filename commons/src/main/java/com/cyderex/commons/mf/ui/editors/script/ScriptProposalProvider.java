package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * The variables and functions offered to the scripts of a kind. They are added by the code or
 * read from proposal files of a bundle folder: MemberProposals.xml, InnerProposals.xml and
 * OuterProposals.xml, whose Variable and Function elements (see {@link TemplateEditorHelper})
 * apply when they accept the script kind.
 */
public class ScriptProposalProvider implements IScriptProposalProvider {

	protected final ScriptKind scriptKind;

	private final List<VariableProposal> variableProposals = new ArrayList<VariableProposal>();

	private final List<MethodProposal> functionProposals = new ArrayList<MethodProposal>();

	private final List<MethodProposal> memberProposals = new ArrayList<MethodProposal>();

	public ScriptProposalProvider(ScriptKind scriptKind) {
		this.scriptKind = scriptKind;
	}

	public ScriptKind getScriptKind() {
		return scriptKind;
	}

	@Override
	public List<VariableProposal> getVariableProposals() {
		return variableProposals;
	}

	@Override
	public List<MethodProposal> getFunctionProposals() {
		return functionProposals;
	}

	/** The members of the objects the scripts use (MemberProposals.xml), offered after a '.'. */
	public List<MethodProposal> getMemberProposals() {
		return memberProposals;
	}

	@Override
	public void addVariableProposal(VariableProposal proposal) {
		if (proposal != null) {
			variableProposals.add(proposal);
		}
	}

	@Override
	public void addFunctionProposal(MethodProposal proposal) {
		if (proposal != null) {
			functionProposals.add(proposal);
		}
	}

	/** The root element of folder/fileName in the bundle, or null when there is none. */
	protected Element readProposalConfig(String bundleId, String folder, String fileName) {
		Bundle bundle = Platform.isRunning() ? Platform.getBundle(bundleId) : null;
		URL url = bundle != null ? bundle.getEntry(folder + "/" + fileName) : null;
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return new SAXReader().read(in).getRootElement();
		} catch (Exception e) {
			Logs.logError(e, "Could not read proposals from " + url, bundle);
			return null;
		}
	}

	/** Adds the variables and functions of an element of a proposal file that accept the kind. */
	@SuppressWarnings("unchecked")
	protected void loadProposals(String bundleId, String folder, String fileName) {
		Element conf = readProposalConfig(bundleId, folder, fileName);
		if (conf == null) {
			return;
		}
		for (Element e : (List<Element>) conf.elements()) {
			if (!TemplateEditorHelper.acceptProposal(scriptKind, e)) {
				continue;
			}
			if ("Variable".equals(e.getName())) {
				addVariableProposal(TemplateEditorHelper.getVariableProposal(e));
			} else if ("Function".equals(e.getName())) {
				MethodProposal function = TemplateEditorHelper.getFunctionProposal(e);
				addFunctionProposal(function);
				if ("MemberProposals.xml".equals(fileName)) {
					memberProposals.add(function);
				}
			}
		}
	}

	/** The members of the objects scripts use. */
	public void loadMemberProposals(String bundleId, String folder) {
		loadProposals(bundleId, folder, "MemberProposals.xml");
	}

	/** The variables and functions available inside a script. */
	public void loadInnerProposals(String bundleId, String folder) {
		loadProposals(bundleId, folder, "InnerProposals.xml");
	}

	/** The variables and functions available outside the scripts. */
	public void loadOuterProposals(String bundleId, String folder) {
		loadProposals(bundleId, folder, "OuterProposals.xml");
	}
}
