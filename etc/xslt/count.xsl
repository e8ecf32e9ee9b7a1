<?xml version="1.0" encoding="UTF-8"?>
<!-- GetFeature reply of mode='count': the number -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:misp="http://www.infosharp.org/misp">
  <xsl:template match="/">
    <xsl:value-of select="//misp:FeatureCollection/@numberOfFeatures"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
