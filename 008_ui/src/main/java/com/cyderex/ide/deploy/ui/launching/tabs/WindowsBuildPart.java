/*
 * Builds the Windows section of the mobile build settings: an architecture radio group, a
 * phone/tablet target-device choice, a separator and four signing fields, each bound to one deploy
 * launch attribute in fillBindings. ArchitectureBinding keeps two maps between radio buttons and
 * architectures. It turns the stored attribute into a button selection in performSelect and writes
 * the checked button's value back in performApply. The static validators check the publisher,
 * publisher display name and certificate thumbprint text, returning null when the value is empty
 * or acceptable and an error status otherwise.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The Class WindowsBuildPart.
 */
final class WindowsBuildPart extends AbstractMobileBuildPart {

    /**
     * The Class ArchitectureBinding.
     */
    static final class ArchitectureBinding extends AbstractBuildMobileBinding {

        /**
         * The Enum Architecture.
         */
        enum Architecture {

            /** The x86. */
            X86("x86 ", "x86"),

            /** The x64. */
            X64("x64", "x64"),

            /** The arm. */
            ARM("ARM", "ARM");

            /**
             * Maps each architecture's stored value to its constant, so a launch-configuration
             * string can be turned back into an Architecture; ImmutableMap's builder would fail at
             * build time if two constants shared a value.
             */
            private static final Map<String, Architecture> ENUM_BY_VALUE;
            static {
                ImmutableMap.Builder<String, Architecture> builder = ImmutableMap.builder();
                for (final Architecture obj : values()) {
                    builder.put(obj.value, obj);
                }

                ENUM_BY_VALUE = builder.build();
            }

            /** The default architecture **/
            static final Architecture DEFAULT = X64;

            /** The label. */
            final String label;

            /** The value. */
            final String value;

            /**
             * Instantiates a new architecture.
             *
             * @param label the label
             * @param value the value
             */
            Architecture(final String label, final String value) {
                this.label = label;
                this.value = value;
            }

            /**
             * Gets the.
             *
             * @param value the value
             * @return the architecture
             */
            public static Architecture get(final String value) {
                // Returns null for any string that is no constant's value, including the empty
                // string; performSelect relies on this to fall back to DEFAULT.
                return ENUM_BY_VALUE.get(value);
            }
        }

        /**
         * Both maps are filled together in doCreateControl, one entry per architecture, and stay
         * empty until the controls exist.
         */
        private final Map<Architecture, Button> buttonByArchitecture = Maps.newHashMap();
        private final Map<Button, Architecture> architectureByButton = Maps.newHashMap();

        /**
         * Last architecture shown or applied; it is null until setDefaults, performSelect or
         * performApply has set it.
         */
        private Architecture fCurrentArchitecture;

        /**
         * Instantiates a new architecture binding.
         *
         * @param attr           the attr
         * @param buildMobilePart the build mobile part
         */
        public ArchitectureBinding(final DeployLaunchAttribute attr, final AbstractMobileBuildPart buildMobilePart) {
            // Passes a null validator, so the architecture is never checked as text;
            // getValueAsString is unsupported in this binding.
            super(attr, buildMobilePart, null);
        }

        Architecture getArchitecture() {
            if (fCurrentArchitecture == null) {
                // Precondition: setDefaults, performSelect or performApply must have run first,
                // otherwise this throws.
                throw new RuntimeException();
            }
            return fCurrentArchitecture;
        }

        @Override
        String getValueAsString() {
            throw new UnsupportedOperationException();
        }

        @Override
        void setDefaults() {
            // Before doCreateControl the button map is empty, so only the stored architecture
            // changes; afterwards the X64 button is checked and the others are cleared.
            setSelectedButton(Architecture.DEFAULT);
            setValue(Architecture.DEFAULT);
        }

        @Override
        void doCreateControl(final Composite parent) {
            // The label takes one grid cell and the radio panel the next, which grabs the spare
            // horizontal space.
            Label label = new Label(parent, SWT.NONE);
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1).applyTo(label);
            label.setText(String.format("%s:", getLabel()));

            final Composite radioPanel = new Composite(parent, SWT.NONE);
            radioPanel.setFont(radioPanel.getParent().getFont());
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(radioPanel);
            // Three equal-width columns give each of the three architectures its own cell in a
            // single row, with no inner margins.
            GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(true).margins(0, 0).applyTo(radioPanel);

            // The decoration sits at the panel's top-left, so it marks the whole radio group
            // rather than one button.
            setControlDecoration(new ControlDecoration(radioPanel, SWT.LEFT | SWT.TOP));

            // Registers each button in both maps, so performApply can go from a checked button to
            // its architecture and setSelectedButton from an architecture to its button.
            for (Architecture architecture : Architecture.values()) {
                final Button btn = addButton(radioPanel, architecture);
                buttonByArchitecture.put(architecture, btn);
                architectureByButton.put(btn, architecture);
            }
        }

