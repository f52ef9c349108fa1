<?xml version="1.0" encoding="UTF-8"?>
<!-- Preview: any XML document as a nested list of its elements, attributes and texts. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title><xsl:value-of select="name(*)"/></title>
				<style type="text/css">body { font-family: sans-serif; font-size: 10pt; } ul { list-style: none; margin: 0; padding-left: 1.5em; } .name { color: #31609c; font-weight: bold; } .attr { color: #808080; }</style>
			</head>
			<body>
				<ul><xsl:apply-templates select="*"/></ul>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="*">
		<li>
			<span class="name"><xsl:value-of select="name()"/></span>
			<xsl:for-each select="@*">
				<xsl:text> </xsl:text>
				<span class="attr"><xsl:value-of select="name()"/>="<xsl:value-of select="."/>"</span>
			</xsl:for-each>
			<xsl:for-each select="text()[normalize-space(.) != '']">
				<xsl:text> </xsl:text>
				<span><xsl:value-of select="."/></span>
			</xsl:for-each>
			<xsl:if test="*">
				<ul><xsl:apply-templates select="*"/></ul>
			</xsl:if>
		</li>
	</xsl:template>
</xsl:stylesheet>
