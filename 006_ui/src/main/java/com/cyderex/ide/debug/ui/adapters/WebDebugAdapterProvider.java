/*
 * Supplies the viewer adapters for web debug elements: label providers, content providers, an
 * element editor, a model proxy factory, expression validation, and disconnect and error
 * listeners. The platform calls getAdapter with a requested type and the element, and the matching
 * adapter is built on first request and then reused for the life of this provider. Label providers
 * for variables and breakpoints take value texts and images from the web debug model presentation.
 * That presentation is found once through the debugModelPresentations extension point and cached
 * in a static field shared by all instances. Content providers for frames and variables report no
 * children once the element is no longer alive.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.ExtensionPoints;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.debug.core.IWebDebugDisconnectListener;
import com.cyderex.ide.debug.core.IWebDebugErrorListener;
import com.cyderex.ide.debug.core.model.IWebDebugAdapaterProvider;
import com.cyderex.ide.debug.core.model.IWebVariableValidation;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.core.model.WebDebugElement;
import com.cyderex.ide.debug.core.model.WebStackFrame;
import com.cyderex.ide.debug.core.model.WebVariable;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider;
import org.eclipse.debug.internal.ui.model.elements.StackFrameContentProvider;
import org.eclipse.debug.internal.ui.model.elements.VariableContentProvider;
import org.eclipse.debug.internal.ui.model.elements.VariableLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.views.DebugModelPresentationContext;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreePath;

/**
 * Provides the UI adapters for the elements of the web debug model.
 */
