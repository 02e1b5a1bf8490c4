package com.cyderex.ide.model.groovytransform;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.cyderex.commons.base.Patterns;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.transform.groovy.convert.AbstractGroovyIssueFinder;
import com.cyderex.commons.transform.groovy.convert.FinderContext;
import com.cyderex.commons.transform.groovy.convert.IssueInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;

/**
 * {@link IssueFinder} for referencing incompatibilities caused by DOM changes in resources.
 * A DOM change scenario is represented in the finder using an {@link StructureIssue} object.
 * Issues are added and removed using {@link #addStructureIssue(StructureIssue)} and {@link #removeStructureIssue(StructureIssue)}.
 * <p>
 * Currently three types of DOM change scenarios are supported:
 * <ul>
 * <li>Change in values of special hard-coded attribute values ({@link ValueIssue}),
 * managed using {@link #addValueIssue(ValueIssue)} and {@link #removeValueIssue(ValueIssue)}</li>
 * <li>Change in names of special hard-coded element names ({@link ElementNameIssue}),
 * managed using {@link #addElementNameIssue(ElementNameIssue)} and {@link #removeElementNameIssue(ElementNameIssue)}</li>
 * <li>Change in structure for a node or a node subtree in the DOM ({@link StructureIssue}), often caused by changes in element names,
 * managed using {@link #addStructureIssue(StructureIssue)} and {@link #removeStructureIssue(StructureIssue)}</li>
 * </ul>
 */
public class DOMReferencesIssueFinder extends AbstractGroovyIssueFinder implements IssueChecker {
    // Settings and state
    /**
     * Specifies the type of an issue. Implementations indicate how the issue should be handled by the {@link DOMReferencesIssueFinder} class.
     */
    public static enum IssueType {
        /**
         * Value templates may only use ${oldValue} and ${newValue}.
         */
        VALUE {
            @Override
            void checkTemplate(String template, String errorMessagePrefix) {
                ValueTemplater.checkTemplate(template, errorMessagePrefix);
            }
        },
        /**
         * Element name templates may only use ${oldName} and ${newName}.
         */
        ELEMENT_NAME {
            @Override
            void checkTemplate(String template, String errorMessagePrefix) {
                ElementNameTemplater.checkTemplate(template, errorMessagePrefix);
            }
        },
        /**
         * Structure templates may only use ${references} and ${structureCorrectionsTable}.
         */
        NAME_IN_STRUCTURE {
            @Override
            void checkTemplate(String template, String errorMessagePrefix) {
                StructureTemplater.checkTemplate(template, errorMessagePrefix);
            }
        },
        /**
         * Parent issues are rendered by StructureTemplater, so they accept the same placeholders
         * as structure issues.
         */
        PARENT {
            @Override
            void checkTemplate(String template, String errorMessagePrefix) {
                StructureTemplater.checkTemplate(template, errorMessagePrefix);
            }
        };

        /**
         * Verifies the to-be-used issue template for validity and supported features.
         * @param template the template to be checked
         * @param errorMessagePrefix the prefix for error messages in case of errors
         * @throws IllegalArgumentException if a template contains unsupported features
         * @throws NullPointerException if template is null
         */
        abstract void checkTemplate(String template, String errorMessagePrefix);
    }

    /**
     * Creates a new {@link DOMReferencesIssueFinder} instance with empty configuration
     * (no issues and basic issue configurations).
     * Use {@link #setIssueConfig(IssueType, IssueConfig)} and {@link #addValueIssue(ValueIssue)},
     * {@link #addElementNameIssue(ElementNameIssue)} and
     * {@link #addStructureIssue(StructureIssue)} to add configurations and issues.
     */
    public DOMReferencesIssueFinder() {
        // Set up default configurations.
        issueConfigs.put(IssueType.VALUE, new IssueConfig(
                "Reference to Changed Special Value",
                        null, // Value issues are self-explanatory and do not have a description.
                "Rewrite using the new special value"));
        // Every issue type gets a default here, so doCreateIssueInfo always finds a configuration
        // unless it is replaced through setIssueConfig.
        issueConfigs.put(IssueType.ELEMENT_NAME, new IssueConfig(
                "Reference to Changed Element Name",
                null, // Element name issues are self-explanatory and do not have a description.
                "Rewrite using the new element name"));
        issueConfigs.put(IssueType.NAME_IN_STRUCTURE, new IssueConfig(
                "Reference to Changed DOM",
                null,
                "Rewrite using the new DOM"));
        issueConfigs.put(IssueType.PARENT, new IssueConfig(
                "Reference to Changed Parent Node",
                null,
                "Rewrite using the new DOM"));
    }

    private final Map<IssueType, IssueConfig> issueConfigs = Maps.newHashMap();

    /**
     * One value issue per old value. full() is used when registering and building rules, and
     * filtered() is used when looking up during analysis.
     */
    private final ObjectView.MapViewByValue<String, ValueIssue> valueIssues = ObjectView.<String, ValueIssue>onNewHashMapByValue();
    private final ObjectView.MapViewByValue<String, ElementNameIssue> elementNameIssues = ObjectView.<String, ElementNameIssue>onNewHashMapByValue();
    /**
     * A structure issue is indexed under every element name in its old XPath, and under every
     * attribute name in the index below.
     */
    private final ObjectView.MultimapViewByValue<String, StructureIssue> elementIssues = ObjectView.<String, StructureIssue>onNewArrayListMultimapByValue();
    private final ObjectView.MultimapViewByValue<String, StructureIssue> attributeIssues = ObjectView.<String, StructureIssue>onNewArrayListMultimapByValue();
    /**
     * Structure issues whose corrections move elements to a different parent, kept in insertion
     * order.
     */
    private final ObjectView.SetView<StructureIssue> parentIssues = ObjectView.<StructureIssue>onNewLinkedHashSet();
    // set of structure issues containing corrections containing parent axis breaking changes

    /**
     * Updates the current issue configuration by changing the configuration for a specific issue type.
     * @param issueType
     * @param issueConfig
     * @throws NullPointerException if any of the arguments is null
     */
    public void setIssueConfig(IssueType issueType, IssueConfig issueConfig) {
        Preconditions.checkNotNull(issueType);
        Preconditions.checkNotNull(issueConfig);
        issueConfigs.put(issueType, issueConfig);
    }

    /**
     * Adds a hard-coded value issue to the group of issues checked by this finder.
     * @param valueIssue the value issue settings
     * @throws NullPointerException if the argument is null
     * @throws IllegalStateException if the issue definition for the same special value was already added to the finder
     */
    public void addValueIssue(ValueIssue valueIssue) {
        // Only one issue per old value is allowed. A null argument fails on the field access with
        // a NullPointerException.
        Preconditions.checkState(!valueIssues.full().containsKey(valueIssue.oldValue), "Issue already added for value '%s'", valueIssue.oldValue);
        valueIssues.full().put(valueIssue.oldValue, valueIssue);
        invalidatePatterns();
        // checkRules is read and rebuilt inside getCheckRules under the same lock, so it is
        // cleared under this lock as well.
        synchronized(this) {
            // Remove rules to be recreated in case check rules were requested.
            checkRules = null;
        }
    }

