/*
 * Shows a horizontal row of selectable category "chips" for ActivityCategory and starts the
 * product load when a chip is tapped. Each Notice becomes a bold TextView holding its title; the
 * chip at selectedPosition is filled with the primary colour and the others are outlined.
 * storeMode decides which slot of the activity's selectedIds a tap writes: slot 0 in store mode,
 * slot 1 otherwise. In store mode a slot 1 of "-1" reloads categories instead of products.
 * loadProducts fetches a JSON array on a new thread, turns it into UserSettings and hands it to
 * ActivityCategory.showProducts, retrying every 5 s on failure while the activity is open. The
 * activity sits in a static field shared by all instances and read by OrderTask, so the most
 * recently constructed adapter decides which activity every instance uses.
 */
package com.calvoro.buyon.criss.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityCategory;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.Notice;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class ProductCategoryAdapter extends RecyclerView.Adapter {

    /**
     * Every constructor overwrites this field. The casts below assume it is an ActivityCategory,
     * and any other Activity causes a ClassCastException.
     */
    static Activity activity;
    private ArrayList<Notice> items;
    /**
     * Index into items of the filled chip; -1 means none.
     */
    int selectedPosition = -1;
    /**
     * Only the three-argument constructor sets this to true.
     */
    boolean storeMode;

    public ProductCategoryAdapter(Activity activity, ArrayList<Notice> arrayList, int i) {
        this.items = arrayList;
        ProductCategoryAdapter.activity = activity;
        selectedPosition = i;
        storeMode = true;
    }

    /**
     * The flag is never read and only picks this overload, which leaves storeMode false.
     */
    public ProductCategoryAdapter(Activity activity, ArrayList<Notice> arrayList, int i, byte flag) {
        this.items = arrayList;
        ProductCategoryAdapter.activity = activity;
        selectedPosition = i;
    }

    public static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public CategoryViewHolder(View view) {
            super(view);
            // createCell makes the item view itself the TextView, so the cast always holds for
            // holders built here.
            label = (TextView) view;
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is ignored because every row is the same kind of chip.
        return createCell();
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        CategoryViewHolder holder = (CategoryViewHolder) viewHolder;

        final Notice item = items.get(position);
        // Pads the title with two spaces on each side and shows its digits in Persian form.
        holder.label.setText("  " + Utils.toPersianDigits(item.title) + "  ");
        if (selectedPosition == position) {
            // -1 is the ARGB int 0xFFFFFFFF, which is white text on the filled background.
            holder.label.setTextColor(-1);
            Utils.setBackground(holder.label,
                    Utils.createRoundedDrawable(activity.getResources().getColor(R.color.colorPrimary),
                            activity.getResources().getColor(R.color.colorPrimary)));
        } else {
            // Unselected chips pass 0, which is fully transparent as an ARGB int, as the first
            // colour and the primary colour as the second, with primary-coloured text.
            Utils.setBackground(holder.label, Utils.createRoundedDrawable(0, activity.getResources()
                    .getColor(R.color.colorPrimary)));
            holder.label.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        }
        // The click listener captures position and item at bind time. notifyDataSetChanged below
        // rebinds every row, so these stay current after a tap.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // In store mode a tap picks the store (slot 0); otherwise it picks the
                // sub-category (slot 1).
                if (storeMode) {
                    ((ActivityCategory) activity).selectedIds[0] = item.body;
                }
                else {
                    ((ActivityCategory) activity).selectedIds[1] = item.body;
                }

                // The tapped view is painted at once, then notifyDataSetChanged repaints the rest
                // of the row.
                selectedPosition = position;
                ((TextView) view)
                        .setTextColor(-1);
                Utils.setBackground(view,
                        Utils.createRoundedDrawable(activity.getResources().getColor(R.color.colorPrimary),
                                activity.getResources()
                                        .getColor(R.color.colorPrimary)));
                new StringBuilder()
                        .append(G.prefs.contains("6"));
                notifyDataSetChanged();
                if (storeMode) {
                    // Store mode with no sub-category chosen ("-1" in slot 1) reloads categories.
                    // It passes the launch extras read as store, city and category, plus the
                    // tapped item's body.
                    if (((ActivityCategory) activity).selectedIds[1].equals("-1")) {
                        String store = activity.getIntent().getExtras().getString("103");
                        String city = activity.getIntent().getExtras().getString("110");
                        String category = activity.getIntent().getExtras().getString("107");

                        ((ActivityCategory) activity).loadCategory(new String[]{store, city, category, item.body});


                    }
                    else {
                        loadProducts(((ActivityCategory) activity).selectedIds);
                    }
                }
                else {
                    loadProducts(((ActivityCategory) activity).selectedIds);
                }
            }
        });
        // The long-press action is attached only when prefs contain key "6" and the adapter is not
        // in store mode. Returning true consumes the event, so no click follows it.
        if (G.prefs.contains("6")) {
            if (!storeMode) {
                holder.label.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        DialogHelper.showUnavailableDialog(ProductCategoryAdapter.this, activity, item.title, item.body, item, view, position);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Builds a chip 36 dp tall whose width wraps the text, with centred bold white text on a
     * filled background. onBindViewHolder later replaces the colours to match the selection state.
     */
    private static CategoryViewHolder createCell() {
        TextView newLabel = new TextView(activity);
        newLabel.setTypeface(newLabel.getTypeface(), Typeface.BOLD);
        newLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        Utils.applyMargins(newLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dpToPx(36)));
        newLabel.setTextColor(-1);
        Utils.setBackground(newLabel,
                Utils.createRoundedDrawable(activity.getResources()
                                .getColor(R.color.colorPrimary),
                        activity.getResources().getColor(R.color.colorPrimary)));
        return new CategoryViewHolder(newLabel);
    }

    /**
     * Must be called on the main thread, because it switches on the refresh spinner before
     * starting the background request. Slot 0 of ids goes out as store_id and slot 1 as
     * categorysub_id; is_store is "true" or "false" depending on whether prefs contain key "6".
     */
    final void loadProducts(final String[] ids) {
        ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);

        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    Document doc = Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true).timeout(30000).followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString()).data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "product").putString("city_id", G.prefs.getString("11", "0")).putString("categorysub_id", ids[1])
                                    .putString("store_id", ids[0]).putString("is_store", "" + G.prefs.contains("6")).toEncryptedString()).execute().parse();
                    String resp = doc.body().text();
                    new StringBuilder()
                        .append(ids[0])
                        .append(" ")
                        .append(ids[1])
                        .append(" category : ")
                        .append(resp);
                    // The reply must be a JSON array; anything else throws and takes the retry
                    // path below.
                    final JSONArray json = new JSONArray(resp);

                    // Back on the main thread, this stops the spinner and shows the parsed list.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
                            ((ActivityCategory) activity).showProducts(parseProducts(json));
                        }
                    });
                } catch (Exception e) {
                    // On any failure the same ids are retried after 5000 ms, with no limit on
                    // attempts, until the activity is finishing. The spinner stays on because each
                    // retry switches it on again and never off.
                    Log.getStackTraceString(e);

                    // retry after a delay while the screen is still open
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (!activity.isFinishing()) {
                                loadProducts(ids);
                            }
                        }
                    }, 5000);
                }
            }
        };
        // Each call and each retry starts a new thread, and nothing cancels earlier ones.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Each array element is read as a string and re-parsed as an object. The first JSONException
     * stops the loop, and the items parsed so far are returned. For example, a 5-element array
     * whose third element is bad yields a list of 2.
     */
    static ArrayList<UserSettings> parseProducts(JSONArray jsonArray) {
        ArrayList<UserSettings> products = new ArrayList<>();

        int counter = 0;

        try {
            while (counter < jsonArray.length()) {
                UserSettings item = DialogHelper.parseProduct(new JSONObject(jsonArray.getString(counter)), false);
                products.add(item);
                counter++;
            }

            return products;
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
        return products;
    }
}
