/*
 * Lets the user attach an existing validation rule to the selected model elements. run resolves
 * the selected element's project and builds search criteria from both. getValidationRule then
 * shows the matching rules in a filtered single-selection dialog. The chosen rule is wrapped in an
 * AddVRuleCommand covering the whole selection and executed on the editor's command stack. The
 * dialog also carries a hyperlink that closes it and opens the new validation rule wizard, preset
 * from the project type and the kind of element selected. AddVRuleCommand decides enablement.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.FilteredListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.components.ui.wizards.NewValidationRuleWizard;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddVRuleCommand;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public final class AddVRuleAction extends LazySelectionAction {
	public AddVRuleAction( final IWorkbenchPart workbenchPart ) {
		super( workbenchPart );
		setText("Add Validation Rule...");
		setToolTipText(getText());
		setImageDescriptor( ValidationImage.VALIDATION_RULE.getDescriptor() );
	}

	/**
	 * Returns the rule the user picked. It returns null when no rules match, when the dialog is
	 * not confirmed, or when the result is not one of the offered rules.
	 */
	private final IValidationRule getValidationRule( final ValidationSearchCriteria validationSearchCriteria, final IMFElement modelElement ) {
		final ILabelProvider labelProvider = ComponentsViewers.LABEL_PROVIDER;
		// The rules are copied into a list so the same items feed the dialog and the membership
		// check after it closes.
		final List<IValidationRule> validationRules = Lists.newArrayList( ComponentsCore.getDefault()
				.findValidationRules( validationSearchCriteria ) );
		if ( validationRules.isEmpty() ) {
			MessageDialog.openInformation( Workbenches.getActiveShell(), getText(), "No available validation rule found." ); //$NON-NLS-1$
			return null;
		}
		// A one-element array is used because the hyperlink listener is created inside the builder
		// chain, before the dialog exists. The listener needs a final variable that it can read
		// once dialog[0] is assigned.
		final FilteredItemsSelectionDialog[] dialog = new FilteredItemsSelectionDialog[ 1 ];
		dialog[ 0 ] = new FilteredListSelectionDialogBuilder()
				.shell( Workbenches.getActiveShell() )
				.title( "Select Validation Rule" )
				.singleSelection()
				.items( validationRules )
				.listLabelProvider( labelProvider )
				.detailsLabelProvider( labelProvider )
				.extendedContentAreaCreator( new Function<Composite, Control>() {
					public Control apply( final Composite parent ) {
						final FormToolkit toolkit = new FormToolkit( parent.getDisplay() );
						try {
							final FormText formText = toolkit.createFormText( parent, true );
							formText.setFont( parent.getFont() );
							// The list item uses the image registered below under the key
							// "defaultImage". The empty href turns the text into a link, which the
							// hyperlink listener handles.
							formText.setText( "<form>" + "<li style=\"image\" value=\"defaultImage\">" + "<a href=\"\">Create new Validation Rule</a>: use this if you want to define a new validation rule." + "</li>" + "</form>", true, false );
							formText.marginHeight = 2;
							formText.marginWidth = 0;
							formText.setBackground( null );
							GridDataFactory.swtDefaults().align( SWT.FILL, SWT.FILL ).grab( true, false ).span( 1, 1 ).applyTo( formText );
							formText.setImage( "defaultImage", WebMLImages.NEW_VALIDATION_RULE.get() ); //$NON-NLS-1$ 
							formText.addHyperlinkListener( new HyperlinkAdapter() {
								public void linkActivated( final HyperlinkEvent arg0 ) {
									defineNewValidationRule(dialog[0] ,modelElement);									
								}
							} );
							// The toolkit lives as long as the form text, so it is disposed along
							// with it. On failure it is disposed at once and no extra area is
							// returned.
							formText.addDisposeListener( new DisposeListener() {
								public void widgetDisposed( final DisposeEvent e ) {
									toolkit.dispose();
								}
							} );
							return formText;
						} catch ( final Throwable t ) {
							Logs.logError( t, null, WRUIPlugin.getDefault().getBundle() );
							toolkit.dispose();
						}
						return null;
					}

				} )
				.build();

		if ( dialog[ 0 ].open() != Window.OK ) {
			return null;
		}

		Object[] result = dialog[0].getResult();
		if(result != null && result[0] instanceof IValidationRule)
		{
			IValidationRule vRuleUI = (IValidationRule)result[0];
			// Rejects a result that is not among the offered rules.
			if(!validationRules.contains(vRuleUI))
			{
				return null;
			}
			return vRuleUI;
		}
		return null;
	}

	/**
	 * Closes the selection dialog first, then opens the new validation rule wizard filtered to the
	 * project's supported components type. Any failure, including a null project caught by
	 * checkNotNull, is logged and not thrown.
	 */
	private static void defineNewValidationRule(FilteredItemsSelectionDialog dialog, IMFElement modelElement) {
		try {
			final IProject modelProject = Preconditions.checkNotNull( MFPlugin
					.getDefault().getFile( modelElement.getRootElement() ).getProject());
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(modelProject);
			dialog.close();
			NewValidationRuleWizard wizard = new NewValidationRuleWizard();
			wizard.setFilter(componentsProjectType);
			// Domain classes and plugin components default to an object-level rule; any other
			// element defaults to a single-property rule.
			if(modelElement instanceof IDomainClass || modelElement instanceof IPluginComponent)
				wizard.setPredefinedValue(IValidationRule.Type.Value.OBJECT);
			else
				wizard.setPredefinedValue(IValidationRule.Type.Value.SINGLE_PROPERTY);
			wizard.init(Workbenches.getActiveWindow().getWorkbench(), StructuredSelection.EMPTY);
			Wizards.openDialog(Workbenches.getActiveShell(), wizard);
		} catch (Throwable t) {
			Logs.logError( t, null, WRUIPlugin.getDefault().getBundle() );
		}		
	}

	@Override
	public void run() {
		final IMFElement modelElement = SelectionHelper.getModelElement(getSelection(), true);
		// Without a resolvable model element there is nothing to attach the rule to.
		if (modelElement == null) {
			return;
		}
		final IProject modelProject = Preconditions.checkNotNull( MFPlugin
				.getDefault().getFile( modelElement.getRootElement() ).getProject() );
		final ValidationSearchCriteria validationSearchCriteria = VRuleHelper.buildValidationSearchCriteria( modelElement, modelProject );
		final IValidationRule validationRule = getValidationRule( validationSearchCriteria, modelElement );
		if ( validationRule == null ) {
			return;
		}
		final SelectionCommand cmd = new AddVRuleCommand( validationRule );
		// Every item of the selection is passed, not only the element used for the search.
		// getSelection() must be an IStructuredSelection here.
		cmd.setSelection(((IStructuredSelection)getSelection()).toList());
		final MFGraphEditor moduleEditor = (MFGraphEditor) getWorkbenchPart();
		cmd.setEditor( moduleEditor );
		final CommandStack commandStack = moduleEditor.getCommandStack();
		// Executing through the command stack keeps the addition undoable.
		commandStack.execute( cmd );
	}

	@Override
	protected boolean calculateEnabled() {
		final IMFElement modelElement = SelectionHelper.getModelElement( getSelection(), true );
		// The enablement rule lives in AddVRuleCommand; the action only resolves the selected
		// element.
		return AddVRuleCommand.calculateEnabled( modelElement );
	}	
}
