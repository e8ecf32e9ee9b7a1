<?xml version="1.0" encoding="UTF-8"?>
<!-- A FeatureCollection into a Transaction/Insert of its features; a SOAP reply into its Body content -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:misp="http://www.infosharp.org/misp" xmlns:gml="http://www.opengis.net/gml"
    xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
  <xsl:template match="/misp:FeatureCollection">
    <misp:Transaction>
      <misp:Insert>
        <xsl:copy-of select="gml:featureMember/*"/>
      </misp:Insert>
    </misp:Transaction>
  </xsl:template>
  <xsl:template match="/soap:Envelope">
    <xsl:copy-of select="soap:Body/*"/>
  </xsl:template>
</xsl:stylesheet>
