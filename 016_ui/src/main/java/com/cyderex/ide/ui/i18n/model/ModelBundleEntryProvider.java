/*
 * Collects the localizable message-bundle entries of model elements as key/message pairs. A static
 * table picks one strategy by an element's public type. The strategy reads the element's name,
 * label, subtype, validation rule or a unit type's Groovy labels script. getEntries walks the
 * element and, by default, the descendants given by LocalizableElementProvider, and merges every
 * element's pairs into one set. Each element's own pairs are cached in elemEntries. An entry that
 * carries an id also has its pair copied into the cache of the element with that id, so a later
 * query on that element returns it too.
 */
package com.cyderex.ide.ui.i18n.model;

import com.google.common.collect.Maps;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.i18n.I18NObjectInfo;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.ITopPluginType;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;

public final class ModelBundleEntryProvider {

	/**
	 * Looked up by the exact value of getPublicType(), so a type with no entry here yields an
	 * empty set rather than a supertype's strategy.
	 */
	private static final Map<Class<? extends IMFElement>, IElementEntryProvider> ELEMENT_ENTRY_PROVIDERS = Maps.newHashMap();

	/**
	 * Marks a message that points to another bundle key instead of holding literal text, as
	 * SubTypeEntryProvider builds it.
	 */
	public static final String ENTRY_REF_PREFIX = "$$ENTRY_REF$$";

	static {
		ELEMENT_ENTRY_PROVIDERS.put(ISiteView.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IArea.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IAttribute.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ICell.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IViewComponent.class, ContentUnitEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IDomainClass.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ISubType.class, SubTypeEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutAttribute.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutField.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutEvent.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutComponent.class, LabelEntryProvider.INSTANCE);
		// Each boundary event public type listed by AbstractEventClipboardHandler gets the name
		// strategy; a later put for the same class replaces the earlier one.
		for (Class<? extends IMFElement> cl : AbstractEventClipboardHandler.BOUNDARY_EVENT_PUBLIC_TYPES) {
			ELEMENT_ENTRY_PROVIDERS.put(cl, NameEntryProvider.INSTANCE);
		}
		ELEMENT_ENTRY_PROVIDERS.put(IOperation.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IPage.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ISubPage.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IVRule.class, ValidationRuleEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IScreenSet.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IScreen.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IToolbar.class, NameEntryProvider.INSTANCE);
	}

	/**
	 * One bundle entry: key, default message (empty when none) and an optional id of a model
	 * element that the pair is also recorded under.
	 */
	private static final class BundleEntry {
		public final String key;
		public final String message;
		public final String id;

		public BundleEntry(String key, String message, String id) {
			this.key = key;
			this.message = message;
			this.id = id;
		}

		public Pair<String, String> toPair() {
			return new Pair<String, String>(key, message);
		}

		/**
		 * Equality and hash ignore id, so in a HashSet two entries with the same key and message
		 * count as one, and only the id of the first one added survives.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BundleEntry) {
				BundleEntry other = (BundleEntry) obj;
				return ObjectUtils.equals(this.key, other.key) && ObjectUtils.equals(this.message, other.message);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hashCode(this.key) ^ ObjectUtils.hashCode(this.message);
		}
	}

	/**
	 * Each implementation is a stateless singleton and returns a new, possibly empty, mutable set.
	 */
	private interface IElementEntryProvider {
		Set<BundleEntry> getEntries(IWebMLElement obj, ComponentsProjectType componentsProjectType);
	}

	private static final class NameEntryProvider implements IElementEntryProvider {
		public static final NameEntryProvider INSTANCE = new NameEntryProvider();

		@Override
		public Set<BundleEntry> getEntries(IWebMLElement obj, ComponentsProjectType componentsProjectType) {
			Set<BundleEntry> entries = new HashSet<BundleEntry>(1);
			// Always exactly one entry, keyed by @name with an empty message, even when the name
			// is empty.
			entries.add(new BundleEntry(obj.valueOf("@name"), "", null));
			return entries;
		}
	}

	private static final class LabelEntryProvider implements IElementEntryProvider {
		public static final LabelEntryProvider INSTANCE = new LabelEntryProvider();

		@Override
		public Set<BundleEntry> getEntries(IWebMLElement obj, ComponentsProjectType componentsProjectType) {
			Set<BundleEntry> entries = new HashSet<BundleEntry>(1);
			String label = obj.valueOf("@label");
			// @label wins; without it a label is derived from @attribute, but only when that value
			// contains '.' or '(', e.g. "order.total"; otherwise the set stays empty.
			if (!label.equals("")) {
				entries.add(new BundleEntry(label, "", null));
			} else if (StringUtils.containsAny(obj.valueOf("@attribute"), ".(")) {
				entries.add(new BundleEntry(
					DomainModelHelper.getAttributeLabel(obj.valueOf("@attribute"), obj.getWebProject()), "", null));
			}
			return entries;
		}
	}

