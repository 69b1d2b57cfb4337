(: PDDN index of persons: every TEI person with an xml:id in the listPerson elements of the
   database $db, labelled by its first persName; persName elements that carry their own xml:id
   (name forms) are nested entries. The caller appends local:listPersons('db'). :)
declare function local:listPersons($db as xs:string) as element(toc) {
  <toc>{
    for $p in collection($db)//*:listPerson//*:person[@xml:id]
    let $file := tokenize(base-uri($p), '/')[last()]
    return <entry xml:id="{$p/@xml:id}" file="{$file}">{
      normalize-space(string-join(($p/*:persName, $p)[1]//text(), ' ')),
      for $n in $p/*:persName[@xml:id]
      return <entry xml:id="{$n/@xml:id}" file="{$file}">{normalize-space(string-join($n//text(), ' '))}</entry>
    }</entry>
  }</toc>
};
