/*
 * Two static entry points read a description into WebService and WebServiceOperation objects. WSDL
 * goes through wsdl4j, using a WSDLLocator that opens every document through the resource locator.
 * Its ports become services and its operation messages become parameters, taken from the document
 * nodes of their schema parts. WADL is parsed as a DOM with external entities turned off, and
 * resources are walked recursively. Path segments and params are passed down to child resources,
 * and methods may refer to top-level methods by "#id". If no schema collection is passed in, both
 * readers first fill a new one from the schemas the documents carry.
 */
package com.cyderex.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.ws.wadl.BodyParameter;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.ws.wadl.WadlMessage;
import com.cyderex.ws.wadl.WadlMethod;
import com.cyderex.ws.wadl.WadlParameter;
import com.cyderex.ws.wadl.WadlRepresentation;
import com.cyderex.ws.wadl.WadlRequest;
import com.cyderex.ws.wadl.WadlResource;
import com.cyderex.ws.wadl.WadlResponse;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.ws.wsdl.WsdlPort;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;
import com.cyderex.xsd.resources.XsdSourceProvider;
import com.cyderex.xsd.xml.XmlDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads WSDL 1.1 documents (through wsdl4j) and WADL documents into {@link WebServicesDescription}s.
 * Documents are read through the resource locator when one is given. Without a schema collection,
 * one is built from the schemas the document embeds (and, for WADL, the grammars it includes).
 */
public final class WebServicesDescriptionFactory {

	private WebServicesDescriptionFactory() {
	}

	// ---------------------------------------------------------------- WSDL

	public static WebServicesDescription getWsdl(String location, XmlSchemaCollection schemas, IResourceLocator locator) throws Exception {
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		// Importing documents makes wsdl4j load imported WSDLs, which gives getAllServices and
		// readWsdlSchemas their services and definitions.
		reader.setFeature("javax.wsdl.verbose", false);
		reader.setFeature("javax.wsdl.importDocuments", true);
		Definition definition = reader.readWSDL(new Locator(location, locator));
		// A collection passed in by the caller is used as given; embedded schemas are read only
		// into a collection created here.
		if (schemas == null) {
			schemas = XmlSchemaCollectionFactory.create(locator);
			readWsdlSchemas(definition, schemas, locator, new HashSet<String>());
		}
		WebServicesDescription description = new WebServicesDescription(WebServicesDescription.Type.WSDL, location, schemas);
		List<WsdlPort> soapPorts = new ArrayList<WsdlPort>();
		List<WsdlPort> otherPorts = new ArrayList<WsdlPort>();
		// getAllServices includes services from imported definitions, so a port of an imported
		// WSDL is listed like a local one.
		for (Object s : definition.getAllServices().values()) {
			Service service = (Service) s;
			for (Object p : service.getPorts().values()) {
				Port port = (Port) p;
				WsdlPort wsdlPort = createPort(service, port, schemas);
				if (wsdlPort.getSoapVersion() != null) {
					soapPorts.add(wsdlPort);
				} else {
					otherPorts.add(wsdlPort);
				}
			}
		}
		// If any port has a SOAP binding, non-SOAP ports (HTTP bindings, or ports with no binding)
		// are left out. Only when there is no SOAP port at all are the other ports kept as
		// services.
		for (WsdlPort port : soapPorts.isEmpty() ? otherPorts : soapPorts) {
			description.addService(port);
		}
		return description;
	}

	private static void readWsdlSchemas(Definition definition, XmlSchemaCollection schemas, IResourceLocator locator, Set<String> read)
			throws Exception {
		String base = definition.getDocumentBaseURI();
		// The set of base URIs already read stops a document that is imported twice, or imports in
		// a cycle, from being read again or recursing forever. A definition with no base URI is
		// skipped.
		if (base == null || !read.add(base)) {
			return;
		}
		// The document is opened again from its base URI so its embedded XSDs can be pulled out as
		// separate sources for the collection.
		InputStream in = URIs.getInputStream(new URI(base), locator);
		try {
			for (Source source : XsdSourceProvider.getWsdlEmbeddedXsdSources(base, in)) {
				schemas.read(source, null);
			}
		} finally {
			in.close();
		}
		// getImports maps each namespace to a list of Import objects, hence the two loops; an
		// import wsdl4j could not load has a null definition and is passed over.
		for (Object imports : definition.getImports().values()) {
			for (Object i : (List<?>) imports) {
				Definition imported = ((Import) i).getDefinition();
				if (imported != null) {
					readWsdlSchemas(imported, schemas, locator, read);
				}
			}
		}
	}