    /**
     * Removes a previously added hard-coded value issue from the group of issues checked by this finder.
     * <p>
     * Does nothing if the instance was not previously added to this {@link DOMReferencesIssueFinder} instance.
     * @param valueIssue the previously registered hard-coded value issue instance
     */
    public void removeValueIssue(ValueIssue valueIssue) {
        // The comparison is by identity, so a different instance with the same old value leaves
        // the registered issue in place.
        if(valueIssues.full().get(valueIssue.oldValue) == valueIssue) {
            valueIssues.full().remove(valueIssue.oldValue);
            invalidatePatterns();
            synchronized(this) {
                // Remove rules to be recreated in case check rules were requested.
                checkRules = null;
            }
        }
    }

    /**
     * Adds a hard-coded element name issue to the group of issues checked by this finder.
     * @param elementNameIssue the element name issue settings
     * @throws NullPointerException if the argument is null
     * @throws IllegalStateException if the issue definition for the same old element name was already added to the finder
     */
    public void addElementNameIssue(ElementNameIssue elementNameIssue) {
        // Only one issue per old element name is allowed. A null argument fails on the field
        // access with a NullPointerException.
        Preconditions.checkState(!elementNameIssues.full().containsKey(elementNameIssue.oldName), "Issue already added for element name '%s'", elementNameIssue.oldName);
        elementNameIssues.full().put(elementNameIssue.oldName, elementNameIssue);
        invalidatePatterns();
        synchronized(this) {
            // Remove rules to be recreated in case check rules were requested.
            checkRules = null;
        }
    }

    /**
     * Removes a previously added hard-coded element name issue from the group of issues checked by this finder.
     * <p>
     * Does nothing if the instance was not previously added to this {@link DOMReferencesIssueFinder} instance.
     * @param elementNameIssue the previously registered hard-coded element name issue instance
     */
    public void removeElementNameIssue(ElementNameIssue elementNameIssue) {
        if(elementNameIssues.full().get(elementNameIssue.oldName) == elementNameIssue) {
            elementNameIssues.full().remove(elementNameIssue.oldName);
            invalidatePatterns();
            synchronized(this) {
                // Remove rules to be recreated in case check rules were requested.
                checkRules = null;
            }
        }
    }

    /**
     * Adds a structure issue (and thus several related XPath expression issues) to be checked by this finder.
     * @param structureIssue the structure issue
     * @throws NullPointerException if the argument is null
     */
    public void addStructureIssue(StructureIssue structureIssue) {
        Preconditions.checkNotNull(structureIssue);

        // The same collector settings are used in removeStructureIssue. That way removal
        // recomputes exactly the names under which the issue was indexed here.
        XPathNodeNameCollector collector = new XPathNodeNameCollector(false);
        collector.visit(structureIssue.oldXpathTree);
        for(String name: collector.elementNames) {
            elementIssues.full().put(name, structureIssue);
        }
        for(String name: collector.attributeNames) {
            attributeIssues.full().put(name, structureIssue);
        }
        // One correction that moves an element under a different parent is enough to register the
        // issue for parent-axis checks, so the loop stops at the first one.
        for(StructureCorrection correction: structureIssue.structureCorrections) {
            if(!computeMovedElementNames(structureIssue.oldXpathTree, correction.newXPathTree).isEmpty()) {
                parentIssues.full().add(structureIssue);
                break;
            }
        }
        invalidatePatterns();
        // Remove rules to be recreated in case check rules were requested.
        synchronized(this) {
            checkRules = null;
        }
    }

    /**
     * Removes a previously added structure issue (and related XPath expression issues) from the group of issues checked by this finder.
     * <p>
     * Does nothing if the instance was not previously added to this {@link DOMReferencesIssueFinder} instance.
     * @param structureIssue the previously registered structure change instance
     */
    public void removeStructureIssue(StructureIssue structureIssue) {
        Preconditions.checkNotNull(structureIssue);

        XPathNodeNameCollector collector = new XPathNodeNameCollector(false);
        collector.visit(structureIssue.oldXpathTree);
        for(String name: collector.elementNames) {
            // Only the pair for this issue is removed. Other issues indexed under the same name
            // stay.
            elementIssues.full().remove(name, structureIssue);
        }
        for(String name: collector.attributeNames) {
            attributeIssues.full().remove(name, structureIssue);
        }
        parentIssues.full().remove(structureIssue);

        invalidatePatterns();
        // Remove rules to be recreated in case check rules were requested.
        synchronized(this) {
            checkRules = null;
        }
    }
    // Analysis state

    private boolean patternsInitd = false;
    private @Nullable Pattern valuesPattern = null;
    private @Nullable Pattern elementNamesPattern = null;
    private @Nullable Pattern elementsPattern = null;
    private @Nullable Pattern attributesPattern = null;

    /**
     * Matches "parent::" or ".." only at the start of the string or directly after a '/'. "../a"
     * and "a/parent::b" match; "a..b" and "x.parent::y" do not.
     */
    private static final Pattern PARENT_AXIS_PATTERN = Pattern.compile("(?<=^|/)(?:parent::|\\.\\.)");

    // Groovy AST visitor hooks for creating FIND transactions.

    public boolean visit(ConstantExpression expression, FinderContext context) {
        if(!(expression.getValue() instanceof String)) {
            return true;
        }
        String constant = (String) expression.getValue();

        // Every string constant goes through all four lookups, and each may add its own issue for
        // the same expression.
        findAndAddValueIssues(constant, expression, context);
        findAndAddElementNameIssues(constant, expression, context);
        findAndAddNameIssues(constant, expression, context);
        findAndAddParentIssues(constant, expression, context);
        return true;
    }

    /**
     * A constant that is exactly an old value is reported once and returns, so the quoted-value
     * scan below does not run on it.
     */
    private void findAndAddValueIssues(String constant, Expression targetExpression, FinderContext context) {
        // Try to match the whole expression first.
        if(valueIssues.filtered().containsKey(constant)) {
            IssueInfo issue = createValueIssueInfo(constant, valueIssues.filtered().get(constant).newValue);
            context.addIssue(targetExpression, issue);
            return;
        }
        // Try to find names in the expression
        initPatterns();
        if(valuesPattern == null) {
            return;
        }
        Matcher m = valuesPattern.matcher(constant);
        while(m.find()) {
            String value = m.group(1);
            // The pattern is built from the filtered key set, so every captured value names a
            // registered issue.
            IssueInfo issue = createValueIssueInfo(value, valueIssues.filtered().get(value).newValue);
            context.addIssue(targetExpression, issue);
        }
    }

    private void findAndAddElementNameIssues(String constant, Expression targetExpression, FinderContext context) {
        // Try to match the whole expression first.
        if(elementNameIssues.filtered().containsKey(constant)) {
            IssueInfo issue = createElementNameIssueInfo(constant, elementNameIssues.filtered().get(constant).newName);
            context.addIssue(targetExpression, issue);
            return;
        }
        // Try to find names in the expression
        initPatterns();
        if(elementNamesPattern == null) {
            return;
        }
        Matcher m = elementNamesPattern.matcher(constant);
        while(m.find()) {
            String name = m.group(1);
            IssueInfo issue = createElementNameIssueInfo(name, elementNameIssues.filtered().get(name).newName);
            context.addIssue(targetExpression, issue);
        }
    }

