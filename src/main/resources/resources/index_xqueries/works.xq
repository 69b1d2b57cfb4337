(: PDDN index of works: every TEI bibl with an xml:id in the listBibl elements of the database
   $db, labelled by its first title. The caller appends local:listWorks('db'). :)
declare function local:listWorks($db as xs:string) as element(toc) {
  <toc>{
    for $b in collection($db)//*:listBibl//*:bibl[@xml:id]
    return <entry xml:id="{$b/@xml:id}" file="{tokenize(base-uri($b), '/')[last()]}">{
      normalize-space(string-join(($b/*:title, $b)[1]//text(), ' '))
    }</entry>
  }</toc>
};