        private Button addButton(final Composite radioPanel, final Architecture architecture) {
            final Button btn = new Button(radioPanel, SWT.RADIO);
            btn.setText(architecture.label);
            btn.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // A click pushes the change straight into the launch configuration; any
                    // exception is logged to the DeployUI bundle instead of escaping into the SWT
                    // event loop.
                    try {
                        updateLaunchConfigurationNow();
                    }
                    catch (final Exception exception) {
                        Logs.logError(exception, DeployUI.getDefault().getBundle());
                    }
                }

                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {
                    // A default selection is handled the same way as a normal selection.
                    widgetSelected(e);
                }
            });
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(btn);
            return btn;
        }

        @Override
        void performApply(final ILaunchConfigurationWorkingCopy configuration) {
            // Writes the value of the first checked button found and stops; if no button is
            // checked, nothing is written and the current architecture stays as it was.
            for (final Button btn : buttonByArchitecture.values()) {
                if (btn.getSelection()) {
                    final Architecture architecture = architectureByButton.get(btn);
                    LaunchConfigurations.set(attr, architecture.value, configuration);
                    // The current architecture changes only when the applied one differs; for
                    // example, applying X64 while X64 is current leaves it untouched.
                    if (fCurrentArchitecture == null || fCurrentArchitecture != architecture) {
                        setValue(architecture);
                    }
                    return;
                }
            }
        }

        @Override
        void performSelect(final ILaunchConfiguration configuration) throws CoreException {
            // A missing attribute becomes the empty string, which no constant uses, so it falls
            // back to DEFAULT like any unknown value; for example, a stored "ARM" selects ARM,
            // while "arm" selects X64 because the lookup is case sensitive.
            Architecture architecture = Architecture.get(Strings.nullToEmpty(LaunchConfigurations.getString(attr, configuration)));
            if (architecture == null) {
                architecture = Architecture.DEFAULT;
            }
            setSelectedButton(architecture);
            if (fCurrentArchitecture == null || fCurrentArchitecture != architecture) {
                setValue(architecture);
            }
        }

        private void setSelectedButton(final Architecture architecture) {
            for (final Map.Entry<Architecture, Button> entry : buttonByArchitecture.entrySet()) {
                // Checks exactly the button of the given architecture and clears the rest, so the
                // radio state is consistent even when it is set from code.
                entry.getValue().setSelection(entry.getKey() == architecture);
            }
        }

        private void setValue(final Architecture newArchitecture) {
            fCurrentArchitecture = newArchitecture;
        }
    }

    /**
     * The Enum Device.
     */
    private enum Device implements TargetDevicesBinding.IDevice {

        /** The phone. */
        PHONE("Phone", "phone"),

        /** The tablet. */
        TABLET("Tablet", "tablet");

        /** The label. */
        private final String label;

        /** The value. */
        private final String value;

        /**
         * Instantiates a new device.
         *
         * @param label the label
         * @param value the value
         */
        Device(final String label, final String value) {
            this.label = label;
            this.value = value;
        }

        /**
         * Label and value reach TargetDevicesBinding through the IDevice interface; fillBindings
         * passes PHONE then TABLET.
         */
        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /** The Constant PUBLISHER_VALIDATOR. */
    private static final AbstractBuildMobileBinding.IValidator PUBLISHER_VALIDATOR = new AbstractBuildMobileBinding.IValidator() {

        // Accepts a distinguished name: one or more KEY=value pairs separated by a comma and
        // exactly one space. KEY is a listed attribute name or an OID such as OID.2.5.4.3, with at
        // least two numeric parts and no leading zeros. The value is either a run of characters
        // without , + = " < > # ; or a double-quoted string. "CN=Alpha, O=Beta" matches, while
        // "CN=Alpha,O=Beta" fails for lack of the space.
        private final Pattern pattern = Pattern
                .compile("(CN|L|O|OU|E|C|S|STREET|T|G|I|SN|DC|SERIALNUMBER|Description|PostalCode|POBox|Phone|X21Address|dnQualifier|(OID\\.(0|[1-9][0-9]*)(\\.(0|[1-9][0-9]*))+))=(([^,+=\"<>#;])+|\".*\")(, ((CN|L|O|OU|E|C|S|STREET|T|G|I|SN|DC|SERIALNUMBER|Description|PostalCode|POBox|Phone|X21Address|dnQualifier|(OID\\.(0|[1-9][0-9]*)(\\.(0|[1-9][0-9]*))+))=(([^,+=\"<>#;])+|\".*\")))*");

        @Override
        public IStatus validate(final AbstractBuildMobileBinding binding) {
            final String value = binding.getValueAsString();

            // An empty or missing publisher is not reported here; only non-empty values are
            // checked.
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }

            // The length limit is checked before the pattern, so a value over 8192 characters gets
            // the length error even if it would also fail the pattern.
            if (value.length() > 8192) {
                return Statuses.getErrorStatus(null, "The " + binding.getLabel() + " is too long (maxlen = 8192).", null);
            }

            if (!pattern.matcher(value).matches()) {
                return Statuses.getErrorStatus(null, "The " + binding.getLabel() + " is invalid.", null);
            }

            return null;
        }
    };

    /** The Constant PUBLISHER_DISPLAY_NAME_VALIDATOR. */
    private static final AbstractBuildMobileBinding.IValidator PUBLISHER_DISPLAY_NAME_VALIDATOR = new AbstractBuildMobileBinding.IValidator() {

        @Override
        public IStatus validate(final AbstractBuildMobileBinding binding) {
            final String value = binding.getValueAsString();

            if (Strings.isNullOrEmpty(value)) {
                return null;
            }

            // Exactly 256 characters still passes; 257 is the first rejected length.
            if (value.length() > 256) {
                return Statuses.getErrorStatus(null, "The " + binding.getLabel() + " is too long (maxlen = 256).", null);
            }

            return null;
        }
    };

    /** The Constant CERTIFICATE_KEY_FILE_VALIDATOR. */
    private static final AbstractBuildMobileBinding.IValidator CERTIFICATE_KEY_FILE_VALIDATOR = new AbstractBuildMobileBinding.IValidator() {
        @Override
        public IStatus validate(final AbstractBuildMobileBinding binding) {
            final String value = binding.getValueAsString();

            if (Strings.isNullOrEmpty(value)) {
                return null;
            }

            return null;
        }
    };

    /** The Constant CERTIFICATE_THUMBPRINT_VALIDATOR. */
    private static final AbstractBuildMobileBinding.IValidator CERTIFICATE_THUMBPRINT_VALIDATOR = new AbstractBuildMobileBinding.IValidator() {

        // Matches whole pairs of hexadecimal digits in either case: "A1b2" passes, while "A1B"
        // (odd count) and "A1 B2" (space) fail.
        private final Pattern pattern = Pattern.compile("([A-Fa-f0-9]{2})*");

        @Override
        public IStatus validate(final AbstractBuildMobileBinding binding) {
            final String value = binding.getValueAsString();

            // Empty values are accepted here; the pattern would accept them too, since it allows
            // zero pairs.
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }

            if (!pattern.matcher(value).matches()) {
                return Statuses.getErrorStatus(null, "The " + binding.getLabel() + " must be a hexadecimal number without spaces.", null);
            }

            return null;
        }
    };

    @Override
    protected void fillAttributesWithDefaultValue(final List<ILaunchAttributeProvider> attrsWithDefaultValue) {
    }

    @Override
    protected String doGetDefaultValue(final ILaunchAttributeProvider attr) {
        // Supplies no default value for any attribute.
        return null;
    }

    @Override
    protected void fillExtraCommonAppBindings(final List<AbstractBuildMobileBinding> commonAppBindings) {

    }

    @Override
    protected void fillBindings(final List<BindingGroup> bindings) {
        createBindings();

        // Adds the groups in this order: architecture, target devices, a separator, then the four
        // publisher and certificate fields sharing one group.
        bindings.add(new BindingGroup(ImmutableList.of(
                new ArchitectureBinding(DeployLaunchAttribute.WINDOWS_ARCHITECTURE, this))));

        bindings.add(new BindingGroup(ImmutableList.of(
                new TargetDevicesBinding(DeployLaunchAttribute.WINDOWS_TARGET_DEVICES, this, Device.values()))));

        bindings.add(new Seperator());

        // Each text field is paired with its validator above, and the key file binding is given
        // the pattern *.pfx.
        bindings.add(new BindingGroup(ImmutableList.of(
                new TextBuildMobileBinding(DeployLaunchAttribute.PUBLISHER, this, PUBLISHER_VALIDATOR, SWT.NONE),
                new TextBuildMobileBinding(DeployLaunchAttribute.PUBLISHER_DISPLAY_NAME, this, PUBLISHER_DISPLAY_NAME_VALIDATOR, SWT.NONE),
                new KeystoreBuildMobileBinding(DeployLaunchAttribute.CERTIFICATE_KEY_FILE, this, CERTIFICATE_KEY_FILE_VALIDATOR, new String[] { "*.pfx" }),
                new TextBuildMobileBinding(DeployLaunchAttribute.CERTIFICATE_THUMBPRINT, this, CERTIFICATE_THUMBPRINT_VALIDATOR, SWT.NONE))));
    }

    private void createBindings() {

    }

    @Override
    boolean isValidateAppId(final String javaPackageName) {
        // Accepts any package name as the app id for the Windows build.
        return true;
    }
}
