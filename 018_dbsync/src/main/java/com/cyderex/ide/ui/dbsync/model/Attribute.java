/*
 * Models one attribute in the database sync tree, pairing its domain-model type with the SQL
 * column settings used to compare it against a database. The column type text comes from the sync
 * model's Hibernate Dialect, using size, precision, scale and blob size with defaults filled in.
 * The attribute also holds its join columns, an optional generalization join column and at most
 * one index, which is its only child node. Deleting it removes it from its parent entity and
 * unregisters it from the sync model.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;

public class Attribute extends TableBasedNode {

    protected Attribute(Constants.Status status, SyncNode syncNode, DBSyncModel syncModel) {

        super("Attribute", status, syncNode, syncModel);		
    }
    
    /**
     * Fallbacks used when a stored value is out of range: nonpositive blob size or size, or
     * negative scale or precision.
     */
    public static final int DEFAULT_BLOB_SIZE = 10000;
    public static final int DEFAULT_TEXT_SIZE = 10000;
    public static final int DEFAULT_SIZE = 255;
    public static final int DEFAULT_SCALE = 2;
    public static final int DEFAULT_PRECISION = 19;
    
  

	private String column;
    private String webmlType;    
    private int sqlType;
    private int scale;
    private int size;
    private int precision;
    /**
     * Readable only through the unmodifiable view from getJoinColumns; grows through
     * addJoincoColumn and is emptied by removeJoinColumns.
     */
    private List<JoinColumn> joinColumns = new ArrayList<JoinColumn>();
    private JoinColumn generalizationJoinColumn;

    private String blobStorageType;
    private String blobColumn;
    private int blobSize;
    
    private boolean key;
    private DomainModelHelper.IDGenerator idGenerator;
    private String sequenceName;
    
    /**
     * Null until addIndex is called; when set it is the single child returned by getChildren.
     */
    private Index index;

	
    public String getWebmlType() {
		return webmlType;
	}

	public void setWebmlType(String webmlType) {
		this.webmlType = webmlType;
	}

	@Override
     public List<SyncNode> getChildren() {
		 // A new list is built on each call, so changing it does not change the attribute.
		 List<SyncNode> children = new ArrayList<SyncNode>();
		 if(index!=null)
			 children.add(index);
		 return children;
	 }

     public boolean isKey() {
         return key;
     }

    public void setKey(boolean key) {
        this.key = key;
    }

    public DomainModelHelper.IDGenerator getIdGenerator() {
        return idGenerator;
    }

    public void setIdGenerator(DomainModelHelper.IDGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		// The resolver is told before the field changes, so during that call getColumn still
		// returns the old name.
		getSyncModel().getWildCardResolver().columnChanged(this);
		this.column = column;
	}

	public int getSqlType() {
		return sqlType;
	}

	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}  
	
    public String getColumnType() {
    	String columnType = null;
    	
    	try {
			Dialect dialect = getSyncModel().getDialect();
			// Size, precision and scale pass through their getters, so the dialect sees defaults
			// such as 255 or 19 rather than zero or negative values.
			columnType = dialect.getTypeName(sqlType, getSize(), getPrecision(), getScale());
			// On H2, for OUT nodes whose model attribute is missing or has no db:columnSize, the
			// length is dropped: "varchar(255)..." becomes "varchar" and "decimal(19,2)" becomes
			// "decimal".
			if(dialect instanceof H2Dialect) {
				if(columnType.startsWith("varchar(255)") && Constants.Status.OUT == getStatus()) {
					IAttribute modelAttr = (IAttribute)getWebMLElementById(getId());					
					if(modelAttr == null || StringUtils.isBlank(modelAttr.valueOf("@db:columnSize"))) {
						columnType = "varchar";
					}
				}
				else if(columnType.startsWith("decimal(") && Constants.Status.OUT == getStatus()) {
					IAttribute modelAttr = (IAttribute)getWebMLElementById(getId());					
					if(modelAttr == null || StringUtils.isBlank(modelAttr.valueOf("@db:columnSize"))) {
						columnType = "decimal";						
					}
				}
			}
			else {
				// Index 6 is the character after "char(1". Only a bare one-character length such
				// as "char(1)" matches, not "char(10)". With size 40 it becomes "char(40)".
				if(columnType.startsWith("char(1") && getSize() > 1
						&& (columnType.length() == 6 || !Character.isDigit(columnType.charAt(6)))) {
					columnType = StringUtils.replace(columnType, "char(1", "char("+getSize());
				}
			}
		} catch (Exception e) {
			// Any exception thrown here, including one from getDialect or getTypeName, yields
			// "unknown" instead of propagating.
			columnType = "unknown";
		}
		
		return columnType;
    }

	public int getScale() {
		// Only negative values fall back to the default of 2; zero is kept.
		return scale<0 ? DEFAULT_SCALE : scale;
	}

	public void setScale(int scale) {
		this.scale = scale<0 ? DEFAULT_SCALE : scale;
	}

	public int getSize() {
		// A nonpositive size reads as 10000 when the webml type is TEXT and as 255 otherwise.
		if (size > 0) {
			return size;			
		}
		else {
			return DomainModelHelper.AttributeType.TEXT.toString().equals(getWebmlType()) ? DEFAULT_TEXT_SIZE : DEFAULT_SIZE;
		}
	}

	public void setSize(int size) {
		if(size <= 0) {
			this.size = DomainModelHelper.AttributeType.TEXT.toString().equals(getWebmlType()) ? DEFAULT_TEXT_SIZE : DEFAULT_SIZE;
		}
		this.size = size;
	}

	public int getPrecision() {
		return precision<0 ? DEFAULT_PRECISION : precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision<0 ? DEFAULT_PRECISION : precision;
	}

	public String getBlobStorageType() {
		return blobStorageType;
	}

	public void setBlobStorageType(String storageType) {
		this.blobStorageType = storageType;
	}

	public String getBlobColumn() {
		return blobColumn;
	}

	public void setBlobColumn(String blobColumn) {
		this.blobColumn = blobColumn;
	}
	
    public String getBlobColumnType() {
    	Dialect dialect = getSyncModel().getDialect();
        // Unlike getColumnType, this call has no try block, so any dialect exception reaches the
        // caller.
        return dialect.getTypeName(Types.BLOB, getBlobSize(), DEFAULT_PRECISION, DEFAULT_SCALE);
    }

	public void setBlobSize(int blobSize) {
		// Nonpositive sizes are stored as 10000, so getBlobSize gets the same result either way.
		this.blobSize = (blobSize<=0) ? DEFAULT_BLOB_SIZE : blobSize;
	}

	public int getBlobSize() {
		return (blobSize<=0) ? DEFAULT_BLOB_SIZE : blobSize;
	}

	public JoinColumn addJoincoColumn(String keyAttributeId) {
        JoinColumn jc = new JoinColumn(this, keyAttributeId, false);
        joinColumns.add(jc);
        return jc;
	}

    public List<JoinColumn> getJoinColumns() {
        return Collections.unmodifiableList(joinColumns);
    }
    
    protected void removeJoinColumns() {
        joinColumns.clear();
    }

	public boolean isDatabaseBLOB() {
		// getWebmlType must be non-null here, since equals is called on it.
		if(getWebmlType().equals(DomainModelHelper.AttributeType.BLOB.getName())) {
			if("database".equals(getBlobStorageType())) {
				return true;				
			}
		}
		return false;
	}

    @Override
    public String getDatabaseName() {
    	if(isDerived()) {
    		// Derived attributes have no column of their own. They are named by the qualified
    		// table plus the fixed suffix DER_ATTR.
    		return getQualifiedTable()+"."+"DER_ATTR";
    	}
    	return getColumn();
    }
    
    @Override
    public Image getImage() {
        // The derived check comes first, so a derived key attribute shows the derived icon.
        if (isDerived()) {
            return DBSyncImages.get(DBSyncImages.Key.DER_ATTRIBUTE);									
        }
        else if (isKey()) {
            return DBSyncImages.get(DBSyncImages.Key.KEY_ATTR);			
        }
		return  DBSyncImages.get(DBSyncImages.Key.ATTRIBUTE);
    }
    
    @Override
    public Image getDatabaseImage() {
    	if(isKey()) {
    		return DBSyncImages.get(DBSyncImages.Key.PKCOL );
    	}
    	else {
    		return WebMLImages.COLUMN.get();    		
    	}
    }

    public void delete() {
    	// The attribute is detached from its entity before the sync model drops it.
    	getParent().removeAttribute(this);
    	getSyncModel().unregisterNode(this);
    }

	@Override
	public Entity getParent() {
		// The parent is expected to be an Entity; any other parent type makes this cast throw
		// ClassCastException.
		return (Entity)super.getParent();
	}

   public void setGeneralizationJoinColumn(JoinColumn joinColumn) {
       this.generalizationJoinColumn = joinColumn;
    }
   
   public JoinColumn getGeneralizationJoinColumn() {
       return generalizationJoinColumn;
    }

   
    public Index addIndex() {
        // An index on a derived entity is rejected. Otherwise any earlier index is replaced by a
        // new one.
        if(getParent().isDerived()) {
        	throw new UnsupportedOperationException("Columns index can be added only for non derived entities");
        }
    	index = new Index(this, getSyncModel());
    	return index;
    }
    
    public Index getIndex() {
    	return index;
    }
    
   @Override
   public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if (key) {
			sb.append("[PK:true]");
		}
		sb.append("[column:" + getColumn() + "]");
		sb.append("[webmlType:" + getWebmlType() + ", sqlType:" + getSqlType() + "]");
		// getColumnType catches its own exceptions, so a dialect failure appears here as
		// "unknown".
		sb.append("[columnType:" + getColumnType() + "]");
		sb.append("[size:" + getSize() + ", precision:" + getPrecision() + ", scale:" + getScale() + "]");
		// Blob details appear only for the lowercase type "blob" stored in the database.
		if ("blob".equals(getWebmlType()) && "database".equals(getBlobStorageType())) {
			sb.append("[blobColumn:" + getBlobColumn() + ", blobSize:" + getBlobSize() + "]");
		}
        sb.append("[status:" + getStatus() + "  operation: "+getOperation()+"]");
		return sb.toString();
	}
}
