/*
 * A filter pane: a "Filters" section title above a multi-select tree whose input is a
 * SearchEngine. The tree shows two roots, one for resource types and one for tags, each with a
 * count; under them sit each type whose count is above zero and each tag the engine reports. When
 * the selection changes, the listener drops any child whose root is also selected, gathers the
 * selected types and tags, and passes them to the Listener. Until refresh supplies an engine, the
 * input is an empty string, for which getChildren returns nothing.
 */
package com.cyderex.ide.store.ui.editors;

import static com.cyderex.commons.base.Objects2.as;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.eclipse.ui.viewers.AbstractTreeContentProvider;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.ui.viewers.StoreViewers;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

final class FilterPart {
	/**
	 * The declaration order matters, because TreeComparator sorts by ordinal: the types root (0)
	 * sorts before the tags root (2).
	 */
	enum TreeNodeType {
		TYPES, TYPE, TAGS, TAG;
	};
	
	private Section section;
	private FormToolkit toolkit;
	private Listener listener;
	private TreeViewer viewer;

	FilterPart(FormToolkit toolkit, Listener listener) {
		this.toolkit = toolkit;
		this.listener = listener;
	}

	Control createControl(Composite parent) {
		Composite content = toolkit.createComposite(parent);
		GridLayoutFactory.fillDefaults().applyTo(content);
		section = toolkit.createSection(content, ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Filters");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(section);
		viewer = new TreeViewer(content, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).hint(computeLargestText(viewer.getTree()), SWT.DEFAULT).applyTo(viewer.getTree());
		viewer.setContentProvider(new TreeContentProvider());
		viewer.setLabelProvider(new TreeLabelProvider());
		viewer.setComparator(new TreeComparator());
		viewer.setInput("");
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {			
			// setSelection below fires this listener again, and the flag makes that nested call
			// return at once, so filterChanged runs once per user change.
			private boolean updatingSelection;
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				try {
					if (updatingSelection) {
						return;
					}
					updatingSelection = true;
					List<?> selection = Selections.toStructuredSelection(event.getSelection()).toList();
					boolean tagsRootSelected = false;
					boolean typesRootSelected = false;
					for (Object elem : selection) {
						TreeNode<?> node = (TreeNode<?>) elem;
						if (node.type == TreeNodeType.TAGS) {
							tagsRootSelected = true;
						} else if (node.type == TreeNodeType.TYPES) {
							typesRootSelected = true;
						}					
					}
					// Example: the tags root, a tag node and a type node T are selected; the tag
					// node is dropped, types becomes {T}, tags stays empty, and the selection is
					// reset to the root and T. A selected root adds nothing to either set.
					List<Object> newSelection = Lists.newArrayList(selection);
					Set<ResourceType> types = Sets.newHashSet();
					Set<String> tags = Sets.newHashSet();
					for (Iterator<Object> i = newSelection.iterator(); i.hasNext(); ) {
						TreeNode<?> node = (TreeNode<?>) i.next();
						if (typesRootSelected && node.type == TreeNodeType.TYPE) {
							i.remove();
						} else if (tagsRootSelected && node.type == TreeNodeType.TAG) {
							i.remove();
						} else if (node.type == TreeNodeType.TYPE) {
							types.add(as(node.item, ResourceType.class));
						} else if (node.type == TreeNodeType.TAG) {
							tags.add(as(node.item, String.class));
						}
					}
					// The selection is reset only when nodes were removed, which avoids a needless
					// update.
					if (newSelection.size() != selection.size()) {
						viewer.setSelection(new StructuredSelection(newSelection));
					}
					listener.filterChanged(types, tags);
				} finally {
					updatingSelection = false;
				}				
			}
		});
		return content;
	}
	
	void refresh(SearchEngine engine) {
		// Level 2 shows the roots already expanded. It is set before setInput so that it applies
		// to the new input.
		viewer.setAutoExpandLevel(2);
		viewer.setInput(engine);
	}
	
	void setEnabled(boolean enabled) {
		// Disabling hides the tree and its section instead of greying them out.
		viewer.getTree().setVisible(enabled);
		section.setVisible(enabled);
	}

	/**
	 * The width hint is the widest type label followed by a sample count of " (9999)", plus a
	 * fixed 32 pixels and 16 for the scrollbar. Tag labels are not measured.
	 */
	private int computeLargestText(Control control) {
		int extent = 0;
		for (ResourceType resType : ResourceType.values()) {
			String text = StoreViewers.LABEL_PROVIDER.getText(resType) + " (9999)";
			extent =  Math.max(extent, Controls.textExtent(text, control).x);
		}
		extent += 32;
		extent += 16; // vertical scrollbar
		return extent;
	}

	/**
	 * A tree element holding its kind, the type or tag it stands for, and the count shown after
	 * its title.
	 */
	private static final class TreeNode<T> {
		private final TreeNodeType type;
		private final T item;
		private final int count;

		private TreeNode(TreeNodeType type, T item, int count) {
			this.type = type;
			this.item = item;
			this.count = count;
		}

		static <T> TreeNode<T> of(TreeNodeType type, T item, int count) {
			return new TreeNode<T>(type, item, count);
		}
		
		/**
		 * Root nodes use their own TreeNodeType as the item, so toString gives the enum's name.
		 */
		static TreeNode<TreeNodeType> of(TreeNodeType type, int count) {
			return new TreeNode<TreeNodeType>(type, type, count);
		}

		@Override
		public String toString() {
			return item.toString();
		}
	}	

	/**
	 * The engine is taken from the viewer input. Under the engine sit the two roots, counted by
	 * getFilteredItemCount and getTagCount; under the types root sit the types with a count above
	 * zero; under the tags root sits one node for each entry from getTags. Leaf nodes and any
	 * other element get an empty array.
	 */
	private static final class TreeContentProvider extends AbstractTreeContentProvider {
		private SearchEngine engine;
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			this.engine = as(newInput, SearchEngine.class);
		}
		
		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof SearchEngine) {
				return new Object[] {
					TreeNode.of(TreeNodeType.TYPES, engine.getFilteredItemCount()),
					TreeNode.of(TreeNodeType.TAGS, engine.getTagCount())
				};
			}
 			if (parentElement instanceof  TreeNode) {
 				TreeNode<?> node = (TreeNode<?>) parentElement;
				switch (node.type) {
				case TYPES:
					List<TreeNode<ResourceType>> typeNodes = Lists.newArrayList();
					for (ResourceType type : ResourceType.values()) {
						int count = engine.getTypeCount(type);
						if (count > 0) {
							typeNodes.add(TreeNode.of(TreeNodeType.TYPE, type, count));
						}
					}
					return typeNodes.toArray();
				case TAGS:
					List<TreeNode<String>> tagNodes = Lists.newArrayList();
					for (Entry<String, Integer> tag : engine.getTags()) {
						tagNodes.add(TreeNode.of(TreeNodeType.TAG, tag.getKey(), tag.getValue()));
					}
					return tagNodes.toArray();
				default:
					break;
 				}
 			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}
		
	}

	final static class TreeLabelProvider extends StyledCellLabelProvider {
		/**
		 * The bold font is made once, when the class loads, and is shared by every instance.
		 */
		static final Font BOLD_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT).bold().get();
		
		private TreeLabelProvider() {
		}
		
		/**
		 * For a node, the title is drawn with its kind's styler and the count is appended in
		 * counter style. Setting both the text and the style ranges of the same StyledString keeps
		 * the ranges aligned with the characters, so a root reads "Title (5)" with the title in
		 * bold.
		 */
		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			if (element instanceof TreeNode) {
				TreeNode<?> node = (TreeNode<?>) element;
				Styler styler = getStyler(node.type);
				StyledString styledString = new StyledString(getTitle(node), styler);
				String decoration = String.format(" (%d)", node.count);
    			styledString.append(decoration, StyledString.COUNTER_STYLER);
				cell.setText(styledString.toString());
				cell.setStyleRanges(styledString.getStyleRanges());
			} else {
				cell.setText(getText(element));
			}
			cell.setImage(getImage(element));
			super.update(cell);
		}
		
        /**
         * Only the two roots get a bold styler; the null styler returned for types and tags leaves
         * their text plain.
         */
        private Styler getStyler(TreeNodeType type) {
			switch (type) {
			case TYPES:
			case TAGS:
				return new Styler() {
					@Override
					public void applyStyles(TextStyle textStyle) {
						textStyle.font = BOLD_FONT;
					}
				};
			default:
				return null;
			}
		}

		/**
		 * Produces the same "title (count)" text without styling; non-node elements fall back to
		 * toString, or to an empty string for null.
		 */
		public String getText(Object element) {
			if (element instanceof TreeNode) {
				TreeNode<?> node = (TreeNode<?>) element;
				return String.format("%s (%d)", getTitle(node), node.count);
			}
			return element != null ? element.toString() : "";
		}
        
        /**
         * A tag node reaches the default branch and shows the tag string itself.
         */
        public String getTitle(TreeNode<?> node) {
			switch (node.type) {
			case TYPES:
				return Enums2.toString(node.type, WordFormat.CAPITALIZED_WORDS);
			case TAGS:
				return Enums2.toString(node.type, WordFormat.CAPITALIZED_WORDS);				
			case TYPE:
				ResourceType itemType = as(node.item, ResourceType.class);
				return Enums2.toString(itemType, WordFormat.CAPITALIZED_WORDS);
			default:
				return node.item.toString();
			}
		}

        /**
         * The types root has its own image, type nodes take the image of their resource type, and
         * the tags root and tag nodes share the hash image; anything else has none.
         */
        public Image getImage(Object element) {
     	   if (element instanceof TreeNode) {
    			TreeNode<?> node = (TreeNode<?>) element;
    			switch (node.type) {
    			case TYPES:
    				return CommonImage.TYPES.get();
				case TYPE:
	  				ResourceType itemType = as(node.item, ResourceType.class);
	  				return StoreViewers.LABEL_PROVIDER.getImage(itemType);
                case TAGS:
                case TAG:
					return CommonImage.HASH.get();
				default:
    				break;
				}
     	   }
     	   return null;
        }
	}
	
	/**
	 * The node kind's ordinal is the category, so roots are ordered by kind; nodes within one
	 * category fall back to ViewerComparator's default comparison.
	 */
	private final static class TreeComparator extends ViewerComparator {
		
		@Override
		public int category(Object element) {
			if (element instanceof TreeNode) {
				TreeNode<?> node = (TreeNode<?>) element;
				return node.type.ordinal();
			}
			return super.category(element);
		}
	}
	
	/**
	 * Each call receives new sets built from the current selection; either set is empty when none
	 * of its leaves are selected.
	 */
	interface Listener {
		void filterChanged(Set<ResourceType> filteredTypes, Set<String> filteredTags);
	}

}
