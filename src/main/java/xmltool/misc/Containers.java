/*
 * Groups a Combo with an optional Text box and the combo's key/value pairs. The no-arg constructor
 * leaves textboxIndex at -1 and textboxShown false, and the four-argument constructor leaves text
 * null until it is assigned.
 */
package xmltool.misc;

import com.obtavio.misc.Pair;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public class Containers {
    public static class ComboboxContainer {
        public Combo combobox;
        public Text text;
        public ArrayList<Pair<String, String>> comboboxKeyValues;
        public int textboxIndex = -1;
        public boolean textboxShown = false;
        
        public ComboboxContainer(Combo combobox, ArrayList<Pair<String, String>> comboboxKeyValues, int textboxIndex, boolean textboxShown) {
            this.combobox = combobox;
            this.comboboxKeyValues = comboboxKeyValues;
            this.textboxIndex = textboxIndex;
            this.textboxShown = textboxShown;
        }
        
        public ComboboxContainer() {
        }
    }
}
