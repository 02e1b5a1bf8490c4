/*
 * Lets the user pick the server attribute that a client attribute maps to, storing the chosen id
 * and server name as two model attributes, and checks that the pair still agrees with the data
 * server models. computeRootTreeNode supplies the tree of selectable server attributes, doRefresh
 * shows the mapping and validate produces the error text. computeCommand turns a tree selection
 * into one bulk attribute change. The static doGetCommand is also used by
 * ServerDomainClassPropertyItem, which stores its own id and name pair the same way.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.core.operations.AttributeClipboardHandler;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.mobile.MobileUI;

import java.util.Collection;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

public final class ServerAttributePropertyItem
    extends AbstractServerElementPropertyItem
{
    public ServerAttributePropertyItem( int externalEditorsCount, boolean editable )
    {
        super( AttributeClipboardHandler.SERVER_ATTRIBUTE_ID_PROPERTY.getAttributeName(), AttributeClipboardHandler.SERVER_PROPERTY_PROPERTY.getAttributeName(),
            AttributeClipboardHandler.SERVER_ATTRIBUTE_ID_PROPERTY.getLabel(), externalEditorsCount, editable, IAttribute.class, false, editable );
    }

    @Override
    protected MobileUI.TreeNode computeRootTreeNode( DataServiceDomainModels dsdm, IMFElement model )
    {
        IAttribute attribute = (IAttribute) model;
        IDomainClass dClass = attribute.getParentDomainClass();
        MobileUI.TreeNode root;
        
        // Attributes of the class with id MUser are chosen from the user services; every other
        // class draws on the data services.
        if( "MUser".equals( dClass.valueOf( "@id" ) ) )
        {
            root = MobileUI.getDefault().getAvailableUserServicesAttributes( dsdm, attribute );
        }
        else
        {
            root = MobileUI.getDefault().getAvailableDataServicesAttributes( dsdm, attribute );
        }
        
        // A null tree would leave nothing to pick from, so it fails here with a
        // NullPointerException rather than later.
        Preconditions.checkNotNull( root );
        return root;
    }

    @Override
    protected void doRefresh( IMFElement model, DataServiceDomainModels dsdm )
    {
        IAttribute attribute = (IAttribute) model;
        String serverDomainClassId = attribute.getParentDomainClass().valueOf( "@serverClass" );
        String serverAttributeId = model.valueOf( '@' + getAttributeIdName() );
        String serverAttributeName = model.valueOf( '@' + getAttributeNameName() );

        // Display order: no id shows nothing; a stored name is shown as is; otherwise the name is
        // looked up in the server models, falling back to the raw id when the lookup is empty or
        // the element is missing.
        if( Strings.isNullOrEmpty( serverAttributeId ) )
        {
            ((Text)ctrl).setText( "" );
        }
        else if( !Strings.isNullOrEmpty( serverAttributeName ) )
        {
            ((Text)ctrl).setText( serverAttributeName );
        }
        else
        {
            try
            {
                String name = dsdm.getName( ((MFElement)attribute).getDOMElement(), serverAttributeId );
                name = Strings2.defaultIfEmpty( name, serverAttributeId );
                ((Text)ctrl).setText( name );
            }
            catch( MissingDataServiceElementException e )
            {
                ((Text)ctrl).setText( serverAttributeId );
            }
        }
        
        // The field is enabled only if the parent class's server class is available as an element
        // in the server models, so a broken class mapping disables attribute selection.
        setEnabled( dsdm.isAvailableAsElement( serverDomainClassId ) );
    }

    @Override
    protected String validate( DataServiceDomainModels dsdm, IMFElement model )
    {
        // Read-only items never report errors.
        if( !fEditable )
            return null;
        
        String serverAttributeId = model.valueOf( '@' + getAttributeIdName() );
        String serverAttributeName = model.valueOf( '@' + getAttributeNameName() );
        
        // A name without an id is stale; for example, id "" and name "total" gives "Invalid name"
        // plus the label. Both empty means unmapped, which passes.
        if( Strings.isNullOrEmpty( serverAttributeId ) )
        {
            if( !Strings.isNullOrEmpty( serverAttributeName ) )
                return "Invalid name " + getLabelText();
            
            return null;
        }
        
        // An id with no stored name passes; when both exist, the stored name must equal the
        // current server name for that id, so a server-side rename is flagged.
        if( !Strings.isNullOrEmpty( serverAttributeName ) )
        {
            String expectedName;
            try
            {
                expectedName = dsdm.getName( ((MFElement)model).getDOMElement(), serverAttributeId );
            }
            catch( MissingDataServiceElementException e )
            {
                return "Invalid " + getLabelText();
            }
            if( !serverAttributeName.equals( expectedName ) )
                return "Invalid " + getLabelText();
        }
        
        return null;
    }
    
    @Override
    Command computeCommand( IMFElement model, MobileUI.TreeNode selectedNode, EditPartViewer editPartViewer, DataServiceDomainModels dsdm )
    {
        return doGetCommand( model, selectedNode, editPartViewer, dsdm, getAttributeIdName(), getAttributeNameName() );
    }
    
    /**
     * Returns null when the selection matches both stored values, so callers get no command for a
     * no-op pick. Example: stored id a1 and name Foo, with selection a1 whose server name is Bar,
     * yields one change, setting the name attribute to Bar.
     */
    static final Command doGetCommand( IMFElement model, MobileUI.TreeNode selectedNode, EditPartViewer editPartViewer, DataServiceDomainModels dsdm, String attributeIdName, String attributeNameName )
    {
        String currentRef = model.valueOf( '@' + attributeIdName );
        
        ImmutableList.Builder<SetAttributesBulkCommand.ChangeInfo> builder = ImmutableList.builder();
        // The id is changed only if the selection differs, keeping the bulk command minimal.
        if( !selectedNode.id.equals( currentRef ) )
            builder.add( new SetAttributesBulkCommand.ChangeInfo( model, attributeIdName, selectedNode.id ) );
        
        String currentName = model.valueOf( '@' + attributeNameName );
        String serverElementName;
        try
        {
            // A null server name is stored as empty, so it compares equal to an empty current
            // name.
            serverElementName = Strings.nullToEmpty( dsdm.getName( ((MFElement)model).getDOMElement(), selectedNode.id ) );
        }
        catch( MissingDataServiceElementException e )
        {
            // propagate rethrows the lookup failure as an unchecked exception, so a selection the
            // server models can't name aborts the command instead of storing a partial mapping.
            Throwables.propagate( e );
            return null;
        }
        
        if( !serverElementName.equals( currentName ) )
            builder.add( new SetAttributesBulkCommand.ChangeInfo( model, attributeNameName, serverElementName ) );
        
        Collection<SetAttributesBulkCommand.ChangeInfo> changeInfo = builder.build();
        if( changeInfo != null && !changeInfo.isEmpty() )
            return new SetAttributesBulkCommand( model, changeInfo, editPartViewer );
        
        return null;
    }
}
