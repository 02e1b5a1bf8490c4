/*
 * Edits the attributes of a domain class in a five-column table built by AbstractMultiEditDialog,
 * with EditDomainClassHelper supplying the row data as EditAttributeInfo objects.
 * AttributeProperty defines the columns, and createCellEditor assigns an editor to each one.
 * canModify decides which cells may be edited. getValueToModify and modify move values between
 * cells and the row info, while getColumnText, getColumnImage and getFont render each cell. The
 * project is resolved once in the constructor because canModify checks its natures for the key
 * column.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dialogs.EditDomainClassHelper.EditAttributeInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EditDomainClassDialog extends
		AbstractMultiEditDialog<EditDomainClassHelper> {

	/**
	 * Each constant builds one Property from its column index, label, width, editability and
	 * resizability. KEY and COMMENT have no label, the two smallest widths and cannot be resized,
	 * since they show only images.
	 */
	public enum AttributeProperty {
		KEY(0, null, 5,
				true, false), NAME(1, "Name", 42, true, true), TYPE(2, "Type", 25,
				true, true), CONTENT_TYPE(3, "Content Type", 35, true, true), COMMENT(4,
						null, 4, true, false);

		public final Property property;

		AttributeProperty(final int index, final String label, final int width,
				final boolean isEditable, final boolean resizable) {
			property = new Property(name(), index, label, width, isEditable,
					resizable);
		}
	}

	private static final Image KEY_ON_IMG = WebMLImages.KEY_VALUE.get();
	private static final Image KEY_OFF_IMG = WebMLImages.KEY_VALUE_DIS.get();

	private final IProject fProject;
	
	public EditDomainClassDialog(final Shell shell, final IDomainClass entity) {
		super(shell, new EditDomainClassHelper(entity), "Edit Class",
				WebMLElementLabelProvider.INSTANCE.getGenericText(entity) + ": "
						+ WebMLElementLabelProvider.INSTANCE.getText(entity),
				"com.cyderex.ide.ui.EditEntityDialog",
				"com.cyderex.ide.ui.CommentDialog", WebMLElementLabelProvider
						.getGenericText(IAttribute.class).toLowerCase());
		// Construction throws if the file holding the entity's root element has no project.
		this.fProject = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(entity.getRootElement()).getProject());
	}

	@Override
	protected List<Property> createProperties() {
		List<Property> properties = new ArrayList<Property>();
		// Walking values() in declaration order yields the properties in column index order 0 to
		// 4.
		for (AttributeProperty propertyDescr : AttributeProperty.values()) {
			properties.add(propertyDescr.property);
		}
		return properties;
	}

	@Override
	protected CellEditor createCellEditor(final TableViewer viewer,
			final Property property) {
		final Table table = viewer.getTable();
		// Comparing by identity works because each enum constant holds exactly one Property
		// instance.
		if (AttributeProperty.KEY.property == property) {
			return new KeyCellEditor(table, KEY_ON_IMG,KEY_OFF_IMG, true, true);
		}
		if (AttributeProperty.NAME.property == property) {
			return new NameCellEditor(table);
		}
		if (AttributeProperty.TYPE.property == property) {
			// The type column edits an index into the helper's combo input, which is why
			// getValueToModify returns getIndexType and modify expects an Integer.
			return new DefaultComboBoxCellEditor(table, getEditHelper()
					.getTypeInfo().comboInput);
		}
		if (AttributeProperty.CONTENT_TYPE.property == property) {
			// The content-type combo gets its items and its support flag from each row, and gets
			// no data for rows that are not EditAttributeInfo.
			return new EditableCombBoxCellEditor(viewer) {
				@Override
				protected AbstractMultiEditDialog.ItemsInfo getActivateData(
						AbstractEditChildrenCommand.EditChildInfo editChildInfo) {
					if (editChildInfo instanceof EditAttributeInfo) {
						return new ItemsInfo(
								((EditAttributeInfo) editChildInfo)
										.getAvailableContentTypes(),
								((EditAttributeInfo) editChildInfo)
										.supportContentTypes());
					}
					return null;
				}
			};
		}
		if (AttributeProperty.COMMENT.property == property) {
			return new CommentCellEditor(viewer, WebMLElementLabelProvider
					.getGenericText(IComment.class));
		}
		return null;
	}

	@Override
	protected int getFirstEditableColumn() {
		// Column 1 is NAME, so keyboard editing starts after the key image column.
		return 1;
	}
	
	@Override
	protected boolean canBeRemoved(EditChildInfo editChildInfo) {
		if (!super.canBeRemoved(editChildInfo)) {
			return false;
		}
		final EditAttributeInfo attributeInfo = (EditAttributeInfo) editChildInfo;
		// Attributes with a special behavior cannot be removed, even where the superclass allows
		// it.
		if (attributeInfo.getSpecialBehavior() != null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canModify(final EditChildInfo editChildInfo,
			final Property property) {
		// Comments stay editable for every row, including the locked attribute ids below.
		if (AttributeProperty.COMMENT.property == property) {
			return true;
		}
		final EditAttributeInfo attributeInfo = (EditAttributeInfo) editChildInfo;
		final String attributeId = attributeInfo.getId();
		// Attributes with these three ids cannot have any other column edited.
		if ("secretKey".equals(attributeId) || "token".equals(attributeId) || "tokenExpirationDate".equals(attributeId)) {
			return false;
		}
		
		// The key flag cannot be toggled for reserved or derived attributes, or for any attribute
		// in a project with the mobile nature.
		if (AttributeProperty.KEY.property == property){
			if (editChildInfo.isReserved()) {
				return false;
			}
			
			if (attributeInfo.isDerived()) {
				return false;
			}
			if (ProjectNatures.hasNature(fProject, "com.cyderex.ide.MobileNature")) {
				return false;
			}
		}
		if (AttributeProperty.NAME.property == property) {
			final IMFSpecialBehavior specialBehavior = attributeInfo
					.getSpecialBehavior();
			if (specialBehavior != null && !specialBehavior.canBeRenamed()) {
				return false;
			}
		}
		// A special behavior that forbids type changes locks both the type and the content-type
		// columns.
		if (AttributeProperty.TYPE.property == property || AttributeProperty.CONTENT_TYPE.property == property) {
			final IMFSpecialBehavior specialBehavior = attributeInfo
					.getSpecialBehavior();
			if (specialBehavior != null && !specialBehavior.canBeModifiedType()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object getValueToModify(final EditChildInfo editChildInfo,
			final Property property) {
		final EditAttributeInfo editAttributeInfo = (EditAttributeInfo) editChildInfo;
		if (AttributeProperty.KEY.property == property) {
			return editAttributeInfo.isKey();
		}
		if (AttributeProperty.NAME.property == property) {
			return editAttributeInfo.getName();
		}
		if (AttributeProperty.TYPE.property == property) {
			return editAttributeInfo.getIndexType();
		}
		if (AttributeProperty.CONTENT_TYPE.property == property) {
			return editAttributeInfo.getContentType();
		}
		if (AttributeProperty.COMMENT.property == property) {
			return StringUtils.defaultString(editAttributeInfo.getComment());
		}
		// Any property outside the five columns fails fast.
		throw new RuntimeException("Unsupported property " + property);
	}

	@Override
	public boolean modify(final EditChildInfo editChildInfo,
			final Property property, final Object value) {
		final EditAttributeInfo editAttributeInfo = (EditAttributeInfo) editChildInfo;
		if (AttributeProperty.KEY.property == property) {
			final boolean key = ((Boolean) value).booleanValue();
			editAttributeInfo.setKey(key);
		} else if (AttributeProperty.NAME.property == property) {
			final String name = (String) value;
			editAttributeInfo.setName(name);
		} else if (AttributeProperty.TYPE.property == property) {
			// A non-Integer value is rejected and reported as not modified, leaving the row
			// unchanged.
			if (!(value instanceof Integer))
				return false;
			final int indexType = ((Integer) value).intValue();
			editAttributeInfo.setIndexType(indexType);
		} else if (AttributeProperty.CONTENT_TYPE.property == property) {
			final String contentType = (String) value;
			editAttributeInfo.setContentType(contentType);
		} else if (AttributeProperty.COMMENT.property == property) {
			final String comment = (String) value;
			editAttributeInfo.setComment(comment);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String getColumnText(final EditChildInfo editChildInfo,
			final Property property) {
		final EditAttributeInfo editAttributeInfo = (EditAttributeInfo) editChildInfo;
		// The key and comment columns show no text; getColumnImage draws them.
		if (AttributeProperty.KEY.property == property) {
			return null;
		}
		if (AttributeProperty.NAME.property == property) {
			return editAttributeInfo.getName();
		}
		if (AttributeProperty.TYPE.property == property) {
			return editAttributeInfo.getTypeAndSubType();
		}
		if (AttributeProperty.CONTENT_TYPE.property == property) {
			return editAttributeInfo.getContentType();
		}
		if (AttributeProperty.COMMENT.property == property) {
			return null;
		}
		return null;
	}

	@Override
	public Image getColumnImage(final EditChildInfo editChildInfo,
			final Property property) {
		final EditAttributeInfo editAttributeInfo = (EditAttributeInfo) editChildInfo;
		if (AttributeProperty.KEY.property == property) {
			// Derived attributes show no key image, which matches canModify refusing key toggles
			// for them.
			if (editAttributeInfo.isDerived()) {
				return null;
			}
			return editAttributeInfo.isKey() ? KEY_ON_IMG : KEY_OFF_IMG;
		}
		if (AttributeProperty.NAME.property == property) {
			return null;
		}
		if (AttributeProperty.TYPE.property == property) {
			return null;
		}
		if (AttributeProperty.CONTENT_TYPE.property == property) {
			return null;
		}
		if (AttributeProperty.COMMENT.property == property) {
			// A non-empty comment shows the normal comment image and an empty or null one shows
			// the disabled image.
			if (!StringUtils.isEmpty(editAttributeInfo.getComment())) {
				return MFImages.COMMENT_VALUE.get();
			}
			return MFImages.COMMENT_VALUE.getDisabled();
		}
		return null;
	}

	@Override
	public Font getFont(final EditChildInfo editChildInfo,
			final Property property) {
		final EditAttributeInfo editAttributeInfo = (EditAttributeInfo) editChildInfo;
		if (AttributeProperty.NAME.property == property) {
			// Names of derived attributes are drawn in the default font in italics.
			if (editAttributeInfo.isDerived()) {
				return FontProvider.fromJFace(JFaceFont.DEFAULT_FONT).italic()
						.get();
			}
		}
		return super.getFont(editChildInfo, property);
	}

	/**
	 * Boolean editor for the key column that paints its own button as a dashed frame holding the
	 * on or off image.
	 */
	private final class KeyCellEditor extends BooleanCellEditor {
		public KeyCellEditor(final Composite parent, final Image imageOn, final Image imageOff,
				final boolean canMoveWhenHorizontalArrowPressed,
				final boolean canMoveWhenVerticalArrowPressed) {
			super(parent, imageOn, imageOff,
					canMoveWhenHorizontalArrowPressed,
					canMoveWhenVerticalArrowPressed);
		}

		@Override
		public LayoutData getLayoutData() {
			final LayoutData layoutData = new LayoutData();
			// Any Throwable while looking up the column leaves the layout at its defaults.
			// Otherwise the editor is right-aligned and 3 pixels narrower than the column.
			try {
				final Table table = (Table) getControl().getParent();
				final TableColumn tableColumn = table
						.getColumn(getIndexFor(this));
				if (tableColumn != null) {
					layoutData.minimumWidth = tableColumn.getWidth() - 3;
					layoutData.horizontalAlignment = SWT.RIGHT;
					layoutData.grabHorizontal = false;
				}
			} catch (Throwable t) {

			}
			return layoutData;
		}

		@Override
		protected PaintListener createButtonPaintListener(final Button btn) {
			return new PaintListener() {
				public void paintControl(PaintEvent e) {
					final GC gc = e.gc;
					// Paint events can still arrive for a disposed button, so painting stops
					// there.
					if (btn == null || btn.isDisposed()) {
						return;
					}
					gc.setForeground(btn.getForeground());
					gc.setBackground(btn.getBackground());
					Rectangle rect = getImageOn().getBounds();
					// The frame is sized from the on image: a 16×16 image gives an 18×15 rectangle
					// at the origin, and the chosen image is drawn 1 pixel in from the left.
					rect = new Rectangle(0, 0, rect.width + 2, rect.height - 1);
					gc.fillRectangle(rect);
					gc.setLineDash(new int[]{2, 2});
					gc.drawRectangle(rect);
					if (btn.getSelection()) {
						if (getImageOn() != null) {
							gc.drawImage(getImageOn(), 1, 0);
						}
					} else {
						if (getImageOff() != null) {
							gc.drawImage(getImageOff(), 1, 0);
						}
					}
				}
			};
		}
	}
}
