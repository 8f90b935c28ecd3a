/*
 * Binds SkuAdapter rows directly, with no activity, and checks each row's title and price text,
 * savings label and colours. bind creates a fresh holder for every item, so no two rows share a
 * view. The last part instead reuses one holder across two setItems calls, checking that a rebound
 * row takes the savings visibility of its new item. Prices are given in whole dollars and turned
 * into micros by item.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.model.SkuItem;
import app.sku.adapter.SkuAdapter;

import com.quameren.wrapper.thaicupid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkuAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Serves only as the parent for created holders, so it needs a layout manager before use.
     */
    private final RecyclerView list = new RecyclerView(context);

    {
        list.setLayoutManager(new LinearLayoutManager(context));
    }

    @Test
    public void savingsAgainstTheCheapestHiddenForMonthlyFeaturedColoursForYearly() {
        View[] platinum = bind(item("platinum_12m_1", 60, "P1Y"), item("platinum_3m_1", 27, "P3M"),
                item("platinum_1m_1", 10, "P1M"));
        assertEquals("12m / $60", text(platinum[0], R.id.sku_title_and_price));
        // 60 for a year against 12 × 10 = 120 at the monthly price saves 50 percent.
        assertEquals(context.getString(R.string.savePercentageLabel, 50), text(platinum[0], R.id.sku_savings));
        // 27 for three months against 3 × 10 = 30 saves 10 percent.
        assertEquals(context.getString(R.string.savePercentageLabel, 10), text(platinum[1], R.id.sku_savings));
        // The monthly plan is the reference price, so it has no savings label.
        assertEquals(View.GONE, platinum[2].findViewById(R.id.sku_savings).getVisibility());
        // The yearly plan gets the featured platinum colours; the three-month plan the
        // non-featured ones.
        assertColours(platinum[0], R.color.bg_platinum, R.color.white, R.color.bg_platinum, R.color.highlight_platinum);
        assertColours(platinum[1], R.color.bg_nonfeatured, R.color.black, R.color.black, R.color.white);

        View[] gold = bind(item("gold_12m_1", 30, "P1Y"), item("gold_1m_1", 5, "P1M"));
        // 30 for a year against 12 × 5 = 60 saves 50 percent.
        assertEquals(context.getString(R.string.savePercentageLabel, 50), text(gold[0], R.id.sku_savings));
        // Gold's savings text has its own colour, unlike platinum, where it matches the card.
        assertColours(gold[0], R.color.bg_gold, R.color.white, R.color.saveText_gold, R.color.highlight_gold);

        SkuAdapter adapter = new SkuAdapter(); // the cache hands a short list first, then the full one
        adapter.setItems(List.of(item("gold_1m_1", 5, "P1M")));
        // One holder, bound to row 0 of each list in turn.
        RecyclerView.ViewHolder recycled = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(recycled, 0);
        adapter.setItems(List.of(item("gold_12m_1", 30, "P1Y"), item("gold_1m_1", 5, "P1M")));
        adapter.onBindViewHolder(recycled, 0); // the monthly row's view rebound to the yearly plan
        // The label is visible again after the rebind, not left GONE from the monthly binding.
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.sku_savings).getVisibility());
    }

    private static SkuItem item(String id, long dollars, String period) {
        // The title holds the id's middle part, as in Plan (12m); micros are dollars × 1_000_000
        // and the price text is $ plus the dollars.
        return new SkuItem(id, "Plan (" + id.split("_")[1] + ")", dollars * 1_000_000, "$" + dollars, period, true, "{}");
    }

    private View[] bind(SkuItem... items) {
        SkuAdapter adapter = new SkuAdapter();
        adapter.setItems(List.of(items));
        View[] rows = new View[items.length];
        for (int i = 0; i < items.length; i++) {
            // A new holder for each position, so later bindings cannot change an earlier row.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            rows[i] = holder.itemView;
        }
        return rows;
    }

    /** Card background, title text colour, savings text and background colours. */
    private void assertColours(View row, int card, int title, int savings, int savingsBackground) {
        TextView savingsView = row.findViewById(R.id.sku_savings);
        // The card's background is a ColorStateList; its default colour is the one compared.
        assertEquals(context.getColor(card), ((CardView) row).getCardBackgroundColor().getDefaultColor());
        assertEquals(context.getColor(title), ((TextView) row.findViewById(R.id.sku_title_and_price)).getCurrentTextColor());
        assertEquals(context.getColor(savings), savingsView.getCurrentTextColor());
        // The savings background is expected to be a plain ColorDrawable.
        assertEquals(context.getColor(savingsBackground), ((ColorDrawable) savingsView.getBackground()).getColor());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