public final class WebDebugAdapterProvider
implements
	IWebDebugAdapaterProvider {

	/**
	 * Breakpoint label provider taking images from the web debug model
	 * presentation.
	 */
	private final class WebBreakpointLabelProvider
	extends
		BreakpointLabelProvider {

		/**
		 * Delegates to the web debug model presentation.
		 * 
		 * @see org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider#getImageDescriptor(org.eclipse.jface.viewers.TreePath,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext,
		 *      java.lang.String)
		 */
		@Override
		protected ImageDescriptor getImageDescriptor(TreePath elementPath,
			IPresentationContext presentationContext, String columnId)
		throws CoreException {
			// The element being labelled is the last segment of its tree path.
			Object element = elementPath.getLastSegment();
			// The presentation image is used only inside a debug model presentation context and
			// only for web breakpoints; other elements use the platform label.
			if (presentationContext instanceof DebugModelPresentationContext
				&& element instanceof WebBreakpoint) {
				WebBreakpoint webBreakpoint = (WebBreakpoint) element;
				IWebDebugModelPresentation modelPresentation = WebDebugAdapterProvider
					.getWebDebugModelPresentation();
				ImageDescriptor imageDescriptor = modelPresentation != null
					? modelPresentation.getBreakpointImageDescriptor(webBreakpoint)
					: null;
				// A missing presentation or a null descriptor falls back to the inherited
				// breakpoint image.
				if (imageDescriptor != null) {
					return imageDescriptor;
				}
			}
			return super.getImageDescriptor(elementPath, presentationContext,
				columnId);
		}
	}

	/**
	 * Stack frame content provider showing no children for frames that are
	 * no longer alive.
	 */
	private final class WebStackFrameContentProvider
	extends
		StackFrameContentProvider {

		/**
		 * @see org.eclipse.debug.internal.ui.model.elements.StackFrameContentProvider#getAllChildren(java.lang.Object,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate)
		 */
		@Override
		protected Object[] getAllChildren(Object parent,
			IPresentationContext context, IViewerUpdate monitor)
		throws CoreException {
			// A dead frame returns the inherited empty array, so the viewer does not ask the debug
			// model for variables of a frame that no longer exists.
			if (parent instanceof WebStackFrame) {
				WebStackFrame frame = (WebStackFrame) parent;
				if (!frame.isAlive()) {
					return EMPTY;
				} else {
					return super.getAllChildren(parent, context, monitor);
				}
			} else {
				return super.getAllChildren(parent, context, monitor);
			}
		}

		/**
		 * @see org.eclipse.debug.internal.ui.model.elements.StackFrameContentProvider#hasChildren(java.lang.Object,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate)
		 */
		@Override
		protected boolean hasChildren(Object element,
			IPresentationContext context, IViewerUpdate monitor)
		throws CoreException {
			// Kept in step with getAllChildren: a dead frame reports no children, so the viewer
			// shows no expand arrow that would lead to an empty list.
			if (element instanceof WebStackFrame) {
				WebStackFrame frame = (WebStackFrame) element;
				if (!frame.isAlive()) {
					return false;
				} else {
					return super.hasChildren(element, context, monitor);
				}
			} else {
				return super.hasChildren(element, context, monitor);
			}
		}
	}

	/**
	 * Validates variable expressions through the editor helper provider of
	 * the variable.
	 */
	private static final class WebVariableValidation
	implements
		IWebVariableValidation {

		/**
		 * @see com.cyderex.ide.debug.core.model.IWebVariableValidation#verify(com.cyderex.ide.debug.core.model.WebVariable,
		 *      java.lang.String)
		 */
		public String verify(WebVariable webVariable, String expression) {
			// Validation is delegated to the editor helper provider found for this variable; this
			// class has no rules of its own.
			final WebVariableEditorHelperProvider webVariableEditorHelperProvider = WebVariableEditorHelperProvider
				.get(webVariable);
			// With no provider the expression is rejected with a fixed message rather than
			// accepted.
			if (webVariableEditorHelperProvider == null) {
				return "Provider not found";
			}
			return webVariableEditorHelperProvider
				.verify(webVariable, expression);
		}
	}

	/**
	 * Variable content provider showing no children for variables that are
	 * no longer alive.
	 */
	private final class WebVariableContentProvider
	extends
		VariableContentProvider {

		/**
		 * @see org.eclipse.debug.internal.ui.model.elements.VariableContentProvider#getAllChildren(java.lang.Object,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext)
		 */
		@Override
		protected Object[] getAllChildren(Object parent,
			IPresentationContext context)
		throws CoreException {
			// Same rule as for stack frames: a variable that is no longer alive is shown without
			// children.
			if (parent instanceof WebVariable) {
				WebVariable webVariable = (WebVariable) parent;
				if (!webVariable.isAlive()) {
					return EMPTY;
				} else {
					return super.getAllChildren(parent, context);
				}
			} else {
				return super.getAllChildren(parent, context);
			}
		}

		/**
		 * @see org.eclipse.debug.internal.ui.model.elements.VariableContentProvider#hasChildren(java.lang.Object,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate)
		 */
		@Override
		protected boolean hasChildren(Object element,
			IPresentationContext context, IViewerUpdate monitor)
		throws CoreException {
			// Matches getAllChildren so that a dead variable shows no expand arrow.
			if (element instanceof WebVariable) {
				WebVariable webVariable = (WebVariable) element;
				if (!webVariable.isAlive()) {
					return false;
				} else {
					return super.hasChildren(element, context, monitor);
				}
			} else {
				return super.hasChildren(element, context, monitor);
			}
		}
	}

	/**
	 * Variable label provider taking value texts from the web debug model
	 * presentation.
	 */
	private final class WebVariableLabelProvider
	extends
		VariableLabelProvider {

		/**
		 * @see org.eclipse.debug.internal.ui.model.elements.VariableLabelProvider#getValueText(org.eclipse.debug.core.model.IVariable,
		 *      org.eclipse.debug.core.model.IValue,
		 *      org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext)
		 */
		@Override
		protected String getValueText(IVariable variable, IValue value,
			IPresentationContext context)
		throws CoreException {
			// After the first successful lookup the presentation is cached, so the second call
			// returns the same object; if none is registered, the platform value text is used.
			if (variable instanceof WebVariable
				&& getWebDebugModelPresentation() != null) {
				return getWebDebugModelPresentation().getValueText(
					(WebVariable) variable);
			}
			return super.getValueText(variable, value, context);
		}
	}

	/**
	 * Shared by every provider instance and set at most once; while it stays null, each lookup
	 * scans the extension point again.
	 */
	private static IWebDebugModelPresentation debugModelPresentation;

	/**
	 * Looks up the debug model presentation registered for the web debug
	 * model and caches it.
	 * 
	 * @return the presentation, or <code>null</code> if none is registered
	 */
	public static final IWebDebugModelPresentation getWebDebugModelPresentation() {
		// Once a presentation has been found it is returned directly, with no further scan.
		if (debugModelPresentation != null) {
			return debugModelPresentation;
		}
		// Every registered debug model presentation is read, whatever model it serves.
		IConfigurationElement[] configElems = ExtensionPoints
			.getConfigurationElements(
				"org.eclipse.debug.ui.debugModelPresentations",
				"debugModelPresentation", null);
		// Each contribution is instantiated in turn; a class that fails to load is logged and the
		// scan goes on with the next one.
		for (IConfigurationElement elem : configElems) {
			try {
				IDebugModelPresentation presentation = (IDebugModelPresentation) elem
					.createExecutableExtension("class");
				if (presentation instanceof IWebDebugModelPresentation) {
					IWebDebugModelPresentation webPresentation = (IWebDebugModelPresentation) presentation;
					// Only the presentation for "web.debugModel" is kept; presentations for other
					// models are created and then dropped.
					if ("web.debugModel"
						.equals(webPresentation.getModelIdentifier())) {
						// A second match fails this check, the thrown exception is caught and
						// logged below, and the first match stays cached.
						Preconditions
							.checkState(
								debugModelPresentation == null,
								"Debug model presentation duplicated for debug model id web.debugModel");
						debugModelPresentation = webPresentation;
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, null, null);
			}
		}
		// No match leaves the field null, so callers fall back to platform behaviour and the
		// warning repeats on each later lookup.
		if (debugModelPresentation == null) {
			Logs
				.logWarning(
					null,
					"Debug model presentation not found for debug model id web.debugModel",
					null);
		}
		return debugModelPresentation;
	}

	/**
	 * Each adapter field below stays null until its type is first requested and is then returned
	 * on every later request.
	 */
	private WebDebugUIDisconnectListener webDebugDisconnectListener;

	private WebDebugUIErrorListener webDebugErrorListener;

	private WebModelProxyFactory modelProxyFactory;

	private WebVariableEditor webVariableEditor;

	private IWebVariableValidation webVariableValidation;

	private WebVariableLabelProvider webVariableLabelProvider;

	private WebBreakpointLabelProvider webBreakpointLabelProvider;

	private WebVariableContentProvider webVariableContentProvider;

	private WebStackFrameContentProvider webStackFrameContentProvider;

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugAdapaterProvider#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		// Same identifier that the presentation lookup matches.
		return "web.debugModel";
	}

	/**
	 * Returns the adapter of the given type for the web debug element passed
	 * as argument, creating it on first use.
	 */
	public Object getAdapter(Object type, @Nullable Object... args) {
		// A single argument that is neither a web debug element nor a web breakpoint gets no
		// adapter. With no arguments or several, this check is skipped, so
		// getAdapter(IModelProxyFactory.class) with no argument still returns the factory.
		if (args != null
			&& args.length == 1
			&& !(args[0] instanceof WebDebugElement)
			&& !(args[0] instanceof WebBreakpoint)) {
			return null;
		}
		// A web breakpoint argument is served only by the label provider; for example, asking for
		// IElementContentProvider with a breakpoint returns null here.
		if (args != null && args.length > 0 && args[0] instanceof WebBreakpoint
			&& (IElementLabelProvider.class != type || args == null)) {
			return null;
		}
		// The adapters from here up to the validation branch are returned whatever the argument,
		// once the checks above have passed.
		if (IModelProxyFactory.class == type) {
			if (modelProxyFactory == null) {
				modelProxyFactory = new WebModelProxyFactory();
			}
			return modelProxyFactory;
		} else if (IWebDebugErrorListener.class == type) {
			if (webDebugErrorListener == null) {
				webDebugErrorListener = new WebDebugUIErrorListener();
			}
			return webDebugErrorListener;
		} else if (IWebDebugDisconnectListener.class == type) {
			if (webDebugDisconnectListener == null) {
				webDebugDisconnectListener = new WebDebugUIDisconnectListener();
			}
			return webDebugDisconnectListener;
		} else if (IElementEditor.class == type) {
			if (webVariableEditor == null) {
				webVariableEditor = new WebVariableEditor();
			}
			return webVariableEditor;
		} else if (IWebVariableValidation.class == type) {
			if (webVariableValidation == null) {
				webVariableValidation = new WebVariableValidation();
			}
			return webVariableValidation;
		} else if (IElementLabelProvider.class == type && args != null
			&& args.length == 1) {
			Object object = args[0];
			if (object instanceof WebVariable) {
				if (webVariableLabelProvider == null) {
					webVariableLabelProvider = new WebVariableLabelProvider();
				}
				return webVariableLabelProvider;
			} else if (object instanceof WebBreakpoint) {
				if (webBreakpointLabelProvider == null) {
					webBreakpointLabelProvider = new WebBreakpointLabelProvider();
				}
				return webBreakpointLabelProvider;
			}
		} else if (IElementContentProvider.class == type && args != null
			&& args.length == 1) {
			// Frames get the frame provider and variables the variable provider; any other element
			// falls through and gets null.
			Object object = args[0];
			if (object instanceof WebStackFrame) {
				if (webStackFrameContentProvider == null) {
					webStackFrameContentProvider = new WebStackFrameContentProvider();
				}
				return webStackFrameContentProvider;
			} else if (object instanceof WebVariable) {
				if (webVariableContentProvider == null) {
					webVariableContentProvider = new WebVariableContentProvider();
				}
				return webVariableContentProvider;
			}
		}
		// Reached for unknown types and for label or content requests whose element matches no
		// branch.
		return null;
	}
}
