package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;
import com.cyderex.ide.ui.expressioneditor.BracketType;
import com.cyderex.ide.ui.expressioneditor.DefaultTokenExpInfo;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;
import com.cyderex.ide.ui.expressioneditor.actions.DefaultActionFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractDefaultItemFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A derivation step that builds an expression (a calculation or a condition) in the expression
 * editor: the terms are edited with EditExpressionItemDialog over the classes reachable from the
 * derived element, joined by the operators of the descriptor.
 */
public abstract class DerivedExpressionEditorWizardPage extends AbstractDerivedElementWizardPage {

	private final ExpressionItemDescriptor descriptor;

	private final DerivationTreeManager treeMgr;

	private ExpressionEditorDesktop desktop;

	protected DerivedExpressionEditorWizardPage(String title, String description, Map<String, Object> wizardContext,
			ExpressionItemDescriptor descriptor, AbstractSelectionWizard wizard) {
		super(title, description, wizardContext);
		this.descriptor = descriptor;
		this.treeMgr = new DerivationTreeManager(getWebMLElement(), getAliasMap(), getPreferredMode(), wizard);
	}

	/** The mode of the terms' tree; null: the one the derived element gives. Called by the constructor. */
	protected DerivationTreeManager.Mode getPreferredMode() {
		return null;
	}

	/** The expression the editor starts from each time the page is shown. */
	protected abstract String getInputValue();

	/** The expression in the editor (the input value before the editor exists). */
	protected final String getTempValue() {
		return desktop == null || desktop.isDisposed() ? getInputValue() : desktop.getResult();
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		desktop = new ExpressionEditorDesktop(parent, descriptor, new ExpressionEditorDesktop.ExpressionItemListener() {
			@Override
			public void itemChanged(boolean changed) {
				updateCurrentResult();
				setPageComplete(isExpressionValid());
			}

			@Override
			public void setMessage(String newMessage, int newType) {
				DerivedExpressionEditorWizardPage.this.setMessage(newMessage, newType);
			}
		}, treeMgr, new DerivedTokenExpFactory(), new DefaultActionFactory(), new DerivedItemFactory(), false);
		desktop.setLayoutData(new GridData(GridData.FILL_BOTH));
		setErrorMessage(null);
		setMessage(null);
		setControl(desktop);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && desktop != null) {
			desktop.start(getInputValue());
			setPageComplete(isExpressionValid());
		}
		super.setVisible(visible);
	}

	@Override
	public void dispose() {
		if (desktop != null) {
			desktop.stop();
		}
		super.dispose();
	}

	private boolean isExpressionValid() {
		for (Object item : desktop.getItems()) {
			if (item instanceof AbstractExpressionItem && !((AbstractExpressionItem) item).isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits "t1 op t2 op ( t3 op t4 )" (terms joined by blanks, as the editor writes them) at the
	 * operators of the descriptor; parentheses opening or closing a group around terms become
	 * brackets, those of a term such as "sum(Self.a)" stay in it.
	 */
	static final class DerivedTokenExpFactory implements ExpressionEditorDesktop.TokenExpFactory {

		@Override
		public List<ExpressionEditorDesktop.ITokenExpInfo> getExpressionList(String inputValue, Pair[] inputOps,
				String[] opLabels, String[] opValues) {
			List<ExpressionEditorDesktop.ITokenExpInfo> list = new ArrayList<ExpressionEditorDesktop.ITokenExpInfo>();
			StringBuilder term = new StringBuilder();
			for (String word : splitWords(inputValue)) {
				if (isOperator(word, opLabels, opValues) || BracketType.Helper.isBracket(word)) {
					addTerm(list, term.toString(), opLabels, opValues);
					term.setLength(0);
					list.add(new DefaultTokenExpInfo(word, opLabels, opValues));
				} else {
					term.append(term.length() > 0 ? " " : "").append(word);
				}
			}
			addTerm(list, term.toString(), opLabels, opValues);
			return list;
		}

		@Override
		public ExpressionEditorDesktop.ITokenExpInfo getEmptyTokenExpInfo(String[] opLabels, String[] opValues) {
			return null;
		}

		private static boolean isOperator(String word, String[] opLabels, String[] opValues) {
			for (String[] ops : new String[][] { opLabels, opValues }) {
				for (String op : ops) {
					if (op.equalsIgnoreCase(word)) {
						return true;
					}
				}
			}
			return false;
		}

		/** Adds the term with its unbalanced leading "(" and trailing ")" as brackets around it. */
		private static void addTerm(List<ExpressionEditorDesktop.ITokenExpInfo> list, String term, String[] opLabels,
				String[] opValues) {
			String t = term.trim();
			int open = 0;
			while (t.startsWith("(") && StringUtils.countMatches(t, "(") > StringUtils.countMatches(t, ")")) {
				t = t.substring(1).trim();
				open++;
			}
			int close = 0;
			while (t.endsWith(")") && StringUtils.countMatches(t, ")") > StringUtils.countMatches(t, "(")) {
				t = t.substring(0, t.length() - 1).trim();
				close++;
			}
			for (int i = 0; i < open; i++) {
				list.add(new DefaultTokenExpInfo(BracketType.OPEN.getValue(), opLabels, opValues));
			}
			if (t.length() > 0) {
				list.add(new DefaultTokenExpInfo(t, ArrayUtils.EMPTY_STRING_ARRAY, ArrayUtils.EMPTY_STRING_ARRAY));
			}
			for (int i = 0; i < close; i++) {
				list.add(new DefaultTokenExpInfo(BracketType.CLOSE.getValue(), opLabels, opValues));
			}
		}

		/** The blank-separated words, a quoted constant kept whole. */
		private static List<String> splitWords(String s) {
			List<String> words = new ArrayList<String>();
			StringBuilder word = new StringBuilder();
			boolean quoted = false;
			for (char c : StringUtils.defaultString(s).toCharArray()) {
				if (c == '\'') {
					quoted = !quoted;
				}
				if (!quoted && Character.isWhitespace(c)) {
					if (word.length() > 0) {
						words.add(word.toString());
						word.setLength(0);
					}
				} else {
					word.append(c);
				}
			}
			if (word.length() > 0) {
				words.add(word.toString());
			}
			return words;
		}
	}

	/** A term of the expression: its label, edited (double-click or Edit) in the term dialog. */
	private static final class DerivedItemFactory extends AbstractDefaultItemFactory {

		@Override
		public AbstractExpressionItem appendExpressionItem(ExpressionEditorDesktop desktop, String newInputValue) {
			return new AbstractExpressionItem(desktop, newInputValue) {

				private Label text;

				@Override
				protected void initialize(Composite mainComposite) {
					Composite center = createCenterComposite(mainComposite);
					text = new Label(center, SWT.NONE);
					text.setFont(mainComposite.getFont());
					text.setLayoutData(new GridData(GridData.FILL_BOTH));
					hookSelection(text);
					text.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDoubleClick(MouseEvent e) {
							editExpression();
						}
					});
				}

				@Override
				protected void updateTextLabel() {
					if (text != null && !text.isDisposed()) {
						text.setText(StringUtils.defaultIfEmpty(getLabel(), "<empty term>"));
					}
				}

				@Override
				protected Control getEditorControl() {
					return text;
				}

				@Override
				protected int getValidationMessageType() {
					return StringUtils.isBlank(getValue()) ? IMessageProvider.ERROR : IMessageProvider.NONE;
				}
			};
		}
	}
}
