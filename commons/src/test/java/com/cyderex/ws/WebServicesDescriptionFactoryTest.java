/*
 * Reads a WSDL and a WADL resource from the class path through WebServicesDescriptionFactory and
 * checks the tree it builds. Services hold operations that can be looked up by id. Each
 * operation's messages list their parameters flattened in document order, with ids that nest by
 * '/'. For WADL, methods also carry parameter styles and representations per content type.
 */
package com.cyderex.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.ws.wadl.BodyParameter;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.ws.wadl.WadlMethod;
import com.cyderex.ws.wadl.WadlParameter;
import com.cyderex.ws.wadl.WadlRepresentation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.ws.wsdl.WsdlPort;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Reading the WSDL and WADL of a web-service provider, as 022_ui's operation chooser and parameter provider do. */
public class WebServicesDescriptionFactoryTest {

	/**
	 * Keeps the ids in list order, so the assertions check both the parameters and their order.
	 */
	private static List<String> ids(List<? extends WebServiceParameter> parameters) {
		List<String> ids = new ArrayList<String>();
		for (WebServiceParameter parameter : parameters) {
			ids.add(parameter.getId());
		}
		return ids;
	}

	@Test
	public void readsWsdlOperationsAndMessageNodes() throws Exception {
		String location = getClass().getResource("quotes.wsdl").toString();
		WebServicesDescription description = WebServicesDescriptionFactory.getWsdl(location, null, null);
		assertEquals(1, description.getServices().size());
		WsdlPort port = (WsdlPort) description.getServices().get(0);
		assertEquals(SoapVersion.SOAP_11, port.getSoapVersion());
		// WSDL operation ids join the service, port and operation names with '/'.
		WebServiceOperation operation = description.getOperationById("Quotes/QuotesSoap/GetQuote");
		assertSame(port.getOperations().get(0), operation);
		// The wrapper element comes first, then its children as "wrapper/child".
		assertEquals(List.of("getQuote", "getQuote/symbol"), ids(operation.getInputMessage().getParameters()));
		List<WebServiceParameter> output = operation.getOutputMessage().getParameters();
		assertEquals(List.of("getQuoteResponse", "getQuoteResponse/price", "getQuoteResponse/history"), ids(output));
		// The third output parameter, history, is declared as repeating, so its info reports a
		// many max cardinality.
		assertTrue(((WsdlParameter) output.get(2)).getInfo().isMaxCardMany());
		// An unknown id gives null instead of throwing.
		assertNull(description.getOperationById("Quotes/QuotesSoap/Unknown"));
	}

	@Test
	public void readsWadlResourcesMethodsAndRepresentations() throws Exception {
		String location = getClass().getResource("books.wadl").toString();
		WebServicesDescription description = WebServicesDescriptionFactory.getWadl(location, null, null);
		// A WADL service is named by its resource path template.
		assertEquals("/books/{isbn}", description.getServices().get(0).getName());
		// WADL method ids are the resource path, then '#', then the method's id; the PUT method
		// further down is found with "PUT" in that position.
		WadlMethod get = (WadlMethod) description.getOperationById("/books/{isbn}#getBook");
		assertEquals("GET", get.getHttpMethod());
		List<WebServiceParameter> params = get.getInputMessage().getParameters();
		// The {isbn} template parameter comes first, then the header parameter.
		assertEquals(ParameterStyle.TEMPLATE, ((WadlParameter) params.get(0)).getStyle());
		assertEquals(ParameterStyle.HEADER, ((WadlParameter) params.get(1)).getStyle());
		// The GET output offers both an XML and a JSON representation, each fetched by content
		// type.
		WadlRepresentation xml = get.getOutputMessage().getRepresentationByContentType(ContentType.XML);
		assertNotNull(get.getOutputMessage().getRepresentationByContentType(ContentType.JSON));
		List<String> body = new ArrayList<String>();
		for (BodyParameter parameter : xml.getParameters()) {
			body.add(parameter.getId());
		}
		// Body parameters of the XML representation nest by '/', and an attribute is marked with
		// '@'.
		assertEquals(List.of("book", "book/@isbn", "book/title"), body);
		WadlMethod put = (WadlMethod) description.getOperationById("/books/{isbn}#PUT");
		// The PUT input's first representation takes a raw octet stream, compared through the
		// enum's mediaType.
		assertEquals(ContentType.OCTET_STREAM.mediaType, put.getInputMessage().getRepresentations().get(0).getMediaType());
	}
}
