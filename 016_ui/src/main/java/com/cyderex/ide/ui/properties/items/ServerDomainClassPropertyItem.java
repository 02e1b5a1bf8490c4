/*
 * Base for property items that map a client domain class to a server class. The server class id is
 * kept in the serverClass attribute of the class returned by getClientDomainClass, and a server
 * name is kept on the model itself. Subclasses only choose that domain class; everything else is
 * fixed here. doRefresh shows the mapped name, validate checks the id and stored name against the
 * server models and the selectable tree, and computeCommand reuses
 * ServerAttributePropertyItem.doGetCommand to write the id and name pair in one bulk change.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.core.operations.DomainClassClipboardHandler;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.mobile.MobileUI;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

public abstract class ServerDomainClassPropertyItem
    extends AbstractServerElementPropertyItem
{
    public ServerDomainClassPropertyItem( String label, int externalEditorsCount, boolean editable )
    {
        super( DomainClassClipboardHandler.SERVER_CLASS_ID_PROPERTY.getAttributeName(), DomainClassClipboardHandler.SERVER_RESOURCE_PROPERTY.getAttributeName(), label,
            externalEditorsCount, editable, IDomainClass.class, editable, editable );
    }

    @Override
    protected final MobileUI.TreeNode computeRootTreeNode( DataServiceDomainModels dsdm, IMFElement model )
    {
        // The MUser class picks from user service classes; all others pick from data service
        // classes.
        if( "MUser".equals( model.valueOf( "@id" ) ) )
            return MobileUI.getDefault().getAvailableUserServicesClasses( dsdm );
        
        return MobileUI.getDefault().getAvailableDataServicesClasses( dsdm );
    }

    @Override
    protected final void doRefresh( IMFElement model, DataServiceDomainModels dsdm )
    {
        // The MRole class gets no server mapping: the field is blanked and disabled.
        if( "MRole".equals( model.valueOf( "@id" ) ) )
        {
            ((Text)ctrl).setText( "" );
            setEnabled( false );
            return;
        }
        
        String serverDomainClassId = getServerDomainClassId( model );
        
        if( Strings.isNullOrEmpty( serverDomainClassId ) )
        {
            ((Text)ctrl).setText( "" );
        }
        else
        {
            String serverDomainClassName = model.valueOf( '@' + getAttributeNameName() );
            
            // A stored name is shown only when the item is editable; read-only items always show
            // the name looked up in the server models, falling back to the id.
            if( fEditable && !Strings.isNullOrEmpty( serverDomainClassName ) )
            {
                ((Text)ctrl).setText( serverDomainClassName );
            }
            else
            {
                try
                {
                    String name = dsdm.getName( ((MFElement)getClientDomainClass( model )).getDOMElement(), serverDomainClassId );
                    name = Strings2.defaultIfEmpty( name, serverDomainClassId );
                    ((Text)ctrl).setText( name );
                }
                catch( MissingDataServiceElementException e )
                {
                    ((Text)ctrl).setText( serverDomainClassId );
                }
            }
        }
        
        // Unlike attributes, the class field is enabled for every model except MRole.
        setEnabled( true );
    }

    @Override
    protected final String validate( DataServiceDomainModels dsdm, IMFElement model )
    {
        if( !fEditable )
            return null;
        
        String serverDomainClassId = getServerDomainClassId( model );
        String serverDomainClassName = model.valueOf( '@' + getAttributeNameName() );
        
        // Same checks as for attributes: a name without an id is invalid, and a stored name must
        // match the server's name for the id.
        if( Strings.isNullOrEmpty( serverDomainClassId ) )
        {
            if( !Strings.isNullOrEmpty( serverDomainClassName ) )
                return "Invalid name " + getLabelText();
            
            return null;
        }
        
        if( !Strings.isNullOrEmpty( serverDomainClassName ) )
        {
            String expectedName;
            try
            {
                expectedName = dsdm.getName( ((MFElement)getClientDomainClass( model )).getDOMElement(), serverDomainClassId );
            }
            catch( MissingDataServiceElementException e )
            {
                return "Invalid " + getLabelText();
            }
            if( !serverDomainClassName.equals( expectedName ) )
                return "Invalid " + getLabelText();
        }
        
        // For domain class models the id must also appear in the tree offered for selection, so an
        // id outside the selectable classes is flagged even when no name is stored.
        if( model instanceof IDomainClass )
        {
            IDomainClass idc = (IDomainClass) model;
            MobileUI.TreeNode rootTreeNode = computeRootTreeNode( dsdm, model );
            if( rootTreeNode == null || rootTreeNode.findById( serverDomainClassId ) == null )
                return "Invalid " + getLabelText();
        }
        
        return null;
    }
    
    /**
     * Supplies the domain class whose serverClass attribute holds the mapping and whose DOM
     * element anchors the name lookups; both callers dereference the result without a null check.
     */
    protected abstract IDomainClass getClientDomainClass( IMFElement model );

    private final String getServerDomainClassId( IMFElement model )
    {
        return getClientDomainClass( model ).valueOf( "@serverClass" );
    }

    @Override
    final Command computeCommand( IMFElement model, MobileUI.TreeNode selectedNode, EditPartViewer editPartViewer, DataServiceDomainModels dsdm )
    {
        return ServerAttributePropertyItem.doGetCommand( model, selectedNode, editPartViewer, dsdm, getAttributeIdName(), getAttributeNameName() );
    }

}
