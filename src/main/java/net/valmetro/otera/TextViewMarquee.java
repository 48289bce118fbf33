package net.valmetro.otera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * フォーカスがなくてもマーキーで流れるTextView
 */
public class TextViewMarquee extends TextView {

    public TextViewMarquee(Context context) {
        super(context);
    }

    public TextViewMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
