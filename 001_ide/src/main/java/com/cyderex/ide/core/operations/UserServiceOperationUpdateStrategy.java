/*
 * Update strategy for user service operations that adds nothing to the inherited behavior.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IUserServiceOperation;

public final class UserServiceOperationUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IUserServiceOperation> {

}
