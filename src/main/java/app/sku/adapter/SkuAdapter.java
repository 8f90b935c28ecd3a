package app.sku.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quameren.wrapper.thaicupid.R;

import app.billing.model.SkuItem;

import j.b0.i_2;
import j.t.m_2;
import j.x.c.j_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkuAdapter extends RecyclerView.Adapter {

    public List<SkuItem> items = m_2.c;
    public long minPrice;

    /**
     * An empty list returns null for any position. A non-empty list with an out-of-range position
     * throws an exception.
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
        j_2.e(list, "list");
        // The equality check skips the price scan and the full redraw when the same list is set
        // again.
        if (!j_2.a(list, this.items)) {
            this.items = list;
            // the cheapest price is the baseline for the savings label
            Iterator<SkuItem> itemIterator = list.iterator();
            ArrayList arrayList = new ArrayList();
            while (itemIterator.hasNext()) {
                arrayList.add(itemIterator.next().price);
            }
            j_2.e(arrayList, "$this$min");
            j_2.e(arrayList, "$this$minOrNull");
            Iterator priceIterator = arrayList.iterator();
            Comparable comparable = null;
            if (!priceIterator.hasNext()) {
            } else {
                comparable = (Comparable) priceIterator.next();
                while (priceIterator.hasNext()) {
                    Comparable candidate = (Comparable) priceIterator.next();
                    // Only a strictly smaller price replaces the current minimum, so on ties the
                    // first price found is kept.
                    if (!(comparable.compareTo(candidate) <= 0)) {
                        comparable = candidate;
                    }
                }
            }
            Long lowestPrice = (Long)
                    comparable;

            // An empty list has no lowest price, so minPrice falls back to 0.
            this.minPrice = lowestPrice != null ? lowestPrice.longValue() : 0;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int periodHash;
        SkuViewHolder skuViewHolder = (SkuViewHolder) viewHolder;
        j_2.e(skuViewHolder, "holder");
        SkuItem item = getItem(position);
        if (item != null) {
            View view = skuViewHolder.itemView;
            TextView textView = (TextView) view.findViewById(R.id.sku_title_and_price);
            j_2.d(textView, "sku_title_and_price");
            // Flag 8 is Pattern.MULTILINE. The label shown is the text inside the first pair of
            // parentheses in the title. If the title has no parentheses, find() returns false and
            // group(1) throws IllegalStateException.
            Matcher matcher = Pattern.compile("\\(([^)]+)\\)", 8).matcher(item.title);
            matcher.find();
            // The title and the price share one view, so the price can only be changed by
            // rebuilding this whole string.
            textView.setText(matcher.group(1) + " / " + item.priceText);
            TextView textView2 = (TextView) view.findViewById(R.id.sku_savings);
            j_2.d(textView2, "sku_savings");
            Resources resources = view.getResources();
            Object[] formatArgs = new Object[1];
            Long price = item.price;
            long minPrice2 = skuViewHolder.getOuter().minPrice;
            String billingPeriod = item.billingPeriod;
            // number of billing periods in one year
            int periodsPerYear = 0;
            if (billingPeriod != null) {
                // The switch checks the string's hash first and then confirms with equals, so two
                // strings with the same hash cannot be mistaken for each other.
                switch (billingPeriod.hashCode()) {
                    case 78476:
                        if (billingPeriod.equals("P1M")) {
                            periodsPerYear = 12;
                            break;
                        }
                        break;
                    case 78488:
                        if (billingPeriod.equals("P1Y")) {
                            periodsPerYear = 1;
                            break;
                        }
                        break;
                    case 78538:
                        if (billingPeriod.equals("P3M")) {
                            periodsPerYear = 4;
                            break;
                        }
                        break;
                }
            }
            double whole = (double) 1;
            j_2.c(price);
            // Savings are measured against a monthly rate derived from the cheapest price: 1 -
            // (periodsPerYear * price) / (minPrice * 12), scaled to a rounded percent. With
            // minPrice 100 and a yearly price of 600, that is 1 - 600/1200 = 50. A period other
            // than P1M, P3M or P1Y leaves periodsPerYear at 0 and shows 100. When minPrice is 0
            // the division yields infinity or NaN, and the int cast turns these into
            // Integer.MIN_VALUE or 0.
            formatArgs[0] = Integer.valueOf((int) Math.rint((whole - ((((double) (periodsPerYear * price.longValue())) * 1.0d) / ((double) (minPrice2 * 12)))) * ((double) 100)));
            textView2.setText(resources.getString(R.string.savePercentageLabel, formatArgs));
            // The enabled state follows the item on every bind, so a recycled view takes the state
            // of its new item.
            view.setEnabled(item.enabled);
            Resources resources2 = view.getResources();
            j_2.d(resources2, "resources");
            // Only yearly plans get a featured look. The item id picks the palette, with
            // "platinum" checked before "gold", and any other id keeps whatever colours the
            // recycled view already carries.
            if (j_2.a(item.billingPeriod, "P1Y")) {
                View view2 = skuViewHolder.itemView;
                j_2.d(view2, "itemView");
                CardView cardView = (CardView) view2.findViewById(R.id.card_view);
                j_2.d(cardView, "itemView.card_view");
                TextView textView3 = (TextView) cardView.findViewById(R.id.sku_title_and_price);
                View view3 = skuViewHolder.itemView;
                j_2.d(view3, "itemView");
                Context context = view3.getContext();
                j_2.d(context, "itemView.context");
                textView3.setTextColor(resources2.getColor(R.color.white, context.getTheme()));
                if (i_2.B(item.id, "platinum", false, 2)) {
                    View view4 = skuViewHolder.itemView;
                    j_2.d(view4, "itemView");
                    CardView cardView2 = (CardView) view4.findViewById(R.id.card_view);
                    View view5 = skuViewHolder.itemView;
                    j_2.d(view5, "itemView");
                    Context context2 = view5.getContext();
                    j_2.d(context2, "itemView.context");
                    cardView2.setCardBackgroundColor(resources2.getColor(R.color.bg_platinum, context2.getTheme()));
                    View view6 = skuViewHolder.itemView;
                    j_2.d(view6, "itemView");
                    TextView textView4 = (TextView) view6.findViewById(R.id.sku_title_and_price);
                    View view7 = skuViewHolder.itemView;
                    j_2.d(view7, "itemView");
                    Context context3 = view7.getContext();
                    j_2.d(context3, "itemView.context");
                    textView4.setBackgroundColor(resources2.getColor(R.color.bg_platinum, context3.getTheme()));
                    View view8 = skuViewHolder.itemView;
                    j_2.d(view8, "itemView");
                    TextView textView5 = (TextView) view8.findViewById(R.id.sku_savings);
                    View view9 = skuViewHolder.itemView;
                    j_2.d(view9, "itemView");
                    Context context4 = view9.getContext();
                    j_2.d(context4, "itemView.context");
                    textView5.setTextColor(resources2.getColor(R.color.bg_platinum, context4.getTheme()));
                    View view10 = skuViewHolder.itemView;
                    j_2.d(view10, "itemView");
                    TextView textView6 = (TextView) view10.findViewById(R.id.sku_savings);
                    View view11 = skuViewHolder.itemView;
                    j_2.d(view11, "itemView");
                    Context context5 = view11.getContext();
                    j_2.d(context5, "itemView.context");
                    textView6.setBackgroundColor(resources2.getColor(R.color.highlight_platinum, context5.getTheme()));
                } else if (i_2.B(item.id, "gold", false, 2)) {
                    View view12 = skuViewHolder.itemView;
                    j_2.d(view12, "itemView");
                    CardView cardView3 = (CardView) view12.findViewById(R.id.card_view);
                    View view13 = skuViewHolder.itemView;
                    j_2.d(view13, "itemView");
                    Context context6 = view13.getContext();
                    j_2.d(context6, "itemView.context");
                    cardView3.setCardBackgroundColor(resources2.getColor(R.color.bg_gold, context6.getTheme()));
                    View view14 = skuViewHolder.itemView;
                    j_2.d(view14, "itemView");
                    TextView textView7 = (TextView) view14.findViewById(R.id.sku_title_and_price);
                    View view15 = skuViewHolder.itemView;
                    j_2.d(view15, "itemView");
                    Context context7 = view15.getContext();
                    j_2.d(context7, "itemView.context");
                    textView7.setBackgroundColor(resources2.getColor(R.color.bg_gold, context7.getTheme()));
                    View view16 = skuViewHolder.itemView;
                    j_2.d(view16, "itemView");
                    TextView textView8 = (TextView) view16.findViewById(R.id.sku_savings);
                    View view17 = skuViewHolder.itemView;
                    j_2.d(view17, "itemView");
                    Context context8 = view17.getContext();
                    j_2.d(context8, "itemView.context");
                    textView8.setTextColor(resources2.getColor(R.color.saveText_gold, context8.getTheme()));
                    View view18 = skuViewHolder.itemView;
                    j_2.d(view18, "itemView");
                    TextView textView9 = (TextView) view18.findViewById(R.id.sku_savings);
                    View view19 = skuViewHolder.itemView;
                    j_2.d(view19, "itemView");
                    Context context9 = view19.getContext();
                    j_2.d(context9, "itemView.context");
                    textView9.setBackgroundColor(resources2.getColor(R.color.highlight_gold, context9.getTheme()));
                }
            }
            Resources resources3 = view.getResources();
            j_2.d(resources3, "resources");
            String billingPeriod2 = item.billingPeriod;
            // monthly and quarterly plans use the non-featured look
            if (billingPeriod2 != null && ((periodHash = billingPeriod2.hashCode()) != 78476 ? periodHash == 78538 && billingPeriod2.equals("P3M") : billingPeriod2.equals("P1M"))) {
                View view20 = skuViewHolder.itemView;
                j_2.d(view20, "itemView");
                CardView cardView4 = (CardView) view20.findViewById(R.id.card_view);
                View view21 = skuViewHolder.itemView;
                j_2.d(view21, "itemView");
                Context context10 = view21.getContext();
                j_2.d(context10, "itemView.context");
                cardView4.setCardBackgroundColor(resources3.getColor(R.color.bg_nonfeatured, context10.getTheme()));
                View titleHost = skuViewHolder.itemView;
                j_2.d(titleHost, "itemView");
                TextView textView10 = (TextView) titleHost.findViewById(R.id.sku_title_and_price);
                View titleColorHost = skuViewHolder.itemView;
                j_2.d(titleColorHost, "itemView");
                Context titleContext = titleColorHost.getContext();
                j_2.d(titleContext, "itemView.context");
                textView10.setTextColor(resources3.getColor(R.color.black, titleContext.getTheme()));
                View view22 = skuViewHolder.itemView;
                j_2.d(view22, "itemView");
                TextView textView11 = (TextView) view22.findViewById(R.id.sku_title_and_price);
                View view23 = skuViewHolder.itemView;
                j_2.d(view23, "itemView");
                Context context11 = view23.getContext();
                j_2.d(context11, "itemView.context");
                textView11.setBackgroundColor(resources3.getColor(R.color.bg_nonfeatured, context11.getTheme()));
                View view24 = skuViewHolder.itemView;
                j_2.d(view24, "itemView");
                TextView textView12 = (TextView) view24.findViewById(R.id.sku_savings);
                View view25 = skuViewHolder.itemView;
                j_2.d(view25, "itemView");
                Context context12 = view25.getContext();
                j_2.d(context12, "itemView.context");
                textView12.setTextColor(resources3.getColor(R.color.black, context12.getTheme()));
                View view26 = skuViewHolder.itemView;
                j_2.d(view26, "itemView");
                TextView textView13 = (TextView) view26.findViewById(R.id.sku_savings);
                View view27 = skuViewHolder.itemView;
                j_2.d(view27, "itemView");
                Context context13 = view27.getContext();
                j_2.d(context13, "itemView.context");
                textView13.setBackgroundColor(resources3.getColor(R.color.white, context13.getTheme()));
            }
            // Monthly plans hide the savings label and every other plan shows it, so a view reused
            // from a monthly row shows the label again.
            if (j_2.a(item.billingPeriod, "P1M")) {
                View view28 = skuViewHolder.itemView;
                j_2.d(view28, "itemView");
                TextView textView14 = (TextView) view28.findViewById(R.id.sku_savings);
                j_2.d(textView14, "itemView.sku_savings");
                textView14.setVisibility(8);
            } else {
                textView2.setVisibility(0);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        j_2.e(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sku_button, viewGroup, false);
        j_2.d(inflate, "itemView");
        return new SkuViewHolder(inflate);
    }

    public void onSkuSelected(SkuItem skuItem) {
        throw null;
    }

    public final class SkuViewHolder extends RecyclerView.ViewHolder {
        public SkuViewHolder(View view) {
            super(view);
            // Each holder sets its listener once. The listener looks up its item again on every
            // click, so it stays correct when the view is recycled.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SkuViewHolder holder = SkuViewHolder.this;
                    // The position is read when the click happens, not when the view is bound. A
                    // click on a row that is being removed may give NO_POSITION, which is -1.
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
