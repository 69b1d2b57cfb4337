<?xml version="1.0" encoding="UTF-8"?>
<!-- LibreOffice flat XML (OpenDocument Text) to TEI: each heading opens a div; headings become
     head, paragraphs p, footnotes note where they stand, italic spans hi rend="italic". -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
    xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0"
    xmlns:style="urn:oasis:names:tc:opendocument:xmlns:style:1.0"
    xmlns:fo="urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0"
    xmlns="http://www.tei-c.org/ns/1.0" exclude-result-prefixes="office text style fo">

  <xsl:output method="xml" indent="yes" suppress-indentation="p head"/>
  <xsl:param name="input_file"/>

  <xsl:template match="/">
    <TEI>
      <teiHeader>
        <fileDesc>
          <titleStmt><title><xsl:value-of select="(//text:h)[1]"/></title></titleStmt>
          <publicationStmt><p/></publicationStmt>
          <sourceDesc><p><xsl:value-of select="$input_file"/></p></sourceDesc>
        </fileDesc>
      </teiHeader>
      <text>
        <body>
          <xsl:for-each-group select="//office:text//(text:h|text:p)[not(ancestor::text:note)]" group-starting-with="text:h">
            <div>
              <xsl:for-each select="current-group()">
                <xsl:element name="{if (self::text:h) then 'head' else 'p'}"><xsl:apply-templates/></xsl:element>
              </xsl:for-each>
            </div>
          </xsl:for-each-group>
        </body>
      </text>
    </TEI>
  </xsl:template>

  <!-- the citation number is dropped -->
  <xsl:template match="text:note">
    <note><xsl:for-each select="text:note-body/text:p"><p><xsl:apply-templates/></p></xsl:for-each></note>
  </xsl:template>

  <xsl:template match="text:span[@text:style-name = //office:automatic-styles/style:style[style:text-properties/@fo:font-style = 'italic']/@style:name]">
    <hi rend="italic"><xsl:apply-templates/></hi>
  </xsl:template>

</xsl:stylesheet>
