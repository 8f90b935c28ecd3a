/*
 * Binds a list of purchasable plans to the rows of a RecyclerView. Each row shows the plan label
 * with its price text, a percentage-savings label, and colours chosen by billing period and id
 * prefix. setItems stores the list, records the lowest price in minPrice and redraws every row.
 * onBindViewHolder reads that stored minimum through the holder's outer adapter to compute each
 * row's savings. Row clicks go from the view holder back to the adapter, which looks up the item
 * at the clicked position and passes it to onSkuSelected.
 */
package app.sku.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quameren.wrapper.thaicupid.R;

import app.billing.model.SkuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkuAdapter extends RecyclerView.Adapter {

    /**
     * Starts as an empty immutable list, so getItemCount is 0 and no row is bound before setItems
     * is called.
     */
    public List<SkuItem> items = Collections.emptyList();
    public long minPrice;

    /**
     * Returns null only for an empty list; any other position must be in range, since List.get
     * throws otherwise.
     */
    public final SkuItem getItem(int position) {
        SkuItem skuItem;
        if (this.items.isEmpty()) {
            skuItem = null;
        } else {
            skuItem = this.items.get(position);
        }
        return skuItem;
    }

    public final void setItems(List<SkuItem> list) {
        Objects.requireNonNull(list, "list");
        // An equal list is ignored, so neither the minimum is recomputed nor the rows redrawn.
        if (!Objects.equals(list, this.items)) {
            this.items = list;
            // the cheapest price is the baseline for the savings label
            Iterator<SkuItem> itemIterator = list.iterator();
            List<Long> prices = new ArrayList<>();
            while (itemIterator.hasNext()) {
                prices.add(itemIterator.next().price);
            }
            Iterator<Long> priceIterator = prices.iterator();
            Long lowestPrice = null;
            if (priceIterator.hasNext()) {
                lowestPrice = priceIterator.next();
                while (priceIterator.hasNext()) {
                    Long candidate = priceIterator.next();
                    if (lowestPrice.compareTo(candidate) > 0) {
                        lowestPrice = candidate;
                    }
                }
            }

            // An empty list leaves no lowest price, so minPrice becomes 0; with prices 1000, 6000
            // and 2700 it becomes 1000.
            this.minPrice = lowestPrice != null ? lowestPrice.longValue() : 0;
            // Redraws all rows, not only changed ones, because every row's savings label depends
            // on minPrice.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only SkuViewHolder instances are created by this adapter, and the holder's outer
        // reference is what supplies minPrice below.
        SkuViewHolder skuViewHolder = (SkuViewHolder) viewHolder;
        Objects.requireNonNull(skuViewHolder, "holder");
        SkuItem item = getItem(position);
        if (item != null) {
            View view = skuViewHolder.itemView;
            TextView titleView = view.findViewById(R.id.sku_title_and_price);
            // The label shown is the text inside the first pair of parentheses in the title. If
            // the title has no parentheses, find() returns false and group(1) throws
            // IllegalStateException.
            Matcher matcher = Pattern.compile("\\(([^)]+)\\)", Pattern.MULTILINE).matcher(item.title);
            matcher.find();
            titleView.setText(matcher.group(1) + " / " + item.priceText);
            TextView savingsView = view.findViewById(R.id.sku_savings);
            Resources resources = view.getResources();
            long cheapestPrice = skuViewHolder.getOuter().minPrice;
            String billingPeriod = item.billingPeriod;
            // number of billing periods in one year
            int periodsPerYear = 0;
            if (billingPeriod != null) {
                switch (billingPeriod) {
                    case "P1M":
                        periodsPerYear = 12;
                        break;
                    case "P1Y":
                        periodsPerYear = 1;
                        break;
                    case "P3M":
                        periodsPerYear = 4;
                        break;
                }
            }
            // The plan's yearly cost is compared with twelve times the cheapest price. With
            // cheapestPrice 1000, a yearly plan at 6000 gives 1 - 6000/12000 = 0.5, shown as 50; a
            // monthly plan at 1000 gives 0; an unrecognised period leaves periodsPerYear at 0 and
            // gives 100. Math.rint rounds half to even before the cast.
            int savings = (int) Math.rint((1 - (double) (periodsPerYear * item.price) / (cheapestPrice * 12)) * 100);
            savingsView.setText(resources.getString(R.string.savePercentageLabel, savings));
            view.setEnabled(item.enabled);
            Resources.Theme theme = view.getContext().getTheme();
            CardView cardView = view.findViewById(R.id.card_view);
            // Yearly plans always get white title text. The platinum or gold colours apply only
            // when the id starts with that prefix, so a yearly plan with another prefix keeps
            // whatever backgrounds the reused view already had.
            if ("P1Y".equals(billingPeriod)) {
                titleView.setTextColor(resources.getColor(R.color.white, theme));
                if (item.id.startsWith("platinum")) {
                    cardView.setCardBackgroundColor(resources.getColor(R.color.bg_platinum, theme));
                    titleView.setBackgroundColor(resources.getColor(R.color.bg_platinum, theme));
                    savingsView.setTextColor(resources.getColor(R.color.bg_platinum, theme));
                    savingsView.setBackgroundColor(resources.getColor(R.color.highlight_platinum, theme));
                } else if (item.id.startsWith("gold")) {
                    cardView.setCardBackgroundColor(resources.getColor(R.color.bg_gold, theme));
                    titleView.setBackgroundColor(resources.getColor(R.color.bg_gold, theme));
                    savingsView.setTextColor(resources.getColor(R.color.saveText_gold, theme));
                    savingsView.setBackgroundColor(resources.getColor(R.color.highlight_gold, theme));
                }
            }
            // monthly and quarterly plans use the non-featured look
            if ("P1M".equals(billingPeriod) || "P3M".equals(billingPeriod)) {
                cardView.setCardBackgroundColor(resources.getColor(R.color.bg_nonfeatured, theme));
                titleView.setTextColor(resources.getColor(R.color.black, theme));
                titleView.setBackgroundColor(resources.getColor(R.color.bg_nonfeatured, theme));
                savingsView.setTextColor(resources.getColor(R.color.black, theme));
                savingsView.setBackgroundColor(resources.getColor(R.color.white, theme));
            }
            // Monthly plans hide the savings label and every other plan shows it, so a view reused
            // from a monthly row shows the label again.
            if ("P1M".equals(billingPeriod)) {
                savingsView.setVisibility(View.GONE);
            } else {
                savingsView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Objects.requireNonNull(viewGroup, "parent");
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sku_button, viewGroup, false);
        return new SkuViewHolder(itemView);
    }

    public void onSkuSelected(SkuItem skuItem) {
        throw null;
    }

    public final class SkuViewHolder extends RecyclerView.ViewHolder {
        public SkuViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SkuViewHolder holder = SkuViewHolder.this;
                    // The position is read at click time, so the item matches the row's current
                    // place in the list. A null from an empty list drops the click.
                    SkuItem item = holder.getOuter().getItem(holder.getAdapterPosition());
                    if (item != null) {
                        SkuAdapter.this.onSkuSelected(item);
                    }
                }
            });
        }

        final SkuAdapter getOuter() {
            return SkuAdapter.this;
        }
    }
}
