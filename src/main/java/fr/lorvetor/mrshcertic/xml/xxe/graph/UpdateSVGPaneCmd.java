/*
 * Command that loads a local file into the pane stored in svgPane by SVGPane.initApp; prepare
 * accepts every call.
 */
package fr.lorvetor.mrshcertic.xml.xxe.graph;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

public class UpdateSVGPaneCmd extends CommandBase {

    public static SVGPane svgPane;
    static String CMD_ID = "updateSVGGraph";
    
    public UpdateSVGPaneCmd() {}
    
    @Override
    public boolean prepare(DocumentView docView, String parameter, int x, int y) {
        return true;
    }
    
    @Override
    public Object execute(DocumentView docView, String parameter, int x, int y) {
        svgPane.draw("file://" + parameter);
        return this;
    }
    
}
