<?xml version="1.0" encoding="UTF-8"?>
<!-- XHTML fragment to XSL-FO: the body becomes one block with role "html:body" (HtmlProcessor keeps only that block). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:h="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="h">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <fo:root><xsl:apply-templates select="h:html/h:body"/></fo:root>
  </xsl:template>

  <xsl:template match="h:body">
    <fo:block role="html:body" linefeed-treatment="preserve"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="h:p|h:div">
    <fo:block space-after="2pt"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="h:h1|h:h2|h:h3|h:h4|h:h5|h:h6">
    <fo:block font-weight="bold" space-after="2pt"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="h:b|h:strong">
    <fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="h:i|h:em">
    <fo:inline font-style="italic"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="h:u">
    <fo:inline text-decoration="underline"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="h:ul|h:ol">
    <fo:list-block provisional-distance-between-starts="12pt"><xsl:apply-templates select="h:li"/></fo:list-block>
  </xsl:template>

  <xsl:template match="h:li">
    <fo:list-item>
      <fo:list-item-label end-indent="label-end()">
        <fo:block>
          <xsl:choose>
            <xsl:when test="parent::h:ol"><xsl:number/>.</xsl:when>
            <xsl:otherwise>-</xsl:otherwise>
          </xsl:choose>
        </fo:block>
      </fo:list-item-label>
      <fo:list-item-body start-indent="body-start()"><fo:block><xsl:apply-templates/></fo:block></fo:list-item-body>
    </fo:list-item>
  </xsl:template>

  <!-- Any other element (span, font, a, ...) keeps only its content. -->
  <xsl:template match="h:*">
    <xsl:apply-templates/>
  </xsl:template>
</xsl:stylesheet>
