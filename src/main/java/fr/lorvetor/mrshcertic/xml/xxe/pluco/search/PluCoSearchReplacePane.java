/*
 * Search and replace pane that, while being constructed, swaps the inherited form for a
 * PluCoReplaceForm placed under the same grid-bag constraints, and serves as an application pane
 * with a fixed label and icon. initApp must run before start, because start reads the active
 * document view through app. When a search (not a replacement) starts and the view has command
 * listeners, start reports it to them as a command string. editingContextChanged ends the running
 * search as soon as the editor selection differs from the one the search left behind. The static
 * getComponentIndex lets the form locate a child within its parent.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluco.search;

import com.xmlmind.util.StringUtil;
import com.xmlmind.xmledit.cmd.search.SearchReplacePane;
import com.xmlmind.xmledit.edit.MarkManager;
import com.xmlmind.xmledit.edit.TextLocation;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.AppPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Search and replace pane whose search and replace form is replaced
 * by a {@link PluCoReplaceForm}.
 */
public abstract class PluCoSearchReplacePane extends SearchReplacePane
    implements AppPane
{
    /**
     * Set only by initApp; null until then.
     */
    protected App app;
    protected String id;

    public PluCoSearchReplacePane()
    {
    	super(false);
    	// we replace the search and replace form of the original panel by our very own
    	try {
    		System.err.println("*/*/*//...../*//*/*");
	    	// we extract the config layout constraints for the initial search replace form
	        GridBagConstraints searchReplaceFormCons = ((GridBagLayout) getLayout()).getConstraints( searchReplaceForm );
	    	// we remove the old one
	        remove( searchReplaceForm );
	        // we build our own search new one     	
	        searchReplaceForm = new PluCoReplaceForm();
        	// we add it to the panel layout
	        add(searchReplaceForm, searchReplaceFormCons);
	        // The parent is validated so that the layout is recomputed with the new form in place
	        // of the removed one.
	        searchReplaceForm.getParent().validate();	        
    	}
    	catch (Exception e) {
    		// Any failure during the swap is only printed, so construction still completes.
    		e.printStackTrace();
		}
    }


    /** @unused */
    public void setLabel(String label)
    {
        /* EMPTY */
    }

    public String getLabel()
    {
        // A constant; setLabel does not change it.
        return "PDDN Search";
    }

    
    
    /** @unused */
    public void setIcon(Icon icon)
    {
        /* EMPTY */
    }

    public Icon getIcon()
    {
        // The icon is loaded from the class path next to this class on each call.
        return new ImageIcon( PluCoSearchReplacePane.class.getResource("icons/find.png") );
    }

    /** @unused */
    public void setHelpId(String helpId)
    {
        /* EMPTY */
    }

    public String getHelpId()
    {
        // The help id is the same id given to initApp, so it is null before that call.
        return id;
    }


    /**
     * Must be called right after object construction.
     */
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;

    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }
    
	protected boolean start()
	   {
			// The view must be taken from app before super.start runs; calling start before
			// initApp leaves app null and throws.
			docView = app.getActiveDocumentView();

	        boolean started = super.start();	        
	        // Only plain searches are reported: a non-null replacement, a failed start or a view
	        // without listeners skips this step.
	        if(started && searchReplaceInfo.replacement == null && docView.hasCommandListeners()) {
	            // Each set flag adds one letter in the fixed order i, w, r, s, b; for example,
	            // ignore case plus regular expression with "foo" gives "[ir] " followed by "foo"
	            // as quoted by StringUtil.quoteArgument.
	            StringBuilder param = new StringBuilder();
	            param.append('[');
	            if(searchReplaceInfo.ignoreCase) { param.append('i'); }
	            if(searchReplaceInfo.wholeWord) { param.append('w'); }
	            if(searchReplaceInfo.regularExpression) { param.append('r'); }
	            if(searchReplaceInfo.smartMode) { param.append('s'); }
	            if(searchReplaceInfo.backwards) { param.append('b'); }
	            param.append("] ");
	            param.append(StringUtil.quoteArgument(searchReplaceInfo.searched));
	            docView.notifyCommandListeners("search", param.toString(), -1, -1);	            
	        }

	        return started;
	        
	        
	    }



    /** @unused */
    public void activeEditorChanged()
    {
        /* EMPTY */
    }

    /**
     * Checks for changes in text node selection since search started.
     */
    public void editingContextChanged()
    {
            // Nothing is checked once the search is done, or while no selection has been recorded.
            if(!done && selectionMark != null && selectionDot != null) {
                // A missing view or mark manager also ends the search.
                if(docView == null) { setDone(true); return; }
                MarkManager markManager = docView.getMarkManager(); 
                if(markManager == null) { setDone(true); return; }
                
                // Any node selection, primary or secondary, means the user has moved on from the
                // text selection.
                if(markManager.getSelected() != null || markManager.getSelected2() != null) {
                    setDone(true);
                } else {
                    TextLocation mark = markManager.getMark();
                    TextLocation dot = markManager.getDot();
                    
                    // Text nodes are compared by identity, so an equal but different node still
                    // ends the search; the offsets must match exactly as well.
                    if(mark == null || mark.getTextNode() != selectionMark.text || 
                       mark.getOffset() != selectionMark.offset)
                    {
                        setDone(true);
                    } else
                    if(dot == null || dot.getTextNode() != selectionDot.text || 
                              dot.getOffset() != selectionDot.offset)
                    {
                        setDone(true);
                    }
                }
            }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    /** @unused */
    public void validityStateChanged()
    {
        /* EMPTY */
    }
    
    /** @unused */
    public void namespacePrefixesChanged()
    {
        /* EMPTY */
    }

    /** @unused */
    public void saveStateChanged() 
    {
        /* EMPTY */
    }

    /** @unused */
    public void undoStateChanged() 
    {
        /* EMPTY */
    }

    public void destroyApp()
    {
    }


	/**
	 * Returns the child's position within its parent by identity, or -1 when the component is
	 * null, has no parent or is not found; for example, the third child gives 2.
	 */
	public static final int getComponentIndex(Component component) {
		if (component == null || component.getParent() == null) return -1;
		
		Container c = component.getParent();
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) == component) return i;
		}
		return -1;
	}

}
