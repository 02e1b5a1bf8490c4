/*
 * Lets the user pick which parameter segments make up an element's URL path and turns the checked
 * segments back into a path string. create builds the dialog from the segments Model offers for
 * the element, then checks the ones found in the element's @urlPath attribute. getPath joins the
 * checked segments with a slash. Segments compare equal by concrete class and id, and parameter
 * segments must also wrap the same declaration object.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IURLPathCustomer;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that allows to select the set of URL path segments in a
 * sequence.
 * 
 *
 */
public final class URLPathEditorDialog extends CheckedListSelectionDialog<URLPathEditorDialog.Model.ISegment> {
	/**
	 * Creates meaningful URLPathEditorDialog for the caller.
	 * 
	 * @see Model#getAvailableSegments(IURLPathCustomer)
	 */
	public static URLPathEditorDialog create(Shell parentShell, IURLPathCustomer element) {
		List<Model.ISegment> availableSegments = Model.getAvailableSegments(element);
		List<Model.ISegment> currentSegments = Model.getCurrentSegments(element);
		
		URLPathEditorDialog dialog = new URLPathEditorDialog(parentShell, availableSegments);
		
		// The checked state is applied only after create() has built the dialog's controls.
		dialog.create();
		
		dialog.setCheckedElements(currentSegments);
		
		return dialog;
	}

	/**
	 * Private, so instances come only from the factory, which also applies the current path.
	 */
	private URLPathEditorDialog(Shell parent, List<Model.ISegment> availableSegments) {
		super(parent, availableSegments, 40, true);
		
		setShellStyle(getShellStyle() | SWT.RESIZE);
		
		setTitle("URL Path");
		
		setDescription("Choose the URL Path:");
		
		setHelpAvailable(false);
		
		setLabelProvider(_LabelProvider.INSTANCE);
	}

	/**
	 * Joins the checked segments in the order getCheckedElements returns them.
	 */
	public String getPath() {
		List<Model.ISegment> checkedElements = getCheckedElements();
		
		return Model.getPath(checkedElements);
	}
	
	/**
	 * Label provider for the URLPathEditorDialog.
	 * 
	 *
	 */
	private static final class _LabelProvider extends LabelProvider implements ITableLabelProvider {
		private static final _LabelProvider INSTANCE = new _LabelProvider();

		/**
		 * The plain list labels delegate to column 0, so list and table presentations show the
		 * same text and icons.
		 */
		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof Model.ParameterSegment) {
				return WebMLElementLabelProvider.INSTANCE.getImage(((Model.ParameterSegment) element).getParameterDeclaration());
			}

			if (element instanceof Model.ImpliedSegment) {
				return WebMLImages.PARAMETER_DECLARATION.get();
			}
			
