/*
 * Content panel for text resources, with a URI field and a Prefix field. doUpdate fills both from
 * the model's ResourceTextContent when the part is active and a model is given, and clears them
 * otherwise. Edits go through performNewUri and performNewPrefix, which pass the model a
 * ResourceTextContent updated by setUri or setPrefix and notify listeners only when the model
 * reports a change. createControlPanel must run before doUpdate, which uses both fields without
 * null checks.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.internal.core.ResourceTextContent;

import javax.annotation.Nullable;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class TextContentPart extends AbstractResourceContentPart {
  private Text uriText;
  private Text prefixText;

  TextContentPart(ResourceConfigurationPart resourceConfigurationPart) {
    super(resourceConfigurationPart);
  }

  @SuppressWarnings("null")
  @Override
  Composite createControlPanel(Composite parent, FormToolkit toolkit) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.fillDefaults().grab(true, false).applyTo(panel);
    // Two columns with zero margins: a fixed-width label followed by a field that takes the
    // remaining width.
    GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(panel);

    // The 70-pixel label width matches the other detail sections so the fields line up.
    GridDataFactory.swtDefaults()
                   .align(SWT.BEGINNING, SWT.CENTER)
                   .grab(false, false)
                   .hint(70, SWT.DEFAULT)
                   .applyTo(toolkit.createLabel(panel, "URI"));
    uriText = toolkit.createText(panel, "");
    GridDataFactory.swtDefaults()
                   .align(SWT.FILL, SWT.CENTER)
                   .grab(true, false)
                   .applyTo(uriText);
    TextChangeHelper.install(uriText, new TextChangeHelper.TextChangeAdapter() {
      @Override
      public void notifyChanging(String newValue) {
        performNewUri(newValue);
      }
    });
    GridDataFactory.swtDefaults()
                   .align(SWT.BEGINNING, SWT.CENTER)
                   .grab(false, false)
                   .hint(70, SWT.DEFAULT)
                   .applyTo(toolkit.createLabel(panel, "Prefix"));
    prefixText = toolkit.createText(panel, "");
    GridDataFactory.swtDefaults()
                   .align(SWT.FILL, SWT.CENTER)
                   .grab(true, false)
                   .applyTo(prefixText);
    TextChangeHelper.install(prefixText, new TextChangeHelper.TextChangeAdapter() {
      @Override
      public void notifyChanging(String newValue) {
        performNewPrefix(newValue);
      }
    });
    return panel;
  }

  @Override
  void doDispose() {
  }

  @Override
  void doUpdate(@Nullable ResourceModel resourceModel, boolean enabled) {
    // The enabled state is set regardless of activity or selection; only the values depend on
    // them.
    uriText.setEnabled(enabled);
    prefixText.setEnabled(enabled);

    // An inactive part, or one with no model, shows empty fields instead of stale values.
    boolean active = isActive();
    if (active && resourceModel != null) {
      ResourceTextContent resourceTextContent = resourceModel.getResourceTextContent();
      TextChangeHelper.setText(uriText, resourceTextContent.getUri());
      TextChangeHelper.setText(prefixText, resourceTextContent.getPrefix());
    } else {
      uriText.setText("");
      prefixText.setText("");
    }
  }

  private void performNewUri(String newUri) {
    ResourceModel resourceModel = getResourceModel();
    // Edits are ignored while no model is attached or the part is disabled.
    if (resourceModel == null || !isEnabled()) {
      return;
    }
    // The model's boolean result decides whether listeners are notified, so an edit that leaves
    // the content as it was notifies no one.
    if (!resourceModel.setResourceTextContent(resourceModel.getResourceTextContent()
                                                           .setUri(newUri))) {
      return;
    }
    notifiyModelChanged();
  }

  private void performNewPrefix(String newPrefix) {
    ResourceModel resourceModel = getResourceModel();
    // Same guard as performNewUri: no model, or a disabled part, drops the edit.
    if (resourceModel == null || !isEnabled()) {
      return;
    }
    // Only the prefix is changed through setPrefix; the URI is kept from the current
    // ResourceTextContent.
    if (!resourceModel.setResourceTextContent(resourceModel.getResourceTextContent()
                                                           .setPrefix(newPrefix))) {
      return;
    }
    notifiyModelChanged();
  }
}
