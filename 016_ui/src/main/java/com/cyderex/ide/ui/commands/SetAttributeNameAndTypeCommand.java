/*
 * Applies a "name : type" string, as typed into the diagram, to an attribute as one undoable
 * change. The constructor splits the text, keeps the old name or type for any blank part, and
 * resolves the typed type through exact built-in names, domain subtypes and Soundex matches.
 * Execute sends the name, type and subtype to the model updater in one update and keeps the
 * returned undo and redo lists for undo and redo to replay.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.ISubType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.StringEncoderComparator;
import org.apache.commons.codec.language.Soundex;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetAttributeNameAndTypeCommand extends AbstractMFCommand {
    private IAttribute attr;
    private String name;
    private String oldName;
    private String type;
    private String oldType;
    private String subType;
    private String oldSubType;
    private List<IMFOperation> undoOperations;
    private List<IMFOperation> redoOperations;


    public SetAttributeNameAndTypeCommand(IAttribute attr, String nameAndType, EditPartViewer viewer) {
        super(attr);
        this.attr = attr;
        computeNameAndType(nameAndType);
        setEditPartViewer(viewer);
    }

    /**
     * Empty tokens are kept, e.g. "price : float" gives ["price", "float"] and "price:" gives
     * ["price", ""], where the empty type keeps the old type; tokens after the second are ignored.
     */
    private void computeNameAndType(String nameAndType) {
        String[] tokens = StringUtils.splitPreserveAllTokens(nameAndType, ':');
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim();
        }
        // An empty input string gives no tokens, so every value stays as it was and canExecute
        // returns false.
        if (tokens.length == 0) {
            name = oldName = attr.valueOf("@name");
            type = oldType = attr.valueOf("@type");
            subType = oldSubType = attr.valueOf("@subType");
        } else if (tokens.length == 1) {
            oldName = attr.valueOf("@name");
            // A blank name part, as in ": float", keeps the current name.
            name = StringUtils.defaultIfEmpty(tokens[0], oldName);
            type = oldType = attr.valueOf("@type");
            subType = oldSubType = attr.valueOf("@subType");
        } else if (tokens.length >= 2) {
            oldName = attr.valueOf("@name");
            name = StringUtils.defaultIfEmpty(tokens[0], oldName);
            oldType = attr.valueOf("@type");
            oldSubType = attr.valueOf("@subType");
            Pair<String, String> pair = fixAttributeType(tokens[1], oldType,
                    oldSubType);
            type = pair.first;
            subType = pair.second;
        }
    }

    /**
     * Tried in order: empty input keeps both old values, "int" becomes "integer" with the old
     * subtype, an exact built-in name clears the subtype, a domain subtype name gives that
     * subtype's base type and id, a Soundex match gives the built-in name, and anything else keeps
     * both old values.
     */
    private Pair<String, String> fixAttributeType(String input, String oldType,
            String oldSubType) {
        if (input == null || input.equals("")) {
            return new Pair<>(oldType, oldSubType);
        }
        if (input.equals("int")) {
            return new Pair<>("integer", oldSubType);
        }

        for (DomainModelHelper.AttributeType attrType : DomainModelHelper.AttributeType.values()) {
            if (attrType.getName().equals(input)) {
                return new Pair<>(input, "");
            }
        }

        // Subtype names are tried after the exact built-in names and before the misspellings. A
        // match gives the subtype's base type and its id.
        for (ISubType subType : attr.getWebProject().getDomainModel()
                .getSubTypeList()) {
            if (input.equals(subType.valueOf("@name"))) {
                return new Pair<>(subType.valueOf("@type"), subType
                        .valueOf("@id"));
            }
        }

        // Phonetic match for misspellings, e.g. "strng" would match a type named "string" because
        // both encode to S365.
        Soundex sndx = new Soundex();
        StringEncoderComparator comparator = new StringEncoderComparator(sndx);
        for (DomainModelHelper.AttributeType attrType : DomainModelHelper.AttributeType.values()) {
            if (comparator.compare(attrType.getName(), input) == 0) {
                return new Pair<>(attrType.getName(), "");
            }
        }

        return new Pair<>(oldType, oldSubType);
    }

    /**
     * False when the parsed text matches the current name, type and subtype, so an edit that
     * changes nothing adds no undo entry.
     */
    public boolean canExecute() {
        if (name.equals(oldName) && type.equals(oldType)
                && subType.equals(oldSubType)) {
            return false;
        }
        return true;
    }

    public void execute() {
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

        List<String> s = new ArrayList<>();
        if (!name.equals(oldName)) {
            s.add("Name");
        }
        // A new type with an unchanged subtype clears the subtype, e.g. typing "int" when the old
        // type was not integer keeps the old subtype in parsing, and it is cleared here.
        if (!type.equals(oldType)) {
            s.add("Type");
            if (subType.equals(oldSubType)) {
                subType = "";
            }
        }
        if (!subType.equals(oldSubType)) {
            s.add("Sub Type");
        }

        // Label lists only the changed parts, e.g. "Change Attribute Name and Type".
        String label2 = StringUtils.join(s.toArray(new String[0]), " and ");
        setLabel("Change Attribute " + label2);
        MFUpdater updater = attr.getRootElement().getModelUpdater();
        // All three attributes are prepared before the single update call, so one undo and one
        // redo list cover the whole change.
        updater.prepareToSetAttribute(attr, "name", name, this.getClass(),
                debugInfo);
        updater.prepareToSetAttribute(attr, "type", type, this.getClass(),
                debugInfo);
        updater.prepareToSetAttribute(attr, "subType", subType, this.getClass(),
                debugInfo);
        RedoUndoOperations undoRedoOperations = updater.update(true);
        redoOperations = undoRedoOperations.getRedoOperations();
        undoOperations = undoRedoOperations.getUndoOperations();
        if (redoOperations != null) {
            reveal(attr);
        }
    }

    public void undo() {
        if (undoOperations != null) {
            executeOperations(undoOperations);
            endOperationSession();
            reveal(attr);
        }
    }

    public void redo() {
        if (redoOperations != null) {
            executeOperations(redoOperations);
            endOperationSession();
            reveal(attr);
        }
    }
}
