/*
 * Holds pixel sizes, margins and display metrics for the UI in mutable static fields shared across
 * the process. Each field starts with a built-in default, and loadScreenDimens overwrites most of
 * them with Android dimension resources for the current configuration, and also records density,
 * screen width and a design height. A few focus sizes are derived from other fields, once during
 * static initialization and again at the end of loadScreenDimens. Readers get the defaults until
 * loadScreenDimens has run with a context whose resources are non-null.
 */
package com.xiaomi.mibox.gamecenter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class ScreenLayout {

	/**
	 * Has no default, so it reads 0 until loadScreenDimens fills it.
	 */
	public static int rightSpaceWidth;
	public static int operatorMargin = 10;
	public static int itemGap = 4;
	public static int logoLeftMargin = 50;
	public static int logoTopMargin = 40;
	public static int mainPageTopPadding = 66;
	public static int accountItemSize = 186;
	public static int accountItemSizeSmall = 136;
	public static int secondPageContentMargin = 268;
	public static int itemVHeight = 606;
	public static int itemVWidth = 402;
	public static int itemHHeight = 300;
	public static int itemHWidth = 606;
	public static int itemNormalSize = 300;
	public static int focusVHeight = 666;
	public static int focusVWidth = 441;
	public static int tabExtraVerticalMargin = 16;
	/**
	 * Static initializers run in declaration order, so these derived fields use the defaults
	 * declared above; with them, (666 - 606) / 2 = 30 and (441 - 402) / 2 = 19, because integer
	 * division drops the half.
	 */
	public static int focusDiffHalfY = (focusVHeight - itemVHeight) / 2;
	public static int focusDiffHalfX = (focusVWidth - itemVWidth) / 2;
	/**
	 * With the defaults this gives 300 + 2 * 30 = 360 high and 606 + 2 * 19 = 644 wide, so the
	 * focused size grows by the same margin on each side.
	 */
	public static int itemHFocusedHeight = itemHHeight + 2 * focusDiffHalfY;
	public static int itemHFocusedWidth = itemHWidth + 2 * focusDiffHalfX;
	/**
	 * With the defaults the width is 300 + 38 = 338 and the height is 300 + 60 = 360, so the
	 * focused normal item is not square even though itemNormalSize is.
	 */
	public static int itemNormalFocusedWidth = itemNormalSize + 2
			* focusDiffHalfX;
	public static int itemNormalFocusedHeight = itemNormalSize + 2
			* focusDiffHalfY;
	public static int itemWidth = 284;
	public static int itemHeight = 160;
	/**
	 * These fields must stay declared after focusDiffHalfX and focusDiffHalfY, or they would read
	 * those as 0; with the defaults they are 284 + 38 = 322 and 160 + 60 = 220.
	 */
	public static int itemFocusedWidth = itemWidth + 2 * focusDiffHalfX;
	public static int itemFocusedHeight = itemHeight + 2 * focusDiffHalfY;
	public static int mirrorTopMargin = 6;
	/**
	 * The default is 152 - 6 = 146, but loadScreenDimens reads mirrorHeight straight from a
	 * resource and does not subtract mirrorTopMargin again.
	 */
	public static int mirrorHeight = 152 - mirrorTopMargin;
	public static int mirrorSecondPageHeight = 160;
	public static int itemVerticalMargin = 6;
	public static int itemHorizontalMargin = 6;
	/**
	 * Not tied to focusDiffHalfX or focusDiffHalfY; the code derives neither pair from the other.
	 */
	public static int focusDiffX = 30;
	public static int focusDiffY = 30;
	public static int tabHorizontalMargin = 240;
	public static int tabMargin = 85;
	public static int screenShotHeight = 720;
	public static int screenShotWidth = 1280;
	public static int thumbWidth = 405;
	public static int thumbHeight = 229;
	public static int screenShotThumbWidth = 640;
	public static int screenShotThumbHeight = 360;
	public static int focusScreenShotThumbXDiff = 46;
	public static int focusScreenShotThumbYDiff = 46;
	/**
	 * loadScreenDimens never assigns this field, so it keeps this value.
	 */
	public static String codeTag = "w432";
	// 弹出list
	public static int popListItemLeftMargin = 130;
	public static int containerMarginLeft = 155;
	public static int containerMarginTitlebar = 70;
	public static int itemSummaryTop = 0;

	public static int itemHorizontalSpace = 78;
	public static int itemSummaryTextMargin = 40;

	public static int itemDefaultWidth = 344;
	public static int itemDefaultHeight = 260;
	public static int itemBorderWidth = 30;
	public static int itemIconDefaultWidth = 284;
	public static int itemIconDefaultHeight = 160;
	/**
	 * Unlike itemFocusedWidth and itemFocusedHeight, these are plain values and are not recomputed
	 * from the focus margins.
	 */
	public static int itemFocusWidth = 344;
	public static int itemFocusHeight = 220;

	public static int containerMarginTop = 156;
	public static int containerMarginTopSubject = 188;
	public static int containerPlaceholderHeight = 260;
	public static int itemProgressWidth = 205;
	public static int itemProgressHeight = 16;
	
	public static int itemNameHeight = 50;
	
	public static int itemFocusOffsetX = 78;
	public static int itemFocusOffsetY = 100;
	
	public static int dialogWidth = 1275;
	public static int dialogHeight = 745;
	
	public static int bigIconWidth = 268;
	public static int bigIconHeight = 384;
	
	public static int bigItemWidth = 328;
	public static int bigItemHeight = 484;
	
	public static int bigFocusWidth = 328;
	public static int bigFocusHeight = 444;
	
	public static int bigItemSpace = 30;
	

	/**
	 * These have no defaults and read 0 until loadScreenDimens runs.
	 */
	public static int tabLeftPadding;
	public static float densityDpi, density;
	public static int screenWidth;
	public static int designHeight;

	/**
	 * Writes every loaded field in place, so a later call with another context replaces all
	 * earlier values; it does nothing if getResources returns null.
	 */
	public static void loadScreenDimens(Context context) {
		Resources resources = context.getResources();
		if (resources != null) {
			DisplayMetrics dm = resources.getDisplayMetrics();
			// The int dpi is widened to float, so comparisons against DisplayMetrics constants
			// still work.
			densityDpi = dm.densityDpi;
			density = dm.density;
			// When the default locale's language is Chinese, the padding is fixed by density and
			// the tab_left_padding resource is ignored; with DENSITY_TV at 213, a 213 dpi display
			// gets 70 and a 320 dpi display gets 116.
			if ("zh".equals(Locale.getDefault().getLanguage())) {
				if (densityDpi <= DisplayMetrics.DENSITY_TV) {
					tabLeftPadding = 70;
				} else {
					tabLeftPadding = 116;
				}
			} else {
				tabLeftPadding = resources
						.getDimensionPixelOffset(R.dimen.tab_left_padding);
			}
			// widthPixels and heightPixels are raw pixels for the current orientation.
			screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			// Only the height picks the design size: a 1080-pixel-tall screen gets 1080, while 720
			// or even exactly 1000 gets 720.
			if (screenHeight > 1000) {
				designHeight = 1080;
			} else {
				designHeight = 720;
			}
			// getDimensionPixelOffset truncates the scaled dimension to a whole pixel, so values
			// can be one pixel smaller than the exact scaled size.
			rightSpaceWidth = resources
					.getDimensionPixelOffset(R.dimen.right_space_width);
			operatorMargin = resources
					.getDimensionPixelOffset(R.dimen.operator_margin);
			logoLeftMargin = resources
					.getDimensionPixelOffset(R.dimen.gitv_logo_left_margin);
			logoTopMargin = resources
					.getDimensionPixelOffset(R.dimen.gitv_logo_top_margin);
			mainPageTopPadding = resources
					.getDimensionPixelOffset(R.dimen.main_page_top_padding);
			accountItemSize = resources
					.getDimensionPixelOffset(R.dimen.account_item_size);
			accountItemSizeSmall = resources
					.getDimensionPixelOffset(R.dimen.account_item_size_small);
			secondPageContentMargin = resources
					.getDimensionPixelOffset(R.dimen.second_page_content_margin);
			// These four, along with itemNormalSize, itemWidth, itemHeight, focusVHeight and
			// focusVWidth, feed the derived sizes at the end, so any of them loaded after that
			// block would leave the derived values stale.
			itemVHeight = resources.getDimensionPixelOffset(R.dimen.item_v_height);
			itemVWidth = resources.getDimensionPixelOffset(R.dimen.item_v_width);
			itemHHeight = resources.getDimensionPixelOffset(R.dimen.item_h_height);
			itemHWidth = resources.getDimensionPixelOffset(R.dimen.item_h_width);
			itemNormalSize = resources
					.getDimensionPixelOffset(R.dimen.item_normal_size);
			focusVHeight = resources
					.getDimensionPixelOffset(R.dimen.focus_v_height);
			focusVWidth = resources.getDimensionPixelOffset(R.dimen.focus_v_width);
			tabExtraVerticalMargin = resources
					.getDimensionPixelOffset(R.dimen.tab_extra_vertical_margin);
			itemWidth = resources.getDimensionPixelOffset(R.dimen.item_width);
			itemHeight = resources.getDimensionPixelOffset(R.dimen.item_height);
			mirrorTopMargin = resources
					.getDimensionPixelOffset(R.dimen.mirror_top_margin);
			// Read directly rather than computed as a base height minus mirrorTopMargin, unlike
			// the static default.
			mirrorHeight = resources.getDimensionPixelOffset(R.dimen.mirror_heighter);
			mirrorSecondPageHeight = resources
					.getDimensionPixelOffset(R.dimen.mirror_second_page_height);
			itemVerticalMargin = resources
					.getDimensionPixelOffset(R.dimen.item_vertical_margin);
			itemHorizontalMargin = resources
					.getDimensionPixelOffset(R.dimen.item_horizontal_margin);
			focusDiffX = resources.getDimensionPixelOffset(R.dimen.focus_diff_x);
			focusDiffY = resources.getDimensionPixelOffset(R.dimen.focus_diff_y);
			tabHorizontalMargin = resources
					.getDimensionPixelOffset(R.dimen.tab_horizontal_margin);
			tabMargin = resources.getDimensionPixelOffset(R.dimen.tab_margin);
			screenShotHeight = resources
					.getDimensionPixelOffset(R.dimen.screen_shot_height);
			screenShotWidth = resources
					.getDimensionPixelOffset(R.dimen.screen_shot_width);
			thumbWidth = resources.getDimensionPixelOffset(R.dimen.thumb_width);
			thumbHeight = resources.getDimensionPixelOffset(R.dimen.thumb_height);
			screenShotThumbWidth = resources
					.getDimensionPixelOffset(R.dimen.screen_shot_thumb_width);
			screenShotThumbHeight = resources
					.getDimensionPixelOffset(R.dimen.screen_shot_thumb_height);
			focusScreenShotThumbXDiff = resources
					.getDimensionPixelOffset(R.dimen.focus_screen_shot_thumb_x_diff);
			focusScreenShotThumbYDiff = resources
					.getDimensionPixelOffset(R.dimen.focus_screen_shot_thumb_y_diff);
			popListItemLeftMargin = resources
					.getDimensionPixelOffset(R.dimen.pop_list_item_left_margin);
			containerMarginLeft = resources
					.getDimensionPixelOffset(R.dimen.container_margin_left);
			containerMarginTitlebar = resources
					.getDimensionPixelOffset(R.dimen.container_margin_titlebar);

			itemSummaryTop = resources
					.getDimensionPixelOffset(R.dimen.item_summary_top);
			itemHorizontalSpace = resources
					.getDimensionPixelOffset(R.dimen.item_horizontal_space);

			itemSummaryTextMargin = resources
					.getDimensionPixelOffset(R.dimen.item_summary_text_margin);

			itemDefaultWidth = resources
					.getDimensionPixelOffset(R.dimen.item_default_width);
			itemDefaultHeight = resources
					.getDimensionPixelOffset(R.dimen.item_default_height);
			itemBorderWidth = resources
					.getDimensionPixelOffset(R.dimen.item_border_width);
			itemIconDefaultWidth = resources
					.getDimensionPixelOffset(R.dimen.item_icon_default_width);

			itemIconDefaultHeight = resources
					.getDimensionPixelOffset(R.dimen.item_icon_default_height);
			itemFocusWidth = resources
					.getDimensionPixelOffset(R.dimen.item_focus_width);
			itemFocusHeight = resources
					.getDimensionPixelOffset(R.dimen.item_focus_height);
			containerMarginTop = resources
					.getDimensionPixelOffset(R.dimen.container_margin_top);
			containerMarginTopSubject = resources
					.getDimensionPixelOffset(R.dimen.container_margin_top_subject);
			containerPlaceholderHeight = resources
					.getDimensionPixelOffset(R.dimen.container_placeholder_height);
			itemProgressWidth = resources.getDimensionPixelOffset(R.dimen.item_progress_width);
			itemProgressHeight = resources.getDimensionPixelOffset(R.dimen.item_progress_height);
			itemNameHeight = resources.getDimensionPixelOffset(R.dimen.item_name_height);
			itemFocusOffsetX = resources.getDimensionPixelOffset(R.dimen.item_focus_offset_x);
			itemFocusOffsetY = resources.getDimensionPixelOffset(R.dimen.item_focus_offset_y);
			
			// The dialog and big-item sizes below are loaded independently; nothing in this method
			// derives one from another.
			dialogWidth = resources.getDimensionPixelOffset(R.dimen.dialog_width);
			dialogHeight = resources.getDimensionPixelOffset(R.dimen.dialog_height);
			
			bigIconWidth = resources.getDimensionPixelOffset(R.dimen.big_icon_width);
			bigIconHeight = resources.getDimensionPixelOffset(R.dimen.big_icon_height);
			
			bigFocusWidth = resources.getDimensionPixelOffset(R.dimen.big_foucs_width);
			bigFocusHeight = resources.getDimensionPixelOffset(R.dimen.big_foucs_height);
			
			bigItemWidth = resources.getDimensionPixelOffset(R.dimen.big_item_width);
			bigItemHeight = resources.getDimensionPixelOffset(R.dimen.big_item_height);
			
			// This is the last resource read; the derived block below must stay after all loads.
			bigItemSpace = resources.getDimensionPixelOffset(R.dimen.big_item_space);
			
			// Derived focus sizes depend on the dimensions loaded above
			focusDiffHalfY = (focusVHeight - itemVHeight) / 2;
			// Same integer halving as the static defaults, so an odd difference loses a pixel; if
			// resources gave 441 and 402, the result is 19, not 19.5.
			focusDiffHalfX = (focusVWidth - itemVWidth) / 2;
			itemHFocusedHeight = itemHHeight + 2 * focusDiffHalfY;
			itemHFocusedWidth = itemHWidth + 2 * focusDiffHalfX;
			itemNormalFocusedWidth = itemNormalSize + 2 * focusDiffHalfX;
			itemNormalFocusedHeight = itemNormalSize + 2 * focusDiffHalfY;
			// This recomputation is needed because the static initializer used the default
			// itemWidth and itemHeight; without it, a resource-loaded itemWidth of, say, 300 would
			// still report the default focused width 322 instead of 300 + 2 * focusDiffHalfX.
			itemFocusedWidth = itemWidth + 2 * focusDiffHalfX;
			itemFocusedHeight = itemHeight + 2 * focusDiffHalfY;
		}
	}
}
