/*
 * Builds the "Cloud Account" group of a deploy launch tab, with one linked combo row each for
 * service, application, environment and bucket, and a link on each row that creates a new remote
 * item. Picking a service refills the application and bucket lists, and the application in turn
 * drives the environment list. Parallel id lists turn a combo index back into the id kept in the
 * launch configuration. select copies the four stored attributes into the widgets and performApply
 * writes them back, both under the isUpdating flag so that widget events fired during those bulk
 * changes do not ask the tab to refresh. doCreateControl must run before any method that touches
 * the widgets or the tab, because those fields stay null until it does.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.eclipse.cloud.ui.wizards.NewCloudServiceWizard;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.CloudPropertiesProvider;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A tab part fixed to one CloudServiceType; only accounts of that type are offered in the service
 * combo, and validity is reported to the tab through getStatus and isValid.
 */
final class CloudServicePart extends AbstractTabPartWithStatus {
    // Always false: the service and application selection checks are switched off
    private static final boolean ENABLE_VALIDATIONS = "".equals("2");
    /**
     * Set by doCreateControl; used to request dialog refreshes and to read the current project for
     * the default application name.
     */
    private AbstractDeployTab tab;
    /**
     * Filter applied by getServiceNames and getServiceIds, and the preset type for the new-service
     * wizard.
     */
    private final CloudServiceType serviceType;
    private ControlDecoration serviceComboDecoration;
    private Combo serviceCombo;
    /**
     * Last service id pushed through setCurrentServiceId; the provider queries and create actions
     * all use it, and it may hold typed text or null rather than a listed id.
     */
    private String currentServiceId;
    private Hyperlink applicationHyperlink;
    private ControlDecoration applicationComboDecoration;
    private Combo applicationCombo;
    /**
     * Reset to null by serviceChanged and then set to the first application when the refilled list
     * is not empty.
     */
    private String currentApplicationId;
    private Hyperlink environmentHyperlink;
    private ControlDecoration environmentComboDecoration;
    private Combo environmentCombo;
    private String currentEnvironmentId;
    private Hyperlink bucketHyperlink;
    private ControlDecoration bucketComboDecoration;
    private Combo bucketCombo;
    private String currentBucketId;
    /**
     * Computed once from the display's hyperlink settings and shared by all four links so they
     * look alike.
     */
    private Color hyperlinkColor;
    /**
     * True only while select or performApply runs; it suppresses refresh requests and makes a
     * nested select or performApply return at once.
     */
    private boolean isUpdating;
    /**
     * Index-aligned with the application combo items: item i is shown by name and stands for
     * applicationIds.get(i). serviceChanged rebuilds both together.
     */
    private final List<String> applicationIds = Lists.newArrayList();
    /**
     * Index-aligned with the environment combo items; rebuilt by applicationChanged.
     */
    private final List<String> environmentIds = Lists.newArrayList();
    /**
     * Index-aligned with the bucket combo items; rebuilt by serviceChanged.
     */
    private final List<String> bucketIds = Lists.newArrayList();

    /**
     * Lets one listener object be registered for both text edits and list picks on a combo.
     */
    private interface ComboListener extends ModifyListener, SelectionListener {
    }

    /**
     * A null type is rejected by the check with a NullPointerException, so no part exists without
     * a type.
     */
    CloudServicePart(CloudServiceType serviceType) {
        this.serviceType = serviceType;
        Preconditions.checkNotNull(serviceType);
    }

    /**
     * Dropped while isUpdating is set, so the programmatic combo changes made by select and
     * performApply do not trigger a refresh that would re-enter them.
     */
    private void updateLaunchConfigurationDialog() {
        if (this.isUpdating) {
            return;
        }
        this.tab.updateLaunchConfigurationDialog();
    }

