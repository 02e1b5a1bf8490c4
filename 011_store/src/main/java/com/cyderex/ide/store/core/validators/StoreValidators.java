package com.cyderex.ide.store.core.validators;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.store.core.StoreBinaryData;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.IfmlNature;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Factory of {@link IStoreValidator}s
 */
public final class StoreValidators {

	private StoreValidators() {
	}

	/**
	 * Validates the name of a version
	 * 
	 * @param version the version
	 */
	public static IStoreValidator forName(final IVersion version) {
		// The name is read on every validate call, so a later rename is seen. A null result means
		// the name is accepted.
		return new IStoreValidator() {
			public IStatus validate() {
				return !IVersion.NAME_PATTERN.matcher(version.getName())
						.matches() ? Statuses
						.getErrorStatus(null,
								"The name must match <major>.<minor>.<patch>",
								null) : null;
			}
		};
	}

	/**
	 * Validates the name of an item
	 * 
	 * @param item the item
	 */
	public static IStoreValidator forName(final IItem item) {
		return new IStoreValidator() {
			public IStatus validate() {
				// A blank name gives an error. Any other name gives null.
				return !Strings2.isBlank(item.getName()) ? null : Statuses
						.getErrorStatus(null, "The name is blank", null);
			}
		};
	}

	/**
	 * Validates a ZIP file
	 * 
	 * @param file the ZIP file
	 * @param rt the resource type
	 * @param empty whether such file can be absent
	 */
	public static IStoreValidator forBinaryFile(final File file,
			final IItem.ResourceType rt, final boolean empty) {
		// All archive factories build a BinaryFileValidator and differ only in the label and the
		// resource type passed.
		return new BinaryFileValidator(file, "main archive", rt, empty);
	}

	/**
	 * Validates the template ZIP file of an IFML item
	 * 
	 * @param file the IFML template ZIP file
	 * @param empty whether such file can be absent
	 * @param nature the IFML nature
	 */
	public static IStoreValidator forTemplatesFile(final File file,
			final boolean empty, @Nonnull final IfmlNature nature) {
		// The resource type comes from the nature, so nature must not be null.
		return new BinaryFileValidator(file, "templates archive",
				nature.getTemplateResourceType(), empty);
	}

	/**
	 * Validates the sample project ZIP file of an IFML item
	 * 
	 * @param file the IFML sample project ZIP file
	 * @param empty whether such file can be absent
	 * @param nature the IFML nature
	 */
	public static IStoreValidator forIfmlSampleProjectFile(final File file,
			final boolean empty, @Nonnull final IfmlNature nature) {
		return new BinaryFileValidator(file, "sample project archive",
				nature.getSampleProjectResourceType(), empty);
	}

	/**
	 * Validates the style project ZIP file of an IFML item
	 * 
	 * @param file the IFML style project ZIP file
	 * @param empty whether such file can be absent
	 * @param nature the IFML nature
	 */
	public static IStoreValidator forIfmlStyleProjectFile(final File file,
			final boolean empty, @Nonnull final IfmlNature nature) {
		return new BinaryFileValidator(file, "style project archive",
				nature.getStyleProjectResourceType(), empty);
	}

	/**
	 * Validates the minimum version and maximum version of a version
	 * 
	 * @param version the version
	 * @param versionNames the name of every version that is supported
	 */
	public static IStoreValidator forToolVersions(final IVersion version,
			final List<String> versionNames) {
		return new ToolVersionsValidator(version, versionNames);
	}

	/**
	 * Validates an item's icon PNG file
	 * 
	 * @param file the icon PNG file
	 * @param empty whether such file can be absent
	 */
	public static IStoreValidator forIconFile(final File file,
			final boolean empty) {
		return new ImageFileValidator(file, 64, 64, "icon file", empty);
	}

	/**
	 * Validates an item's ZIP file containing all the screenshots
	 * 
	 * @param file the ZIP file
	 * @param empty whether such file can be absent
	 */
	public static IStoreValidator forScreenshotsFile(final File file,
			final boolean empty) {
		return new ScreenshotsFileValidator(file, empty);
	}

