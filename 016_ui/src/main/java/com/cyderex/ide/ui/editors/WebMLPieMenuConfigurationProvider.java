/*
 * Builds pie-menu configurations for graph edit parts, based on the public type of the part's
 * model element. View components get navigation and data flow tools, and operations also get
 * success and error flow tools. A static map is filled once when the class loads. It links each
 * public type to the three-argument constructor of a configuration class, and
 * getPieMenuConfiguration uses reflection to create a configuration from that constructor. Each
 * configuration constructor calls addCreateGenericFlowTool for each of its tools, which wires a
 * command factory, a connection tool entry and an availability check into the menu. Any reflection
 * or creation failure is logged, and the method returns null or false or leaves the item out.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFPieMenuControl;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.swt.MFRegionProvider;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractAddWebMLConnectorCommand;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;
import com.cyderex.ide.ui.commands.AddErrorFlowWithOperationCommand;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.AddSuccessFlowWithOperationCommand;
import com.cyderex.ide.ui.commands.ChainContributorCommand;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Tool;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public final class WebMLPieMenuConfigurationProvider
		implements
			MFPieMenuControl.PieMenuConfigurationProvider {
	/**
	 * True only when the JVM system property of this exact name equals "true" (case-sensitive); if
	 * the property is absent, getProperty returns null and this is false.
	 */
	public static final boolean ENABLED = "true"
			.equals(System.getProperty("WebMLPieMenuConfigurationProvider"));
	abstract static class WebMLPieMenuConfiguration
			extends
				MFPieMenuControl.PieMenuConfiguration {
		/**
		 * Both colors are created with a null device and held statically, so every configuration
		 * instance shares them; they are passed as the line and fill colors to the superclass.
		 */
		private static final Color LINE_COLOR = new Color(null, 128, 155, 224);
		private static final Color FILL_COLOR = new Color(null, 211, 221, 246);
		/**
		 * regionProvider is accepted so the signature matches the constructor that register looks
		 * up; only the colors, element and editor reach the superclass.
		 */
		public WebMLPieMenuConfiguration(IMFElement element,
				MFRegionProvider regionProvider, MFGraphEditor graphEditor) {
			super(LINE_COLOR, FILL_COLOR, element, graphEditor);
		}
		/**
		 * Reports a zoom factor of 0.2 (20%) to the pie menu control as this menu's required
		 * minimum.
		 */
		@Override
		public double getMinimumRequiredZoomForPieMenu() {
			return 0.2;
		}
		/**
		 * Adds one menu item that draws a connection whose command is of type clazz. Nothing is
		 * added if the lookup or setup throws, and the calling constructor goes on to its next
		 * tool.
		 */
		protected final void addCreateGenericFlowTool(
				MFRegionProvider regionProvider,
				final Class<? extends AbstractAddWebMLConnectorCommand> clazz,
				String label, Image img) {
			try {
				// clazz must have a public constructor taking exactly one String; otherwise
				// getConstructor throws NoSuchMethodException, the outer catch logs it and no item
				// is added.
				final Constructor<? extends AbstractAddWebMLConnectorCommand> constructor = clazz
						.getConstructor(new Class<?>[]{String.class});
				// Each getNewObject call builds a fresh command, so the tool and the validator
				// below never share one instance.
				final CreationFactory creationFactory = new CreationFactory() {
					public Object getObjectType() {
						return clazz;
					}
					public Object getNewObject() {
						try {
							// The configuration's model id is the single String argument, and the
							// editor is set before the command is handed out.
							AbstractAddWebMLConnectorCommand cmd = constructor
									.newInstance(new Object[]{getModelId()});
							cmd.setEditor(getGraphEditor());
							return cmd;
						} catch (Throwable exception) {
							Logs.logError(exception,
									exception.getLocalizedMessage(),
									WRUIPlugin.getDefault().getBundle());
							// If this returns null, the validator's cast passes but setSource
							// throws NullPointerException, which it logs before returning false.
							return null;
						}
					}
				};
				// The entry id is the command class's fully qualified name, and the description is
				// empty.
				MFConnectionCreationToolEntry entry = new MFConnectionCreationToolEntry(
						clazz.getName(), label, "", creationFactory, null, null) {
					@Override
					public Tool createTool() {
						// The two strings are the prompts for the source click and the target
						// click.
						MFConnectionCreationTool tool = new MFConnectionCreationTool(
								"Click on the source element - Press ESC to cancel",
								"Click on the target element - Press ESC to cancel") {
							@Override
							protected void executeCommand(Command command) {
								// A command that implements ICommandUpdater can veto itself: when
								// updateCommand returns false, nothing is executed.
								if (command instanceof MFPieMenuControl.ICommandUpdater) {
									if (!((MFPieMenuControl.ICommandUpdater) command)
											.updateCommand(command)) {
										return;
									}
								}
								super.executeCommand(command);
							}
						};
						tool.setProperties(getToolProperties());
						// In GEF, a tool with unload-when-finished set is unloaded once it
						// completes, so each menu pick draws one connection.
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				addItem(entry, img, null,
						new MFPieMenuControl.PieMenuConfiguration.IMFPieMenuItemValidator() {
							public boolean isAvailable(
									MFGraphEditor graphEditor,
									GraphicalEditPart editPart) {
								try {
									// Builds a throwaway command only to ask whether a flow can
									// start from editPart; any exception counts as unavailable.
									AbstractAddWebMLConnectorCommand cmd = (AbstractAddWebMLConnectorCommand) creationFactory
											.getNewObject();
									cmd.setSource(editPart);
									return cmd.canStart();
								} catch (Throwable exception) {
									Logs.logError(exception,
											exception.getLocalizedMessage(),
											WRUIPlugin.getDefault().getBundle());
									return false;
								}
							}
						});
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(),
						WRUIPlugin.getDefault().getBundle());
			}
		}
	}
	/**
	 * Keys are exact public types: lookup uses map equality, so a subtype of a registered
	 * interface finds no entry.
	 */
	private final static Map<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>> CONSTRUCTORS;
	static {
		Map<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>> map = new HashMap<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>>();
		// Both registrations share one try block, so if the first throws, the second is never
		// attempted; any entry put before the exception is kept.
		try {
			register(IViewComponent.class,
					ViewComponentPieMenuConfiguration.class, map);
			register(IOperation.class, OperationPieMenuConfiguration.class, map);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
		// The unmodifiable view is built from a local map that nothing else holds, so the lookup
		// table is fixed once the class is initialized.
		CONSTRUCTORS = Collections.unmodifiableMap(map);
	}
	/**
	 * Looks up the public (IMFElement, MFRegionProvider, MFGraphEditor) constructor, the same
	 * order getPieMenuConfiguration passes its arguments in; a missing one throws out to the
	 * static block.
	 */
	private static final void register(
			Class<? extends IMFElement> publicType,
			Class<? extends MFPieMenuControl.PieMenuConfiguration> configurationType,
			Map<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>> map)
			throws Throwable {
		map.put(publicType,
				configurationType.getConstructor(new Class<?>[]{
						IMFElement.class, MFRegionProvider.class,
						MFGraphEditor.class}));
	}
	public MFPieMenuControl.PieMenuConfiguration getPieMenuConfiguration(
			GraphicalEditPart editPart, MFRegionProvider regionProvider,
			MFGraphEditor graphEditor) {
		// A null edit part, or a model that is not an IMFElement, returns null.
		Object model = editPart != null ? editPart.getModel() : null;
		if (!(model instanceof IMFElement)) {
			return null;
		}
		IMFElement element = (IMFElement) model;
		Class<? extends IMFElement> publicType = element.getPublicType();
		if (publicType == null) {
			return null;
		}
		// For example, an element whose public type is IOperation gets
		// OperationPieMenuConfiguration; any unregistered type returns null.
		Constructor<? extends MFPieMenuControl.PieMenuConfiguration> constructor = CONSTRUCTORS
				.get(publicType);
		if (constructor == null) {
			return null;
		}
		try {
			// An exception thrown inside the configuration constructor arrives wrapped in
			// InvocationTargetException; it is logged and null is returned.
			return constructor
					.newInstance(new Object[]{element, regionProvider,
							graphEditor});
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	/**
	 * The menu for view components has two tools, navigation flow then data flow, in that order.
	 */
	private static final class ViewComponentPieMenuConfiguration
			extends
				WebMLPieMenuConfiguration {
		public ViewComponentPieMenuConfiguration(IMFElement element,
				MFRegionProvider regionProvider, MFGraphEditor graphEditor) {
			super(element, regionProvider, graphEditor);
			addCreateGenericFlowTool(regionProvider,
					AddNavigationFlowCommand.class, "Add Navigation Flow",
					WebMLImages.NAVIGATION_FLOW.get());
			addCreateGenericFlowTool(regionProvider,
					AddDataFlowCommand.class, "Add Data Flow",
					WebMLImages.DATA_FLOW.get());
		}
	}
	/**
	 * The menu for operations has navigation, data, success and error flow tools, added in that
	 * order.
	 */
	private static final class OperationPieMenuConfiguration
			extends
				WebMLPieMenuConfiguration {
		public OperationPieMenuConfiguration(IMFElement element,
				MFRegionProvider regionProvider, MFGraphEditor graphEditor) {
			super(element, regionProvider, graphEditor);
			addCreateGenericFlowTool(regionProvider,
					AddNavigationFlowCommand.class, "Add Navigation Flow",
					WebMLImages.NAVIGATION_FLOW.get());
			addCreateGenericFlowTool(regionProvider,
					AddDataFlowCommand.class, "Add Data Flow",
					WebMLImages.DATA_FLOW.get());
			addCreateGenericFlowTool(regionProvider,
					AddSuccessFlowWithOperationCommand.class,
					"Add Success Flow", WebMLImages.SUCCESS_FLOW.get());
			addCreateGenericFlowTool(regionProvider,
					AddErrorFlowWithOperationCommand.class, "Add Error Flow",
					WebMLImages.ERROR_FLOW.get());
			// always false: the chained operation tool is disabled
			if ((("")).equals("x")) {
				addCreateGenericFlowTool(regionProvider,
						ChainContributorCommand.class,
						"Add and connect new operation",
						WebMLImages.OPERATION_UNIT.get());
			}
		}
	}
}
