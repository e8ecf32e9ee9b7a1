<?xml version="1.0" encoding="UTF-8"?>
<!-- GetCapabilities reply: one line {namespace}Type per feature type -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:wfs="http://www.opengis.net/wfs">
  <xsl:template match="/">
    <xsl:for-each select="//wfs:FeatureType/wfs:Name">
      <xsl:variable name="prefix" select="substring-before(., ':')"/>
      <xsl:value-of select="concat('{', namespace::*[name() = $prefix], '}', substring-after(., ':'))"/>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
