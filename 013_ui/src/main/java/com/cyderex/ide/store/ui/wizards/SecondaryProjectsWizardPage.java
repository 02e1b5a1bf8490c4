/*
 * Shows a single note about the sample content that comes along when a version is installed. The
 * wording depends on the version item's resource type and on whether the version has a sample
 * project and templates. The page takes no input.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizardPage;
import com.cyderex.ide.store.core.model.IVersion;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

@Deprecated
final class SecondaryProjectsWizardPage extends CommonWizardPage {
  
  private final IVersion version;

  public SecondaryProjectsWizardPage(IVersion version, String title, String description) {
    this.version = version;
    setTitle(title);
    setDescription(description);
  }

  @Override
  protected Control doCreateControl(Composite parent) {
    Composite mainArea = new Composite(parent, SWT.NONE);
    GridDataFactory.fillDefaults()
      .grab(true, true)
      .applyTo(mainArea);
    GridLayoutFactory.swtDefaults().applyTo(mainArea);

    Label label = new Label(mainArea, SWT.NONE);
    // The resource type, written as lower-case words, is inserted into each of the three messages.
    String name = Enums2.toString(version.getItem().getResourceType(), WordFormat.UNCAPITALIZED_WORDS);
    // A sample project plus templates gives the combined message, and a sample project alone
    // mentions only the Web project; every other case mentions only a sample style.
    if (version.hasSampleProject() && version.hasTemplates()) {
      label.setText(String.format("Note: installing the %s will also install a sample style and a sample Web project", name));
    } 
    else if (version.hasSampleProject()) {
      label.setText(String.format("Note: installing the %s will also install a sample Web project", name));
    } 
    else {
      label.setText(String.format("Note: installing the %s will also install a sample style", name));
    }
    
    return mainArea;
  }
}
