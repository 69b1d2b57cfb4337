<?xml version="1.0" encoding="UTF-8"?>
<!-- LibreOffice flat XML (OpenDocument Text) to TEI: each heading opens a div; headings become
     head, paragraphs p. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
    xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0"
    xmlns="http://www.tei-c.org/ns/1.0" exclude-result-prefixes="office text">

  <xsl:output method="xml" indent="yes"/>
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
          <xsl:for-each-group select="//office:text//(text:h|text:p)" group-starting-with="text:h">
            <div>
              <xsl:for-each select="current-group()">
                <xsl:element name="{if (self::text:h) then 'head' else 'p'}"><xsl:value-of select="."/></xsl:element>
              </xsl:for-each>
            </div>
          </xsl:for-each-group>
        </body>
      </text>
    </TEI>
  </xsl:template>

</xsl:stylesheet>
