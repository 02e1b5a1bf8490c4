package com.cyderex.ide.core.mobile;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.model.IAssociation;

/**
 * Data service information about associations chains.
 */
public interface IServerAssociationChainInfo extends DataServiceDomainModels.ServerElementInfoProvider.IServerElementInfo {

	/**
	 * Gets the association entity name exposed by the data service that is wrapped by this chain.
	 * 
	 * @return the association entity name.
	 */
	public String getDirectChainServerProperty();

	/**
	 * Gets the backward association entity name exposed by the data service that is wrapped by this
	 * chain. May be null.
	 * 
	 * @return the backward association entity name, possibly null.
	 */
	public String getInverseChainServerProperty();

	/**
	 * All fields are final, and the public type is always IAssociation.
	 */
	static final class ServerAssociationChainInfo implements IServerAssociationChainInfo {

		/**
		 * inverseChainServerProperty may be null, as the interface allows.
		 */
		ServerAssociationChainInfo(String chainId, String chainName, String directChainServerProperty, String inverseChainServerProperty) {
			this.chainId = chainId;
			this.chainName = chainName;
			this.directChainServerProperty = directChainServerProperty;
			this.inverseChainServerProperty = inverseChainServerProperty;
		}

		public String getId() {
			return chainId;
		}

		public String getName() {
			return chainName;
		}

		public String getDirectChainServerProperty() {
			return directChainServerProperty;
		}

		public String getInverseChainServerProperty() {
			return inverseChainServerProperty;
		}

		public Class<? extends IMFElement> getPublicType() {
			return IAssociation.class;
		}

		@Override
		public final String toString() {
			// Built once and cached, which stays valid because the fields are final.
			if (asString == null) {
				// Example: ServerAssociationChainInfo <qualified name> id='a1' name='x'
				// directChainRoleName='p' inverseChainRoleName='null', where a null inverse
				// property prints as 'null'.
				asString = new StringBuilder(getClass().getSimpleName()).append(" <").append(MFElementHelper.readQualifiedName(getPublicType()))
						.append("> id='").append(getId()).append("' name='").append(getName()).append("' ")
						.append("directChainRoleName='").append(getDirectChainServerProperty()).append("' ")
						.append("inverseChainRoleName='").append(getInverseChainServerProperty()).append("'")
						.toString();
			}

			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}

		private final String chainId, chainName, directChainServerProperty, inverseChainServerProperty;

		private String asString;
	}
}