	private static WsdlPort createPort(Service service, Port port, XmlSchemaCollection schemas) {
		Binding binding = port.getBinding();
		SoapVersion version = null;
		SoapBindingStyle style = SoapBindingStyle.DEFAULT;
		if (binding != null) {
			// If a binding carries both SOAP 1.1 and SOAP 1.2 extensions, the one listed last sets
			// the version and style.
			for (Object ext : binding.getExtensibilityElements()) {
				if (ext instanceof SOAPBinding) {
					version = SoapVersion.SOAP_11;
					style = styleOf(((SOAPBinding) ext).getStyle());
				} else if (ext instanceof SOAP12Binding) {
					version = SoapVersion.SOAP_12;
					style = styleOf(((SOAP12Binding) ext).getStyle());
				}
			}
		}
		String address = null;
		// Only SOAP addresses are read, so a port with another address kind keeps a null address.
		for (Object ext : port.getExtensibilityElements()) {
			if (ext instanceof SOAPAddress) {
				address = ((SOAPAddress) ext).getLocationURI();
			} else if (ext instanceof SOAP12Address) {
				address = ((SOAP12Address) ext).getLocationURI();
			}
		}
		// Ids come from names alone, e.g. service "Orders" and port "OrdersSoap" give
		// "Orders/OrdersSoap", and operation getOrder gives "Orders/OrdersSoap/getOrder". This
		// keeps them the same each time the document is read.
		String portId = service.getQName().getLocalPart() + "/" + port.getName();
		WsdlPort wsdlPort = new WsdlPort(portId, port.getName(), address, version, style);
		// A port without a binding has no operations and a null SOAP version, so it counts as a
		// non-SOAP port.
		if (binding == null) {
			return wsdlPort;
		}
		for (Object o : binding.getBindingOperations()) {
			BindingOperation bindingOperation = (BindingOperation) o;
			Operation operation = bindingOperation.getOperation();
			// Binding operations whose abstract operation wsdl4j did not resolve are dropped.
			if (operation == null) {
				continue;
			}
			String soapAction = null;
			for (Object ext : bindingOperation.getExtensibilityElements()) {
				if (ext instanceof SOAPOperation) {
					soapAction = ((SOAPOperation) ext).getSoapActionURI();
				} else if (ext instanceof SOAP12Operation) {
					soapAction = ((SOAP12Operation) ext).getSoapActionURI();
				}
			}
			// The flag picks the node source: XmlDocumentBuilder for the request sent,
			// XmlDocumentReader for the response read back. A missing input or output gives a null
			// message rather than an empty one.
			WebServiceMessage input = operation.getInput() != null ? createMessage(operation.getInput().getMessage(), schemas, true) : null;
			WebServiceMessage output = operation.getOutput() != null ? createMessage(operation.getOutput().getMessage(), schemas, false) : null;
			wsdlPort.addOperation(new WsdlOperation(portId + "/" + operation.getName(), operation.getName(), soapAction, input, output));
		}
		return wsdlPort;
	}

	private static SoapBindingStyle styleOf(String style) {
		SoapBindingStyle bindingStyle = SoapBindingStyle.getByValue(style);
		// A null or unknown style value, one that getByValue does not map, falls back to DEFAULT.
		return bindingStyle != null ? bindingStyle : SoapBindingStyle.DEFAULT;
	}

