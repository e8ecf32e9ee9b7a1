<?xml version="1.0" encoding="UTF-8"?>
<!-- An XML schema into the register request -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:misp="http://www.infosharp.org/misp">
  <xsl:template match="/">
    <misp:RegisterFeatureType>
      <xsl:copy-of select="xsd:schema"/>
    </misp:RegisterFeatureType>
  </xsl:template>
</xsl:stylesheet>
