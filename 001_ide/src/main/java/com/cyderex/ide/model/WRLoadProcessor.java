/*
 * Checks or stamps the integrity attributes of a loaded webml model root. In check mode, which is
 * what process uses, it compares stored values with freshly computed ones and throws MFException
 * when they disagree. In update mode (onlyCheck false) it writes the expected values back instead.
 * doProcessCRCs runs three stages in a fixed order: the tool version on a WebProject root, then
 * the control value on the WebModel element, then the edtLvl/edtLvlCtrl pair. Project natures
 * decide whether the control and editing-level attributes are kept or cleared.
 */
package com.cyderex.ide.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.base.Version;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.UnsupportedProjectTypeExceptionHelper;
import com.cyderex.commons.mf.model.AbstractMFLoadProcessor;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class WRLoadProcessor extends AbstractMFLoadProcessor {

	private static final boolean DEBUG = Configuration.DEBUG;
	/**
	 * One exception instance shared by every failed control check and every unexpected error. Its
	 * stack trace is emptied in the static block, so the shared object carries no frames from the
	 * first thrower.
	 */
	private static final MFException CHECK_FAILED_EXCEPTION = new MFException("Check failed");
	static {
		CHECK_FAILED_EXCEPTION.setStackTrace(new StackTraceElement[0]);
	}
	/**
	 * Day stamp (four-digit year, month, day) appended to baseVersion and to edtLvl.
	 */
	private final static SimpleDateFormat CRC_SDF = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Separates the edition id from the rest in edtLvl and in the decoded edtLvlCtrl. Parsing
	 * keeps only the text before its first occurrence.
	 */
	private static final String SEPARATOR_EDITING_LEVEL = " # ";

	public WRLoadProcessor() {
		super("webml");
	}

	/**
	 * Load-time entry. It runs in check-only mode, so nothing is written and any mismatch surfaces
	 * as an MFException.
	 */
	@Override
	public void process(IMFRootElement rootElem, IProject project)
			throws MFException {
		processCRC(rootElem, true, project);
	}

	/**
	 * Callers only ever see MFException. An MFException passes through unchanged, while any other
	 * Throwable, including unchecked ones from Preconditions, is logged and replaced by
	 * CHECK_FAILED_EXCEPTION.
	 */
	static void processCRC(IMFRootElement rootElem, boolean onlyCheck, IProject project) throws MFException {
		try {
			doProcessCRCs(rootElem, onlyCheck, project);
		} catch (MFException e) {
			throw e;
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			throw CHECK_FAILED_EXCEPTION;
		}
	}

	/**
	 * A WebProject root yields its WebModel child and a WebModel root yields itself. Any other tag
	 * returns null, which makes doProcessCRCs skip the control and editing-level stages.
	 */
	private static MFElement getWebModelElement(IMFRootElement rootElem) {
		String tag = rootElem.getQName().getQualifiedName();
		if ("WebProject".equals(tag)) {
			return (MFElement)rootElem.selectSingleElement("WebModel");
		} else if ("WebModel".equals(tag)) {
			return (MFElement)rootElem;
		}
		return null;
	}

	private static void doProcessCRCs(IMFRootElement rootElem, boolean onlyCheck, IProject project) throws MFException {
		// With no active configuration this throws NullPointerException, which processCRC reports
		// as the check-failed exception.
		Configuration conf = Preconditions.checkNotNull(Engine.getCurrentConfiguration(), "Configuration no available!");
		if (DEBUG) {
			System.err.println("processCRC ("+(onlyCheck ? "CHECK CRC" : "UPDATE BV&CRC")+")\nConfiguration:\n"+conf);
		}
		// update per Tool change
		if ("WebProject".equals(rootElem.getQualifiedName())) {
			doProcessToolVersion(rootElem, onlyCheck, conf, project);
		}
		// gestione baseVersion e control
		MFElement webModel = getWebModelElement(rootElem);
		if (webModel == null) {
			return;
		}
		doProcessCRCvalue(webModel, onlyCheck, conf, project);
		// gestione edtLvl e edtLvlCtrl
		doProcessEditingLevel(webModel, onlyCheck, conf, project);
	}

	/**
	 * Keeps the control attribute equal to the value computeControlValue derives from the whole
	 * document. Update mode may first stamp a baseVersion, and check mode throws when the stored
	 * value differs from the expected one.
	 */
	private static void doProcessCRCvalue(MFElement webModel, boolean onlyCheck, Configuration conf, IProject project) throws MFException {
		// gestione baseVersion
		if (!onlyCheck) {
			if (conf.isForceCRC()) {
				String baseVersion = webModel.valueOf("@baseVersion");
				if (DEBUG) {
					System.err.println("currentBaseVersion='"+baseVersion+"'");
				}
				// An existing baseVersion is kept. Only an empty or missing one gets
				// ProductUtils.VERSION, a dot and the day stamp, and only when the configuration
				// forces CRC.
				if (Strings.isNullOrEmpty(baseVersion)) {
					baseVersion = ProductUtils.VERSION+"."+CRC_SDF.format(new Date());
					webModel.setAttribute("baseVersion", baseVersion);
					if (DEBUG) {
						System.err.println("Set newBaseVersion='"+baseVersion+"'");
					}
				}
			}
		}

		//gestione control
		boolean isWebProjectOrMainEnterpriseProject = project != null
				&& (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature"));
		String expectedControlValue;
		// For Enterprise, wr-project or Web natures the expected value is computed. For any other
		// project, or a null project, the expected value is empty and both control and baseVersion
		// are removed, in check mode as well.
		if (isWebProjectOrMainEnterpriseProject) {
			expectedControlValue = WebMLModelConverter.computeControlValue(webModel.getDOMDocument()).controlCodeValue;
		} else {
			expectedControlValue = "";
			IMFModelConverter modelConverter = MFRegistry.getModelConverter("webml");
			boolean checkModifyAccessEnabled =  modelConverter.isEnabledCheckModifyAccess();
			// Modify-access checking on the shared webml converter is switched off only around the
			// two removals. It is restored in finally even when setAttribute throws.
			try {
				modelConverter.setEnabledCheckModifyAccess(false);
				// se non c'e' un progetto di tipo Enterprise non ho bisogno di controllo ce
				// quindi annullo sempre control, baseVersion
				webModel.setAttribute("control", null);
				webModel.setAttribute("baseVersion", null);
			} finally {
				modelConverter.setEnabledCheckModifyAccess(checkModifyAccessEnabled);
			}
		}
		String currentControlValue = webModel.valueOf("@control");
		// For projects without those natures the expected value is the empty string, so the check
		// passes only when the read value is empty too.
		boolean matches = currentControlValue.equals(expectedControlValue);
		if (DEBUG) {
			System.err.println("Equals? = "+matches+" :\ncurrentControlValue='"+currentControlValue+"'\nexpectedControlValue='"+expectedControlValue+"'");
		}
		if (matches) {
			// e' uguale non c'e' null da fare
			return;
		}
		// check fallito
		if (onlyCheck) {
			if (DEBUG) {
				CHECK_FAILED_EXCEPTION.printStackTrace();
			}
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				Logs.logWarning("Enterprise engine is not available", WRCorePlugin.getDefault().getBundle());
			}
			throw CHECK_FAILED_EXCEPTION;
		}
		webModel.setAttribute("control", expectedControlValue);
		if (DEBUG) {
			System.err.println("Set newControlValue='"+expectedControlValue+"'");
		}
	}

	/**
	 * Does nothing unless the configuration supports base edition levels and the running edition
	 * has a non-null editingLevel. Within that, edtLvl holds an edition id, the separator and a
	 * day stamp, while edtLvlCtrl holds a value from computeEditingControlValue. Check mode
	 * Base64-decodes edtLvlCtrl and reads the edition id before the separator.
	 */
	private static void doProcessEditingLevel(MFElement webModel, boolean onlyCheck, Configuration conf, IProject project) throws MFException {
		if (DEBUG) {
			System.err.println("Current edition = '"+WRUIStartupPlugin.EDITION_ID+"'");
		}
		if (!ConfigurationOptionsHelper.supportBaseEditionLevel()) {
			return;
		}
		if (WRUIStartupPlugin.EDITION_ID.editingLevel == null) {
			return;// no restritcion
		}
		int currentEditingLevel = WRUIStartupPlugin.EDITION_ID.editingLevel;
		// Mobile nature counts here, unlike in the control stage. For other projects both
		// attributes are removed, with modify access temporarily off, and no check is made.
		boolean editingLevelRequired = project != null
				&& (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"));
		if (!editingLevelRequired) {
			IMFModelConverter modelConverter = MFRegistry.getModelConverter("webml");
			boolean checkModifyAccessEnabled =  modelConverter.isEnabledCheckModifyAccess();
			try {
				modelConverter.setEnabledCheckModifyAccess(false);
				// se il progetto e' solo di tipo DM non setto nulla sulla parte base ma trovo la restrizione nella parte controllo
				// in questo modo piu' si abbassa l'edizione maggiori problemi ci sono nell'aprire il progetto, segnalando sempre l'id dell'edizione base
				// nel resoconto dei problemi
				webModel.setAttribute("edtLvlCtrl", null);
				webModel.setAttribute("edtLvl", null);
			} finally {
				modelConverter.setEnabledCheckModifyAccess(checkModifyAccessEnabled);
			}
			return;
		}
		//  il progetto e' di altro tipo, oltre all'attributo di controllo, gestisco anche l'attributo di contesto relativo al livello di editing
		String currentBaseEditingLevel = webModel.valueOf("@edtLvl");
		if (DEBUG) {
			System.err.println("current edtLvl = '"+currentBaseEditingLevel+"'");
		}
		WRUIStartupPlugin.EditionId currentBaseEdition;
		if (!Strings.isNullOrEmpty(currentBaseEditingLevel)) {
			// Keeps the id before the separator, e.g. "ID # yyyyMMdd" gives "ID".
			currentBaseEdition = WRUIStartupPlugin.EditionId.getEditionId(currentBaseEditingLevel.substring(0, currentBaseEditingLevel.indexOf(SEPARATOR_EDITING_LEVEL)));
		} else {
			currentBaseEdition = null;
		}
		if (DEBUG) {
			System.err.println("Edition base edition = '"+currentBaseEdition+"'");
		}
		// Update mode rewrites edtLvl only when the stored edition is unknown or its level differs
		// from the running one. For example, stored level 3 with running level 2 is replaced,
		// while 2 with 2 is kept. edtLvlCtrl is always recomputed afterwards, so it reflects the
		// edtLvl just written.
		if (!onlyCheck) {
			// copy base -> control
			boolean changeEditingLevel = true;
			if (currentBaseEdition != null && currentBaseEdition.editingLevel != null) {
				if (currentEditingLevel==currentBaseEdition.editingLevel) {
					// uguale non modifico base
					changeEditingLevel = false;
				}
			}
			if (changeEditingLevel) {
				String newBaseEditingLevel = WRUIStartupPlugin.EDITION_ID.id+SEPARATOR_EDITING_LEVEL+CRC_SDF.format(new Date());
				if (DEBUG) {
					System.err.println("Set new edtLvl = '"+newBaseEditingLevel+"'");
				}
				webModel.setAttribute("edtLvl", newBaseEditingLevel);
			}
			String crc = WebMLModelConverter.computeEditingControlValue(webModel.getDOMDocument()).controlCodeValue;
			if (DEBUG) {
				System.err.println("Set new edtLvlCtrl = '"+crc+"'");
			}
			webModel.setAttribute("edtLvlCtrl", crc);
			return;
		}
		// controllo integrita'
		String currentCRC = webModel.valueOf("@edtLvlCtrl");
		if (DEBUG) {
			System.err.println("Read edtLvlCtrl = '"+currentCRC+"'");
		}

		boolean existsCRC = !Strings.isNullOrEmpty(currentCRC);
		boolean existsBase = !Strings.isNullOrEmpty(currentBaseEditingLevel);
		// Both attributes must be present or both absent. One without the other raises
		// IllegalStateException, which processCRC reports as the check-failed exception.
		Preconditions.checkState(existsCRC == existsBase);
		// With neither attribute set the model carries no editing-level data, so nothing is
		// checked.
		if(!existsCRC && !existsBase) {
			// e' un modello vecchio
			// quindi non faccio controlli
			return;
		}

		currentCRC = decode(currentCRC);

		if (DEBUG) {
			System.err.println("Decoded edtLvlCtrl = '"+currentCRC+"'");
		}

		// The edition in the decoded control value must resolve and must be the same edition as
		// the one named in edtLvl. Any difference fails through Preconditions.
		WRUIStartupPlugin.EditionId editionCRC = WRUIStartupPlugin.EditionId.getEditionId(currentCRC.substring(0, currentCRC.indexOf(SEPARATOR_EDITING_LEVEL)));
		if (DEBUG) {
			System.err.println("Edition CRC = '"+editionCRC+"'");
		}
		Preconditions.checkNotNull(editionCRC);
		Preconditions.checkNotNull(currentBaseEdition);
		Preconditions.checkState(currentBaseEdition==editionCRC);

		if (editionCRC.editingLevel == null) {
			// no restrizioni
			return;
		}
		// Opening is refused only when the model's edition needs a higher level than the running
		// edition. For example, stored 3 with running 2 throws, while stored 2 with running 3
		// passes.
		if (editionCRC.editingLevel > currentEditingLevel) {
			// non posso aprire
			MFException e = new MFException(UnsupportedProjectTypeExceptionHelper.getException(editionCRC, project));
			e.setStackTrace(new StackTraceElement[0]);
			throw e;
		}
		// per il resto va
	}

	/**
	 * Update mode writes the running tool version into toolVersion when it differs. Check mode
	 * fails when the project was stamped by a newer tool, unless the webml version saved on disk
	 * differs from the in-memory one, which is treated as a webml upgrade.
	 */
	private static void doProcessToolVersion(IMFRootElement rootElement, boolean onlyCheck, Configuration conf, IProject project) throws MFException {
		Version toolVersion = ProductUtils.CYDEREX_VERSION.version;
		if (DEBUG) {
			System.err.println("Tool version = '"+toolVersion+"'");
		}
		Version currentVersionFromProject = readVersion(rootElement);
		if (DEBUG) {
			System.err.println("current project version toolVersion = '"+currentVersionFromProject+"'");
		}
		if (!onlyCheck) {
			boolean changeVersion = true;
			if (toolVersion.equals(currentVersionFromProject)) {
				// uguale non modifico
				changeVersion = false;
			}
			if (changeVersion) {
				if (DEBUG) {
					System.err.println("Set new toolVersion = '"+toolVersion+"'");
				}
				((MFElement)rootElement).setAttribute("toolVersion", toolVersion.toString());
			}
			return;
		}
		// check if the version of the tool is previous than the project
		if (toolVersion.compareTo(currentVersionFromProject) < 0) {
			InputStream input = null;
			try {
				// obtain the file from disk to have consistent information
				IFile file = project.getFile("Model.wr");
				input = file.getContents();

				String savedVersion = WebMLModelConverter.getWebMLVersion(new SAXReader().read(input));
				String memoryVersion = WebMLModelConverter.getWebMLVersion(((MFElement) rootElement).getDOMElement().getDocument());
				// check if there has been a Webml upgrade
				AbstractMFModelConverter modelConverter = (AbstractMFModelConverter) MFRegistry.getModelConverter("webml");
				if (modelConverter.compareVersions(savedVersion, memoryVersion) != 0) {
					// Webml upgrade -> disable other checks
					return;
				}
			} catch (Exception exception) {
				Logs.logError(exception, null);
			} finally {
				IOUtils.closeQuietly(input);
			}

			MFException e = new MFException(PreviousToolVersionExceptionHelper.getException(project));
			e.setStackTrace(new StackTraceElement[0]);
			throw e;
		}
	}

	/**
	 * Base64-decodes the ASCII bytes of value and returns them as ISO-8859-1 text. If a charset is
	 * unsupported it logs the error and returns the empty string.
	 */
	private static final String decode(final String value) {
		String result = "";
		try {
			String data = new String(value.getBytes("ASCII"));

			result = new String(Base64.decodeBase64(data.getBytes("ISO-8859-1")), "ISO-8859-1");

		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
		}
		return result;
	}

	/**
	 * A missing or empty toolVersion is treated as 0.0.0, so such a project compares as older than
	 * any later tool.
	 */
	private static final Version readVersion(IMFRootElement rootElement) {
		String versionString = rootElement.valueOf("@toolVersion");
		if (Strings.isNullOrEmpty(versionString)) {
			return Version.of("0.0.0");
		}
		return Version.of(versionString);
	}

	/**
	 * Returns true when the running tool is newer than the version stamped in the model, so the
	 * model can be saved with the new toolVersion.
	 */
	public static boolean forceDirty(IMFRootElement rootElement, IFile file) {
		Version currentProjectVersion = readVersion(rootElement);
		if (ProductUtils.CYDEREX_VERSION.version.compareTo(currentProjectVersion) > 0) {
			// permetti di salvare il progetto
			return true;
		}
		return false;
	}
}
