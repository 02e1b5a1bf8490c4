/*
 * Supplies the rows for the parameters dialog and writes them back as model elements. Existing
 * parameters are sorted and wrapped in EditPortDefinitionParameterInfo objects holding editable
 * copies of their id, name and comment. New rows receive an id from the root element's id
 * provider, and generatedIdSet records every id handed out, so consecutive new rows do not
 * collide. fill copies a row onto a new model element as id and name attributes plus a graphical
 * comment child.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class EditPortDefinitionParametersHelper implements AbstractMultiEditDialog.Helper {

	/**
	 * Grows by one id per new row and is never cleared during this helper's life.
	 */
	private final Set<String> generatedIdSet = new HashSet<String>();

	private final IPortDefinition<?> fPortDefinition;
	
	public EditPortDefinitionParametersHelper(IPortDefinition<?> portDefinition) {
		fPortDefinition = portDefinition;
	}

	@Override
	public IPortDefinition<?> getElement() {
		return fPortDefinition;
	}

	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		final List<EditPortDefinitionParameterInfo> list = new ArrayList<EditPortDefinitionParameterInfo>();

		List<IPortDefinitionParameter> children = fPortDefinition.getPortDefinitionParameterList();
		
		// Sorts the list obtained from the model in place, so rows follow
		// WebMLTreeChildrenComparator order.
		Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
		for (IPortDefinitionParameter parameter : children) {
			list.add(new EditPortDefinitionParameterInfo(parameter));
		}
		return list;
	}

	public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data) {
		// data is ignored; every call reserves a fresh id through the constructor's null-parameter
		// branch.
		return new EditPortDefinitionParameterInfo(null);
	}

    public final class EditPortDefinitionParameterInfo implements AbstractEditChildrenCommand.EditMFChildInfo {

        private final String id;
        private String name;
        private String comment;

        private final IPortDefinitionParameter parameter;

        private EditPortDefinitionParameterInfo(final IPortDefinitionParameter parameter) {
    		this.parameter = parameter;
    		if (parameter != null) {
    			id = parameter.valueOf("@id");
    			setName(parameter.valueOf("@name"));
    			// The comment is read with an XPath string() over the graphical comment path, and
    			// an empty result becomes "".
    			String txt = StringUtils.defaultIfEmpty(parameter.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(fPortDefinition.getRootElement()) + ")"), "");
    			// A whitespace-only comment is treated as no comment.
    			txt = StringUtils.isWhitespace(txt) ? "" : txt;
    			setComment(txt);
    		}else{
    			// new parameter: reserve a fresh id not yet used by the model or by this dialog
    			String ancestorId = fPortDefinition.valueOf("@id");
    			IMFIdProvider.FirstFreeId firstFreeId = fPortDefinition.getRootElement().getIdProvider().getFirstFreeId(ancestorId, IPortDefinitionParameter.class, generatedIdSet, false);
    			// The id is recorded so the next new row skips it. The name uses the free index,
    			// so idIndex 3 gives "PortDefinitionParameter 3".
    			id = firstFreeId.idValue;
    			generatedIdSet.add(id);
    			setName(new StringBuilder("PortDefinitionParameter ").append(firstFreeId.idIndex).toString());
    			setComment("");
    		}
    	}
        
		public IPortDefinitionParameter getPortDefinitionParameter() {
            return parameter;
        }

		@Override
		public boolean isReserved() {
            // No row is ever reserved.
            return false;
        }

        public String getId() {
            // A null id is reported as "".
            return StringUtils.defaultString(id);
        }

        @Override
        public int hashCode() {
        	// Hashes only the id, so rows that are equal, which requires the same id, also share a
        	// hash.
        	return id.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
    		if (!(obj instanceof EditPortDefinitionParameterInfo)) {
    			return false;
    		}
    		final EditPortDefinitionParameterInfo editInfo = (EditPortDefinitionParameterInfo)obj;
    		// All three defaulted values must match, so editing the name or comment makes a row
    		// unequal to its earlier state.
    		if (!ObjectUtils.equals(getId(), editInfo.getId())) {
    			return false;
    		}
    		if (!ObjectUtils.equals(getName(), editInfo.getName())) {
    			return false;
    		}
        	if (!ObjectUtils.equals(getComment(), editInfo.getComment())) {
    			return false;
    		}
    		return true;
        }

        @Override
        public String toString() {
        	return new StringBuilder(this.getClass().getSimpleName())
        				.append("   id='").append(id).append("'")
        				.append("   name='").append(getName()).append("'")
        				.append("   comment='").append(getComment()).append("'")
        				.toString();
        }

        public String getName() {
            return StringUtils.defaultString(name);
        }

        public void setName(String name) {
            // Null is stored as "", so the getters never return null.
            this.name = StringUtils.defaultString(name);
        }

        public String getComment() {
            return StringUtils.defaultString(comment);
        }
        public void setComment(String comment) {
            this.comment = StringUtils.defaultString(comment);
        }
        
		public void fill(final Object newElem) {
			
			// newElem must be both an IPortDefinitionParameter and an MFElement, or a
			// ClassCastException is thrown.
			IPortDefinitionParameter newParameter = (IPortDefinitionParameter) newElem;
			MFElement elem = (MFElement) newParameter;
			
			// Empty id and name are not written as attributes.
			if (!StringUtils.isEmpty(getId())) {
				elem.setAttribute("id", getId());
			}
			if (!StringUtils.isEmpty(getName())) {
				elem.setAttribute("name", getName());
			}
			
			// A comment child is created through the comment provider for the root element only
			// when the comment is non-empty; its text is set before it is appended.
			if (!StringUtils.isEmpty(getComment())) {
				MFElement commentNode = (MFElement) WebMLCommentProvider.INSTANCE.createNewGraphicalComment(elem, fPortDefinition
						.getRootElement()).elementToAdd;
				commentNode.setText(getComment());
				elem.addChild(commentNode, null);
			}
		}
	}

	/**
	 * Input changes need no handling here.
	 */
	public void inputChanged(List oldInput, List newInput) {
	}
}
