/*
 * Turns a parameter-describing element of a descriptor document into lists of generator
 * parameters, one per node of an XML document shaped by an XSD element or complex type. Both
 * parameter methods follow the same path: getSchemas finds a schema collection, getXmlSchemaObject
 * resolves the root object from it, and an XmlDocumentBuilder (inputs) or XmlDocumentReader
 * (outputs) expands that root into DocumentNodes. For request and response body tags the
 * collection can be a virtual XSD built in memory from nested parameter fragments and kept in the
 * context cache per element id. Otherwise it comes from the referenced xsdProvider element.
 * Labels, types, images and descriptions come from inherited helpers, given the document type of
 * the enclosing unit.
 */
package com.cyderex.ide.xsd.ui.generator;

import com.cyderex.commons.base.Strings2;
import com.cyderex.generator.contributors.IParameterProvider;
import com.cyderex.generator.contributors.Parameter;
import com.cyderex.ide.xsd.ui.WorkspaceCachedResourceLocator;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.mapping.XsdObjectType;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.XsdSourceProvider;
import com.cyderex.xsd.schema.XsdDocumentBuilder;
import com.cyderex.xsd.schema.XsdElementBuilder;
import com.cyderex.xsd.xml.XmlDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class XmlParameterProvider extends AbstractParameterProvider implements IParameterProvider {


	
	/**
	 * Element names handled as web-service body parameters; these may describe their schema inline
	 * through fragments instead of an xsdProvider.
	 */
	private static final Set<String> WS_TAGS;
	
	static {
		Set<String> temp = new HashSet<String>();
		temp.add("RequestBodyParameter");
		temp.add("ResponseBodyParameter");
		WS_TAGS = Collections.unmodifiableSet(temp);
	}

	@Override
	public boolean matchElement(Element element) {
		// A body tag matches if it has a child fragment, a namespace URI, or an xsdType that is
		// not a simple type; a body tag whose only schema data is a simple-type xsdType does not
		// match. Any other element needs both xsdProvider and xsdType.
		if(WS_TAGS.contains(element.getName())) {
			if( !(element.selectSingleNode("ComplexParameterFragment|SimpleParameterFragment")==null) ||
				!Strings2.isBlank(element.attributeValue("nsURI")) ||
				(!Strings2.isBlank(element.attributeValue("xsdType")) && !element.attributeValue("xsdType").endsWith(XsdObjectType.SIMPLE_TYPE.suffix))
			) {
				return true;
			}
			return false;
		}
		if(!Strings2.isBlank(element.attributeValue("xsdProvider")) &&
			!Strings2.isBlank(element.attributeValue("xsdType"))) {			
			return true;
		}		
		return false;
	}

	@Override
	public List<Parameter> getInputParameters(Element element, Context wr) throws Exception {
		XmlSchemaCollection schemas = getSchemas(element, wr);
		// Null rather than an empty list signals that no schema could be resolved.
		if(schemas == null) {
			return null;
		}
		XmlSchemaObject root = getXmlSchemaObject(element, schemas, wr);
		if(root == null) {
			return null;
		}
		
		
		XmlDocumentBuilder docBuilder = null;
		// Only elements and complex types can root a document; a simple type yields null.
		if (root instanceof XmlSchemaElement) {
			docBuilder = new XmlDocumentBuilder((XmlSchemaElement) root, schemas);
		} else if (root instanceof XmlSchemaComplexType) {
			docBuilder = new XmlDocumentBuilder(getQname(element), (XmlSchemaComplexType) root, schemas);
		} else {
			return null;
		}
		// A maxCard of "-1" marks the parameter as repeating; nodes that repeat themselves or sit
		// under an indexed parent are then skipped.
		boolean maxCardMany = "-1".equals(element.valueOf("@maxCard"));
		DocumentType documentType = getDocumentType(getParentUnit(element));
		List<Parameter> parameters = new ArrayList<Parameter>();
		// Input ids are qualified by the element id, e.g. id "req" and node id "order.item" give
		// "req.order.item".
		String paramPrefix = element.valueOf("@id") + ".";
		for (DocumentNode node : docBuilder.getNodes()) {
			if (maxCardMany && (node.isMaxCardMany() || node.isParentIndexed())) {
				continue;
			}
			String label = getLabel(documentType, node, maxCardMany);
			Parameter parameter = new Parameter(label, paramPrefix + node.getId(), getType(documentType, node), false);
			parameter.setImageName(getImageName(documentType, node, maxCardMany));
			parameter.setDescription(getDescriptor(documentType, node, maxCardMany));
			parameters.add(parameter);
		}
		return parameters;
	}

	@Override
	public List<Parameter> getOutputParameters(Element element, Context wr) throws Exception {
		XmlSchemaCollection schemas = getSchemas(element, wr);
		if(schemas == null) {
			return null;
		}
		XmlSchemaObject root = getXmlSchemaObject(element, schemas, wr);
		if(root == null) {
			return null;
		}
		XmlDocumentReader docReader = null;
		if (root instanceof XmlSchemaElement) {
			docReader = new XmlDocumentReader((XmlSchemaElement) root, schemas);
		} else if (root instanceof XmlSchemaComplexType) {
			docReader = new XmlDocumentReader(getQname(element), (XmlSchemaComplexType) root, schemas);
		} else {
			return null;
		}
		boolean maxCardMany = "-1".equals(element.valueOf("@maxCard"));
		DocumentType documentType = getDocumentType(getParentUnit(element));
		List<Parameter> parameters = new ArrayList<Parameter>();
		for (DocumentNode node : docReader.getNodes()) {
			if (maxCardMany && (node.isMaxCardMany() || node.isParentIndexed())) {
				continue;
			}
			String label = getLabel(documentType, node, maxCardMany);
			// Unlike inputs, output ids are the bare node ids, with no element-id prefix.
			Parameter parameter = new Parameter(label, node.getId(), getType(documentType, node), false);
			parameter.setImageName(getImageName(documentType, node, maxCardMany));
			parameter.setDescription(getDescriptor(documentType, node, maxCardMany));
			parameters.add(parameter);
		}
		return parameters;
	}

	/**
	 * Body tags try the virtual schema first; when that gives null (an xsdType with no nsURI) they
	 * fall back to the xsdProvider lookup like any other element.
	 */
	private XmlSchemaCollection getSchemas(Element unit, Context wr) throws CoreException {
		if(WS_TAGS.contains(unit.getName())) {
			//This is a web service
			XmlSchemaCollection schemas = getVirtualSchema(unit, wr);
			if(schemas != null) {
				return schemas;
			}
		}
		File projectDir = wr.getProjectDir();
		Element xsdProvider = wr.getExplorer().getById(unit, "xsdProvider");
		if(xsdProvider == null) {
			return null;
		}
		return XsdProviderHelper.getSchemaCollection(xsdProvider, projectDir);
	}

	
	private XmlSchemaObject getXmlSchemaObject(Element unit, XmlSchemaCollection schemas, Context wr) {
		String mappedName = unit.valueOf("@xsdType");
		if(WS_TAGS.contains(unit.getName())) {
			String unitId = unit.valueOf("@id");
			if(Strings2.isBlank(mappedName)) {
				//Inline fragment
				if(!Strings2.isBlank(unit.valueOf("@nsURI"))) {
					mappedName = "{"+unit.valueOf("@nsURI")+"}"+unit.valueOf("@name")+XsdObjectType.ELEMENT.suffix;
				} else {
					mappedName = "{urn:"+unitId.substring(unitId.lastIndexOf('#')+1)+"}"+unit.valueOf("@name")+XsdObjectType.COMPLEX_TYPE.suffix;
				}
			} else {
				if(!Strings2.isBlank(unit.valueOf("@nsURI"))) {
					mappedName = "{"+unit.valueOf("@nsURI")+"}"+unit.valueOf("@name")+XsdObjectType.ELEMENT.suffix;
				} 
			}
		}		
		
		if(mappedName.endsWith(XsdObjectType.ELEMENT.suffix)) {
			// The suffix is cut at its first occurrence and QName.valueOf parses the
			// "{namespace}local" form.
			return schemas.getElementByQName(QName.valueOf(mappedName.substring(0, mappedName.indexOf(XsdObjectType.ELEMENT.suffix))));
		} else if(mappedName.endsWith(XsdObjectType.COMPLEX_TYPE.suffix)) {
			return schemas.getTypeByQName(QName.valueOf(mappedName.substring(0, mappedName.indexOf(XsdObjectType.COMPLEX_TYPE.suffix))));
		} else if(mappedName.endsWith(XsdObjectType.SIMPLE_TYPE.suffix)) {
			return schemas.getTypeByQName(QName.valueOf(mappedName.substring(0, mappedName.indexOf(XsdObjectType.SIMPLE_TYPE.suffix))));
		}
		// A name with no known suffix, including an empty xsdType, resolves to nothing.
		return null;
	}

	/**
	 * Returns the first schema in the collection that declares an element or type with the
	 * object's name; the match uses only the name XsdHelper gives, not the namespace. Other object
	 * kinds give null.
	 */
	private XmlSchema getXmlSchema(XmlSchemaObject xmlSchemaObject, XmlSchemaCollection schemas) {
		String name = XsdHelper.getName(xmlSchemaObject);
		for(XmlSchema schema : schemas.getXmlSchemas()) {
			if(xmlSchemaObject instanceof XmlSchemaElement) {
				if(schema.getElementByName(name) != null) {
					return schema;
				}
			} else if(xmlSchemaObject instanceof XmlSchemaComplexType) {
				if(schema.getTypeByName(name) != null) {
					return schema;
				}
			} else if(xmlSchemaObject instanceof XmlSchemaSimpleType) {
				if(schema.getTypeByName(name) != null) {
					return schema;
				}
			}
		}
		
		return null;
	}

	/**
	 * Builds an XSD from the body tag's attributes and fragments, parses it into a new collection,
	 * and stores it under "XSD_PROVIDER_" plus the element id. Any failure while building is
	 * rethrown as a CoreException naming the element.
	 */
	private XmlSchemaCollection getVirtualSchema(final Element unit, final Context wr) throws CoreException {
		try {
			return wr.getCache().get("XSD_PROVIDER_" + unit.valueOf("@id"), new Cache.Initializer1<String, XmlSchemaCollection>() {

				public XmlSchemaCollection init(String key) throws Exception {
					String unitId = unit.valueOf("@id");
					// Keeps only the text after the last '#', so the namespace and the source id
					// stay short.
					if(unitId.indexOf("#")!=-1) {
						unitId = unitId.substring(unitId.lastIndexOf("#")+1);
					}
					String nsUri = Strings2.defaultIfEmpty(unit.valueOf("@nsURI"), "urn:"+unitId);
					XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder(nsUri);
					XsdElementBuilder rootBuilder = null;
					// With a nsURI the root is a top-level element, given an anonymous complex
					// type when fragments exist. Without nsURI or xsdType it is a named top-level
					// complex type. Any other case returns null, which makes getSchemas use the
					// xsdProvider instead.
					if(!Strings2.isBlank(unit.valueOf("@nsURI"))) {
						rootBuilder = xsdDocBuilder.add(XsdObjectType.ELEMENT);
						rootBuilder.setName(unit.valueOf("@name"));
						if(!unit.selectNodes("ComplexParameterFragment|SimpleParameterFragment").isEmpty()) {
							rootBuilder = rootBuilder.add(XsdObjectType.COMPLEX_TYPE);
						}
					} else if(Strings2.isBlank(unit.valueOf("@xsdType"))){
						rootBuilder = xsdDocBuilder.add(XsdObjectType.COMPLEX_TYPE);
						rootBuilder.setName(unit.valueOf("@name"));
					}  else {
						return null;
					}
					
					configure(unit, rootBuilder, xsdDocBuilder, wr);
					
					final Document doc = xsdDocBuilder.build();
					File projectDir = wr.getProjectDir();
					
					// The locator, built from the document root and the project directory, lets
					// the parser resolve the schema imports that configureTypeOrRef adds.
					IResourceLocator resourceLocator = WorkspaceCachedResourceLocator.create(unit.getDocument().getRootElement(), projectDir);
					XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create(resourceLocator);
					// The built document is serialized to UTF-8 bytes and read under the stripped
					// unit id.
					Source source = XsdSourceProvider.getXsdSource(unitId, new ByteArrayInputStream(doc.asXML().getBytes("UTF-8")));
					schemas.read(source, null);
					return schemas;
				}
			});
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.xsd.ui", "Unable to create virtual XSD for:"+unit.valueOf("@name")+"[" + unit.valueOf("@id") + "]", e));
		}
	}

	
	/**
	 * Fills a node builder from a descriptor. With no fragments the node gets a type or ref
	 * directly. Otherwise a sequence gets one element per fragment, and fragments that hold their
	 * own fragments recurse into an anonymous complex type.
	 */
	private void configure(final Element descr, final XsdElementBuilder nodeBuilder, final XsdDocumentBuilder docBuilder, final Context wr) throws CoreException {	
		List<?> fragments = descr.selectNodes("ComplexParameterFragment|SimpleParameterFragment");
		if(fragments.isEmpty()) {
			configureTypeOrRef(descr, nodeBuilder, docBuilder, wr);
		} else {
			XsdElementBuilder _nodeBuilder = nodeBuilder.add(XsdObjectType.SEQUENCE);
			for(Iterator<?> iterator = fragments.iterator(); iterator.hasNext();) {
				Element childFragment = (Element) iterator.next();
				// Missing cardinalities default to 1, and "-1" becomes "unbounded"; a fragment
				// with no minCard and maxCard "-1" gives 1..unbounded.
				String minCard = Strings2.defaultIfEmpty(childFragment.valueOf("@minCard"), "1");
				String maxCard = Strings2.defaultIfEmpty(childFragment.valueOf("@maxCard"), "1");
				if("-1".equals(maxCard)) {
					maxCard = "unbounded";
				}
				// A leaf fragment with no nested fragments takes its type or ref from its own
				// attributes.
				if(childFragment.selectSingleNode("ComplexParameterFragment|SimpleParameterFragment")==null) {
					XsdElementBuilder elementBuilder = _nodeBuilder.add(XsdObjectType.ELEMENT);
					elementBuilder.setName(childFragment.valueOf("@name"));
					elementBuilder.setCardinality(minCard, maxCard);
					configureTypeOrRef(childFragment, elementBuilder, docBuilder, wr);
				} else {
					XsdElementBuilder elementBuilder = _nodeBuilder.add(XsdObjectType.ELEMENT);
					elementBuilder.setName(childFragment.valueOf("@name"));
					elementBuilder.setCardinality(minCard, maxCard);
					elementBuilder = elementBuilder.add(XsdObjectType.COMPLEX_TYPE);
					configure(childFragment, elementBuilder, docBuilder, wr);
				}
			}
		}
		
	}
	
	/**
	 * With an xsdProvider, the referenced element or type is imported from its schema and used as
	 * a ref or type. A provider id that finds nothing falls back to string. Without a provider,
	 * only a simple-type xsdType sets a base type; other values leave the builder untyped.
	 */
	private void configureTypeOrRef(Element descr, XsdElementBuilder elementBuilder, XsdDocumentBuilder docBuilder, Context wr) throws CoreException {
		String xsdType = descr.valueOf("@xsdType");
		String xsdProviderId = descr.valueOf("@xsdProvider");
		if(!Strings2.isBlank(xsdProviderId)) {
			Element xsdProvider = wr.getExplorer().getById(xsdProviderId);
			if(xsdProvider==null) {
				elementBuilder.setType(XsdBaseType.STRING);
			} else {
				File projectDir = wr.getProjectDir();
				XmlSchemaCollection schemas = XsdProviderHelper.getSchemaCollection(xsdProvider, projectDir);
				if(xsdType.endsWith(XsdObjectType.ELEMENT.suffix)) {
					xsdType = XsdObjectType.removeSuffix(xsdType);
					XmlSchemaElement xmlSchemaElement = schemas.getElementByQName(QName.valueOf(xsdType));
					XmlSchema xmlSchema = getXmlSchema(xmlSchemaElement, schemas);
					if(xmlSchema!=null) {
						String location = xmlSchema.getSourceURI();
						// A source URI such as "schemas/a/b.xsd" is imported as "/a/b.xsd".
						if(location.startsWith("schemas")) {
							location = location.substring("schemas".length());
						}
						// When addImport returns a blank prefix, the literal "_fake_" prefix is
						// used instead.
						String prefix = docBuilder.addImport(xmlSchema.getTargetNamespace(), location);
						if(!Strings2.isBlank(prefix)) {
							elementBuilder.setRef(prefix+':'+xmlSchemaElement.getName());
						} else {
							elementBuilder.setRef("_fake_:"+xmlSchemaElement.getName());
						}
						// The name is cleared because the element now takes it through the ref.
						elementBuilder.setName(null);
					}
				} else {
					xsdType = XsdObjectType.removeSuffix(xsdType);
					// If no schema declares the type, getXmlSchema gives null and the builder is
					// left untyped.
					XmlSchemaType xmlSchemaType = schemas.getTypeByQName(QName.valueOf(xsdType));
					XmlSchema xmlSchema = getXmlSchema(xmlSchemaType, schemas);
					if(xmlSchema!=null) {
						String location = xmlSchema.getSourceURI();
						if(location.startsWith("schemas")) {
							location = location.substring("schemas".length());
						}
						String prefix = docBuilder.addImport(xmlSchema.getTargetNamespace(), location);
						if(!Strings2.isBlank(prefix)) {
							elementBuilder.setType(prefix+':'+xmlSchemaType.getName());
						} else {
							elementBuilder.setType("_fake_:"+xmlSchemaType.getName());
						}
					}
				}
			}
		} else {
			//xsdType should be a simple type suffixed
			if(xsdType.endsWith(XsdObjectType.SIMPLE_TYPE.suffix)) {
				// An unknown base-type name falls back to string.
				XsdBaseType baseType = XsdBaseType.getByName(XsdObjectType.removeSuffix(xsdType));
				if(baseType!=null) {
					elementBuilder.setType(baseType);
				} else {
					elementBuilder.setType(XsdBaseType.STRING);
				}
			}
		}
	}
	
	/**
	 * A SOAP Solicit maps to XML. A REST Solicit uses contentType, default JSON, and Response or
	 * ErrorResponse use contentType, default XML. Everything else, including a Solicit with
	 * another style, is UNKNOWN. Enum valueOf throws IllegalArgumentException for a contentType
	 * that names no constant.
	 */
	private DocumentType getDocumentType(Element unit) {
		if ("Solicit".equals(unit.getName())) {
			if("SOAP".equals(unit.attributeValue("invocationStyle"))) {
				return DocumentType.XML;
			} else if("REST".equals(unit.attributeValue("invocationStyle"))) {
				return DocumentType.valueOf(Strings2.defaultIfEmpty(unit.attributeValue("contentType"), "JSON"));
			}
		} else if ("Response".equals(unit.getName()) || "ErrorResponse".equals(unit.getName())) {
			return DocumentType.valueOf(Strings2.defaultIfEmpty(unit.attributeValue("contentType"), "XML"));
		}
		return DocumentType.UNKNOWN;
	}

	/**
	 * The document type is unused; only the repeating flag affects the label.
	 */
	private String getLabel(DocumentType documentType, DocumentNode node, boolean maxCardMany) {
		return node.getLabel(maxCardMany);
	}

	/**
	 * These overloads hand the node's info to the inherited helpers.
	 */
	private String getType(DocumentType documentType, DocumentNode node) {
		return getType(documentType, node.getInfo());
	}

	private String getImageName(DocumentType documentType, DocumentNode node, boolean maxCardMany) {
		return getImageName(documentType, node.getInfo(), maxCardMany);
	}

	private String getDescriptor(DocumentType documentType, DocumentNode node, boolean maxCardMany) {
		return getDescription(documentType, node.getInfo(), maxCardMany);
	}

	/**
	 * Names the root of a complex-type document, qualified with nsURI when one is given, else with
	 * no namespace.
	 */
	private static QName getQname(Element element) {
		String nsUri = element.valueOf("@nsURI");
		if (!Strings2.isBlank(nsUri)) {
			return new QName(nsUri, element.valueOf("@name"));
		}
		return new QName(element.valueOf("@name"));
	}

}
