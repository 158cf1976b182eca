/*
 * Serves a home-screen widget family that shows one car's range, charge, lock and opening state
 * and sends remote commands from its buttons. buildRemoteViews turns the stored ConnectionState,
 * the per-widget style (A to D), the widget width and the Arabic flag into a RemoteViews with
 * drawn bitmaps and up to four buttons, and updateWidget and refreshAllWidgets push it to the
 * launcher. Each button fires a broadcast back into onReceive carrying cmd, btn_key, widget_id and
 * vehicle_id. Door unlocking detours through a biometric activity, and every other command goes to
 * sendCommand. sendCommand stores a short-lived in-progress label keyed by the button, redraws
 * every widget so the label shows, then queues the work on the shared executor.
 */
package net.torvabex.bydauto.companion;

import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every overridden lifecycle callback is final, and the static helpers are also called from
 * outside the widget (sendCommand takes a fromTile flag), so rendering and command dispatch live
 * in one place.
 */
public class ApnCarWidgetProvider extends AppWidgetProvider {
    /**
     * A single worker thread, so queued command tasks run one at a time in the order they were
     * submitted, whether they came from a widget tap or the tile path. It is static and public, so
     * it is shared by every caller in the process.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        // The first instance placed on the home screen starts the background refresh, so the
        // widget keeps updating without the app being opened.
        WidgetRefreshJobService.schedulePeriodicRefresh(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base call comes first so the standard widget broadcasts are still routed to
        // onUpdate, onDeleted and the other callbacks; only then is the custom command action
        // handled.
        super.onReceive(context, intent);
        if (intent == null) return;

        // This action string is the same one setupButton puts on every button intent, so only
        // button taps reach this branch.
        if ("net.example.bydauto.companion.ACTION_WIDGET_CMD".equals(intent.getAction())) {
            String cmd = intent.getStringExtra("cmd");
            String btnKey = intent.getStringExtra("btn_key");
            // Missing extras fall back to 0; sendCommand receives that 0 unchanged as the vehicle
            // id.
            int widgetId = intent.getIntExtra("widget_id", 0);
            int vehicleId = intent.getIntExtra("vehicle_id", 0);

            // A null or empty command is ignored silently, so a malformed broadcast does nothing
            // rather than sending a blank command.
            if (cmd != null && !cmd.isEmpty()) {
                // Unlocking is the only command that must pass the biometric screen first. The
                // activity receives the same four extras, so it can carry on with the request
                // after confirmation.
                if ("unlock_doors".equals(cmd)) {
                    Intent bioIntent = new Intent(context, WidgetBiometricActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because a broadcast receiver has no
                    // activity task of its own; EXCLUDE_FROM_RECENTS keeps the prompt out of the
                    // recent-apps list.
                    bioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    bioIntent.putExtra("cmd", cmd);
                    bioIntent.putExtra("btn_key", btnKey);
                    bioIntent.putExtra("widget_id", widgetId);
                    bioIntent.putExtra("vehicle_id", vehicleId);
                    context.startActivity(bioIntent);
                    return;
                }
                // Other commands are dispatched straight away. The application context is passed
                // because the task outlives this receiver call.
                sendCommand(vehicleId, context.getApplicationContext(), cmd, btnKey, false);
            }
        }
    }

    /**
     * Runs on the caller's thread up to the executor hand-off: it picks a language-specific
     * progress label, stores it as the command status, redraws every widget, and only then queues
     * the CarCommandTask. The language is read once from the stored state and handed to the task
     * as well.
     */
    public static void sendCommand(int vehicleId, Context appContext, String cmd, String btnKey, boolean fromTile) {
        ConnectionState state = CarWidgetStore.loadWidgetState(appContext);
        boolean ar = state.isArabic();
        // Generic label for commands without their own text, such as flash_horn; the chain below
        // overrides it for lock, unlock, A/C and windows.
        String loadingText = ar ? "جاري الإرسال…" : "Sending…";
        if ("lock_doors".equals(cmd)) {
            loadingText = ar ? "جاري القفل…" : "Locking…";
        } else if ("unlock_doors".equals(cmd)) {
            loadingText = ar ? "جاري الفتح…" : "Unlocking…";
        } else if ("ac_on".equals(cmd) || "ac_off".equals(cmd)) {
            loadingText = ar ? "المكيف…" : "A/C…";
        } else if ("windows_closed".equals(cmd)) {
            loadingText = ar ? "جاري الإغلاق…" : "Closing…";
        }

        // The status is keyed by the button key ("lock", "ac", "horn", "win") when one is given,
        // which is exactly what buildRemoteViews reads back through getCommandStatus. When btnKey
        // is null the raw command name is used as the key instead.
        String targetToken = (btnKey != null ? btnKey : cmd);
        // The 18000 ms argument keeps the label for 18 seconds; for example, tapping Lock stores
        // "Locking…" under "lock", and until it lapses or is replaced the lock button shows that
        // text instead of its normal title.
        CarWidgetStore.setCommandStatus(appContext, targetToken, loadingText, 18000L);
        // The redraw has to follow the status write, otherwise the widgets would be rendered from
        // state without the progress label.
        refreshAllWidgets(appContext);
        if (fromTile) {
            // Only tile-initiated commands ask the tile to refresh, so it can reflect the same
            // pending state.
            CarLockTileService.requestListening(appContext);
        }

        // The network work leaves the receiver thread here. Because the executor has one thread, a
        // second tap waits for the first task to finish.
        executor.execute(new CarCommandTask(vehicleId, appContext, cmd, btnKey, ar));
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The guard returns before scheduling, so an empty update does not touch the refresh job.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        WidgetRefreshJobService.schedulePeriodicRefresh(context);
        for (int appWidgetId : appWidgetIds) {
            // Each instance's current size options are fetched so it is drawn with the layout
            // matching its width.
            Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, opts);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Resizing a widget changes its min-width option, which can flip it between the narrow and
        // wide layouts, so it is rebuilt at once with the new options.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        if (appWidgetIds != null) {
            for (int id : appWidgetIds) {
                // Only this instance's saved style and selected car are removed; each id's edit is
                // applied separately and asynchronously.
                CarWidgetStore.getPrefs(context).edit()
                        .remove("widget_style_" + id)
                        .remove("widget_car_" + id)
                        .apply();
            }
        }
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last instance is removed. Any failure while cancelling is swallowed so
        // removing a widget never crashes the app.
        try {
            JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                // Periodic widget refresh job
                scheduler.cancel(4915);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Redraws every instance of this provider from the current stored state; it is the path
     * command dispatch uses to show progress. Exceptions are swallowed, so a rendering failure
     * leaves the old widget image in place.
     */
    public static void refreshAllWidgets(Context context) {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, ApnCarWidgetProvider.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widget);
            // No placed instances means there is nothing to draw, so it returns before doing any
            // work.
            if (widgetIds == null || widgetIds.length == 0) return;
            for (int id : widgetIds) {
                Bundle opts = widgetManager.getAppWidgetOptions(id);
                updateWidget(context, widgetManager, id, opts);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Per-instance render: it reads the style chosen for this widget id, decides wide or narrow
     * from the width option, reloads the shared state, builds the views and hands them to the
     * manager. Any error is swallowed so one bad instance does not stop the others.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        try {
            String style = CarWidgetStore.getWidgetStyle(context, appWidgetId);
            // Without options the width is assumed to be 320, which counts as wide.
            int minWidth = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320) : 320;
            // 245 is the cut-off between the two layout sizes: a reported min width of 180 gives
            // the 2x2 layout, and 250 or the 320 default gives the 4x2 layout.
            boolean wide = minWidth >= 245;
            // State is reloaded for every widget, so each render reflects the latest stored
            // values, including command status labels.
            ConnectionState state = CarWidgetStore.loadWidgetState(context);
            RemoteViews views = buildRemoteViews(context, appWidgetId, style, wide, state);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Throwable ignored) { }
    }

