/*
 * Converts an existing plugin component or sub-unit (ctx.oldElement) into a new element
 * (newElement) as one undoable command. execute runs doExecute under a busy cursor. doExecute sets
 * the root, asserts that old and new elements are the same kind, and passes a fresh Operations
 * bucket and the root's model updater to the subclass's internalExecute. finish then deletes the
 * old element, post-updates the new one, drops parameter bindings whose names no longer exist, and
 * flattens every list in the bucket into fixed redo and undo sequences. undo and redo replay those
 * sequences and do nothing until finish has built them.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * P is the type of the replacement element; doExecute further restricts it at runtime to a plugin
 * component or a sub-unit.
 */
abstract class AbstractConvertComponentCommand<P extends IPluginComponentLike> extends SelectionCommand {
   /**
    * Maps one old parameter reference to its new form using the old-to-new id map. In
    * fillParameterBindingIdRefToFix a null result is logged and not recorded; in
    * getVariableParameterConversion a null result becomes the empty string.
    */
   protected interface IParameterConversionHelper {
      String convert(String param, Map<String, String> id2newIdMap);
   }

   /**
    * Paired redo and undo lists, one pair per conversion phase. finish concatenates the redo lists
    * in this order: removing adjustments, attach, parameter bindings, external id refs, delete. It
    * concatenates the undo lists in exactly the reverse phase order, so undo unwinds the phases
    * backwards.
    */
   public static class Operations {
      public List<IMFOperation> redoDeleteOp = new ArrayList<>();
      public List<IMFOperation> undoDeleteOp = new ArrayList<>();
      public List<IMFOperation> redoAttachOp = new ArrayList<>();
      public List<IMFOperation> undoAttachOp = new ArrayList<>();
      public List<IMFOperation> redoAdjustExtIdRefOp = new ArrayList<>();
      public List<IMFOperation> undoAdjustExtIdRefOp = new ArrayList<>();
      public List<IMFOperation> redoAdjustRemovingOp = new ArrayList<>();
      public List<IMFOperation> undoAdjustRemovingOp = new ArrayList<>();
      /**
       * Unlike the other lists, these two are private, so only code inside this class (finish) can
       * fill them.
       */
      private List<IMFOperation> redoAdjustParameterBindingsOp = new ArrayList<>();
      private List<IMFOperation> undoAdjustParameterBindingsOp = new ArrayList<>();

      public Operations() {
      }
   }

   protected final ComponentConverterContext ctx;
   protected final P newElement;
   /**
    * Both lists stay null until finish runs; undo and redo treat null or empty as nothing to do.
    */
   private List<IMFOperation> redoOps;
   private List<IMFOperation> undoOps;

   public AbstractConvertComponentCommand(ComponentConverterContext ctx, P newElement, String label) {
      super("webml");
      this.setLabel(label);
      this.ctx = ctx;
      this.newElement = newElement;
   }

   public final void execute() {
      // The runnable runs synchronously on the calling thread while the busy cursor is shown.
      BusyIndicator.showWhile(null, new Runnable() {
         public void run() {
            AbstractConvertComponentCommand.this.doExecute();
         }
      });
   }

   private final void doExecute() {
      this.setRootElement(this.ctx.rootElement);
      Operations operations = new Operations();
      MFUpdater updater = this.ctx.rootElement.getModelUpdater();
      // Only like-for-like conversions pass: plugin component to plugin component, or sub-unit to
      // sub-unit. Any other pairing fails the Eclipse Assert before any operation is built.
      if (this.newElement instanceof IPluginComponent) {
         Assert.isTrue(this.ctx.oldElement instanceof IPluginComponent);
      } else {
         Assert.isTrue(this.newElement instanceof ISubUnit);
         Assert.isTrue(this.ctx.oldElement instanceof ISubUnit);
      }

      this.internalExecute(operations, updater);
   }

   protected abstract void internalExecute(Operations operations, MFUpdater updater);

