/*
 * Checkbox preference whose title can wrap onto several lines instead of being held to one; the
 * constructors only pass their arguments on to CheckBoxPreference.
 */
package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attributeset,
                                    int i, int j) {
        super(context, attributeset, i, j);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeset,
                                    int i) {
        super(context, attributeset, i);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder preferenceviewholder) {
        super.onBindViewHolder(preferenceviewholder);
        // The title is found by the platform id, and the change is skipped when the bound layout
        // has no such view.
        TextView textview = (TextView) preferenceviewholder.findViewById(android.R.id.title);
        if (textview != null)
            textview.setSingleLine(false);
    }
}
