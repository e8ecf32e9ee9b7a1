<?xml version="1.0" encoding="UTF-8"?>
<!-- csvx rows and columns (either csvx namespace) into CSV lines, every value quoted -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <xsl:for-each select="//*[local-name() = 'row']">
      <xsl:for-each select="*[local-name() = 'column']">
        <xsl:if test="position() &gt; 1">,</xsl:if>
        <xsl:text>"</xsl:text>
        <xsl:call-template name="quote"><xsl:with-param name="value" select="string(.)"/></xsl:call-template>
        <xsl:text>"</xsl:text>
      </xsl:for-each>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
  <!-- a quote inside a value is doubled -->
  <xsl:template name="quote">
    <xsl:param name="value"/>
    <xsl:choose>
      <xsl:when test="contains($value, '&quot;')">
        <xsl:value-of select="substring-before($value, '&quot;')" disable-output-escaping="yes"/>
        <xsl:text>""</xsl:text>
        <xsl:call-template name="quote"><xsl:with-param name="value" select="substring-after($value, '&quot;')"/></xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$value" disable-output-escaping="yes"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