	/**
	 * Validates a simple file
	 * 
	 * @param file the file
	 * @param fileLabel the label of the file
	 * @param empty whether such file can be empty
	 */
	public static IStoreValidator forSimpleFile(final File file,
			final String fileLabel, final boolean empty) {
		return new SimpleFileValidator(file, fileLabel, empty);
	}

	/**
	 * Validates an item's thumbnail PNG file
	 * 
	 * @param file the thumbnail PNG file
	 * @param empty whether such file can be absent
	 */
	public static IStoreValidator forThumbnailFile(final File file,
			final boolean empty) {
		return new ImageFileValidator(file, 128, 96, "thumbnail file", empty);
	}

	/**
	 * <p>
	 * Returns the first error among the validation results of given validators
	 * </p>
	 * <p>
	 * Note that this method might not execute all the validators if an error is
	 * found
	 * </p>
	 * 
	 * @param validators the validators
	 */
	public static IStatus findFirstError(final List<IStoreValidator> validators) {
		// Validators run in list order and the scan stops at the first ERROR, so later validators
		// are never called. Null and non-error statuses are skipped, and an empty list returns
		// null.
		for (IStoreValidator validator : validators) {
			IStatus status = validator.validate();
			if (status != null && status.getSeverity() == IStatus.ERROR) {
				return status;
			}
		}
		return null;
	}

	/**
	 * Returns the errors of given validators
	 * 
	 * @param validators the validators
	 * @param monitor the monitor
	 */
	public static List<IStatus> findErrors(
			final List<IStoreValidator> validators, final IProgressMonitor monitor) {
		// There is one unit of work per validator, and every validator runs, unlike in
		// findFirstError.
		monitor.beginTask("Validating", validators.size());
		List<IStatus> statuses = Lists.newArrayList();
		for (IStoreValidator validator : validators) {
			IStatus status = validator.validate();
			// Warnings and info statuses are dropped. The result is an empty list, never null,
			// when nothing fails.
			if (status != null && status.getSeverity() == IStatus.ERROR) {
				statuses.add(status);
			}
			monitor.worked(1);
		}
		monitor.done();
		return statuses;
	}