   /**
    * Builds the attach phase. Redo inserts newElement under the old parent and then reports each
    * descendant as added. Undo reports each descendant as about to be deleted and only then
    * deletes, so the notifications come while the subtree is still attached.
    */
   protected final void createAttachOperations(Operations operations) {
      // attaching and detaching also notify the operation manager about every descendant element
      operations.redoAttachOp.add(new AddChildMFOperation(this.newElement, this.ctx.oldParent, null, this.ctx.rootElement) {
         public Object execute() {
            Object res = super.execute();
            MFOperationManager opMgr = MFRegistry.getOperationManager(this.getModelId());
            for (IMFElement e : this.elem.selectElements(".//*")) {
               opMgr.added(e, this.rootElem);
            }

            return res;
         }
      });
      operations.undoAttachOp.add(new DeleteMFOperation(this.newElement, this.ctx.rootElement) {
         public Object execute() {
            MFOperationManager opMgr = MFRegistry.getOperationManager(this.getModelId());
            for (IMFElement e : this.elem.selectElements(".//*")) {
               opMgr.aboutToDelete(e, this.rootElem);
            }

            return super.execute();
         }
      });
   }

   /**
    * Must run after internalExecute has filled the subclass phases, because it freezes every list
    * into redoOps and undoOps.
    */
   protected final void finish(Operations operations, MFUpdater updater) {
      MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
      // First updater round: remove the old element and collect the resulting operations.
      updater.prepareToDelete(this.ctx.oldElement, this.getClass(), debugInfo);
      RedoUndoOperations undoRedoOperations = updater.update(false);
      operations.redoDeleteOp.addAll(undoRedoOperations.getRedoOperations());
      operations.undoDeleteOp.addAll(undoRedoOperations.getUndoOperations());
      updater.prepareToPostUpdate(this.newElement, this.getClass(), debugInfo);
      undoRedoOperations = updater.update(false);
      operations.redoDeleteOp.addAll(undoRedoOperations.getRedoOperations());
      // Post-update undo operations are inserted in front, so they are undone before the delete.
      // For example, a delete undo [D] followed by a post-update undo [P] gives [P, D].
      operations.undoDeleteOp.addAll(0, undoRedoOperations.getUndoOperations());
      // Computed against the already updated model, so it sees the new element's parameters.
      Set<IParameterBinding> parameterBindingsToRemove = getParameterBindingsToRemove(this.newElement, this.ctx.projectDir);

      // Each binding is deleted in its own updater round, and its undo operations are prepended.
      // Bindings A then B therefore undo as B then A. HashSet order decides which binding comes
      // first.
      for (IParameterBinding param : parameterBindingsToRemove) {
         updater.prepareToDelete(param, this.getClass(), debugInfo);
         undoRedoOperations = updater.update(false);
         operations.redoAdjustParameterBindingsOp.addAll(undoRedoOperations.getRedoOperations());
         operations.undoAdjustParameterBindingsOp.addAll(0, undoRedoOperations.getUndoOperations());
      }

      // Redo order: adjust removals, attach new element, prune bindings, fix id refs, then delete
      // old and post-update. undoOps mirrors this order in reverse.
      this.redoOps = new ArrayList<>();
      this.redoOps.addAll(operations.redoAdjustRemovingOp);
      this.redoOps.addAll(operations.redoAttachOp);
      this.redoOps.addAll(operations.redoAdjustParameterBindingsOp);
      this.redoOps.addAll(operations.redoAdjustExtIdRefOp);
      this.redoOps.addAll(operations.redoDeleteOp);
      this.undoOps = new ArrayList<>();
      this.undoOps.addAll(operations.undoDeleteOp);
      this.undoOps.addAll(operations.undoAdjustExtIdRefOp);
      this.undoOps.addAll(operations.undoAdjustParameterBindingsOp);
      this.undoOps.addAll(operations.undoAttachOp);
      this.undoOps.addAll(operations.undoAdjustRemovingOp);
      this.endOperationSession();
      this.select(this.newElement);
   }

