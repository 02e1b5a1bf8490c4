/*
 * Shows the name/value pairs stored as one map attribute of a launch configuration in a two-column
 * table with add, edit and remove actions. getElements reads the map into sorted Property rows,
 * editElement opens a validating dialog to create or change a row, and performApply writes the
 * current rows back as a map or removes the attribute when none remain. performDefault fills the
 * same kind of attribute from the Property children of the web project node found for each
 * context. Reading and applying do nothing when getAttribute returns null.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.dialogs.EditValuesDialog;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

final class PropertiesTabPart extends EditingListPart<PropertiesTabPart.Property> {

	private static final EditingListPart.ActionId[] AVAILABLE_ACTION_IDS = new EditingListPart.ActionId[] { ActionId.ADD,
			ActionId.EDIT, ActionId.REMOVE };

	/**
	 * Used both as the column headers and as the keys of the dialog's text fields and result map,
	 * so changing one of these strings changes both.
	 */
	private static final String HEADER_NAME = "Name";

	private static final String HEADER_VALUE = "Value";

	public PropertiesTabPart(AbstractDeployTab tab,
			final ILaunchAttributeProvider attr) {
		super(tab, null, attr);
	}

	@Override
	protected int getPreferredButtonsWidth() {
		return 12;
	}

	@Override
	EditingListPart.ActionId[] getAvailableActionIds() {
		return AVAILABLE_ACTION_IDS;
	}

	@Override
	void configureTable(final Table table) {
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn tc1 = new TableColumn(table, SWT.LEFT, 0);
		tc1.setText(HEADER_NAME);
		table.showColumn(tc1);

		TableColumn tc2 = new TableColumn(table, SWT.LEFT, 1);
		tc2.setText(HEADER_VALUE);
		table.showColumn(tc2);

		final Composite comp = table.getParent();

		// Whenever the parent is resized, the two columns are resized to share its client area.
		comp.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(final ControlEvent e) {
				Rectangle area = comp.getClientArea();
				Point size = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				ScrollBar vBar = table.getVerticalBar();
				// Usable width is the client width less the table's trim and a further 20 pixels:
				// a 400-pixel area with 4 pixels of trim leaves 376, and if a vertical bar 17
				// pixels wide is needed, 359.
				int width = area.width - table.computeTrim(0, 0, 0, 0).width - 20;

				// A preferred height taller than the visible area plus the header means the rows
				// will not fit, so a vertical scrollbar is expected.
				if (size.y > area.height + table.getHeaderHeight()) {
					// Subtract the scrollbar width from the total column width
					// if a vertical scrollbar will be required
					Point vBarSize = vBar.getSize();
					width -= vBarSize.x;
				}
				Point oldSize = table.getSize();

				if (oldSize.x > area.width) {
					// table is getting smaller so make the columns
					// smaller first and then resize the table to
					// match the client area width
					tc1.setWidth(width / 2 - 1);
					tc2.setWidth(width - tc1.getWidth());

					table.setSize(area.width, area.height);
				} else {
					// table is getting bigger so make the table
					// bigger first and then make the columns wider
					// to match the client area width
					table.setSize(area.width, area.height);

					// In both branches the first column gets half the width minus one and the
					// second the rest, so they add up to exactly the width: 359 gives 178 and 181.
					tc1.setWidth(width / 2 - 1);
					tc2.setWidth(width - tc1.getWidth());
				}
			}
		});
	}

	@Override
	Property editElement(final Shell shell, final Property oldElement) {
		// Holds the names of every other row, for the duplicate check; the edited row's own name
		// is removed so that keeping it unchanged still validates.
		final Set<String> alreadyUsedNames = Sets.newHashSet();
		for (Property prop : getElements()) {
			alreadyUsedNames.add(prop.name);
		}
		if (oldElement != null) {
			alreadyUsedNames.remove(oldElement.name);
		}
		// The dialog is in create mode only for a new row, which starts with two empty fields.
		EditValuesDialog editValuesDialog = new EditValuesDialog(shell,
				oldElement == null, ImmutableList.of(HEADER_NAME, HEADER_VALUE),
				oldElement != null ? ImmutableList.of(oldElement.name,
						oldElement.value) : ImmutableList.of("", "")) {
			@Override
			protected IStatus invokeValidation(Map<String, Text> texts) {
				String name = texts.get(HEADER_NAME).getText();
				if (Strings2.isBlank(name)) {
					return Statuses.getErrorStatus(null, "Invalid empty name",
							DeployUI.getDefault().getBundle());
				} else if (alreadyUsedNames.contains(name)) {
					return Statuses.getErrorStatus(null, "Name already used",
							DeployUI.getDefault().getBundle());
				}
				String value = texts.get(HEADER_VALUE).getText();
				// An empty value is refused only when a new row is created and
				// Property.ACCEPT_EMPTY_VALUE is false; editing an existing row skips this check.
				if ((oldElement == null) && !Property.ACCEPT_EMPTY_VALUE
						&& Strings.isNullOrEmpty(value)) {
					return Statuses.getErrorStatus(null, "Invalid empty value",
							DeployUI.getDefault().getBundle());
				}
				return super.invokeValidation(texts);
			}
		};
		editValuesDialog.setHelpAvailable(false);
		editValuesDialog.setTitle("Property");
		// Cancelling returns null instead of a Property.
		if (editValuesDialog.open() != Window.OK) {
			return null;
		}
		// The first result maps each header label to the text entered for it.
		Map<String, String> result = (Map<String, String>) editValuesDialog.getFirstResult();
		return new Property(result.get(HEADER_NAME), result.get(HEADER_VALUE));
	}

	@Override
	List<Property> getElements(final ILaunchConfiguration configuration)
			throws CoreException {
		ILaunchAttributeProvider currentAttr = getAttribute();
		List<Property> properties = Lists.newArrayList();
		if (currentAttr == null) {
			return properties;
		}
		// A missing attribute yields an empty map and so no rows.
		Map<String, String> map = configuration.getAttribute(
				currentAttr.getKey(), Maps.<String, String> newHashMap());
		List<String> names = Lists.newArrayList(map.keySet());
		// The empty key is dropped and names are sorted, so keys b, a and the empty key give the
		// rows a then b.
		names.remove("");
		Collections.sort(names);
		for (String name : names) {
			Property property = new Property(name, map.get(name));
			// Rows that report themselves unavailable are not listed, and since performApply
			// writes only listed rows, they leave the attribute on the next apply.
			if (property.isAvailable()) {
				properties.add(property);
			}
		}
		return properties;
	}

	@Override
	void performApply(final ILaunchConfigurationWorkingCopy configuration) {
		ILaunchAttributeProvider attr = getAttribute();
		if (attr == null) {
			return;
		}
		// Rows are keyed by name; editElement keeps names unique, so no row overwrites another
		// here.
		Map<String, String> map = Maps.newHashMap();
		for (Property property : getElements()) {
			map.put(property.name, property.value);
		}
		map.remove("");
		String key = attr.getKey();
		// An empty map removes the attribute instead of storing it, which getElements reads back
		// as no rows.
		if (!map.isEmpty()) {
			configuration.setAttribute(key, map);
		} else {
			configuration.removeAttribute(key);
		}
	}

	@Override
	void performDefault(final ILaunchConfigurationWorkingCopy configuration,
			final Iterable<ILaunchAttributeProviderContext> contexts) {

		WebProjectPropertiesProvider.IWebProjectNode webProjectRoot = getTab()
				.getWebProjectPropertiesProvider().getWebProjectRoot();
		// A missing web project root makes checkNotNull throw; the error is logged and no
		// attribute is changed.
		try {
			Preconditions.checkNotNull(webProjectRoot);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					DeployUI.getDefault().getBundle());
			return;
		}

		for (ILaunchAttributeProviderContext context : contexts) {
			// A null context falls back to the base attribute itself; a context that yields no
			// attribute is skipped.
			ILaunchAttributeProvider attr = context != null ? context
					.getAttribute(getBaseAttribute()) : getBaseAttribute();
			if (attr == null) {
				continue;
			}
			WebProjectPropertiesProvider.IWebProjectNode webProjectNode = LaunchAttributeProviderContextManager
					.retrieveReferencedWebProjectNode(context, webProjectRoot);

			// When no node is found for a context, its attribute keeps its current value.
			if (webProjectNode != null) {
				Map<String, String> map = Maps.newHashMap();
				for (WebProjectPropertiesProvider.IWebProjectNode propertyNode : webProjectNode
						.getChildren("Property")) {
					// Each Property child adds its name and value; a later child with the same
					// name replaces an earlier one.
					map.put(propertyNode.get("name"),
							propertyNode.get("value"));
				}
				map.remove("");
				String key = attr.getKey();
				if (!map.isEmpty()) {
					configuration.setAttribute(key, map);
				} else {
					configuration.removeAttribute(key);
				}
			}
		}
	}

	@Override
	String getColumnText(final Property property, final int columnIndex) {
		if (columnIndex == 0) {
			return property.name;
		}
		if (columnIndex == 1) {
			return property.value;
		}
		// Only indices 0 and 1 match the columns built in configureTable; any other index throws.
		throw new RuntimeException("Invalid column index " + columnIndex);
	}

	@Override
	Image getColumnImage(final Property elem, final int columnIndex) {
		return null;
	}

	/**
	 * One table row; both fields are fixed at construction and never null, since the constructor
	 * turns null into an empty string.
	 */
	static final class Property implements IElement {
		private static final boolean ACCEPT_EMPTY_VALUE = ""
				.equals("");

		private final String name;

		private final String value;

		private Property(final String name, final String value) {
			this.name = Strings.nullToEmpty(name);
			this.value = Strings.nullToEmpty(value);
		}

		@Override
		public String getId() {
			// The name is the row id, and editElement's duplicate check keeps it unique within the
			// table.
			return name;
		}

		@Override
		public boolean isAvailable() {
			if (!ACCEPT_EMPTY_VALUE && Strings.isNullOrEmpty(value)) {
				return false;
			}
			return true;
		}
	}
}
