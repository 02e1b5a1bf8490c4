/*
 * Lets the user build one term of a derived-value expression from a tree of model elements, an
 * optional aggregate operator and a constant, and returns the term with a readable label. The
 * constructor takes the existing term text and resets the shared DerivationTreeManager. The
 * composite built in createDialogArea parses that text to preselect the tree, combo and constant.
 * On every change it copies the three choices into the prevCond buffer and reports OK or ERROR
 * status. computeResult then turns the buffer into the value and label pair returned as the
 * selection result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.CalculatedDerivedElementComposite;
import com.cyderex.ide.ui.wizards.DerivationQueryParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class EditExpressionItemDialog extends AbstractEditItemDialog{
	
	private static final boolean DEBUG = false;
	/**
	 * Holds the current choices from user actions; it starts empty, and in this dialog its setters
	 * run only from selectionChanged.
	 */
	private PreviewCondition prevCond = new PreviewCondition();
	private String input;
	private CalculatedDerivedElementComposite mainComp;
	private DerivationTreeManager treeMgr;
	
	/**
	 * @param parentShell
	 */
	public EditExpressionItemDialog(Shell parentShell, Object manager, String input ) {
		super(parentShell, manager, "Edit Expression Term" );
		setShellStyle(getShellStyle()|SWT.RESIZE);
		
		this.input= input!=null? input: "";
		// A manager of any other class makes this cast throw.
		treeMgr = (DerivationTreeManager) manager; 
		treeMgr.reset();
	}
	
	private void initControls() {
		mainComp.initControls( input );
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// --
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		
		mainComp = new CalculatedDerivedElementComposite( treeMgr, composite ) {
			@Override
			public void initControls(String input) {
				// A separate PreviewCondition is used here only to split the input, so parsing
				// leaves prevCond untouched. In res, index 0 is the aggregate and index 1 the
				// element or constant.
				String res[] = new PreviewCondition(input, EditExpressionItemDialog.this.treeMgr.getEntryElement(), EditExpressionItemDialog.this.treeMgr.getAliasMap()).toRes();
				boolean selected = false;
		    	// ELEMENTS
				selected = DerivationTreeManager.selectTreeNode( getTreeViewer(), DerivationQueryParser.removeAlias(res[1]) );
				_treeSelectionChanged();
		    	// VALUE
		    	selectConstant(!selected? res[1]:"");
		    	_constantTextChanged();
		    	
				if ( getCombo()!=null ) {
			    	DerivationTreeManager.selectAggregateValue( getCombo(), res[0] );
			    	_comboChanged();
		    	}
				
		    	forceConstantFieldFocus();
			}
			@Override
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return EditExpressionItemDialog.this.treeMgr.createCalculatedAttributeRootTreeNode(); 
			}
			
			@Override
			protected void selectionChanged() {
				if ( prevCond==null ) {return;}
				// ELEMENTS
				DerivationTreeManager.TreeNode treeNode	 = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				if ( treeNode!=null ) {
					String elementValue = treeNode.getValue();
					IWebMLElement element = treeNode.getElement();
					// With an attribute and no aggregate yet, the loop walks from the selected
					// node up to the root. It clears the element value when any node resolves to
					// an association role with maxCard N, so a many-valued path can only be used
					// through an aggregate.
					if ( element instanceof IAttribute && StringUtils.isBlank(prevCond.aggregateValue) ) {
						// we are using attributes and we haven't choose an aggregate operator yet, we can't use
						// the selected attribute if it belongs to an association maxcard N, in this case reset
						// the element value
						DerivationTreeManager.TreeNode treeNodeTemp=treeNode;
						do {	
							IMFElement elementTemp = element.getElementById( treeNodeTemp.getBrowserId() );
							if ( elementTemp instanceof IAssociationRole ) {
								if ( "N".equals(elementTemp.valueOf("@maxCard")) ) {
									elementValue = "";
									break;
								}
							}
							treeNodeTemp = treeNodeTemp.getParent();
						} while ( treeNodeTemp!=null ); 
					}
					prevCond.setElementValue(elementValue, treeNode.getLabel());	
				}
				
				if ( getCombo()!=null ) {
					// AGGREGATE OPERATORS 
					String[] s = DerivationTreeManager.getAggregateChosenItem( getCombo() );
					// The combo gives value and label together, and both are stored so the result
					// and its label stay in step.
					if ( s!=null ) { prevCond.setAggregateValue(s[0], s[1]); }
				}
				
				// VALUE
				prevCond.setConstantValue(getConstant());
				
				// refresh ui
				IStatus status = new Status(prevCond.isReady()? IStatus.OK : IStatus.ERROR, "com.cyderex.ide.ui", IStatus.OK, "", null);
				EditExpressionItemDialog.this.updateStatus(status);
				
			}
			
			@Override
			protected boolean isReady() {
				if ( prevCond==null || !prevCond.isReady() ) {return false;}
				return true;
			}
		};
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 350;
		gd.heightHint = 400;
		mainComp.setLayoutData(gd);

		
		// --- help system
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				composite, "com.cyderex.ide.ui." + getClass().getSimpleName());
		
		return composite;
	}
	
	public void resetWidgets() {
		initControls();
		computeResult();
	}

	public boolean isValid() {
		// Uses the same rule as PreviewCondition.isReady: an element or a constant must be set.
		if ( prevCond!=null && prevCond.isReady() ) {
			return true;
		}
		return false;
	}

	protected void computeResult() {
		String value = prevCond.getResult();
		String label = prevCond.getResultAsLabel();
		// The result is a two-element array: the term text followed by its label.
		setSelectionResult( new Object[]{ value, label });
	}
	
	/**
	 * Holds aggregate, element and constant value and builds the resulting term and its label.
	 * 
	 */
	private static class PreviewCondition {
		String aggregateValue = "";
		String elementValue = "";
		String constantValue = "";
		String aggregateLabel = "";
		String elementLabel = "";
		String[] res = null;
		
		/**
		 * 
		 * @param input
		 * @param entryElement
		 * @param aliasMap
		 */
		public PreviewCondition(String input, IWebMLElement entryElement, Map<String, String> aliasMap ) {
			// A null input leaves every value empty and res null.
			if ( input==null ) {return;}
			// Any parse failure is logged and replaced by five empty parts, so later reads of
			// res[0] and res[1] still work.
			try {
				res = DerivationQueryParser.splitAggregateOp(input);
			} catch (Throwable e1) {
				Logs.logError(e1, "Could not parse the following term '"+ input +"'", WRUIPlugin.getDefault().getBundle() );
				res = new String[]{ "","","","","" };
			}
			String s = getAggregateLabel(res[0]);
			if ( s != null ){
				setAggregateValue( res[0], s);
			}
			
			// The second part is taken as an element when it starts with a known alias; otherwise
			// a non-null second part is kept as a constant.
			s = getElementLabel(res[1], entryElement, aliasMap );
			if ( s != null ){
				setElementValue( res[1], s);
			} else if ( res[1]!=null ) {
				setConstantValue(res[1]);
			}
		}

		public String[] toRes() {
			return res;
		}
		
		/**
		 * Return a label for the element value by replacing each id with its resource name
		 * 
		 * @param value query string 
		 * @param entryElement 
		 * @param aliasMap which contains element->alias of the query  
		 * @return the element value or null if the element value is not valid
		 */
		private String getElementLabel(String value, IWebMLElement entryElement, Map<String, String> aliasMap ) {
			if ( value==null ) {return null;}
			// -- check if element value is valid
			List<String> validStarting = new ArrayList<String>();
			// Valid prefixes are the reserved aliases plus the aliases in the map. The value need
			// only start with one of them as plain text, not as a whole token.
			for (int i = 0; i < DerivationTreeManager.RESERVED_ALIAS.length; i++) {
				validStarting.add( DerivationTreeManager.RESERVED_ALIAS[i] );
			}
			if ( aliasMap!=null ) {
				validStarting.addAll(aliasMap.values());
			}
			String s;
			boolean found = false;
			for ( Iterator<String> i = validStarting.iterator(); !found && i.hasNext();) {
				s = i.next();
				found = s!=null && value.startsWith(s);
			}
			if ( !found ) {
				return null;
			}
			// -- update element value
			StringBuffer sb = new StringBuffer();
			// Each dot-separated token equal to a known prefix is kept. Any other token is read as
			// an element id, with anything from its first parenthesis kept as a suffix, and is
			// replaced by that element's label, or left as is when no element has that id. For
			// example, with al an alias, al.id7(x) becomes al, a dot, the label of id7, then (x).
			StringTokenizer st = new StringTokenizer(value, ".");
			while ( st.hasMoreTokens() ) {
				String s1 = st.nextToken();
				if ( validStarting.contains(s1) ) {
					sb.append( s1 );
				} else {
					String id = s1;
					String asAlias = "";
					int i = id.indexOf('(');
					if ( i>=0 ) {
						id = s1.substring(0, i);						
						asAlias = s1.substring(i);
					}
					IWebMLElement elem = (IWebMLElement) entryElement.getElementById(id);
					s = elem!=null? WebMLElementLabelProvider.INSTANCE.getText(elem): s1;
					sb.append( s+asAlias );
				}
				if ( st.hasMoreTokens() ) {
					sb.append(".");
				}
			}
			return sb.toString();
		}

		/**
		 * 
		 * @param value the aggregate value
		 * @return the aggregate item name or null if the item name was not found
		 */
		private String getAggregateLabel(String value) {
			// AGGREGATE_VALUES and AGGREGATE_LABELS are read as parallel arrays: the first equal
			// value gives the label at the same index.
			for( int i=0; i<DerivationTreeManager.AGGREGATE_VALUES.length; i++ ) {
				if ( DerivationTreeManager.AGGREGATE_VALUES[i].equals(value) ) {
					return DerivationTreeManager.AGGREGATE_LABELS[i];
				}
			}
			return null;
		}
		
		public PreviewCondition() { }
		
		public void setConstantValue(String constant) {
			this.constantValue = constant;
		}
		public void setAggregateValue(String aggregateValue, String aggregateLabel) {
			this.aggregateValue = aggregateValue;
			this.aggregateLabel = aggregateLabel;
		}
		public void setElementValue(String element, String elementLabel) {
			this.elementValue = element;
			this.elementLabel = elementLabel;
		}

		public boolean isReady() {
			// Not ready only when both element and constant are empty; an aggregate alone is not
			// enough.
			if ( elementValue.equals("") && constantValue.equals("") ) {
				return false;
			}
			return true;
		}
		
		public String getResult() {
			StringBuffer sb = new StringBuffer();
			// A constant overrides everything else. Otherwise an aggregate wraps the element, so
			// aggregate X with element e gives X(e); without an aggregate the element stands
			// alone.
			if ( !constantValue.equals("") ) {
				sb.append(constantValue);
			} else {
				if ( !aggregateValue.equals("") ) {
					sb.append(aggregateValue+"("+ elementValue +")");
				} else {
					sb.append(elementValue);
				}
			}
			return sb.toString();
		}		
		public String getResultAsLabel() {			
			StringBuffer sb = new StringBuffer();
			// Same choice as getResult but built from the labels, so the label keeps the shape of
			// the value.
			if ( !constantValue.equals("") ) { 
				sb.append(constantValue);
			} else {
				if ( !aggregateLabel.equals("") ) {
					sb.append(aggregateLabel+"("+ elementLabel +")");
				} else {
					sb.append(elementLabel);
				}
			}
			return sb.toString();
		}
	}

}
