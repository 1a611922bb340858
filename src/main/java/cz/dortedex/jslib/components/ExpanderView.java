package cz.dortedex.jslib.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical container that folds everything declared inside it in XML under a header bar of its
 * own: a tap on the bar opens or closes the content. The bar shows an arrow and, when the view
 * has android:text, that title. After inflation the XML children are moved, with their own
 * layout params, into one inner vertical LinearLayout, so opening and closing switch only that
 * wrapper and leave each child's own visibility (a row a caller hid stays hidden) untouched; ids
 * still resolve with findViewById. It starts closed.
 */
public class ExpanderView extends LinearLayout {

    private LinearLayout content;
    private ImageView imageViewArrow;
    private CharSequence title;
    private Boolean open = false;

    public ExpanderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray l_oArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
        title = l_oArray.getText(0);
        l_oArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        // Every child declared in XML is content, kept in order.
        while (getChildCount() > 0) {
            View l_oChild = getChildAt(0);
            removeViewAt(0);
            content.addView(l_oChild);
        }
        addView(createHeader(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        updateArrow();
    }

    private View createHeader() {
        int l_iPadding = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout l_oHeader = new LinearLayout(getContext());
        l_oHeader.setOrientation(HORIZONTAL);
        l_oHeader.setGravity(Gravity.CENTER_VERTICAL);
        l_oHeader.setPadding(l_iPadding, l_iPadding, l_iPadding, l_iPadding);
        l_oHeader.setClickable(true);
        if (title != null) {
            TextView l_oTitle = new TextView(getContext());
            l_oTitle.setText(title);
            l_oHeader.addView(l_oTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        } else {
            l_oHeader.setGravity(Gravity.CENTER);
        }
        imageViewArrow = new ImageView(getContext());
        l_oHeader.addView(imageViewArrow, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        l_oHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!open);
            }
        });
        return l_oHeader;
    }

    private void updateArrow() {
        if (imageViewArrow != null) {
            imageViewArrow.setImageResource(open ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        }
    }

    public Boolean isOpen() {
        return open;
    }

    /**
     * Shows (true) or hides (false or null) the content below the header.
     */
    public void setOpen(Boolean open) {
        boolean l_bOpen = Boolean.TRUE.equals(open);
        this.open = l_bOpen;
        updateArrow();
        if (content == null) {
            return;
        }
        if (l_bOpen) {
            AnimationShowHide.showView(getContext(), content);
        } else {
            AnimationShowHide.hideView(getContext(), content);
        }
    }

}
