/*
 * Rewrites one unit XML document into its component form. convertFile parses the file and passes
 * the root to convertContent. convertContent checks that the root is a Unit, renames it and copies
 * the link endpoints into navigation-flow attributes. It then runs updateAttributes and the
 * recursive updateChildren, which rename tags and attributes through the static tables and pass
 * values and non-blank text through convertValue. Empty attributes are stripped last, and the tree
 * is pretty-printed to a Component.xml in the same folder, which is then reported to the handler.
 */
package com.cyderex.ide.ui.projectconverters.units2components;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.CharSink;
import com.google.common.io.Closer;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.model.transform.IProjectConverterHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

final class UnitXMLConverter {

	/**
	 * Old element name to new element name; children whose name is not listed keep it.
	 */
	private static final Map<String, String> TAG_NAMES_CONVERTER;
	/**
	 * Attribute names that are dropped without their value being kept anywhere.
	 */
	private static final Set<String> OBSOLETE_ATTRIBUTES;
	/**
	 * Old attribute name to new attribute name; a renamed attribute's value also goes through
	 * convertValue.
	 */
	private static final Map<String, String> ATTRIBUTE_NAMES_CONVERTER;
	/**
	 * Substring replacements for values and text, for example get-source-entity-id becomes
	 * get-source-class-id wherever it occurs.
	 */
	private static final Map<String, String> AXES_CONVERTER;

	static {
		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		builder.put( "Unit", "Component" );
		builder.put( "OKLinkCodes", "SuccessFlowCodes" );
		builder.put( "KOLinkCodes", "ErrorFlowCodes" );
		builder.put( "ModuleProperty", "ActionProperty" );
		builder.put( "LayoutLinks", "LayoutEvents" );
		builder.put( "ExpandLayoutLink", "ExpandLayoutEvent" );
		builder.put( "Selector", "ConditionalExpression" );
		builder.put( "RelationshipRoleChainProperty", "AssociationRoleChainProperty" );
		builder.put( "RelationshipRoleProperty", "AssociationRoleProperty" );
		builder.put( "EntityProperty", "DomainClassProperty" );
		builder.put( "SubUnit", "SubComponent" );
		builder.put( "SubUnitReference", "SubComponentReference" );
		builder.put( "IsHistoryUnit", "IsHistoryComponent" );
		builder.put( "IsContextFreeUnit", "IsContextFreeComponent" );
		builder.put( "IsMultiConditionUnit", "IsMultiConditionComponent" );
		TAG_NAMES_CONVERTER = builder.build();

		ImmutableMap.Builder<String, String> attributeBuilder = ImmutableMap.builder();
		attributeBuilder.put( "linkSource", "dataFlowSource" );
		attributeBuilder.put( "linkTarget", "dataFlowTarget" );
		attributeBuilder.put( "okLinkSource", "successFlowSource" );
		attributeBuilder.put( "okLinkTarget", "successFlowTarget" );
		attributeBuilder.put( "multipleOKLinkCardinality", "multipleSuccessFlowCardinality" );
		attributeBuilder.put( "koLinkSource", "errorFlowSource" );
		attributeBuilder.put( "koLinkTarget", "errorFlowTarget" );
		attributeBuilder.put( "multipleKOLinkCardinality", "multipleErrorFlowCardinality" );
		attributeBuilder.put( "canPlaceLayoutLinks", "canPlaceLayoutEvents" );
		attributeBuilder.put( "entityIdExpr", "classIdExpr" );
		attributeBuilder.put( "sourceEntityIdExpr", "sourceClassIdExpr" );
		attributeBuilder.put( "targetEntityIdExpr", "targetClassIdExpr" );
		attributeBuilder.put( "subUnitOrder", "subComponentOrder" );
		attributeBuilder.put( "canPlaceLayoutUnit", "canPlaceLayoutComponent" );
		attributeBuilder.put( "customSubUnitFigureClass", "customComponentPartFigureClass" );
		ATTRIBUTE_NAMES_CONVERTER = attributeBuilder.build();

		ImmutableSet.Builder<String> obsoleteBuilder = ImmutableSet.builder();
		obsoleteBuilder.add( "nonContextualLinkTarget", "defaultIntraPageLinkType", "defaultTowardsOperationLinkType" );
		OBSOLETE_ATTRIBUTES = obsoleteBuilder.build();

		ImmutableMap.Builder<String, String> axesBuilder = ImmutableMap.builder();
		axesBuilder.put( "get-ancestor-entities", "get-ancestor-classes" );
		axesBuilder.put( "get-source-entity-id", "get-source-class-id" );
		axesBuilder.put( "get-target-entity-id", "get-target-class-id" );
		AXES_CONVERTER = axesBuilder.build();
	}

	private UnitXMLConverter() {

	}