	private static final class SubTypeEntryProvider implements IElementEntryProvider {
		public static final SubTypeEntryProvider INSTANCE = new SubTypeEntryProvider();

		@Override
		public Set<BundleEntry> getEntries(IWebMLElement obj, ComponentsProjectType componentsProjectType) {
			Set<BundleEntry> entries = new HashSet<BundleEntry>(1);

			// Example: name "zip", type "postalCode" gives "zip" with no message, "ZipValidation"
			// pointing to "PostalCodeValidation", and "error.fld.zip" pointing to
			// "error.fld.PostalCode", both references carrying ENTRY_REF_PREFIX.
			entries.add(new BundleEntry(obj.valueOf("@name"), "", null));
			String refEntry = ENTRY_REF_PREFIX + StringUtils.capitalize(obj.valueOf("@type")) + "Validation";
			entries.add(new BundleEntry(StringUtils.capitalize(obj.valueOf("@name")) + "Validation", refEntry, null));
			refEntry = ENTRY_REF_PREFIX + "error.fld." + StringUtils.capitalize(obj.valueOf("@type"));
			entries.add(new BundleEntry("error.fld." + obj.valueOf("@name"), refEntry, null));

			return entries;
		}
	}

	private static final class ContentUnitEntryProvider implements IElementEntryProvider {
		public static final ContentUnitEntryProvider INSTANCE = new ContentUnitEntryProvider();

		@Override
		public Set<BundleEntry> getEntries(IWebMLElement obj, ComponentsProjectType componentsProjectType) {
			Set<BundleEntry> entries = new HashSet<BundleEntry>();

			// The name entry is always present; the script can only add to it.
			entries.add(new BundleEntry(obj.valueOf("@name"), "", null));
			final ITopPluginType unitType = UnitHelper.getTopPluginType(obj, componentsProjectType);
			// Without a unit type, or with a null or whitespace-only script, only the name entry
			// is returned.
			if (unitType != null) {
				String scriptText = unitType.getI18NLabelsScript();
				if (scriptText != null && !StringUtils.isWhitespace(scriptText)) {
					// Any failure while compiling or running the script, or in the cast to
					// MFElement, is swallowed; entries added before it remain in the set.
					try {
						Class<?> script = GroovyHelper.REGISTRY.getGroovyScript(scriptText,
							GroovyHelper.CLASS_LOADER, null).getScriptClass();
						Binding binding = new Binding();
						// The script sees the element's DOM node as "component" and must return a
						// collection of maps; any other result, or non-map items, add nothing.
						binding.setVariable("component", ((MFElement) obj).getDOMElement());
						Script scriptObject = InvokerHelper.createScript(script, binding);
						Object result = scriptObject.run();
						if (result instanceof Collection) {
							for (Object map : (Collection<?>) result) {
								if (map instanceof Map) {
									String key = ObjectUtils.toString(((Map<?, ?>) map).get("key"));
									// ObjectUtils.toString turns null into an empty string, so a
									// map without "key" is skipped and a missing message or id
									// becomes empty.
									if (!key.equals("")) {
										String defaultMsg = ObjectUtils.toString(((Map<?, ?>) map).get("message"));
										String id = ObjectUtils.toString(((Map<?, ?>) map).get("id"));
										entries.add(new BundleEntry(key, defaultMsg, id));
									}
								}
							}
						}
					} catch (Throwable e) {
						// simply ignore
					}
				}
			}
			return entries;
		}
	}

	private static final class ValidationRuleEntryProvider implements IElementEntryProvider {
		public static final ValidationRuleEntryProvider INSTANCE = new ValidationRuleEntryProvider();

		@Override
		public Set<BundleEntry> getEntries(IWebMLElement obj, ComponentsProjectType componentsProjectType) {
			Set<BundleEntry> entries = new HashSet<BundleEntry>(1);
			// Only rules with a non-blank @errorMessage yield an entry: key @name, that message,
			// and @id so the pair is also recorded under the element with that id.
			if (!StringUtils.isBlank(obj.valueOf("@errorMessage"))) {
				entries.add(new BundleEntry(obj.valueOf("@name"), obj.valueOf("@errorMessage"), obj.valueOf("@id")));
			}
			return entries;
		}
	}

	private final ComponentsProjectType componentsProjectType;

	/**
	 * Per-element pairs keyed by the element or I18NObjectInfo. Nothing in this class removes
	 * entries, so a set once computed is reused by every later query on this instance.
	 */
	private Map<Object, Set<Pair<String, String>>> elemEntries = new HashMap<Object, Set<Pair<String, String>>>();