	/** One parameter per node of each part: the element's nodes, or the nodes of a typed part. */
	private static WebServiceMessage createMessage(Message message, XmlSchemaCollection schemas, boolean request) {
		WebServiceMessage result = new WebServiceMessage();
		// A declared input or output whose message is not resolved still gives an empty message,
		// not null.
		if (message == null) {
			return result;
		}
		// Passing null to getOrderedParts returns all parts in their declared order.
		for (Object o : message.getOrderedParts(null)) {
			Part part = (Part) o;
			List<DocumentNode> nodes = null;
			if (part.getElementName() != null) {
				// An element part whose element is not in the collection adds no parameters.
				XmlSchemaElement element = schemas.getElementByQName(part.getElementName());
				if (element != null) {
					nodes = request ? new XmlDocumentBuilder(element, schemas).getNodes() : new XmlDocumentReader(element, schemas).getNodes();
				}
			} else if (part.getTypeName() != null) {
				XmlSchemaType type = schemas.getTypeByQName(part.getTypeName());
				if (type instanceof XmlSchemaComplexType) {
					// A complex-typed part has no element of its own, so its nodes are built under
					// a root named after the part.
					QName root = new QName(part.getName());
					nodes = request ? new XmlDocumentBuilder(root, (XmlSchemaComplexType) type, schemas).getNodes() : new XmlDocumentReader(root,
							(XmlSchemaComplexType) type, schemas).getNodes();
				} else if (type != null) {
					// A simple-typed part gives one parameter whose id and name are both the part
					// name. Its binary flag comes from the type's XSD base type.
					boolean binary = XsdBaseType.get(type, schemas).isBinary();
					result.addParameter(new WsdlParameter(part.getName(), part.getName(), type, new ObjectInfo(type, false, false, binary, false,
							false)));
				}
			}
			if (nodes != null) {
				for (DocumentNode node : nodes) {
					// Each parameter takes the node's id, its label, the schema type of the node's
					// schema object, and the node's info.
					result.addParameter(new WsdlParameter(node.getId(), node.getLabel(false), XsdHelper.getSchemaType(node.getInfo()
							.getXmlSchemaObject(), schemas), node.getInfo()));
				}
			}
		}
		return result;
	}

	/** Reads the base document and its imports through the resource locator. */
	private static final class Locator implements WSDLLocator {

		private final String location;
		private final IResourceLocator locator;
		/**
		 * Every stream opened for the base document or an import is kept here so close() can close
		 * them all.
		 */
		private final List<InputStream> opened = new ArrayList<InputStream>();
		/**
		 * Updated on each import, so getLatestImportURI reports the URI that was opened last.
		 */
		private String latestImport;

		Locator(String location, IResourceLocator locator) {
			this.location = location;
			this.locator = locator;
		}

		private InputSource open(String uri) {
			try {
				InputStream in = URIs.getInputStream(new URI(uri), locator);
				opened.add(in);
				InputSource source = new InputSource(in);
				source.setSystemId(uri);
				return source;
			} catch (Exception e) {
				// WSDLLocator methods cannot throw checked exceptions, so the WSDLException
				// travels wrapped in a RuntimeException.
				throw new RuntimeException(new WSDLException(WSDLException.INVALID_WSDL, "Unable to read " + uri, e));
			}
		}

		public InputSource getBaseInputSource() {
			return open(location);
		}

		public InputSource getImportInputSource(String parentLocation, String importLocation) {
			try {
				// The import location is resolved against the importing document. If either URI
				// cannot be parsed, the raw import location is opened as written.
				latestImport = new URI(parentLocation).resolve(new URI(importLocation)).normalize().toString();
			} catch (Exception e) {
				latestImport = importLocation;
			}
			return open(latestImport);
		}

		public String getBaseURI() {
			return location;
		}

		public String getLatestImportURI() {
			return latestImport;
		}

		public void close() {
			for (InputStream in : opened) {
				try {
					in.close();
				} catch (Exception e) {
					// already closed
				}
			}
		}
	}

	// ---------------------------------------------------------------- WADL

