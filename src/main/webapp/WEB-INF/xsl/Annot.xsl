<?xml version="1.0" encoding="UTF-8"?>
<!-- The annotation stylesheet the print servlet applies to annotation XML (filenetGroup set):
     in its plainest form it copies the annotations unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
