/*
 * Builds the "Runtime" section of the resources page for the one selected resource. It has a
 * collapsible media-query field and, if the style project supports them, an IE-condition field and
 * a runtime-content script editor. doUpdate copies the selected ResourceModel's values into these
 * widgets and works out the shared enabled flag. It also ties the script editor's problem
 * reporting to the project's Layout.xml through a ResourceModelSlot. Edits come back through
 * TextChangeHelper listeners into the perform methods, which write to the model and notify the
 * page. fillContentPanel must run before doUpdate, because doUpdate reads mediaQueryText and
 * mediaQueryPanel without null checks.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.internal.core.ResourceModelType;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IGotoMarker;

final class RuntimePart extends AbstractResourceDetailsPart implements IGotoMarker {
  /**
   * Recomputed at the start of each doUpdate, before any field is filled, so the Modify events
   * raised while filling a read-only or inherited resource reach the perform methods while this is
   * false and are dropped.
   */
  private boolean enabled;
  private Text mediaQueryText;
  private ExpandableComposite mediaQueryPanel;
  /**
   * Stays null when the project does not support IE conditions, so every later use checks for null
   * first.
   */
  private Text ieConditionText;
  /**
   * Null unless the project supports runtime content; doDispose, doUpdate and gotoMarker all check
   * for null before using it.
   */
  private ScriptViewer rtxContentScriptViewer;
  /**
   * Kept between updates so the script editor's problem source is rebound only when a different
   * ResourceModel instance is selected.
   */
  private ResourceModelSlot resourceModelSlot;

  RuntimePart(ResourcesPage resourcesPage) {
    super(resourcesPage, "Runtime", true, false);
  }

  @Override
  void fillContentPanel(Composite contentPanel, FormToolkit toolkit) {
    // Two-column grid with the label in the first column and the input in the second; the
    // media-query panel and the runtime-content rows span both columns.
    Composite panel = new Composite(contentPanel, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
    GridLayoutFactory.swtDefaults().numColumns(2).spacing(0, 0).applyTo(panel);

    // doUpdate expands this panel only for CSS stylesheets and collapses it otherwise, so the
    // field is shown only where a media query applies.
    mediaQueryPanel = new CompactExpandableComposite(panel);
    GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(mediaQueryPanel);
    Composite mediaQueryPanelClient = new Composite(mediaQueryPanel, SWT.NONE);
    mediaQueryPanelClient.setFont(mediaQueryPanelClient.getParent().getFont());
    GridDataFactory.fillDefaults().grab(true, false).applyTo(mediaQueryPanelClient);
    GridLayoutFactory.fillDefaults()
                     .numColumns(2)
                     .spacing(0, 0)
                     .extendedMargins(0, 0, 0, 5)
                     .applyTo(mediaQueryPanelClient);
    mediaQueryPanel.setClient(mediaQueryPanelClient);
    // The 70-pixel width hint matches the one on the "IE condition" label, so both inputs start at
    // the same x position.
    GridDataFactory.swtDefaults()
                   .align(SWT.BEGINNING, SWT.CENTER)
                   .grab(false, false)
                   .hint(70, SWT.DEFAULT)
                   .applyTo(toolkit.createLabel(mediaQueryPanelClient, "Media query"));
    mediaQueryText = toolkit.createText(mediaQueryPanelClient, "");
    GridDataFactory.swtDefaults()
                   .align(SWT.FILL, SWT.CENTER)
                   .grab(true, false)
                   .applyTo(mediaQueryText);
    TextChangeHelper.install(mediaQueryText, new TextChangeHelper.TextChangeAdapter() {
      @Override
      public void notifyChanging(String newValue) {
        performMediaQuery(newValue);
      }
    });

    // Checked once while the panel is built, so a later change in project support does not add or
    // remove this field.
    if (supportIECondition()) {
    GridDataFactory.swtDefaults()
                   .align(SWT.BEGINNING, SWT.CENTER)
                   .grab(false, false)
                   .hint(70, SWT.DEFAULT)
                   .applyTo(toolkit.createLabel(panel, "IE condition"));
    ieConditionText = toolkit.createText(panel, "");
    GridDataFactory.swtDefaults()
                   .align(SWT.FILL, SWT.CENTER)
                   .grab(true, false)
                   .applyTo(ieConditionText);
    TextChangeHelper.install(ieConditionText, new TextChangeHelper.TextChangeAdapter() {
      @Override
      public void notifyChanging(String newValue) {
        performIeCondition(newValue);
      }
    });
    }

    // The label and the editor each span both columns and are indented 5 pixels from the row
    // above.
    if (supportRTXContent()) {
      GridDataFactory.fillDefaults()
                     .grab(false, false)
                     .span(2, 1)
                     .indent(0, 5)
                     .applyTo(toolkit.createLabel(panel, "Runtime content"));
      rtxContentScriptViewer = new ScriptViewer(true, true) {

        @SuppressWarnings("deprecation")
        @Override
        protected IScriptProposalProvider getProposalProvider() {
          return new ScriptProposalProvider(ScriptKind.of("resource", "content")) {
            {
              loadMemberProposals("com.cyderex.ide.styles", "RuntimeContentEditor");
            }
          };
        }

        @SuppressWarnings("deprecation")
        @Override
        protected IClasspathInfo getClasspathInfo() {
          return new ScriptClasspathInfo(true, null, null, null);
        }
      };
      // Height hint of five character rows of the panel's font, turned into pixels by DialogUtils.
      GridDataFactory.fillDefaults()
                     .grab(false, false)
                     .span(2, 1)
                     .hint(SWT.DEFAULT, DialogUtils.convertHeightInCharsToPixels(panel, 5))
                     .indent(0, 5)
                     .applyTo(rtxContentScriptViewer.createControl(panel, SWT.BORDER));
      StyledText styledText = rtxContentScriptViewer.getStyledText();
      // The listener ignores the widget text it is given and reads the script from the viewer, so
      // the model receives the viewer's script rather than the raw StyledText content.
      TextChangeHelper.install(styledText, new TextChangeHelper.TextChangeAdapter() {

        @Override
        public void notifyChanging(String newValue) {
          performRuntimeContent(rtxContentScriptViewer.getScript());
        }
      });
      // Gives the single-line fields the script editor's font so all inputs look alike; without
      // runtime-content support they keep the panel font.
      Font font = styledText.getFont();
      mediaQueryText.setFont(font);
      if (ieConditionText != null) {
        ieConditionText.setFont(font);
      }
    }
  }

  /**
   * Asks the style project on every call; fillContentPanel uses the answer only while building the
   * controls.
   */
  boolean supportRTXContent() {
    return fResourcesPage.getEditor().getStyleProject().supportRTXContentForResources();
  }
  
  boolean supportIECondition() {
    return fResourcesPage.getEditor().getStyleProject().supportIEConditionForResources();
  }

  @Override
  void doDispose() {
    // The slot is cleared as well, so a doUpdate after disposal builds a fresh slot instead of
    // reusing the old one.
    if (rtxContentScriptViewer != null) {
      rtxContentScriptViewer.dispose();
    }
    this.resourceModelSlot = null;
  }

  @Override
  void doUpdate() {
    ResourceModel resourceModel = fResourcesPage.getSingleSelectedResourceModel();
    // Editing is allowed only when the page is writable and the selection is not inherited; with
    // no single selection the fields are enabled but empty. Example: a writable page with an
    // inherited model gives false.
    enabled = !fResourcesPage.isReadOnly() && (resourceModel == null || !resourceModel.isInherited);
    IProject editedProject = fResourcesPage.getStyleProject().getProject();
    // Null when the style project has no workspace project; the script editor then gets no problem
    // source.
    @Nullable
    IFile editedFile = editedProject != null ? editedProject.getFile("Layout.xml") : null;

    if (resourceModel != null) {
      TextChangeHelper.setText(mediaQueryText, resourceModel.getMediaQuery());
      if (ieConditionText != null) {
        TextChangeHelper.setText(ieConditionText, resourceModel.getIeCondition());
      }
      if (rtxContentScriptViewer != null) {
        String newScript = resourceModel.getRuntimeContent();
        String oldScript = rtxContentScriptViewer.getScript();
        // The script is replaced only when it differs, which leaves the viewer untouched when the
        // same resource is shown again.
        if (!oldScript.equals(newScript)) {
          rtxContentScriptViewer.setScript(newScript);
        }
      }
    } else {
      // With no single selection the fields are cleared directly; any Modify this raises stops in
      // the perform methods, which find no selected model.
      mediaQueryText.setText("");
      if (ieConditionText != null) {
        ieConditionText.setText("");
      }
      if (rtxContentScriptViewer != null) {
        rtxContentScriptViewer.setScript("");
      }
    }

    if (resourceModel != null && editedFile != null) {

      // Compares by reference, so selecting another model instance, even an equal one, creates a
      // new runtime-content slot and rebinds the viewer to it.
      if (this.resourceModelSlot == null || this.resourceModelSlot.resourceModel != resourceModel) {
        this.resourceModelSlot = ResourceModelSlot.ofRuntimeContent(resourceModel);
        if (rtxContentScriptViewer != null) {
          rtxContentScriptViewer.setProblemSource(editedFile, this.resourceModelSlot);
        }
      }
    } else {
      this.resourceModelSlot = null;
      if (rtxContentScriptViewer != null) {
        // A null file and a null slot detach the script editor from problem reporting.
        rtxContentScriptViewer.setProblemSource(null, this.resourceModelSlot);
      }
    }

    mediaQueryText.setEnabled(enabled);
    if (ieConditionText != null) {
      ieConditionText.setEnabled(enabled);
    }
    // setEditable is called only when the state actually changes.
    if (rtxContentScriptViewer != null && rtxContentScriptViewer.isEditable() != enabled) {
      rtxContentScriptViewer.setEditable(enabled);
    }

    // Expanding or collapsing changes the section's height, so the whole form body is laid out
    // again, with all nested children, to place the sections below it.
    boolean supportMediaQuery = computeSupportMediaQuery(resourceModel);
    if (mediaQueryPanel.isExpanded() != supportMediaQuery) {
      mediaQueryPanel.setExpanded(supportMediaQuery);
      ScrolledForm scrolledForm = fResourcesPage.getManagedForm().getForm();
      scrolledForm.getBody().layout(true, true);
    }
  }

  /**
   * True only for a non-null model of type CSS_STYLESHEET; a null model gives false and collapses
   * the panel.
   */
  static boolean computeSupportMediaQuery(ResourceModel resourceModel) {
    if (resourceModel != null
          && resourceModel.getType() == ResourceModelType.CSS_STYLESHEET) {
      return true;
    }
    return false;
  }

  /**
   * Like the other two perform methods, this skips the edit when editing is disabled, when there
   * is no single selected model, or when the model's setter returns false; only a real change
   * notifies the page.
   */
  private void performMediaQuery(String newMediaQuery) {
    if (!enabled) {
      return;
    }
    ResourceModel resourceModel = fResourcesPage.getSingleSelectedResourceModel();
    if (resourceModel == null) {
      return;
    }
    if (!resourceModel.setMediaQuery(newMediaQuery)) {
      return;
    }
    fResourcesPage.notifiyModelChanged();
  }
  
  private void performIeCondition(String newIeCondition) {
    if (!enabled) {
      return;
    }
    ResourceModel resourceModel = fResourcesPage.getSingleSelectedResourceModel();
    if (resourceModel == null) {
      return;
    }
    if (!resourceModel.setIeCondition(newIeCondition)) {
      return;
    }
    fResourcesPage.notifiyModelChanged();
  }

  /**
   * Gets the viewer's full script on every modification of the StyledText.
   */
  protected void performRuntimeContent(String newRuntimeContent) {
    if (!enabled) {
      return;
    }
    ResourceModel resourceModel = fResourcesPage.getSingleSelectedResourceModel();
    if (resourceModel == null) {
      return;
    }
    if (!resourceModel.setRuntimeContent(newRuntimeContent)) {
      return;
    }
    fResourcesPage.notifiyModelChanged();
  }

  @Override
  public void gotoMarker(IMarker marker) {
    if (rtxContentScriptViewer != null) {
      rtxContentScriptViewer.gotoMarker(marker);
    }
  }
}
