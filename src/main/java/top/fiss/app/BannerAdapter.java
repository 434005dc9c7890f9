/*
 * Shows banner images in a RecyclerView, loading each item's img URL with Glide and opening
 * ImagePreviewActivity with that URL on tap. Views are built in code, with rounded corners from a
 * background drawable.
 */
package top.fiss.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public final class BannerAdapter
        extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
    private final Activity host;
    /**
     * Kept as passed in; changes to this list only appear after a notify call.
     */
    private final List<BannerItem> items;

    public BannerAdapter(Activity host, List<BannerItem> items) {
        this.host = host;
        this.items = items;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                               int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        background.setColor(0xFFF1F5F9);
        image.setBackground(background);
        // Clipping to the outline makes the picture follow the background's 12 dp rounded corners
        // instead of drawing over them.
        image.setClipToOutline(true);
        return new BannerViewHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder,
                                 int position) {
        BannerItem item = items.get(position);
        Glide.with(host).load(item.img)
                .placeholder(R.drawable.bg_image_placeholder)
                .centerCrop()
                .into(holder.img);
        // The listener is replaced on each bind, so a recycled view opens the image of its current
        // item.
        holder.img.setOnClickListener(view -> {
            Intent intent = new Intent(host, ImagePreviewActivity.class);
            intent.putExtra("url", item.img);
            host.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Converts dp to pixels with the host's display density, rounding to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(
                value * host.getResources().getDisplayMetrics().density
        );
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        final ImageView img;

        BannerViewHolder(ImageView img) {
            super(img);
            this.img = img;
        }
    }
}
