/*
 * Shows text in which each tag of the form [img src=name/] is drawn as the drawable resource of
 * that name, sized to the line height and tinted with the text color. Every setText call passes
 * the text through toImageSpannable, which copies it into a Spannable. addImageSpans then attaches
 * one ImageSpan over each tag whose name resolves; the tag characters stay in the text, but the
 * span draws the image in their place.
 */
package com.rennenia.dallalin.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends TextView {

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static boolean addImageSpans(Context context, Spannable sequence, int lineHeight, int textColor) {
        boolean result = false;
        Pattern pattern = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        Matcher matcher = pattern.matcher(sequence);

        while (matcher.find()) {
            boolean allSpansInside = true;
            //remove all image spans that are inside the matched pattern
            ImageSpan[] spans = sequence.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            for (ImageSpan span : spans) {
                if (sequence.getSpanStart(span) >= matcher.start() &&
                        sequence.getSpanEnd(span) <= matcher.end()) {
                    sequence.removeSpan(span);
                } else {
                    allSpansInside = false;
                    break;
                }
            }

            String imgString = sequence.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
            // getIdentifier returns 0 for a name with no drawable; such a tag stays as text.
            int res = context.getResources().getIdentifier(imgString, "drawable", context.getPackageName());

            if (allSpansInside && res != 0) {
                // The image side is the line height less 3.7 dp. For example, at density 2 and
                // line height 50, 3.7*2 = 7.4 truncates to 7, giving 43 px.
                sequence.setSpan(createImageSpan(context, res, lineHeight - (int) (3.7 * context.getResources().getDisplayMetrics().density), textColor),
                        matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result = true;
            }
        }
        return result;
    }

    private static Spannable toImageSpannable(Context context, CharSequence text, int lineHeight, int textColor) {
        Spannable sequence = Spannable.Factory.getInstance().newSpannable(text);
        addImageSpans(context, sequence, lineHeight, textColor);
        return sequence;
    }

    private static ImageSpan createImageSpan(Context context, int res, int size, int color) {
        final Drawable drawable = context.getResources().getDrawable(res); //new drawable every time
        // mutate gives this drawable its own state, so the MULTIPLY tint does not carry over to
        // other uses of the same resource.
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        double paddingTop = 3.25 * context.getResources().getDisplayMetrics().density;
        // The bounds start 3.25 dp above zero, making the image that much taller than it is wide;
        // ALIGN_BOTTOM lines its bottom up with the line's bottom.
        drawable.setBounds(0, -(int) paddingTop, size, size);
        final ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        return imageSpan;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Whatever buffer type is requested, the text is stored as SPANNABLE, using the line
        // height and text color in effect at the time of the call.
        super.setText(toImageSpannable(getContext(), text, getLineHeight(), getCurrentTextColor()), BufferType.SPANNABLE);
    }
}
