/*
 * Shows the support screen. loadSupportData fetches contact data on a background thread and
 * retries every five seconds until the response parses as JSON or the activity is finishing. On
 * success it hands the JSON, on the main thread, to buildContactLayout, which turns each telegram,
 * instagram, phone, whatsapp and address entry into a tappable row bound to its action. The
 * finished layout becomes the content view, so this class sets its contact content only after a
 * successful load.
 */
package com.calvoro.buyon.criss.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ActivitySupport extends ActivityEnhanced {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress indicator is shown first because this class sets no content view of its own
        // until loadSupportData succeeds.
        Utils.showProgressBar(this, null);
        loadSupportData();
    }

    /**
     *
     * گرفتن اطلاعات پشتیبانی
     */
    private void loadSupportData() {
        // The request runs on its own thread because Jsoup's execute blocks for up to the
        // 30-second timeout, and Android does not allow network calls on the main thread.
        Thread getSupportData = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The POST sends the version code in plain form and again inside the encrypted
                    // wtf payload. The payload also holds a random key, a timestamp, the stored
                    // city id (pref key "11", "0" when unset) and the action support_data.
                    Connection connection = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true).timeout(30 * 1000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp()
                                    .putString("vCode",Utils.getVersionCodeString())
                                    .putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("action", "support_data").toEncryptedString());
                    // The body text is taken as the JSON. If it is not a JSON object, the
                    // JSONException reaches the catch below and causes a retry, just as a network
                    // failure does.
                    String response = connection.execute().parse().body().text();
                    final JSONObject supportData = new JSONObject(response);
                    // Views may only be built and attached on the main thread, so the layout work
                    // is posted to the main handler.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // A vertical layout holds a ScrollView so a long contact list can
                            // scroll. The ScrollView wraps one inner layout because it accepts
                            // only a single direct child.
                            LinearLayout parentLayout = new LinearLayout(ActivitySupport.this);
                            parentLayout.setOrientation(LinearLayout.VERTICAL);
                            ScrollView scrollView = new ScrollView(ActivitySupport.this);
                            LinearLayout layout = new LinearLayout(ActivitySupport.this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER);

                            layout.addView(buildContactLayout(supportData));


                            scrollView.addView(layout);
                            parentLayout.addView(scrollView);
                            ActivitySupport.this.setContentView(parentLayout);
                        }
                    });
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    //در صورت بروز مشکل بعد از یک بازه زمانی درخواست تکرار خواهد شد
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry repeats every 5000 ms with no limit. This check ends the
                            // loop once the activity is finishing; without it, requests would go
                            // on after the screen closes.
                            if (!isFinishing()) {
                                loadSupportData();
                            }
                        }
                    }, 5000);
                }
            }
        });
        getSupportData.start();
    }

    /**
     *
     * لایوت پشتیبانی
     */
    private LinearLayout buildContactLayout(final JSONObject supportData) {

        // padding is 16dp in pixels. The container uses it in full, and each row button uses half
        // of it (8dp) on each side.
        int padding = Utils.dpToPx(16);
        LinearLayout contactLayout = new LinearLayout(ActivitySupport.this);
        contactLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contactLayout.setOrientation(LinearLayout.VERTICAL);
        contactLayout.setPadding(padding, padding, padding, padding);
        // Any JSONException, such as a missing key or a wrong type, stops building at that point.
        // Rows added before it are still returned, so a malformed section loses its own remaining
        // rows and every section after it.
        try {
            JSONArray currentData = new JSONArray();
            // The icon resource ids also serve as section types. Their order here sets the
            // on-screen order of sections (telegram, instagram, phone, whatsapp, address). The
            // same ids choose the JSON key below and the action in the click listener.
            int[] imageIds = {R.mipmap.telegram, R.mipmap.instagram, R.drawable.ic_headset_mic_red_24dp,
                    R.mipmap.whatsapp, R.drawable.ic_place_black_24dp};
            // type is final so each row's click listener keeps its own section's id.
            for (final int type : imageIds) {
                switch (type) {
                    case R.mipmap.telegram:
                        currentData = supportData.getJSONArray("telegram");
                        break;
                    case R.drawable.ic_headset_mic_red_24dp:
                        currentData = supportData.getJSONArray("phone");
                        break;
                    case R.mipmap.instagram:
                        currentData = supportData.getJSONArray("instagram");
                        break;
                    case R.mipmap.whatsapp:
                        // The whatsapp object's phone array supplies the rows, and its text field
                        // supplies one caption shared by all of them.
                        currentData = supportData.getJSONObject("whatsapp").getJSONArray("phone");
                        break;
                    case R.drawable.ic_place_black_24dp:
                        currentData = supportData.getJSONArray("address");
                        break;
                }

                // An empty array adds no rows for that section.
                for (int i = 0; i < currentData.length(); i++) {

                    LinearLayout rowContainer = new LinearLayout(this);
                    rowContainer.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(48)));
                    rowContainer.setGravity(Gravity.CENTER);
                    ImageView colorTag = new ImageView(this);
                    // colorTag is a 2dp by 24dp bar filled with colorPrimary that marks the start
                    // of each row.
                    colorTag.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(2), Utils.dpToPx(24)));
                    colorTag.setImageResource(R.color.colorPrimary);
                    String value = "";
                    String gps = "0,0";
                    String whatsappCaption = "";

                    // Address entries are objects with text and gps fields; every other section
                    // holds plain strings.
                    if (type == R.drawable.ic_place_black_24dp) {
                        value = currentData.getJSONObject(i).getString("text");
                    } else {
                        value = currentData.getString(i).replace("https://www.instagram.com/","@").replace("https://t.me/","@");
                    }

                    if (type == R.mipmap.whatsapp) {
                        whatsappCaption = supportData.getJSONObject("whatsapp").getString("text");
                    }
                    // Zero width with weight 1 makes the button fill the row between the 2dp bar
                    // and the 24dp icon.
                    AppCompatButton actionButton = new AppCompatButton(new ContextThemeWrapper(this, R.style.BtnRedNoBorder), null, android.R.attr.borderlessButtonStyle);
                    actionButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    actionButton.setTextAppearance(this, android.R.style.TextAppearance_Small);
                    actionButton.setTypeface(Typeface.DEFAULT);
                    actionButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    actionButton.setPadding(padding / 2, 0, padding / 2, 0);
                    actionButton.setAllCaps(false);
                    actionButton.setText(value);
                    ImageView linkImage = new ImageView(this);
                    linkImage.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24)));
                    linkImage.setImageResource(type);
                    rowContainer.addView(colorTag);
                    rowContainer.addView(actionButton);
                    rowContainer.addView(linkImage);
                    contactLayout.addView(rowContainer);
                    if (type == R.drawable.ic_place_black_24dp) {
                        gps = currentData.getJSONObject(i).getString("gps");
                    }
                    final String linkAddress = value;
                    final String finalGps = gps;
                    final String finalWhatsappCaption = whatsappCaption;
                    // The same listener goes on the icon, the button and the row, so a tap
                    // anywhere on the row acts the same. The final copies above give each listener
                    // its own row's values.
                    View[] clickable = {linkImage, actionButton, rowContainer};
                    for (View view : clickable) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (type) {
                                    case R.mipmap.telegram:
                                        Utils.openLink(linkAddress.replace("@","https://t.me/"));
                                        break;
                                    case R.drawable.ic_headset_mic_red_24dp:
                                        Utils.dialNumber(linkAddress);
                                        break;
                                    case R.mipmap.instagram:
                                        Utils.openLink(linkAddress.replace("@","https://www.instagram.com/"));
                                        break;
                                    case R.mipmap.whatsapp:
                                        // FLAG_ACTIVITY_NEW_TASK is required because the intent is
                                        // started from the application context, not from this
                                        // activity.
                                        Intent sendIntent = new Intent("android.intent.action.VIEW");
                                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        try {
                                            // The WhatsApp app is targeted first. If it is not
                                            // installed, ActivityNotFoundException clears the
                                            // package so any handler of the wa.me link, such as a
                                            // browser, can open the same data.
                                            sendIntent.setPackage("com.whatsapp");
                                            // The caption is URL-decoded before it is appended,
                                            // e.g. Hello%20there becomes Hello there.
                                            sendIntent.setData(Uri.parse("https://wa.me/" + linkAddress + "?text=" + URLDecoder.decode(finalWhatsappCaption, "UTF-8")));
                                            G.appContext.startActivity(sendIntent);
                                        } catch (ActivityNotFoundException e) {
                                            try {
                                                sendIntent.setPackage(null);
                                                G.appContext.startActivity(sendIntent);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case R.drawable.ic_place_black_24dp:
                                        ArrayList<LatLng> target = new ArrayList<>();
                                        // gps is a "lat,lng" string, e.g. "10.5,20.25" gives
                                        // LatLng(10.5, 20.25). The one-element list is passed to
                                        // ActivityGoogleMap under extra key "102".
                                        target.add(new LatLng(Double.parseDouble(finalGps.split(",")[0]),
                                                Double.parseDouble(finalGps.split(",")[1])));
                                        //نمایش نقشه با آدرس موقعیت هدف
                                        startActivity(new Intent(getBaseContext(), ActivityGoogleMap.class).putExtra("102",target));
                                        break;
                                }
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
        // The container is returned even when parsing stopped partway.
        return contactLayout;
    }
}