   /**
    * Resolves the owning plugin component, walking up from a sub-unit if needed. It checks
    * incoming flows (taken physically) on their target attribute against visible input names, and
    * outgoing flows (taken logically) on their source attribute against visible output names.
    * Parameter names are looked up only when there are flows to check.
    */
   private static final Set<IParameterBinding> getParameterBindingsToRemove(IMFElement newElement, String projectDir) {
      Set<IParameterBinding> parameterBindingsToRemove = new HashSet<>();
      IPluginComponent<?> unit = newElement instanceof IPluginComponent ? (IPluginComponent)newElement : ((ISubUnit)newElement).getClosestPluginComponent();
      Set<IParameterFlow> incomingFlows = Sets.newHashSet();
      incomingFlows.addAll(Flows.getIncomingFlowsPhysically(unit));
      if (!incomingFlows.isEmpty()) {
         Collection<String> inputParNames = getParameterNames(unit, projectDir, true);
         // A null name list stays null, which makes fillParameterBindingsToRemove skip these flows
         // entirely.
         inputParNames = inputParNames == null ? null : Collections.unmodifiableCollection(inputParNames);
         fillParameterBindingsToRemove(incomingFlows, inputParNames, "target", parameterBindingsToRemove);
      }

      Set<IParameterFlow> outgoingFlows = Sets.newHashSet();
      outgoingFlows.addAll(Flows.getOutgoingFlowsLogically(unit));
      if (!outgoingFlows.isEmpty()) {
         Collection<String> outputParNames = getParameterNames(unit, projectDir, false);
         outputParNames = outputParNames == null ? null : Collections.unmodifiableCollection(outputParNames);
         fillParameterBindingsToRemove(outgoingFlows, outputParNames, "source", parameterBindingsToRemove);
      }

      return parameterBindingsToRemove;
   }

   /**
    * Marks a binding when its attribute is non-blank and is not among availableNames; blank values
    * are always kept. For example, with names {a, b}, target "c" is marked, while "a" and "" are
    * kept. Null names or null or empty flows mark nothing.
    */
   private static final void fillParameterBindingsToRemove(Set<IParameterFlow> flows, Collection<String> availableNames, String attrName, Set<IParameterBinding> parameterBindingsToRemove) {
      if (availableNames != null && flows != null && !flows.isEmpty()) {
         for (IParameterFlow flow : flows) {
            for (IParameterBinding par : flow.getParameterBindingList()) {
               String value = par.valueOf("@" + attrName);
               if (!StringUtils.isBlank(value) && !availableNames.contains(value)) {
                  parameterBindingsToRemove.add(par);
               }
            }
         }

      } else {
         return;
      }
   }

   /**
    * For every binding on the flow, converts target (input flows) or source (output flows) through
    * the helper and records a rewrite when the value changes. For output flows, it also repoints a
    * linked binding's sourceParameterBinding to this binding's id.
    */
   protected static void fillParameterBindingIdRefToFix(IParameterConversionHelper parameterConversionHelper, boolean inputFlag, ComponentConverterContext ctx, IParameterFlow flow, List<ParameterBindingIdRefConversion> idRefFixLinks, Map<String, IParameterBinding> paramIdRef2LinkParam) {
      String attrName = inputFlag ? "target" : "source";
      String srcLinkParamAttrName = "sourceParameterBinding";

      for (IParameterBinding param : flow.getParameterBindingList()) {
         String paramId = param.valueOf("@id");
         String oldValue = param.valueOf("@" + attrName);
         String sourceParameterBinding = param.valueOf("@" + srcLinkParamAttrName);
         String newValue = parameterConversionHelper.convert(oldValue, ctx.oldId2newIdMap);
         boolean skip = false;
         // An empty reference is left alone when the binding gets its value some other way. For
         // output flows that means blank="true" or a non-empty sourceValue. For both directions it
         // means passing="true" or a non-empty sourceParameterBinding. Otherwise the helper's
         // result for "" is still applied.
         if (oldValue.equals("")) {
            if (!inputFlag) {
               boolean isBlank = "true".equals(param.valueOf("@blank"));
               String sourceValue = param.valueOf("@sourceValue");
               skip = isBlank || !sourceValue.equals("");
            }

            skip |= "true".equals(param.valueOf("@passing"));
            skip |= !sourceParameterBinding.equals("");
         }

         // Only real changes are recorded. A null conversion of a changed value is logged as an
         // error and dropped.
         if (!oldValue.equals(newValue) && !skip) {
            if (newValue != null) {
               idRefFixLinks.add(new ParameterBindingIdRefConversion(param, attrName, oldValue, newValue));
            } else {
               Logs.logError("Unexpected situation", WRUIPlugin.getDefault().getBundle());
            }
         }

         // Output flows only: a binding mapped from this binding's id gets its
         // sourceParameterBinding rewritten to that id. This entry is recorded even if the value
         // is already equal.
         if (paramIdRef2LinkParam != null && !inputFlag) {
            IParameterBinding extraLinkParam = paramIdRef2LinkParam.get(paramId);
            if (extraLinkParam != null) {
               String oldIdRef = extraLinkParam.valueOf("@" + srcLinkParamAttrName);
               idRefFixLinks.add(new ParameterBindingIdRefConversion(extraLinkParam, srcLinkParamAttrName, oldIdRef, paramId));
            }
         }
      }
   }

