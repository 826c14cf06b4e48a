/*
 * Lets the user pick a province and a city on a map and stores the chosen city id. onCreate checks
 * Play services and requests the map, and onMapReady keeps the map, shows a progress view, sets a
 * wide starting view and calls loadProvinces. That worker thread posts the parsed province tree to
 * the main thread, where populateProvinces fills one spinner, and each province choice refills the
 * city spinner through populateCities. Choosing a city sets the shared cityId and cityName fields,
 * recenters the camera, draws the city outline and shows the login button, whose click saves the
 * id and closes the screen.
 */
package com.calvoro.buyon.criss.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.Region;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ActivityPlace extends ActivityEnhanced
  implements OnMapReadyCallback
{
  /**
   * Code of the selected city, set by the city spinner and written to preferences when login is
   * clicked.
   */
  String cityId = "";
  /**
   * Name of the selected city, used as the polygon tag and as the toast text on login.
   */
  String cityName = "";
  /**
   * Set in onMapReady; the spinners are filled only after that, so their listeners can use it.
   */
  GoogleMap map;
  String provinceName = "";

  /**
   * Zoom 5 gives the wide starting view and 12 frames a single city.
   */
  final void moveCamera(double latitude, double longitude, float zoom)
  {
    this.map.b();
    this.map.getUiSettings().a(true);
    CameraPosition.Builder builder = CameraPosition.builder();
    builder.target(new LatLng(latitude, longitude));
    builder.zoom(zoom);
    CameraPosition position = builder.build();
    this.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    // setMyLocationEnabled throws SecurityException without location permission; catching it keeps
    // the camera move already made.
    try
    {
      this.map.setMyLocationEnabled(true);
      this.map.getMyLocation();
      return;
    }
    catch (SecurityException e)
    {
      Log.getStackTraceString(e);
    }
  }

  /**
   * A spinner reports its first item as selected once it has an adapter, so the first province's
   * cities load without a tap.
   */
  void populateProvinces(ArrayList<Region> regions)
  {
    Spinner spinner = (Spinner)findViewById(R.id.spinnerProvince);
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item, regions);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Each province choice rebuilds the city adapter from that province's children, which also
        // resets the city choice.
        ActivityPlace.this.provinceName = ((Region)parent.getSelectedItem()).name;
        ActivityPlace.this.populateCities(((Region)parent.getSelectedItem()).children);
      }

      public final void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
  }

  void populateCities(ArrayList<Region> regions)
  {
    Spinner spinner = (Spinner)findViewById(R.id.spinnerCity);
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item, regions);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Order matters: cityName is set before drawPolygon, which reads it for the polygon tag.
        ActivityPlace.this.cityId = ((Region)parent.getSelectedItem()).code;
        ActivityPlace.this.cityName = ((Region)parent.getSelectedItem()).name;
        ActivityPlace.this.moveCamera(((Region)parent.getSelectedItem()).location.latitude, ((Region)parent.getSelectedItem()).location.longitude, 12.0F);
        ActivityPlace.this.drawPolygon(((Region)parent.getSelectedItem()).polygonJson);
        // 0 is View.VISIBLE, so the login button appears once a city is picked.
        ActivityPlace.this.findViewById(R.id.btnLogin).setVisibility(0);
      }

      public final void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
  }

  /**
   * Reads polygonJson as an array of [latitude, longitude] pairs; for example,
   * [[35.7,51.4],[35.8,51.5],[35.6,51.6]] gives a three-vertex outline. A parse error is caught,
   * and nothing is drawn.
   */
  void drawPolygon(String polygonJson)
  {
    try
    {
      JSONArray points = new JSONArray(polygonJson);
      PolygonOptions options = new PolygonOptions();
      // The loop builds the polygon and returns once every point has been added.
      for (int i = 0; ; i++)
      {
        if (i >= points.length())
        {
          this.map.a();
          Polygon polygon = this.map.addPolygon(options);
          polygon.setClickable(true);
          String name = this.cityName;
          // The tag is the city name at draw time, and the click listener below shows it as a
          // toast.
          polygon.setTag(name);
          Dot dot = new Dot();
          Dash dash = new Dash();
          List<PatternItem> pattern = Arrays.asList(new PatternItem[] { new Gap(), dash });
          Arrays.asList(new PatternItem[] { dot, dot, dot, dot });
          polygon.setStrokePattern(pattern);
          polygon.a();
          // Stroke and fill share one RGB value, but the fill's alpha byte is lower, so the area
          // stays see-through.
          polygon.setStrokeColor(Color.parseColor("#756833c3"));
          polygon.setFillColor(Color.parseColor("#156833c3"));
          GoogleMap.OnPolygonClickListener clickListener = new GoogleMap.OnPolygonClickListener()
          {
            public final void onPolygonClick(Polygon clicked)
            {
              G.showToast("" + clicked.getTag());
            }
          };
          // Each call replaces the map's single polygon click listener.
          this.map.setOnPolygonClickListener(clickListener);
          return;
        }
        JSONArray point = points.getJSONArray(i);
        options.add(new LatLng(point.getDouble(0), point.getDouble(1)));
      }
    }
    catch (Exception e)
    {
      Log.getStackTraceString(e);
    }
  }

  /**
   * Fetches the province and city list on a new thread, builds a Region tree and hands it to the
   * main thread. After any failure it schedules itself again 5 seconds later, and each retry
   * starts another thread.
   */
  private void loadProvinces()
  {
    new Thread(
            new Runnable()
            {
              public final void run()
              {
                try
                {
                  // POSTs the version code plus an encrypted payload that carries the action and
                  // the stored city id, or "0" when none is saved, then parses the response body
                  // text as JSON with a list field.
                  JSONObject response = new JSONObject(Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true).timeout(30000).followRedirects(true).data("vCode", Utils.getVersionCodeString()).data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString()).putString("action", "cityList").putString("city_id", G.prefs.getString("11", "0")).toEncryptedString()).execute().parse().body().text());
                  JSONArray provinces = new JSONArray(response.getString("list"));
                  final ArrayList<Region> regions = new ArrayList<>();
                  // Once every province is parsed, the view work is posted to the main handler,
                  // because views may only be touched on that thread.
                  for (int i = 0; ; i++)
                  {
                    if (i >= provinces.length())
                    {
                      G.mainHandler.post(new Runnable()
                      {
                        public final void run()
                        {
                          LinearLayout layout = (LinearLayout)ActivityPlace.this.findViewById(R.id.lytMain);
                          // Swaps the loading state for the form: the last child of lytMain is
                          // removed and lytAddress is made visible.
                          layout.removeViewAt(-1 + layout.getChildCount());
                          ActivityPlace.this.findViewById(R.id.lytAddress).setVisibility(0);
                          ActivityPlace.this.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener()
                          {
                            public final void onClick(View view)
                            {
                              // firstRun must be read before the put below, because storing a
                              // non-empty cityId makes the key non-empty. On first run the main
                              // screen is started; otherwise result code 301 goes back to the
                              // caller.
                              boolean firstRun = G.prefs.getString("11", "").isEmpty();
                              G.prefs.edit().putString("11", ActivityPlace.this.cityId).apply();
                              if (firstRun)
                              {
                                ActivityPlace.this.startActivity(new Intent(ActivityPlace.this.getBaseContext(), ActivityMain.class));
                                G.showToast(ActivityPlace.this.cityName, true);
                                ActivityPlace.this.finish();
                                return;
                              }
                              ActivityPlace.this.setResult(301, new Intent());
                              G.showToast(ActivityPlace.this.cityName, true);
                              ActivityPlace.this.finish();
                            }
                          });
                          ActivityPlace.this.populateProvinces(regions);
                        }
                      });
                      return;
                    }
                    // Each list entry is itself a JSON string, so it is parsed again; the city
                    // array and each city are handled the same way.
                    JSONObject provinceJson = new JSONObject(provinces.getString(i));
                    Region province = new Region();
                    province.code = provinceJson.getString("id");
                    province.name = provinceJson.getString("province");
                    JSONArray cities = new JSONArray(provinceJson.getString("city"));
                    for (int j = 0; ; j++)
                    {
                      if (j >= cities.length())
                      {
                        // A province is added only after all its cities parse, so a single bad
                        // city sends the whole load into the retry path.
                        regions.add(province);
                        break;
                      }
                      JSONObject cityJson = new JSONObject(cities.getString(j));
                      Region city = new Region();
                      city.code = cityJson.getString("city_id");
                      city.name = cityJson.getString("city");
                      // center holds "lat,lng"; for example, "35.7,51.4" gives LatLng(35.7, 51.4).
                      city.location = new LatLng(Double.parseDouble(cityJson.getString("center").split(",")[0]), Double.parseDouble(cityJson.getString("center").split(",")[1]));
                      city.polygonJson = cityJson.getString("polygon");
                      province.children.add(city);
                    }
                  }
                }
                catch (Exception e)
                {
                  Log.getStackTraceString(e);
                  // Retry after a delay while the screen is still open
                  G.mainHandler.postDelayed(new Runnable()
                  {
                    public final void run()
                    {
                      // Once the screen is finishing, no further retry is scheduled, which ends
                      // the loop.
                      if (!ActivityPlace.this.isFinishing())
                        ActivityPlace.this.loadProvinces();
                    }
                  }
                  , 5000L);
                }
              }
            }).start();
  }

  /**
   * Called by the map fragment after getMapAsync in onCreate, so the data load starts only once a
   * map exists.
   */
  @Override
  public final void onMapReady(GoogleMap googleMap)
  {
    this.map = googleMap;
    Utils.showProgressBar(this, (LinearLayout)findViewById(R.id.lytMain));
    // Wide view at zoom 5 until a city is chosen.
    moveCamera(33.093667D, 53.078058999999996D, 5.0F);
    loadProvinces();
  }

  /**
   * When Play services are unavailable, it shows the library's fix dialog if the error is
   * resolvable and also its own notice; the map is requested either way.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_place);
    Utils.setStatusBarColor(this, getResources().getColor(R.color.red_dark_cf));
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    // 0 is ConnectionResult.SUCCESS, the only status treated as ready.
    int status = availability.isGooglePlayServicesAvailable(this);
    int servicesReady;
    if (status != 0)
    {
      servicesReady = 0;
      if (availability.isUserResolvableError(status))
      {
        availability.getErrorDialog((Activity)this, status, 2404, (DialogInterface.OnCancelListener)null).show();
      }
    }
    else
    {
      servicesReady = 1;
    }
    if (servicesReady == 0)
    {
      LinearLayout layout = new LinearLayout(this);
      TextView textView = new TextView(this);
      textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_sentiment_very_dissatisfied_black_48dp);
      // The card is three quarters of the screen wide, and its height wraps its content.
      textView.setLayoutParams(new LinearLayout.LayoutParams(3 * (Utils.getScreenWidth() / 4), -2));
      Utils.setBackground(textView, Utils.createWhiteCard());
      textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
      textView.setPadding(0, Utils.dpToPx(12), 0, Utils.dpToPx(12));
      // Style 1 is bold, gravity 17 is center, and -16777216 is opaque black.
      textView.setTypeface(textView.getTypeface(), 1);
      textView.setGravity(17);
      textView.setText(R.string.google_play_services_not_updatet);
      textView.setTextColor(-16777216);
      layout.addView(textView);
      Dialog dialog = new Dialog(this);
      // 1 is Window.FEATURE_NO_TITLE, so only the card is shown.
      dialog.requestWindowFeature(1);
      dialog.setContentView(layout);
      dialog.setCancelable(true);
      dialog.show();
      // Closing the notice opens a web search for the Play services package
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        public final void onDismiss(DialogInterface dialogInterface)
        {
          try
          {
            Intent intent = new Intent("android.intent.action.VIEW");
            // NEW_TASK is needed because the intent is started from the application context rather
            // than the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://www.google.com/search?&q=\u062f\u0627\u0646\u0644\u0648\u062f+google+play+services+apk"));
            G.appContext.startActivity(intent);
            return;
          }
          catch (Exception e)
          {
            Log.getStackTraceString(e);
          }
        }
      });
    }
    ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
  }
}
