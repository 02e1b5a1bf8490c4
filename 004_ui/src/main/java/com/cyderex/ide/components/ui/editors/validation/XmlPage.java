/*
 * XML view of the editor's model. The source page pulls its text from a byte source that
 * serializes the current validation rule document each time it is opened, leaving out attributes
 * in the temporary namespace.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.io.ByteSource;
import com.cyderex.commons.dom4j.AttributePredicates;
import com.cyderex.commons.eclipse.ui.forms.editor.SourceFormPage;
import com.cyderex.ide.components.core.model.validation.TempNamespace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.dom4j.Attribute;
import org.dom4j.Namespace;
import org.eclipse.ui.forms.editor.FormEditor;

final class XmlPage extends SourceFormPage {

	private final static Predicate<Attribute> ATTR_PREDICATE;
	static {
		Namespace tempNs = Namespace.get(TempNamespace.INSTANCE.getUri());
		ATTR_PREDICATE = Predicates.not(AttributePredicates
				.hasNamespace(tempNs));

	}

	public XmlPage(FormEditor editor) {
		super(editor, "XML", "XML");
	}

	@Override
	protected ByteSource asByteSource() {
		// The stream is rebuilt on every openStream call, so it shows unsaved edits rather than
		// the file on disk.
		ByteSource supplier = new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				ValidationRuleEditor editor = (ValidationRuleEditor) getEditor();
				StringWriter sw = new StringWriter();
				editor
						.getValidationRule()
						.getDocument()
						.toXml(sw, null,
								ATTR_PREDICATE);
				// Encoded as UTF-8, the same charset the editor saves with.
				return new ByteArrayInputStream(sw.toString().getBytes("UTF-8"));
			}
		};
		return supplier;
	}
}
