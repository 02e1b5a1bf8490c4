package com.cyderex.ide.ui.reports;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Keeps the parsing of report designs off the network: the JasperReports DTDs they declare are
 * resolved to an empty document (the designs are read, not validated). Other entities resolve as
 * usual.
 */
final class JasperReportEntityResolver implements EntityResolver {

	static final JasperReportEntityResolver INSTANCE = new JasperReportEntityResolver();

	private JasperReportEntityResolver() {
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		boolean jasper = (publicId != null && publicId.startsWith("-//JasperReports//")) //$NON-NLS-1$
				|| (systemId != null && systemId.contains("jasperreports") && systemId.endsWith(".dtd")); //$NON-NLS-1$ //$NON-NLS-2$
		if (!jasper) {
			return null;
		}
		InputSource source = new InputSource(new StringReader("")); //$NON-NLS-1$
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
