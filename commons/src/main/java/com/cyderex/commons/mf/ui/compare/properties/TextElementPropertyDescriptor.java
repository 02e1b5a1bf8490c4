/*
 * Compares the text found at an xpath on the element, with the id being that path, and copies it
 * by rewriting the target. For "." the element's own DOM text is replaced and recorded with a
 * hand-made undo operation. Otherwise the child at the path is removed and, if the new text is not
 * empty, a fresh child named by the path is added; each of these steps is recorded as a toggle
 * operation. Its control is a multi-line read-only text inside a titled group.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * The text of a child element (id is its path, "." for the element's own text).
 */
public class TextElementPropertyDescriptor extends AbstractPropertyDescriptor {

	/**
	 * Model type of the created child; when it is null, as with the short constructor, a plain
	 * IMFElement is created.
	 */
	private final Class<? extends IMFElement> textNodePublicType;

	public TextElementPropertyDescriptor(String elemPath, Class<? extends IMFElement> textNodePublicType, String labelText,
			boolean enabled, IMFCompareManager compareManager) {
		super(elemPath, labelText, enabled, compareManager);
		this.textNodePublicType = textNodePublicType;
	}

	public TextElementPropertyDescriptor(String elemPath, String labelText, boolean enabled,
			IMFCompareManager compareManager) {
		this(elemPath, null, labelText, enabled, compareManager);
	}

	@Override
	public String getContent(IMFElement elem, IProject project) {
		return elem == null ? "" : elem.valueOf(getId());
	}

	@Override
	public Control createControls(Composite parent, TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler, boolean showLeftButton, boolean showRightButton,
			MFContentMergeComposite.EditableType editableType) {
		Composite group = createGroup(parent, toolkit, getLabelText(), colorHandler);
		Text text = toolkit.createText(group, "", SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 80;
		text.setLayoutData(data);
		return text;
	}

	@Override
	public UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem,
			IProject targetProject) {
		String newText = getContent(sourceElem, sourceProject);
		// Equal texts need no change, so null is returned without touching the target.
		if (newText.equals(getContent(targetElem, targetProject))) {
			return null;
		}
		UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();
		MFElement target = (MFElement) targetElem;
		if (".".equals(getId())) {
			// The old text is captured before the write so undo can restore it; undo and redo only
			// reset the text.
			final String oldText = target.getDOMElement().getText();
			target.getDOMElement().setText(newText);
			compOp.add(new UndoManager.Operation() {
				@Override
				public void undo() {
					target.getDOMElement().setText(oldText);
				}

				@Override
				public void redo() {
					target.getDOMElement().setText(newText);
				}
			});
			return compOp;
		}
		// A single selected child is replaced, and its removal operation is built while the child
		// is still under target.
		IMFElement child = targetElem.selectSingleElement(getId());
		if (child != null) {
			UndoManager.Operation removal = UndoManager.Factory.getToggleElementOperation(child, target, false);
			target.removeChild(child);
			compOp.add(removal);
		}
		if (!newText.isEmpty()) {
			MFElement newChild = (MFElement) MFRegistry.getModelFactory(getCompareManager().getModelId())
					.createGenericElement(textNodePublicType != null ? textNodePublicType : IMFElement.class, getId());
			newChild.getDOMElement().setText(newText);
			target.addChild(newChild, null);
			compOp.add(UndoManager.Factory.getToggleElementOperation(newChild, target, true));
		}
		// When no child was removed and the new text is empty, nothing changed, so null is
		// returned.
		return compOp.isEmpty() ? null : compOp;
	}
}
