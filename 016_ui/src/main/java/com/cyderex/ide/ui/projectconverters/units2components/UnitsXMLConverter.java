/*
 * Renames the elements of the top-level units index. convertFile parses Units.xml, convertContent
 * renames every Units element to Components and every Unit element to Component, and the tree is
 * pretty-printed to a Components.xml next to the source. Unlike the per-unit converter, it leaves
 * attributes and values untouched and does not report its output to the handler.
 */
package com.cyderex.ide.ui.projectconverters.units2components;

import com.google.common.base.Preconditions;
import com.google.common.io.CharSink;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.model.transform.IProjectConverterHandler;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

final class UnitsXMLConverter {

	public static void convertFile( final IFile unitsXMLFile, @Nonnull IProjectConverterHandler converterHandler ) throws IOException, DocumentException,
			CoreException {
		converterHandler.logInfo( UnitsXMLConverter.class.getSimpleName() + ": converting " + unitsXMLFile );
		Preconditions.checkNotNull( unitsXMLFile );

		Element element = Documents.parse( Workspaces.asByteSource( unitsXMLFile ), DocumentFactory.getInstance() ).getRootElement();
		convertContent( element );
		// The caller deletes Units.xml once this method returns.
		IFile tgxFile = unitsXMLFile.getParent().getFile( new Path( "Components.xml" ) );
		Writer writer = null;
		try {
			CharSink out = Workspaces.asCharSink( tgxFile, tgxFile.getCharset() );
			writer = out.openStream();
			Preconditions.checkNotNull( writer );

			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding( "UTF-8" );
			XMLWriter xmlWriter = Documents.newFilteredXmlWriter( outFormat, null, null );
			xmlWriter.setWriter( writer );
			// Characters above 127 in text and attribute values are written as character
			// references.
			xmlWriter.setMaximumAllowedCharacter( 127 );
			xmlWriter.write( element.getDocument() );
			xmlWriter.flush();
		} finally {
			// Runs whether or not writing succeeded; writer is still null if opening the stream
			// failed.
			Closeables2.closeQuietly( writer );
		}
	}

	private static void convertContent( Element element ) {
		for( Element e : Elements.selectElements( element, "//*" ) ) {
			String oldTag = e.getQualifiedName();
			if( "Units".equals( oldTag ) ) {
				e.setName( "Components" );
			} else if( "Unit".equals( oldTag ) ) {
				e.setName( "Component" );
			}
		}
	}
}
