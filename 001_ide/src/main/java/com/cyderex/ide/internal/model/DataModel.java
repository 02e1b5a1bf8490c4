/*
 * Model wrapper for the webml DataModel element. It gives typed lists of its Package, Entity,
 * Relationship, SubType and db:Database children, each found by name through selectElements, plus
 * an all-entities list obtained from DataModelHelper.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.ISubType;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class DataModel extends WebMLElement implements IDataModel {
  @SuppressWarnings("hiding")
  public static final QName QNAME = getQName("DataModel", "webml");

  private static final Class<IDataModel> PUBLIC_TYPE = IDataModel.class;

  public DataModel(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  public Class<IDataModel> getPublicType() {
    return PUBLIC_TYPE;
  }

  /**
   * selectElements returns an untyped list, hence the unchecked cast. The list holds whatever
   * elements match the given name.
   */
  @SuppressWarnings("unchecked")
  public List<IPackage> getPackageList() {
    return selectElements("Package", null);
  }

  @SuppressWarnings("unchecked")
  public List<IEntity> getEntityList() {
    return selectElements("Entity", null);
  }

  /**
   * Unlike getEntityList, this passes the whole model to DataModelHelper instead of selecting by
   * the Entity name.
   */
  public List<IEntity> getAllEntityList() {
    return DataModelHelper.getAllEntityList(this);
  }

  @SuppressWarnings("unchecked")
  public List<IRelationship> getRelationshipList() {
    return selectElements("Relationship", null);
  }

  @SuppressWarnings("unchecked")
  public List<ISubType> getSubTypeList() {
    return selectElements("SubType", null);
  }

  @SuppressWarnings("unchecked")
  public List<IDatabase> getDatabaseList() {
    // The only lookup here that uses a namespace prefix, db.
    return selectElements("db:Database", null);
  }
}
