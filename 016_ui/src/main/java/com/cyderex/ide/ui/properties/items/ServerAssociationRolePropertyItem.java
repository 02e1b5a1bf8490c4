/*
 * Shows, read-only, the server role name stored in an association role's serverProperty attribute,
 * and flags it when it does not match what the linked data server project reports for the parent
 * association. On refresh the item resolves the server project named by the model's dependency;
 * without an accessible project it blanks and disables itself. Otherwise it displays the stored
 * value, runs validate and paints the text in the error color when a message comes back. The
 * single clear hyperlink, created for index 0, is enabled only while there is an error, and when
 * clicked it asks the property section to empty serverProperty.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.mobile.AssociationRoleNames;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class ServerAssociationRolePropertyItem
    extends AbstractMFPropertyItem
{

    /**
     * Created in createImageHyperlink for index 0; refresh toggles it, so refresh relies on that
     * link having been created first.
     */
    private ImageHyperlink clearLink;

    /**
     * Foreground color the text had when created, restored by doSetErrorStatus once an error
     * clears.
     */
    private Color bkForegroundColor;

    public ServerAssociationRolePropertyItem( int externalEditorsCount )
    {
        super( "Server Association Role", externalEditorsCount );
    }

    @Override
    public void setEnabledCtrl( boolean editable )
    {
        // The argument is ignored: the control stays disabled and non-editable in every state, so
        // the value can only change through the clear link.
        super.setEnabledCtrl( false );
        getTextControl().setEditable( false );
    }

    @Override
    protected Control createPropertyControl( Composite parent, final MFPropertySection propSection )
    {
        Text text = propSection.getWidgetFactory().createText( parent, "", SWT.READ_ONLY );
        bkForegroundColor = text.getForeground();
        return text;
    }
    
    @Override
    protected ImageHyperlink createImageHyperlink( Composite parent, final MFPropertySection propSection, int index )
    {
        // Only the first hyperlink slot gets a control; any other index yields null.
        if( index == 0 )
        {
            clearLink = createClearHyperlink( parent, propSection );
            clearLink.addHyperlinkListener( new HyperlinkAdapter()
            {
                @Override
                public void linkActivated( HyperlinkEvent e )
                {
                    // Setting serverProperty to an empty string removes the stored role; the third
                    // argument is "Clear " followed by the item label.
                    propSection.valueChanged( "serverProperty", "", "Clear " + getLabelText() ); 
                }
            } );
            
            return clearLink;
        }        
        
        return null;
    }

    @Override
    public void refresh( List<IMFElement> models, IMFElement model,
                         IMFElement commonParent, Object object )
    {
        String prjName = DataServiceProject.getDataServerProjectDepName( model );
        IProject serverProject = !Strings.isNullOrEmpty( prjName ) ? Workspaces.getRoot().getProject( prjName ) : null;
        
        // No server project is named, or it is closed or missing, so there is nothing to check
        // against: the field is emptied, any earlier error color is removed and the item is
        // disabled.
        if( serverProject == null || !serverProject.isAccessible() )
        {
            ((Text)ctrl).setText( "" );
            doSetErrorStatus( null );
            setEnabled( false );
            return;
        }
        
        IAssociationRole associationRole = (IAssociationRole) model;
        getTextControl().setText( associationRole.valueOf( "@serverProperty" ) );
        
        String error = validate( associationRole );
        doSetErrorStatus( error );
        // Clearing is offered only while the stored value is flagged, so a matching role can't be
        // erased from here.
        clearLink.setEnabled( !Strings.isNullOrEmpty( error ) );
    }
    
    private void doSetErrorStatus( String error )
    {
        // Blank covers null, empty and whitespace-only messages, all of which count as no error.
        if( !StringUtils.isBlank( error ) )
        {
            setErrorStatus( error );
            ctrl.setForeground( JFaceColors.getErrorText( ctrl.getDisplay() ) );
        }
        else
        {
            setErrorStatus( null );
            ctrl.setForeground( bkForegroundColor );
        }
    }

    private Text getTextControl()
    {
        return (Text)ctrl;
    }

    public Object getValue()
    {
        return getTextControl().getText();
    }

    /**
     * Returns null when the model names no server project or that project is not accessible.
     */
    private static DataServiceDomainModels getDataServiceDomainModels( IMFElement model )
    {
        DataServiceDomainModels dsdm = null;
        
        String serverProjectName = DataServiceProject.getDataServerProjectDepName( model );
        IProject serverProject = !Strings.isNullOrEmpty( serverProjectName ) ? Workspaces.getRoot().getProject( serverProjectName ) : null;
        if( serverProject != null && serverProject.isAccessible() )
            dsdm = DataServiceProject.getDataServiceDomainModels( serverProject );
        
        return dsdm;
    }
    
    /**
     * Returns null for a valid role or whenever the server data can't be read, otherwise an error
     * message.
     */
    private static String validate( IAssociationRole associationRole )
    {
        DataServiceDomainModels dsdm = getDataServiceDomainModels( associationRole );
        if( dsdm == null )
            return null;
        
        IAssociation association = associationRole.getParentAssociation();
        AssociationRoleNames associationNamesInfo;
        
        try
        {
            associationNamesInfo = dsdm.getNamesForAssociation( association );
        }
        catch( MissingDataServiceElementException e )
        {
            // An association the server models don't know is not reported; the check is skipped.
            return null;
        }        
        
        String expectedRoleName;
        
        // Role1 is compared with the first role name, any other role with the second; a side whose
        // server property isn't exposed expects an empty name.
        if( associationRole instanceof IAssociationRole1 )
            expectedRoleName = Strings.nullToEmpty( associationNamesInfo.serverProperty1Exposed ? associationNamesInfo.associationRoleName1 : "" );
        else
            expectedRoleName = Strings.nullToEmpty( associationNamesInfo.serverProperty2Exposed ? associationNamesInfo.associationRoleName2 : "" );
        
        String serverAssociationRoleName = associationRole.valueOf( "@serverProperty" );
        // Example: a side that is not exposed with serverProperty "owner" expects "" and gives
        // "Unknown association role"; exposed name "owner" with stored "owners" gives "Invalid
        // association role"; both empty passes.
        if( !expectedRoleName.equals( serverAssociationRoleName ) )
        {
            if( Strings.isNullOrEmpty( expectedRoleName ) )
                return "Unknown association role";
            
            return "Invalid association role";
        }
        
        return null;
    }        
}
