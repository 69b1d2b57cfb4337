(: PDDN index of places: every TEI place with an xml:id in the listPlace elements of the database
   $db, labelled by its first placeName. The caller appends local:listPlaces('db'). :)
declare function local:listPlaces($db as xs:string) as element(toc) {
  <toc>{
    for $p in collection($db)//*:listPlace//*:place[@xml:id]
    return <entry xml:id="{$p/@xml:id}" file="{tokenize(base-uri($p), '/')[last()]}">{
      normalize-space(string-join(($p/*:placeName, $p)[1]//text(), ' '))
    }</entry>
  }</toc>
};
