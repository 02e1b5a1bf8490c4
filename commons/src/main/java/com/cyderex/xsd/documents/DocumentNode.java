package com.cyderex.xsd.documents;

import com.cyderex.xsd.ObjectInfo;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * One element or attribute of an XML document described by a schema. Its id is the path of
 * names from the document root, attributes written "@name", e.g. <code>order/line/@code</code>.
 */
public class DocumentNode {

	private final List<QName> path;
	private final ObjectInfo info;

	public DocumentNode(List<QName> path, ObjectInfo info) {
		this.path = path;
		this.info = info;
	}

	public String getId() {
		return toPath(false);
	}

	/**
	 * The name path for display. When the whole document repeats (maxCardMany), the root is left
	 * out, since each occurrence is one item.
	 */
	public String getLabel(boolean maxCardMany) {
		return toPath(maxCardMany && path.size() > 1);
	}

	private String toPath(boolean skipRoot) {
		StringBuilder sb = new StringBuilder();
		for (int i = skipRoot ? 1 : 0; i < path.size(); i++) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			if (i == path.size() - 1 && info.isAttribute()) {
				sb.append('@');
			}
			sb.append(path.get(i).getLocalPart());
		}
		return sb.toString();
	}

	public List<QName> getPath() {
		return path;
	}

	public QName getQName() {
		return path.get(path.size() - 1);
	}

	public ObjectInfo getInfo() {
		return info;
	}

	public boolean isMaxCardMany() {
		return info.isMaxCardMany();
	}

	public boolean isParentIndexed() {
		return info.isParentIndexed();
	}

	@Override
	public String toString() {
		return getId();
	}
}