			// Any other segment type is logged and gets no image instead of raising an error.
			Logs.logError("Unexpected element " + element);
			
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Model.ParameterSegment) {
				return WebMLElementLabelProvider.INSTANCE.getText(((Model.ParameterSegment) element).getParameterDeclaration());
			}

			if (element instanceof Model.ImpliedSegment) {
				return WebMLElementLabelProvider.INSTANCE.getText(((Model.ImpliedSegment) element).getName());
			}
			
			Logs.logError("Unexpected element " + element);
			
			return null;
		}
	}
	
	/**
	 * Model for the URLPathEditorDialog.
	 * 
	 *
	 */
	static final class Model {
		private static final String SEPARATOR = "/";
		
		/**
		 * Base for segments identified by a non-empty id; by default the id is also the value
		 * written into the path.
		 */
		private static abstract class AbstractSegment implements ISegment {
			private final String fId;

			public AbstractSegment(String id) {
				fId = id;
				
				Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			}

			public final String getId() {
				return fId;
			}
			
			public String getValue() {
				return getId();
			}
			
			/**
			 * The hash uses only the id, which agrees with equals because equal segments always
			 * share an id.
			 */
			public final int hashCode() {
				return fId.hashCode();
			}
			
			public boolean equals(Object obj) {
				// Exact class comparison rather than instanceof, so segments of different kinds
				// with the same id are never equal.
				if (obj == null || !obj.getClass().equals(getClass())) {
					return false;
				}
				
				AbstractSegment other = (AbstractSegment) obj;
				return Objects.equal(other.getId(), getId());
			}
		}
		
		private static final class ParameterSegment extends AbstractSegment {
			private final IParameterDeclaration fParameterDeclaration;
			
			public ParameterSegment(IParameterDeclaration parameterDeclaration) {
				// The declaration's @id becomes the segment id and therefore its text in the path.
				super(parameterDeclaration.valueOf("@id"));
				fParameterDeclaration = parameterDeclaration;
			}
			
			public IParameterDeclaration getParameterDeclaration() {
				return fParameterDeclaration;
			}
			
			public boolean equals(Object obj) {
				if (!super.equals(obj)) {
					return false;
				}
				
				// Besides matching ids, the wrapped declaration must be the very same object; the
				// cast holds because super.equals already checked the class.
				if (((ParameterSegment) obj).fParameterDeclaration == fParameterDeclaration) {
					return true;
				}

				return false;
			}
		}
		
		/**
		 * Segment carrying a display name and a required flag; the name must be non-empty, and it
		 * is checked after the superclass checks the id.
		 */
		private static abstract class ImpliedSegment extends AbstractSegment {
			private final boolean fIsRequired;
			private final String fName;
			
			private ImpliedSegment(String id, String name, boolean isRequired) {
				super(id);

				fIsRequired = isRequired;
				fName = name;
				
				Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			}
			
			public boolean isIsRequired() {
				return fIsRequired;
			}
			
			public String getName() {
				return fName;
			}
		}
		
		interface ISegment {
			String getId();
			
			String getValue();
		}
		
		/**
		 * Values are joined with the separator in list order; segments with ids p1 and p2 give the
		 * path p1/p2.
		 */
		public static String getPath(List<ISegment> segments) {
			List<String> list = Lists.newArrayList();
			
			for (ISegment segment : segments) {
				list.add(segment.getValue());
			}
			
			return Joiner.on(SEPARATOR).join(list);
		}

		/**
		 * Creates a List<ISegment> with the available segments for the given
		 * element.
		 * 
		 * <p>
		 * This is not implemented, so currently it returns null.
		 */
		public static List<ISegment> getAvailableSegments(IURLPathCustomer element) {
			return null;
		}

		/**
		 * Split the getCurrent URLPath, retrieve the associated segment.
		 * 
		 * <p>
		 * If there's no segment the List<ISegment> will be empty.
		 * 
		 * @see #buildSegment(String, IURLPathCustomer)
		 */
		public static List<ISegment> getCurrentSegments(IURLPathCustomer element) {
			List<ISegment> segments = Lists.newArrayList();
			
			// Each piece between slashes is looked up as an element id, and pieces that do not
			// resolve to a parameter declaration are dropped. For a/b where only b is a
			// declaration, the result holds one segment for b.
			for (String value : Splitter.on(SEPARATOR).split(element.valueOf("@urlPath"))) {
				ISegment segment = buildSegment(value, element);
				
				if (segment != null) {
					segments.add(segment);
				}
			}
			
			return segments;
		}

		/**
		 * Build a ParameterSegment from the given id.
		 * 
		 * <p>
		 * Returns null if the id does not denote a parameter declaration.
		 */
		private static ISegment buildSegment(String value, IURLPathCustomer element) {
			// The lookup runs twice, once for the type test and once for the cast.
			if (element.getElementById(value) instanceof IParameterDeclaration) {
				return new ParameterSegment((IParameterDeclaration) element.getElementById(value));
			}
			
			return null;
		}
	}
}
