/*
 * Backs a RecyclerView of image cards that allows one selection at a time. A tap stores the card's
 * adapter position and rebinds every row, so only that card shows a checked radio button and a
 * light gray background while the others turn dark gray.
 */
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

class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
  private Context context;
  private List<ImageItem> items;
  /**
   * -1 means nothing is selected yet, so no card starts checked.
   */
  private int selectedPosition = -1;

  ImageAdapter(Context context, List<ImageItem> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.image_adapter_recyclerview_item, parent, false);
    return new ImageViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ImageViewHolder holder, int position) {
    holder.cardImageView.setImageResource(items.get(position).getResId());
    // The radio state comes from selectedPosition, not from the button, so recycled views never
    // carry a stale check.
    holder.radioButton.setChecked(position == selectedPosition);
    if (holder.radioButton.isChecked()) {
      holder.itemView.findViewById(R.id.card_linear_layout).setBackgroundColor(Color.LTGRAY);
    } else {
      holder.itemView.findViewById(R.id.card_linear_layout).setBackgroundColor(Color.DKGRAY);
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Returns -1 until the user taps a card.
   */
  int getSelectedPosition() {
    return selectedPosition;
  }

  @Override
  public long getItemId(int position) {
    // Each item's id is simply its position.
    return position;
  }

  class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    View frameLayout;
    RadioButton radioButton;
    ImageView cardImageView;

    ImageViewHolder(View itemView) {
      super(itemView);
      frameLayout = itemView.findViewById(R.id.card_frame_layout);
      radioButton = itemView.findViewById(R.id.card_radio_button);
      cardImageView = itemView.findViewById(R.id.card_image_draw);

      this.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition can be -1 during layout changes, which clears the selection. A full
      // refresh then unchecks the previously selected card.
      selectedPosition = getAdapterPosition();
      ImageAdapter.this.notifyDataSetChanged();
    }
  }
}
