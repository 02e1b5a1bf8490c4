/*
 * Converts a WebML model element in place by handing each of its areas to a converter. SiteView
 * areas and hybrid module definitions go to the IFML converter. ServicePort and Job children of a
 * ServiceView, and action definitions, go to the OML converter. ModuleView trees are walked
 * through nested ModulePackage elements. All converters share one ChainTransformationContext built
 * per call, which records parameter bindings replaced during conversion; once every area is
 * converted, references to those bindings are redirected to the replacements.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.AbstractNodeTransformation;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public final class ChainTransformation extends AbstractNodeTransformation  {
    /**
     * Handler passed unchanged to every converter call; it is never null after construction.
     */
    private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;

    public ChainTransformation(IdManager idManager, AbstractWebML2IFMLProjectConverterHandler converterHandler) {
        super(idManager);
        // Throws NullPointerException on a null handler, so the converters can rely on it; the id
        // manager is passed to the superclass without this check.
        fConverterHandler = Preconditions.checkNotNull(converterHandler);
    }

    @Override
    public void doTransform(Node target, TransformationContext context) {
        // The target must be an Element holding the web model; any other node type fails here with
        // ClassCastException.
        Element webModel = (Element) target;
        Document document = target.getDocument();
        // One context per call. Its constructor indexes every flow in the whole document, so it
        // must exist before any converter changes flows.
        ChainTransformationContext chainTransformationContext = new ChainTransformationContext(document, getIdManager(), context);
        Element rootElement = document.getRootElement();
        if (DEBUG && "".equals("xxxx")) {
            System.err.println(rootElement.asXML() + "\n\n\n");
        }
        
        // Only direct children are dispatched; children with any other name are left untouched
        // here.
        for (Element areaElement : Elements.elements(webModel)) {
            String qualifiedName = areaElement.getQualifiedName();
            if ("SiteView".equals(qualifiedName)) {
                IfmlConverter.getDefault().convert(areaElement, chainTransformationContext, fConverterHandler);
            } else if ("ServiceView".equals(qualifiedName)) {
                for (Element subareaElement : Elements.elements(areaElement)) {
                    String subqualifiedName = subareaElement.getQualifiedName();
                    if ("ServicePort".equals(subqualifiedName) || "Job".equals(subqualifiedName)) {
                        OmlConverter.getDefault().convert(subareaElement, chainTransformationContext, fConverterHandler);
                    }
                }
            } else if ("ModuleView".equals(qualifiedName)) {
                // Module definitions may sit inside nested packages, so this branch recurses
                // instead of converting directly.
                doTransformModuleDefinitionContainer(areaElement, chainTransformationContext);
            }
        }

        // Redirect references to parameter bindings that were replaced during the conversion
        final Collection<Map.Entry<Element, Element>> passingParameterBindingEntries = chainTransformationContext.getPassingParameterBindingEntries();
        if (!passingParameterBindingEntries.isEmpty()) {
            // Indexes every binding by its current sourceParameterBinding value, so each replaced
            // id is looked up once instead of rescanning the model.
            Multimap<String, Element> fParameterBindingsBySourceParameterBinding = HashMultimap.create();
            for (Element pb : Elements.selectElements(webModel, ".//ParameterBinding[string(@sourceParameterBinding) != '']")) {
                fParameterBindingsBySourceParameterBinding.put(pb.attributeValue("sourceParameterBinding"), pb);
            }
            // Example: if the binding with id pb1 was replaced by one with id pb7, every binding
            // whose sourceParameterBinding read pb1 now reads pb7. The index holds values from
            // before any rewrite, so a binding is matched only on its original id.
            for (Map.Entry<Element, Element> me : passingParameterBindingEntries) {
                String oldId = me.getKey().attributeValue("id");
                String newId = me.getValue().attributeValue("id");
                for (final Element lp : fParameterBindingsBySourceParameterBinding.get(oldId)) {
                    lp.addAttribute("sourceParameterBinding", newId);
                }
            }
        }
            
        if (DEBUG) {
            // Runs only in debug mode, and the assert fires only with JVM assertions enabled.
            // Every element whose landmark attribute is true must then have a non-empty name.
            for (Element e : Elements.selectElements(webModel, ".//*[string(@landmark) = 'true']")) {
                assert !Strings.isNullOrEmpty(e.attributeValue("name"));
            }
        }
        if (DEBUG && "".equals("xxxx")) {
            System.err.println(rootElement.asXML() + "\n\n\n");
        }
    }

    /**
     * Dispatches each child of a ModuleView or ModulePackage by its name and recurses into
     * ModulePackage children, so definitions at any depth are converted in document order.
     */
    private void doTransformModuleDefinitionContainer(Element moduleDefinitionContainer, ChainTransformationContext chainTransformationContext) {
        for (Element moduleElement : Elements.elements(moduleDefinitionContainer)) {
            String qualifiedName = moduleElement.getQualifiedName();
            if ("ActionDefinition".equals(qualifiedName)) {
                OmlConverter.getDefault().convert(moduleElement, chainTransformationContext, fConverterHandler);
            } else if ("HybridModuleDefinition".equals(qualifiedName)) {
                IfmlConverter.getDefault().convert(moduleElement, chainTransformationContext, fConverterHandler);
            } else if ("ModulePackage".equals(qualifiedName)) {
                doTransformModuleDefinitionContainer(moduleElement, chainTransformationContext);
            }
        }
    }

    /**
     * Fixed when the class initializes; it guards the debug-only checks in doTransform.
     */
    public static final boolean DEBUG = MFDebugHelper.ENABLED;

    static {
        // Runs once when the class is loaded, and only when debugging is enabled.
        if (DEBUG) {
            MFDebugHelper.printOutPending();
        }
    }
}
