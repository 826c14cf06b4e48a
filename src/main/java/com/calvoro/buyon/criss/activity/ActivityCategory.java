/*
 * Loads a product listing for a partition and category, or for a search word, and shows it in a
 * grid with horizontal strips of stores and sub-categories above it. loadCategory sends a POST
 * request on a background thread. It then posts the parsing and all view updates to G.mainHandler,
 * ending in showProducts. Any failure in the request schedules a retry of the same call after five
 * seconds. Pull-to-refresh resets selectedIds and repeats the load with the parameters taken from
 * the launching intent.
 */
package com.calvoro.buyon.criss.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.adapter.ProductCategoryAdapter;
import com.calvoro.buyon.criss.adapter.ProductListAdapter;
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

public class ActivityCategory extends ActivityBase {

    /**
     * Index 0 is overwritten with the id of the selected store after each successful load, and
     * both entries go back to these values on refresh; index 1 is not written in this class.
     */
    public String[] selectedIds = {"null","-1"};
    /**
     * Binds the parsed products to the grid, using the inherited mode value as the column count.
     * It registers the sort-icon toggle again on every call, so the listener always holds this
     * call's grid and adapter.
     */
    public final void showProducts(final ArrayList<UserSettings> listProducts) {

        final GridView gridView = (GridView) findViewById(R.id.gridViewProduct);
          gridView.setNumColumns(mode);
        final ProductListAdapter aap = new ProductListAdapter(this, listProducts);
         gridView.setAdapter(aap);
        aap.notifyDataSetChanged();

        findViewById(R.id.ImgSortView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                final ImageView img = (ImageView) view;
                // Toggles between three and two columns: with mode 3 the icon becomes ic_apps and
                // mode becomes 2; any other value switches to 3.
                img.setImageResource(mode == 3 ? R.drawable.ic_apps_black_24dp : R.drawable.ic_my_grid_black_24dp);
                mode = (mode == 3 ? 2 : 3);
                gridView.setNumColumns(mode);
                aap.notifyDataSetChanged();
            }
        });

        // Only a search with no hits replaces the whole content view with a message. The grid and
        // swipe layout are then gone, while an empty category listing keeps the empty grid.
        if (listProducts.isEmpty() && getIntent().getExtras().getString("107") !=null)
        {
            final TextView tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setText(getString(R.string.no_any_result) + " ! \n" + getIntent().getExtras().getString("107"));
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.GRAY);
            setContentView(tv);
        }
    }

    /**
     * params holds the partition id, the category id or null, the search word, and a store id. A
     * null category id selects the "search_engine" action, and store_id then comes from preference
     * "6" if it exists, else the text "null". For example, {"5", null, "shoes", "null"} with no
     * "6" preference sends word "shoes", category_id "null" and store_id "null".
     */
    public final void loadCategory(final String[] params)
    {
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        // The request runs off the UI thread because Android rejects network access on the main
        // thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    // The reply is parsed as HTML and only the body text is kept, so the JSON
                    // payload must come through as plain text. Concatenating with "" turns null
                    // parameters into the text "null".
                    final String response = Jsoup.connect(ApiUrls.apiUrl)
                             .method(Connection.Method.POST)
                                .validateTLSCertificates(true)
                                .timeout(30000)
                                .followRedirects(true)
                                  .data("vCode", Utils.getVersionCodeString())
                                  .data("wtf", new RequestBuilder()
                                            .addRandomKeyAndTimestamp()
                                            .putString("vCode", Utils.getVersionCodeString())
                                            .putString("action",params[1] ==null? "search_engine": "category_sub")
                                            .putString("word",""+ params[2])
                                            .putString("city_id",G.prefs.getString("11", "0"))
                                            .putString("category_id",""+ params[1])
                                            .putString("partition_id",""+ params[0])
                                            .putString("store_id", ""+(params[1] ==null ? (G.prefs.contains("6")? G.prefs.getInt("6", 0)  : "null" ) : params[3]))
                                            .putString("category_choose", ""+getIntent().getExtras().getBoolean("111"))
                                                .putString("is_store",""+ G.prefs.contains("6"))
                                            .toEncryptedString()
                                  ).execute().parse().body().text();

                    // request label; the result is not used
                    new StringBuilder().append(params[1]).append(params[1] == null ? "-search_engine" : "-category_sub");

                    // Views may only be changed on the thread that created them, so everything
                    // after the response happens inside this posted Runnable.
                    G.mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            // The spinner is cleared before parsing, so a malformed reply still
                            // stops it.
                            findViewById(R.id.ImgSortView).setVisibility(View.VISIBLE);//ImgSortView
                            ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
                            try
                            {

                                // All five keys are required. A missing key throws JSONException,
                                // which leaves the store, category and product views as they were.
                                // getString followed by new JSONArray accepts the arrays whether
                                // they arrive as nested arrays or as strings.
                                final JSONObject jso = new   JSONObject(response);
                                final JSONArray products = new JSONArray(jso.getString("products"));
                                final JSONArray storeList = new JSONArray(jso.getString("store_list"));
                                final JSONArray categorySub = new JSONArray(jso.getString("category_sub"));
                                final int categoryIndex = jso.getInt("category_index");
                                final int storeIndex = jso.getInt("store_index");
                                final ArrayList<Notice> stores = new ArrayList<>();//store_list
                                for(int i = 0 ; i < storeList.length() ; i++ )
                                {
                                    JSONObject js = new JSONObject(storeList.getString(i));
                                    final Notice not = new Notice();
                                    not.title = js.getString("title");
                                    not.body = js.getString("id");
                                    stores.add(not);
                                }
                                // The store strip is filled only when there is a choice of more
                                // than one store. It is laid out reversed and stacked from the
                                // end, then scrolled to the index the server marked.
                                if(stores.size() > 1)
                                {
                                    ProductCategoryAdapter categoryAdapter = new ProductCategoryAdapter(ActivityCategory.this, stores,storeIndex);
                                    RecyclerView recyclerView =   (RecyclerView) findViewById(R.id.RecyclerStoreList);
                                    recyclerView.setAdapter(categoryAdapter);
                                    LinearLayoutManager llm = new LinearLayoutManager(ActivityCategory.this,  LinearLayoutManager.HORIZONTAL, true);
                                    llm.setStackFromEnd(true);
                                    recyclerView.setLayoutManager(llm);
                                    llm.scrollToPosition(storeIndex);
                                }
                                // An out-of-range storeIndex falls back to the first store; for
                                // example, three stores with storeIndex 5 select index 0.
                                if(stores.size() > 0)
                               { selectedIds[0] = stores.get(stores.size() > storeIndex ? storeIndex: 0 ).body; }

                                final ArrayList<Notice> notices = new ArrayList<>();//category_sub
                                for(int i = 0 ; i < categorySub.length() ; i++ )
                                {
                                    JSONObject js = new JSONObject(categorySub.getString(i));
                                    final Notice not = new Notice();
                                    not.title = js.getString("title");
                                    not.body = js.getString("id");
                                    notices.add(not);
                                }
                                // Sub-categories are always shown, even when the list is empty,
                                // scrolled to the categoryIndex given by the server.
                                ProductCategoryAdapter categoryAdapter = new ProductCategoryAdapter(ActivityCategory.this, notices,categoryIndex, (byte) 0);
                                RecyclerView recyclerView =   (RecyclerView) findViewById(R.id.RecyclerCategory);
                                recyclerView.setAdapter(categoryAdapter);
                                LinearLayoutManager llm = new LinearLayoutManager(ActivityCategory.this,  LinearLayoutManager.HORIZONTAL, false);
                                llm.setStackFromEnd(false);
                                recyclerView.setLayoutManager(llm);
                                llm.scrollToPosition(categoryIndex);

                                final ArrayList<UserSettings> listProducts = new ArrayList<>(); //products
                                // Each product entry is converted by DialogHelper.parseProduct
                                // with false, and the list keeps the server's order.
                                for(int i = 0 ; i < products.length() ; i++ )
                                {
                                    JSONObject js = new JSONObject(products.getString(i));
                                    listProducts.add(DialogHelper.parseProduct(js, false));
                                }
                                showProducts(listProducts);
                            }
                            catch (JSONException e1) {
                                Log.getStackTraceString(e1);
                            }
                        } });
                }
                catch (Exception e)
                {
                    Log.getStackTraceString(e);
                    // Any exception, including a timeout, retries with the same params after 5000
                    // ms and repeats until a load succeeds. The spinner keeps running during
                    // retries, because only the success path turns it off.
                    G.mainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This check ends the retry loop once the activity is finishing, so no
                            // request is started for a closed screen.
                            if (isFinishing())
                                return;
                            loadCategory(params);
                        } }, 5 * 1000);
                }

            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 300 from a child activity is passed to this activity's caller and closes
        // this one, so a stack of these screens unwinds together.
        if (resultCode == 300) {
            setResult(300, new Intent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras "103", "110" and "107" supply the partition id, category id and search word. Any
        // of them may be null, and a null category id turns the request into a search.
        final String partitionId = getIntent().getExtras().getString("103");
        final String categoryId =  getIntent().getExtras().getString("110");
        final String searchWord = getIntent().getExtras().getString("107");
        // The fourth entry is the text "null", so a category request sends store_id "null" unless
        // the array is changed.
        final String [] params = {partitionId,categoryId, searchWord, "null"};
        //partitionId,categoryId,wordToSearch
        setContentView(R.layout.activity_category);
        setupFab();

        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
        // The spinner is turned on before the first load so the screen shows progress at once;
        // loadCategory sets it again.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Clears the store selection before reloading, so the next response's storeIndex
                // decides it again.
                selectedIds=new String[]{ "null", "-1" };
                loadCategory(params);
            }
        });
        // The first load uses a new array with the same values as params, which loadCategory only
        // reads.
        loadCategory(new String[]{partitionId,categoryId, searchWord, "null"});
    }


}
