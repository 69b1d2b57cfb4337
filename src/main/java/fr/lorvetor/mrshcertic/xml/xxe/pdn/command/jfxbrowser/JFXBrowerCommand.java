package fr.lorvetor.mrshcertic.xml.xxe.pdn.command.jfxbrowser;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

import javax.swing.JFrame;

public class JFXBrowerCommand extends CommandBase
{

    /**
     * One browser frame is shared by every instance of this command, so repeated calls reuse the
     * same window and the page it shows.
     */
    final private static JFXBrowser browser = new JFXBrowser();

    /**
     * Executed  before the execute() method. It is generally used to initialise
     * the application.
     *
     * @param docView The DocumentView to play with
     * @param parameter The url to show
     * @param x
     * @param y
     *
     * @return
     */
    @Override
    public boolean prepare(DocumentView docView, String parameter, int x, int y)
    {
        // Closing the window only hides it, so the shared frame is still there for the next
        // execute call.
        JFXBrowerCommand.browser.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        return true;
    }

    /**
     * Show the browser and load the given url
     *
     * @param docView The DocumentView to play with
     * @param parameter The url to show
     * @param x
     * @param y
     *
     * @return
     */
    @Override
    public Object execute(DocumentView docView, String parameter, int x, int y)
    {
        JFXBrowerCommand.browser.setVisible(true);
        JFXBrowerCommand.browser.loadURL(parameter);

        // The URL parameter is handed back unchanged as the command result.
        return parameter;
    }
}
