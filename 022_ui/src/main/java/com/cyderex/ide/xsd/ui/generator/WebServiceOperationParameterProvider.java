/*
 * Lists the request and response parameters of a web-service operation bound to a RequestResponse
 * or RestfulRequestResponse model element, so a generator can offer them. matchElement decides
 * whether a unit applies. getInputParameters and getOutputParameters both resolve the operation
 * through getWebServiceOperation, which loads the provider's WSDL or WADL description and caches
 * both it and the looked-up operation in the Context cache. Each parameter then gets a type tag,
 * icon key and description from the inherited helpers, with the document type chosen by unit kind
 * and the operation's media types. Input ids carry the unit id as a prefix; output ids do not.
 */
package com.cyderex.ide.xsd.ui.generator;

import com.cyderex.commons.base.Strings2;
import com.cyderex.generator.contributors.IParameterProvider;
import com.cyderex.generator.contributors.Parameter;
import com.cyderex.ide.xsd.ui.WorkspaceCachedResourceLocator;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.cache.CacheInitializationException;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.WebServiceMessage;
import com.cyderex.ws.WebServiceOperation;
import com.cyderex.ws.WebServiceParameter;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.ws.WebServicesDescriptionFactory;
import com.cyderex.ws.wadl.BodyParameter;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.ws.wadl.WadlMethod;
import com.cyderex.ws.wadl.WadlParameter;
import com.cyderex.ws.wadl.WadlRepresentation;
import com.cyderex.ws.wadl.WadlRequest;
import com.cyderex.ws.wadl.WadlResponse;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.xsd.resources.IResourceLocator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class WebServiceOperationParameterProvider extends AbstractParameterProvider implements IParameterProvider {
	/**
	 * Element names of the units this provider handles; matchElement compares them against the
	 * element name.
	 */
	private static final Set<String> ALLOWED_COMPONENTS = new HashSet<>();
	static {
		ALLOWED_COMPONENTS.add("RequestResponse");
		ALLOWED_COMPONENTS.add("RestfulRequestResponse");
	}

	/**
	 * A unit of an allowed kind matches only when both the provider and the operation attributes
	 * are non-blank.
	 */
	public boolean matchElement(final Element element) {
		if (ALLOWED_COMPONENTS.contains(element.getName())) {
			if (!Strings2.isBlank(element.valueOf("@webServiceProvider"))
					&& !Strings2.isBlank(element.valueOf("@webServiceOperation"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parameters go into a LinkedHashSet, so duplicates under Parameter equality are dropped while
	 * declaration order is kept. An unresolved operation gives an empty list. Ids look like
	 * "<unitId>.<paramId>", e.g. unit "rr1" and parameter "q" give "rr1.q".
	 */
	public List<Parameter> getInputParameters(final Element unit, final Context wr) throws Exception {
		Set<Parameter> parameters = new LinkedHashSet<>();
		final WebServiceOperation operation = getWebServiceOperation(unit, wr);
		if (operation == null) {
			return Collections.emptyList();
		}
		String prefix = new StringBuilder(String.valueOf(unit.valueOf("@id"))).append(".").toString();
		WebServiceMessage message = operation.getInputMessage();
		DocumentType documentType = getRequestDocumentType(unit, operation);
		if (message != null) {
			for (WebServiceParameter wsParameter : message.getParameters()) {
				String type = getType(documentType, wsParameter);
				Parameter parameter = new Parameter(wsParameter.getName(),
						new StringBuilder(String.valueOf(prefix)).append(wsParameter.getId()).toString(), type, false);
				parameter.setImageName(getImageName(wsParameter));
				parameter.setDescription(getDescription(wsParameter));
				parameters.add(parameter);
			}
			// For WADL requests, body representations add parameters after the declared ones. An
			// octet-stream representation contributes a single "Request BLOB" with id
			// "<unitId>.blob" instead of any body parameters.
			if (message instanceof WadlRequest) {
				for (WadlRepresentation representation : ((WadlRequest) message).getRepresentations()) {
					if (ContentType.OCTET_STREAM.mediaType.equals(representation.getMediaType())) {
						Parameter parameter = new Parameter("Request BLOB",
								new StringBuilder(String.valueOf(prefix)).append("blob").toString(),
								DocumentType.UNKNOWN.name(), false);
						parameter.setImageName("BLOB");
						parameters.add(parameter);
						continue;
					}
					for (BodyParameter bodyParameter : representation.getParameters()) {
						// The message here is always a WadlRequest, so this type tag is always
						// null.
						String type = getType(documentType, message, bodyParameter);
						Parameter parameter = new Parameter(bodyParameter.getName(),
								new StringBuilder(String.valueOf(prefix)).append(bodyParameter.getId()).toString(), type,
								false);
						parameter.setImageName(getImageName(documentType, bodyParameter));
						parameter.setDescription(getDescription(documentType, bodyParameter));
						parameters.add(parameter);
					}
				}
			}
		}
		// The caller receives an unmodifiable copy in insertion order.
		return Collections.unmodifiableList(new ArrayList<Parameter>(parameters));
	}

	/**
	 * Mirrors getInputParameters, except ids are used as-is with no unit prefix and an
	 * octet-stream response becomes the fixed id "responseBlob".
	 */
	public List<Parameter> getOutputParameters(final Element unit, final Context wr) throws Exception {
		Set<Parameter> parameters = new LinkedHashSet<>();
		final WebServiceOperation operation = getWebServiceOperation(unit, wr);
		if (operation == null) {
			return Collections.emptyList();
		}
		DocumentType documentType = getResponseDocumentType(unit, operation);
		WebServiceMessage message = operation.getOutputMessage();
		if (message != null) {
			for (WebServiceParameter wsParameter : message.getParameters()) {
				String type = getType(documentType, wsParameter);
				Parameter parameter = new Parameter(wsParameter.getName(), wsParameter.getId(), type, false);
				parameter.setImageName(getImageName(wsParameter));
				parameter.setDescription(getDescription(wsParameter));
				parameters.add(parameter);
			}
			if (message instanceof WadlResponse) {
				for (WadlRepresentation representation : ((WadlResponse) message).getRepresentations()) {
					if (ContentType.OCTET_STREAM.mediaType.equals(representation.getMediaType())) {
						Parameter parameter = new Parameter("Response BLOB", "responseBlob",
								DocumentType.UNKNOWN.name(), false);
						parameter.setImageName("BLOB");
						parameters.add(parameter);
						continue;
					}
					for (BodyParameter bodyParameter : representation.getParameters()) {
						// The message here is always a WadlResponse, so this type tag is always
						// null.
						String type = getType(documentType, message, bodyParameter);
						Parameter parameter = new Parameter(bodyParameter.getName(), bodyParameter.getId(), type, false);
						parameter.setImageName(getImageName(documentType, bodyParameter));
						parameter.setDescription(getDescription(documentType, bodyParameter));
						parameters.add(parameter);
					}
				}
			}
		}
		return Collections.unmodifiableList(new ArrayList<Parameter>(parameters));
	}

	/**
	 * A RequestResponse unit is always XML. For a restful unit backed by a WADL method, an XML
	 * input representation wins over JSON, and neither gives UNKNOWN. A non-WADL operation
	 * defaults to JSON, and any other unit kind is UNKNOWN.
	 */
	private DocumentType getRequestDocumentType(Element unit, WebServiceOperation operation) {
		if ("RequestResponse".equals(unit.getName())) {
			return DocumentType.XML;
		}
		if ("RestfulRequestResponse".equals(unit.getName())) {
			if (operation instanceof WadlMethod) {
				WadlMethod wadlMethod = ((WadlMethod) operation);
				if (wadlMethod.getInputMessage().getRepresentationByContentType(ContentType.XML) != null) {
					return DocumentType.XML;
				}
				if (wadlMethod.getInputMessage().getRepresentationByContentType(ContentType.JSON) != null) {
					return DocumentType.JSON;
				}
				return DocumentType.UNKNOWN;
			} else {
				return DocumentType.JSON;
			}
		}
		return DocumentType.UNKNOWN;
	}

	/**
	 * Same decision as the request side, but it inspects the output message's representations.
	 */
	private DocumentType getResponseDocumentType(Element unit, WebServiceOperation operation) {
		if ("RequestResponse".equals(unit.getName())) {
			return DocumentType.XML;
		}
		if ("RestfulRequestResponse".equals(unit.getName())) {
			if (operation instanceof WadlMethod) {
				WadlMethod wadlMethod = ((WadlMethod) operation);
				if (wadlMethod.getOutputMessage().getRepresentationByContentType(ContentType.XML) != null) {
					return DocumentType.XML;
				}
				if (wadlMethod.getOutputMessage().getRepresentationByContentType(ContentType.JSON) != null) {
					return DocumentType.JSON;
				}
				return DocumentType.UNKNOWN;
			} else {
				return DocumentType.JSON;
			}
		}
		return DocumentType.UNKNOWN;
	}

	/**
	 * Uses two cache entries: "<providerId>.def" holds the parsed description and
	 * "<providerId>.<operationId>" holds the operation. The description is fetched first because
	 * the operation initializer reads it. A blank provider id returns null without touching the
	 * cache.
	 */
	private WebServiceOperation getWebServiceOperation(final Element unit, final Context wr) throws Exception {
		final String webServiceProviderId = unit.valueOf("@webServiceProvider");
		if (Strings2.isBlank(webServiceProviderId)) {
			return null;
		}
		try {
			final WebServicesDescription wsDescr = wr.getCache().get(
					new StringBuilder(String.valueOf(webServiceProviderId)).append(".def").toString(),
					new Cache.Initializer1<String, WebServicesDescription>() {
						public WebServicesDescription init(String key) throws Exception {
							// Finds the WebServiceProvider with the matching id under
							// ServiceDataProviders in the unit's own document.
							Element rootElement = unit.getDocument().getRootElement();
							Element webServiceProvider = (Element) rootElement.selectSingleNode(
									new StringBuilder("ServiceDataProviders/WebServiceProvider[@id='")
											.append(webServiceProviderId).append("']").toString());
							com.cyderex.ws.WebServicesDescription wsDescr = null;
							// A missing resourceType attribute defaults to WSDL; a value that
							// names no enum constant makes valueOf throw.
							WebServicesDescription.Type resourceType = WebServicesDescription.Type.valueOf(
									Strings2.defaultIfEmpty(webServiceProvider.valueOf("@resourceType"),
											WebServicesDescription.Type.WSDL.name()));
							String path = webServiceProvider.valueOf("@file");
							File projectDir = wr.getProjectDir();
							IResourceLocator resourceLocator = WorkspaceCachedResourceLocator
									.create(webServiceProvider.getDocument().getRootElement(), projectDir);
							// A local file is tried first, after variable substitution, relative
							// to the project directory. A path starting with "/" is taken relative
							// to the project's parent, e.g. "/shared/a.wsdl" becomes
							// "<projectDir>/../shared/a.wsdl".
							if (!Strings2.isBlank(path)) {
								path = resourceLocator.resolveVariables(path);
								File file = new File(projectDir, path);
								if (path.startsWith("/")) {
									file = new File(new File(projectDir, ".."), path);
								}
								// If that file is absent and the root names a current enterprise
								// project, the same path is retried under the sibling directory of
								// that name.
								if (!file.exists()) {
									String enterpriseProjectName = rootElement.valueOf("@currentEnterpriseProjectName");
									if (!Strings2.isBlank(enterpriseProjectName)) {
										projectDir = new File(projectDir,
												new StringBuilder("../").append(enterpriseProjectName).toString());
										file = new File(projectDir, path);
									}
								}
								if (WebServicesDescription.Type.WSDL == resourceType) {
									wsDescr = WebServicesDescriptionFactory
											.getWsdl(file.toURI().toString(), null, resourceLocator);
								} else if (WebServicesDescription.Type.WADL == resourceType) {
									wsDescr = WebServicesDescriptionFactory
											.getWadl(file.toURI().toString(), null, resourceLocator);
								}
							}
							// The uri attribute is consulted only when the file produced no
							// description, so a resolvable file takes precedence over the remote
							// address.
							if ((wsDescr == null) && !Strings2.isBlank(webServiceProvider.valueOf("@uri"))) {
								String url = resourceLocator.resolveVariables(webServiceProvider.valueOf("@uri"));
								if (WebServicesDescription.Type.WSDL == resourceType) {
									wsDescr = WebServicesDescriptionFactory
											.getWsdl(new URI(url).toString(), null, resourceLocator);
								} else if (WebServicesDescription.Type.WADL == resourceType) {
									wsDescr = WebServicesDescriptionFactory
											.getWadl(new URI(url).toString(), null, resourceLocator);
								}
							}
							if (wsDescr == null) {
								return null;
							}
							return wsDescr;
						}
					});
			// Keying on provider id plus operation id lets units that share both reuse one lookup.
			String key = new StringBuilder(String.valueOf(webServiceProviderId)).append(".")
					.append(unit.valueOf("@webServiceOperation")).toString();
			return wr.getCache().get(key, new Cache.Initializer1<String, WebServiceOperation>() {
				public WebServiceOperation init(String key) {
					// With no description, the operation resolves to null, and both parameter
					// methods then return an empty list.
					if (wsDescr == null) {
						return null;
					}
					return wsDescr.getOperationById(unit.valueOf("@webServiceOperation"));
				}
			});
		} catch (CacheInitializationException e) {
			// Unwraps the cache failure so callers see the initializer's own exception; a cause
			// that is not an Exception is wrapped in a new Exception.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw new Exception(e.getCause());
		}
	}

	/**
	 * WADL parameters (path, header, query) always take the document type name; all others follow
	 * the schema-type rule, which tags only complex types.
	 */
	private String getType(DocumentType documentType, WebServiceParameter parameter) {
		if (parameter instanceof WadlParameter) {
			return documentType.name().toLowerCase();
		}
		return getType(documentType, parameter.getType());
	}

	/**
	 * WADL messages give no tag; other messages fall back to the body parameter's schema info.
	 */
	private String getType(DocumentType documentType, WebServiceMessage message, BodyParameter parameter) {
		if (message instanceof WadlRequest || message instanceof WadlResponse) {
			return null;
		}
		return getType(documentType, parameter.getInfo());
	}

	/**
	 * A WADL parameter's icon is chosen by its style, and a style other than template, header or
	 * query yields null. A WSDL parameter reuses the XML icon rules without forcing repetition.
	 */
	private String getImageName(WebServiceParameter wsParameter) {
		if (wsParameter instanceof WadlParameter) {
			if (ParameterStyle.TEMPLATE == ((WadlParameter) wsParameter).getStyle()) {
				return "pathParameter";
			}
			if (ParameterStyle.HEADER == ((WadlParameter) wsParameter).getStyle()) {
				return "HEADER";
			}
			if (ParameterStyle.QUERY == ((WadlParameter) wsParameter).getStyle()) {
				return "QueryStringParameter";
			}
		} else if (wsParameter instanceof WsdlParameter) {
			return getImageName(DocumentType.XML, ((WsdlParameter) wsParameter).getInfo(), false);
		}
		return null;
	}

	/**
	 * Examples: header "Accept" gives "HTTP header 'Accept'", and template "id" gives "URL
	 * fragment parameter {id}". WSDL parameters get XML-style wording.
	 */
	private String getDescription(WebServiceParameter wsParameter) {
		if (wsParameter instanceof WadlParameter) {
			if (ParameterStyle.HEADER == ((WadlParameter) wsParameter).getStyle()) {
				return new StringBuilder("HTTP header '").append(wsParameter.getName()).append("'").toString();
			}
			if (ParameterStyle.TEMPLATE == ((WadlParameter) wsParameter).getStyle()) {
				return new StringBuilder("URL fragment parameter {").append(wsParameter.getName()).append("}")
						.toString();
			}
			if (ParameterStyle.QUERY == ((WadlParameter) wsParameter).getStyle()) {
				return new StringBuilder("Query string parameter '").append(wsParameter.getName()).append("'")
						.toString();
			}
		} else if (wsParameter instanceof WsdlParameter) {
			return getDescription(DocumentType.XML, ((WsdlParameter) wsParameter).getInfo(), false);
		}
		return null;
	}

	/**
	 * Body parameters are never forced into the repeated form; only their own info's flags can
	 * make them plural.
	 */
	private String getImageName(DocumentType documentType, BodyParameter bodyParameter) {
		return getImageName(documentType, bodyParameter.getInfo(), false);
	}

	private String getDescription(DocumentType documentType, BodyParameter wsParameter) {
		return getDescription(documentType, wsParameter.getInfo(), false);
	}

}
