/*
 * Shows a URL attribute in a text field with two hyperlinks: "Show" opens the URL's content in a
 * workbench editor, and a clear link sets the attribute to an empty string. The content is read
 * through URLStorage, a read-only storage that opens the URL stream, and is wrapped in
 * StorageEditorInput so an editor can be picked from the file name. The clear link is enabled only
 * while the field is editable and holds non-blank text.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;

public final class URLPropertyItem extends TextFieldPropertyItem {

  /**
   * Stays null until the hyperlink with index 1 is created, which is why setEnabledBtns checks it.
   */
  private ImageHyperlink clearLink;

  public URLPropertyItem(String id, String labelText, boolean readOnly, int externalEditorsCount) {
    super(id, labelText, readOnly, externalEditorsCount);
  }

  @Override
  protected void setEnabledBtns(boolean btnEditable) {
    super.setEnabledBtns(btnEditable);
    if (clearLink != null) {
      clearLink.setEnabled(btnEditable && !StringUtils.isBlank(((Text) ctrl).getText()));
    }
  }

  @Override
  protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
    if (index == 0) { // EDIT
      ImageHyperlink editLink = createImageHyperlink(parent, propSection, "Show", MFImages.EDIT.get(), MFImages.EDIT.getDisabled());
      editLink.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          if (!StringUtils.isBlank(getText())) {
            try {
              // A malformed URL throws here and is reported in the exception dialog together with
              // any open-editor failure.
              IEditorInput input = new StorageEditorInput(new URLStorage(new URL(getText())));
              // The editor is chosen from the last path segment of the URL; when no editor matches
              // that name nothing opens and no error is shown.
              IEditorDescriptor descriptor = IDE.getEditorDescriptor(input.getName());
              if (descriptor != null) {
                IDE.openEditor(propSection.getPart().getSite().getPage(), input, descriptor.getId(), true);
              }
            } catch (Throwable ex) {
              ExceptionDialog.openException(Workbenches.getActiveShell(), "Problem", "Unable to show the URI", ex);
            }
          }
        }
      });
      return editLink;
    }
    if (index == 1) {
      clearLink = createClearHyperlink(parent, propSection);
      clearLink.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          // Clearing writes an empty string rather than removing the attribute.
          propSection.valueChanged(getAttributeName(), "", "Clear " + getLabelText());
        }
      });
      return clearLink;
    }
    return null;
  }

  private static final class URLStorage implements IStorage {
    URL fURL = null;

    public URLStorage(URL url) {
      fURL = url;
    }

    /**
     * Each call opens a new stream, and any failure becomes a CoreException with an error status
     * for this plugin.
     */
    public InputStream getContents() throws CoreException {
      InputStream stream = null;
      try {
        stream = fURL.openStream();
      } catch (Throwable e) {
        throw new CoreException(Statuses.getErrorStatus(e, "Unable to open the URI", WRUIPlugin.getDefault().getBundle()));
      }
      return stream;
    }

    public IPath getFullPath() {
      return new Path(fURL.toString());
    }

    /**
     * The name is the last segment of the URL's file part; for example "/docs/page.html" gives
     * "page.html".
     */
    public String getName() {
      return new Path(fURL.getFile()).lastSegment();
    }

    public boolean isReadOnly() {
      return true;
    }

    @Override
    public Object getAdapter(Class adapter) {
      return null;
    }
  }

  private static final class StorageEditorInput implements IStorageEditorInput {

    private IStorage fStorage;

    StorageEditorInput(IStorage storage) {
      fStorage = storage;
    }

    public IStorage getStorage() throws CoreException {
      return fStorage;
    }

    /**
     * An input counts as existing whenever it wraps a storage, without checking the URL.
     */
    public boolean exists() {
      if (fStorage != null) {
        return true;
      }
      return false;
    }

    public ImageDescriptor getImageDescriptor() {
      return null;
    }

    public String getName() {
      return fStorage.getName();
    }

    public IPersistableElement getPersistable() {
      return null;
    }

    /**
     * The tooltip shows the full URL and falls back to the name only when there is no full path.
     */
    public String getToolTipText() {
      return fStorage.getFullPath() != null ? fStorage.getFullPath().toString() : fStorage.getName();
    }

    @Override
    public Object getAdapter(Class adapter) {
      return null;
    }
  }

}