    /**
     * The whole constant is tried first as an element name, then as an attribute name; only when
     * neither matches is it scanned for embedded names. All matches are merged into a single issue
     * for the constant.
     */
    private void findAndAddNameIssues(String constant, Expression targetExpression, FinderContext context) {
        Set<String> elementNames = Sets.newLinkedHashSet(); // list of element names intersecting with the structure issues
        Set<String> attributeNames = Sets.newLinkedHashSet(); // list of attribute names intersecting with the structure issues
        SetMultimap<String, Object> corrections =
                LinkedHashMultimap.create(); // all structure corrections intersecting with element names in this expression

        // Try if the complete string is a part of the issue definition.
        if(elementIssues.filtered().containsKey(constant)) {
            collectCorrections(corrections, elementIssues.filtered().get(constant));
            elementNames.add(constant);
        } else if(attributeIssues.filtered().containsKey(constant)) {
            collectCorrections(corrections, attributeIssues.filtered().get(constant));
            attributeNames.add(constant);
        } else {
            // Try to find element and attribute names from the string
            initPatterns();
            if(elementsPattern != null) {
                Matcher m = elementsPattern.matcher(constant);
                while(m.find()) {
                    String name = m.group(1);
                    collectCorrections(corrections, elementIssues.filtered().get(name));
                    elementNames.add(name);
                }
            }
            if(attributesPattern != null) {
                Matcher m = attributesPattern.matcher(constant);
                while(m.find()) {
                    String name = m.group(1);
                    collectCorrections(corrections, attributeIssues.filtered().get(name));
                    attributeNames.add(name);
                }
            }
        }
        // Names whose issues carry no corrections at all produce no issue.
        if(!corrections.isEmpty()) {
            IssueInfo issue = createNameIssueInfo(elementNames, attributeNames, corrections);
            context.addIssue(targetExpression, issue);
        }
    }

    private void findAndAddParentIssues(String constant, Expression targetExpression, FinderContext context) {
        // Try if XPath expression contains the breaking parent axis. Do not try to analyze the actual parent axis (if any).
        Matcher parentIssuesMatcher = PARENT_AXIS_PATTERN.matcher(constant);
        if(parentIssuesMatcher.find()) {
            // Path is relative to a changed XPath.
            addParentIssue(targetExpression, context);
        }
    }

    public boolean visit(MethodCallExpression call, FinderContext context) {
        // Every getParent() call is reported, whatever its receiver.
        if(!"getParent".equals(call.getMethodAsString())) {
            return true;
        }
        addParentIssue(call, context);
        return true;
    }

    public boolean visit(PropertyExpression expression, FinderContext context) {
        if(!"parent".equals(expression.getPropertyAsString())) {
            return true;
        }
        addParentIssue(expression, context);
        return true;
    }

    private void addParentIssue(Expression targetExpression, FinderContext context) {
        SetMultimap<String, Object> corrections = LinkedHashMultimap.create(); // all structure and manual corrections

        collectCorrections(corrections, parentIssues.filtered());

        // Without active parent-breaking issues, nothing is reported.
        if(corrections.isEmpty()) {
            return;
        }

        IssueInfo issue = createParentIssueInfo(corrections);
        context.addIssue(targetExpression, issue);
    }

    private IssueInfo createValueIssueInfo(String value, String correctedValue) {
        return doCreateIssueInfo(IssueType.VALUE, new ValueTemplater(value, correctedValue));
    }

    private IssueInfo createElementNameIssueInfo(String name, String correctedName) {
        return doCreateIssueInfo(IssueType.ELEMENT_NAME, new ElementNameTemplater(name, correctedName));
    }

    /**
     * Builds the ${references} text. For example, elements {a, b} and attribute {id} give
     * "elements 'a', 'b' and to attribute 'id'".
     */
    private IssueInfo createNameIssueInfo(Set<String> elementNames, Set<String> attributeNames, Multimap<String, Object> corrections) {
        String references;
        if(elementNames.isEmpty() && attributeNames.isEmpty()) {
            references = "some nodes"; // the referenced nodes are not known
        } else {
            StringBuilder s = new StringBuilder();
            if(!elementNames.isEmpty()) {
                if(elementNames.size() == 1) {
                    s.append("element '");
                    s.append(Iterables.getOnlyElement(elementNames));
                    s.append("'");
                } else {
                    s.append("elements '");
                    s.append(Joiner.on("', '").join(elementNames));
                    s.append("'");
                }
            }
            if(!attributeNames.isEmpty()) {
                if(!elementNames.isEmpty()) {
                    s.append(" and to ");
                }
                if(attributeNames.size() == 1) {
                    s.append("attribute '");
                    s.append(Iterables.getOnlyElement(attributeNames));
                    s.append("'");
                } else {
                    s.append("attributes '");
                    s.append(Joiner.on("', '").join(attributeNames));
                    s.append("'");
                }
            }
            references = s.toString();
        }
        return doCreateIssueInfo(IssueType.NAME_IN_STRUCTURE, new StructureTemplater(references, corrections));
    }

    private IssueInfo createParentIssueInfo(Multimap<String, Object> corrections) {
        // Parent issues are not tied to particular names, so no references text is passed.
        return doCreateIssueInfo(IssueType.PARENT, new StructureTemplater(null, corrections));
    }

    /**
     * The title and resolution hint are always evaluated, since IssueConfig requires them; the
     * description only when one is configured.
     */
    private IssueInfo doCreateIssueInfo(IssueType type, Templater templater) {
        IssueConfig config = issueConfigs.get(type);
        IssueInfo.Builder builder = IssueInfo.builder(templater.evaluate(config.titleTemplate));
        if (config.descriptionTemplate != null) {
            builder.description(templater.evaluate(config.descriptionTemplate));
        }
        builder.addCustomResolutionHint(templater.evaluate(config.resolutionHintTemplate));
        return builder.build();
    }

    /**
     * Corrections are keyed by the old XPath of their issue. Because a structure issue is indexed
     * under every name in its old XPath, it can be reached several times for one constant; the set
     * multimap keeps each correction only once per key.
     */
    private void collectCorrections(Multimap<String, Object> corrections, Iterable<StructureIssue> issues) {
        for (StructureIssue issue : issues) {
            if (!issue.structureCorrections.isEmpty()) {
                corrections.putAll(issue.oldXPath, issue.structureCorrections);
            }
            if (!issue.manualCorrections.isEmpty()) {
                corrections.putAll(issue.oldXPath, issue.manualCorrections);
            }
        }
    }

    // Issue pattern helpers

    private void initPatterns() {
        // The patterns are built lazily from the filtered keys. Each one stays null when its key
        // set is empty.
        if(patternsInitd) {
            return;
        }
        this.valuesPattern = createValueLookupPattern(valueIssues.filtered().keySet());
        this.elementNamesPattern = createElementLookupPattern(elementNameIssues.filtered().keySet());
        this.elementsPattern = createElementLookupPattern(elementIssues.filtered().keySet());
        this.attributesPattern = createAttributeLookupPattern(attributeIssues.filtered().keySet());
    }

