/*
 * Handles an attribute whose single value names an output parameter of a unit. It finds the unit
 * through the id of the element three levels above the attribute, and lists that unit's output
 * parameter names through the query model. The whole attribute value is treated as one reference.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

final class ParameterBindingSourceAttributeHandler extends AbstractUnitDirtyNodeHandler {
   /**
    * Maps each parameter element to its name attribute, or null when the attribute is absent.
    */
   private static final Function<Element, String> OUTPUT_PARAMETER_TO_NAME = new Function<Element, String>() {
      @Override
      public String apply(Element inputParam) {
         return inputParam.attributeValue("name");
      }
   };
   /**
    * Shared query context; each computePossibleValues call reconfigures it, so it keeps the
    * retriever and project directory of the last unit queried.
    */
   private final Context modelContext;

   ParameterBindingSourceAttributeHandler(InputRegistry inputRegistry, ElementRetrieverProvider elementRetrieverProvider, Context modelContext) {
      super(inputRegistry, elementRetrieverProvider);
      this.modelContext = Preconditions.checkNotNull(modelContext);
   }

   @Override
   protected String getReferenceInteractionElementId(Node node) {
      // The attribute's parent is its owning element, and two further steps up reach the element
      // whose id is returned, or null if it has no id.
      Element source = ((Attribute) node).getParent().getParent().getParent();
      String sourceId = source.attributeValue("id");
      return sourceId;
   }

   @Override
   protected List<String> computePossibleValues(UnitContext unitContext) {
      List<Element> outputParams;
      try {
         // The context is pointed at this unit's retriever and project directory before the
         // explorer query runs.
         modelContext.setElementRetriever(unitContext.getElementRetriever());
         modelContext.setProjectDir(unitContext.getProjectDir());
         outputParams = modelContext.getExplorer().intModel().getOutputParameters(unitContext.getUnit());
      } catch (Throwable e) {
         // Unchecked exceptions and errors are rethrown as they are; checked ones are wrapped in a
         // RuntimeException.
         throw Throwables.propagate(e);
      }///endtry
      // Lists.transform returns a lazy view, so names are read from the elements on each access.
      return Lists.transform(outputParams, OUTPUT_PARAMETER_TO_NAME);
   }

   @Override
   protected Iterable<SplitMatcher.Match> getDirtyValues(NodeContext node) {
      // The full value becomes a single match and is not split by separators.
      return ImmutableList.of(WholeMatch.of(node.getValue()));
   }
}
