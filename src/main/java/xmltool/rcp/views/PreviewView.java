/*
 * Renders the XML document of the currently selected editor as HTML in an embedded browser. The
 * document is cloned, optionally passed to a preview modifier, transformed with an XSL stylesheet,
 * and written to a file in the config directory, which the browser shows and refreshes. When no
 * usable editor is selected, or the transform fails, a default page is copied over that same file.
 * currentFile records which file is shown, so reloadIfOtherFile can skip the transform while the
 * selection stays on the same file.
 */
package xmltool.rcp.views;

import com.obtavio.misc.CopyUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Document;
import org.jdom2.JDOMException;

import xmltool.Operator;
import xmltool.misc.App;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;

public class PreviewView
	extends ViewPart{
	
	Operator o;
	public static final String ID = "xmltool.rcp.views.previewView";
	/**
	 * Static handle to the view, set in createPartControl; null until the view has been created.
	 */
	public static PreviewView inst = null;
	Browser browser;
	File htmlFile = null;
	File noPreviewHtmlFile = null;
	boolean urlSet = false;
	File currentFile = null;
	IPreviewModifier previewModifier = null;
	
	@Override
	public void createPartControl(Composite parent) {
		
		inst = this;
		
		browser = new Browser(parent, SWT.NONE);
		
		htmlFile = new File(App.getConfigDir(), "preview.htm");
		noPreviewHtmlFile = App.getPreviewDefaultFile();
		
		// The default page is written before the browser is pointed at htmlFile, so it has content
		// to show; reload then replaces it if an editor is selected.
		showNoFile();
		browser.setUrl(htmlFile.getAbsolutePath());
		reload();
	}
	
	private void writeBlankPage(){
		try {
			// A failed copy is only printed, and htmlFile keeps whatever it held before.
			CopyUtils.copyFile(noPreviewHtmlFile, htmlFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void showNoFile(){
		currentFile = null;
		writeBlankPage();
		browser.refresh();
	}
	
	private Operator getOperator(){
		// The main editor selection wins over the previous-file selection; null when neither is
		// set.
		if(App.viewSelected != null)
			return App.viewSelected.o;
		else if(App.prevFileViewSelected != null)
			return App.prevFileViewSelected.o;
		else
			return null;
	}
	
	/** Returns operator. But operator can't be applications files (preferences and rules) */
	private Operator getValidOperator(){
		Operator o;
		o = getOperator();
		if(o == null)
			return null;
		if(o.file.equals(App.getRulesFile()) || o.file.equals(App.getPreferencesFile()))
			return null;
		
		return o;
	}
	
	public void reloadIfOtherFile(){
		o = getValidOperator();
		
		if(o == null){
			showNoFile();
			return;
		}
		
		File nextFile = o.file;
		
		boolean attemptReload = false;
		
		// Reloads when nothing is shown yet or the selection moved to a different file; edits to
		// the same file do not trigger a reload here.
		if(currentFile == null)
			attemptReload = true;
		else if(nextFile.equals(currentFile) == false)
			attemptReload = true;
		
		if(attemptReload)
			reload();
	}
	
	/** Reloads the preview from currently operator */
	public void reload(){
		o = getValidOperator();
		
		if(o == null){
			showNoFile();
			return;
		}
		
		// Set before the transform; a failed transform shows the blank page, which clears it again.
		currentFile = o.file;
		
		File xsl = new File(App.currentDir, "application/preview.xsl");
		
		// The clone keeps changes made by the preview modifier out of the editor's own document.
		Document document = o.xmlManager.getDocument().clone();
		
		if(previewModifier != null)
			previewModifier.modifyXml(o, document.getRootElement());
		
		////And now transform the text
		String resultText;
		try {
			resultText = XmlUtils.transform(document, xsl, null, "UTF-8", "    ", "\n");
			
			if(resultText != null){
				// Drops everything before the first newline but keeps the newline itself, e.g.
				// "A\nB" becomes "\nB".
				int endFirstLine = resultText.indexOf("\n");
				resultText = resultText.substring(endFirstLine);
				
				if(previewModifier != null)
					resultText = previewModifier.modifyText(o, resultText);
				
				String replaceWith = App.currentDir.getAbsolutePath() + "/application/images";
				// Backslashes become forward slashes, so a base of C:\app yields
				// C:/app/application/images for the #IMAGEDIR# placeholder.
				replaceWith = Utils.replaceAllNoRegex(replaceWith, "\\", "/");

				resultText = Utils.replaceAllNoRegex(resultText, "#IMAGEDIR#", replaceWith );
				
				Utils.writeToFile(htmlFile, resultText, "UTF-8");
				
				// The URL is assigned once after the first successful transform; later reloads
				// only refresh the same file.
				if(!urlSet){
					browser.setUrl(htmlFile.getAbsolutePath());
					urlSet = true;
				}
				
				System.out.println("Reload FULL");
				browser.refresh();
			}
			else{
				System.out.println("Reload");
				browser.refresh();
			}			
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			showNoFile();
		} catch (JDOMException e) {
			e.printStackTrace();
			showNoFile();
		} catch (TransformerException e) {
			e.printStackTrace();
			showNoFile();
		} catch (IOException e) {
			e.printStackTrace();
			showNoFile();
		}
	}
	
	@Override
	public void setFocus() {
		
	}

}
