/*
 * Constants for the kinds of attributes that web model documentation groups properties under. Each
 * constant is built from an id and a label. The incoming and outgoing parameter kinds carry two
 * more strings naming the two sides of a coupling, with the second one also covering the navigated
 * links; these match the source and target parameters and the navigated flows of WebMLDocCoupling.
 * Being interface fields, they are all implicitly public, static and final.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

public interface WebMLDocAttributeType {
    /**
     * For an incoming parameter the documented element is the target, so the first extra string
     * names the target and the second names the source along with the links navigated to reach it.
     */
    ModelDocAttributeType INCOMING_PARAMETER = new ModelDocAttributeType("INCOMING_PARAMETER",
                                                                   "Incoming Parameter",
                                                                   "Target Parameter",
                                                                   "Source Parameter and navigated links");
    /**
     * Mirrors INCOMING_PARAMETER with the source and target sides swapped.
     */
    ModelDocAttributeType OUTGOING_PARAMETER = new ModelDocAttributeType("OUTGOING_PARAMETER",
                                                                   "Outgoing Parameter",
                                                                   "Source Parameter",
                                                                   "Target Parameter and navigated links");

    /**
     * The remaining kinds take only an id and a label.
     */
    ModelDocAttributeType MAPPING = new ModelDocAttributeType("MAPPING", "Mapping");
    ModelDocAttributeType BLOB = new ModelDocAttributeType("BLOB", "Blob");
    ModelDocAttributeType ADVANCED_MAPPING = new ModelDocAttributeType("ADVANCED_MAPPING", "AdvancedMapping");
    ModelDocAttributeType RUNTIME_MAPPING = new ModelDocAttributeType("RUNTIME_MAPPING", "RuntimeMapping");
    ModelDocAttributeType LAYOUT = new ModelDocAttributeType("LAYOUT", "Layout");
    ModelDocAttributeType AJAX = new ModelDocAttributeType("AJAX", "Ajax");
    ModelDocAttributeType VALIDATION = new ModelDocAttributeType("VALIDATION", "Validation");
    ModelDocAttributeType CONDITION = new ModelDocAttributeType("CONDITION", "Condition");
    ModelDocAttributeType SECURITY = new ModelDocAttributeType("SECURITY", "Security");
    ModelDocAttributeType SERVICES = new ModelDocAttributeType("SERVICES", "Services");
    /**
     * Unlike the others, this id is not upper case, so anything matching on the id must use
     * "Localization" exactly.
     */
    ModelDocAttributeType LOCALIZATION = new ModelDocAttributeType("Localization", "Localization");    
    ModelDocAttributeType STATISTICS = new ModelDocAttributeType("STATISTICS", "Statistics");
    ModelDocAttributeType ADVANCED = new ModelDocAttributeType("ADVANCED", "Advanced");
    ModelDocAttributeType DEPLOYMENT = new ModelDocAttributeType("DEPLOYMENT", "Deployment");
    ModelDocAttributeType BPM = new ModelDocAttributeType("BPM", "BPM");
    ModelDocAttributeType BAM = new ModelDocAttributeType("BAM", "BAM");
    ModelDocAttributeType XSD = new ModelDocAttributeType("XSD", "XSD");

}
