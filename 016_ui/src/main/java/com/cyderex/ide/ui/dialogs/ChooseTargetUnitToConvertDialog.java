/*
 * Shows a fixed array of elements in a single-selection table and lets the user pick one as the
 * result. Each selection change stores the picked element in tgType and calls computeResult.
 * computeResult publishes tgType as the dialog result and enables OK only when something is
 * picked. A double-click confirms the row at once, and getChoosenType reads the confirmed element
 * back as an IPluginPropertyHolder.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubComponentType;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public final class ChooseTargetUnitToConvertDialog extends SelectionStatusDialog {

	/**
	 * Shown exactly as given, because the content provider returns this array for any input. The
	 * selection listener casts rows to IPluginPropertyHolder, so the elements must be of that
	 * type.
	 */
	private final Object[] fElements;
	private final String subTitle;
	/**
	 * The row picked last, or null until the user selects one. OK enablement and the dialog result
	 * both follow this field.
	 */
	private IPluginPropertyHolder tgType;

	public ChooseTargetUnitToConvertDialog(Shell parent, Object[] elements, String title, String subTitle) {
		super(parent);
		this.fElements = elements;
		this.subTitle=subTitle;
		setTitle(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite)super.createDialogArea(parent);

		// Replaces the layout of the composite built by the superclass, giving it a 10-pixel
		// margin on every side.
		GridLayout gl=new GridLayout();
		gl.marginWidth=10;
		gl.marginHeight=10;
		comp.setLayout(gl);

		initializeDialogUnits(comp);
		initUnitSection(comp);

		return comp;
	}


	private void initUnitSection(Composite comp) {
		Label refTypeLabel = new Label(comp, SWT.LEFT);

		refTypeLabel.setFont(comp.getFont());

		refTypeLabel.setText(subTitle);

		// SWT.SINGLE means a selection holds at most one row, so its first element is the whole
		// choice.
		Table table = new Table(comp, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setEnabled(false);
		TableViewer viewer = new TableViewer(table);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 350;
		data.widthHint = 300;
		table.setLayoutData(data);
		viewer.setLabelProvider(new TableLabelProvider());
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {

			@Override
			public void dispose() {}
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
			@Override
			public Object[] getElements(Object inputElement) {
				return fElements;
			}

		};
		viewer.setContentProvider(contentProvider);
		// Any non-null input fills the table, because getElements ignores the input and returns
		// fElements.
		viewer.setInput(new Object());
		table.setEnabled(true);
		if(tgType!=null) {
			viewer.setSelection(new StructuredSelection(tgType)); 
		}
		viewer.addDoubleClickListener(new IDoubleClickListener() {  
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// SelectionStatusDialog.okPressed runs computeResult before closing, so a
				// double-click commits the row it just selected.
				okPressed();
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {  
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection sel=(StructuredSelection)event.getSelection();
				// An empty selection yields null, which computeResult turns into a disabled OK
				// button.
				IPluginPropertyHolder type = (IPluginPropertyHolder) sel.getFirstElement();
				tgType=type;
				computeResult();
			}

		});
		// The help context id is the prefix plus the simple class name, for example
		// "com.cyderex.ide.ui.ChooseTargetUnitToConvertDialog".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(comp, "com.cyderex.ide.ui."+getClass().getSimpleName()); //$NON-NLS-1$ 

	}

	@Override
	public void create() {
		// This must come after super.create, because the OK button exists only once the button bar
		// is built and getOkButton returns null before then.
		super.create();
		computeResult();
	}

	/**
	 * Always stores a one-element array, even when tgType is null. In that case OK stays disabled.
	 */
	protected void computeResult()  {
		setSelectionResult(new IPluginPropertyHolder[] {tgType});
		getOkButton().setEnabled(tgType!=null);
	}

	/**
	 * Returns null if there is no result, if the result is empty, or if its first entry is not an
	 * IPluginPropertyHolder, which includes a null entry.
	 */
	public IPluginPropertyHolder getChoosenType() {
		Object[] res = getResult();
		if (res==null||res.length==0)
			return null;
		Object res0 = res[0];
		if (res0 instanceof IPluginPropertyHolder)
			return (IPluginPropertyHolder)res0;
		
		return null;
	}

	private static class TableLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof IPluginPropertyHolder) {
				return ((IPluginPropertyHolder)element).getLabel();
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			// IComponentType is tested first, so an element that implements both interfaces gets
			// its small icon. A null icon in either branch falls through to NO_ICON.
			if (element instanceof IComponentType) {
				Image image= ((IComponentType)element).getSmallIcon();
				if (image!=null)
					return image;

			} else if (element instanceof ISubComponentType) {
				Image image=((ISubComponentType)element).getIcon();
				if (image!=null)
					return image;

			}
			return ComponentsImages.NO_ICON.get();
		}
	}
}
