/*
 * Opens a popup shell over the graph editor with a filter field above a tree of the root element's
 * descendants, keeping only children the model's quick outline contributors call relevant. Labels
 * and icons come from presentation(), which prefers the selection handler's provider over the
 * editor's tree node configs. Typing refilters, down-arrow enters the tree, and choosing an
 * element closes the popup and selects it in the multi-page editor; losing focus also closes it.
 */
package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFQuickOutlineContributor;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * The quick outline of a graph editor: a popup with a filter field over the tree of the model's
 * elements that the quick outline contributors of the model find relevant (all without
 * contributors), labelled by the selection handler's tree configurations; choosing one shows it
 * in the editor.
 */
public class QuickOutlineAction extends Action {

	public static final String ID = "com.cyderex.commons.mf.ui.quickOutline";

	/** Gives the tree configuration of a type in the quick outline of an editor. */
	public interface IMFTreeNodeConfigProvider {

		/**
		 * Takes precedence over the editor's own tree node configs when the selection handler
		 * supplies it.
		 */
		IMFTreeNodeConfig<? extends IMFElement> get(Class<? extends IMFElement> publicType, MFGraphEditor graphEditor);
	}

	private final MFGraphEditor graphEditor;

	public QuickOutlineAction(MFGraphEditor graphEditor) {
		super("Quick Outline");
		this.graphEditor = graphEditor;
		setId(ID);
		// MOD1 is Ctrl, or Command on macOS, so the shortcut is Ctrl+O or Command+O.
		setAccelerator(SWT.MOD1 | 'o');
	}

	/**
	 * Keeps only contributors whose model id equals the root element's; the list is empty when the
	 * plug-in is not running or there is no root.
	 */
	private List<IMFQuickOutlineContributor> contributors() {
		List<IMFQuickOutlineContributor> result = new ArrayList<IMFQuickOutlineContributor>();
		if (MFUIPlugin.getDefault() != null && graphEditor.getRootModelElement() != null) {
			for (IMFQuickOutlineContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFQuickOutlineContributor.class)) {
				if (graphEditor.getRootModelElement().getModelId().equals(contributor.getModelId())) {
					result.add(contributor);
				}
			}
		}
		return result;
	}

	/**
	 * An empty contributor list means nothing restricts the tree, so every element counts as
	 * relevant.
	 */
	private static boolean isRelevant(List<IMFQuickOutlineContributor> contributors, Object element) {
		if (contributors.isEmpty()) {
			return true;
		}
		for (IMFQuickOutlineContributor contributor : contributors) {
			if (contributor.isRelevant(element)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IMFTreeNodePresentation presentation(IMFElement element) {
		IMFSelectionHandler handler = graphEditor.getSelectionHandler();
		IMFTreeNodeConfigProvider provider = handler != null ? handler.getQuickOutlineTreeNodeConfigProvider() : null;
		// Without a provider, the editor's config map is looked up by the element's public type;
		// either source may yield no config, giving a null presentation.
		IMFTreeNodeConfig config = provider != null ? provider.get(element.getPublicType(), graphEditor)
				: graphEditor.getTreeNodeConfigs() != null ? graphEditor.getTreeNodeConfigs().get(element.getPublicType()) : null;
		return config != null ? config.getPresentation() : null;
	}

	/**
	 * Falls back in order: presentation text, then the name attribute, then the qualified name; an
	 * element whose presentation gives "" and whose name is "orders" shows "orders".
	 */
	String getText(IMFElement element) {
		IMFTreeNodePresentation presentation = presentation(element);
		String text = presentation != null ? presentation.getText(element) : null;
		if (text == null || text.isEmpty()) {
			text = element.valueOf("@name");
		}
		return text == null || text.isEmpty() ? element.getQualifiedName() : text;
	}

	@Override
	public void run() {
		// Without a root or a viewer there is nothing to list and no control to place the popup
		// by.
		if (graphEditor.getRootModelElement() == null || graphEditor.getGraphicalViewer() == null) {
			return;
		}
		final List<IMFQuickOutlineContributor> contributors = contributors();
		final Shell shell = new Shell(graphEditor.getSite().getShell(), SWT.RESIZE | SWT.TOOL | SWT.ON_TOP);
		shell.setLayout(new GridLayout(1, false));
		final Text filter = new Text(shell, SWT.SINGLE | SWT.BORDER);
		filter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final TreeViewer viewer = new TreeViewer(shell, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(new ITreeContentProvider() {
			// The root's relevant children are the top-level items, so the root itself is never
			// shown.
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object parent) {
				List<IMFElement> children = new ArrayList<IMFElement>();
				for (IMFElement child : ((IMFElement) parent).getChildren()) {
					if (isRelevant(contributors, child)) {
						children.add(child);
					}
				}
				return children.toArray();
			}

			public Object getParent(Object element) {
				return ((IMFElement) element).getParentElement();
			}

			// Computes the full filtered child list just to test emptiness, so the expand arrow
			// matches what getChildren will show.
			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return QuickOutlineAction.this.getText((IMFElement) element);
			}

			@Override
			public Image getImage(Object element) {
				IMFTreeNodePresentation presentation = presentation((IMFElement) element);
				return presentation != null ? presentation.getImage((IMFElement) element) : null;
			}
		});
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parent, Object element) {
				// Trimmed and lowercased, so matching in matches() ignores case and surrounding
				// spaces.
				String text = filter.getText().trim().toLowerCase();
				return text.isEmpty() || matches((IMFElement) element, text);
			}

			// An element passes if its own label contains the text or any relevant descendant's
			// does, so ancestors of a match stay visible; with filter "ord", a parent "Main" stays
			// because its child "orders" matches.
			private boolean matches(IMFElement element, String text) {
				if (getText(element).toLowerCase().contains(text)) {
					return true;
				}
				for (IMFElement child : element.getChildren()) {
					if (isRelevant(contributors, child) && matches(child, text)) {
						return true;
					}
				}
				return false;
			}
		});
		viewer.setInput(graphEditor.getRootModelElement());
		// Expanding on a non-empty filter reveals matches deep in the tree; clearing the filter
		// only refreshes, leaving expansion as it was.
		filter.addListener(SWT.Modify, event -> {
			viewer.refresh();
			if (!filter.getText().trim().isEmpty()) {
				viewer.expandAll();
			}
		});
		filter.addListener(SWT.Traverse, event -> {
			if (event.detail == SWT.TRAVERSE_ARROW_NEXT && viewer.getTree().getItemCount() > 0) {
				viewer.getTree().setFocus();
			}
		});
		// Reads the selection before disposing the shell; marking navigation before and after
		// select records both the old and new location for back and forward.
		viewer.getTree().addListener(SWT.DefaultSelection, event -> {
			Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
			shell.dispose();
			if (element instanceof IMFElement && graphEditor.getMultiEditor() != null) {
				graphEditor.getMultiEditor().markNavigationLocation();
				graphEditor.getMultiEditor().select((IMFElement) element);
				graphEditor.getMultiEditor().markNavigationLocation();
			}
		});
		// Disposal is deferred to the event loop and guarded because a default selection may
		// already have disposed the shell.
		shell.addListener(SWT.Deactivate, event -> shell.getDisplay().asyncExec(() -> {
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		}));
		shell.setSize(400, 450);
		// Places the popup 40 pixels right and down from the viewer control's top-left corner,
		// converted to display coordinates.
		Point location = graphEditor.getGraphicalViewer().getControl().toDisplay(40, 40);
		shell.setLocation(location);
		shell.open();
		filter.setFocus();
	}
}
