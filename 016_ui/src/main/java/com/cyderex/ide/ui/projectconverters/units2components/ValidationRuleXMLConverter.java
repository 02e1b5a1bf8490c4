/*
 * Updates one validation rule document in place. convertFile parses ValidationRule.xml, and
 * convertContent moves the rule's unitContexts value to contexts, maps the old type values to new
 * ones and renames FieldProperty elements. The result is pretty-printed back over the same file,
 * which is then reported to the handler.
 */
package com.cyderex.ide.ui.projectconverters.units2components;

import com.google.common.base.Preconditions;
import com.google.common.io.CharSink;
import com.google.common.io.Closer;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.model.transform.IProjectConverterHandler;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

final class ValidationRuleXMLConverter {

	private ValidationRuleXMLConverter() {

	}

	@SuppressWarnings( "unchecked" )
	public static void convertFile( final IFile validationRuleXMLFile, @Nonnull IProjectConverterHandler converterHandler ) throws IOException,
			DocumentException, CoreException {
		converterHandler.logInfo( ValidationRuleXMLConverter.class.getSimpleName() + ": converting " + validationRuleXMLFile );
		Preconditions.checkNotNull( validationRuleXMLFile );

		Element element = Documents.parse( Workspaces.asByteSource( validationRuleXMLFile ), DocumentFactory.getInstance() ).getRootElement();
		convertContent( element, validationRuleXMLFile.getParent().getName() );

		// the converted content overwrites the source file
		IFile tgxFile = validationRuleXMLFile;
		Closer closer = Closer.create();
		try {
			CharSink out = Workspaces.asCharSink( tgxFile, tgxFile.getCharset() );
			// The whole tree was parsed before this stream opens, so overwriting the source does
			// not disturb the input.
			Writer writer = closer.register( out.openStream() );
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding( "UTF-8" );
			XMLWriter xmlWriter = Documents.newFilteredXmlWriter( outFormat, null, null );
			xmlWriter.setWriter( writer );
			xmlWriter.setMaximumAllowedCharacter( 127 );
			xmlWriter.write( element.getDocument() );
			xmlWriter.flush();
		} catch( Throwable e ) {
			// Closer.rethrow passes IOException, CoreException and unchecked throwables on
			// unchanged and wraps other checked ones; closer.close below then shuts the writer
			// without masking this error.
			throw closer.rethrow( e, CoreException.class );
		} finally {
			closer.close();
		}
		converterHandler.notifyConverted( tgxFile );
	}

	private static void convertContent( @Nonnull Element element, String validationRuleName ) {
		// The attribute and type changes apply only when the root is ValidationRule; other roots
		// still get the FieldProperty renaming below.
		if( "ValidationRule".equals( element.getQualifiedName() ) ) {
			Attribute unitContextsAttribute = element.attribute( "unitContexts" );
			if( unitContextsAttribute != null ) {
				// The value is copied before the old attribute is detached, and any existing
				// contexts attribute is overwritten.
				element.addAttribute( "contexts", unitContextsAttribute.getValue() );
				unitContextsAttribute.detach();
			}

			String typeAttribute = element.attributeValue( "type" );
			// Only singleField and unit are remapped; any other type value, or a missing one, is
			// left as is.
			if( "singleField".equals( typeAttribute ) ) {
				element.addAttribute( "type", "singleProperty" );
			} else if( "unit".equals( typeAttribute ) ) {
				element.addAttribute( "type", "object" );
			}
		}

		// The path is absolute, so FieldProperty elements anywhere in the document are renamed.
		for( Element e : Elements.selectElements( element, "//FieldProperty" ) ) {
			e.setName( "CompanionProperty" );
		}
	}
}
