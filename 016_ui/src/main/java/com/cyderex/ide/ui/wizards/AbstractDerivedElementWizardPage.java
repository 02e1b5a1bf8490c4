package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.model.IWebMLElement;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.wizard.WizardPage;

/**
 * A step of a derivation wizard. The steps of one wizard share the wizard context (initialized by
 * {@link #initContext}): the derived element, the term and the condition of the query being built,
 * the aliases defined so far, the resulting query ("RESULT") and its extra data ("EXTRA_DATA"),
 * which DerivationPropertyItem reads when the dialog is closed with OK.
 */
public abstract class AbstractDerivedElementWizardPage extends WizardPage {

	static final String WEBML_ELEMENT = "WEBMLELEMENT"; //$NON-NLS-1$
	static final String RESULT = "RESULT"; //$NON-NLS-1$
	static final String EXTRA_DATA = "EXTRA_DATA"; //$NON-NLS-1$
	static final String PRE_QUERY = "PRE_QUERY"; //$NON-NLS-1$
	static final String CONDITION = "CONDITION"; //$NON-NLS-1$
	static final String ALIAS_MAP = "ALIAS_MAP"; //$NON-NLS-1$

	private final Map<String, Object> wizardContext;

	protected AbstractDerivedElementWizardPage(String title, String description, Map<String, Object> wizardContext) {
		super(title);
		setTitle(title);
		setDescription(description);
		this.wizardContext = wizardContext;
	}

	/**
	 * Fills the context of the wizards deriving elem from its current query (without the kind
	 * prefix): its term and condition, and an empty alias map.
	 */
	public static void initContext(String derivationQuery, IWebMLElement elem, Map<String, Object> wizardContext) {
		String[] parts = DerivationQueryParser.splitCondition(derivationQuery);
		wizardContext.put(WEBML_ELEMENT, elem);
		wizardContext.put(PRE_QUERY, parts[0]);
		wizardContext.put(CONDITION, parts[1]);
		wizardContext.put(ALIAS_MAP, new HashMap<String, String>());
		wizardContext.put(RESULT, StringUtils.defaultString(derivationQuery).trim());
		wizardContext.remove(EXTRA_DATA);
	}

	protected final Map<String, Object> getWizardContext() {
		return wizardContext;
	}

	public final IWebMLElement getWebMLElement() {
		return (IWebMLElement) wizardContext.get(WEBML_ELEMENT);
	}

	@SuppressWarnings("unchecked")
	protected final Map<String, String> getAliasMap() {
		Map<String, String> aliasMap = (Map<String, String>) wizardContext.get(ALIAS_MAP);
		if (aliasMap == null) {
			aliasMap = new HashMap<String, String>();
			wizardContext.put(ALIAS_MAP, aliasMap);
		}
		return aliasMap;
	}

	protected final String getPreQuery() {
		return StringUtils.defaultString((String) wizardContext.get(PRE_QUERY));
	}

	public final void setPreQuery(String preQuery) {
		wizardContext.put(PRE_QUERY, preQuery);
	}

	protected final String getCondition() {
		return StringUtils.defaultString((String) wizardContext.get(CONDITION));
	}

	protected final void setCondition(String condition) {
		wizardContext.put(CONDITION, condition);
	}

	protected final String getCurrentResult() {
		return (String) wizardContext.get(RESULT);
	}

	protected final void setCurrentResult(String result) {
		wizardContext.put(RESULT, result);
	}

	protected final void setExtraData(Object extraData) {
		wizardContext.put(EXTRA_DATA, extraData);
	}

	/** The query from the term and the condition: "term where condition". */
	public final void recomputeCurrentResult() {
		setCurrentResult(DerivationQueryParser.joinCondition(getPreQuery(), getCondition()));
	}

	/** Stores what the page's controls hold into the context. */
	protected void updateCurrentResult() {
	}

	/** Called by the wizard when it finishes on this page. */
	public boolean performFinish() {
		updateCurrentResult();
		return true;
	}

	/** Called by the wizard dialog before it finishes; false keeps the dialog open. */
	public boolean aboutToFinishPressed() {
		return true;
	}

	/** Called by the wizard dialog before it shows the next page; false stays on this page. */
	public boolean aboutToNextPressed() {
		return true;
	}

	/** Called by the wizard dialog before it shows the previous page; false stays on this page. */
	public boolean aboutToBackPressed() {
		return true;
	}
}
