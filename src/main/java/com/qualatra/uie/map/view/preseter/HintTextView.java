/*
 * Shows a grey prompt in place of null or blank text, chosen by the hintType attribute, and any
 * other text in black.
 */
package com.qualatra.uie.map.view.preseter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualatra.uie.R;

/**
 *
 * 带hint文本框
 *         文本为空时按hintType显示提示文字，并使用不同的颜色
 *
 */
public class HintTextView extends TextView {

    private final String PARAMS_HINTTYPE_ROUTE_START = "route_start";
    private final String PARAMS_HINTTYPE_ROUTE_PASS = "route_pass";
    private final String PARAMS_HINTTYPE_ROUTE_END = "route_end";

    private String hintType;

    public HintTextView(Context context){
        super(context);
    }

    /**
     * hintType comes from index 0 of the HintText styleable; text is re-applied because the
     * TextView constructor set it before hintType was known. The one-argument constructor leaves
     * hintType null, so empty text shows as an empty string.
     */
    public HintTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HintText);
        hintType = typedArray.getString(0);
        typedArray.recycle();
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        String txt = "";
        int textColor = 0;
        // Text of only whitespace counts as empty. An unmatched hintType leaves the prompt empty
        // but still grey. Afterwards getText() returns the prompt, not the empty input.
        if(text == null || text.toString().trim().length() == 0){
            if(PARAMS_HINTTYPE_ROUTE_START.equals(hintType)){
                txt = "请输入起点";
            }else if(PARAMS_HINTTYPE_ROUTE_PASS.equals(hintType)){
                txt = "请输入途经点";
            }else if(PARAMS_HINTTYPE_ROUTE_END.equals(hintType)){
                txt = "请输入终点";
            }

            // Packed ARGB as an int: -0x808081 is 0xFF7F7F7F, opaque grey.
            textColor = -0x808081;

        } else {
            txt = text.toString();
            textColor = Color.BLACK;
        }

        // Every setText call resets the colour, replacing any colour set elsewhere.
        super.setTextColor(textColor);
        super.setText(txt, type);

    }

}
