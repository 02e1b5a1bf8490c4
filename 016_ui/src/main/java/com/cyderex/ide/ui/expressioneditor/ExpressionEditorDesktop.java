package com.cyderex.ide.ui.expressioneditor;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.dialogs.SelectionExpressionToken;
import com.cyderex.ide.ui.expressioneditor.actions.MoveAction;
import com.cyderex.ide.ui.expressioneditor.actions.SurroundWithBracketsAction;
import com.cyderex.ide.ui.expressioneditor.items.AbstractDefaultItemFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Edits an expression as a row of items: operands (made by the item factory), operators (chosen
 * among the descriptor's operators) and brackets. A toolbar holds the factory's actions, moving
 * the selection left or right and surrounding it with brackets. The expression is read from and
 * written to its text form (tokens from the token factory, values separated by blanks).
 */
public class ExpressionEditorDesktop extends Composite {

	/** One token of an expression text: type 0 operand, 1 operator, 2 bracket. */
	public interface ITokenExpInfo {

		String geValue();

		int getType();
	}

	/** Splits an expression text into tokens. */
	public interface TokenExpFactory {

		List<ITokenExpInfo> getExpressionList(String inputValue, Pair[] inputOps, String[] opLabels, String[] opValues);

		/** The token of a new, empty expression; null when an empty expression has no item. */
		ITokenExpInfo getEmptyTokenExpInfo(String[] opLabels, String[] opValues);
	}

	/** The actions of the toolbar: editing actions first, then extra ones (either may be null). */
	public interface ActionFactory {

		List<AbstractExpressionEditorDesktopAction> getEditingActions(ExpressionEditorDesktop desktop);

		List<AbstractExpressionEditorDesktopAction> getExtraActions(ExpressionEditorDesktop desktop);
	}

	public interface DesktopSelectionListener {

		void selectionChanged(List<AbstractEditorItem> currentSelection);
	}

	/** Told when the expression changed, and of the message its validation gives. */
	public interface ExpressionItemListener {

		void itemChanged(boolean changed);

		void setMessage(String newMessage, int newType);
	}

	/**
	 * An action of the toolbar; it is told the single selected operand (or null) when the
	 * selection changes.
	 */
	public static abstract class AbstractExpressionEditorDesktopAction extends Action {

		protected final ExpressionEditorDesktop desktop;

		public AbstractExpressionEditorDesktopAction(String text, ExpressionEditorDesktop desktop) {
			super(text);
			this.desktop = desktop;
		}

		protected final ISharedImages getSharedImages() {
			return PlatformUI.getWorkbench().getSharedImages();
		}

		/** Lays out the expression again and updates the actions after a change. */
		protected final void actionDone() {
			desktop.layoutContent();
			desktop.selectionChanged();
		}

		public abstract void setItem(AbstractExpressionItem item);
	}

	private final ExpressionItemDescriptor descriptor;

	private final ExpressionItemListener itemListener;

	private final Object editItemDialogManager;

	private final TokenExpFactory tokenFactory;

	private final AbstractDefaultItemFactory itemFactory;

	private final ScrolledComposite scrolledComposite;

	private final Composite contentComposite;

	private final List<AbstractExpressionEditorDesktopAction> actions = new ArrayList<AbstractExpressionEditorDesktopAction>();

	private final MoveAction moveLeftAction;

	private final MoveAction moveRightAction;

	private final List<DesktopSelectionListener> selectionListeners = new ArrayList<DesktopSelectionListener>();

	/**
	 * @param editItemDialogManager handed to the descriptor's edit dialogs
	 * @param vertical one item a row instead of a wrapping row of items
	 */
	public ExpressionEditorDesktop(Composite parent, ExpressionItemDescriptor descriptor,
			ExpressionItemListener itemListener, Object editItemDialogManager, TokenExpFactory tokenFactory,
			ActionFactory actionFactory, AbstractDefaultItemFactory itemFactory, boolean vertical) {
		super(parent, SWT.NONE);
		this.descriptor = descriptor;
		this.itemListener = itemListener;
		this.editItemDialogManager = editItemDialogManager;
		this.tokenFactory = tokenFactory;
		this.itemFactory = itemFactory;
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		toolBarManager.createControl(this);
		scrolledComposite = new ScrolledComposite(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		contentComposite = new Composite(scrolledComposite, SWT.NONE);
		RowLayout rowLayout = new RowLayout(vertical ? SWT.VERTICAL : SWT.HORIZONTAL);
		rowLayout.fill = vertical;
		rowLayout.center = !vertical;
		contentComposite.setLayout(rowLayout);
		contentComposite.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		scrolledComposite.setContent(contentComposite);

		if (actionFactory != null) {
			addActions(toolBarManager, actionFactory.getEditingActions(this));
		}
		moveLeftAction = new MoveAction(false, this);
		moveRightAction = new MoveAction(true, this);
		List<AbstractExpressionEditorDesktopAction> structureActions = new ArrayList<AbstractExpressionEditorDesktopAction>();
		structureActions.add(moveLeftAction);
		structureActions.add(moveRightAction);
		structureActions.add(new SurroundWithBracketsAction(this));
		addActions(toolBarManager, structureActions);
		if (actionFactory != null) {
			addActions(toolBarManager, actionFactory.getExtraActions(this));
		}
		toolBarManager.update(true);
		selectionChanged();
	}

	private void addActions(ToolBarManager toolBarManager, List<AbstractExpressionEditorDesktopAction> newActions) {
		if (newActions == null || newActions.isEmpty()) {
			return;
		}
		if (!actions.isEmpty()) {
			toolBarManager.add(new Separator());
		}
		for (AbstractExpressionEditorDesktopAction action : newActions) {
			actions.add(action);
			toolBarManager.add(action);
		}
	}

	public ExpressionItemDescriptor getExpressionDescriptor() {
		return descriptor;
	}

	public Object getEditItemDialogManager() {
		return editItemDialogManager;
	}

	/** The composite whose children are the items, in the order of the expression. */
	public Composite getContentComposite() {
		return contentComposite;
	}

	public List<AbstractEditorItem> getItems() {
		List<AbstractEditorItem> items = new ArrayList<AbstractEditorItem>();
		for (Control control : contentComposite.getChildren()) {
			if (control instanceof AbstractEditorItem && !control.isDisposed()) {
				items.add((AbstractEditorItem) control);
			}
		}
		return items;
	}

	public boolean isEmpty() {
		return getItems().isEmpty();
	}

	/** Shows the expression of the text, replacing the current one. */
	public void start(String value) {
		for (Control control : contentComposite.getChildren()) {
			control.dispose();
		}
		String[] opValues = descriptor.getValues();
		String[] opLabels = descriptor.getLabels();
		List<ITokenExpInfo> tokens = new ArrayList<ITokenExpInfo>();
		if (StringUtils.isBlank(value)) {
			ITokenExpInfo empty = tokenFactory == null ? null : tokenFactory.getEmptyTokenExpInfo(opLabels, opValues);
			if (empty != null) {
				tokens.add(empty);
			}
		} else if (tokenFactory != null) {
			Pair[] inputOps = new Pair[opValues.length];
			for (int i = 0; i < opValues.length; i++) {
				inputOps[i] = new Pair<String, String>(opValues[i], opLabels[i]);
			}
			tokens.addAll(tokenFactory.getExpressionList(value, inputOps, opLabels, opValues));
		} else {
			for (String token : StringUtils.split(value)) {
				tokens.add(new DefaultTokenExpInfo(token, opLabels, opValues));
			}
		}
		for (ITokenExpInfo token : tokens) {
			switch (token.getType()) {
			case 1:
				new OperatorItem(this, token.geValue());
				break;
			case 2:
				new BracketItem(this, BracketType.Helper.get(token.geValue()));
				break;
			default:
				itemFactory.appendExpressionItem(this, token.geValue()).create();
			}
		}
		layoutContent();
		selectionChanged();
	}

	/** Forgets the listeners; the widgets go with the parent. */
	public void stop() {
		selectionListeners.clear();
	}

	/**
	 * Adds a new operand after the given item (at the end when null), joined by the first operator.
	 */
	public AbstractExpressionItem addExpressionItem(AbstractExpressionItem after) {
		List<AbstractEditorItem> items = getItems();
		AbstractEditorItem anchor = after != null ? after : items.isEmpty() ? null : items.get(items.size() - 1);
		AbstractExpressionItem newItem = itemFactory.appendExpressionItem(this, "");
		newItem.create();
		if (anchor != null) {
			AbstractEditorItem operator = new OperatorItem(this, null);
			operator.moveBelow(anchor);
			newItem.moveBelow(operator);
		}
		clearSelection();
		newItem.select(true);
		layoutContent();
		selectionChanged();
		newItem.setFocusOnEditor();
		fireItemChanged(newItem);
		return newItem;
	}

	/** Puts brackets around the items from first to last. */
	public static void surroundWithBrackets(AbstractEditorItem first, AbstractEditorItem last) {
		ExpressionEditorDesktop desktop = first.getDesktop();
		new BracketItem(desktop, BracketType.OPEN).moveAbove(first);
		new BracketItem(desktop, BracketType.CLOSE).moveBelow(last);
		desktop.removeInvalidItems();
		desktop.fireItemChanged(null);
	}

	/**
	 * Removes what makes no sense after an edit: operators at either end, next to a bracket on its
	 * inner side or after another operator, empty bracket pairs and unmatched brackets.
	 */
	public void removeInvalidItems() {
		boolean changed = true;
		while (changed) {
			changed = false;
			List<AbstractEditorItem> items = getItems();
			int depth = 0;
			for (int i = 0; i < items.size() && !changed; i++) {
				AbstractEditorItem item = items.get(i);
				AbstractEditorItem previous = i > 0 ? items.get(i - 1) : null;
				AbstractEditorItem next = i + 1 < items.size() ? items.get(i + 1) : null;
				if (item instanceof OperatorItem) {
					changed = previous == null || next == null || previous instanceof OperatorItem
							|| isBracket(previous, true) || isBracket(next, false);
				} else if (isBracket(item, true)) {
					depth++;
					if (isBracket(next, false)) {
						next.removeItem(false);
						changed = true;
					}
				} else if (isBracket(item, false)) {
					depth--;
					changed = depth < 0;
				}
				if (changed && !item.isDisposed()) {
					item.removeItem(false);
				}
			}
			if (!changed && depth > 0) {
				// the last opening brackets have no closing one
				for (int i = items.size() - 1; i >= 0 && depth > 0; i--) {
					if (isBracket(items.get(i), true)) {
						items.get(i).removeItem(false);
						depth--;
					}
				}
				changed = true;
			}
		}
		layoutContent();
	}

	/** Whether the item is an opening (or else a closing) bracket. */
	private static boolean isBracket(AbstractEditorItem item, boolean opening) {
		return item instanceof BracketItem && ((BracketItem) item).type.isOpening() == opening;
	}

	/** Tells the listener the expression changed, and the message of its validation. */
	public void fireItemChanged(AbstractEditorItem item) {
		layoutContent();
		if (itemListener == null) {
			return;
		}
		itemListener.itemChanged(true);
		String message = "";
		int type = IMessageProvider.NONE;
		AbstractEditorItem previous = null;
		for (AbstractEditorItem editorItem : getItems()) {
			if (editorItem instanceof AbstractExpressionItem && !((AbstractExpressionItem) editorItem).isValid()) {
				message = "Invalid " + descriptor.getExpTitle() + ": " + editorItem.getMessageContribution();
				type = IMessageProvider.ERROR;
				break;
			}
			// an operand or a closing bracket followed by an operand or an opening bracket
			if (previous != null && !(previous instanceof OperatorItem) && !isBracket(previous, true)
					&& !(editorItem instanceof OperatorItem) && !isBracket(editorItem, false)) {
				message = "Missing operator before " + editorItem.getMessageContribution();
				type = IMessageProvider.ERROR;
				break;
			}
			previous = editorItem;
		}
		itemListener.setMessage(message, type);
	}

	public void addSelectionListener(DesktopSelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(DesktopSelectionListener listener) {
		selectionListeners.remove(listener);
	}

	/** The selected items, in the order of the expression. */
	public List<AbstractEditorItem> getSelection() {
		List<AbstractEditorItem> selection = new ArrayList<AbstractEditorItem>();
		for (AbstractEditorItem item : getItems()) {
			if (item.isSelected()) {
				selection.add(item);
			}
		}
		return selection;
	}

	/** The selected item when exactly one is selected, else null. */
	public AbstractEditorItem getSingleSelection() {
		List<AbstractEditorItem> selection = getSelection();
		return selection.size() == 1 ? selection.get(0) : null;
	}

	public void clearSelection() {
		for (AbstractEditorItem item : getItems()) {
			item.select(false);
		}
	}

	/** Updates the actions to the selection and tells the selection listeners. */
	public void selectionChanged() {
		List<AbstractEditorItem> selection = getSelection();
		AbstractEditorItem single = getSingleSelection();
		AbstractExpressionItem item = single instanceof AbstractExpressionItem ? (AbstractExpressionItem) single : null;
		for (AbstractExpressionEditorDesktopAction action : actions) {
			action.setItem(item);
		}
		moveLeftAction.setItemData(getBlockNextTo(selection, -1), null);
		moveRightAction.setItemData(getBlockNextTo(selection, 1), null);
		for (DesktopSelectionListener listener : new ArrayList<DesktopSelectionListener>(selectionListeners)) {
			listener.selectionChanged(selection);
		}
	}

	/**
	 * The operand (or bracketed group) on the given side of a selection of adjacent items, across
	 * the operator between them; null when there is none.
	 */
	private List<AbstractEditorItem> getBlockNextTo(List<AbstractEditorItem> selection, int direction) {
		if (selection.isEmpty()) {
			return null;
		}
		List<AbstractEditorItem> items = getItems();
		int first = items.indexOf(selection.get(0));
		int last = items.indexOf(selection.get(selection.size() - 1));
		if (last - first + 1 != selection.size() || selection.get(0) instanceof OperatorItem
				|| selection.get(selection.size() - 1) instanceof OperatorItem) {
			return null;
		}
		int i = direction < 0 ? first - 1 : last + 1;
		if (i < 0 || i >= items.size() || !(items.get(i) instanceof OperatorItem)) {
			return null;
		}
		i += direction;
		List<AbstractEditorItem> block = new ArrayList<AbstractEditorItem>();
		int depth = 0;
		for (; i >= 0 && i < items.size(); i += direction) {
			AbstractEditorItem item = items.get(i);
			if (isBracket(item, direction > 0)) {
				depth++;
			} else if (isBracket(item, direction < 0)) {
				depth--;
				if (depth < 0) {
					return null;
				}
			}
			block.add(direction > 0 ? block.size() : 0, item);
			if (depth == 0) {
				return item instanceof OperatorItem ? null : block;
			}
		}
		return null;
	}

	void layoutContent() {
		if (contentComposite.isDisposed()) {
			return;
		}
		contentComposite.layout(true, true);
		scrolledComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/** The text of the expression: the values of its items separated by blanks. */
	public String getResult() {
		return StringUtils.join(getValues(), " ");
	}

	private List<String> getValues() {
		List<String> values = new ArrayList<String>();
		for (AbstractEditorItem item : getItems()) {
			values.add(item.getValue());
		}
		return values;
	}

	/** The value and label of each item, in order. */
	public List<SelectionExpressionToken> getResultAsToken() {
		List<SelectionExpressionToken> tokens = new ArrayList<SelectionExpressionToken>();
		for (AbstractEditorItem item : getItems()) {
			tokens.add(new SelectionExpressionToken(item.getValue(), item.getLabel()));
		}
		return tokens;
	}

	/** An operator between two operands, chosen among the descriptor's operators. */
	private static final class OperatorItem extends AbstractEditorItem {

		private final Combo combo;

		OperatorItem(final ExpressionEditorDesktop desktop, String value) {
			super(desktop, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = 4;
			layout.marginHeight = 4;
			setLayout(layout);
			hookSelection(this);
			combo = new Combo(this, SWT.READ_ONLY);
			combo.setItems(desktop.descriptor.getLabels());
			int index = 0;
			String[] values = desktop.descriptor.getValues();
			String[] labels = desktop.descriptor.getLabels();
			for (int i = 0; value != null && i < values.length; i++) {
				if (value.equalsIgnoreCase(values[i]) || value.equalsIgnoreCase(labels[i])) {
					index = i;
					break;
				}
			}
			combo.select(index);
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					desktop.fireItemChanged(OperatorItem.this);
				}
			});
		}

		@Override
		public String getValue() {
			int index = Math.max(combo.getSelectionIndex(), 0);
			return getDesktop().descriptor.getValues()[index];
		}

		@Override
		public String getLabel() {
			int index = Math.max(combo.getSelectionIndex(), 0);
			return getDesktop().descriptor.getLabels()[index];
		}
	}

	/** An opening or closing bracket. */
	private static final class BracketItem extends AbstractEditorItem {

		private final BracketType type;

		BracketItem(ExpressionEditorDesktop desktop, BracketType type) {
			super(desktop, SWT.NONE);
			this.type = type;
			GridLayout layout = new GridLayout();
			layout.marginWidth = 4;
			layout.marginHeight = 4;
			setLayout(layout);
			hookSelection(this);
			Label label = new Label(this, SWT.NONE);
			label.setText(type.getValue());
			hookSelection(label);
		}

		@Override
		public String getValue() {
			return type.getValue();
		}
	}
}