	/**
	 * Validates all the versions and items of all locally cached stores
	 * 
	 * @param versionNames the names of supported versions
	 * @param monitor the monitor
	 */
	public static ListMultimap<Object, IStatus> validateAll(
			final List<String> versionNames, final IProgressMonitor monitor) {
		ListMultimap<Object, IStatus> multimap = ArrayListMultimap.create();
		for (IStore store : StoreCore.getDefault().getStoreModel().getStores()) {
			List<IItem> itemList = store.getItemList();
			monitor.beginTask("Validating", itemList.size());
			for (IItem item : itemList) {
				// Passing checks put null values into the multimap, which ArrayListMultimap
				// allows, so readers must skip nulls when looking for errors.
				multimap.put(item, forName(item).validate());
				// Each check has its own try. A failure in one, such as bad image data or a failed
				// download, is recorded as an error for this item, and the remaining checks still
				// run.
				try {
					// check icon
					byte[] iconBytes = Base64.decodeBase64(item.getImageData()
							.getBytes("ASCII"));
					// Empty is false, so the icon must be present.
					checkImage(item, iconBytes, true, multimap, false);
				} catch (Throwable t) {
					multimap.put(item, Statuses.getErrorStatus(t, null, null));
				}
				try {
					// check screenshots
					StoreBinaryData b = StoreCore.getDefault()
							.getScreenshotsBinary(item);
					// The binary is written to a temp file because the validators work on files.
					File tmp = File.createTempFile("store", "zip");
					try {
						b.write(Files.asByteSink(tmp));
						multimap.put(item, forScreenshotsFile(tmp, false)
								.validate());
					} finally {
						// The delete runs in finally, so a throwing write or validation does not
						// leave the temp file behind. The delete result is ignored.
						tmp.delete();
					}
				} catch (Throwable t) {
					multimap.put(item, Statuses.getErrorStatus(t, null, null));
				}
				try {
					// check thumbnail
					byte[] thumbnailBytes = Base64.decodeBase64(item
							.getThumbnailData().getBytes("ASCII"));
					checkImage(item, thumbnailBytes, false, multimap, false);
				} catch (Throwable t) {
					multimap.put(item, Statuses.getErrorStatus(t, null, null));
				}
				// Version results are keyed by the version object and item results by the item, so
				// one multimap holds both.
				for (IVersion version : item.getVersionList()) {
					multimap.put(version, forName(version).validate());
					multimap.put(version,
							forToolVersions(version, versionNames).validate());
					// Only archives the version declares are fetched and checked. A version
					// without them gets no status for them.
					if (version.hasBinary()) {
						try {
							StoreBinaryData b = StoreCore.getDefault()
									.getBinary(version);
							File tmp = File.createTempFile("store", ".zip");
							try {
								b.write(Files.asByteSink(tmp));
								multimap.put(version,
										forBinaryFile(tmp, item.getResourceType(),
												false).validate());
							} finally {
								tmp.delete();
							}
						} catch (Throwable t) {
							multimap.put(version,
									Statuses.getErrorStatus(t, null, null));
						}
					}
					if (version.hasSampleProject()) {
						try {
							StoreBinaryData b = StoreCore.getDefault()
									.getSampleProjectBinary(version);
							File tmp = File.createTempFile("store", ".zip");
							try {
								b.write(Files.asByteSink(tmp));
								// The nature comes from the owning item's resource type. If the
								// factory throws on it, the catch below records the error against
								// the version.
								multimap.put(
										version,
										forIfmlSampleProjectFile(
												tmp,
												false,
												version.getItem().getResourceType().getIfmlNature()).validate());
							} finally {
								tmp.delete();
							}
						} catch (Throwable t) {
							multimap.put(version,
									Statuses.getErrorStatus(t, null, null));
						}
					}
					if (version.hasStyleProject()) {
						try {
							StoreBinaryData b = StoreCore.getDefault()
									.getStyleProjectBinary(version);
							File tmp = File.createTempFile("store", ".zip");
							try {
								b.write(Files.asByteSink(tmp));
								multimap.put(
										version,
										forIfmlStyleProjectFile(
												tmp,
												false,
												version.getItem().getResourceType().getIfmlNature()).validate());
							} finally {
								tmp.delete();
							}
						} catch (Throwable t) {
							multimap.put(version,
									Statuses.getErrorStatus(t, null, null));
						}
					}
					if (version.hasTemplates()) {
						try {
							StoreBinaryData b = StoreCore.getDefault()
									.getTemplatesBinary(version);
							File tmp = File.createTempFile("store", ".zip");
							try {
								b.write(Files.asByteSink(tmp));
								multimap.put(
										version,
										forTemplatesFile(tmp, false,
												version.getItem().getResourceType().getIfmlNature()).validate());
							} finally {
								tmp.delete();
							}
						} catch (Throwable t) {
							multimap.put(version,
									Statuses.getErrorStatus(t, null, null));
						}
					}
				}
				monitor.worked(1);
			}
		}
		return multimap;
	}

	/**
	 * Writes the decoded bytes to a temporary PNG so the file-based image validators can check
	 * them. The icon flag selects the icon or thumbnail validator, and the result is stored under
	 * the item.
	 */
	private static void checkImage(IItem item, byte[] bytes, boolean icon,
			ListMultimap<Object, IStatus> multimap, boolean empty)
			throws IOException {
		File tmp = File.createTempFile("store", ".png");
		try {
			Files.write(bytes, tmp);
			if (icon) {
				multimap.put(item, forIconFile(tmp, empty).validate());
			} else {
				multimap.put(item, forThumbnailFile(tmp, empty).validate());
			}
		} finally {
			tmp.delete();
		}
	}

}