	final LocalizableElementProvider.ChildrenCache childrenCache = new LocalizableElementProvider.ChildrenCache();

	public ModelBundleEntryProvider(ComponentsProjectType componentsProjectType) {
		this.componentsProjectType = componentsProjectType;
	}

	/**
	 * Includes all descendants.
	 */
	public final Set<Pair<String, String>> getEntries(Object elem) {
		return getEntries(elem, true);
	}

	public final Set<Pair<String, String>> getEntries(Object elem, boolean includeDescendant) {
		Set<Pair<String, String>> allEntries = new HashSet<Pair<String, String>>();
		internalGetEntries(elem, allEntries, includeDescendant, this.componentsProjectType);

		// A new set per call, read-only; callers never receive a cached set itself.
		return Collections.unmodifiableSet(allEntries);
	}

	private final void internalGetEntries(Object object, Set<Pair<String, String>> allEntries,
			boolean includeDescendant, ComponentsProjectType componentsProjectType) {

		// Cached pairs are reused as-is. This includes pairs seeded here by another element's
		// entry ids; an element seeded that way also holds its own entries.
		Set<Pair<String, String>> entries = elemEntries.get(object);
		if (entries == null) {
			if (object instanceof IWebMLElement) {
				IWebMLElement elem = (IWebMLElement) object;
				IElementEntryProvider elemEntryProvider = ELEMENT_ENTRY_PROVIDERS.get(elem.getPublicType());
				if (elemEntryProvider != null) {
					entries = getEntriesFromProvider(elem, elemEntryProvider);
				} else {
					// Types without a strategy cache the shared Collections.emptySet() instance;
					// getEntriesFromProvider tells "known empty" from "not yet seen" by that
					// identity.
					entries = Collections.emptySet();
				}
				if (entries != null) {
					elemEntries.put(elem, entries);
				}
			} else if (object instanceof I18NObjectInfo) {
				I18NObjectInfo objInfo = (I18NObjectInfo) object;
				// A null result is stored as null, which reads as a miss, so it is computed again
				// on the next visit.
				entries = objInfo.getEntries(true);
				elemEntries.put(object, entries);
			}
		}
		// Objects of any other type add nothing and are not cached, but their children are still
		// walked below.
		if (entries != null) {
			allEntries.addAll(entries);
		}

		if (includeDescendant) {
			// Depth first; every child is visited with descendants included and goes through the
			// same cache.
			for (Object child : LocalizableElementProvider.getChildren(object, childrenCache, componentsProjectType)) {
				internalGetEntries(child, allEntries, true, componentsProjectType);
			}
		}
	}

	/**
	 * Converts a strategy's entries into key/message pairs, dropping the ids. Each pair whose
	 * entry has an id is also pushed into the cached set of the element found by that id.
	 */
	private Set<Pair<String, String>> getEntriesFromProvider(IWebMLElement elem,
			IElementEntryProvider elemEntryProvider) {
		Set<BundleEntry> entries = elemEntryProvider.getEntries(elem, componentsProjectType);
		if (entries.isEmpty()) {
			// Returns the shared empty singleton so that the identity test further down can
			// recognize this result once cached.
			return Collections.emptySet();
		} else {
			Set<Pair<String, String>> set = new HashSet<Pair<String, String>>();
			for (BundleEntry entry : entries) {
				Pair<String, String> pair = entry.toPair();
				set.add(pair);
				if (!StringUtils.defaultString(entry.id).equals("")) {
					// An id that resolves to no element is ignored; the pair still stays in this
					// element's own set.
					IWebMLElement subElem = (IWebMLElement) elem.getElementById(entry.id);
					if (subElem != null) {
						Set<Pair<String, String>> subElemEntries = elemEntries.get(subElem);
						// A new mutable set is needed when the target has no cache or holds the
						// immutable shared empty set. Its own strategy runs only when nothing was
						// cached and it is not elem: a cached empty set means its entries were
						// already found empty, and elem's entries are the ones being built by this
						// call.
						if (subElemEntries == null
								|| subElemEntries == Collections.<Pair<String, String>>emptySet()) {
							IElementEntryProvider subElemEntryProvider = subElemEntries == null && subElem != elem
								? ELEMENT_ENTRY_PROVIDERS.get(subElem.getPublicType()) : null;
							subElemEntries = new HashSet<Pair<String, String>>();
							// Cached before the target's own entries are computed, so an id
							// further down that points back to it finds this set instead of
							// running its strategy again.
							elemEntries.put(subElem, subElemEntries);
							if (subElemEntryProvider != null) {
								subElemEntries.addAll(getEntriesFromProvider(subElem, subElemEntryProvider));
							}
						}
						// Target sets seeded here are later reused as-is by internalGetEntries.
						subElemEntries.add(pair);
					}
				}
			}
			return set;
		}
	}
}
