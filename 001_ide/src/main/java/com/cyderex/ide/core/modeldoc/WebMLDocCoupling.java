/*
 * Describes a parameter coupling for documentation: a source (a unit parameter or a constant), a
 * target (a unit parameter, a keyword use or a variable) and the parameter flows navigated between
 * them. The createGroups method gathers couplings under their source or target parameter into
 * Group objects and sorts them. Sorting is by parameter label, falling back to the name, with
 * empty labels and missing parameters placed last. UnitParameter equality ignores the owner unit
 * id. Every SourceParam shares one hash code, and so does every TargetParam, while equals compares
 * their fields.
 */
package com.cyderex.ide.core.modeldoc;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class WebMLDocCoupling implements Comparable<WebMLDocCoupling> {

    /**
     * Parameter identity is name, label and type; two instances that differ only in ownerUnitId
     * are equal and hash alike.
     */
    public static final class UnitParameter {

        public final String name;
        
        public final String label;
        
        public final String type;
        
        public final String ownerUnitId;

        public UnitParameter(String name, String label, String type, String ownerUnitId) {

            this.name = name;
            this.label = label;
            this.type = type;
            this.ownerUnitId = ownerUnitId;

            // Checked after the fields are assigned; an empty or null name makes Eclipse's Assert
            // throw AssertionFailedException.
            Assert.isTrue(!StringUtils.isEmpty(name));
        }

        @Override
        public int hashCode() {
            // XOR over the same three fields that equals compares; ObjectUtils.hashCode gives 0
            // for null, so a null label or type adds nothing.
            return ObjectUtils.hashCode(this.name)
                ^ ObjectUtils.hashCode(this.label)
                ^ ObjectUtils.hashCode(this.type);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UnitParameter) {
                UnitParameter p = (UnitParameter)obj;
                if (!StringUtils.equals(this.name, p.name))
                    return false;
                if (!StringUtils.equals(this.label, p.label))
                    return false;
                if (!StringUtils.equals(this.type, p.type))
                    return false;
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            // Includes ownerUnitId for display, even though equals ignores it.
            return new StringBuilder(this.getClass().getSimpleName())
                .append(" name='").append(this.name).append("'")
                .append(" label='").append(this.label).append("'")
                .append(" type='").append(this.type).append("'")
                .append(" ownerUnitId='").append(this.ownerUnitId).append("'")
                .toString();
        }

    }

    /**
     * The web project is always required, but unitParameter is null for constant sources, keyword
     * targets and variable targets.
     */
    public static abstract class AbstractParam implements Comparable<AbstractParam> {

        protected final IWebProject webProject;
        
        public final UnitParameter unitParameter;

        protected AbstractParam(UnitParameter unitParameter, IWebProject webProject) {

            this.unitParameter = unitParameter;
            this.webProject = webProject;

            Assert.isNotNull(this.webProject);
        }

        @Override
        public final int compareTo(AbstractParam o) {

            // Sort on alphabetical order considering the label of defined parameters

            String s1 = this.unitParameter != null ? StringUtils.defaultIfEmpty(this.unitParameter.label, this.unitParameter.name) : "";
            String s2 = o.unitParameter != null? StringUtils.defaultIfEmpty(o.unitParameter.label, o.unitParameter.name) : "";

            // Example: label "b" against an empty label and empty name gives e1 false and e2 true,
            // so -1 and "b" comes first; two non-empty strings use case-sensitive
            // String.compareTo, so "Z" sorts before "a".
            boolean e1 = StringUtils.isEmpty(s1);
            boolean e2 = StringUtils.isEmpty(s2);
            if (e1 == e2)
                return s1.compareTo(s2);
            // Empty ones must be after non-empty ones
            if (e1)
                return 1;
            else
                return -1;
        }
    }

    /**
     * A parameter together with the couplings that share it; containsSourceParameters records
     * whether param is the source side.
     */
    public static final class Group implements Comparable<Group> {

        public final AbstractParam param;

        public final boolean containsSourceParameters;

        private Set<WebMLDocCoupling> webMLDocCouplingSet;

        public Group(AbstractParam param, boolean containsSourceParameters, Set<WebMLDocCoupling> webMLDocCouplingSet) {
            this.param = param;

            Assert.isNotNull(this.param);

            this.containsSourceParameters = containsSourceParameters;
            this.webMLDocCouplingSet = webMLDocCouplingSet;

            Assert.isNotNull(this.webMLDocCouplingSet);
        }

        public List<WebMLDocCoupling> getWebMLDocCouplingList() {

            // Each call copies and sorts the set again, and compareTo calls this twice.
            List<WebMLDocCoupling> webMLDocCouplingList = new ArrayList<WebMLDocCoupling>(this.webMLDocCouplingSet);
            Collections.sort(webMLDocCouplingList);
            return Collections.unmodifiableList(webMLDocCouplingList);
        }

        @Override
        public int compareTo(Group o) {

            // Groups without couplings go after the others

            int i1 = this.getWebMLDocCouplingList().size();
            int i2 = o.getWebMLDocCouplingList().size();

            // Example: a group with 0 couplings against one with 3 returns 1, so the empty group
            // goes last; when both are empty or both are non-empty, the order falls to the
            // parameters.
            if (i1 == 0 && i2 > 0)
                return 1;
            else if (i1 > 0 && i2 == 0)
                return -1;

            // Order by parameter

            return this.param.compareTo(o.param);
        }
    }

    public static final String PARAMETER_ITEM_SEP = "@PARAMETER_ITEM_SEP@";

    public final SourceParam sourceParam;

    public final TargetParam targetParam;

    /**
     * Read-only and never null; when the global flag is on it holds no data flows.
     */
    public final List<IParameterFlow> navigatedFlows;

    public WebMLDocCoupling(SourceParam sourceParam, TargetParam targetParam, List<IParameterFlow> navigatedLinks) {
        // At least one side must be present, and the flow list must be non-null even when empty.
        Assert.isTrue(sourceParam != null || targetParam != null);
        Assert.isNotNull(navigatedLinks);

        this.sourceParam = sourceParam;
        this.targetParam = targetParam;
        // The caller's list is copied, so the filtering below never touches it.
        List<IParameterFlow> navigatedLinksTemp = Lists.newArrayList(navigatedLinks);
        // With the global flag set, IDataFlow entries are dropped, so couplings whose lists differ
        // only by data flows end up equal.
        if(ModelDocSheet.PropertySectionConfiguration.PROPERTY_SECTION_HIDE_TRANSPORT_LINKS_FOR_COUPLING_PROPERTY){
            // remove every transport (data) flow
            Iterator<IParameterFlow> i = navigatedLinksTemp.iterator();
            while(i.hasNext()){
                IParameterFlow flow = i.next();
                if(flow instanceof IDataFlow){
                    i.remove();
                }
            }
        }
        this.navigatedFlows = Collections.unmodifiableList(navigatedLinksTemp);
    }

    @Override
    public int hashCode() {
        // Only the two parameters are hashed; equal couplings have equal parameters, so this
        // agrees with equals, which also compares navigatedFlows.
        if (this.sourceParam != null && this.targetParam != null)
            return this.sourceParam.hashCode() ^ this.targetParam.hashCode();
        else if (this.sourceParam != null)
            return this.sourceParam.hashCode();
        else if (this.targetParam != null)
            return this.targetParam.hashCode();
        else
            return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WebMLDocCoupling) {
            WebMLDocCoupling webMLDocCoupling = (WebMLDocCoupling)obj;
            if (!ObjectUtils.equals(this.sourceParam, webMLDocCoupling.sourceParam))
                return false;
            if (!ObjectUtils.equals(this.targetParam, webMLDocCoupling.targetParam))
                return false;
            if (!ObjectUtils.equals(this.navigatedFlows, webMLDocCoupling.navigatedFlows))
                return false;
            return true;
        }
        return false;
    }

    @Override
    public final int compareTo(WebMLDocCoupling o) {
        // Orders by source, then target; navigatedFlows are not compared, so two couplings that
        // are not equal can still compare as 0.
        int r = this.compareTo(this.sourceParam, o.sourceParam);
        if (r == 0) {
            r = compareTo(this.targetParam, o.targetParam);
        }
        return r;
    }

    private final int compareTo(AbstractParam p1, AbstractParam p2) {

        // Two nulls or the same instance give 0; a null parameter sorts after any non-null one.
        if (p1 == p2)
            return 0;

        if (p1 == null)
            return 1;

        if (p2 == null)
            return -1;

        return p1.compareTo(p2);
    }

    /**
     * The groupingBySource flag picks the key side, and every coupling must have that side or the
     * assertion fails.
     */
    public static final List<Group> createGroups(Collection<WebMLDocCoupling> webMLDocCouplings, boolean groupingBySource) {

        // Map for grouping

        List<Group> groups = new ArrayList<Group>();
        // Keys rely on the equals and hashCode of SourceParam and TargetParam, so equal parameters
        // from different couplings share one group.
        Map<AbstractParam, Set<WebMLDocCoupling>> map = new HashMap<AbstractParam, Set<WebMLDocCoupling>>();

        for (WebMLDocCoupling coupling : webMLDocCouplings) {

            AbstractParam param = groupingBySource ? coupling.sourceParam : coupling.targetParam;
            Assert.isNotNull(param);
            Set<WebMLDocCoupling> set = map.get(param);
            if (set == null) {
                set = new HashSet<WebMLDocCoupling>();
                map.put(param, set);
            }

            set.add(coupling);
        }

        // Creating the groups
        for (Map.Entry<AbstractParam, Set<WebMLDocCoupling>> entry : map.entrySet()) {

            // A copy, so the removal below leaves the map's set unchanged.
            Set<WebMLDocCoupling> webMLDocCouplingSet = new HashSet<WebMLDocCoupling>(entry.getValue());
            // If a parameter has several couplings, at most one coupling lacking the opposite side
            // is dropped: the first one met in set order. For example, target T with (S1,T) and
            // (null,T) keeps only (S1,T).
            if (webMLDocCouplingSet.size() > 1) {

                // With more than one coupling for the parameter, drop one
                // coupling that lacks the opposite parameter

                boolean removed = false;
                Iterator<WebMLDocCoupling> i = webMLDocCouplingSet.iterator();

                while (i.hasNext() && !removed) {

                    WebMLDocCoupling webMLDocCoupling = i.next();
                    if (groupingBySource && webMLDocCoupling.targetParam == null
                        || !groupingBySource && webMLDocCoupling.sourceParam == null) {

                        i.remove();
                        removed = true;
                    }
                }
            }

            // The map key becomes the group's parameter, so each distinct parameter yields exactly
            // one group.
            groups.add(new Group(entry.getKey(), groupingBySource, webMLDocCouplingSet));
        }

        // Groups with couplings come first, and within them groups are ordered by parameter; the
        // returned list is read-only.
        Collections.sort(groups);
        return Collections.unmodifiableList(groups);
    }

    /**
     * Holds either a unit parameter (constant null) or a constant (unitParameter null), depending
     * on the constructor used.
     */
    public static final class SourceParam extends AbstractParam {

        public final String constant;

        public SourceParam(UnitParameter unitParameter, IWebProject webProject) {

            super(unitParameter, webProject);
            this.constant = null;
            Assert.isNotNull(unitParameter);
        }

        public SourceParam(String constant, IWebProject webProject) {

            super(null, webProject);
            this.constant = constant;
            Assert.isNotNull(constant);
        }

        @Override
        public int hashCode() {
            // The same value for every SourceParam, which keeps it consistent with equals whatever
            // the fields hold.
            return SourceParam.class.getSimpleName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SourceParam) {
                SourceParam sourceParam = (SourceParam)obj;
                if (!ObjectUtils.equals(this.unitParameter, sourceParam.unitParameter))
                    return false;
                if (!ObjectUtils.equals(this.constant, sourceParam.constant))
                    return false;
                return true;
            }
            return false;
        }

        public IWebMLElement getReferredElement() {
            // A constant source, or one with a blank owner id, gives null; otherwise the owner
            // unit is looked up by id in the project and cast.
            if (this.unitParameter != null && !StringUtils.isBlank(this.unitParameter.ownerUnitId))
                return (IWebMLElement)this.webProject.getElementById(this.unitParameter.ownerUnitId);
            return null;
        }

    }

    public static final class TargetParam extends AbstractParam {

        /**
         * True only for the keyword constructor, which has neither a parameter nor a variable.
         */
        public final boolean usedAsKeyword;

        public final IVariable variable;

        public TargetParam(UnitParameter unitParameter, IWebProject webProject) {

            super(unitParameter, webProject);
            this.usedAsKeyword = false;
            this.variable = null;
            Assert.isNotNull(unitParameter);
        }

        /**
         * A keyword target: only the project is set.
         */
        public TargetParam(IWebProject webProject) {

            super(null, webProject);
            this.usedAsKeyword = true;
            this.variable = null;
        }

        public TargetParam(IVariable variable) {

            // A null variable passes a null project, so the assertion in AbstractParam fails
            // before the one below is reached.
            super(null, variable != null ? variable.getWebProject() : null);
            this.usedAsKeyword = false;
            this.variable = variable;
            Assert.isNotNull(variable);
        }

        @Override
        public int hashCode() {
            // The same value for every TargetParam, consistent with equals.
            return TargetParam.class.getSimpleName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TargetParam) {
                TargetParam targetParam = (TargetParam)obj;
                if (!ObjectUtils.equals(this.unitParameter, targetParam.unitParameter))
                    return false;
                // The booleans are autoboxed for ObjectUtils.equals, which then compares them by
                // value.
                if (!ObjectUtils.equals(this.usedAsKeyword, targetParam.usedAsKeyword))
                    return false;
                if (!ObjectUtils.equals(this.variable, targetParam.variable))
                    return false;
                return true;
            }
            return false;
        }

        public IWebMLElement getReferredElement() {
            // A variable takes precedence over the unit parameter's owner, which is looked up by
            // id only when its id is not blank; otherwise the result is null.
            if (this.variable != null)
                return this.variable;
            else if (this.unitParameter != null && !StringUtils.isBlank(this.unitParameter.ownerUnitId))
                return (IWebMLElement)this.webProject.getElementById(this.unitParameter.ownerUnitId);
            return null;
        }
    }
}
