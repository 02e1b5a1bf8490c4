/*
 * Supplies default values for launch-configuration widgets from a web project's properties tree. A
 * SingleWidgetLaunchBindingDefaultProvider answers for exactly one attribute. It finds a node
 * under the project root through its subclass's getWebProjectNode, checks that the attribute maps
 * to a model attribute for the node's tag in the given context, and wraps the node's named
 * property as a string value. CompositeWidgetLaunchBindingDefaultProvider routes each attribute to
 * the single-attribute provider registered for it. Every add must come before the first
 * getAttributes call, which freezes the attribute set.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingDefaultProvider;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingDefaultValue;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider.IWebProjectNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * {@code IWidgetLaunchBindingDefaultProvider} implementations.
 * 
 */
public final class DefaultProviders {
    /**
     * {@code IWidgetLaunchBindingDefaultProvider} skeletal implementation.
     * 
     */
    public static abstract class SingleWidgetLaunchBindingDefaultProvider
	    implements IWidgetLaunchBindingDefaultProvider {
	private final WebProjectPropertiesProvider webProjectPropertiesProvider;
	private final String attributeName;
	/**
	 * Singleton holding the one attribute passed to the constructor; get answers nothing for any
	 * other attribute.
	 */
	private final Set<ILaunchAttributeProvider> availableAttributes;
	/**
	 * When switched on by setNullToEmpty, a missing or empty node property becomes an empty
	 * default value instead of no value; it can never be switched off again.
	 */
	private boolean nullToEmpty = false;

	/**
	 * Creates a new {@code SingleWidgetLaunchBindingDefaultProvider}.
	 */
	public SingleWidgetLaunchBindingDefaultProvider(
		WebProjectPropertiesProvider webProjectPropertiesProvider,
		ILaunchAttributeProvider attribute, String attributeName) {
	    this.webProjectPropertiesProvider = webProjectPropertiesProvider;
	    Preconditions.checkNotNull(this.webProjectPropertiesProvider);
	    this.attributeName = Strings.nullToEmpty(attributeName);
	    Preconditions.checkArgument(!Strings2.isBlank(attributeName));
	    Preconditions.checkNotNull(attribute);
	    availableAttributes = Collections.singleton(attribute);
	}

	@Override
	final public Collection<ILaunchAttributeProvider> getAttributes() {
	    return availableAttributes;
	}

	final public void setNullToEmpty() {
	    nullToEmpty = true;
	}

	@Override
	final public IWidgetLaunchBindingDefaultValue get(
		ILaunchAttributeProviderContext context,
		ILaunchAttributeProvider attribute) {
	    // Returns null at each point the lookup fails: foreign attribute, no project root, no
	    // node, no model attribute for the node's tag, or no property value.
	    if (getAttributes() == null || !getAttributes().contains(attribute)) {
		return null;
	    }
	    IWebProjectNode webProjectRoot = webProjectPropertiesProvider
		    .getWebProjectRoot();
	    if (webProjectRoot == null) {
		return null;
	    }
	    IWebProjectNode node = getWebProjectNode(webProjectRoot, context);
	    if (node == null) {
		return null;
	    }
	    String tag = node.getTag();
	    // The model attribute name serves only as a gate here: null means the attribute does not
	    // apply to this node's tag in this context, so no default is offered.
	    String modelAttibuteName = WebProjectPropertiesProvider.getModelAttributeNameByContext(attribute,
		    tag, context);
	    if (modelAttibuteName == null) {
		return null;
	    }
	    // Empty and absent property values are treated alike. Example: a stored "" becomes null,
	    // then with nullToEmpty set becomes "" again and yields a value whose getString is "";
	    // without it get returns null.
	    String attributeValue = Strings.emptyToNull(node.get(attributeName));
	    if (nullToEmpty) {
		attributeValue = Strings.nullToEmpty(attributeValue);
	    }
	    if (attributeValue == null) {
		return null;
	    }
	    return new StringDefaultValue(attributeValue);
	}

	/**
	 * Subclasses choose which node under the root carries the property; returning null means no
	 * default.
	 */
	abstract IWebProjectNode getWebProjectNode(IWebProjectNode root,
		ILaunchAttributeProviderContext context);
    }

    private static final class StringDefaultValue
	    implements IWidgetLaunchBindingDefaultValue {
	private final String value;

	private StringDefaultValue(String value) {
	    // Keeps value non-null, so hashCode and getString never see null.
	    this.value = Strings.nullToEmpty(value);
	}

	@Override
	public int hashCode() {
	    return value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
	    // Equality is by string content only, matching hashCode, so two instances for the same
	    // text are equal.
	    if (obj instanceof StringDefaultValue) {
		return Objects.equal(getString(),
			((IWidgetLaunchBindingDefaultValue) obj).getString());
	    }
	    return false;
	}

	@Override
	public String getString() {
	    return value;
	}
    }

    /**
     * {@code IWidgetLaunchBindingDefaultProvider} composite implementation.
     * 
     */
    public final static class CompositeWidgetLaunchBindingDefaultProvider
	    implements IWidgetLaunchBindingDefaultProvider {
	/**
	 * One single-attribute provider per attribute; the first one added for an attribute keeps it.
	 */
	private final Map<ILaunchAttributeProvider, IWidgetLaunchBindingDefaultProvider> providers = Maps
		.newHashMap();
	/**
	 * Null until the first getAttributes call; once set, add fails with IllegalStateException.
	 */
	private Set<ILaunchAttributeProvider> availableAttributes;

	/**
	 * Creates a new {@code CompositeWidgetLaunchBindingDefaultProvider}.
	 */
	public CompositeWidgetLaunchBindingDefaultProvider() {
	}

	public final void add(IWidgetLaunchBindingDefaultProvider provider) {
	    // Adding after getAttributes has been called is rejected, because the attribute set has
	    // already been handed out.
	    Preconditions.checkState(this.availableAttributes == null);
	    if (provider == null) {
		return;
	    }
	    Collection<ILaunchAttributeProvider> subAttrs = provider
		    .getAttributes();
	    // Each sub-provider must report exactly one attribute, which becomes its routing key; a
	    // SingleWidgetLaunchBindingDefaultProvider always does, otherwise IllegalArgumentException
	    // is thrown.
	    Preconditions.checkArgument(subAttrs != null && subAttrs.size() == 1);
	    ILaunchAttributeProvider attribute = subAttrs.iterator().next();
	    // A null or already registered attribute is silently skipped, so the earlier provider
	    // wins.
	    if (attribute == null || providers.containsKey(attribute)) {
		return;
	    }
	    providers.put(attribute, provider);
	}

	@Override
	public Collection<ILaunchAttributeProvider> getAttributes() {
	    // Caches a read-only view of the map's keys; the state check in add keeps it from changing
	    // afterwards.
	    if (this.availableAttributes == null) {
		this.availableAttributes = Collections.unmodifiableSet(providers
			.keySet());
	    }
	    return this.availableAttributes;
	}

	@Override
	public IWidgetLaunchBindingDefaultValue get(
		ILaunchAttributeProviderContext context,
		ILaunchAttributeProvider attribute) {
	    // Attributes with no registered provider, null included, get null; otherwise the
	    // sub-provider repeats its own membership check.
	    IWidgetLaunchBindingDefaultProvider provider = providers
		    .get(attribute);
	    if (provider == null) {
		return null;
	    }
	    return provider.get(context, attribute);
	}
    }
}