    @Override // com.cyderex.ide.deploy.ui.launching.tabs.AbstractTabPart
    void doCreateControl(Composite parent, AbstractDeployTab tab) {
        this.tab = tab;
        // Any change in any combo, typed or picked, asks the tab to refresh; a default selection
        // such as pressing Enter is handled like an ordinary pick.
        ComboListener comboListener = new ComboListener() {
            @Override // org.eclipse.swt.events.ModifyListener
            public void modifyText(ModifyEvent e) {
                CloudServicePart.this.updateLaunchConfigurationDialog();
            }

            @Override // org.eclipse.swt.events.SelectionListener
            public void widgetSelected(SelectionEvent e) {
                CloudServicePart.this.updateLaunchConfigurationDialog();
            }

            @Override // org.eclipse.swt.events.SelectionListener
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        };
        Group group = new Group(parent, SWT.NONE);
        group.setText("Cloud Account");
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(group);
        // Two columns: the link acting as label, then its combo, for each of the four rows.
        GridLayoutFactory.swtDefaults().numColumns(2).spacing(7, 5).applyTo(group);
        // The colour comes from the display's hyperlink settings and is kept for later calls, so a
        // second doCreateControl reuses it.
        if (this.hyperlinkColor == null) {
            this.hyperlinkColor = new HyperlinkSettings(group.getDisplay()).getActiveForeground();
        }
        Hyperlink serviceHyperlink = new Hyperlink(group, SWT.NONE);
        serviceHyperlink.setUnderlined(true);
        serviceHyperlink.setForeground(this.hyperlinkColor);
        serviceHyperlink.setText("Service:");
        serviceHyperlink.setToolTipText("Create new service");
        serviceHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override // org.eclipse.ui.forms.events.IHyperlinkListener
            public void linkActivated(HyperlinkEvent e) {
                CloudServicePart.this.createNewService();
            }
        });
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(serviceHyperlink);
        // Read-only, so the user picks from the listed accounts and cannot type a free id here.
        this.serviceCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
        this.serviceComboDecoration = new ControlDecoration(this.serviceCombo, SWT.LEFT | SWT.TOP);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(this.serviceCombo);
        this.serviceCombo.addSelectionListener(comboListener);
        this.serviceCombo.addModifyListener(comboListener);
        this.applicationHyperlink = new Hyperlink(group, SWT.NONE);
        this.applicationHyperlink.setText("Application:");
        this.applicationHyperlink.setToolTipText("Create new application");
        this.applicationHyperlink.setUnderlined(true);
        this.applicationHyperlink.setForeground(this.hyperlinkColor);
        // Stays disabled until serviceChanged learns whether the selected account can create
        // applications.
        this.applicationHyperlink.setEnabled(false);
        this.applicationHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override // org.eclipse.ui.forms.events.IHyperlinkListener
            public void linkActivated(HyperlinkEvent e) {
                CloudServicePart.this.createNewApplication();
            }
        });
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(this.applicationHyperlink);
        this.applicationCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
        this.applicationComboDecoration = new ControlDecoration(this.applicationCombo, SWT.LEFT | SWT.TOP);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(this.applicationCombo);
        this.applicationCombo.addSelectionListener(comboListener);
        this.applicationCombo.addModifyListener(comboListener);
        this.environmentHyperlink = new Hyperlink(group, SWT.NONE);
        this.environmentHyperlink.setText("Environment:");
        this.environmentHyperlink.setToolTipText("Create new environment");
        this.environmentHyperlink.setUnderlined(true);
        this.environmentHyperlink.setForeground(this.hyperlinkColor);
        this.environmentHyperlink.setEnabled(false);
        this.environmentHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override // org.eclipse.ui.forms.events.IHyperlinkListener
            public void linkActivated(HyperlinkEvent e) {
                CloudServicePart.this.createNewEnvironment();
            }
        });
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(this.environmentHyperlink);
        // Editable, so an environment id not in the list can be typed; performApply stores that
        // text when no item is selected.
        this.environmentCombo = new Combo(group, SWT.DROP_DOWN);
        this.environmentComboDecoration = new ControlDecoration(this.environmentCombo, SWT.LEFT | SWT.TOP);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(this.environmentCombo);
        this.environmentCombo.addSelectionListener(comboListener);
        this.environmentCombo.addModifyListener(comboListener);
        this.bucketHyperlink = new Hyperlink(group, SWT.NONE);
        this.bucketHyperlink.setText("Bucket:");
        this.bucketHyperlink.setToolTipText("Create new bucket");
        this.bucketHyperlink.setUnderlined(true);
        this.bucketHyperlink.setForeground(this.hyperlinkColor);
        this.bucketHyperlink.setEnabled(false);
        this.bucketHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override // org.eclipse.ui.forms.events.IHyperlinkListener
            public void linkActivated(HyperlinkEvent e) {
                CloudServicePart.this.createNewBucket();
            }
        });
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(this.bucketHyperlink);
        // Editable like the environment combo; typed text is stored as the bucket id when nothing
        // in the list is selected.
        this.bucketCombo = new Combo(group, SWT.DROP_DOWN);
        this.bucketComboDecoration = new ControlDecoration(this.bucketCombo, SWT.LEFT | SWT.TOP);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(this.bucketCombo);
        this.bucketCombo.addSelectionListener(comboListener);
        this.bucketCombo.addModifyListener(comboListener);
    }

    /**
     * Opens the new-service wizard preset to this part's type and, once a service was created,
     * refills the service combo and selects it. A cancelled wizard yields no service, and the
     * method returns without touching the combo.
     */
    private void createNewService() {
        NewCloudServiceWizard wizard = new NewCloudServiceWizard();
        wizard.setPredefinedServiceType(this.serviceType);
        Wizards.openDialog(Workbenches.getActiveShell(), wizard);
        ICloudService newCloudService = wizard.getNewCloudService();
        if (newCloudService == null) {
            return;
        }
        String newServiceId = newCloudService.getId();
        this.serviceCombo.setItems(getServiceNames());
        // Names and ids are both built from the service list with the same type filter and order,
        // so index i of one matches index i of the other while the list does not change between
        // the calls.
        int serviceIndex = getServiceIds().indexOf(newServiceId);
        if (serviceIndex < 0) {
            Logs.logError(null, "New created service " + newCloudService + " is not found!", DeployUI.getDefault().getBundle());
        }
        // A missing service is logged above and then left unselected rather than selecting a wrong
        // entry.
        if (serviceIndex >= 0) {
            this.serviceCombo.select(serviceIndex);
        }
        // Runs from a link click, outside select and performApply, so the flag must be clear;
        // otherwise the refresh request below would be dropped silently.
        Preconditions.checkState(!this.isUpdating);
        // A programmatic select fires no selection event, so the refresh has to be requested
        // explicitly here.
        updateLaunchConfigurationDialog();
    }

    /**
     * Prompts for a new application name, creates it on the account through the provider, then
     * reloads the lists and selects the new entry by name. Accounts of the IOpenShiftService kind
     * also get a domain field, and an unknown domain is created before the application.
     */
    private void createNewApplication() {
        com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudApplicationInfo newCloudApplication = null;
        try {
            // A failed check throws here and is caught by the Throwable handler below, which shows
            // its message in an error dialog.
            com.google.common.base.Preconditions.checkArgument(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudApplicationCreation(this.currentServiceId), "The selected cloud account does not support the remote application creation");
            // Snapshot of the names shown when the dialog opens; the validators reject names
            // already in it.
            final java.util.Collection<java.lang.String> namesAlreadyUsed = java.util.Arrays.asList(this.applicationCombo.getItems());
            java.lang.String applicationName = null;
            org.eclipse.core.resources.IProject currentProject = this.tab.getWebProjectPropertiesProvider().getProject();
            com.cyderex.cloud.model.ICloudService cloudService = com.cyderex.ide.deploy.ui.CloudPropertiesProvider.getCloudService(this.currentServiceId);
            if (cloudService instanceof com.cyderex.cloud.model.IOpenShiftService) {
                final java.util.Set<java.lang.String> domains = com.cyderex.ide.deploy.ui.CloudPropertiesProvider.getOpenShiftDomains(this.currentServiceId);
                // The first field offers the known domains; the second starts with the project
                // name, or empty when there is no current project.
                com.cyderex.ide.deploy.ui.dialogs.MultiInputDialog multiDialog = new com.cyderex.ide.deploy.ui.dialogs.MultiInputDialog(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell(), "New Application", "Domain Name (choose among the ones below or insert a new one):", "Application Name:", domains, currentProject != null ? currentProject.getName() : "", new org.eclipse.jface.dialogs.IInputValidator() {
                    // Returning null accepts the input; any returned message is shown by the
                    // dialog and keeps OK disabled.
                    public java.lang.String isValid(java.lang.String newText) {
                        if (com.cyderex.commons.base.Strings2.isBlank(newText)) {
                            return "Invalid blank name";
                        }
                        for (java.lang.String domain : domains) {
                            if (namesAlreadyUsed.contains(newText.toLowerCase())) {
                                return newText + " application already exists";
                            }
                        }
                        return null;
                    }
                });
                // A cancelled dialog leaves newCloudApplication null.
                if (multiDialog.open() == Window.OK) {
                    applicationName = multiDialog.getSecondValue();
                    java.lang.String domainName = multiDialog.getValue();
                    // A domain typed by the user and not in the known set must exist on the
                    // account before an application can be placed in it.
                    if (!domains.contains(multiDialog.getValue())) {
                        try {
                            com.cyderex.ide.deploy.ui.CloudPropertiesProvider.createOpenShiftDomain(this.currentServiceId, domainName);
                        } catch (java.lang.Exception e) {
                            // A failure wrapped in InvocationTargetException is unwrapped; an
                            // OpenShiftException inside gets a plain message dialog, and every
                            // other failure gets the full exception dialog. Both paths return
                            // without creating the application.
                            if (e instanceof java.lang.reflect.InvocationTargetException) {
                                java.lang.Throwable target = ((java.lang.reflect.InvocationTargetException) e).getTargetException();
                                if (target instanceof com.openshift.client.OpenShiftException) {
                                    org.eclipse.jface.dialogs.MessageDialog.openError(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell(), "An error occurred", ((com.openshift.client.OpenShiftException) target).getMessage());
                                    return;
                                }
                            }
                            com.cyderex.commons.mf.ui.dialogs.ExceptionDialog.openException(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell(), "An error occurred", "An error occurred while creating the OpenShift domain", e);
                            return;
                        }
                    }
                    newCloudApplication = com.cyderex.ide.deploy.ui.CloudPropertiesProvider.createCloudApplicationInfo(this.currentServiceId, applicationName, domainName);
                }
            } else {
                // Accounts without domains get a single name field, prefilled with the project
                // name when there is one.
                org.eclipse.jface.dialogs.InputDialog inputDialog = new org.eclipse.jface.dialogs.InputDialog(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell(), "New Application", "Name:", currentProject != null ? currentProject.getName() : "", new org.eclipse.jface.dialogs.IInputValidator() {
                    public java.lang.String isValid(java.lang.String newText) {
                        if (com.cyderex.commons.base.Strings2.isBlank(newText)) {
                            return "Invalid blank name";
                        }
                        if (namesAlreadyUsed.contains(newText)) {
                            return newText + " application already exists";
                        }
                        return null;
                    }
                });
                if (inputDialog.open() == Window.OK) {
                    applicationName = inputDialog.getValue();
                }
                // Cancel leaves the name null and an empty value also ends here, so nothing is
                // created in either case.
                if (com.google.common.base.Strings.isNullOrEmpty(applicationName)) {
                    return;
                }
                // An empty domain is passed for accounts that have no domains.
                newCloudApplication = com.cyderex.ide.deploy.ui.CloudPropertiesProvider.createCloudApplicationInfo(this.currentServiceId, applicationName, "");
            }
        } catch (java.lang.Throwable exception) {
            new com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder().shell(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell()).title("Error").message("An error occurred creating a new application on a cloud account").exception(exception).build().open();
        }
        if (newCloudApplication == null) {
            return;
        }
        // Reloads the application and bucket lists from the provider so the new application can be
        // found; this also resets the current application and picks the first entry.
        serviceChanged();
        boolean found = false;
        int index = 0;
        // The combo shows names, so the new entry is found by matching its name; selecting it then
        // reloads the environment list for the application.
        for (java.lang.String item : this.applicationCombo.getItems()) {
            if (item.equals(newCloudApplication.name)) {
                this.applicationCombo.select(index);
                applicationChanged();
                found = true;
                break;
            } else {
                index++;
            }
        }
        if (!found) {
            com.cyderex.commons.eclipse.core.runtime.Logs.logError(null, "New created application " + newCloudApplication + " is not found!", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
        }
        // Same flag rule as in createNewService: the refresh below must not be dropped.
        com.google.common.base.Preconditions.checkState(!this.isUpdating);
        updateLaunchConfigurationDialog();
    }

    /**
     * Prompts for a new environment name, creates it on the account, refills the environment list
     * and selects the new entry by name. Blank names and names already listed are rejected by the
     * validator before OK is possible.
     */
    private void createNewEnvironment() {
        com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudEnvironmentInfo newCloudEnvironment = null;
        try {
            com.google.common.base.Preconditions.checkArgument(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudEnvironmentCreation(this.currentServiceId), "The selected cloud account does not support the remote environment creation");
            // Snapshot of the environment names at dialog open, used for the duplicate check.
            final java.util.Collection<java.lang.String> namesAlreadyUsed = java.util.Arrays.asList(this.environmentCombo.getItems());
            org.eclipse.jface.dialogs.InputDialog inputDialog = new org.eclipse.jface.dialogs.InputDialog(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell(), "New Environment", "Name:", "", new org.eclipse.jface.dialogs.IInputValidator() {
                public java.lang.String isValid(java.lang.String newText) {
                    if (com.cyderex.commons.base.Strings2.isBlank(newText)) {
                        return "Invalid blank name";
                    }
                    if (namesAlreadyUsed.contains(newText)) {
                        return newText + " environment already exists";
                    }
                    return null;
                }
            });
            java.lang.String environmentName = null;
            if (inputDialog.open() == Window.OK) {
                environmentName = inputDialog.getValue();
            }
            // Cancel or an empty value ends the action before anything is created remotely.
            if (com.google.common.base.Strings.isNullOrEmpty(environmentName)) {
                return;
            }
            newCloudEnvironment = com.cyderex.ide.deploy.ui.CloudPropertiesProvider.createCloudEnvironmentInfo(this.currentServiceId, environmentName);
        } catch (java.lang.Throwable e) {
            new com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder().shell(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell()).title("Error").message("An error occurred creating a new environment on a cloud account").exception(e).build().open();
        }
        if (newCloudEnvironment == null) {
            return;
        }
        // The environment list is refilled through applicationChanged, which keeps the current
        // application and reloads its environments.
        applicationChanged();
        boolean found = false;
        int index = 0;
        // Matched by the name the provider returned, since the combo lists names.
        for (java.lang.String item : this.environmentCombo.getItems()) {
            if (item.equals(newCloudEnvironment.name)) {
                this.environmentCombo.select(index);
                found = true;
                break;
            } else {
                index++;
            }
        }
        // The new environment is logged as missing instead of selecting another entry when the
        // refreshed list lacks it.
        if (!found) {
            com.cyderex.commons.eclipse.core.runtime.Logs.logError(null, "New created environment " + newCloudEnvironment + " is not found!", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
        }
        com.google.common.base.Preconditions.checkState(!this.isUpdating);
        updateLaunchConfigurationDialog();
    }

    /**
     * Prompts for a bucket name, creates the bucket with a time-stamped suffix, then reloads the
     * lists and selects the new bucket by the name the provider returned.
     */
    private void createNewBucket() {
        com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudBucketInfo newCloudBucket = null;
        // Taken once before the dialog opens, at minute precision, so the suffix reflects when the
        // action started rather than when OK was pressed.
        java.lang.String ts = new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date(java.lang.System.currentTimeMillis()));
        try {
            com.google.common.base.Preconditions.checkArgument(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudBucketCreation(this.currentServiceId), "The selected cloud account does not support the remote bucket creation");
            // Snapshot of the bucket names at dialog open, used for the duplicate check.
            final java.util.Collection<java.lang.String> namesAlreadyUsed = java.util.Arrays.asList(this.bucketCombo.getItems());
            org.eclipse.jface.dialogs.InputDialog inputDialog = new org.eclipse.jface.dialogs.InputDialog(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell(), "New Bucket", "Name:", "", new org.eclipse.jface.dialogs.IInputValidator() {
                public java.lang.String isValid(java.lang.String newText) {
                    if (com.cyderex.commons.base.Strings2.isBlank(newText)) {
                        return "Invalid blank name";
                    }
                    if (namesAlreadyUsed.contains(newText)) {
                        return newText + " bucket already exists";
                    }
                    // After the blank and duplicate checks, any non-null status from
                    // validateBucket blocks OK and shows its message.
                    org.eclipse.core.runtime.IStatus status = com.cyderex.ide.deploy.ui.CloudPropertiesProvider.validateBucket(newText);
                    if (status != null) {
                        return status.getMessage();
                    }
                    return null;
                }
            });
            java.lang.String bucketName = null;
            if (inputDialog.open() == Window.OK) {
                bucketName = inputDialog.getValue();
            }
            // Cancel or an empty value ends the action before any remote call.
            if (com.google.common.base.Strings.isNullOrEmpty(bucketName)) {
                return;
            }
            // The name sent is the typed text plus "-", the twelve-digit year-to-minute stamp and
            // "-wars"; for input "site" it becomes "site-" followed by those digits and "-wars".
            // The validators above saw only the typed text.
            newCloudBucket = com.cyderex.ide.deploy.ui.CloudPropertiesProvider.createCloudBucketInfo(this.currentServiceId, bucketName + "-" + ts + "-wars");
        } catch (java.lang.Throwable e) {
            new com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder().shell(com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell()).title("Error").message("An error occurred creating a new bucket on a cloud account").exception(e).build().open();
        }
        if (newCloudBucket == null) {
            return;
        }
        // Bucket lists are loaded per service, so a service reload is what makes the new bucket
        // appear; it also reloads the application list.
        serviceChanged();
        boolean found = false;
        int index = 0;
        // Matched by the provider's returned name, which includes the suffix added above.
        for (java.lang.String item : this.bucketCombo.getItems()) {
            if (item.equals(newCloudBucket.name)) {
                this.bucketCombo.select(index);
                found = true;
                break;
            } else {
                index++;
            }
        }
        if (!found) {
            com.cyderex.commons.eclipse.core.runtime.Logs.logError(null, "New created bucket" + newCloudBucket + " is not found!", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
        }
        com.google.common.base.Preconditions.checkState(!this.isUpdating);
        updateLaunchConfigurationDialog();
    }

    /**
     * Names of the accounts of this part's type, in the order the cloud service list returns them;
     * getServiceIds yields the matching ids in the same order.
     */
    private java.lang.String[] getServiceNames() {
        java.util.List<java.lang.String> names = com.google.common.collect.Lists.newArrayList();
        for (com.cyderex.cloud.model.ICloudService service : com.cyderex.eclipse.cloud.core.CloudCore.getDefault().getCloudServices().getCloudServiceList()) {
            if (service.getType() == this.serviceType) {
                names.add(service.getName());
            }
        }
        return names.toArray(new java.lang.String[0]);
    }

    /**
     * Ids for the same filtered accounts as getServiceNames, so an index into the service combo is
     * an index into this list.
     */
    private java.util.List<java.lang.String> getServiceIds() {
        java.util.List<java.lang.String> ids = com.google.common.collect.Lists.newArrayList();
        for (com.cyderex.cloud.model.ICloudService service : com.cyderex.eclipse.cloud.core.CloudCore.getDefault().getCloudServices().getCloudServiceList()) {
            if (service.getType() == this.serviceType) {
                ids.add(service.getId());
            }
        }
        return ids;
    }

    @Override // com.cyderex.ide.deploy.ui.launching.tabs.AbstractTabPart
    void setDefaults() {
        java.lang.String[] serviceNames = this.serviceCombo.getItems();
        if (serviceNames != null && serviceNames.length == 1) {
            if (this.serviceCombo.getSelectionIndex() != 0) {
                this.serviceCombo.select(0);
                java.lang.String serviceId = getServiceIds().get(0);
                // Skipped when the id is already current, so the provider is not queried again for
                // the same service.
                if (!com.google.common.base.Objects.equal(this.currentServiceId, serviceId)) {
                    setCurrentServiceId(serviceId);
                }
            }
        }
    }

    @Override // com.cyderex.ide.deploy.ui.launching.tabs.AbstractTabPart
    void performDefault(ILaunchConfigurationWorkingCopy configuration, Iterable<ILaunchAttributeProviderContext> contexts) {
    }

    @Override // com.cyderex.ide.deploy.ui.launching.tabs.AbstractTabPart
    void select(ILaunchConfiguration configuration) throws CoreException {
        if (this.isUpdating) {
            return;
        }
        // Set before any widget change so that the modify and selection events those changes fire
        // do not request a refresh; cleared in finally even when a read throws.
        this.isUpdating = true;
        try {
            this.serviceCombo.setItems(getServiceNames());
            java.lang.String serviceId = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_SERVICE, configuration);
            int serviceIndex = getServiceIds().indexOf(serviceId);
            if (serviceIndex >= 0) {
                this.serviceCombo.select(serviceIndex);
            } else {
                this.serviceCombo.setText(serviceId);
            }
            // Only a changed id triggers the setter, so re-showing the same configuration keeps
            // the loaded lists without provider calls.
            if (!com.google.common.base.Objects.equal(this.currentServiceId, serviceId)) {
                setCurrentServiceId(serviceId);
            }
            java.lang.String applicationId = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_APPLICATION, configuration);
            int applicationIndex = this.applicationIds.indexOf(applicationId);
            if (applicationIndex >= 0) {
                this.applicationCombo.select(applicationIndex);
            } else {
                this.applicationCombo.setText(applicationId);
            }
            // After a service change the setter has just reset the application, so this usually
            // runs and reloads the environments for the stored application.
            if (!com.google.common.base.Objects.equal(this.currentApplicationId, applicationId)) {
                setCurrentApplicationId(applicationId);
            }
            java.lang.String environmentId = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_ENVIRONMENT, configuration);
            int environmentIndex = this.environmentIds.indexOf(environmentId);
            if (environmentIndex >= 0) {
                this.environmentCombo.select(environmentIndex);
            } else {
                this.environmentCombo.setText(environmentId);
            }
            if (!com.google.common.base.Objects.equal(this.currentEnvironmentId, environmentId)) {
                setCurrentEnvironmentId(environmentId);
            }
            java.lang.String bucketId = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_BUCKET, configuration);
            int bucketIndex = this.bucketIds.indexOf(bucketId);
            if (bucketIndex >= 0) {
                this.bucketCombo.select(bucketIndex);
            } else {
                this.bucketCombo.setText(bucketId);
            }
            if (!com.google.common.base.Objects.equal(this.currentBucketId, bucketId)) {
                setCurrentBucketId(bucketId);
            }
        } finally {
            this.isUpdating = false;
        }
    }

    @Override // com.cyderex.ide.deploy.ui.launching.tabs.AbstractTabPart
    void performApply(ILaunchConfigurationWorkingCopy configuration) {
        if (this.isUpdating) {
            return;
        }
        this.isUpdating = true;
        try {
            java.lang.String serviceId = null;
            int serviceIndex = this.serviceCombo.getSelectionIndex();
            if (serviceIndex >= 0) {
                // Same filtered list the service combo was filled from, so the selection index
                // lines up with the ids.
                serviceId = getServiceIds().get(serviceIndex);
            } else {
                serviceId = this.serviceCombo.getText();
            }
            LaunchConfigurations.set(DeployLaunchAttribute.CLOUD_SERVICE, serviceId, configuration);
            // When the service changed, serviceChanged refills the application combo and picks its
            // first entry, so the application read next comes from the new list.
            if (!com.google.common.base.Objects.equal(this.currentServiceId, serviceId)) {
                setCurrentServiceId(serviceId);
            }
            java.lang.String applicationId = null;
            int applicationIndex = this.applicationCombo.getSelectionIndex();
            if (applicationIndex >= 0) {
                applicationId = this.applicationIds.get(applicationIndex);
            } else {
                applicationId = this.applicationCombo.getText();
            }
            LaunchConfigurations.set(DeployLaunchAttribute.CLOUD_APPLICATION, applicationId, configuration);
            if (!com.google.common.base.Objects.equal(this.currentApplicationId, applicationId)) {
                setCurrentApplicationId(applicationId);
            }
            java.lang.String environmentId = null;
            int environmentIndex = this.environmentCombo.getSelectionIndex();
            if (environmentIndex >= 0) {
                environmentId = this.environmentIds.get(environmentIndex);
            } else {
                environmentId = this.environmentCombo.getText();
            }
            LaunchConfigurations.set(DeployLaunchAttribute.CLOUD_ENVIRONMENT, environmentId, configuration);
            if (!com.google.common.base.Objects.equal(this.currentEnvironmentId, environmentId)) {
                setCurrentEnvironmentId(environmentId);
            }
            java.lang.String bucketId = null;
            int bucketIndex = this.bucketCombo.getSelectionIndex();
            if (bucketIndex >= 0) {
                bucketId = this.bucketIds.get(bucketIndex);
            } else {
                bucketId = this.bucketCombo.getText();
            }
            LaunchConfigurations.set(DeployLaunchAttribute.CLOUD_BUCKET, bucketId, configuration);
            if (!com.google.common.base.Objects.equal(this.currentBucketId, bucketId)) {
                setCurrentBucketId(bucketId);
            }
        } finally {
            this.isUpdating = false;
        }
    }

    private void setCurrentApplicationId(java.lang.String applicationId) {
        // The stored id is what applicationChanged uses to load environments, so it must be
        // assigned first.
        this.currentApplicationId = applicationId;
        applicationChanged();
        // Passes the validation result, null while ENABLE_VALIDATIONS is false, to the combo
        // decoration.
        com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations.update(this.applicationComboDecoration, validateApplication());
    }

    /**
     * Nothing depends on the environment, so only the id and decoration are updated.
     */
    private void setCurrentEnvironmentId(java.lang.String environmentId) {
        this.currentEnvironmentId = environmentId;
        com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations.update(this.environmentComboDecoration, validateEnvironment());
    }

    private void setCurrentServiceId(java.lang.String serviceId) {
        // Assigned before serviceChanged, which loads lists for currentServiceId.
        this.currentServiceId = serviceId;
        serviceChanged();
        com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations.update(this.serviceComboDecoration, validateService());
    }

    /**
     * Only the id and decoration change; no other list depends on the bucket.
     */
    private void setCurrentBucketId(java.lang.String bucketId) {
        this.currentBucketId = bucketId;
        com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations.update(this.bucketComboDecoration, validateBucket());
    }

    /**
     * Rebuilds the application and bucket combos with their id lists from the provider for
     * currentServiceId. Null entries, repeated ids and repeated names are skipped with a warning,
     * which keeps ids and names unique and index-aligned. Example: entries (id1, "web"), (id2,
     * "web"), (id1, "api") keep only (id1, "web"); the second repeats a name and the third repeats
     * an id.
     */
    private void serviceChanged() {
        this.applicationIds.clear();
        java.util.List<java.lang.String> applicationNames = com.google.common.collect.Lists.newArrayList();
        for (com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudApplicationInfo cloudApplicationInfo : com.cyderex.ide.deploy.ui.CloudPropertiesProvider.getAvailableCloudApplicationInfo(this.currentServiceId)) {
            if (cloudApplicationInfo == null) {
                com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, "Invalid null " + com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudApplicationInfo.class.getSimpleName(), com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
            } else {
                java.lang.String id = cloudApplicationInfo.id;
                if (this.applicationIds.contains(id)) {
                    com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudApplicationInfo.class.getSimpleName() + "[id=" + id + "] is already added", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
                } else {
                    java.lang.String name = cloudApplicationInfo.name;
                    if (applicationNames.contains(name)) {
                        com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudApplicationInfo.class.getSimpleName() + "[name=" + name + "] is already added", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
                    } else {
                        this.applicationIds.add(id);
                        applicationNames.add(name);
                    }
                }
            }
        }
        // setItems also clears the selection, so the selection index checked below is -1 whenever
        // the new list has entries.
        this.applicationCombo.setItems(applicationNames.toArray(new java.lang.String[0]));
        // Cleared so that no id from the previous service survives; it stays null when the account
        // has no applications.
        this.currentApplicationId = null;
        this.applicationHyperlink.setEnabled(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudApplicationCreation(this.currentServiceId));
        // Applications are auto-picked whenever at least one exists, and picking one loads its
        // environments through setCurrentApplicationId.
        if (applicationNames != null && applicationNames.size() >= 1 && this.applicationCombo.getSelectionIndex() != 0) {
            this.applicationCombo.select(0);
            java.lang.String applicationId = this.applicationIds.get(0);
            setCurrentApplicationId(applicationId);
        }
        this.bucketIds.clear();
        java.util.List<java.lang.String> bucketNames = com.google.common.collect.Lists.newArrayList();
        for (com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudBucketInfo cloudBucketInfo : com.cyderex.ide.deploy.ui.CloudPropertiesProvider.getAvailableCloudBucketInfo(this.currentServiceId)) {
            if (cloudBucketInfo == null) {
                com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, "Invalid null " + com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudBucketInfo.class.getSimpleName(), com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
            } else {
                java.lang.String id = cloudBucketInfo.id;
                if (this.bucketIds.contains(id)) {
                    com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudBucketInfo.class.getSimpleName() + "[id=" + id + "] is already added", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
                } else {
                    java.lang.String name = cloudBucketInfo.name;
                    if (bucketNames.contains(name)) {
                        com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudBucketInfo.class.getSimpleName() + "[name=" + name + "] is already added", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
                    } else {
                        this.bucketIds.add(id);
                        bucketNames.add(name);
                    }
                }
            }
        }
        this.bucketCombo.setItems(bucketNames.toArray(new java.lang.String[0]));
        // Cleared for the same reason as currentApplicationId; a bucket from the previous service
        // must not remain current.
        this.currentBucketId = null;
        this.bucketHyperlink.setEnabled(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudBucketCreation(this.currentServiceId));
        // Accounts without bucket support get a disabled combo, though its items are still
        // refilled above.
        this.bucketCombo.setEnabled(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudBucket(this.currentServiceId));
        // Unlike applications, a bucket is auto-picked only when exactly one exists; with several
        // the user must choose.
        if (bucketNames != null && bucketNames.size() == 1 && this.bucketCombo.getSelectionIndex() != 0) {
            this.bucketCombo.select(0);
            java.lang.String bucketId = this.bucketIds.get(0);
            setCurrentBucketId(bucketId);
        }
    }

    /**
     * Rebuilds the environment combo and environmentIds for the current service and application,
     * skipping null entries, repeated ids and repeated names with a warning. It resets
     * currentEnvironmentId, enables the link and combo by what the account supports, and
     * auto-picks an environment only when exactly one is listed.
     */
    private void applicationChanged() {
        this.environmentIds.clear();
        java.util.List<java.lang.String> environmentNames = com.google.common.collect.Lists.newArrayList();
        for (com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudEnvironmentInfo cloudEnvironmentInfo : com.cyderex.ide.deploy.ui.CloudPropertiesProvider.getAvailableCloudEnvironmentInfo(this.currentServiceId, this.currentApplicationId)) {
            if (cloudEnvironmentInfo == null) {
                com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, "Invalid null " + com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudEnvironmentInfo.class.getSimpleName(), com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
            } else {
                java.lang.String id = cloudEnvironmentInfo.id;
                if (this.environmentIds.contains(id)) {
                    com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudEnvironmentInfo.class.getSimpleName() + "[id=" + id + "] is already added", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
                } else {
                    java.lang.String name = cloudEnvironmentInfo.name;
                    if (environmentNames.contains(name)) {
                        com.cyderex.commons.eclipse.core.runtime.Logs.logWarning(null, com.cyderex.ide.deploy.ui.CloudPropertiesProvider.CloudEnvironmentInfo.class.getSimpleName() + "[name=" + name + "] is already added", com.cyderex.ide.deploy.ui.DeployUI.getDefault().getBundle());
                    } else {
                        this.environmentIds.add(id);
                        environmentNames.add(name);
                    }
                }
            }
        }
        this.environmentCombo.setItems(environmentNames.toArray(new java.lang.String[0]));
        this.currentEnvironmentId = null;
        this.environmentHyperlink.setEnabled(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudEnvironmentCreation(this.currentServiceId));
        this.environmentCombo.setEnabled(com.cyderex.ide.deploy.ui.CloudPropertiesProvider.supportCloudEnvironment(this.currentServiceId));
        if (environmentNames != null && environmentNames.size() == 1 && this.environmentCombo.getSelectionIndex() != 0) {
            this.environmentCombo.select(0);
            java.lang.String environmentId = this.environmentIds.get(0);
            setCurrentEnvironmentId(environmentId);
        }
    }

    /**
     * Always returns null while ENABLE_VALIDATIONS is false; with it on, a service combo without a
     * selection yields an error naming the attribute.
     */
    private IStatus validateService() {
        if (!ENABLE_VALIDATIONS) {
            return null;
        }
        if (this.serviceCombo.getSelectionIndex() < 0) {
            return Statuses.getErrorStatus((Throwable) null, "Missing " + DeployLaunchAttribute.CLOUD_SERVICE, DeployUI.getDefault().getBundle());
        }
        return null;
    }

    /**
     * Like validateService: null while validations are off, otherwise an error when no application
     * is selected.
     */
    private IStatus validateApplication() {
        if (!ENABLE_VALIDATIONS) {
            return null;
        }
        if (this.applicationCombo.getSelectionIndex() < 0) {
            return Statuses.getErrorStatus((Throwable) null, "Missing " + DeployLaunchAttribute.CLOUD_APPLICATION, DeployUI.getDefault().getBundle());
        }
        return null;
    }

    private IStatus validateEnvironment() {
        // Checks the combo text, not currentEnvironmentId, and only for the
        // AMAZON_ELASTIC_BEANSTALK type; empty text and other types pass with null.
        if (!Strings.isNullOrEmpty(this.environmentCombo.getText()) && this.serviceType.equals(CloudServiceType.AMAZON_ELASTIC_BEANSTALK)) {
            return CloudPropertiesProvider.validateEnvironment(this.environmentCombo.getText());
        }
        return null;
    }

    private IStatus validateBucket() {
        // An empty bucket is accepted; any other text is judged by the provider's bucket rules.
        if (Strings.isNullOrEmpty(this.bucketCombo.getText())) {
            return null;
        }
        return CloudPropertiesProvider.validateBucket(this.bucketCombo.getText());
    }

    @Override // com.cyderex.ide.deploy.ui.launching.tabs.AbstractTabPartWithStatus
    IStatus getStatus() {
        IStatus validateService = validateService();
        if (validateService != null && !validateService.isOK()) {
            return validateService;
        }
        IStatus validateApplication = validateApplication();
        if (validateApplication != null && !validateApplication.isOK()) {
            return validateApplication;
        }
        IStatus validateEnvironment = validateEnvironment();
        if (validateEnvironment != null && !validateEnvironment.isOK()) {
            return validateEnvironment;
        }
        IStatus validateBucket = validateBucket();
        if (validateBucket != null && !validateBucket.isOK()) {
            return validateBucket;
        }
        return null;
    }

    @Override // com.cyderex.ide.deploy.ui.launching.tabs.AbstractTabPartWithStatus
    boolean isValid() {
        IStatus status = getStatus();
        return status == null || status.isOK();
    }
}
