<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts a 4.x unit descriptor (base/descriptor.xml) into a 5.x Unit.xml -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>
	<xsl:template match="/unit-descriptor">
		<Unit name="{@tag-name}" type="{@type}">
			<xsl:for-each select="@*[name() != 'tag-name' and name() != 'type' and name() != 'tree-icon-file' and name() != 'diagram-icon-file']">
				<Property name="{name()}" value="{.}"/>
			</xsl:for-each>
			<xsl:apply-templates select="sub-unit"/>
		</Unit>
	</xsl:template>
	<xsl:template match="sub-unit">
		<SubUnit name="{@tag-name}">
			<xsl:apply-templates select="sub-unit"/>
		</SubUnit>
	</xsl:template>
</xsl:stylesheet>