    /**
     * Called after every registration change so the next lookup rebuilds the patterns from the
     * current issues.
     */
    private void invalidatePatterns() {
        patternsInitd = false;
        this.valuesPattern = null;
        this.elementNamesPattern = null;
        this.elementsPattern = null;
        this.attributesPattern = null;
    }

    @Override
    public Optional<Pattern> createLooseMatchPattern() {
        initPatterns();
        List<Pattern> subPatterns = Lists.newArrayList();
        if(valuesPattern != null) {
            subPatterns.add(valuesPattern);
        }
        if(elementNamesPattern != null || elementsPattern != null || attributesPattern != null) {
            if(elementNamesPattern != null) {
                subPatterns.add(Patterns.delimited(elementNamesPattern, "\"", "\""));
            }
            if(elementsPattern != null) {
                subPatterns.add(Patterns.delimited(elementsPattern, "\"", "\""));
            }
            if(attributesPattern != null) {
                subPatterns.add(attributesPattern);
            }
            // A bare ".." that is not part of "..." is added whenever any name-based issue exists.
            // It catches relative parent steps such as "../x".
            subPatterns.add(Pattern.compile("(?<!\\.)\\.\\.(?!\\.)"));
        }
        if(!subPatterns.isEmpty()) {
            return Optional.of(Patterns.union(subPatterns));
        }
        // Absent when no issue of any kind is registered.
        return Optional.absent();
    }

    // Issue model classes and builders.

    /**
     * Factory method for issues representing a single hard-coded attribute value that is used in expressions
     * and the value that is used instead.
     * @return the created issue object
     * @throws NullPointerException
     */
    public static ValueIssue createValueIssue(String oldValue, String newValue) {
        return new ValueIssue(oldValue, newValue);
    }

    /**
     * Immutable value object class for defining special hard-coded attribute value issues.
     */
    public final static class ValueIssue {
        private final String oldValue;
        private final String newValue;

        ValueIssue(String oldValue, String newValue) {
            this.oldValue = Preconditions.checkNotNull(oldValue);
            this.newValue = Preconditions.checkNotNull(newValue);
        }
    }

    /**
     * Factory method for issues representing a single hard-coded element name that is used in expressions
     * and the element name that must be used instead.
     * @param oldName the old element name, previously used in expressions
     * @param newName the new element name that must be used in expressions
     * @return the created issue object
     * @throws NullPointerException if either of the arguments is null
     */
    public static ElementNameIssue createElementNameIssue(String oldName, String newName) {
        return new ElementNameIssue(oldName, newName);
    }

    /**
     * Immutable value object class for defining special hard-coded element name issues.
     */
    public final static class ElementNameIssue {
        private final String oldName;
        private final String newName;


        ElementNameIssue(String oldName, String newName) {
            this.oldName = Preconditions.checkNotNull(oldName);
            this.newName = Preconditions.checkNotNull(newName);
        }
    }

    /**
     * Factory method for issues representing a DOM structure issue supplied as a single XPath expression
     * and its alternative expressions.
     * @param oldXPath the XPath expression being broken
     * @return the builder instance for defining the DOM structure issue
     * @throws NullPointerException
     */
    public static StructureIssue.Builder createStructureIssue(String oldXPath) {
        return new StructureIssue.Builder(oldXPath);
    }

    /**
     * Immutable value class for defining DOM structure issues to be handled by {@link DOMReferencesIssueFinder}.
     * A DOM structure issue consists of removed XPath expression and new expressions
     * to be used instead. Additional manual correction steps are also supported.
     * <p>
     * Use {@link DOMReferencesIssueFinder#createStructureIssue(String)} to create the issue instance.
     */
    public final static class StructureIssue {
        /**
         * Builds a new {@link StructureIssue} instance.
         */
        public static final class Builder {
            private final String oldXPath;
            private final ImmutableList.Builder<StructureCorrection> structureCorrections =
                    ImmutableList.builder();
            private final ImmutableList.Builder<ManualCorrection> manualCorrections =
                    ImmutableList.builder();

            private Builder(String oldXPath) {
                // The path is trimmed before the empty check, so a blank path is rejected too. A
                // null path throws NullPointerException.
                oldXPath = oldXPath.trim();
                Preconditions.checkArgument(!oldXPath.isEmpty(), "Old XPath is empty");
                this.oldXPath = oldXPath;
            }

            /**
             * Adds a new structure correction.
             * @param structureCorrection the correction with the new XPath expression to be used instead
             * @return the builder instance for further configuration
             */
            public Builder addCorrection(StructureCorrection structureCorrection) {
                structureCorrections.add(structureCorrection);
                return this;
            }

            /**
             * Adds a new manual instruction to correct the issue.
             * The user needs to manually scan through all affected expressions to resolve the issue,
             * using the given instruction.
             * @param manualCorrection the manual correction describing the steps to take
             * @return the builder instance for further configuration
             */
            public Builder addCorrection(ManualCorrection manualCorrection) {
                manualCorrections.add(manualCorrection);
                return this;
            }

            /**
             * Builds a new {@link StructureIssue} instance. Throws an exception
             * if XPath syntax in the original is broken.
             * @return the built {@link StructureIssue} instance
             * @throws IllegalArgumentException in case of issue definition issues
             */
            public StructureIssue build() {
                return new StructureIssue(this);
            }
        }

        private final String oldXPath;
        private final Expr oldXpathTree;
        private final List<StructureCorrection> structureCorrections;
        private final List<ManualCorrection> manualCorrections;

        private StructureIssue(Builder builder) {
            this.oldXPath = builder.oldXPath;
            try {
                // The old XPath is parsed when the issue is built, so syntax errors surface at
                // definition time as IllegalArgumentException instead of during analysis.
                this.oldXpathTree = new Dom4jXPath(builder.oldXPath).getRootExpr();
            } catch(JaxenException e) {
                throw new IllegalArgumentException("Syntax error in old XPath", e);
            }
            this.structureCorrections = builder.structureCorrections.build();
            this.manualCorrections = builder.manualCorrections.build();
        }
    }

    /**
     * Factory method for structure corrections supplied as XPath expressions.
     * @param newXPath the new XPath expression to be used instead
     * @return the created {@link StructureCorrection} instance.
     * @throws NullPointerException if the argument is null
     * @throws IllegalArgumentException if the argument is an empty string
     */
    public static StructureCorrection createStructureCorrection(String newXPath) {
        return new StructureCorrection(newXPath, null);
    }

    /**
     * Factory method for structure corrections supplied as XPath expressions, with a description of the change.
     * @param newXPath the new XPath expression to be used instead
     * @return the created {@link StructureCorrection} instance.
     * @throws NullPointerException if an argument is null
     * @throws IllegalArgumentException if the first or second argument is an empty string
     */
    public static StructureCorrection createStructureCorrection(String newXPath, String description) {
        // The description may not be empty. A null description throws NullPointerException from
        // isEmpty.
        Preconditions.checkArgument(!description.isEmpty(), "Description is empty");
        return new StructureCorrection(newXPath, description);
    }

