package com.ixvaro.alphagradle;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvaro.beach.R;

import java.util.List;

/**
 * Single-choice adapter: at most one item is highlighted as selected. -1 means nothing is
 * selected.
 */
class ImageAdapter extends RecyclerView.a<ImageAdapter.ImageViewHolder> {
  private Context context;
  private List<ImageItem> items;
  private int selectedPosition = -1;

  ImageAdapter(Context context, List<ImageItem> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public ImageViewHolder a(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.image_adapter_recyclerview_item, parent, false);
    return new ImageViewHolder(view);
  }

  @Override
  public void a(ImageViewHolder holder, int position) {
    holder.cardImageView.setImageResource(items.get(position).getResId());
    // The checked state and the background both come from selectedPosition, so recycled holders
    // never keep a stale selection.
    holder.radioButton.setChecked(position == selectedPosition);
    if (holder.radioButton.isChecked()) {
      holder.a.findViewById(R.id.card_linear_layout).setBackgroundColor(Color.LTGRAY);
    } else {
      holder.a.findViewById(R.id.card_linear_layout).setBackgroundColor(Color.DKGRAY);
    }
  }

  @Override
  public int a() {
    return items.size();
  }

  int getSelectedPosition() {
    return selectedPosition;
  }

  @Override
  public long b(int position) {
    // The item id is the position, so ids stay stable only while the list is not reordered.
    return position;
  }

  class ImageViewHolder extends RecyclerView.w implements View.OnClickListener {
    View frameLayout;
    RadioButton radioButton;
    ImageView cardImageView;

    ImageViewHolder(View itemView) {
      super(itemView);
      frameLayout = itemView.findViewById(R.id.card_frame_layout);
      radioButton = itemView.findViewById(R.id.card_radio_button);
      cardImageView = itemView.findViewById(R.id.card_image_draw);

      this.a.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Records the clicked position and redraws everything, which clears the previously checked
      // item.
      selectedPosition = e();
      ImageAdapter.this.c();
    }
  }
}
