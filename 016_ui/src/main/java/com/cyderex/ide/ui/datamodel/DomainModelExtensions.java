/*
 * Supplies predefined domain-model fragments read from an XML resource stored beside this class,
 * plus the set of identifiers those fragments reserve. The resource is parsed once into a static
 * root element that both the identifier lookup and createDataModel reuse. createDataModel picks
 * one DataModelExtension by id and copies each Class it lists that the target model lacks. Each
 * copy's diagram position is shifted by the Module or SiteView element's position, and when a
 * command is given, commands are recorded that build the class and its attributes in the model.
 */
package com.cyderex.ide.ui.datamodel;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.MFCompositeCommand;
import com.cyderex.ide.core.contributors.IMultiFileProjectChecker;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class DomainModelExtensions implements IMultiFileProjectChecker {
	public static final String I18N_BUNDLE_DATA_EXTENSION = "i18n.bundle.data";

	/**
	 * Filled on the first lookup and not rebuilt afterwards.
	 */
	private static Set<String> UNCHANGABLE_IDS;
	private static Element extensionsConfig;

	public static final QName X_ATTR = QName.get("gr:x",
			"http://www.cyderex.com/2006/WebML/Graph");
	public static final QName Y_ATTR = QName.get("gr:y",
			"http://www.cyderex.com/2006/WebML/Graph");

	@SuppressWarnings("unchecked")
	public Set<String> getUnhangableIds() {
		if (UNCHANGABLE_IDS == null) {
			Set<String> ids = new HashSet<String>();
			try {
				// Selects every descendant of each DataModelExtension, so the ids of classes,
				// attributes and any other nested element are all reserved.
				Iterator<Element> iterator = getExtensionsConfig().selectNodes(
						"DataModelExtension//*").iterator();
				while (iterator.hasNext()) {
					String id = iterator.next().attributeValue("id");
					if (!StringUtils.isBlank(id)) {
						ids.add(id);
					}
				}
			} catch (Exception e) {
				Logs.logError(e,
						"Unable to load "
								+ WebMLElementLabelProvider
										.getGenericText(IDomainModel.class)
								+ " extensions reserved identifiers",
						MFUIPlugin.getDefault().getBundle());
			}
			UNCHANGABLE_IDS = Collections.unmodifiableSet(ids);
		}
		return UNCHANGABLE_IDS;
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {

	}

	public static Collection<Element> createDataModel(String extensionId,
			IDomainModel dataModel, MFCompositeCommand command)
			throws Exception {
		Element config = getExtensionConfig(extensionId);
		return createDataModelElements(config, dataModel, command);
	}

	@SuppressWarnings("unchecked")
	private static Collection<Element> createDataModelElements(Element config,
			IDomainModel dataModel, MFCompositeCommand command) {
		Collection<Element> createElements = Sets.newHashSet();
		Iterator<Element> iterator = config.elementIterator("Class");
		while (iterator.hasNext()) {
			Element entity = iterator.next();
			// A class whose id already exists in the model is skipped entirely, so applying the
			// same extension again adds nothing.
			if (dataModel.getElementById(entity.attributeValue("id")) == null) {
				// Works on a copy so the cached configuration tree is not altered by the
				// relocation below.
				entity = entity.createCopy();
				entity.getQName().setDocumentFactory(MFFactory.DOC_FACTORY);
				relocateEntity(entity, dataModel);
				// Without a command the copies are only returned, not added to the model.
				if (command != null) {
					createEntity(entity, dataModel, command);
				}
				if (entity != null) {
					createElements.add(entity);
				}
			}
		}
		return createElements;
	}

	@SuppressWarnings("unchecked")
	private static void createEntity(Element entity, IDomainModel dataModel,
			MFCompositeCommand command) {
		IDomainClass modelEntity = (IDomainClass) command.addElement(
				IDomainClass.class, dataModel, entity.attributeValue("id"));
		// Every attribute except id is copied under its qualified name, so namespaced ones such as
		// the gr coordinates keep their prefix.
		Iterator<Attribute> iterator = entity.attributeIterator();
		while (iterator.hasNext()) {
			Attribute attr = iterator.next();
			if (!"id".equals(attr.getName())) {
				command.setAttributeValue(modelEntity, attr.getQualifiedName(),
						attr.getValue());
			}
		}
		// Only child Attribute elements become model attributes; other child elements get no
		// commands.
		Iterator<Element> iterator1 = entity.elementIterator("Attribute");
		while (iterator1.hasNext()) {
			Element attribute = iterator1.next();
			IAttribute modelAttr = (IAttribute) command.addElement(
					IAttribute.class, modelEntity,
					attribute.attributeValue("id"));
			Iterator<Attribute> i = attribute.attributeIterator();
			while (i.hasNext()) {
				Attribute attr = i.next();
				if (!"id".equals(attr.getName())) {
					command.setAttributeValue(modelAttr,
							attr.getQualifiedName(), attr.getValue());
				}
			}
		}
	}

	private static void relocateEntity(Element entity, IDomainModel dataModel) {
		// Missing or non-numeric coordinates count as 0. Example: a class at gr:x 100 with a
		// Module at gr:x 50 ends at 150; if neither Module nor SiteView exists, it stays at 100.
		int x = NumberUtils.toInt(entity.attributeValue(X_ATTR));
		int y = NumberUtils.toInt(entity.attributeValue(Y_ATTR));
		IDomainClass moduleEntity = (IDomainClass) dataModel
				.getElementById("Module");
		if (moduleEntity == null) {
			moduleEntity = (IDomainClass) dataModel.getElementById("SiteView");
		}
		if (moduleEntity != null) {
			x += NumberUtils.toInt(moduleEntity.valueOf("@gr:x"));
			y += NumberUtils.toInt(moduleEntity.valueOf("@gr:y"));
		}
		entity.addAttribute(X_ATTR, Integer.toString(x));
		entity.addAttribute(Y_ATTR, Integer.toString(y));
	}

	private static Element getExtensionConfig(String extensionId)
			throws Exception {
		Element config = getExtensionsConfig();

		// The id is inserted into the XPath literal as given; when nothing matches, an Exception
		// naming the id is thrown.
		config = (Element) config.selectSingleNode("DataModelExtension[@id = '"
				+ extensionId + "']");
		if (config != null) {
			return config;
		}
		throw new Exception("Unable to find "
				+ WebMLElementLabelProvider.getGenericText(IDomainModel.class)
				+ " extendion config having id '" + extensionId + "'");
	}

	private static Element getExtensionsConfig() throws Exception {
		// Only a successful read is cached; after a failure the field stays null and the next call
		// tries the resource again.
		if (extensionsConfig != null) {
			return extensionsConfig;
		}
		SAXReader reader = new SAXReader();

		InputStream input = null;
		try {
			input = DomainModelExtensions.class
					.getResourceAsStream("DomainModelExtensions.config");
			extensionsConfig = reader.read(input).getRootElement();
		} catch (Exception e) {
			throw new Exception("Unable to read 'DomainModelExtensions.config'",
					e);
		} finally {
			// The stream is closed whether parsing succeeded or failed.
			IOUtils.closeQuietly(input);
		}
		return extensionsConfig;
	}
}
