/*
 * Finds a project's CydeRex.properties file and replaces ${name} placeholders in strings with
 * values from it. The constructor tries three locations in order: the classes folder, the
 * project's _ROOT.jar conf folder, and, if Model.wr exists, the same jar path under the sibling
 * project named by its enterpriseProject attribute. The chosen file need not exist.
 * resolveVariables reloads the properties on every call.
 */
package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.eclipse.core.runtime.Statuses;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.CoreException;

/**
 * Resolves any variables referenced in the configuration load path.
 */
public class WorkspaceVariableResolver {

	/**
	 * The lazy group stops at the first closing brace, so "${a}/${b}" gives two matches, "a" and
	 * "b", not one.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");
	
	private final File wrPropFile;

	public WorkspaceVariableResolver(File projectDir) throws CoreException {
		File temp = new File(projectDir, "WebContent/WEB-INF/classes/CydeRex.properties");
		if(!temp.exists()) {
			temp = new File(projectDir, "WebContent/" + projectDir.getName() + "_ROOT.jar/conf/CydeRex.properties");
			if(!temp.exists()) {
				File modelFile = new File(projectDir, "Model.wr");
				if(modelFile.exists()) {
					try {
						SAXReader reader = new SAXReader();
						// Do not resolve external entities
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Document document = reader.read(modelFile);
						String epProject = document.getRootElement().valueOf("@enterpriseProject");
						// The enterprise project is resolved as a sibling of the current project
						// directory.
						projectDir = new File(projectDir.getParentFile(), epProject);
						temp = new File(projectDir, "WebContent/" + projectDir.getName() + "_ROOT.jar/conf/CydeRex.properties");
					} catch (Exception e) {
						throw new CoreException(Statuses.getErrorStatus(e, "An error occurred locating CydeRex.properties file", XsdUIPlugin.getDefault().getBundle()));
					}
				}
			}
		}
		wrPropFile = temp;
	}

	/**
	 * @param value
	 *            the configuration load path
	 * @return the resolved configuration load path
	 * @throws Exception
	 *            if the properties file cannot be read
	 */
	public String resolveVariables(String value) throws Exception {
		// A missing file or a blank value returns the input unchanged, without reading anything.
		if (wrPropFile.exists() && !Strings2.isBlank(value)) {
			Properties props = new Properties();
			InputStream input = null;
			try {
				input = new FileInputStream(wrPropFile);
				props.load(input);
			} finally {
				Closeables2.closeQuietly(input);
			}
			Matcher matcher = VAR_PATTERN.matcher(value);
			int i = 0;
			StringBuilder builder = new StringBuilder();
			while (matcher.find()) {
				String replacement = props.getProperty(matcher.group(1));
				builder.append(value.substring(i, matcher.start()));
				// Unknown names stay verbatim, so "${x}/lib" with no x property stays "${x}/lib".
				if (replacement == null) {
					builder.append(matcher.group(0));
				} else {
					builder.append(replacement);
				}
				i = matcher.end();
			}
			// Copies the text after the last match, or the whole value if nothing matched.
			builder.append(value.substring(i, value.length()));
			return builder.toString();
		}
		return value;
	}

}
