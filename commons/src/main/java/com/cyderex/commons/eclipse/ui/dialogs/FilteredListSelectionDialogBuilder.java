/*
 * Configures a FilteredItemsSelectionDialog through chained setters and, in build(), creates an
 * anonymous subclass over a fixed array of elements. The subclass hands every element to the
 * content provider, matches the typed pattern against the list labels, sorts by those labels
 * ignoring case, and reads its settings through Dialogs.getDialogSettings under the chosen key.
 * build() copies the fields into final locals first, so calls to the builder after build() don't
 * reach a dialog already built.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.google.common.base.Function;

/**
 * Builds a dialog listing the items, filtered by what the user types (matched against the list
 * labels, with * and ? wildcards), with a details line and an optional area under the list. Its
 * history and size are kept in the commons dialog settings under the settings key.
 */
public class FilteredListSelectionDialogBuilder {

	private Shell shell;
	private String title;
	private Collection<?> items = Collections.emptyList();
	private ILabelProvider listLabelProvider;
	private ILabelProvider detailsLabelProvider;
	/**
	 * Dialogs built without their own key share this settings section; a distinct key gives a
	 * dialog its own history and size.
	 */
	private String settingsKey = FilteredListSelectionDialogBuilder.class.getName();
	private Function<Composite, Control> extendedContentAreaCreator;
	private boolean multiple = true;

	public FilteredListSelectionDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public FilteredListSelectionDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public FilteredListSelectionDialogBuilder items(Collection<?> items) {
		this.items = items != null ? items : Collections.emptyList();
		return this;
	}

	public FilteredListSelectionDialogBuilder items(Object[] items) {
		// A null array is passed on as null, which items(Collection) turns into an empty list.
		return items(items != null ? Arrays.asList(items) : null);
	}

	public FilteredListSelectionDialogBuilder listLabelProvider(ILabelProvider listLabelProvider) {
		this.listLabelProvider = listLabelProvider;
		return this;
	}

	public FilteredListSelectionDialogBuilder detailsLabelProvider(ILabelProvider detailsLabelProvider) {
		this.detailsLabelProvider = detailsLabelProvider;
		return this;
	}

	public FilteredListSelectionDialogBuilder settingsKey(String settingsKey) {
		this.settingsKey = settingsKey;
		return this;
	}

	/** Makes the control shown under the list. */
	public FilteredListSelectionDialogBuilder extendedContentAreaCreator(Function<Composite, Control> creator) {
		this.extendedContentAreaCreator = creator;
		return this;
	}

	public FilteredListSelectionDialogBuilder singleSelection() {
		this.multiple = false;
		return this;
	}

	public FilteredListSelectionDialogBuilder multiSelection() {
		this.multiple = true;
		return this;
	}

	public FilteredItemsSelectionDialog build() {
		// Snapshot taken at build time; later changes to the collection are not seen by this
		// dialog.
		final Object[] elements = items.toArray();
		final ILabelProvider listLabels = listLabelProvider != null ? listLabelProvider : new LabelProvider();
		final String key = settingsKey;
		final Function<Composite, Control> creator = extendedContentAreaCreator;
		FilteredItemsSelectionDialog dialog = new FilteredItemsSelectionDialog(
				shell != null ? shell : Workbenches.getActiveShell(), multiple) {

			@Override
			protected Control createExtendedContentArea(Composite parent) {
				// Without a creator, null leaves the dialog with no extra area under the list.
				return creator != null ? creator.apply(parent) : null;
			}

			@Override
			protected IDialogSettings getDialogSettings() {
				// When the plug-in reference is null, Dialogs.getDialogSettings falls back to a
				// section kept in memory for the session.
				return Dialogs.getDialogSettings(CommonUIPlugin.getDefault(), key);
			}

			@Override
			protected IStatus validateItem(Object item) {
				// Every item is valid, so any selection can be confirmed.
				return Status.OK_STATUS;
			}

			@Override
			protected ItemsFilter createFilter() {
				return new ItemsFilter() {
					@Override
					public boolean matchItem(Object item) {
						String text = listLabels.getText(item);
						// A null label is matched as an empty string, so such items still go
						// through the pattern instead of failing.
						return matches(text != null ? text : "");
					}

					@Override
					public boolean isConsistentItem(Object item) {
						// The element array never changes, so every item, including those recalled
						// from the history, is treated as still valid.
						return true;
					}
				};
			}

			@Override
			protected Comparator<Object> getItemsComparator() {
				// String.valueOf turns a null label into "null", so the comparator never fails on
				// null; "beta" sorts before "Gamma" because case is ignored.
				return (a, b) -> String.valueOf(listLabels.getText(a)).compareToIgnoreCase(String.valueOf(listLabels.getText(b)));
			}

			@Override
			protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
					IProgressMonitor progressMonitor) throws CoreException {
				for (Object element : elements) {
					// The content provider keeps only the elements the given filter matches. The
					// monitor isn't consulted, so the whole array is walked on each refill.
					contentProvider.add(element, itemsFilter);
				}
			}

			@Override
			public String getElementName(Object item) {
				// The same text as the list label, so the names shown and the names matched agree.
				return listLabels.getText(item);
			}
		};
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setListLabelProvider(listLabels);
		if (detailsLabelProvider != null) {
			dialog.setDetailsLabelProvider(detailsLabelProvider);
		}
		// "**" matches every label, so the full list shows as soon as the dialog opens rather than
		// waiting for the user to type.
		dialog.setInitialPattern("**");
		return dialog;
	}
}