    /**
     * Builds the complete widget picture from state alone, with no network access: it picks one of
     * 16 layouts (4 styles × wide/narrow × LTR/RTL), paints the card background, wires the
     * open-app tap, computes a shared status line, then fills the style-specific content and
     * buttons. The four style branches reuse statusLine, lineColor, chargeLine and selectedCarId
     * computed before them.
     */
    public static RemoteViews buildRemoteViews(Context context, int appWidgetId, String style, boolean wide, ConnectionState state) {
        boolean ar = state.isArabic();
        WidgetTheme theme = CarWidgetStore.themeColorsFor(state.theme);

        int layoutId;
        // Any style other than B, C or D, including null, selects the A layouts; the content chain
        // further down treats any style that is not A, B or C with the last branch.
        if ("B".equals(style)) {
            layoutId = wide ? (ar ? R.layout.widget_b_4x2_rtl : R.layout.widget_b_4x2) : (ar ? R.layout.widget_b_2x2_rtl : R.layout.widget_b_2x2);
        } else if ("C".equals(style)) {
            layoutId = wide ? (ar ? R.layout.widget_c_4x2_rtl : R.layout.widget_c_4x2) : (ar ? R.layout.widget_c_2x2_rtl : R.layout.widget_c_2x2);
        } else if ("D".equals(style)) {
            layoutId = wide ? (ar ? R.layout.widget_d_4x2_rtl : R.layout.widget_d_4x2) : (ar ? R.layout.widget_d_2x2_rtl : R.layout.widget_d_2x2);
        } else {
            layoutId = wide ? (ar ? R.layout.widget_a_4x2_rtl : R.layout.widget_a_4x2) : (ar ? R.layout.widget_a_2x2_rtl : R.layout.widget_a_2x2);
        }

        // Every view id set below must exist in the chosen layout, so each style branch only
        // touches the ids its own layouts define.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        // Dynamic Background Draw
        int bw = wide ? 720 : 380;
        // The background is drawn as a bitmap at a fixed pixel size, 720×380 wide or 380×380
        // narrow, and scaled by the image view, so the rounded corners and gradient look the same
        // at any launcher size.
        int bh = 380;
        boolean canRadial = "B".equals(style);
        // The 64-pixel floor only guards the bitmap size; with the fixed sizes above it never
        // changes them.
        Bitmap bgBmp = Bitmap.createBitmap(Math.max(64, bw), Math.max(64, bh), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bw, bh);
        float radius = 52.0f;

        int cardColor = theme.cardColor;
        boolean darkPremium = theme.bordered;

        if (canRadial) {
            // The glow centre is mirrored for RTL: on a wide card it sits at x = 0.66 × 720 =
            // 475.2 for left-to-right and 0.34 × 720 = 244.8 for Arabic, at y = 0.45 × 380 = 171,
            // with a radius of 0.72 × 720 = 518.4.
            float centerX = ar ? bw * 0.34f : bw * 0.66f;
            float centerY = bh * 0.45f;
            float gradRadius = bw * 0.72f;
            // When the theme is not bordered and its card color equals that one specific constant,
            // a different constant is used as the gradient's outer color; otherwise the card color
            // is used.
            int innerColor = (darkPremium || cardColor != -16050901) ? cardColor : -16578798;
            // CLAMP extends the outer color past the gradient radius, so the corners far from the
            // centre are filled evenly.
            paint.setShader(new RadialGradient(centerX, centerY, gradRadius, theme.surfaceColor, innerColor, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(cardColor);
        }
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Only bordered themes get a thin outline, inset by one pixel so the stroke is not clipped
        // at the bitmap edge.
        if (darkPremium) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            // The stroke scales with width but has a floor: 720 × 0.004 = 2.88 px on wide cards,
            // and 380 × 0.004 = 1.52 px on narrow ones, just above the 1.5 px minimum.
            borderPaint.setStrokeWidth(Math.max(1.5f, bw * 0.004f));
            borderPaint.setColor(0x180F172A);
            canvas.drawRoundRect(new RectF(1, 1, bw - 1, bh - 1), radius, radius, borderPaint);
        }
        views.setImageViewBitmap(R.id.w_bg, bgBmp);

        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code appWidgetId × 10 + 1 gives each instance its own PendingIntent for
        // opening the app; SINGLE_TOP and CLEAR_TOP reuse an existing main screen rather than
        // stacking a new one.
        views.setOnClickPendingIntent(R.id.w_open_area, PendingIntent.getActivity(context, appWidgetId * 10 + 1, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // "Recently online" decides both the dot color here and whether live details or the
        // offline text are shown in the status lines below.
        boolean recentlySeen = state.isRecentlyOnline();
        // The online dot is tinted by a color filter on the image, so the layout keeps a single
        // drawable for both states.
        views.setInt(R.id.w_dot, "setColorFilter", recentlySeen ? 0xFF22C55E : 0xFF64748B);

        // Charging summary shown in place of the update time while the car is online
        String chargeLine;
        // Fully charged takes priority over charging; while charging, the line is "Charging ·
        // <remaining>" plus the power, for example "Charging · <remaining> · 7.4 kW" at 7.36 kW.
        if (state.fullyCharged) {
            chargeLine = ar ? "مشحونة بالكامل" : "Fully charged";
        } else if (state.charging) {
            String remaining = CarWidgetStore.formatRemaining(ar, state.chargeMinutesLeft);
            double chargeKw = state.chargePowerKw;
            // Power under 0.2 kW is not shown at all. Locale.US forces a dot decimal, so 7.36
            // always prints as "7.4 kW" regardless of device locale.
            String powerSuffix = chargeKw > 0.2 ? String.format(Locale.US, " · %.1f kW", chargeKw) : "";
            if (!remaining.isEmpty()) {
                chargeLine = (ar ? "يشحن · " : "Charging · ") + remaining + powerSuffix;
            } else {
                chargeLine = (ar ? "يشحن" : "Charging") + powerSuffix;
            }
        } else {
            chargeLine = "";
        }

        // Offline text and the update clock are computed up front because several style branches
        // reuse them.
        String offlineLine = ar ? "غير متصلة · آخر حالة" : "Offline · last known";
        String updatedClockStr = CarWidgetStore.formatClock(state.updatedEpochMs);

        String statusLine = (ar ? "آخر تحديث " : "Updated ") + updatedClockStr;
        int lineColor;
        int lineColorMuted = theme.mutedColor;

        // The status line has three outcomes: offline shows the offline text in the muted color;
        // online with a charge line shows that line in the accent color, or in a separate color
        // when fully charged; online without charging keeps "Updated <clock>" in the muted color.
        if (!recentlySeen) {
            statusLine = offlineLine;
            lineColor = lineColorMuted;
        } else if (!chargeLine.isEmpty()) {
            statusLine = chargeLine;
            lineColor = state.fullyCharged ? 0xFFA78BFA : theme.accentColor;
        } else {
            lineColor = lineColorMuted;
        }

        SharedPreferences prefs = CarWidgetStore.getPrefs(context);
        // Each widget can be pinned to a car id stored under its own key; 0 or a negative value
        // falls back to the state's current vehicle, and that id is what the buttons send.
        int selectedCarId = prefs.getInt("widget_car_" + appWidgetId, 0);
        if (selectedCarId <= 0) {
            selectedCarId = state.vehicleId;
        }

        // Style A: car photo, fuel and EV range, the status line, and one lock button when narrow
        // or four buttons when wide.
        if ("A".equals(style)) {
            boolean isA = state.isArabic();
            // Load custom photo dynamically in Widget A
            Bitmap customImg = PairingHelper.loadCarImage(context, state.pictureFolder, state.paint);
            // The image is replaced only when the helper returns a bitmap; otherwise the layout's
            // own image stays.
            if (customImg != null) {
                views.setImageViewBitmap(R.id.w_car_img, customImg);
            }

            views.setTextViewText(R.id.w_fuel_val, String.valueOf(state.fuelRangeKm));
            views.setTextColor(R.id.w_fuel_val, theme.textColor);
            views.setTextViewText(R.id.w_fuel_unit, isA ? "كم" : "km");
            views.setTextColor(R.id.w_fuel_unit, lineColorMuted);

            views.setTextViewText(R.id.w_ev_val, String.valueOf(state.evRangeKm));
            views.setTextColor(R.id.w_ev_val, theme.accentColor);
            views.setTextViewText(R.id.w_ev_unit, wide ? (isA ? "كم EV" : "km EV") : "EV");
            views.setTextColor(R.id.w_ev_unit, lineColorMuted);

            views.setTextViewText(R.id.w_status_line, statusLine);
            views.setTextColor(R.id.w_status_line, lineColor);

            // The lock button toggles: a locked car offers unlock_doors, an unlocked car offers
            // lock_doors, and onReceive sends unlock through the biometric screen.
            String cmdA1 = state.locked ? "unlock_doors" : "lock_doors";
            // A non-empty status stored by sendCommand under the same "lock" key replaces the
            // normal title, so the button shows the progress text while the command is in flight.
            String titleA1 = state.getCommandStatus("lock");
            if (titleA1.isEmpty()) {
                if (wide) {
                    titleA1 = state.locked ? (isA ? "فتح القفل" : "Unlock") : (isA ? "قفل" : "Lock");
                } else {
                    titleA1 = state.locked ? (isA ? "مقفلة" : "Locked") : (isA ? "غير مقفلة" : "Unlocked");
                }
            }
            // On the narrow layout the single button doubles as a status badge: it names the
            // current state and uses the warning color with dark text when unlocked. On the wide
            // layout it is a plain accent-colored action.
            int colorA1 = wide ? theme.accentColor : (state.locked ? theme.idleColor : 0xFFF59E0B);
            int textColorA1 = wide ? theme.onAccentColor : (state.locked ? theme.textColor : 0xFF1A1203);
            setupButton(context, views, appWidgetId, selectedCarId, 1, cmdA1, "lock", titleA1, colorA1, textColorA1);

            if (wide) {
                views.setTextViewText(R.id.w_car_name, state.carName);
                views.setTextColor(R.id.w_car_name, theme.textColor);

                String cmdA2 = state.acOn ? "ac_off" : "ac_on";
                String titleA2 = state.getCommandStatus("ac");
                if (titleA2.isEmpty()) titleA2 = isA ? "المكيف" : "A/C";
                int colorA2 = state.acOn ? theme.accentColor : theme.idleColor;
                int textColorA2 = state.acOn ? theme.onAccentColor : theme.textColor;
                setupButton(context, views, appWidgetId, selectedCarId, 2, cmdA2, "ac", titleA2, colorA2, textColorA2);

                String titleA3 = state.getCommandStatus("horn");
                if (titleA3.isEmpty()) titleA3 = isA ? "ضوء وبوق" : "Flash + honk";
                // Flash + honk has no on/off state, so it always uses the idle colors.
                setupButton(context, views, appWidgetId, selectedCarId, 3, "flash_horn", "horn", titleA3, theme.idleColor, theme.textColor);

                String titleA4 = state.getCommandStatus("win");
                if (titleA4.isEmpty()) titleA4 = isA ? "إغلاق النوافذ" : "Close windows";
                // The sunroof counts as an opening here, so the close-windows button is
                // highlighted when the only thing open is the sunroof.
                boolean windowsOpen = state.countOpenWindows() > 0 || state.sunroofPct > 0;
                int colorA4 = windowsOpen ? 0xFFF59E0B : theme.idleColor;
                int textColorA4 = windowsOpen ? 0xFF1A1203 : theme.textColor;
                setupButton(context, views, appWidgetId, selectedCarId, 4, "windows_closed", "win", titleA4, colorA4, textColorA4);
            }
        } else if ("B".equals(style)) {
            boolean isB = state.isArabic();
            Bitmap customImg = PairingHelper.loadCarImage(context, state.pictureFolder, state.paint);
            if (customImg != null) {
                views.setImageViewBitmap(R.id.w_car_img, customImg);
            }

            views.setTextViewText(R.id.w_ev_val, String.valueOf(state.evRangeKm));
            views.setTextColor(R.id.w_ev_val, theme.textColor);
            // Style B does not show a fuel figure; on wide cards the total range is appended to
            // the EV unit text instead.
            views.setTextViewText(R.id.w_ev_unit, wide ? ("km EV · " + state.totalRangeKm + " km") : "km");
            views.setTextColor(R.id.w_ev_unit, lineColorMuted);

            views.setTextViewText(R.id.w_status_line, statusLine);
            views.setTextColor(R.id.w_status_line, lineColor);

            // Style B's lock button always shows the action to take (Unlock or Lock) in accent
            // colors, unlike narrow style A, which shows the current state.
            String cmdB1 = state.locked ? "unlock_doors" : "lock_doors";
            String titleB1 = state.getCommandStatus("lock");
            if (titleB1.isEmpty()) {
                titleB1 = state.locked ? (isB ? "فتح القفل" : "Unlock") : (isB ? "قفل" : "Lock");
            }
            setupButton(context, views, appWidgetId, selectedCarId, 1, cmdB1, "lock", titleB1, theme.accentColor, theme.onAccentColor);

            if (wide) {
                views.setTextViewText(R.id.w_car_name, state.carName);
                views.setTextColor(R.id.w_car_name, theme.textColor);

                String cmdB2 = state.acOn ? "ac_off" : "ac_on";
                String titleB2 = state.getCommandStatus("ac");
                if (titleB2.isEmpty()) titleB2 = isB ? "المكيف" : "A/C";
                int colorB2 = state.acOn ? theme.accentColor : theme.idleColor;
                int textColorB2 = state.acOn ? theme.onAccentColor : theme.textColor;
                setupButton(context, views, appWidgetId, selectedCarId, 2, cmdB2, "ac", titleB2, colorB2, textColorB2);

                String titleB3 = state.getCommandStatus("horn");
                if (titleB3.isEmpty()) titleB3 = isB ? "ضوء وبوق" : "Flash + honk";
                setupButton(context, views, appWidgetId, selectedCarId, 3, "flash_horn", "horn", titleB3, theme.idleColor, theme.textColor);
            }
        }
        else if ("C".equals(style)) {
            // Style C draws a charge ring as a bitmap; the narrow card shows range inside the
            // ring, and the wide card shows the percentage there and adds a photo and two buttons.
            boolean isB = state.isArabic();
            boolean is4x2 = wide;

            // The ring bitmap is a fixed 280×280 pixels and scaled by the image view, like the
            // background.
            int outerSize = 280;
            float ringStrokeWidth = is4x2 ? 26.0f : 22.0f;
            // Insetting by half the stroke plus 10 px keeps the thick stroke inside the bitmap: a
            // 26 px stroke gives a 23 px inset, so the ring's outer edge sits 10 px from each
            // side.
            float ringPadding = ringStrokeWidth / 2.0f + 10.0f;
            RectF ringRect = new RectF(ringPadding, ringPadding, outerSize - ringPadding, outerSize - ringPadding);

            Bitmap ringBmp = Bitmap.createBitmap(outerSize, outerSize, Bitmap.Config.ARGB_8888);
            Canvas ringCanvas = new Canvas(ringBmp);

            Paint bgRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgRingPaint.setStyle(Paint.Style.STROKE);
            bgRingPaint.setStrokeWidth(ringStrokeWidth);
            bgRingPaint.setColor(darkPremium ? 0xFFE2E8F0 : 0xFF1E2E52);
            // A full 360° track is drawn first, and the charge arc is painted over it.
            ringCanvas.drawArc(ringRect, 0, 360, false, bgRingPaint);

            int ringActiveColor;
            // Ring color priority: fully charged, then charging, then the charge level, which gets
            // one color below 10%, another below 20%, and the theme accent from 20% up.
            if (state.fullyCharged) {
                ringActiveColor = 0xFFA78BFA;
            } else if (state.charging) {
                ringActiveColor = 0xFF22C55E;
            } else {
                int level = state.socPercent;
                if (level < 10) ringActiveColor = 0xFFEF4444;
                else if (level < 20) ringActiveColor = 0xFFF59E0B;
                else ringActiveColor = theme.accentColor;
            }

            // The percentage is clamped to 0..100 so a bad reading cannot overdraw the ring; for
            // example, 37% gives a sweep of 0.37 × 360 = 133.2°.
            int fillPct = Math.max(0, Math.min(100, state.socPercent));
            float sweep = (fillPct / 100.0f) * 360.0f;
            // A 4° minimum keeps a visible rounded dot even at 0%, so an empty battery still shows
            // where the arc starts.
            if (sweep < 4.0f) sweep = 4.0f;

            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(ringStrokeWidth);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setColor(ringActiveColor);
            // Starting at -90° puts the arc's start at the top of the ring, and the positive sweep
            // runs clockwise.
            ringCanvas.drawArc(ringRect, -90, sweep, false, fillPaint);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(theme.textColor);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);

            Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            subPaint.setColor(lineColorMuted);
            subPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            subPaint.setTextAlign(Paint.Align.CENTER);

            Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            statusPaint.setColor(state.charging ? theme.accentColor : (state.fullyCharged ? 0xFFA78BFA : lineColorMuted));
            statusPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            statusPaint.setTextAlign(Paint.Align.CENTER);

            // Text baselines are fractions of the 280 px bitmap: on the narrow card the range sits
            // at 0.45 × 280 = 126 px, the sub-line at 165.2 px and the total at 201.6 px, all
            // centred horizontally by the CENTER alignment.
            float center = outerSize / 2.0f;
            if (!is4x2) {
                textPaint.setTextSize(62.0f);
                subPaint.setTextSize(22.0f);
                statusPaint.setTextSize(21.0f);
                // The narrow ring shows three lines: EV range, EV unit with the charge percentage,
                // and total range.
                ringCanvas.drawText(String.valueOf(state.evRangeKm), center, outerSize * 0.450f, textPaint);
                ringCanvas.drawText("km EV · " + state.socPercent + "%", center, outerSize * 0.590f, subPaint);
                String totalStr = state.totalRangeKm + (isB ? " كم" : " km total");
                ringCanvas.drawText(totalStr, center, outerSize * 0.720f, statusPaint);
            } else {
                textPaint.setTextSize(64.0f);
                subPaint.setTextSize(23.0f);
                // The wide ring shows the charge percentage large, with EV range below it, because
                // the status line outside the ring carries the total range.
                ringCanvas.drawText(state.socPercent + "%", center, outerSize * 0.500f, textPaint);
                ringCanvas.drawText(state.evRangeKm + " km EV", center, outerSize * 0.650f, subPaint);
            }
            views.setImageViewBitmap(R.id.w_ring_img, ringBmp);

            // The narrow card reuses the shared status line; the wide card builds its own line
            // that always starts with the total range.
            if (!is4x2) {
                views.setTextViewText(R.id.w_status_line, statusLine);
                views.setTextColor(R.id.w_status_line, lineColor);
            } else {
                Bitmap customImg = PairingHelper.loadCarImage(context, state.pictureFolder, state.paint);
                if (customImg != null) {
                    views.setImageViewBitmap(R.id.w_car_img, customImg);
                }

                // Wide status line: offline text when not recently online; otherwise "<total> km ·
                // " followed by fully charged, the remaining charge time when charging and that
                // time text is not empty, or else the update clock.
                String titleStatusLined = "";
                if (!state.isRecentlyOnline()) {
                    titleStatusLined = isB ? "غير متصلة · آخر حالة" : "Offline · last known";
                } else {
                    String rem = CarWidgetStore.formatRemaining(isB, state.chargeMinutesLeft);
                    if (state.fullyCharged) {
                        titleStatusLined = state.totalRangeKm + " km · " + (isB ? "مشحونة بالكامل" : "Fully charged");
                    } else if (state.charging && !rem.isEmpty()) {
                        titleStatusLined = state.totalRangeKm + " km · " + rem;
                    } else {
                        String clock = CarWidgetStore.formatClock(state.updatedEpochMs);
                        titleStatusLined = state.totalRangeKm + " km · " + clock;
                    }
                }
                views.setTextViewText(R.id.w_status_line, titleStatusLined);

                // Here charging takes priority over fully charged for the line color, the reverse
                // of the ring color order above.
                int colorB4x2StatusLine = lineColorMuted;
                if (state.charging) {
                    colorB4x2StatusLine = theme.accentColor;
                } else if (state.fullyCharged) {
                    colorB4x2StatusLine = 0xFFA78BFA;
                }
                views.setTextColor(R.id.w_status_line, colorB4x2StatusLine);

                // 4x2 buttons configuration
                String cmdB1x2 = state.locked ? "unlock_doors" : "lock_doors";
                // Only two buttons, lock and A/C, are set on the wide C card; button slots not set
                // here keep whatever the layout defines.
                String titleB1x2 = state.getCommandStatus("lock");
                if (titleB1x2.isEmpty()) {
                    titleB1x2 = state.locked ? (isB ? "فتح القفل" : "Unlock") : (isB ? "قفل" : "Lock");
                }
                setupButton(context, views, appWidgetId, selectedCarId, 1, cmdB1x2, "lock", titleB1x2, theme.accentColor, theme.onAccentColor);

                String cmdB2x2 = state.acOn ? "ac_off" : "ac_on";
                String titleB2x2 = state.getCommandStatus("ac");
                if (titleB2x2.isEmpty()) titleB2x2 = isB ? "المكيف" : "A/C";
                int colorB2x2 = state.acOn ? theme.accentColor : theme.idleColor;
                int textColorB2x2 = state.acOn ? theme.onAccentColor : theme.textColor;
                setupButton(context, views, appWidgetId, selectedCarId, 2, cmdB2x2, "ac", titleB2x2, colorB2x2, textColorB2x2);
            }
        } else {
            // Any style not matched above ends here: it draws a top-down car diagram with door,
            // trunk, window and sunroof markers, a headline about the most pressing opening, and
            // buttons whose first action depends on what is open.
            boolean isD = state.isArabic();
            int topViewW = 120;
            int topViewH = 256;
            Bitmap topViewBmp = Bitmap.createBitmap(topViewW, topViewH, Bitmap.Config.ARGB_8888);
            Canvas topViewCanvas = new Canvas(topViewBmp);

            // The diagram is laid out on a 60×128 unit grid; with the 120×256 bitmap each unit is
            // exactly 2 px on both axes, so x = 52 units lands at 104 px.
            float unitX = topViewW / 60.0f;
            float unitY = topViewH / 128.0f;

            Paint carPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            carPaint.setStyle(Paint.Style.FILL);
            carPaint.setColor(theme.idleColor);

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The body outline and all marker strokes scale with the unit, so the drawing stays in
            // proportion if the bitmap size changes.
            strokePaint.setStrokeWidth(unitX * 2.0f);
            strokePaint.setColor(darkPremium ? 0xFF94A3B8 : 0xFF334155);

            // Car Body rounded rect
            RectF carRect = new RectF(8 * unitX, 4 * unitY, 52 * unitX, 124 * unitY);
            // The body is filled first and then stroked with the same rect and radii, so the
            // outline sits exactly on the fill edge.
            topViewCanvas.drawRoundRect(carRect, unitX * 16f, unitY * 16f, carPaint);
            topViewCanvas.drawRoundRect(carRect, unitX * 16f, unitY * 16f, strokePaint);

            // Glass Cabin Area
            Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glassPaint.setStyle(Paint.Style.FILL);
            glassPaint.setColor(cardColor);
            // The cabin glass is painted in the card color, so it reads as cut-outs in the body.
            RectF cabinRect = new RectF(15 * unitX, 26 * unitY, 45 * unitX, 46 * unitY);
            topViewCanvas.drawRoundRect(cabinRect, unitX * 5f, unitY * 5f, glassPaint);
            RectF cabinRearRect = new RectF(15 * unitX, 84 * unitY, 45 * unitX, 98 * unitY);
            topViewCanvas.drawRoundRect(cabinRearRect, unitX * 4f, unitY * 4f, glassPaint);

            // Sunroof
            if (state.sunroofPct > 0) {
                // The sunroof outline is only drawn when it is open by any amount; a closed roof
                // leaves no marker.
                Paint sunroofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                sunroofPaint.setStyle(Paint.Style.STROKE);
                sunroofPaint.setStrokeWidth(unitX * 2.6f);
                sunroofPaint.setColor(0xFFF59E0B);
                RectF roofRect = new RectF(19 * unitX, 52 * unitY, 41 * unitX, 76 * unitY);
                topViewCanvas.drawRoundRect(roofRect, unitX * 4f, unitY * 4f, sunroofPaint);
            }

            // Doors (Left/Right sides)
            Paint sensorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sensorPaint.setStyle(Paint.Style.STROKE);
            sensorPaint.setStrokeWidth(unitX * 4.0f);
            sensorPaint.setStrokeCap(Paint.Cap.ROUND);

            // Front-Left Door
            sensorPaint.setColor(state.doorFrontLeftOpen ? 0xFFF59E0B : 0xFF22C55E);
            // Door markers run along the body edges at x = 8 and x = 52 units, the front pair
            // between y = 46 and 66 and the rear pair between 70 and 90; an open door takes the
            // warning color and a closed door the other color.
            topViewCanvas.drawLine(8 * unitX, 46 * unitY, 8 * unitX, 66 * unitY, sensorPaint);

            // Rear-Left Door
            sensorPaint.setColor(state.doorRearLeftOpen ? 0xFFF59E0B : 0xFF22C55E);
            topViewCanvas.drawLine(8 * unitX, 70 * unitY, 8 * unitX, 90 * unitY, sensorPaint);

            // Front-Right Door
            sensorPaint.setColor(state.doorFrontRightOpen ? 0xFFF59E0B : 0xFF22C55E);
            topViewCanvas.drawLine(52 * unitX, 46 * unitY, 52 * unitX, 66 * unitY, sensorPaint);

            // Rear-Right Door
            sensorPaint.setColor(state.doorRearRightOpen ? 0xFFF59E0B : 0xFF22C55E);
            topViewCanvas.drawLine(52 * unitX, 70 * unitY, 52 * unitX, 90 * unitY, sensorPaint);

            // Trunk
            sensorPaint.setColor(state.trunkOpen ? 0xFFF59E0B : 0xFF22C55E);
            // The trunk marker is a horizontal line across the rear of the body, at y = 122 units.
            topViewCanvas.drawLine(20 * unitX, 122 * unitY, 40 * unitX, 122 * unitY, sensorPaint);

            // Open window markers
            sensorPaint.setColor(0xFFF59E0B);
            // Window markers are drawn only for windows open by any amount, just outside the body
            // at x = 3 and x = 57, alongside the matching door markers.
            if (state.windowFrontLeftPct > 0) {
                topViewCanvas.drawLine(3 * unitX, 48 * unitY, 3 * unitX, 64 * unitY, sensorPaint);
            }
            if (state.windowRearLeftPct > 0) {
                topViewCanvas.drawLine(3 * unitX, 72 * unitY, 3 * unitX, 88 * unitY, sensorPaint);
            }
            if (state.windowFrontRightPct > 0) {
                topViewCanvas.drawLine(57 * unitX, 48 * unitY, 57 * unitX, 64 * unitY, sensorPaint);
            }
            if (state.windowRearRightPct > 0) {
                topViewCanvas.drawLine(57 * unitX, 72 * unitY, 57 * unitX, 88 * unitY, sensorPaint);
            }

            views.setImageViewBitmap(R.id.w_topv_img, topViewBmp);

            // allClosed holds in exactly the same case that reaches the final "All closed ·
            // Locked" branch below: no window or sunroof open, trunk and doors closed, car locked.
            int activeOpens = state.countOpenWindows();
            // That flag chooses the headline color further down.
            boolean allClosed = (activeOpens <= 0 && state.sunroofPct <= 0 && !state.trunkOpen && !state.isAnyDoorOpen() && state.locked);
            String headTitle = "";
            if (wide) {
                boolean _ar = state.isArabic();

                int openCount = state.countOpenWindows();

                // Headline priority is windows, then sunroof, then trunk, then doors, then
                // unlocked, then all closed; the wide card names the single open window where the
                // narrow card just says one window is open.
                if (openCount == 1) {

                    // The positions are tested in the order rear-left, rear-right, front-left; the
                    // front-right text is used when none of those three percentages is positive.
                    if (state.windowRearLeftPct > 0) headTitle = _ar ? "النافذة الخلفية اليسرى مفتوحة" : "Rear-left window open";
                    else if (state.windowRearRightPct > 0) headTitle = _ar ? "النافذة الخلفية اليمنى مفتوحة" : "Rear-right window open";
                    else if (state.windowFrontLeftPct > 0) headTitle = _ar ? "النافذة الأمامية اليسرى مفتوحة" : "Front-left window open";
                    else headTitle = _ar ? "النافذة الأمامية اليمنى مفتوحة" : "Front-right window open";

                } else if (openCount > 1) {

                    headTitle = _ar ? (openCount + " نوافذ مفتوحة") : (openCount + " windows open");

                } else if (state.sunroofPct > 0) {

                    headTitle = _ar ? "فتحة السقف مفتوحة" : "Sunroof open";

                } else if (state.trunkOpen) {

                    headTitle = _ar ? "الباب الخلفي مفتوح" : "Rear door open";

                } else if (state.isAnyDoorOpen()) {

                  headTitle = _ar ? "باب مفتوح" : "Door open";

                } else if (!state.locked) {

                    headTitle = _ar ? "غير مقفلة" : "Unlocked";

                } else {

                    headTitle = _ar ? "كل شيء مغلق · مقفلة" : "All closed · Locked";

                }

            } else {

                boolean _ar = state.isArabic();

                int openCount = state.countOpenWindows();

                // The narrow card follows the same priority with shorter wording for a single open
                // window.
                if (openCount == 1) {

                    headTitle = _ar ? "نافذة مفتوحة" : "1 window open";

                } else if (openCount > 1) {

                    headTitle = _ar ? (openCount + " نوافذ مفتوحة") : (openCount + " windows open");

                } else if (state.sunroofPct > 0) {

                    headTitle = _ar ? "فتحة السقف مفتوحة" : "Sunroof open";

                } else if (state.trunkOpen) {

                    headTitle = _ar ? "الباب الخلفي مفتوح" : "Rear door open";

                } else if (state.isAnyDoorOpen()) {

                    headTitle = _ar ? "باب مفتوح" : "Door open";

                } else if (!state.locked) {

                    headTitle = _ar ? "غير مقفلة" : "Unlocked";

                } else {

                    headTitle = _ar ? "كل شيء مغلق · مقفلة" : "All closed · Locked";

                }

            }
            // The headline text always comes from the chain above, even when empty.
            views.setTextViewText(R.id.w_headline, headTitle);
            // The headline uses the accent color only in the all-closed case and the warning color
            // for every other headline.
            views.setTextColor(R.id.w_headline, allClosed ? theme.accentColor : 0xFFF59E0B);

            // Button 1: Main Lock/Windows Action
            String action1Cmd, action1Title, action1Key;
            int color1, textColor1;
            // Button 1 adapts: when any window or the sunroof is open it becomes "Close windows"
            // in the warning color under the "win" key; otherwise it is the lock or unlock toggle
            // under the "lock" key.
            int openWindowsCount = state.countOpenWindows();
            if (openWindowsCount > 0 || state.sunroofPct > 0) {
                action1Cmd = "windows_closed";
                action1Title = isD ? "إغلاق النوافذ" : "Close windows";
                color1 = 0xFFF59E0B;
                textColor1 = 0xFF1A1203;
                action1Key = "win";
            } else if (state.locked) {
                action1Cmd = "unlock_doors";
                action1Title = isD ? "فتح القفل" : "Unlock";
                color1 = theme.accentColor;
                textColor1 = theme.onAccentColor;
                action1Key = "lock";
            } else {
                action1Cmd = "lock_doors";
                action1Title = isD ? "قفل" : "Lock";
                color1 = theme.accentColor;
                textColor1 = theme.onAccentColor;
                action1Key = "lock";
            }

            // The progress label is looked up under whichever key button 1 uses, so a pending
            // windows command and a pending lock command each show on the right button.
            String st1 = state.getCommandStatus(action1Key);
            if (st1.isEmpty()) st1 = action1Title;
            setupButton(context, views, appWidgetId, selectedCarId, 1, action1Cmd, action1Key, st1, color1, textColor1);

            if (wide) {
                views.setTextViewText(R.id.w_car_name, state.carName);
                views.setTextColor(R.id.w_car_name, theme.textColor);

                // The wide card shows the update clock in its own view and uses the status line
                // for ranges.
                views.setTextViewText(R.id.w_upd_time, CarWidgetStore.formatClock(state.updatedEpochMs));
                views.setTextColor(R.id.w_upd_time, lineColorMuted);

                String rangel = "";
                // The wide status line shows "<EV> km EV · <total> km" and appends the charge line
                // when one exists, or shows the offline text when the car is not recently online;
                // it is always drawn in the muted color.
                if (recentlySeen) {
                    int displayKmsD = state.totalRangeKm;
                    rangel = state.evRangeKm + " km EV · " + displayKmsD + " km"
                            + (!chargeLine.isEmpty() ? " · " + chargeLine : "");
                } else {
                    rangel = offlineLine;
                }
                views.setTextViewText(R.id.w_status_line, rangel);
                views.setTextColor(R.id.w_status_line, lineColorMuted);

                String cmdD2 = state.acOn ? "ac_off" : "ac_on";
                String titleD2 = state.getCommandStatus("ac");
                if (titleD2.isEmpty()) titleD2 = isD ? "المكيف" : "A/C";
                int colorD2 = state.acOn ? theme.accentColor : theme.idleColor;
                int textColorD2 = state.acOn ? theme.onAccentColor : theme.textColor;
                setupButton(context, views, appWidgetId, selectedCarId, 2, cmdD2, "ac", titleD2, colorD2, textColorD2);

                String cmdD3;
                String titleD3;
                int colorD3, textColorD3;
                String st3;
                // Button 3 complements button 1: when button 1 is already "Close windows", button
                // 3 becomes Flash + honk, otherwise it offers Close windows, so closing the
                // windows is always reachable on the wide card.
                if ("windows_closed".equals(action1Cmd)) {
                    cmdD3 = "flash_horn";
                    titleD3 = state.getCommandStatus("horn");
                    if (titleD3.isEmpty()) titleD3 = isD ? "ضوء وبوق" : "Flash + honk";
                    colorD3 = theme.idleColor;
                    textColorD3 = theme.textColor;
                    st3 = "horn";
                } else {
                    cmdD3 = "windows_closed";
                    titleD3 = state.getCommandStatus("win");
                    if (titleD3.isEmpty()) titleD3 = isD ? "إغلاق النوافذ" : "Close windows";
                    colorD3 = theme.idleColor;
                    textColorD3 = theme.textColor;
                    st3 = "win";
                }
                // Here st3 is the status key and titleD3 the label; both go to the same button
                // slot.
                setupButton(context, views, appWidgetId, selectedCarId, 3, cmdD3, st3, titleD3, colorD3, textColorD3);
            }
        }

        return views;
    }

    /**
     * Binds one of four button slots: it makes the slot visible, tints its background, sets the
     * label and text color, and attaches a broadcast back to this provider carrying the command,
     * status key, widget id and car id that onReceive unpacks.
     */
    public static void setupButton(Context context, RemoteViews views, int appWidgetId, int selectedCarId, int slot,
                                    String cmd, String buttonKey, String title, int color, int textColor) {
        int boxId, bgId, txtId;
        // Slots 1 to 3 map to their own views; 4 and any other value fall through to the fourth
        // slot.
        switch (slot) {
            case 1: boxId = R.id.w_btn1_box; bgId = R.id.w_btn1_bg; txtId = R.id.w_btn1_txt; break;
            case 2: boxId = R.id.w_btn2_box; bgId = R.id.w_btn2_bg; txtId = R.id.w_btn2_txt; break;
            case 3: boxId = R.id.w_btn3_box; bgId = R.id.w_btn3_bg; txtId = R.id.w_btn3_txt; break;
            default: boxId = R.id.w_btn4_box; bgId = R.id.w_btn4_bg; txtId = R.id.w_btn4_txt; break;
        }
        // The slot is set visible here, while slots that are never passed in keep whatever
        // visibility the layout gives them.
        views.setViewVisibility(boxId, View.VISIBLE);
        // The button background is an image tinted with a color filter, as with the online dot.
        views.setInt(bgId, "setColorFilter", color);
        views.setTextViewText(txtId, title);
        views.setTextColor(txtId, textColor);

        Intent btnIntent = new Intent(context, ApnCarWidgetProvider.class);
        btnIntent.setAction("net.example.bydauto.companion.ACTION_WIDGET_CMD");
        btnIntent.putExtra("cmd", cmd);
        btnIntent.putExtra("btn_key", buttonKey);
        btnIntent.putExtra("widget_id", appWidgetId);
        btnIntent.putExtra("vehicle_id", selectedCarId);

        // PendingIntents that differ only in extras count as the same, so each widget and slot
        // needs its own request code or FLAG_UPDATE_CURRENT would overwrite another button's
        // command. Because slot is 1..4 and below 17, appWidgetId × 17 + slot never repeats; for
        // example, widget 5, slot 3 gives 88.
        int reqCode = appWidgetId * 17 + slot;
        // FLAG_IMMUTABLE stops the launcher from altering the extras, and FLAG_UPDATE_CURRENT
        // refreshes them on every render so the toggle command matches the latest state.
        views.setOnClickPendingIntent(boxId, PendingIntent.getBroadcast(context, reqCode, btnIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
