package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.osgi.framework.Bundle;

/**
 * Supplies the tooltip descriptions of the property items. The descriptions are read from the
 * bundle's {@value #DESCRIPTIONS_FILE}: &lt;description element="Class" plural="Classes"
 * category="GENERAL" property="Name" nature="..."&gt;text&lt;/description&gt; elements, keyed by
 * {@link #createKey2}; an item finds its text by the key {@link #createKey1} makes from the
 * selected element, the section's category and the item's label.
 */
public abstract class MFPropertyItemDescriptionProvider {

	public static final String DESCRIPTIONS_FILE = "PropertyDescriptions.xml";

	/** Identifies the description of one property of one kind of element. */
	public static final class PropertyItemDescriptionKey {

		public final String elementRefText;

		public final String elementRefsText;

		public final String elementKey;

		public final String propertyCategory;

		public final String propertyKey;

		public final String onlyForNatureId;

		public PropertyItemDescriptionKey(String elementRefText, String elementRefsText, String elementKey,
				String propertyCategory, String propertyKey, String onlyForNatureId) {
			this.elementRefText = elementRefText;
			this.elementRefsText = elementRefsText;
			this.elementKey = elementKey;
			this.propertyCategory = propertyCategory;
			this.propertyKey = propertyKey;
			this.onlyForNatureId = onlyForNatureId;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PropertyItemDescriptionKey)) {
				return false;
			}
			PropertyItemDescriptionKey o = (PropertyItemDescriptionKey) obj;
			return Objects.equals(elementKey, o.elementKey) && Objects.equals(propertyCategory, o.propertyCategory)
					&& Objects.equals(propertyKey, o.propertyKey) && Objects.equals(onlyForNatureId, o.onlyForNatureId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(elementKey, propertyCategory, propertyKey, onlyForNatureId);
		}
	}

	private final Bundle bundle;

	private Map<PropertyItemDescriptionKey, String> descriptions;

	protected MFPropertyItemDescriptionProvider(Bundle bundle) {
		this.bundle = bundle;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/** The key of the description of the property propertyKey of model in propertyCategory. */
	public abstract PropertyItemDescriptionKey createKey1(IMFElement model, String propertyCategory, String propertyKey);

	/** The key of a description read from the descriptions file. */
	public abstract PropertyItemDescriptionKey createKey2(String elementKey, String pluralElementLabel,
			String propertyCategory, String propertyKey, String onlyForNatureId);

	/** Called before the descriptions are (re)read. */
	protected void aboutToReInit() {
	}

	/** Forgets the descriptions read, so the next request reads them again. */
	public synchronized void reInit() {
		descriptions = null;
	}

	private synchronized Map<PropertyItemDescriptionKey, String> getDescriptions() {
		if (descriptions == null) {
			aboutToReInit();
			descriptions = new HashMap<PropertyItemDescriptionKey, String>();
			URL url = bundle != null ? bundle.getEntry(DESCRIPTIONS_FILE) : null;
			if (url != null) {
				try (InputStream in = url.openStream()) {
					Document doc = new SAXReader().read(in);
					for (Object o : doc.getRootElement().elements("description")) {
						Element e = (Element) o;
						StringBuffer sb = new StringBuffer();
						processDescription(e.getText(), sb);
						descriptions.put(createKey2(e.attributeValue("element"), e.attributeValue("plural"),
								e.attributeValue("category"), e.attributeValue("property"), e.attributeValue("nature")),
								wrap(sb.toString()));
					}
				} catch (Exception e) {
					Logs.logError(e, bundle);
				}
			}
		}
		return descriptions;
	}

	/** The description of the item labelled propertyKey for model, or null. */
	public String getDescription(IMFElement model, String propertyCategory, String propertyKey) {
		if (model == null || propertyCategory == null || propertyKey == null) {
			return null;
		}
		PropertyItemDescriptionKey key = createKey1(model, propertyCategory, propertyKey);
		if (key == null) {
			return null;
		}
		Map<PropertyItemDescriptionKey, String> map = getDescriptions();
		String text = map.get(key);
		if (text == null && key.onlyForNatureId != null) {
			text = map.get(new PropertyItemDescriptionKey(key.elementRefText, key.elementRefsText, key.elementKey,
					key.propertyCategory, key.propertyKey, null));
		}
		return text;
	}

	/** Appends the description text with its whitespace runs collapsed. */
	protected void processDescription(String description, StringBuffer sb) {
		if (description != null) {
			sb.append(description.trim().replaceAll("\\s+", " "));
		}
	}

	/** Breaks text into lines of at most 80 characters at spaces. */
	protected String wrap(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int lineLength = 0;
		for (String word : text.split(" ")) {
			if (lineLength > 0 && lineLength + word.length() + 1 > 80) {
				sb.append('\n');
				lineLength = 0;
			} else if (lineLength > 0) {
				sb.append(' ');
				lineLength++;
			}
			sb.append(word);
			lineLength += word.length();
		}
		return sb.toString();
	}

	/** "DomainClass" gives "Domain Class". */
	protected static String getSplittedByUpperChars(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(text.charAt(i - 1))) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}

}