    /**
     * Immutable value class for providing one possible alternative XPath expression
     * for {@link DOMReferencesIssueFinder} to suggest in the IDE.
     * Existence of multiple corrections does not mitigate any corrections from the affected expression definitions;
     * the user must select one alternative from the list of correction alternatives to resolve the issue.
     * @see StructureIssue
     */
    public final static class StructureCorrection {
        private final String newXPath;
        private final Expr newXPathTree;
        private final @Nullable String description;

        StructureCorrection(String newXPath, @Nullable String description) {
            // The path is trimmed before the check, so whitespace-only input is rejected; the
            // trimmed form is what gets stored and shown.
            newXPath = newXPath.trim();
            Preconditions.checkArgument(!newXPath.isEmpty(), "New XPath is empty");
            this.newXPath = newXPath;
            try {
                this.newXPathTree = new Dom4jXPath(newXPath).getRootExpr();
            } catch(JaxenException e) {
                throw new IllegalArgumentException("Syntax error in new XPath", e);
            }
            this.description = description;
        }
    }

    /**
     * Factory method for a manual correction instruction.
     * When a pre-defined automatic upgrade is not possible,
     * the user may be given a manual instruction,
     * including hints on the types of modifications the user must make
     * in order to resolve the issue.
     * @param description instructions listing the steps to manually take to correct the issue
     * @return the created {@link ManualCorrection} instance
     * @throws NullPointerException if the argument is null
     */
    public static ManualCorrection createManualCorrection(String description) {
        return new ManualCorrection(description);
    }

    /**
     * Immutable value class for providing a manual instruction to correct a structure issue.
     * A manual correction may imply contextual changes in entities
     * that cannot be resolved automatically or reasonably offered as correction options.
     * @see StructureIssue
     */
    public final static class ManualCorrection {
        private final String description;

        ManualCorrection(String description) {
            // The description may not be empty. A null description throws NullPointerException.
            Preconditions.checkArgument(!description.isEmpty(), "Description is empty");
            this.description = description;
        }
    }

    // Text templates and templaters

    /**
     * Markup text template for issue descriptions.
     * Template parametrization is implemented using {@link StringReplacer}
     * and {@link StringReplacer#withDefaultDelimiters() default delimiters}.
     */
    public static final class IssueConfig {
        private final String titleTemplate;
        private final @Nullable String descriptionTemplate;
        private final String resolutionHintTemplate;

        public IssueConfig(String titleTemplate, @Nullable String descriptionTemplate, String resolutionHintTemplate) {
            Preconditions.checkArgument(!titleTemplate.isEmpty(), "Title template is empty");
            // The description may be null, meaning no description, but it may not be empty. Title
            // and hint must be non-empty, and null for them throws NullPointerException.
            Preconditions.checkArgument(descriptionTemplate == null || !descriptionTemplate.isEmpty(), "Description template is empty");
            Preconditions.checkArgument(!resolutionHintTemplate.isEmpty(), "Resolution hint template is empty");
            this.titleTemplate = titleTemplate;
            this.descriptionTemplate = descriptionTemplate;
            this.resolutionHintTemplate = resolutionHintTemplate;
        }
    }

    private static abstract class Templater {
        /**
         * Group 1 is the placeholder name, so "${oldValue}" yields "oldValue".
         */
        protected static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

        /**
         * Formats the given markup template to create issue title and description visible in the IDE.
         * Template parameters are replaced with values depending on the issue definition.
         * See the implementations for more information on supported parameters.
         * @param template the template to process
         * @return the template text with actual values replacing parameters
         * @throws NullPointerException if template is null
         */
        abstract String evaluate(String template);
    }

    /**
     * {@link Templater} for value issues, implementing ${oldValue} and ${newValue}.
     */
    private final static class ValueTemplater extends Templater {
        private final String oldValue;
        private final String newValue;

        ValueTemplater(String oldValue, String newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        /**
         * Only validates placeholder names; any text outside "${...}" is accepted as is.
         */
        static void checkTemplate(String template, String errorMessagePrefix) {
            Preconditions.checkNotNull(errorMessagePrefix);
            Matcher m = PLACEHOLDER_PATTERN.matcher(template);
            while(m.find()) {
                String placeholderName = m.group(1);
                if(!"oldValue".equals(placeholderName) && !"newValue".equals(placeholderName)) {
                    throw new IllegalArgumentException(String.format(errorMessagePrefix + ": unknown placeholder '%s' in template", placeholderName));
                }
            }
        }

        @Override
        String evaluate(String template) {
            StringReplacer replacer = StringReplacer.withDefaultDelimiters();
            replacer.var("oldValue", oldValue);
            replacer.var("newValue", newValue);
            return replacer.replace(template);
        }
    };

    /**
     * {@link Templater} for element name issues, implementing ${oldName} and ${newName}.
     */
    private final static class ElementNameTemplater extends Templater {
        private final String oldName;
        private final String newName;

        ElementNameTemplater(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }

        static void checkTemplate(String template, String errorMessagePrefix) {
            Preconditions.checkNotNull(errorMessagePrefix);
            Matcher m = PLACEHOLDER_PATTERN.matcher(template);
            while(m.find()) {
                String placeholderName = m.group(1);
                if(!"oldName".equals(placeholderName) && !"newName".equals(placeholderName)) {
                    throw new IllegalArgumentException(String.format(errorMessagePrefix + ": unknown placeholder '%s' in template", placeholderName));
                }
            }
        }

        @Override
        String evaluate(String template) {
            StringReplacer replacer = StringReplacer.withDefaultDelimiters();
            replacer.var("oldName", oldName);
            replacer.var("newName", newName);
            return replacer.replace(template);
        }
    }

    /**
     * {@link Templater} for structure issues, implementing ${references} and ${structureCorrectionsTable}.
     */
    private final static class StructureTemplater extends Templater {
        private static final Escaper HTML_ESCAPER = HtmlEscapers.htmlEscaper();

        private final String references;
        private final Multimap<String, Object> corrections;

        StructureTemplater(String references, Multimap<String, Object> corrections) {
            this.references = references;
            // Evaluation works on a read-only view of the multimap passed in.
            this.corrections = Multimaps.unmodifiableMultimap(corrections);
        }

        static void checkTemplate(String template, String errorMessagePrefix) {
            Preconditions.checkNotNull(errorMessagePrefix);
            Matcher m = PLACEHOLDER_PATTERN.matcher(template);
            while(m.find()) {
                String placeholderName = m.group(1);
                if(!"references".equals(placeholderName) && !"structureCorrectionsTable".equals(placeholderName)) {
                    throw new IllegalArgumentException(String.format(errorMessagePrefix + ": unknown placeholder '%s' in template", placeholderName));
                }
            }
        }

