/*
 * Builds a model converter exception that stands in for a model which could not be opened, and
 * draws the page the editor shows instead of it. getDefaultModelConverterException is the writing
 * side: its filler stores the message, the details, the kind name and this class's name as
 * attributes on the root element. createSelectionHandler is the reading side: its content panel
 * reads those attributes back from the root model, using "@" plus the attribute name. The
 * attribute constants tie both sides together. A null message or null details are stored as empty
 * strings, and a null kind is stored as ERROR.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;

/** Shows the message of a model that could not be opened, with an icon for its kind. */
public class DefaultModelConverterExceptionHandler extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {

	/**
	 * Each kind carries the SWT icon constant that the panel passes to Display.getSystemImage. Its
	 * name() is the value stored in TYPE_ATTRIBUTE, so renaming a constant changes which stored
	 * values are recognised.
	 */
	public static enum Type {
		INFO(SWT.ICON_INFORMATION), WARNING(SWT.ICON_WARNING), ERROR(SWT.ICON_ERROR);

		public final int icon;

		private Type(int icon) {
			this.icon = icon;
		}
	}

	/**
	 * These names are shared by the filler and the content panel, which reads each one as "@" plus
	 * the name; a rename must keep both sides in step.
	 */
	public static final String HANDLER_ATTRIBUTE = "wrModelConverterExceptionHandler";
	public static final String MESSAGE_ATTRIBUTE = "wrExceptionMessage";
	public static final String DETAILS_ATTRIBUTE = "wrExceptionDetails";
	public static final String TYPE_ATTRIBUTE = "wrExceptionType";

	public DefaultModelConverterExceptionHandler(String modelId) {
		super(modelId);
	}

	/**
	 * The exception that opens, in place of the model, a page with the message (and the details below it).
	 */
	public static IMFModelConverter.ModelConverterException getDefaultModelConverterException(final String message,
			final String details, IProject project, final Type type) {
		return new IMFModelConverter.ModelConverterException(message, project,
				new IMFModelConverter.ModelConverterException.IModelFiller() {
					public void fill(IMFRootElement rootElement) {
						MFElement root = (MFElement) rootElement;
						root.setAttribute(HANDLER_ATTRIBUTE, DefaultModelConverterExceptionHandler.class.getName());
						// Nulls are stored as empty strings, so the panel's length() test on the
						// details sees an empty value as "no details".
						root.setAttribute(MESSAGE_ATTRIBUTE, message != null ? message : "");
						root.setAttribute(DETAILS_ATTRIBUTE, details != null ? details : "");
						root.setAttribute(TYPE_ATTRIBUTE, (type != null ? type : Type.ERROR).name());
					}
				}, DefaultModelConverterExceptionHandler.class.getName(), null);
	}

	public IMFSelectionHandler createSelectionHandler() {
		return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {
			@Override
			protected void fillContentPanel(Composite contentPanel, MFGraphEditor graphEditor, IProject project) {
				// Inside a multi-page editor the attributes live on its input model; otherwise
				// they are on the graph editor's own root element.
				IMFRootElement root = graphEditor.getMultiEditor() != null ? graphEditor.getMultiEditor().getInputModel()
						: graphEditor.getRootModelElement();
				Type type = Type.ERROR;
				try {
					// valueOf is case-sensitive and throws on a name that matches no constant,
					// which keeps ERROR. For example, "WARNING" selects the warning icon, while
					// "warning" falls back to the error icon.
					type = Type.valueOf(root.valueOf("@" + TYPE_ATTRIBUTE));
				} catch (IllegalArgumentException e) {
					// unknown kind: shown as an error
				}
				Composite panel = new Composite(contentPanel, SWT.NONE);
				panel.setBackground(contentPanel.getBackground());
				panel.setLayoutData(new GridData(GridData.FILL_BOTH));
				// The layout has two columns: the icon and the wrapping message share the first
				// row, and the details fill a second row spanning both columns.
				panel.setLayout(new GridLayout(2, false));
				Label icon = new Label(panel, SWT.NONE);
				icon.setImage(contentPanel.getDisplay().getSystemImage(type.icon));
				Label message = new Label(panel, SWT.WRAP);
				message.setBackground(contentPanel.getBackground());
				message.setText(root.valueOf("@" + MESSAGE_ATTRIBUTE));
				message.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				String details = root.valueOf("@" + DETAILS_ATTRIBUTE);
				// The details row is created only when the stored details are non-empty, so a
				// message without details gets no empty label.
				if (details.length() > 0) {
					Label detailsLabel = new Label(panel, SWT.WRAP);
					detailsLabel.setBackground(contentPanel.getBackground());
					detailsLabel.setText(details);
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.horizontalSpan = 2;
					detailsLabel.setLayoutData(gd);
				}
			}
		};
	}
}
