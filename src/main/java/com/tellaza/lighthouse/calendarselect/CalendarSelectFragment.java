/*
 * Shows a month grid with previous and next buttons and passes every change of the chosen day to
 * an IDateChangeHandler as an MM/dd/yyyy string. The adapter and its Calendar are created once and
 * kept when the view is rebuilt, and the buttons move that same Calendar by a month before asking
 * the adapter to rebuild its days. The handler is called without a null check, so
 * setDateChangeHandler must come before any click or setItems call.
 */
package com.tellaza.lighthouse.calendarselect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class CalendarSelectFragment extends Fragment {
    
    /**
     * Same object the adapter holds, so a month added here is what the next refreshDays lays out.
     */
    private Calendar selected;
    
    private IDateChangeHandler dateChangeHandler;
    private CalendarAdapter adapter;
    private View view;
    
    public void setDateChangeHandler(IDateChangeHandler handler) {
        dateChangeHandler = handler;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        view = inflater.inflate(R.layout.fragments_calendar_select, container, false);
        
        // Only the first onCreateView creates the adapter, so the shown month and highlighted day
        // survive when the fragment's view is rebuilt.
        if (adapter == null) {
            selected = Calendar.getInstance();
            adapter = new CalendarAdapter(selected, getActivity().getBaseContext());
        }
        
        GridView gridView = (GridView) view.findViewById(R.id.calendar_grid);
        
        gridView.setAdapter(adapter);
        
        TextView monthText = (TextView)view.findViewById(R.id.month_text);
        String month = new SimpleDateFormat("MMMM").format(selected.getTime());
        monthText.setText(month);
        
        View nextButton = view.findViewById(R.id.next_month);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected.add(Calendar.MONTH, 1);
                
                TextView monthText = (TextView)view.findViewById(R.id.month_text);
                String month = new SimpleDateFormat("MMMM").format(selected.getTime());
                monthText.setText(month);
                
                // refreshDays must run before getHighlightedDayString so the highlighted day is
                // first clamped to the new month's length.
                adapter.refreshDays();
                
                dateChangeHandler.onDateChange(adapter.getHighlightedDayString());
            }
        });
        
        View prevButton = view.findViewById(R.id.prev_month);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected.add(Calendar.MONTH, -1);
                
                TextView monthText = (TextView)view.findViewById(R.id.month_text);
                String month = new SimpleDateFormat("MMMM").format(selected.getTime());
                monthText.setText(month);
                
                adapter.refreshDays();
                
                dateChangeHandler.onDateChange(adapter.getHighlightedDayString());
            }
        });
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, 
                final View view, int position, long id) {
                TextView hiddenDataView = (TextView) view.findViewById(R.id.hiddenData);
                TextView dateText = (TextView) view.findViewById(R.id.calendar_day_text);
                assert hiddenDataView.getText() != null;
                // hiddenData holds the zero-padded date that populateDayView wrote for this cell.
                String dateString = hiddenDataView.getText().toString();
                CalendarAdapter adapter = (CalendarAdapter)parent.getAdapter();
                assert dateText.getText() != null;
                // The visible day label is parsed back to a number to move the highlight;
                // setHighlighted redraws the grid.
                adapter.setHighlighted(Integer.parseInt(dateText.getText().toString()));
                
                dateChangeHandler.onDateChange(dateString);
            }
        });
        
        return view;
    }
    
    /**
     * Requires onCreateView to have run, since the adapter is created there; afterwards the
     * handler is given the highlighted date again with the new items in place.
     */
    public void setItems(ArrayList<JSONObject> items) {
        adapter.setItems(items);
        dateChangeHandler.onDateChange(adapter.getHighlightedDayString());
    }
}
