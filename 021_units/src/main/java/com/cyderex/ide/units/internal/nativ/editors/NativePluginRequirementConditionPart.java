/*
 * Editor part that shows the requirement condition script of one RequiredNativePlugin in a
 * ScriptViewer. The viewer is read-only, or editable with proposals from the editor, depending on
 * the page's mode. show picks the plugin, and doUpdate loads its condition into the viewer and
 * points problem markers at the matching RequirementCondition node of the editor document. Each
 * key release writes the viewer text back through setNewScript, which marks the page dirty only on
 * a real change. fillContentPanel must run before doUpdate or selectAndReveal, since both use the
 * viewer it creates.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.internal.nativ.editors.ComponentNativePluginManager.RequiredNativePlugin;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class NativePluginRequirementConditionPart extends AbstractNativePluginPart {

	private RequiredNativePlugin	fRequiredNativePlugin;
	private ScriptViewer			fScriptViewer;

	NativePluginRequirementConditionPart(NativePluginsPage nativePluginPage) {
		super(nativePluginPage, "Requirement condition", false, true);
	}

	public void show(RequiredNativePlugin requiredNativePlugin) {
		// Only stores the plugin; the viewer is not touched here, and doUpdate is what reads this
		// field into it.
		this.fRequiredNativePlugin = requiredNativePlugin;
	}

	@Override
	void doDispose() {
		// The plugin reference is dropped first, and a failure while disposing the viewer is
		// logged rather than propagated out of dispose.
		fRequiredNativePlugin = null;
		try {
			if (fScriptViewer != null) {
				fScriptViewer.dispose();
			}
		} catch (Exception e) {
			Logs.logError(e, null);
		}
	}

	@Override
	void fillContentPanel(Composite parent, FormToolkit toolkit) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setBackground(panel.getParent().getBackground());
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		GridLayoutFactory.fillDefaults().spacing(0, 0).extendedMargins(6, 6, 5, 0).applyTo(panel);

		// In read-only mode the viewer gets no proposal provider and no key listener, so nothing
		// in this part writes the condition back to the model.
		if (fNativePluginPage.isReadOnly()) {
			fScriptViewer = new ScriptViewer(false, true);
		} else {
			fScriptViewer = new ScriptViewer(true, true) {
				@Override
				protected IScriptProposalProvider getProposalProvider() {
					return fNativePluginPage.getEditor().createScriptProposalProvider();
				}
			};
		}
		Composite ctrl = fScriptViewer.createControl(panel, SWT.BORDER);
		// The 25-pixel height hint keeps the preferred height small, while grab still lets the
		// viewer expand to fill the panel.
		GridDataFactory.fillDefaults().grab(true, true).hint(-1, 25).applyTo(ctrl);
		if (fNativePluginPage.isReadOnly() == false) {
			fScriptViewer.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					try {
						setNewScript(fScriptViewer.getScript());
					} catch (Exception exception) {
						Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
					}
				}
			});
		}
	}

	private void setNewScript(String newScript) {
		if (isUpdating()) {
			return;
		}

		// With no plugin shown, the viewer text must be empty; otherwise checkArgument throws
		// IllegalArgumentException, which the key listener catches and logs.
		if (fRequiredNativePlugin == null) {
			checkArgument(Strings.isNullOrEmpty(newScript));
			return;
		}

		String oldString = Strings.nullToEmpty(fRequiredNativePlugin.getRequirementCondition());
		// The setter's return value, not the typed text, is compared with the old condition, and
		// both sides map null to empty; so changing a null condition to "" does not dirty the
		// page.
		newScript = Strings.nullToEmpty(fRequiredNativePlugin.setRequirementCondition(Strings.nullToEmpty(newScript)));

		if (oldString.equals(newScript) == false) {
			fNativePluginPage.setDirty();
		}

	}

	@Override
	void applyLayout(Composite controlPanel) {
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(controlPanel);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(controlPanel);
	}

	@Override
	void doUpdate() {
		if (fRequiredNativePlugin != null && fNativePluginPage.getEditorInput() instanceof IFileEditorInput) {
			Element e = (Element)fNativePluginPage.getEditor().getDocument()
				.selectSingleNode("//RequiredPlugin[@localId = '" + fRequiredNativePlugin.localIdentifier + "']");
			if (e != null) {
				e = e.element("RequirementCondition");
			}
			if (e != null) {
				IFile file = ((IFileEditorInput)fNativePluginPage.getEditorInput()).getFile();
				fScriptViewer.setProblemSource(file, new NodeSlot(e));
			}
		}
		// This also runs with no plugin selected, clearing the viewer to an empty script.
		fScriptViewer.setScript(Strings.nullToEmpty(fRequiredNativePlugin != null ? fRequiredNativePlugin.getRequirementCondition() : null));
	}

	public void selectAndReveal(Element element, IMarker marker) {
		fScriptViewer.gotoMarker(marker);
	}

}
