/*
 * Builds the iOS signing section of a mobile build launch tab as a set of bindings, each tying one
 * launch configuration attribute to SWT widgets and a validator. Each binding creates its widgets
 * in doCreateControl, loads the attribute in performSelect and writes it back in performApply, and
 * most widget listeners call updateLaunchConfigurationNow so edits reach the configuration at
 * once. fillBindings creates the mode, certificate, password, provisioning profile and target
 * device bindings as one group, then a separator and a keychain group field. The password
 * validator reads the certificate and password bindings through fields of the outer class, so
 * those fields are shared state that must be assigned before validation runs.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.project.build.tool.ProjectVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Adds iOS rules to the shared mobile build part: an app identifier prefix field, the allowed app
 * id characters, and the signing bindings built in fillBindings.
 */
final class IOSBuildPart extends AbstractMobileBuildPart {

  /**
   * Two radio buttons pick between store and in-house distribution; the attribute holds the chosen
   * Mode.value string, and the null validator passed to super gives this binding no validation
   * rule.
   */
  static final class IOSDistributionBuildMobileBinding
      extends AbstractBuildMobileBinding {

    /**
     * label is the radio button text; value is the string stored in the launch configuration.
     */
    enum Mode {
      APPLE_STORE("Apple Store", "APPLE_STORE"), //$NON-NLS-1$ //$NON-NLS-2$
      IN_HOUSE("In House (Enterprise)", "IN_HOUSE"); //$NON-NLS-1$ //$NON-NLS-2$

      final String label, value;

      private Mode(String label, String value) {
        this.label = label;
        this.value = value;
      }
    }

    private Button appleStoreButton, inHouseButton;

    /**
     * Cached mode: null until setDefaults, performApply or performSelect runs; true means
     * in-house.
     */
    private Boolean fCurrentModeValue;

    public IOSDistributionBuildMobileBinding(DeployLaunchAttribute attr,
        AbstractMobileBuildPart mobileBuildPart) {
      super(attr, mobileBuildPart, null);
    }

    /**
     * This binding exposes no string value; performApply and performSelect read and write the
     * radio buttons directly instead.
     */
    @Override
    String getValueAsString() {
      throw new UnsupportedOperationException();
    }

    @Override
    void setDefaults() {
      boolean isRelease = false; // Default deploy mode is: off (apple store)
      appleStoreButton.setSelection(!isRelease);
      inHouseButton.setSelection(isRelease);
      // Caches false so the mode is known even before any configuration has been loaded.
      setValue(isRelease);
    }

    @Override
    void doCreateControl(Composite parent) {
      // The label and the radio panel each take one cell of the parent grid; the panel grabs the
      // extra horizontal space.
      Label label = new org.eclipse.swt.widgets.Label(parent, SWT.NONE);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1)
          .applyTo(label);
      label.setText(String.format("%s:", getLabel())); //$NON-NLS-1$
      Composite radioPanel = new Composite(parent, SWT.NONE);
      radioPanel.setFont(radioPanel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1)
          .applyTo(radioPanel);
      GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).margins(0, 0)
          .applyTo(radioPanel);
      // The decoration sits at the panel's top-left corner rather than on a single button.
      setControlDecoration(new ControlDecoration(radioPanel,
          SWT.TOP | SWT.LEFT));
      // Buttons are created in Mode order, so Apple Store fills the first of the two equal-width
      // columns.
      appleStoreButton = addButton(radioPanel, Mode.APPLE_STORE);
      inHouseButton = addButton(radioPanel, Mode.IN_HOUSE);
    }

    /**
     * Radio buttons that share one parent are mutually exclusive in SWT, and a click fires
     * widgetSelected on both the button being cleared and the one being set, so a change can push
     * the configuration update twice. Exceptions are logged so they do not escape the SWT event
     * loop.
     */
    private Button addButton(Composite radioPanel, Mode mode) {
      Button btn = new Button(radioPanel, SWT.RADIO);
      btn.setText(mode.label);
      btn.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent e) {
          try {
            updateLaunchConfigurationNow();
          } catch (Exception exception) {
            Logs.logError(exception, DeployUI.getDefault().getBundle());
          }
        }

        // Default selection is handled exactly like a normal selection.
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }
      });
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(btn);
      return btn;
    }

    @Override
    void performApply(ILaunchConfigurationWorkingCopy configuration) {

      // Only the in-house button is read: if it is not selected, APPLE_STORE is written, even when
      // neither button is selected.
      boolean isInHouse = (inHouseButton.getSelection());
      LaunchConfigurations.set(attr, isInHouse ? Mode.IN_HOUSE.value : Mode.APPLE_STORE.value,
          configuration);
      // The cache is touched only when it is unset or differs from the button state.
      if (fCurrentModeValue == null || fCurrentModeValue != isInHouse) {
        setValue(isInHouse);
      }
    }

    @Override
    void performSelect(ILaunchConfiguration configuration)
        throws CoreException {
      // Any stored value other than IN_HOUSE, compared case-insensitively, maps to Apple Store;
      // for example "in_house" selects In House, while a missing attribute becomes "" and selects
      // Apple Store.
      boolean isInHouse = Mode.IN_HOUSE.value.equalsIgnoreCase(Strings
          .nullToEmpty(LaunchConfigurations.getString(attr, configuration)));
      appleStoreButton.setSelection(!isInHouse);
      inHouseButton.setSelection(isInHouse);
      if (fCurrentModeValue == null || fCurrentModeValue != isInHouse) {
        setValue(isInHouse);
      }
    }

    /**
     * Only caches the mode; unlike the other bindings it does not refresh the decoration, since it
     * has no validator.
     */
    private void setValue(boolean newIsRelease) {
      this.fCurrentModeValue = newIsRelease;
    }

    /**
     * Mirrors the binding's enabled state onto both radio buttons.
     */
    @Override
    protected void enableChanged() {
      appleStoreButton.setEnabled(isEnabled());
      inHouseButton.setEnabled(isEnabled());
    }

  }

  /**
   * Two checkboxes choose the target devices. The attribute holds "iphone", "ipad" or
   * "iphone|ipad", and stays null when neither box is checked.
   */
  @Deprecated
  static final class TargetDevicesBinding extends AbstractBuildMobileBinding {

    enum Device {
      IPHONE("iPhone", "iphone"), //$NON-NLS-1$ //$NON-NLS-2$
      IPAD("iPad", "ipad"); //$NON-NLS-1$ //$NON-NLS-2$

      final String label, value;

      private Device(String label, String value) {
        this.label = label;
        this.value = value;
      }
    }

    private Button iPhoneButton, iPadButton;

    public TargetDevicesBinding(DeployLaunchAttribute attr,
        AbstractMobileBuildPart mobileBuildPart) {
      // Reports "Missing <label>" when getValueAsString gives null or "", which happens only when
      // neither checkbox is checked.
      super(attr, mobileBuildPart, new IValidator() {

        @Override
        public IStatus validate(AbstractBuildMobileBinding binding) {
          String v = binding.getValueAsString();
          if (Strings.isNullOrEmpty(v)) {
            return Statuses.getErrorStatus(null,
                "Missing " + binding.getLabel(), null); //$NON-NLS-1$
          }
          return null;
        }
      });
    }

    /**
     * Only whether the result is null matters to the validator. With only iPad checked it returns
     * "false", which is non-empty and so passes.
     */
    @Override
    String getValueAsString() {
      if (!iPhoneButton.getSelection() && !iPadButton.getSelection()) {
        return null;
      }
      return Boolean.toString(iPhoneButton.getSelection());
    }

    /**
     * Both devices are checked by default; the configuration itself is written later by
     * performApply.
     */
    @Override
    void setDefaults() {
      iPhoneButton.setSelection(true);
      iPadButton.setSelection(true);
    }

    @Override
    void doCreateControl(Composite parent) {
      Label label = new org.eclipse.swt.widgets.Label(parent, SWT.NONE);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1)
          .applyTo(label);
      label.setText(String.format("%s:", getLabel())); //$NON-NLS-1$
      Composite checkboxPanel = new Composite(parent, SWT.NONE);
      checkboxPanel.setFont(checkboxPanel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1)
          .applyTo(checkboxPanel);
      GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).margins(0, 0)
          .applyTo(checkboxPanel);
      setControlDecoration(new ControlDecoration(checkboxPanel,
          SWT.TOP | SWT.LEFT));
      iPhoneButton = addButton(checkboxPanel, Device.IPHONE);
      iPadButton = addButton(checkboxPanel, Device.IPAD);

    }

    /**
     * Checkbox version of the radio helper: each toggle pushes the configuration update at once
     * and logs any exception.
     */
    private Button addButton(Composite radioPanel, Device mode) {
      Button btn = new Button(radioPanel, SWT.CHECK);
      btn.setText(mode.label);
      btn.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent e) {
          try {
            updateLaunchConfigurationNow();
          } catch (Exception exception) {
            Logs.logError(exception, DeployUI.getDefault().getBundle());
          }
        }

        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }
      });
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(btn);
      return btn;
    }

    @Override
    void performApply(ILaunchConfigurationWorkingCopy configuration) {

      boolean isIPhone = (iPhoneButton.getSelection());
      boolean isIPad = (iPadButton.getSelection());

      // Worked values: both checked gives "iphone|ipad", only iPad gives "ipad", and none leaves
      // null.
      String attrValue = null;
      if (isIPhone) {
        attrValue = Device.IPHONE.value;
        if (isIPad) {
          attrValue += "|" + Device.IPAD.value; //$NON-NLS-1$
        }
      } else if (isIPad) {
        attrValue = Device.IPAD.value;
      }

      LaunchConfigurations.set(attr, attrValue, configuration);
    }

    @Override
    void performSelect(ILaunchConfiguration configuration)
        throws CoreException {
      // Substring matching restores both boxes from "iphone|ipad". A missing attribute reads as
      // "", so both boxes end up unchecked and the validator then reports the value as missing.
      boolean isIPhone = Strings
          .nullToEmpty(LaunchConfigurations.getString(attr, configuration))
          .contains(Device.IPHONE.value);
      boolean isIPad = Strings
          .nullToEmpty(LaunchConfigurations.getString(attr, configuration))
          .contains(Device.IPAD.value);

      iPhoneButton.setSelection(isIPhone);
      iPadButton.setSelection(isIPad);

      // This performSelect never calls a setValue, so it refreshes the decoration of every binding
      // in the part directly.
      updateValidationStatus();
    }

    /**
     * Walks all bindings of the owning part, not only this one, so every error marker matches the
     * newly loaded state.
     */
    private void updateValidationStatus() {
      // Update other widget validation status
      for (AbstractBuildMobileBinding binding : fMobileBuildPart
          .getAllBindings()) {
        binding.updateDecoration();
      }
    }

  }

  /**
   * Text field holding the path of a .p12 certificate. The path may contain project variables,
   * which getSourceCertificateFilePath resolves before the file is checked or opened.
   */
  static final class IOSCertificateBuildMobileBinding
      extends AbstractBuildMobileBinding {

    private Text fText;

    private String fCurrentValue;

    public IOSCertificateBuildMobileBinding(DeployLaunchAttribute attr,
        AbstractMobileBuildPart mobileBuildPart) {
      // The inherited check runs first and any status it returns wins; otherwise the path, once
      // its variables are resolved, must name an existing regular file.
      super(attr, mobileBuildPart, new NotEmptyValidator() {
        @Override
        public IStatus validate(AbstractBuildMobileBinding binding) {
          IStatus status = super.validate(binding);
          if (status != null) {
            return status;
          }
          String sourceCertificateFilePath = ((IOSCertificateBuildMobileBinding) binding)
              .getSourceCertificateFilePath();
          if (!new File(sourceCertificateFilePath).isFile()) {
            return Statuses.getErrorStatus(null,
                "The " + binding.getLabel() + " file is not available.",//$NON-NLS-1$ //$NON-NLS-2$
                null);
          }
          return null;
        }
      });
    }

    /**
     * Resolves project variables against the project's location on disk, but only when the project
     * is accessible; otherwise the raw text is returned. A blank value is returned unchanged, and
     * an unset one comes back as "".
     */
    String getSourceCertificateFilePath() {
      String sourceCertificateFilePath = getValueAsString();
      if (!Strings2.isBlank(sourceCertificateFilePath)) {
        IProject project = fMobileBuildPart.getTab().getProject();
        if (project != null && project.isAccessible()) {
          final File projectDir = project.getLocation().toFile();
          sourceCertificateFilePath = ProjectVariables.resolve(
              sourceCertificateFilePath,
              new ProjectVariables.IResolutionContext() {
                @Override
                public File getProjectDir() {
                  return projectDir;
                }

              });
        }
      }
      return sourceCertificateFilePath;
    }

    /**
     * Returns the cached value rather than the live text; the cache is updated by performApply,
     * performSelect and setDefaults.
     */
    @Override
    String getValueAsString() {
      return Strings.nullToEmpty(fCurrentValue);
    }

    @Override
    void setDefaults() {
      String value = ""; //$NON-NLS-1$
      // setText fires the modify listener and thus a configuration update, so the text is only
      // reset when the cache is not already empty.
      if (!Strings.nullToEmpty(fCurrentValue).equals(value)) {
        fText.setText(value);
        setValue(value);
      }
    }

    @Override
    void doCreateControl(Composite parent) {
      Label label = new Label(parent, SWT.NONE);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1)
          .applyTo(label);
      // The label comes from the attribute enum formatted as a phrase, not from getLabel.
      label.setText(String.format("%s:", Enums2.toString(attr, WordFormat.PHRASE))); //$NON-NLS-1$

      Composite panel = new Composite(parent, SWT.NONE);
      panel.setFont(panel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(panel);

      fText = new Text(panel, SWT.SINGLE | SWT.BORDER);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fText);

      // Every keystroke, and every programmatic setText, pushes the text into the launch
      // configuration.
      fText.addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          updateLaunchConfigurationNow();
        };
      });

      setControlDecoration(new ControlDecoration(fText, SWT.TOP | SWT.LEFT));

      // Right side
      Button fFileSystemButton = new Button(panel, SWT.PUSH);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false)
          .applyTo(fFileSystemButton);
      fFileSystemButton.setText("File System..."); //$NON-NLS-1$
      fFileSystemButton.addSelectionListener(new SelectionListener() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          handleBrowseFileSystem();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }
      });

      Button fVariablesButton = new Button(panel, SWT.PUSH);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false)
          .applyTo(fVariablesButton);
      fVariablesButton.setText("Variables..."); //$NON-NLS-1$
      fVariablesButton.addSelectionListener(new SelectionListener() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          handleInsertVariable();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }
      });

      // The column count comes from the children, three here (text plus two buttons), so the
      // layout must be applied after all of them are created.
      GridLayoutFactory.swtDefaults().numColumns(panel.getChildren().length).margins(0, 0)
          .applyTo(panel);
    }

    /**
     * A cancelled or failed dialog leaves everything unchanged. Otherwise the canonical path
     * replaces the text and the configuration is updated; any Throwable, including a failed
     * precondition, is logged.
     */
    final void handleBrowseFileSystem() {
      try {
        String ioPath = selectCertificateFile(
            SWT.OPEN, "Select " + getLabel(), fCurrentValue); //$NON-NLS-1$
        if (Strings.isNullOrEmpty(ioPath)) {
          return;
        }
        setPathOnText(ioPath);
        updateLaunchConfigurationNow();
      } catch (Throwable exception) {
        Logs.logError(exception, DeployUI.getDefault().getBundle());
      }
    }

    /**
     * SWT inserts at the caret and replaces any selected text; a null expression leaves the field
     * untouched.
     */
    final void handleInsertVariable() {
      try {
        String expr = chooseProjectVariableValue();
        if (expr == null) {
          return;
        }
        fText.insert(expr);
        updateLaunchConfigurationNow();
      } catch (Throwable exception) {
        Logs.logError(exception, DeployUI.getDefault().getBundle());
      }
    }

    /**
     * Opens a single-selection dialog limited to *.p12 files and returns the canonical path, or
     * null when the user cancels or canonicalization fails (that failure is logged).
     */
    private static String selectCertificateFile(int style, String title,
        String currentPath) {
      FileDialog dialog = new FileDialog(Workbenches.getActiveShell(),
          style | SWT.SINGLE);
      dialog.setText(title);
      if (!Strings.isNullOrEmpty(currentPath) && new File(currentPath).isFile()) {
        dialog.setFilterPath(currentPath);
      }
      dialog.setFilterExtensions(new String[] { "*.p12" }); //$NON-NLS-1$
      String ioPath = dialog.open();

      if (Strings.isNullOrEmpty(ioPath)) {
        return null;
      }
      File dir = new File(ioPath);
      try {
        return dir.getCanonicalPath();
      } catch (IOException e) {
        Logs.logError(e, DeployUI.getDefault().getBundle());
        return null;
      }
    }

    /**
     * Throws IllegalStateException when the path is not a regular file; handleBrowseFileSystem
     * catches and logs it.
     */
    private void setPathOnText(String ioPath)
        throws IOException {
      File file = new File(ioPath);
      Preconditions.checkState(file.isFile());
      ioPath = file.getCanonicalPath();
      fText.setText(ioPath);
    }

    /**
     * Writes the live text, not the cache, then syncs the cache so the decoration is refreshed.
     */
    @Override
    void performApply(ILaunchConfigurationWorkingCopy configuration) {
      String value = Strings.nullToEmpty(fText.getText());
      LaunchConfigurations.set(attr, value, configuration);
      if (!Strings.nullToEmpty(fCurrentValue).equals(value)) {
        setValue(value);
      }
    }

    @Override
    void performSelect(ILaunchConfiguration configuration)
        throws CoreException {
      // A missing attribute loads as "", which clears the field only if the cache held something
      // else.
      String value = Strings.nullToEmpty(LaunchConfigurations.getString(attr, configuration));
      if (!Strings.nullToEmpty(fCurrentValue).equals(value)) {
        fText.setText(value);
        setValue(value);
      }
    }

    /**
     * Normalizes null to "" and re-runs validation so the decoration matches the new value.
     */
    private void setValue(String newValue) {
      this.fCurrentValue = Strings.nullToEmpty(newValue);
      updateDecoration();
    }

  }

  /**
   * Read-only combo listing the .mobileprovision files in a project folder, with an Import button
   * that copies an external profile into that folder and selects it.
   */
  static final class ProvisioningProfileBuildMobileBindingWithImport
      extends AbstractBuildMobileBinding {

    /**
     * Project-relative folder made of the build mode's archive folder name followed by
     * /ProvisioningProfiles; combo entries have the form PP_REL_PATH + "/" + file name.
     */
    private static final String PP_REL_PATH = new StringBuilder(
        String.valueOf(DeployConstants.LaunchMode.BUILD.archiveFolderName)).append("/ProvisioningProfiles") //$NON-NLS-1$
            .toString();
    private static final String EXT = "mobileprovision"; //$NON-NLS-1$

    /**
     * Mirrors the combo entries index for index; updateItems rebuilds it, and both the validator
     * and selectItem read it.
     */
    private final List<String> items = Lists.newArrayList();

    private CCombo fCombo;

    private String fCurrentValue;

    private Button fImportButton;

    public ProvisioningProfileBuildMobileBindingWithImport(
        DeployLaunchAttribute attr, AbstractMobileBuildPart mobileBuildPart) {
      // Three checks in order: a value is set, it matches a listed item exactly (case-sensitive),
      // and the file is accessible in the project. The last check is skipped when the project is
      // not accessible.
      super(attr, mobileBuildPart, new IValidator() {

        @Override
        public IStatus validate(AbstractBuildMobileBinding binding) {
          String v = binding.getValueAsString();
          if (Strings.isNullOrEmpty(v)) {
            return Statuses.getErrorStatus(null,
                "Missing " + binding.getLabel(), null); //$NON-NLS-1$
          }
          if (!((ProvisioningProfileBuildMobileBindingWithImport) binding).items
              .contains(v)) {
            return Statuses.getErrorStatus(null,
                "The " + binding.getLabel() + " file is not accessible.", //$NON-NLS-1$ //$NON-NLS-2$
                null);
          }
          IProject project = binding.fMobileBuildPart.getTab().getProject();
          if (project != null && project.isAccessible()) {
            IFile f2 = project.getFile(new Path(v));
            if (!f2.isAccessible()) {
              return Statuses.getErrorStatus(null,
                  "The " + binding.getLabel() + " file is not accessible.", //$NON-NLS-1$ //$NON-NLS-2$
                  null);
            }
          }
          return null;
        }

      });
    }

    /**
     * Same dialog flow as the certificate picker, limited to *.mobileprovision files.
     */
    private static String selectMobileProvisionFile(int style, String title,
        String currentPath) {
      FileDialog dialog = new FileDialog(Workbenches.getActiveShell(),
          style | SWT.SINGLE);
      dialog.setText(title);
      if (!Strings.isNullOrEmpty(currentPath) && new File(currentPath).isFile()) {
        dialog.setFilterPath(currentPath);
      }
      dialog.setFilterExtensions(new String[] { "*.mobileprovision" }); //$NON-NLS-1$
      String ioPath = dialog.open();

      if (Strings.isNullOrEmpty(ioPath)) {
        return null;
      }
      File dir = new File(ioPath);
      try {
        return dir.getCanonicalPath();
      } catch (IOException e) {
        Logs.logError(e, DeployUI.getDefault().getBundle());
        return null;
      }
    }

    @Override
    void setDefaults() {
      String value = ""; //$NON-NLS-1$
      if (!Strings.nullToEmpty(fCurrentValue).equals(value)) {
        fCombo.select(-1);
        setValue(value);
      }
    }

    @Override
    void doCreateControl(Composite parent) {

      Label label = new org.eclipse.swt.widgets.Label(parent, SWT.NONE);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1)
          .applyTo(label);
      label.setText(String.format("%s:", getLabel())); //$NON-NLS-1$

      Composite panel = new Composite(parent, SWT.NONE);
      panel.setFont(panel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(panel);

      // Two columns: the combo grabs the width and the Import button sits after it.
      GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(panel);

      fCombo = new CCombo(panel, SWT.BORDER | SWT.READ_ONLY);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
          .applyTo(fCombo);

      fCombo.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent e) {
          updateLaunchConfigurationNow();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }
      });

      setControlDecoration(new ControlDecoration(fCombo, SWT.TOP | SWT.LEFT));

      fImportButton = new Button(panel, SWT.PUSH);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false)
          .applyTo(fImportButton);
      fImportButton.setText("Import..."); //$NON-NLS-1$
      fImportButton.addSelectionListener(new SelectionListener() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          handleImportButtonSelected();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }
      });
    }

    /**
     * The list is refreshed even when the dialog is cancelled. When a listed item matches the
     * target path case-insensitively, the user must confirm the overwrite, and declining stops the
     * import before anything is copied. After the copy, the new file is listed, selected and
     * written to the configuration.
     */
    final void handleImportButtonSelected() {
      try {
        IProject project = fMobileBuildPart.getTab().getProject();
        if (project == null || !project.isAccessible()) {
          MessageDialog.openWarning(Workbenches.getActiveShell(), "Warning", //$NON-NLS-1$
              "The project is not available."); //$NON-NLS-1$
          return;
        }
        String title = Enums2.toString(attr, WordFormat.PHRASE);
        String pathToImport = selectMobileProvisionFile(SWT.OPEN,
            title, null);
        updateItems();
        if (Strings.isNullOrEmpty(pathToImport)) {
          return;
        }
        File srcIOFile = new File(pathToImport);
        // Example: importing Team.mobileprovision gives PP_REL_PATH + "/Team.mobileprovision".
        String tgxFileRelPath = new StringBuilder(PP_REL_PATH).append('/')
            .append(srcIOFile.getName()).toString();
        for (String item : items) {
          if (tgxFileRelPath.equalsIgnoreCase(item)) {
            if (!MessageDialog.openQuestion(Workbenches.getActiveShell(), "Warning", //$NON-NLS-1$
                new StringBuilder("The ").append(getLabel()) //$NON-NLS-1$
                    .append(" '") //$NON-NLS-1$
                    .append(srcIOFile.getName())
                    .append("' already exists.\nOverwrite?").toString())) { //$NON-NLS-1$
              return;
            }
            IFile f = project.getFile(new Path(item));
            // Forced delete through the workspace, so a stale listing entry does not survive the
            // copy.
            f.delete(true, null);
          }
        }
        IFolder tgxFolder = project.getFolder(new Path(PP_REL_PATH));
        // Ensures the target folder exists before Files.copy writes into it on disk.
        Workspaces.createOrRefresh(tgxFolder, new NullProgressMonitor());
        IFile tgxFile = project.getFile(new Path(tgxFileRelPath));
        // The copy goes through java.io, outside the workspace API, so the workspace only sees the
        // new file after the following refresh.
        Files.copy(srcIOFile, tgxFile.getLocation().toFile());

        // Without this refresh, updateItems would list folder members that do not yet include the
        // copied file.
        Workspaces.createOrRefresh(tgxFolder, new NullProgressMonitor());

        updateItems();

        selectItem(tgxFileRelPath);

        updateLaunchConfigurationNow();
      } catch (Throwable exception) {
        Logs.logError(exception, DeployUI.getDefault().getBundle());
      }
    }

    /**
     * Profiles can be added or removed between calls, so the list is rebuilt before the saved
     * value is shown again.
     */
    @Override
    void performApply(ILaunchConfigurationWorkingCopy configuration) {
      String value = Strings.nullToEmpty(fCombo.getText());
      LaunchConfigurations.set(attr, value, configuration);
      updateItems();
      selectItem(value);
    }

    @Override
    void performSelect(ILaunchConfiguration configuration)
        throws CoreException {
      String value = Strings.nullToEmpty(LaunchConfigurations.getString(attr, configuration));
      updateItems();
      selectItem(value);
    }

    /**
     * Lookup is exact and case-sensitive. A value not in the list is still shown as combo text and
     * cached, and the validator then reports it as not accessible.
     */
    private void selectItem(String value) {
      int index = items.indexOf(value);
      if (index >= 0) {
        fCombo.select(index);
      } else {
        fCombo.setText(value);
      }
      setValue(value);
    }

    /**
     * Lists only direct members of the folder whose extension is mobileprovision in any case. A
     * missing or inaccessible project or folder, or a failing members() call, leaves the list
     * empty.
     */
    private void updateItems() {
      items.clear();
      IProject project = fMobileBuildPart.getTab()
          .getProject();
      if (project != null) {
        if (project.isAccessible()) {
          IFolder folder = project.getFolder(new Path(PP_REL_PATH));
          if (folder != null && folder.isAccessible()) {
            IResource[] children = null;
            try {
              children = folder.members();
            } catch (CoreException e) {
              // Silent catch here
            }
            if (children != null) {
              for (IResource child : children) {
                if (child instanceof IFile) {
                  IFile f = (IFile) child;
                  if (EXT.equalsIgnoreCase(f.getFileExtension())) {
                    items.add(f.getProjectRelativePath().toString());
                  }
                }
              }
            }
          }
        }
      }
      // Case-insensitive sorting fixes the display order, and items keeps the same order, so
      // indexOf in selectItem gives the matching combo index.
      if (!items.isEmpty()) {
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
      }
      fCombo.setItems(items.toArray(new String[0]));
    }

    private void setValue(String newValue) {
      this.fCurrentValue = Strings.nullToEmpty(newValue);
      updateDecoration();
    }

    @Override
    String getValueAsString() {
      return Strings.nullToEmpty(fCurrentValue);
    }

  }

  /**
   * Adds a required app identifier prefix field to the bindings shared across platforms.
   */
  @Override
  protected void fillExtraCommonAppBindings(
      List<AbstractBuildMobileBinding> commonAppBindings) {

    commonAppBindings.add(new TextBuildMobileBinding(
        DeployLaunchAttribute.APP_IDENTIFIER_PREFIX, this,
        new AbstractBuildMobileBinding.NotEmptyValidator(), SWT.NONE));
  }

  /**
   * The first character must be a hyphen or a Java identifier part; later characters may also be
   * dots. For example "com.example-app" passes and ".app" fails, and an empty string passes
   * because the loop never runs.
   */
  @Override
  boolean isValidateAppId(String javaPackageName) {

    boolean firstChar = true;
    for (char ch : javaPackageName.toCharArray()) {
      if (firstChar) {
        if (!validateAppIdChar(ch)) {
          return false;
        }
        firstChar = false;
      } else if (ch != '.' && !validateAppIdChar(ch)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void fillAttributesWithDefaultValue(
      List<ILaunchAttributeProvider> attrsWithDefaultValue) {
  }

  /**
   * Widens Java identifier parts with the hyphen: '-' and '_' are accepted, a space is not.
   */
  private static boolean validateAppIdChar(char ch) {
    if ('-' == ch) {
      return true;
    }
    return Character.isJavaIdentifierPart(ch);
  }

  /**
   * No iOS attribute has a computed default value.
   */
  @Override
  protected String doGetDefaultValue(ILaunchAttributeProvider attribute) {
    return null;
  }

  /**
   * Validator for the password field, built in fillBindings. It reads the certificate and password
   * binding fields when it runs, not when it is created.
   */
  private AbstractBuildMobileBinding.IValidator fIOCertificatePasswordValidator;

  private IOSDistributionBuildMobileBinding fIODistributionFileBinding;

  private IOSCertificateBuildMobileBinding fIOCertificateFileBinding;

  private TextBuildMobileBinding fIOCertificatePasswordBinding;

  @Override
  protected void fillBindings(List<BindingGroup> list) {
    // Non-OK results from the inherited check are returned first. An empty certificate path skips
    // the keystore check, leaving any file error to the certificate binding. Otherwise the file is
    // loaded as a PKCS12 keystore with the password, and the message of any failure becomes the
    // error; a wrong password surfaces as an IOException from load.
    fIOCertificatePasswordValidator = new AbstractBuildMobileBinding.NotEmptyValidator() {

      @Override
      public IStatus validate(AbstractBuildMobileBinding binding) {
        IStatus status = super.validate(binding);
        if (status != null && !status.isOK()) {
          return status;
        }
        // Uses the resolved path, so project variables in the certificate field are expanded
        // before the file is opened.
        String path = fIOCertificateFileBinding.getSourceCertificateFilePath();
        if (Strings.isNullOrEmpty(path)) {
          return null;
        }
        String password = fIOCertificatePasswordBinding.getValueAsString();
        String errorMessage = null;
        FileInputStream certStream = null;
        try {
          KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
          certStream = new FileInputStream(path);
          keyStore.load(certStream, password.toCharArray());
        } catch (KeyStoreException e) {
          errorMessage = e.getLocalizedMessage();
        } catch (NoSuchAlgorithmException e) {
          errorMessage = e.getLocalizedMessage();
        } catch (CertificateException e) {
          errorMessage = e.getLocalizedMessage();
        } catch (IOException e) {
          errorMessage = e.getLocalizedMessage();
        } finally {
          // Runs on every outcome, and tolerates the stream still being null when the
          // FileInputStream constructor threw.
          Closeables.closeQuietly(certStream);
        }
        if (errorMessage != null) {
          return Statuses.getErrorStatus(null,
              "The " + binding.getLabel() //$NON-NLS-1$
                  + " is invalid: " + errorMessage, //$NON-NLS-1$
              null);
        }
        return null;
      }
    };

    // These bindings are kept in fields before the group is built because the password validator
    // reaches them through the outer instance.
    fIODistributionFileBinding = new IOSDistributionBuildMobileBinding(
        DeployLaunchAttribute.IOS_DISTRIBUTION, this);
    fIOCertificateFileBinding = new IOSCertificateBuildMobileBinding(
        DeployLaunchAttribute.IOS_CERTIFICATE_IOFILE, this);
    fIOCertificatePasswordBinding = new TextBuildMobileBinding(
        DeployLaunchAttribute.IOS_CERTIFICATE_PASSWORD, this, fIOCertificatePasswordValidator,
        SWT.PASSWORD);

    // The list order sets the display order: mode, certificate, password, provisioning profile,
    // target devices.
    list.add(new BindingGroup(
        ImmutableList.of(fIODistributionFileBinding, // Mode
            fIOCertificateFileBinding, // Certificate location
            fIOCertificatePasswordBinding, // Certificate password
            new ProvisioningProfileBuildMobileBindingWithImport(
                DeployLaunchAttribute.IOS_PROVISIONING_PROFILE, this), // Local
                                                 // Provisioning Profiles
            new TargetDevicesBinding(DeployLaunchAttribute.IOS_TARGET_DEVICES, this))));

    // The keychain group field sits in its own group after the separator and has no validator.
    list.add(new Seperator());
    list.add(new BindingGroup(ImmutableList.of(
        new TextBuildMobileBinding(DeployLaunchAttribute.KEYCHAIN_GROUP, this, null, SWT.NONE))));

  }

}
