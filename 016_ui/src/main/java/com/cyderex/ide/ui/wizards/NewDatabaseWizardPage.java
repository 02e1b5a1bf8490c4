/*
 * Builds a wizard page that collects a JDBC connection and returns it as a key/value map from
 * getValues. createControl must run first, because it creates every widget the other methods read.
 * The type combo fills the sample URL and enables the verify button. Verify runs an Ant script
 * that writes its result to a temporary XML file, which is then read and reported. In the optional
 * run-time variant, adjustPropertyEnabledState keeps the connection fields disabled unless runtime
 * properties are checked and no JNDI name is given.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBConfig;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.classpath.AntClassPathBuilder;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.DomainModelHelper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Wizard page for configuring a JDBC database connection.
 */
public class NewDatabaseWizardPage extends WizardPage {

  /**
   * Used to prefill the count field and passed to putIntegerValue as its default. getValues also
   * stores it directly when no type is chosen.
   */
  private static final int DEFAULT_CONN_COUNT = 5;

  /**
   * Selects the run-time variant, which changes the title and description, omits the Name field,
   * and adds the runtime-properties checkbox, JNDI name and connection count fields.
   */
  private boolean optional;

  /**
   * Created only when optional is true, and every use of it sits behind that flag.
   */
  private Button rtPropsCheckbox;

  /**
   * Created only in the non-optional variant, where it is prefilled with "Database 1".
   */
  private Text nameText;

  private Combo typeCombo;

  private Text urlText;

  /**
   * Read-only display of the selected type's sample URL, filled by the type combo listener.
   */
  private Text sampleURLText;

  private Text usernameText;

  private Text passwordText;
  
  /**
   * When checked, getValues encrypts a non-empty password before returning it.
   */
  private Button cryptedPswBtn;

  /**
   * Created only in the optional variant, where it starts at "5".
   */
  private Text connCountText;
  
  /**
   * Created only in the optional variant. A non-empty value disables the direct connection fields
   * there.
   */
  private Text jndiNameText;

  private Button verifyButton;

  public NewDatabaseWizardPage(String pageName, boolean optional) {
    super(pageName);
    this.optional = optional;
    if (!optional) {
      setTitle("Create Database Connection");
      setDescription("Configure the JDBC-enabled database connection");
    } else {
      setTitle("Create Run-Time Database Connection");
      setDescription("Configure the run-time JDBC-enabled database connection");
    }
    // Stays incomplete until createControl builds the widgets and marks the page complete.
    setPageComplete(false);
  }

  public Map<String, Object> getValues() {
    Map<String, Object> values = new HashMap<String, Object>();
    if (optional) {
      DialogUtils.putBooleanValue(rtPropsCheckbox, "runtimeProperties", values);
    }
    DialogUtils.putStringValue(nameText, "name", values);

    // An empty type counts as "no connection". The else branch then fills every connection key
    // with an empty value and the count with 5, so callers never see missing keys.
    if (!typeCombo.getText().equals("")) {
      DialogUtils.putStringValue(typeCombo, "type", values);
      DialogUtils.putStringValue(urlText, "url", values);
      DialogUtils.putStringValue(usernameText, "username", values);
      DialogUtils.putStringValue(passwordText, "password", values);
      DialogUtils.putBooleanValue(cryptedPswBtn, "cryptedPassword", values);

      // The boolean stored just above is replaced by the string "true". A non-empty password is
      // replaced by its PasswordHelper.encrypt form, while an empty or absent password is left as
      // is.
      if (cryptedPswBtn.getSelection()) {
        values.put("cryptedPassword", "true");
        String psw = (String) values.get("password");

        if (psw != null && !psw.equals("")) {
          psw = PasswordHelper.encrypt(psw);
          values.put("password", psw);
        }
      }
      DialogUtils.putIntegerValue(connCountText, "connectionCount", values,
          DEFAULT_CONN_COUNT);
      DialogUtils.putStringValue(jndiNameText, "jndiName", values);
    } else {
      values.put("type", "");
      values.put("url", "");
      values.put("username", "");
      values.put("password", "");
      values.put("cryptedPassword", "");
      values.put("connectionCount", DEFAULT_CONN_COUNT);
      values.put("jndiName", "");
    }
    return values;
  }
  
