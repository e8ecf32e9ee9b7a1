<?xml version="1.0" encoding="UTF-8"?>
<!-- DescribeFeatureType reply: the xsd:schema -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
  <xsl:template match="/">
    <xsl:copy-of select="(//xsd:schema)[1]"/>
  </xsl:template>
</xsl:stylesheet>