   /**
    * Yields one entry for every variable with a non-blank parameter attribute, even when the
    * converted value is unchanged. Variables with a blank parameter are left out.
    */
   protected static List<VariableParameterIdRefConversion> getVariableParameterConversion(ComponentConverterContext ctx, List<IVariable> variables, IParameterConversionHelper parameterConversionHelper) {
      List<VariableParameterIdRefConversion> res = new ArrayList<>();

      for (IVariable var : variables) {
         String oldValue = var.valueOf("@parameter");
         if (!StringUtils.isBlank(oldValue)) {
            String newValue = StringUtils.defaultString(parameterConversionHelper.convert(oldValue, ctx.oldId2newIdMap));
            res.add(new VariableParameterIdRefConversion(var, "parameter", oldValue, newValue));
         }
      }

      return res;
   }

   /**
    * Restores the old model state and selects the old element; this has no effect before finish
    * has run.
    */
   public final void undo() {
      if (this.undoOps != null && !this.undoOps.isEmpty()) {
         this.executeOperations(this.undoOps);
         this.endOperationSession();
         this.select(this.ctx.oldElement);
      }
   }

   /**
    * Reapplies the conversion and selects the new element.
    */
   public final void redo() {
      if (this.redoOps != null && !this.redoOps.isEmpty()) {
         this.executeOperations(this.redoOps);
         this.endOperationSession();
         this.select(this.newElement);
      }
   }

   public final boolean canExecute() {
      return true;
   }

   /**
    * Names of input or output parameters not marked hideCoupling='true'. Unnamed entries are
    * dropped. Any failure yields null, so no binding on those flows is then marked for removal.
    * The warning is logged only when debugging is enabled.
    */
   private static Collection<String> getParameterNames(IPluginComponent<?> pluginComponent, String projectDir, boolean inputFlag) {
      Set<String> res = new HashSet<>();
      if (pluginComponent != null) {
         try {
            List<?> parameters = null;
            if (inputFlag) {
               parameters = LinkHelper.getUnitInputParameters(pluginComponent, projectDir).selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']");
            } else {
               parameters = LinkHelper.getUnitOutputParameters(pluginComponent, projectDir).selectNodes("OutputParameters/OutputParameter[string(@hideCoupling) != 'true']");
            }

            // An empty selection, or a null component, falls through to an empty set rather than
            // null. That set then marks every binding with a non-blank name for removal.
            if (parameters != null && !parameters.isEmpty()) {
               for (Object obj : parameters) {
                  if (obj instanceof Element) {
                     Element param = (Element)obj;
                     String paramName = param.attributeValue("name");
                     if (paramName != null && !paramName.equals("")) {
                        res.add(paramName);
                     }
                  }
               }

               return res;
            }
         } catch (Throwable e) {
            if (MFDebugHelper.ENABLED) {
               Logs.logWarning(e, WRUIPlugin.getDefault().getBundle());
            }

            return null;
         }
      }

      return res;
   }

   /**
    * Planned rewrite of one variable attribute, with immutable fields. The private constructor
    * means only this command builds it.
    */
   protected static class VariableParameterIdRefConversion {
      public final IVariable var;
      public final String attrName;
      public final String oldValue;
      public final String newValue;

      private VariableParameterIdRefConversion(IVariable var, String attrName, String oldValue, String newValue) {
         this.var = var;
         this.attrName = attrName;
         this.oldValue = oldValue;
         this.newValue = newValue;
      }

      public String toString() {
         return this.getClass().getSimpleName() + " attrName='" + this.attrName + "' '" + this.oldValue + "'=>'" + this.newValue + "' for var:\n" + this.var;
      }
   }

   /**
    * Planned rewrite of one binding attribute, from oldValue to newValue; its fields are public
    * and mutable.
    */
   protected static class ParameterBindingIdRefConversion {
      public IParameterBinding param;
      public String attrName;
      public String oldValue;
      public String newValue;

      public ParameterBindingIdRefConversion(IParameterBinding param, String attrName, String oldValue, String newValue) {
         this.param = param;
         this.attrName = attrName;
         this.oldValue = oldValue;
         this.newValue = newValue;
      }

      public String toString() {
         return this.getClass().getSimpleName() + " attrName='" + this.attrName + "' '" + this.oldValue + "'=>'" + this.newValue + "' for param:\n" + this.param;
      }
   }
}
