/*
 * Loads the sub-categories of the category whose id arrives in the "103" argument and shows each
 * one as a full-width row: a Ken Burns image with a tappable title over it. The request runs on a
 * plain thread and hands its text reply to the main handler. There the progress bar is hidden and
 * rows are built and appended to lytMain in reply order. Tapping a row opens ActivityCategory for
 * a result, and long-pressing opens a dialog only when prefs hold "6". A failed request is retried
 * every five seconds while the activity is alive.
 */
package com.calvoro.buyon.criss.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityCategory;
import com.calvoro.buyon.criss.customUI.KenBurnsView.KenBurnsView;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FragmentPartition extends Fragment
{
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain progressBar and a LinearLayout with id lytMain; both are looked
        // up later.
        return inflater.inflate(R.layout.fragment_partition, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only once the host activity exists, because rows are built with
        // getActivity(). The arguments bundle must be present.
        loadCategory(getArguments().getString("103"));
    }

    private void loadCategory(final String categoryId) {

        // A new thread is started on each call, retries included, because the Jsoup request blocks
        // and Android does not allow network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // fetch the categories and make a row for every category
                try {
                    // A POST with a 30 second timeout. vCode is sent plainly and again inside the
                    // wtf payload, which RequestBuilder builds from action "category", city_id
                    // from prefs key "11" (default "0") and the category id. The reply is read as
                    // the text of the parsed HTML body, so the JSON arrives as a plain string.
                    final String s = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "category")
                                    .putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("id", categoryId)
                                    .toEncryptedString())
                            .execute()
                            .parse()
                            .body()
                            .text();

                    new StringBuilder().append(categoryId).append("-category");

                    // Views can only be touched on the main thread, so parsing and row building
                    // run in a posted runnable.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getView() or getActivity() may return null if the fragment lost its
                            // view before this runs. This catch then drops the whole update.
                            try {
                                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                                try {
                                    // The expected reply is an object with a "data" array and an
                                    // integer "page_size". Each element, whether an object or a
                                    // JSON string, is reparsed and must have title, id, img and a
                                    // boolean choose. A bad element throws and stops the remaining
                                    // rows, but rows already added stay.
                                    JSONArray mainData = new JSONObject(s).getJSONArray("data");
                                    for (int i = 0; i < mainData.length(); i++) {
                                        final JSONObject categoryJSON = new JSONObject(mainData.getString(i));
                                        final int numberOfCategories = mainData.length();
                                        // The whole reply string is parsed again for each row to
                                        // read this value.
                                        final int pageSize = new JSONObject(s).getInt("page_size");
                                        final String title = categoryJSON.getString("title");
                                        final String id = categoryJSON.getString("id");
                                        final String imageUrl = categoryJSON.getString("img");
                                        final boolean choose = categoryJSON.getBoolean("choose");

                                        // Captured here so the long-click handler can pass it to
                                        // the dialog later.
                                        final FragmentActivity activity = getActivity();
                                        RelativeLayout lyt = new RelativeLayout(activity);
                                        lyt.setGravity(Gravity.CENTER);
                                        // Rows split the screen height. With fewer categories than
                                        // page_size they fill it exactly; otherwise each row gets
                                        // a page_size share and the list runs past the screen.
                                        // With a screen height of 1920 and page_size 5, 3
                                        // categories give 640px rows and 8 give 384px rows.
                                        if (numberOfCategories < pageSize)
                                            lyt.setLayoutParams(new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                                    Utils.getScreenHeight() / numberOfCategories));
                                        else
                                            lyt.setLayoutParams(new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                                    Utils.getScreenHeight() / pageSize));

                                        KenBurnsView img = new KenBurnsView(activity);
                                        img.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT));
                                        // Glide is bound to the application context, so the load
                                        // follows the application's lifecycle rather than this
                                        // fragment's.
                                        Glide.with(G.appContext)
                                                .load(imageUrl)
                                                .into(img);

                                        // The title fills the whole row and, added after the
                                        // image, sits on top of it, so it is the view that
                                        // receives taps.
                                        TextView txtTitle = new TextView(activity);
                                        RelativeLayout.LayoutParams txtLayoutParam = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
                                        txtTitle.setLayoutParams(txtLayoutParam);
                                        txtTitle.setGravity(Gravity.CENTER);
                                        txtTitle.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
                                        txtTitle.setTextColor(Color.WHITE);
                                        // A translucent black background behind the text, together
                                        // with the shadow, keeps the white title readable over any
                                        // image.
                                        txtTitle.setBackgroundColor(Color.parseColor("#35000000"));
                                        txtTitle.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
                                        txtTitle.setText(title);
                                        // The tag carries the category id to the click handler,
                                        // which reads it back as "110".
                                        txtTitle.setTag(id);
                                        txtTitle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Started through the activity, so the result for
                                                // request code 300 goes to the activity's
                                                // onActivityResult. Extras: "103" repeats the parent
                                                // id, "110" is the tapped id and "111" is the choose
                                                // flag.
                                                getActivity().startActivityForResult(
                                                        new Intent(getActivity(), ActivityCategory.class)
                                                        .putExtra("103", getArguments().getString("103"))
                                                        .putExtra("110", v.getTag().toString())
                                                        .putExtra("111", choose),
                                                        300);
                                            }
                                        });
                                        txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                // When the key is absent, returning false leaves the
                                                // long press unconsumed.
                                                if (G.prefs.contains("6")) {
                                                    //store
                                                    DialogHelper.showUnavailableDialog(FragmentPartition.this,
                                                            activity, title, id, null, null, 0);
                                                    return true;
                                                }
                                                return false;
                                            }
                                        });

                                        lyt.addView(img);
                                        lyt.addView(txtTitle);

                                        ((LinearLayout)getView().findViewById(R.id.lytMain)).addView(lyt);
                                    }
                                } catch (JSONException e) {
                                    Log.getStackTraceString(e);
                                }
                            } catch (NullPointerException npe) {
                                Log.getStackTraceString(npe);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // Only failures of the request or of reading the reply get here; JSON errors
                    // are caught on the main thread. The whole load repeats after 5000ms, with no
                    // limit, until it succeeds or the activity goes away.
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // try again after 5 seconds while the activity is still alive
                            boolean destroyed = getActivity() == null || getActivity().isFinishing();

                            if (!destroyed)
                                loadCategory(categoryId);
                        }
                    }, 5000);
                }
            }
        }).start();
    }
}
