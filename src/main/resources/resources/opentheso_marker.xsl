<?xml version="1.0" encoding="UTF-8"?>
<!-- Index marker of an Opentheso concept, for the xsl property of an Opentheso index (a path under
     the add-on folder). Input: the concept $idc and its broader concepts (RDF/XML of
     api/expansion/concept, way=top). Output: nested TEI index elements, from the top concept down
     to $idc, each with the French term and the concept's URI. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
    xmlns:skos="http://www.w3.org/2004/02/skos/core#"
    xmlns:local="urn:local" xmlns="http://www.tei-c.org/ns/1.0"
    exclude-result-prefixes="rdf skos local">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="idc"/>
  <xsl:param name="idth"/>
  <xsl:param name="th"/>
  <xsl:param name="selection"/>
  <xsl:param name="host"/>
  <xsl:key name="concept" match="rdf:Description" use="@rdf:about"/>

  <xsl:template match="/">
    <xsl:call-template name="nest">
      <xsl:with-param name="chain" select="local:chain((//rdf:Description[*:identifier = $idc])[1])"/>
      <xsl:with-param name="name" select="$th"/>
    </xsl:call-template>
  </xsl:template>

  <!-- the concept's broader concepts, top first, then the concept -->
  <xsl:function name="local:chain" as="element()*">
    <xsl:param name="c" as="element()?"/>
    <xsl:sequence select="if ($c) then (local:chain(key('concept', $c/skos:broader/@rdf:resource, root($c))[1]), $c) else ()"/>
  </xsl:function>

  <xsl:template name="nest">
    <xsl:param name="chain" as="element()*"/>
    <xsl:param name="name"/>
    <index>
      <xsl:if test="$name != ''">
        <xsl:attribute name="indexName" select="$name"/>
      </xsl:if>
      <term ref="{$chain[1]/@rdf:about}" key="{$chain[1]/*:identifier}">
        <xsl:value-of select="($chain[1]/skos:prefLabel[@xml:lang = 'fr'], $chain[1]/skos:prefLabel)[1]"/>
      </term>
      <xsl:if test="$chain[2]">
        <xsl:call-template name="nest">
          <xsl:with-param name="chain" select="$chain[position() gt 1]"/>
        </xsl:call-template>
      </xsl:if>
    </index>
  </xsl:template>
</xsl:stylesheet>
