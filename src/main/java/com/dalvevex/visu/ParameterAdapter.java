/*
 * Adapts one station's parameter array to a ListView in which rows can be hidden. Each parameter
 * index has a hidden flag, and all flags are set at construction. getCount subtracts the hidden
 * rows, and getView maps a visible index to the raw parameter index with toRawPosition before
 * filling a new or recycled row. Each row's plus and minus buttons carry that raw index as a tag
 * and write the value plus or minus one to the station through the controller.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ParameterAdapter extends ArrayAdapter<DriveController.Parameter> {
    public int layoutId;
    public Context context;
    // true = row is not shown in the list
    public boolean[] hiddenFlags = null;
    public boolean[] rowFlags = null;

    public DriveController controller = null;

    public DriveController.Parameter[] parameters = null;
    /**
     * Bit position used for the station mask 0x01 << stationIndex on every write.
     */
    public int stationIndex;

    public ParameterAdapter(Context context, int layoutResourceId, DriveController controller, int stationNr) {
        super(context, layoutResourceId);
        layoutId = layoutResourceId;
        this.context = context;
        this.controller = controller;
        // Keeps a reference to the station's array rather than a copy, so getView reads whatever
        // values it holds at draw time.
        this.parameters = controller.stations[stationNr].parameters;
        this.stationIndex = stationNr;
        // Every row starts hidden, so getCount is 0 until showRow is called.
        hiddenFlags = new boolean[parameters.length];
        rowFlags = new boolean[parameters.length];
        for (int i=0; i < parameters.length; i++) {
            hiddenFlags[i] = true;
            rowFlags[i] = false;
        }
    }

    @Override
    public int getCount() {
        return parameters.length - countHidden();
    }

    public final int countHidden() {
        int ret = 0;
        for (int i=0; i<parameters.length; i++) {
            if (hiddenFlags[i] == true) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Both notifications make the list re-read getCount and rebuild its rows, so the index mapping
     * is applied again.
     */
    public void hideRow(int position) {
        hiddenFlags[position] = true;



        notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    public void showRow(int position) {
        hiddenFlags[position] = false;
        notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    /* Umrechnung listPosition in PositionIndex*/
    public final int toRawPosition(int position) {
        int ret = position;
        int hElements = countHiddenUpTo(position);

        //position orig +1
        //+ mitzählen vom ersten hidden aussen und bis -1
        int diff = 0;
        for (int i=0; i<hElements; i++) {
            diff++;
            if (hiddenFlags[position + diff] == true) {
                i--;
            }
        }


        return (ret+diff);
    }

    /**
     * Counts hidden flags from 0 through location inclusive.
     */
    public final int countHiddenUpTo(int location) {
        int ret = 0;
        for (int i=0; i<=location; i++) {
            if (hiddenFlags[i] == true) {
                ret++;
            }
        }
        return ret;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View row = convertView;
        DriveController.Parameter parameter;
        int position = toRawPosition(index);

        parameter = parameters[position];

        ParameterViewHolder holder;

        if (row == null)
        {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);

            holder = new ParameterViewHolder();
            holder.nameView = (TextView)row.findViewById(R.id.TextView_Parameterentry_Adjustment_name);
            holder.valueEdit = (EditText)row.findViewById(R.id.EditText_Parameterentry_Adjustment_value);
            holder.plusButton = (Button)row.findViewById(R.id.Button_Parameterentry_Adjustment_Plus);
            holder.minusButton = (Button)row.findViewById(R.id.Button_Parameterentry_Adjustment_Minus);

            row.setTag(holder);
        }
        else
        {
            holder = (ParameterViewHolder)row.getTag();
        }


        // Tags and listeners are set again on every call because a recycled row may have shown
        // another parameter; each listener reads the tag when clicked.
        holder.minusButton.setTag(position);
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int para_pos = (int)v.getTag();
                Log.e("PARA_POS", "pos= "+para_pos);
                // Writes the current value minus one, then refreshes the list so the shown value
                // is re-read from the parameter array.
                controller.writeParameter((short)para_pos, 0x01<<stationIndex, (int)(parameters[para_pos].getValue() - 1L), true, false, false, true);
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        });
        holder.plusButton.setTag(position);
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int para_pos = (int)v.getTag();
                Log.e("PARA_POS", "pos= "+para_pos);
                controller.writeParameter((short)para_pos, 0x01<<stationIndex, (int)(parameters[para_pos].getValue() + 1L), true, false, false, true);
                notifyDataSetInvalidated();
            }
        });
        // Replaces any unsaved text in the field each time the row is drawn.
        holder.valueEdit.setText(""+parameter.getValue());
        holder.nameView.setText(new String(parameter.text));

        return row;
    }

    /**
     * Holds a row's four child views as the row's tag. CustomParameterDialog.writeEditedValues
     * reads the holder, together with the minus button's tag, to find each row's parameter.
     */
    public static class ParameterViewHolder
    {
        public TextView nameView;
        public EditText valueEdit;
        public Button plusButton;
        public Button minusButton;
    }
}