	public static void convertFile( final IFile unitXMLFile, @Nonnull IProjectConverterHandler converterHandler ) throws IOException, DocumentException, CoreException {
		converterHandler.logInfo( UnitXMLConverter.class.getSimpleName() + ": converting " + unitXMLFile );
		Preconditions.checkNotNull( unitXMLFile );

		Element element = Documents.parse( Workspaces.asByteSource( unitXMLFile ), DocumentFactory.getInstance() ).getRootElement();
		convertContent( element, unitXMLFile.getParent().getName() );

		// The output goes beside the input as Component.xml; UnitsProjectConverter deletes
		// Unit.xml once this method returns.
		IFile tgxFile = unitXMLFile.getParent().getFile( new Path( "Component.xml" ) );
		Closer closer = Closer.create();
		try {
			CharSink out = Workspaces.asCharSink( tgxFile, tgxFile.getCharset() );
			// Registering the writer lets closer.close in the finally block shut it even when
			// writing fails.
			Writer writer = closer.register( out.openStream() );
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding( "UTF-8" );
			XMLWriter xmlWriter = Documents.newFilteredXmlWriter( outFormat, null, null );
			xmlWriter.setWriter( writer );
			// Characters above 127 in text and attribute values are written as character
			// references instead of raw characters.
			xmlWriter.setMaximumAllowedCharacter( 127 );
			xmlWriter.write( element.getDocument() );
			xmlWriter.flush();
		} catch( Throwable e ) {
			// Closer.rethrow rethrows an IOException, CoreException or unchecked throwable as is
			// and wraps other checked ones; it also records the error so the close below does not
			// mask it.
			throw closer.rethrow( e, CoreException.class );
		} finally {
			closer.close();
		}
		// Only reached after a successful write, so a file that failed to convert is never
		// reported here.
		converterHandler.notifyConverted( tgxFile );
	}

	/**
	 * Order matters: the navigation-flow copies read linkSource and linkTarget before
	 * updateAttributes renames them. For example, linkSource="a" ends up as both
	 * navigationFlowSource="a" and dataFlowSource="a". The empty-attribute sweep runs after all
	 * renaming.
	 */
	private static void convertContent( @Nonnull Element root, String unitName ) {
		String oldTag = root.getQualifiedName();
		// Throws IllegalArgumentException for any root other than Unit, before anything in the
		// tree is changed.
		Preconditions.checkArgument( oldTag.equals( "Unit" ) );

		// convert tag name
		String newTag = TAG_NAMES_CONVERTER.get( oldTag );
		Preconditions.checkState( !Strings.isNullOrEmpty( newTag ) );
		root.setName( newTag );

		// copy the link source as navigation flow source
		if( !Strings2.isBlank( root.attributeValue( "linkSource" ) ) ) {
			root.addAttribute( "navigationFlowSource", root.attributeValue( "linkSource" ) );
		}

		// copy the link target as navigation flow target
		if( !Strings2.isBlank( root.attributeValue( "linkTarget" ) ) ) {
			root.addAttribute( "navigationFlowTarget", root.attributeValue( "linkTarget" ) );
		}

		// convert attributes and all children
		updateAttributes( root );
		updateChildren( root );

		// Removes empty attributes
		for( Element e : Elements.selectElements( root, "//*" ) ) {
			for( Attribute a : Lists.newArrayList( Elements.attributes( e ) ) )
				if( Strings.isNullOrEmpty( a.getValue() ) ) {
					e.remove( a );
				}
		}
	}

	/**
	 * Depth-first walk over every descendant below the given element; the element itself is
	 * handled by the caller. Tag renaming happens only for listed names, while attributes and
	 * non-blank text are always converted.
	 */
	private static void updateChildren( Element element ) {
		for( Element e : Elements.elements( element ) ) {
			String oldName = e.getName();
			String newName = TAG_NAMES_CONVERTER.get( oldName );
			if( !Strings.isNullOrEmpty( newName ) ) {
				e.setName( newName );
			}

			// convert all attributes
			updateAttributes( e );
			// convert the text
			String s = e.getText();
			if( !Strings2.isBlank( s ) ) {
				e.setText( convertValue( s ) );
			}

			// convert the children
			updateChildren( e );
		}
	}

	@SuppressWarnings( "unchecked" )
	private static void updateAttributes( Element element ) {
		// The copy is needed because every branch removes or re-adds attributes on the element
		// being iterated.
		for( Attribute attribute : Lists.newArrayList( Elements.attributes( element ) ) ) {
			String attrName = attribute.getName();
			String attrValue = attribute.getValue();
			if( OBSOLETE_ATTRIBUTES.contains( attrName ) ) {
				element.remove( attribute );
			} else {
				String newAttrName = ATTRIBUTE_NAMES_CONVERTER.get( attrName );
				if( newAttrName != null ) {
					// Removing before re-adding moves the renamed attribute to the end of the
					// element's attribute order.
					element.remove( attribute );
					element.addAttribute( newAttrName, convertValue( attrValue ) );
				} else {
					// Re-adding under the same name replaces the value with its converted form,
					// for example "Selector" becomes "ConditionalExpression".
					element.addAttribute( attrName, convertValue( attrValue ) );
				}
			}
		}
	}

	/**
	 * Plain substring replacement, not token-aware, so "MySelector2" becomes
	 * "MyConditionalExpression2". Blank input is returned unchanged, and the axis entries apply in
	 * the map's insertion order.
	 */
	private static String convertValue( String value ) {
		if( Strings2.isBlank( value ) ) {
			return value;
		}
		value = value.replace( "Selector", "ConditionalExpression" );
		value = value.replace( "RelationshipRoleCondition", "AssociationRoleCondition" );
		// renames axes
		for( Map.Entry<String, String> entry : AXES_CONVERTER.entrySet() ) {
			value = value.replace( entry.getKey(), entry.getValue() );
		}
		return value;
	}
}
