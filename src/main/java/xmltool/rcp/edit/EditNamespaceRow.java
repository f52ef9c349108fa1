/*
 * Builds a read-only row for one namespace declaration. The row has a prefix label, where the
 * default namespace shows a localized placeholder, and a URI label that stretches to fill the
 * width. Both labels are mapped to the namespace in the EditPane, get the namespace context menu
 * and the shared field mouse listener. The row is registered with the pane, then both controls get
 * selection listeners backed by the pane's namespace selection list.
 */
package xmltool.rcp.edit;

import com.obtavio.misc.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jdom2.Element;
import org.jdom2.Namespace;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.rcp.EditPane;
import xmltool.rcp.EditPaneHelper;
import xmltool.rcp.misc.MultilineConfig;
import xmltool.rules.DisplayRule;
import xmltool.rules.FontDef;

//-----------------------------------------------------------------------------
// EditNamespaceRow
//-----------------------------------------------------------------------------


public class EditNamespaceRow extends EditRow
	{
	//--- constructor ---------------------------------------------------------
	
	public EditNamespaceRow (Operator o, EditPane editPane, ArrayList<DisplayRule>matchingRules, List<MultilineConfig> multilineFields, List<String> disabledFields, List<String> colorPickerFields)
		{
		// Namespace rows have no font definitions, so an empty list is passed on.
		super (o, editPane, matchingRules, multilineFields, disabledFields, colorPickerFields, new ArrayList<FontDef>());
		} // EditNamespaceRow()
	
	//--- addNamespaceRow() ---------------------------------------------------
	
	public void addNamespaceRow (Composite composite, Element element, final Namespace namespace)
		{	
		Pair <Control,Control> row = new Pair();
		GridData gridData;
		
		String nameString = namespace.getPrefix();
		// An empty prefix marks the default namespace, shown in parentheses with localized text.
		if (nameString.length() == 0) nameString = "(" + L.get ("DEFAULT_NS") + ")";
		
		Label prefix = new Label (composite, SWT.WRAP); 
		prefix.setText (nameString);
		setBackground (composite, prefix);
		prefix.setForeground (EditPane.BLUE);
		prefix.setToolTipText (L.get ("RIGHT_CLICK_TT"));

		gridData= getTextFieldGridData (200);
		gridData.verticalAlignment= 8;
		prefix.setLayoutData (gridData);
			
		editPane.registerContextMenuNamespace (prefix);	
		editPane.addControlNamespaceMapping (prefix, namespace);						
		prefix.addMouseListener (getFieldMouseListener());
		row.setFirst (prefix);

		Label uri = new Label (composite, SWT.WRAP);
		uri.setText (namespace.getURI());
		setBackground (composite, uri);
		uri.setForeground (EditPane.BLUE);
		
		// The URI column starts from a width hint of 300 and takes any spare horizontal space,
		// while the prefix column uses 200.
		gridData= getTextFieldGridData (300);
		gridData.grabExcessHorizontalSpace= true;
		gridData.horizontalAlignment = SWT.FILL;
		uri.setLayoutData (gridData);		

		editPane.registerContextMenuNamespace (uri);	
		editPane.addControlNamespaceMapping (uri, namespace);						
		uri.addMouseListener (getFieldMouseListener());	
		row.setSecond (uri);		

		// The row is added to the pane's namespace rows before selection listeners tie both labels
		// to the selected-namespace list.
		editPane.addNamespaceRow (row);
		
		/*
		 * add listeners that handle the selection of one or more rows
		 */
		if (row.getFirst() != null) EditPaneHelper.addSelectListeners (o, row.getFirst(), editPane.getNamespaceRowsSelected(), editPane);
		if (row.getSecond() != null) EditPaneHelper.addSelectListeners (o, row.getSecond(), editPane.getNamespaceRowsSelected(), editPane);
		} // addNamespaceRow()
	
	//-------------------------------------------------------------------------
	} // class EditNamespaceRow
