/*
 * Public entry point of the operations package: each static method builds a new instance of a
 * package-private operation class and returns it typed only as IOperationWithProgress, so callers
 * fix the result type but never see the concrete class. Every call constructs a fresh object, so
 * result fields held by one operation are never shared with another. None of the methods does any
 * store work itself; that happens only when the caller runs the returned operation.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.ide.store.core.PreInstallationData;
import com.cyderex.ide.store.core.StoreInstallationAssembly;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IReview;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IProject;

public final class StoreOperations {
	
	/**
	 * Result is an Integer; the three nullable files are passed through unchanged, so the
	 * operation class decides what a null file means.
	 */
	public static IOperationWithProgress<Integer> newCreateItemOperation(IItem item, @Nullable File imageFile, @Nullable File screenshotsFile, @Nullable File thumbnailFile) {
		return new CreateItemOperation(item, imageFile, screenshotsFile, thumbnailFile);
	}
	
	public static IOperationWithProgress<Void> newRemoveItemOperation(IItem item) {
		return new RemoveItemOperation(item);
	}
	
	public static IOperationWithProgress<Void> newModifyItemOperation(IItem item, @Nullable File imageFile, @Nullable File screenshotsFile, @Nullable File thumbnailFile) {
		return new ModifyItemOperation(item, imageFile, screenshotsFile, thumbnailFile);
	}
	
	/**
	 * parentItem ties the new version to its item; all four files may be null and the result is an
	 * Integer.
	 */
	public static IOperationWithProgress<Integer> newCreateVersionOperation(IVersion version, IItem parentItem, @Nullable File binaryFile, @Nullable File templatesFile, @Nullable File sampleProjectFile, @Nullable File styleProjectFile) {
		return new CreateVersionOperation(version, parentItem, binaryFile, templatesFile, sampleProjectFile, styleProjectFile);
	}
	
	public static IOperationWithProgress<Void> newRemoveVersionOperation(IVersion version) {
		return new RemoveVersionOperation(version);
	}
	
	public static IOperationWithProgress<Void> newModifyVersionOperation(IVersion version, @Nullable File binaryFile, @Nullable File templatesFile, @Nullable File sampleProjectFile, @Nullable File styleProjectFile) {
		return new ModifyVersionOperation(version, binaryFile, templatesFile, sampleProjectFile, styleProjectFile);
	}
	
	public static IOperationWithProgress<Void> newCreateToolVersionOperation(String name) {
		return new CreateToolVersionOperation(name);
	}
	
	public static IOperationWithProgress<Void> newRemoveToolVersionOperation(IToolVersion toolVersion) {
		return new RemoveToolVersionOperation(toolVersion);
	}
	
	/**
	 * Takes no arguments; when run, the list comes from StoreCore.getToolVersions.
	 */
	public static IOperationWithProgress<List<IToolVersion>> newRetrieveToolVersionsOperation() {
		return new RetrieveToolVersionsOperation();
	}

	public static IOperationWithProgress<Void> newCreateAuthorizationOperation(String user, IAuthorization.Role role) {
		return new CreateAuthorizationOperation(user, role);
	}
	
	/**
	 * Named get, but builds RetrieveAuthorizationsOperation, which yields a list of
	 * authorizations.
	 */
	public static IOperationWithProgress<List<IAuthorization>> newGetAuthorizationsOperation() {
		return new RetrieveAuthorizationsOperation();
	}

	/**
	 * Identifies the authorization by a user id string rather than by an IAuthorization.
	 */
	public static IOperationWithProgress<Void> newRemoveAuthorizationOperation(String userId) {
		return new RemoveAuthorizationOperation(userId);
	}
	
	/**
	 * This and newCheckCurrentAuthenticationOperation build the same class: this one passes
	 * credentials, the other uses the no-argument constructor, and both yield an IAuthorization.
	 */
	public static IOperationWithProgress<IAuthorization> newLoginOperation(String username, String password) {
		return new AuthenticateOperation(username, password);
	}
	
	public static IOperationWithProgress<IAuthorization> newCheckCurrentAuthenticationOperation() {
		return new AuthenticateOperation();
	}
	
	public static IOperationWithProgress<IAuthorization> newMakePublisherOperation() {
		return new MakePublisherOperation();
	}
	
	/**
	 * Yields the item rather than the review, because the operation writes the review and then
	 * re-reads the item by id.
	 */
	public static IOperationWithProgress<IItem> newWriteReviewOperation(int itemId, String review) {
		return new WriteReviewOperation(itemId, review);
	}
	
	public static IOperationWithProgress<Void> newItemInstalledOperation(int itemId) {
		return new ItemInstalledOperation(itemId);
	}
	
	public static IOperationWithProgress<Void> newWaitForStoreLoadingOperation() {
		return new WaitForStoreLoadingOperation();
	}
	
	public static IOperationWithProgress<IItem> newRetrieveItemOperation(int itemId) {
		return new RetrieveItemOperation(itemId);
	}

	public static IOperationWithProgress<Integer> newRetrieveNextOrdinalNumberOperation(int itemId) {
		return new RetrieveNextOrdinalNumberOperation(itemId);
	}
	
	/**
	 * The plural form yields a List of reviews, while newRetrieveReviewOperation below yields a
	 * single IReview for an item id.
	 */
	public static IOperationWithProgress<List<IReview>> newRetrieveReviewsOperation(int itemId) {
		return new RetrieveReviewsOperation(itemId);
	}
	
	public static IOperationWithProgress<IReview> newRetrieveReviewOperation(int itemId) {
		return new RetrieveReviewOperation(itemId);
	}
	
	public static IOperationWithProgress<ZipResource> newRetrieveBinaryDataOperation(IVersion version) {
		return new RetrieveBinaryDataOperation(version);
	}

	/**
	 * Unlike most factories here, this builds a WorkspaceModifyOperation; the project set is
	 * passed on to StoreCore.uninstallItem together with the item.
	 */
	public static IOperationWithProgress<Void> newUninstallItemOperation(IItem item, Set<IProject> projects) {
		return new UninstallStoreItemOperation(item, projects);
	}
	
	/**
	 * Both screenshot factories take an item and yield a ZipResource; they differ only in which
	 * StoreCore binary they read.
	 */
	public static IOperationWithProgress<ZipResource> newRetrieveScreenshotsOperation(IItem item) {
		return new RetrieveScreenshotsOperation(item);
	}
	
	public static IOperationWithProgress<ZipResource> newRetrieveTempScreenshotsOperation(IItem item) {
		return new RetrieveTempScreenshotsOperation(item);
	}

	/**
	 * Both installation factories take a StoreInstallationAssembly; loading yields
	 * PreInstallationData while installing yields nothing.
	 */
	public static IOperationWithProgress<PreInstallationData> newLoadBinariesOperation(StoreInstallationAssembly assembly) {
		return new LoadBinariesOperation(assembly);
	}
	
	public static IOperationWithProgress<Void> newInstallStoreItemOperation(StoreInstallationAssembly assembly) {
		return new InstallStoreItemOperation(assembly);
	}

	public static IOperationWithProgress<Void> newApproveItemOperation(IItem item) {
		return new ApproveItemOperation(item);
	}

	/**
	 * Rejections carry a reason string, whereas approvals take only the model object.
	 */
	public static IOperationWithProgress<Void> newRejectItemOperation(IItem item, String rejectionReason) {
		return new RejectItemOperation(item, rejectionReason);
	}

	public static IOperationWithProgress<Void> newApproveVersionOperation(IVersion version) {
		return new ApproveVersionOperation(version);
	}

	public static IOperationWithProgress<Void> newRejectVersionOperation(IVersion version, String rejectionReason) {
		return new RejectVersionOperation(version, rejectionReason);
	}

	public static IOperationWithProgress<Void> newReopenForEditVersionOperation(IVersion version) {
		return new ReopenForEditVersionOperation(version);
	}

	public static IOperationWithProgress<Void> newSubmitForApprovalVersionOperation(IVersion version) {
		return new SubmitForApprovalVersionOperation(version);
	}

	/**
	 * Yields the item as re-read after the vote is toggled.
	 */
	public static IOperationWithProgress<IItem> newToggleVoteUpItemOperation(int itemId) {
		return new ToggleVoteUpItemOperation(itemId);
	}

}
