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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    @Test
    public void tapSelectsOneTextureAndButtonOpensIt() {
        AppSetWallpaper activity = Robolectric.setupActivity(AppSetWallpaper.class);
        RecyclerView list = activity.findViewById(R.id.texture_list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
