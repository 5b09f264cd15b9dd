/*
 * Keeps a standard support-library checkbox preference but lets its title wrap instead of being
 * held to one line. The constructors only pass their arguments to the parent, and the whole change
 * happens each time a row is bound.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may span several lines.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Final, so subclasses cannot bind the row without the title wrapping.
     */
    @Override
    final public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Checked because a layout without the standard title view returns null here, and the
        // change is then skipped.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
