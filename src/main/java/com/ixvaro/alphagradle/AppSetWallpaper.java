/*
 * Shows the start screen: a list with one row per entry of textures, a button that opens the
 * selected texture in CropImageActivity, and an AppShowManager that starts its other-apps popup as
 * soon as it is built. A row's position is used as the texture number, so the order of textures
 * decides which texture each row opens. The manager reports back through onShown or onFailed and
 * is told to dismiss everything when the activity is destroyed.
 */
package com.ixvaro.alphagradle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvaro.beach.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: picks one of the bundled textures and opens it in CropImageActivity.
 */
public class AppSetWallpaper extends AppCompatActivity implements AppShowManager.AppShowListener {

    /**
     * Thumbnails, one per asset texture/a<index>.jpg.
     */
    public static int[] textures = {R.drawable.texture0, R.drawable.texture1, R.drawable.texture2};

    /**
     * Tag passed to AppUtils.logDebug by the listener callbacks below.
     */
    String logTag = "AppSetWallpaper";
    private ImageAdapter adapter;
    private AppShowManager appShowManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_set_wallpaper);

        List<ImageItem> items = new ArrayList<>();
        for (int i = 0; i < textures.length; i++) {
            // The second argument is the row's position, the number later sent as "itemID".
            items.add(new ImageItem(textures[i], i));
        }
        adapter = new ImageAdapter(this, items);
        RecyclerView recyclerView = findViewById(R.id.texture_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.open_crop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppSetWallpaper.this, CropImageActivity.class);
                // CropImageActivity reads the texture number under this same key; tapping the
                // third row sends 2, and a number with no texture makes CropImageActivity show its
                // error toast.
                intent.putExtra("itemID", adapter.getSelectedPosition());
                startActivity(intent);
            }
        });

        // Building the manager starts its work at once; this activity is both its context and the
        // listener it reports to.
        appShowManager = new AppShowManager(this, this);
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy so the manager can close its dialogs while the activity
        // still exists.
        appShowManager.dismissAll();
        super.onDestroy();
    }

    @Override
    public void onShown() {
        // Both callbacks only log; the start screen behaves the same whether or not the popup
        // appears.
        AppUtils.logDebug(logTag, "onShown");
    }

    @Override
    public void onFailed() {
        AppUtils.logDebug(logTag, "onFailed");
    }
}
