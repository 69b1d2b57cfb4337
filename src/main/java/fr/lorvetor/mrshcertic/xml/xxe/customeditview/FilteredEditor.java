/*
 * Frame that shows the active document in a second editor and restyles it around one chosen
 * element name, optionally narrowed by an attribute or attribute value. Matching elements appear
 * as numbered black blocks, while the direct children of the TEI root are drawn in white. The
 * constructor gathers names and attributes with ElementsCollector, opens the editor on the shared
 * document and builds a toolbar of three combo boxes and a print button. Each combo change refills
 * the next box and calls applyCSSFilter, which writes a temporary stylesheet and installs it on
 * the editor. The print button hands the editor to FilteredEditorPrintAction.
 */
package fr.lorvetor.mrshcertic.xml.xxe.customeditview;

import com.xmlmind.util.FileUtil;
import com.xmlmind.xmledit.edit.StyleSheetInfo;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.Editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class FilteredEditor extends JFrame implements ActionListener {


    public static final String FILTERED_TAG = "%TAG%";
    public static final String FILTERED_CONTENT_TAG = "%CONTENT_TAG%";
    /**
     * Appended to the path two directories above the document configuration, to find a stylesheet
     * that is added after the filter rules.
     */
    public static final String DEFAULT_CSS = "/css"+ System.getProperty("file.separator")+"default_list_element.css";

    /**
     * %TAG% becomes the CSS selector and %CONTENT_TAG% becomes the label in the :before content.
     * Each match is therefore preceded by a bracketed label numbered with counter c, which is
     * reset on TEI and incremented per match.
     */
    private static final String FILTER_CSS_TEMPLATE = "TEI{font-family:Arial;font-size:14px;color:black;line-height:1.5;counter-reset: c;}TEI > *{color:white;line-height:0.5px;}%TAG%{color:black;display: block;line-height:1.5;padding-top:20px;}%TAG%:before{counter-increment: c;content: \"["+FILTERED_CONTENT_TAG+" n°\" counter(c) \"]\\A\";color: #3399cc;font-weight:bold;}";

    final Editor editor;
    JToolBar toolbar;
    JComboBox filterComboBox;
    JComboBox attrComboBox;
    JComboBox<String> attrValuesComboBox;
    JButton printButton;

    private File currentCSS;
    private ElementsCollector collector;
    private App app;
    static final Pattern p = Pattern.compile("^\\d+");

    /**
     * Orders values by their leading integer when both values start with digits, and otherwise by
     * plain string order. For example, "9a" sorts before "10a" because 9 < 10, while "10a" against
     * "10b" ties on 10 and falls back to string comparison.
     */
    private static final Comparator<String> comparator = new Comparator<String>() {

            @Override
            public int compare(String object1, String object2) {

                Matcher m = p.matcher(object1);
				Integer number1 = null;
                if(m.find())
					number1 = Integer.parseInt(m.group());
				else
					return object1.compareTo(object2);
				
				Integer number2 = null;
				m = p.matcher(object2);
                if(m.find())
					number2 = Integer.parseInt(m.group());
				else
					return object1.compareTo(object2);
							
				int comparison = number1.compareTo(number2);
					
				if(comparison!=0)
					return comparison;
	
				return object1.compareTo(object2);
                
            }
    
    };
	
    public FilteredEditor(App app) {
        super(app.getActiveOpenedDocument().getName());
		
		this.app = app;
		
		try {
			// Takes the configuration URL's file, goes two directories up and appends DEFAULT_CSS.
			// Any exception leaves currentCSS null, and applyCSSFilter then writes only the filter
			// rules.
			currentCSS = new File(new File(app.getActiveOpenedDocument().getConfiguration().getURL().toURI()).getParentFile().getParentFile().getAbsolutePath()+DEFAULT_CSS);
             System.err.println("CHEMIN DE LA CSS: "+currentCSS.getAbsolutePath());
       		} catch (Exception ex) 
		{
               currentCSS = null;
        }

    collector = new ElementsCollector();
    // The returned collection is the collector's own name set; the collector is kept so that
    // getAttrMap can be read later.
    Collection<NameItem> names = collector.collect(app.getActiveDocument().getRootElement());

    editor = app.createEditor();
    app.addEditor(editor, null);

    // The new editor views the same document as the active one. Its view is registered for mark
    // changes made in the active view.
    editor.getDocumentView().setDocument(app.getActiveDocument());
    app.getActiveDocumentView().getMarkManager().addMarkChangeListener(editor.getDocumentView());
    editor.getDocumentView().refresh();
    editor.open(app.getActiveOpenedDocument(), null);
    
    getContentPane().add(editor);

    app.setActiveEditor(editor);
	
 
    // The first name is preselected, but the listener is added afterwards, so no filter stylesheet
    // is applied until the user changes a box.
    filterComboBox = new JComboBox<NameItem>(names.toArray(new NameItem[0]));
    filterComboBox.addActionListener(this);
    
    toolbar = new JToolBar();
    toolbar.setFloatable(false);
    
    toolbar.add(new JLabel("Filtre "));
    toolbar.add(filterComboBox);
    
    attrComboBox = new JComboBox<String>();
    // "-" at index 0 stands for "no attribute"; applyCSSFilter only adds attribute parts when the
    // index is greater than 0.
    attrComboBox.addItem("-");
    attrComboBox.addActionListener(this);
    
    toolbar.add(new JLabel("@"));
    toolbar.add(attrComboBox);
    
    attrValuesComboBox = new JComboBox<String>();
    attrValuesComboBox.addItem("-");
    attrValuesComboBox.addActionListener(this);
    
    toolbar.add(new JLabel(" = "));
    toolbar.add(attrValuesComboBox);

    printButton = new JButton("Imprimer");
    printButton.addActionListener(this);
    toolbar.addSeparator(new Dimension(200, 20));
    toolbar.add(printButton);
    
    filterComboBox.setMaximumSize(new Dimension(150,20));
    attrValuesComboBox.setMaximumSize(new Dimension(150,20));
    attrComboBox.setMaximumSize(new Dimension(150,20));
    
    getContentPane().add(toolbar, BorderLayout.NORTH);

    }

	@Override
	public void actionPerformed(ActionEvent e) {
		
		if(e.getSource()==filterComboBox)
		{	
				    
				    // Runs later on the event thread. Clearing and refilling attrComboBox below
				    // can fire that box's own action events, which reset the value box and re-run
				    // applyCSSFilter.
				    SwingUtilities.invokeLater(new Runnable(){

						@Override
						public void run() {
							
								
				    	if(filterComboBox.getSelectedIndex()>=0)
				    	{
				    	attrComboBox.removeAllItems();		
				    	// Never null here, because enterElement stored a map for every collected
				    	// name.
				    	HashMap<NameItem, Set<String>> attrMap = collector.getAttrMap((NameItem)filterComboBox.getSelectedItem());
				    	System.err.println("select "+filterComboBox.getSelectedItem().toString()+" - attr size = "+attrMap.size());
				    	
				    	attrComboBox.addItem("-"); // reset
				    	
				    	for(NameItem ni : attrMap.keySet())
				    		attrComboBox.addItem(ni);
				    	
				    	attrComboBox.setSelectedIndex(0);
				    	
				    	applyCSSFilter();
				    	}
				    	
						}});
		} 
		else if(e.getSource()==printButton)
		{			
			FilteredEditorPrintAction pa = new FilteredEditorPrintAction(editor);
			pa.initApp(app,"filteredEditorPrint");
			pa.doIt();
		}
		else if(e.getSource()==attrComboBox)
		{
			// Index 0 ("-") resets the value box instead of refilling it. A refill fires the value
			// box's events, which also apply the filter.
			if(attrComboBox.getSelectedIndex()>0)
			{
			NameItem ni = (NameItem)attrComboBox.getSelectedItem();
			HashMap<NameItem, Set<String>> attrMap = collector.getAttrMap((NameItem)filterComboBox.getSelectedItem());
			Set<String> set = attrMap.get(ni);
			attrValuesComboBox.removeAllItems();
		    attrValuesComboBox.addItem("-");
			// Sorted with comparator so that values with numeric prefixes appear in number order.
			List<String> sortedList = new ArrayList(set);
			Collections.sort(sortedList, comparator);
			    
			for(String s : sortedList)
				attrValuesComboBox.addItem(s);
			}
			else
				attrValuesComboBox.setSelectedIndex(0);
			
			applyCSSFilter();
		}
		else if(e.getSource()==attrValuesComboBox)
		{	
			applyCSSFilter();
		}
	}
	
	/**
	 * Builds the selector from the three boxes. Element p alone gives p; adding attribute n gives
	 * p[n]; adding value 3 gives p[n="3"], whose label becomes p[n=3] once the quotes are removed.
	 * Backslashes are doubled before quotes become \22, so the backslash added by \22 is not
	 * doubled again.
	 */
	private void applyCSSFilter()
	{
            try
            {
            
			String tag = filterComboBox.getSelectedItem().toString();
			if(attrComboBox.getSelectedIndex()>0)
			{
				tag+="["+attrComboBox.getSelectedItem().toString();
	
				if(attrValuesComboBox.getSelectedIndex()>0)
					tag+="=\""+attrValuesComboBox.getSelectedItem().toString().replace("\\", "\\\\").replace("\"", "\\22 ")+"\"";
				
				tag+="]";
			}
    	 	
    	 	// A new temporary file is created on each call, and the editor's stylesheet URL points
    	 	// to that file.
    	 	File cssFile = File.createTempFile("filter.css", ".tmp");
    	 	StringBuffer css = new StringBuffer();

    	 	// Default CSS comes after the filter rules, so its rules of equal specificity override
    	 	// them. tag is quoted, so a '$' or '\' in it stays as it is; the value's own '\' and '"'
    	 	// are CSS escapes above, so removing the quotes leaves them inside the CSS string.
    	 	css.append(FILTER_CSS_TEMPLATE.replaceAll(FILTERED_TAG, Matcher.quoteReplacement(tag)).replaceAll(FILTERED_CONTENT_TAG, Matcher.quoteReplacement(tag.replaceAll("\"",""))));
	    	 	
    	 	if(currentCSS!=null)
    	 		css.append(com.xmlmind.util.FileUtil.loadString(currentCSS));
	
            com.xmlmind.util.FileUtil.saveString(css.toString(), cssFile);
            
			editor.setStyleSheet(new StyleSheetInfo(cssFile.toURI().toURL(), null, false, cssFile.getName()));
	    
			} 
	        catch (IOException ex) 
			{
	                // On an I/O failure the editor keeps its previous stylesheet, because
	                // setStyleSheet is not reached.
	                ex.printStackTrace();
	        }
	
	}
	
    
}
