/*
 * Builds the widget configuration screen entirely in code. It reads the widget id from the
 * launching intent and loads the stored style and car for that id. It then lays out a title, an
 * optional car picker and four style cards, each with a preview rendered from the RemoteViews the
 * widget itself uses. Card taps go to WidgetClickListener, which receives the shared
 * ThemeStyleRunnable so the selection outline is redrawn. The confirm button is handled by
 * WidgetConfigureClickListener. The style and selectedVehicleId fields hold the selection that
 * these listeners read and change.
 */
package net.torvabex.bydauto.companion;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration screen for a new widget instance: shows a preview of each
 * style to pick from, plus a car picker when more than one car is stored.
 */
public class WidgetConfigureActivity extends Activity {
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public static final int DEFAULT_RESULT = 0;
    public String style = "A"; // default style
    /** Vehicle selected in the picker. */
    public int selectedVehicleId = 0;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting RESULT_CANCELED first means that leaving before confirmation reports a cancel,
        // which the host treats as not adding the widget.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            appWidgetId = intent.getExtras().getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is nothing to configure, so the activity closes at once.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Read the style stored for this widget so the selection matches it.
        style = CarWidgetStore.getWidgetStyle(this, appWidgetId);
        // Previously selected vehicle, used as a default when none is picked.
        selectedVehicleId = CarWidgetStore.getPrefs(this).getInt("widget_car_" + appWidgetId, 0);

        // Detect Arabic language
        ConnectionState state = CarWidgetStore.loadWidgetState(this);
        boolean ar = state.isArabic();
        WidgetTheme theme = CarWidgetStore.themeColorsFor(state.theme);
        float d = getResources().getDisplayMetrics().density;

        int bgColor = theme.bordered ? 0xFFF2F4F7 : 0xFF030712;
        int titleColor = theme.textColor;
        int subtitleColor = theme.mutedColor;

        // Outer layout
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(bgColor);
        scroll.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sizes are given in dp and multiplied by the display density. For example, 18dp at
        // density 2.0 gives 36 pixels.
        int pad = Math.round(18f * d);
        int topPad = Math.round(36f * d);
        int botPad = Math.round(28f * d);
        root.setPadding(pad, topPad, pad, botPad);
        scroll.addView(root);

        // Title
        TextView title = new TextView(this);
        title.setText(ar ? "اختر شكل الأداة" : "Choose widget style");
        title.setTextSize(22f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(titleColor);
        root.addView(title);

        // Subtitle
        TextView subt = new TextView(this);
        subt.setText(ar ? "اختر الشكل المناسب لهذه الأداة. يمكنك تغييره لاحقاً."
                       : "Pick a style for this home-screen widget. You can change it anytime.");
        subt.setTextSize(13f);
        subt.setTextColor(subtitleColor);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams subtLp = new LinearLayout.LayoutParams(-1, -2);
        subtLp.topMargin = Math.round(4f * d);
        subtLp.bottomMargin = Math.round(16f * d);
        root.addView(subt, subtLp);

        // Vehicle picker — shown only when more than one vehicle is stored.
        ArrayList<StatusMessage> vehicleChoices = new ArrayList<>();
        try {
            android.content.SharedPreferences wp =
                getApplicationContext().getSharedPreferences(
                    "apn_widget_store_v1", Context.MODE_PRIVATE);
            String raw = wp.getString("vehicles_list_json", "");
            // Parsing happens only when the stored string starts with '['. A missing or empty
            // value leaves no choices, and a parse error is swallowed, keeping any entries added
            // before it.
            if (raw != null && raw.startsWith("[")) {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject acc = arr.optJSONObject(i);
                    if (acc == null) continue;
                    // vehicle_id is preferred, then id, then 0.
                    int vid = acc.optInt("vehicle_id", acc.optInt("id", 0));
                    acc.optString("pair_code", "");
                    // car_name is preferred, then car_model, then the literal "Car".
                    String carName = acc.optString("car_name",
                        acc.optString("car_model", "Car"));
                    acc.optString("car_type", "");
                    vehicleChoices.add(new StatusMessage(carName, vid));
                }
            }
        } catch (Throwable ignored) {}

