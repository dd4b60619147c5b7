/*
 * The plain scrolling column that the app's screens are built in, with its text and button rows.
 */
package local.fila.weixiaoguo.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Page {
    private Page() {}

    static LinearLayout column(Activity activity) {
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        activity.setContentView(scroll);
        return column;
    }

    static TextView text(LinearLayout column, String text) {
        TextView view = new TextView(column.getContext());
        view.setText(text);
        view.setTextSize(15);
        column.addView(view);
        return view;
    }

    static Button button(LinearLayout column, String text, View.OnClickListener click) {
        Button button = new Button(column.getContext());
        button.setText(text);
        button.setOnClickListener(click);
        column.addView(button);
        return button;
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms));
    }
}
