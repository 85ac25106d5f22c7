/*
 * Text view whose two inflation constructors call setColor after super, so a stored color
 * overrides any textColor from layout XML. Without the preference, the XML or theme color stays.
 */
package com.tortario.signalcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// TextView that applies the saved text color preference, if one is set
public class TextViewScp extends AppCompatTextView {
    public TextViewScp(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor(context);
    }

    private void setColor(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(c.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        // The stored int is used as a full ARGB color; the default is never reached because the
        // key is checked first.
        if(prefs.contains("textcolorint"))
            setTextColor(prefs.getInt("textcolorint", 0xFFFFFF));
    }

    public TextViewScp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setColor(context);
    }
}
