/*
 * Shows one station's parameters in a list dialog and writes edited values back when OK is
 * pressed. The constructor builds a ParameterAdapter for the controller's active station, in which
 * every row starts hidden, then shows only rows 2, 3, 4 and 41 depending on two controller flag
 * bits. On OK, writeEditedValues walks the list's row views, gets each row's parameter index from
 * the tag the adapter set, writes changed values, and then the dialog is dismissed.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class CustomParameterDialog extends Dialog {

    public ParameterAdapter adapter;
    public DriveController controller;
    public Activity activity;
    public View mainView;
    public TextView titleView = null;
    public Button okButton  = null;
    public CustomParameterDialog(Activity activity, int theme, DriveController controller) {
        super(activity, theme);

        Log.d("CUSTOM_DIALOG", "constructor");

        this.activity = activity;
        this.controller = controller;

        setContentView(R.layout.custom_dialog_parameter);

        mainView = findViewById(R.id.custom_dialog_parameters_main_view);
        titleView = (TextView)findViewById(R.id.custom_dialog_parameters_title);


        okButton = (Button)findViewById(R.id.button_custom_dialog_parameters_ok);

        // Rows are indexed by raw parameter position, and every row stays hidden unless shown
        // below, so this dialog lists at most four parameters.
        adapter = new ParameterAdapter(activity, R.layout.parameter_entry, controller, controller.activeStation);


        if (controller.hasFlag17Bit1()) {
            adapter.showRow(2);
        } else {
            adapter.hideRow(2);
        }

        // Rows 3, 4 and 41 appear when either flag bit is set; with both bits clear they stay
        // hidden, and row 2 is then hidden too.
        if ((!controller.hasFlag17Bit0()) && (!controller.hasFlag17Bit1())) {
            adapter.hideRow(3);
            adapter.hideRow(4);
            adapter.hideRow(41);
        } else {
            adapter.showRow(3);
            adapter.showRow(4);
            adapter.showRow(41);
        }


        final ListView list   = (ListView)findViewById(R.id.listView_custom_dialog_parameters);
        list.setAdapter(adapter);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeEditedValues(list);
                dismiss();
            }
        });
    }

    /**
     * Writes, with check, each shown row whose value field was edited to the station. The
     * controller refuses a value outside the parameter's limits, as for the plus and minus buttons.
     */
    public void writeEditedValues(ListView list) {
        // Only rows currently laid out are children of the ListView, so an edited row that has
        // scrolled out of view is not written.
        for (int i = 0; i < list.getChildCount(); i++) {
            ParameterAdapter.ParameterViewHolder holder = (ParameterAdapter.ParameterViewHolder) list.getChildAt(i).getTag();
            // The adapter stores the raw parameter index on the minus button, so this index stays
            // correct even though hidden rows shift the visible positions.
            int para_pos = (int) holder.minusButton.getTag();
            long value;
            try {
                value = Long.parseLong(holder.valueEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Empty or non-numeric text leaves that parameter unchanged.
                continue;
            }
            if (value != adapter.parameters[para_pos].getValue()) {
                // The station mask has one bit per station; for stationIndex 2 it is 0x04.
                controller.writeParameter((short) para_pos, 0x01 << adapter.stationIndex, value, true, false, false, true);
            }
        }
    }
}