        @Override
        String evaluate(String template) {
            StringReplacer replacer = StringReplacer.withDefaultDelimiters();
            replacer.var("references", references);

            if(!corrections.isEmpty()) {
                // Rows are sorted case-insensitively by old XPath, so the table order does not
                // depend on lookup order.
                List<String> oldXPaths = Lists.newArrayList(corrections.keySet());
                Collections.sort(oldXPaths, String.CASE_INSENSITIVE_ORDER);
                StringBuilder s = new StringBuilder();
                s.append("<table><tr><th>Previous</th><th>Current</th><th>Notes</th></tr>");
                for(String oldXPath: oldXPaths) {
                    Collection<Object> correctionsList = corrections.get(oldXPath);
                    // The old XPath cell spans one row per correction. With two corrections it
                    // gets rowspan="2", and the second correction opens its own <tr> without that
                    // cell.
                    s.append("<tr><td rowspan=\"");
                    s.append(correctionsList.size());
                    s.append("\">");
                    // Paths and notes are HTML-escaped because the table is emitted as markup.
                    s.append(HTML_ESCAPER.escape(oldXPath));
                    s.append("</td>");
                    boolean firstLine = true;
                    for(Object correction: correctionsList) {
                        if(firstLine) {
                            firstLine = false;
                        } else {
                            s.append("<tr>");
                        }
                        s.append("<td>");
                        if(correction instanceof StructureCorrection) {
                            StructureCorrection corr = (StructureCorrection) correction;
                            s.append(HTML_ESCAPER.escape(corr.newXPath));
                            s.append("</td><td>");
                            if(corr.description != null) {
                                s.append(HTML_ESCAPER.escape(corr.description));
                            }
                        } else if(correction instanceof ManualCorrection) {
                            ManualCorrection corr = (ManualCorrection) correction;
                            s.append("</td><td>");
                            s.append(HTML_ESCAPER.escape(corr.description));
                        }
                        s.append("</td></tr>");
                    }
                }
                s.append("</table>");
                replacer.var("structureCorrectionsTable", s.toString());
            } else {
                // An empty table value is still set so the placeholder is replaced when there are
                // no corrections.
                replacer.var("structureCorrectionsTable", "");
            }

            return replacer.replace(template);
        }
    }

    // Type string lookup pattern helpers.

    /**
     * Regular expression partial for element name delimiters.
     */
    private static String ELEMENT_DELIMS_PATTERN_STRING = "['\":/\\[|]";
    /**
     * Creates a lookup pattern for value special values.
     * This pattern matches special values as string constants (within single quotes).
     * @param values the special values to match
     * @return the created {@link Pattern} for matching the special values
     */
    private static @Nullable Pattern createValueLookupPattern(Set<String> values) {
        if(values.isEmpty()) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        // \' is a plain single quote in Java regex, so only values wrapped in single quotes match.
        // For the value "old", "@kind='old'" yields group 1 "old", and "golden" yields nothing.
        s.append("\\'(");
        appendStringAlternationPattern(s, values);
        s.append(")\\'");
        return Pattern.compile(s.toString());
    }
    /**
     * Creates a regex pattern for matching element names within expressions.
     * The pattern is implemented for XPath 1.0 element names only and does not handle all possible XPath string naming cases.
     * @param elementNames the set of (string) element names to search for
     * @return the created {@link Pattern} for matching element name lookups
     */
    private static @Nullable Pattern createElementLookupPattern(Set<String> elementNames) {
        if(elementNames.isEmpty()) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        // The lookahead captures the candidate name into group 1; the alternation from
        // appendStringAlternationPattern is non-capturing, so group 1 is always the name itself.
        // The (?<!\w:) guard keeps the local part of a prefixed name from matching, so "ns:item"
        // is not reported for "item". The branches below then require the same text, \1, to sit at
        // a string boundary or between delimiter characters.
        s.append("(?=.?\\b(?<!\\w:)(");
        appendStringAlternationPattern(s, elementNames);
        s.append(")\\b.?)(?:"); // End name capture, start delimited matching
        {
            // 1) Whole string match; group 1 is repeated using \1, meaning it is the same element name match as in the lookahead.
            s.append("^\\1$");
            s.append("|");
            // 2) String start match, followed by a delimiter character
            s.append("^\\1(?=" + ELEMENT_DELIMS_PATTERN_STRING + ")");
            s.append("|");
            // 3) String end match, preceded by a delimiter character
            s.append("(?<=" + ELEMENT_DELIMS_PATTERN_STRING + ")" +
                       "\\1" +
                     "$");
            s.append("|");
            // 4) Interior string match with start and end delimiter characters
            s.append("(?<=" + ELEMENT_DELIMS_PATTERN_STRING + ")" +
                       "\\1" +
                       "(?=" + ELEMENT_DELIMS_PATTERN_STRING + ")");
        }
        s.append(")");
        return Pattern.compile(s.toString());
    }

    /**
     * Creates a pattern for matching attribute name lookups as XPath 1.0 attribute selections.
     * <p>
     * <b>WARNING:</b> this pattern activates for any attribute name
     * and not for attribute name-value pairs, even though only the latter clearly breaks the API.
     * The pattern is implemented for XPath 1.0 attribute selection names only and does not handle all possible XPath string naming cases.
     * @param attributeNames the set of (string) attribute names to search for
     * @return the created {@link Pattern} for matching attribute name lookups
     */
    private static @Nullable Pattern createAttributeLookupPattern(Set<String> attributeNames) {
        if(attributeNames.isEmpty()) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        // The leading ".\b" needs one character before the name, which is the quote or '@'
        // consumed by the branches below. Group 1 is the attribute name, so "@type='x'" yields
        // "type" for the name "type".
        s.append("(?=.\\b("); // Start name capture
        appendStringAlternationPattern(s, attributeNames);
        s.append(")\\b.?)(?:"); // End name capture, start attribute matching
        // a) Attribute name as a quoted string
        s.append("'\\1'");
        s.append("|");
        // b) Attribute selection; no need to check character tokens due to leading @
        s.append("@\\1\\b");
        s.append(")");
        return Pattern.compile(s.toString());
    }

    /**
     * Appends a pattern matching one of the strings in the input set into a string builder,
     * escaping the string contents for string match and sorting them to improve the pattern coverage.
     * @param to the string builder to append the pattern to
     * @param strings the strings to include in the alternation pattern
     */
    private static void appendStringAlternationPattern(StringBuilder to, Set<String> strings) {
        // This is for making sure longest string has a chance to match.
        List<String> stringList = Lists.newArrayList(strings);
        // Longer strings come first in the alternation, so "itemList" is tried before "item" and
        // the whole name is captured. Equal lengths keep the set's iteration order. Lengths are
        // never negative, so the subtraction cannot overflow.
        Collections.sort(stringList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.length() - o1.length();
            }
        });