        // With zero or one car the picker is omitted and selectedVehicleId keeps its stored value.
        if (vehicleChoices.size() > 1) {
            // A stored id of 0 or less counts as none, so the first parsed car becomes the
            // default. For example, ids 12 and 15 with nothing stored select 12.
            if (selectedVehicleId <= 0) selectedVehicleId = vehicleChoices.get(0).status; // default = first

            TextView carLabel = new TextView(this);
            carLabel.setText(ar ? "السيارة" : "Car");
            carLabel.setTextSize(12f);
            carLabel.setTypeface(Typeface.DEFAULT_BOLD);
            carLabel.setTextColor(subtitleColor);
            root.addView(carLabel);

            LinearLayout carRow = new LinearLayout(this);
            carRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams carRowLp = new LinearLayout.LayoutParams(-1, -2);
            carRowLp.topMargin = Math.round(6f * d);
            carRowLp.bottomMargin = Math.round(14f * d);
            root.addView(carRow, carRowLp);

            // The renderer gets a reference to itself so it can redraw the row.
            final Runnable[] renderCars = new Runnable[1];
            renderCars[0] = new WidgetButtonsBuilder(this, carRow, vehicleChoices, theme, d, renderCars);
            // Initial draw of the car row.
            renderCars[0].run();
        }

        // Vertical preview stack, one mini preview per style; tapping a card selects its style.
        final String[][] options = {
            {"A", ar ? "A · كلاسيكي" : "A · Classic",
                  ar ? "مدى البنزين والكهرباء، الشحن، السيارة، أربعة أزرار"
                     : "Fuel + EV range, charging, car, four buttons"},
            {"B", ar ? "B · بارز" : "B · Hero",
                  ar ? "صورة كبيرة للسيارة مع زر القفل الرئيسي"
                     : "Big car on a soft glow, main Lock / Unlock"},
            {"C", ar ? "C · الحلقة" : "C · Ring",
                  ar ? "حلقة شحن البطارية مع المدى وأزرار سريعة"
                     : "Battery charge ring first, ranges, quick controls"},
            {"D", ar ? "D · الحالة" : "D · Status",
                  ar ? "مخطط علوي للسيارة مع تنبيهات باللون الكهرماني"
                     : "Top-view car outline, alerts in amber, smart button"}
        };
        // The loop below fills this array; the highlighter holds the same array reference, so it
        // sees the cards once they exist.
        final LinearLayout[] cards = new LinearLayout[4];
        // Shared refresh of the card highlight; the card click listeners run it after a tap.
        ThemeStyleRunnable refresh = new ThemeStyleRunnable(this, options, d, theme, cards);
        for (int i = 0; i < 4; i++) {
            final String code = options[i][0];
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            int cardPad = Math.round(12f * d);
            card.setPadding(cardPad, cardPad, cardPad, cardPad);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
            cardLp.bottomMargin = Math.round(12f * d);

            TextView cTitle = new TextView(this);
            cTitle.setText(options[i][1]);
            cTitle.setTextSize(15f);
            cTitle.setTypeface(Typeface.DEFAULT_BOLD);
            cTitle.setTextColor(titleColor);
            card.addView(cTitle);

            TextView cDesc = new TextView(this);
            cDesc.setText(options[i][2]);
            cDesc.setTextSize(12f);
            cDesc.setTextColor(subtitleColor);
            LinearLayout.LayoutParams cDescLp = new LinearLayout.LayoutParams(-1, -2);
            cDescLp.bottomMargin = Math.round(8f * d);
            card.addView(cDesc, cDescLp);

            // Non-interactive preview of the widget in this style, fixed height.
            FrameLayout previewSlot = new FrameLayout(this);
            LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(
                -1, Math.round(168f * d));
            // The style's RemoteViews are inflated against this activity. A failure leaves this
            // slot blank instead of aborting the whole screen.
            try {
                RemoteViews rv = ApnCarWidgetProvider.buildRemoteViews(
                    this, appWidgetId, code, true, state);
                View prev = rv.apply(this, previewSlot);
                prev.setClickable(false); // let the card's own touch handler select it
                previewSlot.addView(prev, new FrameLayout.LayoutParams(-1, -1));
            } catch (Throwable ignored) { /* leave the slot empty */ }
            card.addView(previewSlot, prevLp);

            card.setOnClickListener(new WidgetClickListener(this, code, refresh, 0));

            cards[i] = card;
            root.addView(card, cardLp);
        }
        // This runs once after all four cards exist, so the stored style is highlighted when the
        // screen opens.
        refresh.run();

        // Confirm button
        Button confirm = new Button(this);
        confirm.setText(ar ? "اعتماد هذا الشكل" : "Use this style");
        confirm.setTextSize(15f);
        confirm.setTypeface(Typeface.DEFAULT_BOLD);
        confirm.setTextColor(theme.onAccentColor);
        confirm.setAllCaps(false);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(24f * d);
        btnBg.setColor(theme.accentColor);
        confirm.setBackground(btnBg);
        // The confirm button is full width and 50dp tall.
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, Math.round(50f * d));
        btnLp.topMargin = Math.round(6f * d);
        confirm.setGravity(Gravity.CENTER);
        confirm.setOnClickListener(new WidgetConfigureClickListener(this));
        root.addView(confirm, btnLp);

        // The content view is set only after the whole view tree has been built.
        setContentView(scroll);
    }
}
