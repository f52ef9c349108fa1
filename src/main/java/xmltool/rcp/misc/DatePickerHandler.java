/*
 * Builds a date picker combo inside a parent composite, presets it from a date string parsed with
 * the given pattern, and writes each picked date back, formatted with that same pattern, to a JDOM
 * attribute or content through an Operator. The target is bound afterwards via setAttribute or
 * setContent; until then, selections are formatted but stored nowhere.
 */
package xmltool.rcp.misc;

import com.gface.date.DatePickerCombo;
import com.gface.date.DateSelectedEvent;
import com.gface.date.DateSelectionListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jdom2.Attribute;
import org.jdom2.Content;

import xmltool.Operator;
import xmltool.lang.L;

public class DatePickerHandler {

    Operator operator = null;
    Attribute attribute = null;
    Content content = null;
    
    DatePickerCombo dateCombo = null;
    SimpleDateFormat dateFormat = null;

    public DatePickerHandler(Composite parent, String dateValue, String dateFormatString) {

        dateFormat = new SimpleDateFormat(dateFormatString);

        // style flags of the date picker popup
        int dpStyle = 229;

        dateCombo = new DatePickerCombo(parent, L.applyLangSettings(SWT.BORDER), dpStyle);

        dateCombo.addDateSelectionListener(new DateSelectionListener() {
            @Override
            public void dateSelected(DateSelectedEvent event) {

                String value = dateFormat.format(event.date);
                // Both targets may be bound; each non-null one gets the value through whichever
                // operator was set last.
                if (attribute != null)
                    operator.setAttributeValue(attribute, value);
                if (content != null)
                    operator.setContentValue(content, value);
            }
        });

        dateCombo.getDatePicker().setTexts(L.get("TODAY"), L.get("PREV_MONTH"), L.get("PREV_YEAR"),
                L.get("NEXT_MONTH"), L.get("NEXT_YEAR"));

        // Sharing one formatter keeps the displayed text identical to the stored value.
        dateCombo.setDateFormat(dateFormat);

        Date date = null;
        // An unparsable or null initial value just leaves the combo without a preset date.
        try {
            date = dateFormat.parse(dateValue);
        } catch (Exception ex) {
        }
        if (date != null)
            dateCombo.setDate(date);
    }

    public void setAttribute(Operator operator, Attribute attribute) {
        this.operator = operator;
        this.attribute = attribute;
    }

    public void setContent(Operator operator, Content content) {
        this.operator = operator;
        this.content = content;
    }

    public DatePickerCombo getDateCombo() {
        return dateCombo;
    }
}
