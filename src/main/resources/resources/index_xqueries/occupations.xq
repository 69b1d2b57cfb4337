(: PDDN index of occupations: every TEI nym with an xml:id in the listNym elements of the
   document $path ('db/document'), labelled by its first form. The caller appends
   local:listOccupations('db/document'). :)
declare function local:listOccupations($path as xs:string) as element(toc) {
  <toc>{
    for $n in doc($path)//*:listNym//*:nym[@xml:id]
    return <entry xml:id="{$n/@xml:id}" file="{tokenize(base-uri($n), '/')[last()]}">{
      normalize-space(string-join(($n/*:form, $n)[1]//text(), ' '))
    }</entry>
  }</toc>
};
