/*
 * Header bar widget that inflates its own layout into itself and keeps references to its back
 * button, title, menu button and search controls. Every constructor runs the same inflation, so
 * the fields are set before any public method can be called. The title and the search container
 * are shown as alternatives: showSearchButton and showTitleText toggle them in opposite
 * directions, so showSearchButton(true) has the same effect as showTitleText(false). Click
 * listeners can be set only for the back and menu buttons.
 */
package com.sylebex.eqx.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylebex.eqx.R;

public class HeadLayout extends LinearLayout {

    private ImageView buttonBack;

    private TextView titleText;

    private ImageView buttonMenu;

    private LinearLayout searchContainer;

    private ImageView buttonSearch;

    private EditText input;

    private ImageView buttonClearSearch;

    public HeadLayout(Context context) {
        super(context);
        initView(context);
    }

    public HeadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HeadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to this
     * LinearLayout, which is why findViewById on this finds them; the lookups must come after the
     * inflate or they return null.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.patch_head, this);
        buttonBack =  (ImageView) findViewById(R.id.btn_backward);
        titleText = (TextView) findViewById(R.id.page_title_text);
        buttonMenu = (ImageView) findViewById(R.id.btn_page_menu);
        searchContainer = (LinearLayout) findViewById(R.id.search_container);
        buttonSearch = (ImageView) findViewById(R.id.iconBtn_search);
        input = (EditText) findViewById(R.id.input_search);
        buttonClearSearch = (ImageView) findViewById(R.id.iconBtn_search_close);

    }

    // 设置头部的文字
    public void setTitleText(String title) {
        titleText.setText(title);
    }

    // 是否显示头部搜索按钮
    public void showSearchButton(boolean showSearch) {
        // Search and title are never both visible after this call; whichever of the two show
        // methods ran last decides which one is on screen.
        if (showSearch) {
            searchContainer.setVisibility(LinearLayout.VISIBLE);
            titleText.setVisibility(TextView.GONE);
        } else {
            searchContainer.setVisibility(LinearLayout.GONE);
            titleText.setVisibility(TextView.VISIBLE);
        }
    }

    // 是否显示头部标题文字
    public void showTitleText(boolean showTitle) {
        if (showTitle) {
            searchContainer.setVisibility(LinearLayout.GONE);
            titleText.setVisibility(TextView.VISIBLE);
        } else {
            searchContainer.setVisibility(LinearLayout.VISIBLE);
            titleText.setVisibility(TextView.GONE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden menu button gives up its space in the bar.
     */
    public void showMenuButton(boolean showMenu) {
        if (showMenu)
            buttonMenu.setVisibility(ImageView.VISIBLE);
        else
            buttonMenu.setVisibility(ImageView.GONE);
    }

    public void setButtonBackOnclickListener(View.OnClickListener clickListener) {
        buttonBack.setOnClickListener(clickListener);
    }

    public void setButtonMenuOnClickListener(View.OnClickListener clickListener) {
        buttonMenu.setOnClickListener(clickListener);
    }
}
