/*
 * Describes the store model to the meta-model framework through IMetaModel: a fixed id, the model
 * element interfaces it exposes and one extra namespace, all reached through the single INSTANCE.
 */
package com.cyderex.ide.store.core.model;

import com.google.common.collect.ImmutableList;
import com.cyderex.mf.core.IMetaModel;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelNamespace;

import java.util.ArrayList;
import java.util.List;

/**
 * The store meta-model.
 */
public class StoreMetaModel implements IMetaModel {

    /**
     * The meta-model instance.
     */
    public static final StoreMetaModel INSTANCE = new StoreMetaModel();

    private static final List<Class<? extends IModelElement>> PUBLIC_TYPES;
    static {
        // The list is filled once in this static block and then copied into an ImmutableList, so
        // getPublicTypes hands out a list in insertion order that cannot be changed.
        List<Class<? extends IModelElement>> temp = new ArrayList<Class<? extends IModelElement>>();
        temp.add(IStore.class);
        temp.add(IItem.class);
        temp.add(IVersion.class);
        temp.add(IReleaseNotes.class);
        temp.add(IDescription.class);
        temp.add(ITempDescription.class);
        temp.add(IStoreMapping.class);
        temp.add(IResourceBinding.class);
        temp.add(IToolVersions.class);
        temp.add(IToolVersion.class);
        temp.add(IAuthorization.class);
        temp.add(IAuthorizations.class);
        temp.add(IReview.class);
        temp.add(IReviews.class);
        temp.add(IProfile.class);
        PUBLIC_TYPES = ImmutableList.copyOf(temp);
    }
    
    /**
     * The field is not final, but the immutable list it holds cannot be changed by callers of
     * getNamespaces.
     */
    private static List<? extends IModelNamespace> NAMESPACES = ImmutableList.of(TempNamespace.INSTANCE);

    /**
     * INSTANCE is constructed before PUBLIC_TYPES and NAMESPACES are assigned, so this constructor
     * must not read either of them.
     */
    private StoreMetaModel() {}

    public String getId() {
        return "store";
    }

    public Iterable<Class<? extends IModelElement>> getPublicTypes() {
        return PUBLIC_TYPES;
    }

    public Iterable<? extends IModelNamespace> getNamespaces() {
        return NAMESPACES;
    }

}
