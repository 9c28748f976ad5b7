/*
 * A TextView that starts collapsed to two ellipsized lines. Each click switches between that and
 * unlimited lines.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows at most two lines; a tap expands the full text and a second tap collapses it again.
 */
public class ExpendTextView extends TextView {
    private static final int COLLAPSED_LINES = 2;
    /**
     * Holds the string last passed to setTvShowText; calling setText directly does not update it.
     */
    private String tvShowText;
    private boolean expanded;

    public ExpendTextView(Context context) {
        this(context, null);
    }

    public ExpendTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(COLLAPSED_LINES);
        setOnClickListener(v -> {
            expanded = !expanded;
            setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        });
    }

    public String getTvShowText() {
        return tvShowText;
    }

    public void setTvShowText(String s) {
        tvShowText = s;
        // New text always starts collapsed, even if the previous text was expanded.
        expanded = false;
        setMaxLines(COLLAPSED_LINES);
        setText(s);
    }
}
