package app.scoreboard.ui;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import app.core.PropertyItem;
import quiz.model.TestCriteria;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Edits the server parameters described by the test criteria in a property sheet, keeping their
 * values in a map keyed by parameter key.
 */
public class ParamsPanel extends CommittablePanel {

    PropertyItem[] params;
    //--- user interface components -------------------------------------------
    PropertySheetPanel sheet;
    TestCriteria config;
    private Map values;

    public ParamsPanel(TestCriteria criteria) {
        values = new HashMap(5);
        config = criteria;
        //--- build the property set from the parameters of the test criteria
        loadParameters();
        // loadParameters must run first: it fills both params and values, which the sheet reads
        // below.
        sheet = new PropertySheetPanel();
        sheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
        sheet.setProperties(params);
        sheet.setDescriptionVisible(true);
        sheet.setPreferredSize(new Dimension(300,300));
        PropertyChangeListener l = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Property p = (Property) evt.getSource();
            }
        };
        sheet.addPropertySheetChangeListener(l);
        setLayout(new GridBagLayout());
        add(SwingStyle.createLabel("<html>The server expects the following parameters.<br>You may change the defaults for parameters marked with a *.</html>"), SwingStyle.gridBagConstraintsCopy(0,0,2,1,1.0,0.0,GridBagConstraints.HORIZONTAL));
        GridBagConstraints gbc;
        gbc = SwingStyle.gridBagConstraintsCopy(0,1,2,1, 1.0, 1.0, GridBagConstraints.BOTH);
        add(sheet, gbc);
        // Seeds the sheet with the defaults parsed from the parameter description.
        sheet.readFromObject(values);
    }

    /**
     * Parses entries separated by ";", each with fields separated by "|", for example "n|Count|How
     * many|int|10|true" gives an Integer 10 under key "n", labelled "Count *". An entry with
     * fewer than five fields is skipped and leaves no slot in params.
     */
    public void loadParameters() {
        String pdesc = config.getOnlineparams();
        if (pdesc==null || pdesc.length() == 0) {
            params = new PropertyItem[0];
            return;
        }
        //--- 0 param: key; 1 param: label; 2 param: description; 3 param: value data type; 4 param: value; 5 param: mandatory flag
        String s[] = pdesc.split(";");
        params = new PropertyItem[s.length];
        for(int i=0; i< s.length; i++) {
            String[] item = s[i].split("\\|");
            // A short entry is skipped; its null slot is dropped after the loop.
            if (item.length < 5) continue;
            // The sixth field is optional; when absent the parameter is not mandatory.
            boolean ismandatory = item.length > 5 && "true".equalsIgnoreCase(item[5]);
            params[i] = new PropertyItem(item[0],"Parameters", item[1] + (ismandatory ? " *" : ""), item[2], ismandatory);
            if (item[3].equalsIgnoreCase("int")) {
                // A non-numeric value with type "int" throws NumberFormatException out of the
                // constructor.
                values.put(item[0], new Integer(item[4]));
                params[i].setType(Integer.class);
            } else {
                values.put(item[0], item[4]);
                params[i].setType(String.class);
            }
        }
        // The property sheet takes no null properties, so the filled slots are moved up.
        int n = 0;
        for (PropertyItem p : params) if (p != null) params[n++] = p;
        params = Arrays.copyOf(params, n);
    }

    @Override
    public void update(Observable o, Object arg) {
    }

    @Override
    public void commit() {
        // Ends any in-progress cell edit so the typed value is included before the values are
        // copied back into the map.
        sheet.getTable().commitEditing();
        sheet.writeToObject(values);
    }

    /**
     * @return the values
     */
    public Map getValues() {
        return values;
    }

    /**
     * @param values the values to set
     */
    public void setValues(Map values) {
        // The sheet is not reloaded from the new map; it keeps showing the values it already
        // holds.
        this.values = values;
    }
}
