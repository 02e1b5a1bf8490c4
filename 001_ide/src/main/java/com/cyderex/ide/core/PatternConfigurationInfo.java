/*
 * Holds the formatting settings of one value type for one locale and turns them into java.text
 * formats. The settings come from a model element's attributes, from another instance with a new
 * locale, or from the JDK defaults for the locale and type. The static builders then read them
 * through the getters to produce a DecimalFormat, either from an explicit pattern or from the
 * digit counts and grouping flag. Digit counts are kept as strings and are parsed only when a
 * format is built.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPatternConfiguration;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public final class PatternConfigurationInfo {
	private final Locale locale;
	private final String type;
	private boolean deviceDefault;
	private String pattern = "";
	private boolean useNumberPattern;
	private String maxDecimal = "";
	private String minDecimal = "";
	private String minInteger = "";
	private boolean useThousandSeparator;

	/**
	 * Model constructor
	 */
	public PatternConfigurationInfo(IPatternConfiguration patternConf) {
		// The configuration element's parent is cast to a locale element, so a parent of another
		// type throws ClassCastException; language and country come from that parent's attributes.
		ILocale localeElement = (ILocale) patternConf
				.getParentElement();
		this.locale = new Locale(localeElement.valueOf("@language"),
				localeElement.valueOf("@country"));
		this.type = patternConf.valueOf("@type");
		// Each boolean flag is true only for the exact string "true"; any other attribute value
		// gives false.
		this.useNumberPattern = "true".equals(patternConf
				.valueOf("@useNumberPattern"));
		this.deviceDefault = "true".equals(patternConf
				.valueOf("@deviceDefault"));
		this.pattern = patternConf.valueOf("@pattern");
		this.maxDecimal = patternConf.valueOf("@maxDecimal");
		this.minDecimal = patternConf.valueOf("@minDecimal");
		this.minInteger = patternConf.valueOf("@minInteger");
		this.useThousandSeparator = "true".equals(patternConf
				.valueOf("@useThousandSeparator"));
	}

	/**
	 * Copy constructor with a different locale
	 */
	public PatternConfigurationInfo(PatternConfigurationInfo info, Locale locale) {
		// Copies every setting except the locale, which is replaced by the given one.
		this.locale = locale;
		this.type = info.type;
		this.deviceDefault = info.deviceDefault;
		this.pattern = info.pattern;
		this.useNumberPattern = info.useNumberPattern;
		this.maxDecimal = info.maxDecimal;
		this.minDecimal = info.minDecimal;
		this.minInteger = info.minInteger;
		this.useThousandSeparator = info.useThousandSeparator;
	}

	/**
	 * Constructor using the default formats of the locale
	 */
	public PatternConfigurationInfo(String type, Locale locale,
			boolean deviceDefault) {
		this.locale = locale;
		this.type = type;
		this.deviceDefault = deviceDefault;
		// Each supported type fills only the fields it needs, and the rest keep their empty-string
		// or false defaults. Dates and times take the locale's SHORT and MEDIUM SimpleDateFormat
		// patterns; numbers take the locale's default NumberFormat.
		if (type.equals("date")) {
			SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance(SimpleDateFormat.SHORT, locale);
			// defaultString turns a null pattern into "", so pattern stays non-null for equals.
			this.pattern = StringUtils.defaultString(format.toPattern());
		} else if (type.equals("float") || type.equals("decimal")) {
			NumberFormat format = DecimalFormat.getInstance(locale);
			// Digit limits are stored as decimal strings. For example, a locale default of 3
			// maximum fraction digits is stored as "3", which buildDecimalFormat later parses
			// back.
			this.maxDecimal = Integer.toString(format.getMaximumFractionDigits());
			this.minDecimal = Integer.toString(format.getMinimumFractionDigits());
			this.minInteger = Integer.toString(format.getMinimumIntegerDigits());
			this.useThousandSeparator = format.isGroupingUsed();
		} else if (type.equals("integer")) {
			NumberFormat format = DecimalFormat.getInstance(locale);
			// Only minimum integer digits and grouping are kept from this temporary format, so
			// maxDecimal and minDecimal stay "".
			format.setParseIntegerOnly(true);
			this.minInteger = Integer.toString(format.getMinimumIntegerDigits());
			this.useThousandSeparator = format.isGroupingUsed();
		} else if (type.equals("time")) {
			SimpleDateFormat format = (SimpleDateFormat) DateFormat
					.getTimeInstance(DateFormat.MEDIUM, locale);
			this.pattern = StringUtils.defaultString(format.toPattern());
		} else if (type.equals("timestamp")) {
			SimpleDateFormat format = (SimpleDateFormat) DateFormat
					.getDateTimeInstance(SimpleDateFormat.SHORT,
							SimpleDateFormat.MEDIUM, locale);
			this.pattern = StringUtils.defaultString(format.toPattern());
		} else if (type.equals("boolean")) {
			// Italian locales get their own pair of words, and every other language gets the
			// English pair.
			if ("it".equals(locale.getLanguage())) {
				pattern = "si|no";
			} else {
				pattern = "yes|no";
			}
		} else {
			// Any other type string is rejected, so this constructor only yields the six listed
			// types.
			throw new IllegalArgumentException(
					"Unsupported type: " + type);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null. String fields are compared by calling equals on
		// this instance's values, so those values must be non-null, while the other instance's
		// values may be null.
		if (!(obj instanceof PatternConfigurationInfo)) {
			return false;
		}
		PatternConfigurationInfo otherInfo = (PatternConfigurationInfo) obj;
		if (type.equals(otherInfo.type)
				&& deviceDefault == otherInfo.deviceDefault
				&& useNumberPattern == otherInfo.useNumberPattern
				&& pattern.equals(otherInfo.pattern)
				&& maxDecimal.equals(otherInfo.maxDecimal)
				&& minDecimal.equals(otherInfo.minDecimal)
				&& minInteger.equals(otherInfo.minInteger)
				&& useThousandSeparator == otherInfo.useThousandSeparator) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so locale is left out here too.
		return Arrays.hashCode(new Object[] { type, deviceDefault,
				useNumberPattern, pattern, maxDecimal, minDecimal, minInteger,
				useThousandSeparator });
	}

	public String getType() {
		return this.type;
	}

	public String getMaxDecimal() {
		return this.maxDecimal;
	}

	public void setMaxDecimal(String maxDecimal) {
		this.maxDecimal = maxDecimal;
	}

	public String getMinDecimal() {
		return this.minDecimal;
	}

	public void setMinDecimal(String minDecimal) {
		this.minDecimal = minDecimal;
	}

	public String getMinInteger() {
		return this.minInteger;
	}

	public void setMinInteger(String minInteger) {
		this.minInteger = minInteger;
	}

	public String getPattern() {
		return this.pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean isUseThousandSeparator() {
		return this.useThousandSeparator;
	}

	public void setUseThousandSeparator(boolean useThousandSeparator) {
		this.useThousandSeparator = useThousandSeparator;
	}

	public boolean isUseNumberPattern() {
		return this.useNumberPattern;
	}

	public void setUseNumberPattern(boolean useNumberPattern) {
		this.useNumberPattern = useNumberPattern;
	}

	public boolean isDeviceDefault() {
		return this.deviceDefault;
	}

	public void setDeviceDefault(boolean deviceDefault) {
		this.deviceDefault = deviceDefault;
	}

	public Locale getLocale() {
		return this.locale;
	}

	/**
	 * Builds an integer format with no fraction digits, using either the stored pattern or the
	 * minimum integer digits and grouping flag. Any failure gives null instead of a format, such
	 * as an empty pattern while useNumberPattern is set or a non-numeric minInteger like "".
	 */
	public final static DecimalFormat buildIntegerFormat(
			PatternConfigurationInfo patternInfo) {
		try {
			Locale locale = patternInfo.getLocale();
			DecimalFormat format = (DecimalFormat) DecimalFormat
					.getInstance(locale);
			// If a pattern is applied below, its own fraction digits replace these zeros.
			format.setMaximumFractionDigits(0);
			format.setMinimumFractionDigits(0);
			if (patternInfo.isUseNumberPattern()) {
				String pattern = patternInfo.getPattern();
				// A null or empty pattern throws IllegalStateException, which the catch turns into
				// a null result.
				Preconditions.checkState(!Strings.isNullOrEmpty(pattern));
				format.applyPattern(pattern);
			} else {
				format.setMinimumIntegerDigits(Integer.parseInt(patternInfo
						.getMinInteger()));
				if (patternInfo.isUseThousandSeparator()) {
					// With grouping size 3, 1234567 formats as 1,234,567 in an English locale.
					format.setGroupingSize(3);
					format.setGroupingUsed(true);
				} else {
					format.setGroupingSize(0);
					format.setGroupingUsed(false);
				}
				// Rebuilds the format from the pattern text of the settings just made, so its
				// state is exactly what that pattern expresses.
				String pattern = format.toPattern();
				format.applyPattern(pattern);
			}
			return format;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Follows the same flow as buildIntegerFormat, but takes fraction digits from the pattern or
	 * from maxDecimal and minDecimal. For example, max "2", min "1", minInteger "1" with grouping
	 * formats 1234.5 as 1,234.5 in an English locale; any failure returns null.
	 */
	public final static DecimalFormat buildDecimalFormat(
			PatternConfigurationInfo patternInfo) {
		try {
			Locale locale = patternInfo.getLocale();
			DecimalFormat format = (DecimalFormat) DecimalFormat
					.getInstance(locale);
			if (patternInfo.isUseNumberPattern()) {
				String pattern = patternInfo.getPattern();
				Preconditions.checkState(!Strings.isNullOrEmpty(pattern));
				format.applyPattern(pattern);
			} else {
				// Max is set before min, and DecimalFormat raises the maximum when a larger
				// minimum is set. So max "1" with min "2" ends with both at 2.
				format.setMaximumFractionDigits(Integer.parseInt(patternInfo
						.getMaxDecimal()));
				format.setMinimumFractionDigits(Integer.parseInt(patternInfo
						.getMinDecimal()));
				format.setMinimumIntegerDigits(Integer.parseInt(patternInfo
						.getMinInteger()));
				if (patternInfo.isUseThousandSeparator()) {
					format.setGroupingSize(3);
					format.setGroupingUsed(true);
				} else {
					format.setGroupingSize(0);
					format.setGroupingUsed(false);
				}
				String pattern = format.toPattern();
				format.applyPattern(pattern);
			}
			return format;
		} catch (Throwable t) {
			return null;
		}
	}
}