	public static WebServicesDescription getWadl(String location, XmlSchemaCollection schemas, IResourceLocator locator) throws Exception {
		Document doc;
		InputStream in = URIs.getInputStream(new URI(location), locator);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// External general and parameter entities and the external DTD are all turned off, so
			// parsing reads nothing outside the WADL document itself.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The location is the system id, which lets relative references in the document
			// resolve against it.
			doc = factory.newDocumentBuilder().parse(in, location);
		} finally {
			in.close();
		}
		Element application = doc.getDocumentElement();
		// Only the local name of the root is checked, so an "application" root in any namespace is
		// accepted.
		if (!"application".equals(application.getLocalName())) {
			throw new IllegalArgumentException("Not a WADL document: " + location);
		}
		if (schemas == null) {
			schemas = XmlSchemaCollectionFactory.create(locator);
			// The first stream was consumed and closed by the DOM parse, so the document is opened
			// again to pull out its embedded schemas.
			InputStream again = URIs.getInputStream(new URI(location), locator);
			try {
				for (Source source : XsdSourceProvider.getWadlEmbeddedXsdSources(location, again)) {
					schemas.read(source, null);
				}
			} finally {
				again.close();
			}
			for (Element grammars : children(application, "grammars")) {
				for (Element include : children(grammars, "include")) {
					String href = include.getAttribute("href");
					// An include without an href adds nothing; otherwise the href is resolved
					// against the WADL location, e.g. "schema.xsd" next to the WADL file.
					if (href.length() > 0) {
						String uri = new URI(location).resolve(new URI(href)).normalize().toString();
						InputStream xsd = URIs.getInputStream(new URI(uri), locator);
						try {
							schemas.read(XsdSourceProvider.getXsdSource(uri, xsd), null);
						} finally {
							xsd.close();
						}
					}
				}
			}
		}
		WebServicesDescription description = new WebServicesDescription(WebServicesDescription.Type.WADL, location, schemas);
		Map<String, Element> globalMethods = new HashMap<String, Element>();
		for (Element method : children(application, "method")) {
			// Top-level methods are keyed by id; methods without an id share the key "" and
			// overwrite each other.
			globalMethods.put(method.getAttribute("id"), method);
		}
		for (Element resources : children(application, "resources")) {
			// The base attribute is passed unchanged to every resource under this element, however
			// deep.
			String base = resources.getAttribute("base");
			for (Element resource : children(resources, "resource")) {
				addResource(description, base, "", resource, new ArrayList<Element>(), globalMethods, schemas);
			}
		}
		return description;
	}

	private static void addResource(WebServicesDescription description, String base, String parentPath, Element resource,
			List<Element> inheritedParams, Map<String, Element> globalMethods, XmlSchemaCollection schemas) {
		// Paths build up down the tree, e.g. "orders" with a child "{id}" gives "/orders" and then
		// "/orders/{id}".
		String path = joinPath(parentPath, resource.getAttribute("path"));
		// A fresh copy for each resource means a resource's own params reach its descendants but
		// not its siblings.
		List<Element> params = new ArrayList<Element>(inheritedParams);
		params.addAll(children(resource, "param"));
		WadlResource wadlResource = new WadlResource(base, path);
		for (Element method : children(resource, "method")) {
			String href = method.getAttribute("href");
			// A reference "#id" that names a known top-level method is replaced by that method.
			// Any other href keeps the referring element as the method.
			if (href.startsWith("#") && globalMethods.containsKey(href.substring(1))) {
				method = globalMethods.get(href.substring(1));
			}
			wadlResource.addOperation(createMethod(path, method, params, schemas));
		}
		// Resources with no methods add no service, but their child resources are still walked.
		if (!wadlResource.getOperations().isEmpty()) {
			description.addService(wadlResource);
		}
		for (Element child : children(resource, "resource")) {
			addResource(description, base, path, child, params, globalMethods, schemas);
		}
	}

	private static WadlMethod createMethod(String path, Element method, List<Element> resourceParams, XmlSchemaCollection schemas) {
		String httpMethod = method.getAttribute("name");
		String methodId = method.getAttribute("id");
		// Without an id the display name is the HTTP method and path, e.g. "GET /orders". The
		// operation id is then "/orders#GET", or "/orders#getOrders" when the id is "getOrders".
		String name = methodId.length() > 0 ? methodId : httpMethod + " " + path;
		String id = path + "#" + (methodId.length() > 0 ? methodId : httpMethod);
		WadlRequest request = new WadlRequest();
		// Inherited and resource params come first in the request, followed by the params of each
		// request element.
		for (Element param : resourceParams) {
			request.addParameter(createParameter(param, schemas));
		}
		for (Element requestElement : children(method, "request")) {
			fillMessage(request, requestElement, schemas, true);
		}
		List<Element> responses = children(method, "response");
		// The status is taken only from the first response element and is "" when there is none.
		// The params and representations of all response elements are merged into this one
		// response.
		WadlResponse response = new WadlResponse(responses.isEmpty() ? "" : responses.get(0).getAttribute("status"));
		for (Element responseElement : responses) {
			fillMessage(response, responseElement, schemas, false);
		}
		return new WadlMethod(id, name, httpMethod, path, request, response);
	}

	private static void fillMessage(WadlMessage message, Element element, XmlSchemaCollection schemas, boolean request) {
		for (Element param : children(element, "param")) {
			message.addParameter(createParameter(param, schemas));
		}
		for (Element representation : children(element, "representation")) {
			QName elementName = resolveQName(representation, representation.getAttribute("element"));
			WadlRepresentation wadlRepresentation = new WadlRepresentation(representation.getAttribute("mediaType"), elementName);
			// Only a representation whose element resolves in the collection gets parameters from
			// that element's document nodes. A representation with only a media type gets none
			// from this step.
			XmlSchemaElement schemaElement = elementName != null ? schemas.getElementByQName(elementName) : null;
			if (schemaElement != null) {
				List<DocumentNode> nodes = request ? new XmlDocumentBuilder(schemaElement, schemas).getNodes() : new XmlDocumentReader(
						schemaElement, schemas).getNodes();
				for (DocumentNode node : nodes) {
					wadlRepresentation.addParameter(new BodyParameter(node.getId(), node.getLabel(false), node.getInfo()));
				}
			}
			for (Element param : children(representation, "param")) {
				String paramName = param.getAttribute("name");
				// A param inside a representation uses its name as both id and label and carries
				// no node info.
				wadlRepresentation.addParameter(new BodyParameter(paramName, paramName, null));
			}
			message.addRepresentation(wadlRepresentation);
		}
	}

	private static WadlParameter createParameter(Element param, XmlSchemaCollection schemas) {
		String paramName = param.getAttribute("name");
		QName typeName = resolveQName(param, param.getAttribute("type"));
		XmlSchemaType type = typeName != null ? schemas.getTypeByQName(typeName) : null;
		// Required and repeating are true only for the exact attribute value "true"; a missing or
		// other value gives false.
		return new WadlParameter(paramName, paramName, type, ParameterStyle.getByValue(param.getAttribute("style")),
				"true".equals(param.getAttribute("required")), "true".equals(param.getAttribute("repeating")));
	}

	private static QName resolveQName(Element context, String prefixed) {
		if (prefixed == null || prefixed.length() == 0) {
			return null;
		}
		int colon = prefixed.indexOf(':');
		String prefix = colon != -1 ? prefixed.substring(0, colon) : null;
		// With no colon the prefix is null, so the default namespace is looked up. An unbound
		// prefix gives the empty namespace, e.g. "xs:string" with xs bound gives (that namespace
		// URI, "string").
		String namespace = context.lookupNamespaceURI(prefix);
		// When colon is -1, substring(0) keeps the whole name.
		return new QName(namespace != null ? namespace : "", prefixed.substring(colon + 1));
	}

	private static String joinPath(String parent, String path) {
		// Examples: ("", "orders") gives "/orders"; ("/orders", "{id}") gives "/orders/{id}"; and
		// ("/a/", "/b") becomes "/a//b", which the next step collapses to "/a/b".
		String joined = (parent.endsWith("/") || path.startsWith("/") || parent.length() == 0) ? parent + path : parent + "/" + path;
		joined = joined.replaceAll("/+", "/");
		return joined.startsWith("/") ? joined : "/" + joined;
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> children = new ArrayList<Element>();
		// Only direct child elements are matched, by local name in any namespace; deeper
		// descendants and text nodes are skipped.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
