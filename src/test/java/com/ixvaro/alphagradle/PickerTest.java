/*
 * Checks the start screen's texture list: tapping a row selects only that row, shown by its radio
 * button and background colour, and the open button starts CropImageActivity with the selected
 * position.
 */
package com.ixvaro.alphagradle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvaro.beach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    static {
        // no list server in these tests: the popup's request is refused at once
        System.setProperty("appinfo.json.url", "http://127.0.0.1:1/list/apps.json");
    }

    /**
     * A RecyclerView creates its child views only after layout, so the list is measured and laid
     * out in 320x470 before the row is read; all three rows fit, so a position is also a child
     * index.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        return list.getChildAt(position);
    }

    private static void assertSelected(RecyclerView list, int selected) {
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(i == selected, ((RadioButton) row.findViewById(R.id.card_radio_button)).isChecked());
            int colour = ((ColorDrawable) row.findViewById(R.id.card_linear_layout).getBackground()).getColor();
            // The selected row is LTGRAY and every other row DKGRAY.
            assertEquals(i == selected ? Color.LTGRAY : Color.DKGRAY, colour);
        }
    }

    @Test
    public void tapSelectsOneTextureAndButtonOpensIt() {
        AppSetWallpaper activity = Robolectric.setupActivity(AppSetWallpaper.class);
        RecyclerView list = activity.findViewById(R.id.texture_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // All three rows are laid out as children at once.
        assertEquals(3, list.getChildCount());

        row(list, 1).performClick();
        assertSelected(list, 1);
        row(list, 2).performClick();
        assertSelected(list, 2);

        activity.findViewById(R.id.open_crop_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        // The third row was selected last, so the extra is 2; -1 would mean the extra is missing.
        assertEquals(2, started.getIntExtra("itemID", -1));
    }
}
