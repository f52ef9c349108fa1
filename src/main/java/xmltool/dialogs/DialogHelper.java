package xmltool.dialogs;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.dialogs.validate.NameValidation;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.XmlUtils;
import xmltool.util.rcp.RcpDialogUtils;

/**
 * Methods to simplify calling different functionality in Eclipse.
 * Utilities important for this application are put here.
 * 
 */
public class DialogHelper {

	public static TwoValuesInputDialog showAddAttributeDialog(Shell shell) {
		TwoValuesInputDialog dialog = new TwoValuesInputDialog(shell,
				L.get("ADD_ATTRIBUTE"), L.get("ATTRIBUTE_NAME"),
				L.get("ATTRIBUTE_VALUE"), "", "");

		dialog.setValidationField1(NameValidation.INSTANCE);

		int returnCode = dialog.open();
		// Any return code other than OK is treated as cancelled. Callers get null and must
		// check before reading values.
		if (returnCode != Window.OK) {
			// dialog cancelled
			return null;
		}

		return dialog;
	}

	public static TwoValuesInputDialog showAddContentDialog(Shell shell) {
		TwoValuesInputDialog dialog = new TwoValuesInputDialog(shell,
				L.get("ADD_ELEMENT2"), L.get("ELEMENT_NAME"),
				L.get("ELEMENT_VALUE"), "", "");

		dialog.setValidationField1(NameValidation.INSTANCE);

		int returnCode = dialog.open();
		if (returnCode != Window.OK) {
			// dialog cancelled
			return null;
		}

		return dialog;
	}

	public static TwoValuesInputDialog showAddNamespaceDialog(Shell shell) {
		TwoValuesInputDialog dialog = new TwoValuesInputDialog(shell,
				L.get("CREATE_NS"), L.get("PREFIX"), L.get("URI"), "", "");

		dialog.setValidationField1(NameValidation.INSTANCE);

		// The namespace dialog adds a checkbox tied to the prefix field for declaring a default
		// namespace.
		dialog.setUseValue1Checkbox(true, L.get("DEFAULT_NS"));

		int ret = dialog.open();
		if (ret != Window.OK) {
			return null;
		}

		return dialog;
	}

	/**
	 * Sets the attribute on each element, asking before an existing
	 * attribute is overwritten.
	 */
	public static void confirmOverwriteAttributes(Operator o,
			List<Element> elements, String attributeName, String attributeValue) {

		// Only elements that already carry the attribute trigger a question, one per element. All
		// others are set without asking.
		for (Element currentElement : elements) {

			if (XmlUtils.hasAttribute(currentElement, attributeName)) {

				Boolean confirmed = RcpDialogUtils.showConfirmDialogYesNo(
						App.window,
						L.get("ADD_ATTRIBUTE"),
						L.get("ADD_ATTRIBUTE_CONFIRM_OVERWRITE"));

				// A null answer stops the whole loop. Elements handled earlier keep the new value,
				// and the rest stay unchanged.
				if (confirmed == null) {
					// abgebrochen
					return;
				}

				// No skips only this element and moves on to the next.
				if (!confirmed) {
					// skip this element
					continue;
				}
			}

			o.setAttribute(currentElement, attributeName, attributeValue, true);

		} // for each

	}

}
