<?xml version="1.0" encoding="UTF-8"?>
<!-- A GetFeature request: only the features after transaction $transactionId -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:misp="http://www.infosharp.org/misp">
  <xsl:param name="transactionId"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="misp:Filter">
    <xsl:copy>
      <misp:And>
        <misp:PropertyIsGreaterThan>
          <misp:PropertyName>@_transaction_id_</misp:PropertyName>
          <misp:Literal><xsl:value-of select="$transactionId"/></misp:Literal>
        </misp:PropertyIsGreaterThan>
        <xsl:copy-of select="*"/>
      </misp:And>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