        to.append("(?:");
        boolean first = true;
        for(String string: stringList) {
            if(first) {
                first = false;
            } else {
                to.append("|");
            }
            // Names are quoted so characters such as '.' or '-' match literally instead of acting
            // as regex operators.
            to.append(Pattern.quote(string));
        }
        to.append(")");
    }

    /**
     * Collects the element and attribute names used in an XPath expression.
     */
    private static final class XPathNodeNameCollector extends XPathVisitorSupport {
        // output
        final Set<String> elementNames = Sets.<String>newHashSet();
        final Set<String> attributeNames = Sets.<String>newHashSet();
        // state
        private final boolean includeStartName;
        private final Deque<BinaryExpr> binaryExprs = Queues.<BinaryExpr>newArrayDeque();

        XPathNodeNameCollector(boolean includeStartName) {
            this.includeStartName = includeStartName;
        }

        @Override
        public void visitNameStep(NameStep nameStep) {
            // With includeStartName false, wildcard name steps are not recorded. With it true, "*"
            // is added like any other name.
            if(includeStartName || !"*".equals(nameStep.getLocalName())) { // ignore wildcard name steps
                Set<String> targetNamesSet = elementNames;
                if(nameStep.getAxis() == 9) { // attribute axis
                    targetNamesSet = attributeNames;
                }
                // A prefixed step is recorded both as "prefix:local" and as the bare local name,
                // so lookups by either form find the issue.
                if(!Strings.isNullOrEmpty(nameStep.getPrefix())) {
                    targetNamesSet.add(nameStep.getPrefix() + ":" + nameStep.getLocalName());
                }
                targetNamesSet.add(nameStep.getLocalName());
            }
            super.visitNameStep(nameStep);

        }

        @Override
        public void visitBinaryExpr(BinaryExpr binaryExpr) {
            // Keep stack of all (currently) binary expressions from root.
            // That way we can find all "string ops local-name()" comparisons.
            binaryExprs.push(binaryExpr);
            super.visitBinaryExpr(binaryExpr);
            binaryExprs.pop();
        }

        @Override
        public void visitFunctionCallExpr(FunctionCallExpr functionCallExpr) {
            if("local-name".equals(functionCallExpr.getFunctionName())) {
                // Every enclosing binary expression is inspected, not only the nearest one. A
                // literal on either side of it is recorded as an element name whatever the
                // operator, so "*[local-name()='item']" registers "item".
                for(BinaryExpr parentExpr: binaryExprs) {
                    LiteralExpr literal = null;
                    if(parentExpr.getLHS() instanceof LiteralExpr) {
                        literal = (LiteralExpr) parentExpr.getLHS();
                    } else if(parentExpr.getRHS() instanceof LiteralExpr) {
                        literal = (LiteralExpr) parentExpr.getRHS();
                    }
                    if(literal != null) {
                        elementNames.add(literal.getLiteral());
                    }
                }
            }
            super.visitFunctionCallExpr(functionCallExpr);
        }
    }

    /**
     * Returns the element names of steps whose position relative to their parent differs between
     * the old and new paths. A non-empty result marks the issue as one that breaks parent-axis
     * navigation. Any expression other than a location path, on either side, gives an empty set.
     */
    private Set<String> computeMovedElementNames(Expr oldXPathTree, Expr newXPathTree) {
        if(!(oldXPathTree instanceof LocationPath) || !(newXPathTree instanceof LocationPath)) { // only location paths are compared
            return ImmutableSet.<String>of();
        }
        List<Step> oldSteps = ((LocationPath) oldXPathTree).getSteps();
        List<Step> newSteps = ((LocationPath) newXPathTree).getSteps();
        Set<String> names = Sets.<String>newHashSet();
        // When the step counts differ, every step after the first counts as moved. For example,
        // old "a/b/c" and new "a/c" yield the names of b and c.
        if(oldSteps.size() != newSteps.size()) {
            // naively handle all expressions as broken
            for(Step step: oldSteps.subList(1, oldSteps.size())) { // skip start step
                addStepElementNames(names, step);
            }
        } else if(oldSteps.size() == newSteps.size()) {
            // With equal counts, step i counts as moved when the text of its preceding step
            // differs. For example, old "a/b/c" and new "a/x/c" yield only "c": b's parent "a" is
            // unchanged, while c's parent changed from "b" to "x".
            for(int i = 1; i < oldSteps.size(); i++) { // skip start step
                Step step = oldSteps.get(i);
                Step oldParentStep = oldSteps.get(i - 1);
                Step newParentStep = newSteps.get(i - 1);
                if(!Objects.equal(oldParentStep.getText(), newParentStep.getText())) {
                    addStepElementNames(names, step);
                }
            }
        }
        return names;
    }

    private void addStepElementNames(Set<String> names, Step step) {
        // Wildcard steps are collected here too, so a "*" step under a changed parent still makes
        // the result non-empty.
        XPathNodeNameCollector collector = new XPathNodeNameCollector(true);
        collector.visit(step);
        names.addAll(collector.elementNames);
    }

    // IMPLEMENT IssueChecker

    private static final CheckFamily DEFAULT_VALUE_CHECK_FAMILY = new DefaultCheckFamily("Changed Special DOM Values");
    private static final CheckFamily DEFAULT_ELEMENT_NAME_CHECK_FAMILY = new DefaultCheckFamily("Changed DOM Element Names");
    private static final CheckFamily DEFAULT_STRUCTURE_CHECK_FAMILY = new DefaultCheckFamily("Changed DOM Structures");

    private @Nullable ListMultimap<CheckFamily, Rule> checkRules = null;

    @Override
    public Collection<? extends CheckFamily> getCheckFamilies() {
        return ImmutableList.of(DEFAULT_VALUE_CHECK_FAMILY, DEFAULT_ELEMENT_NAME_CHECK_FAMILY, DEFAULT_STRUCTURE_CHECK_FAMILY);
    }

    @Override
    public final Collection<? extends CheckRule> getCheckRules(CheckFamily family) {
        Preconditions.checkNotNull(family);
        // The rules are built lazily from the full issue sets, so disabled issues still yield
        // rules that can be re-enabled. The cache is cleared by every add and remove method.
        synchronized(this) {
            if(checkRules == null) {
                List<Rule> allRules = Lists.newArrayList();
                // A structure issue can appear under many names and in all three indexes; this set
                // turns it into a single rule.
                Set<StructureIssue> added = Sets.newHashSet();
                for(ValueIssue valueIssue: valueIssues.full().values()) {
                    allRules.add(new ValueRule(valueIssue));
                }
                for(ElementNameIssue elementNameIssue: elementNameIssues.full().values()) {
                    allRules.add(new ElementNameRule(elementNameIssue));
                }
                for(StructureIssue structureIssue: elementIssues.full().values()) {
                    if(added.add(structureIssue)) {
                        allRules.add(new StructureRule(structureIssue));
                    }
                }
                for(StructureIssue structureIssue: attributeIssues.full().values()) {
                    if(added.add(structureIssue)) {
                        allRules.add(new StructureRule(structureIssue));
                    }
                }
                for(StructureIssue structureIssue: parentIssues.full()) {
                    if(added.add(structureIssue)) {
                        allRules.add(new StructureRule(structureIssue));
                    }
                }
                checkRules = Multimaps.index(allRules, new Function<Rule, CheckFamily>() {
                    @Override
                    public CheckFamily apply(Rule rule) {
                        if(rule instanceof ValueRule) {
                            return getValueIssueCheckFamily(((ValueRule) rule).valueIssue);
                        } else if(rule instanceof ElementNameRule) {
                            return getElementNameIssueCheckFamily(((ElementNameRule) rule).elementNameIssue);
                        } else if(rule instanceof StructureRule) {
                            return getStructureIssueCheckFamily(((StructureRule) rule).structureIssue);
                        } else {
                            // Only the three Rule subclasses built above ever reach this function.
                            throw new AssertionError("Unexpected issue rule type " + rule.getClass());
                        }
                    }
                });
            }
            // Multimaps.index returns an immutable multimap, so a family without rules yields an
            // empty list.
            return checkRules.get(family);
        }
    }

    /**
     * Returns the check family for a specific value issue, in order to group value issues into check families.
     * The default implementation always returns a common check family for all value issues.
     * @param valueIssue the value issue
     * @return the applicable check family for the value issue
     */
    protected CheckFamily getValueIssueCheckFamily(ValueIssue valueIssue) {
        return DEFAULT_VALUE_CHECK_FAMILY;
    }

    /**
     * Returns the check family for a specific element name issue, in order to group element name issues into check families.
     * The default implementation always returns a common check family for all element name issues.
     * @param elementNameIssue the element name issue
     * @return the applicable check family for the element name issue
     */
    protected CheckFamily getElementNameIssueCheckFamily(ElementNameIssue elementNameIssue) {
        return DEFAULT_ELEMENT_NAME_CHECK_FAMILY;
    }

    /**
     * Returns the check family for a specific structure issue, in order to group structure issues into check families.
     * The default implementation always returns a common check family for all structure issues.
     * @param structureIssue the structure name issue
     * @return the applicable check family for the structure name issue
     */
    protected CheckFamily getStructureIssueCheckFamily(StructureIssue structureIssue) {
        return DEFAULT_STRUCTURE_CHECK_FAMILY;
    }

    private static abstract class Rule implements CheckRule {
        @Override
        public String toString() {
            // Rules print as their original value or XPath.
            return getOriginal();
        }
    }

    private static final class ValueRule extends Rule {
        private final ValueIssue valueIssue;
        private final ValueRuleCorrection correction;

        private ValueRule(ValueIssue valueIssue) {
            this.valueIssue = valueIssue;
            // The single correction is created once and returned on every call.
            this.correction = new ValueRuleCorrection();
        }

        @Override
        public String getOriginal() {
            return valueIssue.oldValue;
        }

        @Override
        public List<? extends CheckRule.Correction> getCorrections() {
            return ImmutableList.of(correction);
        }

        private final class ValueRuleCorrection implements CheckRule.Correction {
            @Override
            public String getCorrected() {
                return valueIssue.newValue;
            }

            @Override
            public @Nullable String getNotes() {
                return null;
            }
        }
    }

    private static final class ElementNameRule extends Rule {
        private final ElementNameIssue elementNameIssue;
        private final ElementNameRuleCorrection correction;

        private ElementNameRule(ElementNameIssue elementNameIssue) {
            this.elementNameIssue = elementNameIssue;
            this.correction = new ElementNameRuleCorrection();
        }

        @Override
        public String getOriginal() {
            return elementNameIssue.oldName;
        }

        @Override
        public List<? extends CheckRule.Correction> getCorrections() {
            return ImmutableList.of(correction);
        }

        private final class ElementNameRuleCorrection implements CheckRule.Correction {
            @Override
            public String getCorrected() {
                return elementNameIssue.newName;
            }

            @Override
            public @Nullable String getNotes() {
                return null;
            }
        }
    }

    private static final class StructureRule extends Rule {
        private final StructureIssue structureIssue;
        private final List<CheckRule.Correction> corrections;

        private StructureRule(StructureIssue structureIssue) {
            this.structureIssue = structureIssue;
            ImmutableList.Builder<CheckRule.Correction> corrections = ImmutableList.builder();
            for(StructureCorrection sc: structureIssue.structureCorrections) {
                corrections.add(new StructureRuleCorrection(sc));
            }
            for(ManualCorrection mc: structureIssue.manualCorrections) {
                corrections.add(new ManualRuleCorrection(mc));
            }
            this.corrections = corrections.build();
        }

        @Override
        public String getOriginal() {
            return structureIssue.oldXPath;
        }

        @Override
        public List<? extends CheckRule.Correction> getCorrections() {
            return corrections;
        }

        private final class StructureRuleCorrection implements CheckRule.Correction {
            private final StructureCorrection structureCorrection;

            private StructureRuleCorrection(StructureCorrection structureCorrection) {
                this.structureCorrection = structureCorrection;
            }

            @Override
            public String getCorrected() {
                return structureCorrection.newXPath;
            }

            @Override
            public String getNotes() {
                return structureCorrection.description;
            }
        }

        private final class ManualRuleCorrection implements CheckRule.Correction {
            private final ManualCorrection manualCorrection;

            private ManualRuleCorrection(ManualCorrection manualCorrection) {
                this.manualCorrection = manualCorrection;
            }

            @Override
            public String getCorrected() {
                // Manual corrections have no replacement path, so a fixed text stands in for one.
                return "No equivalent DOM structure.";
            }

            @Override
            public String getNotes() {
                return manualCorrection.description;
            }
        }
    }

    @Override
    public final boolean isCheckRuleEnabled(CheckRule rule) {
        // Rules created by other checkers are rejected here; only rules built by getCheckRules are
        // accepted.
        Preconditions.checkArgument(rule instanceof Rule, "Unknown check rule");
        if(rule instanceof ValueRule) {
            return !valueIssues.isIgnoring(((ValueRule) rule).valueIssue);
        } else if(rule instanceof ElementNameRule) {
            return !elementNameIssues.isIgnoring(((ElementNameRule) rule).elementNameIssue);
        } else if(rule instanceof StructureRule) {
            return !elementIssues.isIgnoring(((StructureRule) rule).structureIssue);
        } else {
            throw new IllegalArgumentException("Unexpected check rule type " + rule.getClass());
        }
    }

    @Override
    public final void setCheckRuleEnabled(CheckRule rule, boolean enabled) {
        Preconditions.checkArgument(rule instanceof Rule, "Unknown check rule");
        if(rule instanceof ValueRule) {
            ValueIssue valueIssue = ((ValueRule) rule).valueIssue;
            if(enabled) {
                valueIssues.stopIgnoring(valueIssue);
            } else {
                valueIssues.startIgnoring(valueIssue);
            }
        } else if(rule instanceof ElementNameRule) {
            ElementNameIssue elementNameIssue = ((ElementNameRule) rule).elementNameIssue;
            if(enabled) {
                elementNameIssues.stopIgnoring(elementNameIssue);
            } else {
                elementNameIssues.startIgnoring(elementNameIssue);
            }
        } else if(rule instanceof StructureRule) {
            StructureIssue structureIssue = ((StructureRule) rule).structureIssue;
            // A structure issue is indexed in all three views, so its enabled state has to change
            // in each of them.
            if(enabled) {
                elementIssues.stopIgnoring(structureIssue);
                attributeIssues.stopIgnoring(structureIssue);
                parentIssues.stopIgnoring(structureIssue);
            } else {
                elementIssues.startIgnoring(structureIssue);
                attributeIssues.startIgnoring(structureIssue);
                parentIssues.startIgnoring(structureIssue);
            }
        } else {
            throw new IllegalArgumentException("Unexpected check rule type " + rule.getClass());
        }
    }
}
