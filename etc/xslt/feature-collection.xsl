<?xml version="1.0" encoding="UTF-8"?>
<!-- GetFeature reply: the FeatureCollection -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:misp="http://www.infosharp.org/misp">
  <xsl:template match="/">
    <xsl:copy-of select="(//misp:FeatureCollection)[1]"/>
  </xsl:template>
</xsl:stylesheet>
