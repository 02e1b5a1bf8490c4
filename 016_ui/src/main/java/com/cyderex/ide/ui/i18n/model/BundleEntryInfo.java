/*
 * Holds one localized message under a fixed key, tied to a single LocaleInfo, with an optional
 * default message. The kinds of use are kept as bit flags in an int, and the component types and
 * validation rules that define the key are kept in two sets. createCopy clones the entry for
 * another locale and keeps the flags and both sets.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * It's a bundle entry identified by a key and a message.
 *
 */
public class BundleEntryInfo {
    /**
     * PROJECT is zero and so is not a bit: an entry with no flags set is the project case, which
     * isUndefined reports and hasType rejects.
     */
    public static final int PROJECT = 0;
    /**
     * The remaining constants are distinct powers of two, so they combine with OR;
     * GLOBAL|COMPONENT gives 1|4 = 5.
     */
    public static final int GLOBAL = 1;
    public static final int NOTIFICATIONS = 2;
    public static final int COMPONENT = 4;
    public static final int VALIDATION_RULE = 8;
    public static final int MODEL = 16;
    public static final int CUSTOM = 32;
    private int types;
    private final String key;
    private String message;
    private String defaultMessage;
    private final Set<ITopPluginType> componentTypes = new HashSet<ITopPluginType>();
    private final Set<IValidationRule> validationRules = new HashSet<IValidationRule>();
    private final LocaleInfo localeInfo;

    public BundleEntryInfo(String key, String message, String defaultMessage, LocaleInfo localeInfo) {
        this.key = key;
        this.message = message;
        this.defaultMessage = defaultMessage;
        this.localeInfo = localeInfo;
    }

    /**
     * The sets are new per copy, so adding a component type or rule to the copy leaves the source
     * entry unchanged.
     */
    public BundleEntryInfo createCopy(LocaleInfo localeInfo) {
        BundleEntryInfo copy = new BundleEntryInfo(this.key, this.message, this.defaultMessage, localeInfo);
        copy.types = this.types;
        copy.componentTypes.addAll(this.componentTypes);
        copy.validationRules.addAll(this.validationRules);
        return copy;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Adding a flag that is already set leaves types unchanged, because OR is idempotent.
     */
    public void addType(int type) {
        this.types = this.types | type;
    }

    /**
     * Clears only the given bits: with types 5, removeType(GLOBAL) gives 5 & ~1 = 4, leaving
     * COMPONENT.
     */
    public void removeType(int type) {
        this.types = this.types & ~type;
    }

    /**
     * A combined mask matches if any of its bits is set: with types 4, hasType(GLOBAL|COMPONENT)
     * tests 4 & 5 = 4 and returns true.
     */
    public boolean hasType(int type) {
        if (type == PROJECT) {
            throw new IllegalArgumentException("Invalid type: use isUndefined() method instead");
        }
        if ((types & type) != 0) {
            return true;
        }
        return false;
    }

    public void addDefinedForComponentType(ITopPluginType componentType) {
        componentTypes.add(componentType);
    }

    public void addDefinedForValidationRule(IValidationRule validationRule) {
        validationRules.add(validationRule);
    }

    public boolean isDefinedForComponentType(ITopPluginType unitType) {
        return componentTypes.contains(unitType);
    }

    public boolean isDefinedForValidationRule(IValidationRule validationRule) {
        return validationRules.contains(validationRule);
    }

    /**
     * The returned views are read-only but live, so they reflect later addDefinedFor... calls.
     */
    public Set<ITopPluginType> getDefinedUnitTypes() {
        return Collections.unmodifiableSet(componentTypes);
    }

    public Set<IValidationRule> getDefinedValidationRules() {
        return Collections.unmodifiableSet(validationRules);
    }

    /**
     * True only when no flag bit is set at all, which is the PROJECT state.
     */
    public boolean isUndefined() {
        if (types == 0) {
            return true;
        }
        return false;
    }

    public LocaleInfo getLocaleInfo() {
        return localeInfo;
    }
}