  @Override
  public void createControl(Composite parent) {
   
    initializeDialogUnits(parent);

    Composite topLevel = new Composite(parent, SWT.NONE);
    topLevel.setLayout(new GridLayout());
    topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
    topLevel.setFont(parent.getFont());

    Composite generalArea = new Composite(topLevel, SWT.NONE);
    generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GridLayout generalGridLayout = new GridLayout(2, false);
    generalGridLayout.marginWidth = 0;
    generalGridLayout.marginHeight = 0;
    generalArea.setLayout(generalGridLayout);
    if (!optional) {
      nameText = DialogUtils.createStringField(generalArea, "Name:");
      nameText.setText("Database 1");
    }
    // Fetched once and captured by the verify and combo listeners below.
    IDBConfig dbConfig = DBPlugin.getDefault().getDBConfig();
    List<String> dbTypeNames = new ArrayList<String>(DomainModelHelper.getDatabaseTypeNames());
    // Index 0 holds an empty name so the combo can express "no database type", which getValues
    // treats as no connection.
    dbTypeNames.add(0, ""); // add an empty DB-type name
    if (optional) {
      rtPropsCheckbox = DialogUtils.createCheckBoxField(generalArea, "Runtime Properties");
      jndiNameText = DialogUtils.createStringField(generalArea, "JNDI Name:");
      connCountText = DialogUtils.createStringField(generalArea, "Nr. of Connections:");
      connCountText.setText(DEFAULT_CONN_COUNT + "");
    }
    typeCombo = DialogUtils.createComboField(generalArea, "Type:",
        dbTypeNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
    urlText = DialogUtils.createStringField(generalArea, "URL:");
    sampleURLText = DialogUtils.createStringField(generalArea, "Sample URL:");
    sampleURLText.setEditable(false);
    usernameText = DialogUtils.createStringField(generalArea, "Username:");
    passwordText = DialogUtils.createStringField(generalArea, "Password:");
    passwordText.setEchoChar('*');
    cryptedPswBtn = DialogUtils.createCheckBoxField(generalArea, "Crypted:");
    verifyButton = DialogUtils.createButton(generalArea, "Verify the Connection..");
    // Disabled until a recognized type is selected, because testConnection needs that type's
    // driver class and driver files.
    verifyButton.setEnabled(false);
    verifyButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        testConnection(dbConfig);        
      }
    });
    
    typeCombo.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        // Looks up the combo text in the DB config. A match shows its sample URL and enables
        // verify. No match clears the sample and disables verify.
        IDBType dbType = dbConfig.getDBTypeByName(typeCombo.getText());
        if (dbType != null) {
          sampleURLText.setText(dbType.getSampleURL());
          verifyButton.setEnabled(true);
        }
        else {
          sampleURLText.setText("");
          verifyButton.setEnabled(false);
        }
      }
    });
    if (optional) {
      rtPropsCheckbox.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          adjustPropertyEnabledState();
        }
      });
      // Starts unchecked, so the adjustPropertyEnabledState call below disables the JNDI field and
      // all connection fields until the user checks the box.
      rtPropsCheckbox.setSelection(false);
      // Re-evaluated on each key release: typing a JNDI name disables the direct connection
      // fields, and clearing it re-enables them.
      jndiNameText.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
          adjustPropertyEnabledState();     
        }
      });
      adjustPropertyEnabledState();
    }
    
    // The page counts as complete as soon as it is built, so no field is mandatory.
    setPageComplete(true);
    setErrorMessage(null);
    setMessage(null);
    setControl(topLevel);

    // The help context id joins the plugin prefix with the simple class name, giving
    // com.cyderex.ide.ui.NewDatabaseWizardPage.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
        "com.cyderex.ide.ui." + this.getClass().getSimpleName());
  
  }

  /**
   * Runs the default target of the SQL.xml Ant script from the com.cyderex.commons.db bundle, with
   * the form values as user properties. It then reads the XML the script wrote to outputPath. A
   * root element named DBError means failure, and its ErrorMessage and StackTrace texts are shown;
   * any other root means success. Any exception opens an exception dialog instead.
   */
  private void testConnection(IDBConfig dbConfig) {
    File outputFile = null;
    try {
      Map<String, String> properties = new HashMap<String, String>();
      // The temporary file receives the script's result. deleteOnExit is a backup for the explicit
      // delete in finally.
      outputFile = File.createTempFile("wrdb", ".xml");
      outputFile.deleteOnExit();
      properties.put("outputPath", outputFile.getAbsolutePath());
      IDBType dbType = dbConfig.getDBTypeByName(typeCombo.getText());
      properties.put("eclipse.home", Platform.getInstallLocation().getURL().getFile());
      properties.put("cyderex.classpath.file", AntClassPathBuilder.createClassPath(null));
      properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
      // An empty driver list becomes "dummy.jar", so the driverFiles property is never empty.
      properties.put("driverFiles", StringUtils.defaultIfEmpty(
          dbType.getDriverFileNames(), "dummy.jar"));
      properties.put("driverClass", dbType.getDriverClass());
      properties.put("url", urlText.getText());
      properties.put("username", usernameText.getText());
      properties.put("password", passwordText.getText());

      Bundle commonsDBBundle = Platform.getBundle("com.cyderex.commons.db");
      // FileLocator.toFileURL yields a file: URL, extracting the entry to disk when needed, so Ant
      // can parse it as a plain File.
      URL antScriptURL = FileLocator.toFileURL(commonsDBBundle.getEntry("SQL.xml"));
      File antScriptFile = new File(antScriptURL.getFile());
      Project project = new Project();
      project.init();
      ProjectHelper helper = ProjectHelper.getProjectHelper();
      // These are set as user properties before parse, so property definitions inside the script
      // cannot override them.
      for (Map.Entry<String, String> prop : properties.entrySet()) {
        project.setUserProperty(prop.getKey(), prop.getValue());
      }
      // The helper reference and ant.file are registered before parsing, so the script sees its
      // own location while it is being read.
      project.addReference("ant.projectHelper", helper);
      project.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
      helper.parse(project, antScriptFile);
      project.executeTarget(project.getDefaultTarget());

      SAXReader saxReader = new SAXReader();
      Document outputDoc = saxReader.read(outputFile);
      Element rootElem = outputDoc.getRootElement();
      // A script-reported failure returns early to skip the success dialog. The finally block
      // still deletes the output file.
      if (rootElem != null && rootElem.getName().equals("DBError")) {
        Element message = (Element) rootElem.selectSingleNode("ErrorMessage");
        Element stackTrace = (Element) rootElem.selectSingleNode("StackTrace");
        ExceptionDialog.openException(Workbenches.getActiveShell(),
            "Connection Problems", "An exception occurred opening the database connection.",
            message.getText(), stackTrace.getText());
        return;
      }
      MessageDialog.openInformation(Workbenches.getActiveShell(), "Connection Success",
          "Connection successfully verified.");
    } catch (Exception e) {
      ExceptionDialog.openException(Workbenches.getActiveShell(), "Connection Problems",
          "An exception occurred opening the database connection.", e);
    } finally {
      if (outputFile != null) {
        outputFile.delete();
      }
    }
  }

  /**
   * Applies the run-time variant's enablement. The JNDI field follows the checkbox, and the
   * connection fields, including the count, are enabled only when the box is checked and the JNDI
   * name is empty. For example, checked with JNDI "jdbc/app" disables them, and checked with an
   * empty JNDI enables them. Verify additionally needs a non-empty type.
   */
  private void adjustPropertyEnabledState() {
    jndiNameText.setEnabled(rtPropsCheckbox.getSelection());
    boolean enabled = (jndiNameText.getText().equals("") && rtPropsCheckbox.getSelection());
    typeCombo.setEnabled(enabled);
    sampleURLText.setEnabled(enabled);
    urlText.setEnabled(enabled);
    usernameText.setEnabled(enabled);
    passwordText.setEnabled(enabled);
    cryptedPswBtn.setEnabled(enabled);
    connCountText.setEnabled(enabled);
    verifyButton.setEnabled(enabled && !typeCombo.getText().equals(""));
  }
  
}
