/* Stand-in for the maker's library magpiex (not served): Spinner of strings with caller-given item and drop-down layouts. */
package me.zhouzhuo810.magpiex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;

public class SimpleStringSpinner extends AppCompatSpinner {

    public interface OnSpinnerSelectedListener<T> {
        void onItemSelected(AdapterView parent, View view, int position, long id, T item);

        void onNothingSelected(AdapterView parent);
    }

    private int itemLayout = android.R.layout.simple_spinner_item;
    private int dropDownLayout = android.R.layout.simple_spinner_dropdown_item;
    private int textViewId = android.R.id.text1;
    private final List<String> items = new ArrayList<>();

    public SimpleStringSpinner(Context context) {
        super(context);
    }

    public SimpleStringSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleStringSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SimpleStringSpinner setItemLayout(int layoutId) {
        this.itemLayout = layoutId;
        return this;
    }

    public SimpleStringSpinner setDropDownLayout(int layoutId) {
        this.dropDownLayout = layoutId;
        return this;
    }

    /**
     * The TextView inside both layouts that shows the string.
     */
    public SimpleStringSpinner setTextViewId(int id) {
        this.textViewId = id;
        return this;
    }

    public SimpleStringSpinner setItems(String[] values) {
        items.clear();
        if (values != null) {
            items.addAll(Arrays.asList(values));
        }
        setAdapter(new StringAdapter(getContext()));
        return this;
    }

    public void setOnItemSelectedListener(final OnSpinnerSelectedListener<String> listener) {
        super.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position, id, items.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private class StringAdapter extends ArrayAdapter<String> {

        StringAdapter(Context context) {
            super(context, itemLayout, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return bind(itemLayout, position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return bind(dropDownLayout, position, convertView, parent);
        }

        private View bind(int layout, int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                ResourceUtils.scaleView(view);
            }
            TextView tv = view.findViewById(textViewId);
            if (tv == null && view instanceof TextView) {
                tv = (TextView) view;
            }
            if (tv != null) {
                tv.setText(items.get(position));
            }
            return view;
        }
    }
}
