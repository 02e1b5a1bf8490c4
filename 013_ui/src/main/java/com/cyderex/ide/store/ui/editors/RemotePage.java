package com.cyderex.ide.store.ui.editors;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * The publisher page of the store editor: the user's items and versions with the publishing,
 * life-cycle and moderation actions (the manager sees every item).
 */
final class RemotePage extends AbstractEditorPage {

	private final RemoteMasterDetailsBlock block = new RemoteMasterDetailsBlock();

	RemotePage(FormEditor editor) {
		super(editor, "Publisher", "Publish Add-ons");
	}

	@Override
	protected void fillBody(Composite body) {
		GridLayoutFactory.fillDefaults().applyTo(body);
		block.createContent(getManagedForm(), body);
	}

	@Override
	protected void performGlobalAction(String actionId) {
	}
}
