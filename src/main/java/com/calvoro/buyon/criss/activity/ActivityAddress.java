/*
 * Lets the user manage saved addresses. It first downloads the province and city list from the
 * server, then shows either an entry form or the list of addresses stored as JSON in shared
 * preferences under key "0". The form checks its fields, requires a map location chosen in
 * ActivityGoogleMap, and builds a string record with fixed indices (name, cellular, phone code,
 * landline, postal code, address, "lat,lng", city id, province, city name, hide flag, two spinner
 * positions, NCode, verified flag) that the list and the edit flow read back. Records whose city
 * id differs from preference "11" cannot be submitted or chosen. When the server requires it, an
 * SMS code dialog must succeed before a record is saved; saving rebuilds the list and may open
 * ActivityPreview.
 */
package com.calvoro.buyon.criss.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.customUI.fab.FloatingActionButton;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.Region;
import com.calvoro.buyon.criss.util.PermissionHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Form state (location, city and province fields, spinner positions) lives in instance fields
 * shared by the form, the spinners, the map result and the submit path; loadCityList and
 * showAddressForm reset parts of it.
 */
public class ActivityAddress extends ActivityEnhanced {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is shown until the city list arrives; with firstTime true a successful load
        // calls setupScreen on the main thread.
        loadCityList(true, null);
    }

    /**
     * Replaces the content view with the form on each call, so listeners and spinners are rebuilt.
     * A non-null data is a saved record in the layout built by submitAddressForm; it prefills the
     * form and makes the submit an edit (fe true), which replaces the record at editIndex instead
     * of adding one.
     */
    private void showAddressForm(final ArrayList<String> data) {
        setContentView(R.layout.activity_address);
        // Cleared so a new address must pick a fresh map location; an edit restores it from index
        // 6 below.
        location = "";
        if (data != null) {
            // Text fields come from indices 0–5 and 13, converted with Utils.convertDigits(...,
            // false) for display, while saving converts with true. An IndexOutOfBoundsException
            // here is only logged.
            try {
                ((EditText) findViewById(R.id.edtFullName)).setText(Utils.convertDigits(data.get(0), false));
                ((EditText) findViewById(R.id.edtCellularphone)).setText(Utils.convertDigits(data.get(1), false));
                ((EditText) findViewById(R.id.edtPhoneCode)).setText(Utils.convertDigits(data.get(2), false));
                ((EditText) findViewById(R.id.edtLandlinephone)).setText(Utils.convertDigits(data.get(3), false));
                ((EditText) findViewById(R.id.edtPostalCode)).setText(Utils.convertDigits(data.get(4), false));
                ((EditText) findViewById(R.id.edtAddress)).setText(Utils.convertDigits(data.get(5), false));
                ((EditText) findViewById(R.id.edtNCode)).setText(Utils.convertDigits(data.get(13), false));
            }
            catch (IndexOutOfBoundsException e) {
                Log.getStackTraceString(e);
            }
            // Restoring city, province and both spinner positions lets the spinners below reselect
            // the saved choice; index 10 holds the hide flag as the text true or false.
            location = data.get(6);
            cityId = data.get(7);
            province = data.get(8);
            cityName = data.get(9);
            provincePosition = Integer.parseInt(data.get(11));
            cityPosition = Integer.parseInt(data.get(12));
            ((CheckBox) findViewById(R.id.checkboxHide)).setChecked(data.get(10).equals("true"));
        }
        // The hide checkbox is shown only when the server's option flag is false.
        findViewById(R.id.checkboxHide).setVisibility(showOption ? View.GONE : View.VISIBLE);
        // Every field, NCode included, gets Utils.addNumberFormatting.
        final int[] editIds = {R.id.edtFullName, R.id.edtCellularphone, R.id.edtPhoneCode, R.id.edtLandlinephone, R.id.edtNCode, R.id.edtPostalCode, R.id.edtAddress};
        for (int i = 0; i < editIds.length; i++) {
            Utils.addNumberFormatting(((EditText) findViewById(editIds[i])), false);
        }
        findViewById(R.id.btnLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fine location permission is requested first. The map is then started for request
                // 201 with the selected city's polygon, center, map labels and the server-supplied
                // API URL, and onActivityResult stores the returned position in location.
                PermissionHelper.requestPermission(ActivityAddress.this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                startActivityForResult(new Intent(getBaseContext(), ActivityGoogleMap.class).putExtra("101", true).putExtra("115", googleApiUrl).putExtra("116", googleNames).putExtra("109", polygon).putExtra("108", center), 201);
                            }

                            @Override
                            public void onDenied() {
                                G.showShortToast(R.string.permission_require_location);
                            }
                        });
            }
        });
        findViewById(R.id.lytSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation may append some values even when it then fails; submitAddressForm
                // ignores the list unless okay is true. data != null marks the submit as an edit.
                ArrayList<String> arrayList = new ArrayList<>();
                boolean okay = validateAddressForm(arrayList);
                submitAddressForm(data != null, arrayList, okay);
            }
        });
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerProvince);
        ArrayAdapter<Region> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, provinces);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // A saved position beyond the current list falls back to the first province; for example
        // provincePosition 5 with 3 provinces selects index 0.
        spinner.setSelection(provincePosition < provinces.size() ? provincePosition : 0);
        // Android Spinners report their initial selection once laid out, so the city spinner is
        // filled before the user touches anything. Every province change refills the cities using
        // the last cityPosition, clamped in the same way.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                provincePosition = position;
                province = ((Region) parent.getSelectedItem()).name;
                fillCitySpinner(((Region) parent.getSelectedItem()).children);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Checks the six fields in editIds in order and appends each accepted value, converted with
     * Utils.convertDigits(..., true), so arrayList indices 0–5 match the record layout. The first
     * failure sets an error on its TextInputLayout, stops the loop and returns false. After that,
     * a missing map location also fails, with a toast.
     */
    private boolean validateAddressForm(ArrayList<String> arrayList) {
        boolean okay = true;
        final int[] editIds = {R.id.edtFullName, R.id.edtCellularphone, R.id.edtPhoneCode, R.id.edtLandlinephone, R.id.edtPostalCode, R.id.edtAddress};
        for (int i = 0; i < editIds.length; i++) {
            int id = editIds[i];
            View[] result = getFieldWithLayout(id);
            EditText editText = ((EditText) result[1]);
            TextInputLayout inputLayout = ((TextInputLayout) result[0]);
            // Phone code, landline and postal code may be empty; all other fields in editIds are
            // required.
            if (editText.getText().toString().isEmpty() && (id != R.id.edtPhoneCode && id != R.id.edtLandlinephone && id != R.id.edtPostalCode)) {
                inputLayout.setError(getResources().getString(R.string.require_field));
                okay = false;
                break;
            } else {
                // For every field that passes the required check, cellular and NCode are checked
                // again: cellular needs at least 11 characters, and NCode may be empty but
                // otherwise needs at least 10. Example: full name filled and a 9-digit cellular
                // fails during the first pass, so arrayList stays empty.
                int[] ids = {R.id.edtCellularphone, R.id.edtNCode};
                // Ensures only the first failing check in the inner loop sets an error and shows a
                // toast.
                boolean okayPhone = true;
                for (int datum : ids) {
                    int currentId = datum;
                    View[] currentResult = getFieldWithLayout(currentId);
                    EditText currentEditText = ((EditText) currentResult[1]);
                    TextInputLayout currentInputLayout = ((TextInputLayout) currentResult[0]);
                    int length = currentEditText.getText().toString().length();
                    if (currentId == R.id.edtPhoneCode && length < 2) {
                        if (okayPhone) {
                            okayPhone = false;
                            currentInputLayout.setError(Utils.convertDigits(getResources().getString(R.string.error_phone_code), false));
                            G.showToast(Utils.convertDigits(getResources().getString(R.string.error_phone_code), false));
                        }
                    } else if (currentId == R.id.edtLandlinephone && length < 8) {
                        if (okayPhone) {
                            okayPhone = false;
                            currentInputLayout.setError(Utils.convertDigits(getResources().getString(R.string.error_phone_landline), false));
                            G.showToast(Utils.convertDigits(getResources().getString(R.string.error_phone_landline), false));
                        }
                    } else if (currentId == R.id.edtCellularphone && length < 11) {
                        if (okayPhone) {
                            okayPhone = false;
                            currentInputLayout.setError(Utils.convertDigits(getResources().getString(R.string.error_phone_cellular), false));
                            G.showToast(Utils.convertDigits(getResources().getString(R.string.error_phone_cellular), false));
                        }
                    } else if (currentId == R.id.edtNCode && length > 0 && length < 10) {
                        if (okayPhone) {
                            okayPhone = false;
                            currentInputLayout.setError(Utils.convertDigits(getResources().getString(R.string.error_n_code), false));
                            G.showToast(Utils.convertDigits(getResources().getString(R.string.error_n_code), false));
                        }
                    }
                }
                if (!okayPhone) {
                    okay = false;
                    break;
                } else {
                    // Reached only when the inner checks pass, so each accepted field adds exactly
                    // one value, in editIds order.
                    arrayList.add(Utils.convertDigits(editText.getText().toString(), true));
                }
            }
        }
        // Checked only when every field passed, so at most one message is shown per submit.
        if (location.isEmpty() && okay) {
            okay = false;
            G.showLongToast(R.string.require_register_location);
        }
        if (!okay) {
            Utils.hideKeyboard(null, this);
        }
        return okay;
    }

    /**
     * Rebuilds the city adapter from the selected province's children, clamping cityPosition to 0
     * when it is out of range. The listener copies the chosen city's id, name, polygon, map labels
     * and center into fields that submitAddressForm saves and the map picker receives.
     */
    private void fillCitySpinner(final ArrayList<Region> children) {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerCity);
        ArrayAdapter<Region> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, children);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(cityPosition < children.size() ? cityPosition : 0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cityPosition = position;
                cityId = ((Region) parent.getSelectedItem()).code;
                cityName = ((Region) parent.getSelectedItem()).name;
                polygon = ((Region) parent.getSelectedItem()).polygonJson;
                googleNames = ((Region) parent.getSelectedItem()).labels;
                center = ((Region) parent.getSelectedItem()).location;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns {TextInputLayout, EditText} for a field id and clears any earlier error on it, so
     * each validation pass starts clean. It assumes the EditText sits two levels below its
     * TextInputLayout; any other nesting makes the cast throw ClassCastException. The error text
     * view, found by the library's textinput_error id, gets a font loaded from the app assets on
     * every call.
     */
    final View[] getFieldWithLayout(int id) {
        EditText editText = ((EditText) findViewById(id));
        TextInputLayout inputLayout = ((TextInputLayout) editText.getParent().getParent());
        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANYekanRegular.ttf");
        TextView textView = ((TextView) inputLayout.findViewById(R.id.textinput_error));
        textView.setTypeface(typeface);
        inputLayout.setError(null);
        return new View[]{inputLayout, editText};
    }

    /**
     * Index in the stored array of the record last selected or opened for edit; saveAndPreview
     * removes that index when fe is true.
     */
    int editIndex;
    /**
     * Created by buildAddressList; it is hidden when a row is selected in editable mode.
     */
    private FloatingActionButton fabAdd;

    /**
     * Rebuilds the whole list screen from preference key "0", a JSON array of records. Each row
     * keeps its index in that array for remove, edit and selection. A bottom bar, shown after a
     * row is chosen, opens the preview or the verify dialog, and a floating button opens an empty
     * form.
     */
    private void buildAddressList() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Confirm bar, hidden until a row is selected; its tag holds the chosen record as a
        // JSONArray.
        final LinearLayout lytChooced = new LinearLayout(this);
        lytChooced.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(48)));
        lytChooced.setGravity(Gravity.CENTER);
        lytChooced.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView textView = new TextView(this);
        textView.setText(R.string.register_data);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_left_white_24dp, 0, 0, 0);
        lytChooced.setVisibility(View.GONE);
        try {
            final ArrayList<String> selectedObject = new ArrayList<>();
            final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(G.prefs.getString("0", "[]"));
            // Walks the array backwards so the most recently appended record is shown first, while
            // position keeps the stored index; for example, with three records the rows appear as
            // indices 2, 1, 0.
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                final int position = i;
                // getString on a nested array yields its JSON text, which is parsed again into the
                // record.
                final JSONArray jsonObject = new JSONArray(jsonArray.getString(i));
                final View view = LayoutInflater.from(this).inflate(R.layout.view_address, null);
                ((TextView) view.findViewById(R.id.txtName)).setText(Utils.toPersianDigits(jsonObject.getString(0)));
                Utils.setColoredLabel(((TextView) view.findViewById(R.id.txtCellularPhone)), getResources().getString(R.string.phone_cellular) + ": " + Utils.toPersianDigits(jsonObject.getString(1)), Color.BLACK);
                // Landline is shown as index 3, a dash, then index 2; the city line shows province
                // then city name.
                Utils.setColoredLabel(((TextView) view.findViewById(R.id.txtLandLinePhone)), getResources().getString(R.string.phone_landline) + ": " + Utils.toPersianDigits(jsonObject.getString(3) + " - " + jsonObject.getString(2)), Color.BLACK);
                Utils.setColoredLabel(((TextView) view.findViewById(R.id.txtPostalCode)), getResources().getString(R.string.postal_code) + ": " + Utils.toPersianDigits(jsonObject.getString(4)), Color.BLACK);
                ((TextView) view.findViewById(R.id.txtAddress)).setText(Utils.toPersianDigits(jsonObject.getString(5)));
                Utils.setColoredLabel(((TextView) view.findViewById(R.id.txtCity)), getResources().getString(R.string.address) + ": " + Utils.toPersianDigits(jsonObject.getString(8) + " - " + jsonObject.getString(9)), Color.BLACK);
                // A true hide flag at index 10 puts a visibility-off icon on the cellular line.
                if (jsonObject.getBoolean(10))
                    ((TextView) view.findViewById(R.id.txtCellularPhone)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visibility_off_black_24dp, 0, 0, 0);
                // Index 6 holds the location as "lat,lng"; for example "12.5,45.25" gives
                // LatLng(12.5, 45.25), which is passed in extra "102" to the map view after coarse
                // location permission is granted.
                final String[] googleMapLatLng = jsonObject.getString(6).split(",");
                view.findViewById(R.id.btnLocation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.requestPermission(ActivityAddress.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                new PermissionHelper.PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        ArrayList<LatLng> arrayList = new ArrayList<>();
                                        arrayList.add(new LatLng(Double.parseDouble(googleMapLatLng[0]), Double.parseDouble(googleMapLatLng[1])));
                                        startActivity(new Intent(getBaseContext(), ActivityGoogleMap.class).putExtra("102", arrayList));
                                    }

                                    @Override
                                    public void onDenied() {
                                        G.showShortToast(R.string.permission_require_location);
                                    }
                                });
                    }
                });
                final CheckBox checkBox = ((CheckBox) view.findViewById(R.id.chkSelect));
                // Read-only mode hides the checkboxes and keeps the confirm bar hidden, but a tap
                // still records the selection.
                checkBox.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                checkBoxes.add(checkBox);
                // The checkbox and the row body both select the row.
                View[] views = new View[]{checkBox, view.findViewById(R.id.lytMain)};
                for (View child : views) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!readOnly) {
                                    fabAdd.hide();
                                    lytChooced.setVisibility(View.VISIBLE);
                                }
                                lytChooced.setTag(jsonObject);
                                // Confirming an unverified record verifies it in place: saveAndPreview
                                // (fe true) removes the record at editIndex before appending it again.
                                editIndex = position;
                                // All boxes are cleared first to keep the selection single;
                                // selectedObject is then refilled with the record's strings for
                                // the preview.
                                for (CheckBox checkBox : checkBoxes) {
                                    checkBox.setChecked(false);
                                }
                                checkBox.setChecked(true);
                                selectedObject.clear();
                                for (int i = 0; i < jsonObject.length(); i++) {
                                    selectedObject.add(jsonObject.getString(i));
                                }
                            } catch (JSONException e) {
                                Log.getStackTraceString(e);
                            }
                        }
                    });
                }
                view.findViewById(R.id.imgRemove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Later indices shift after a removal, so the remaining list is rebuilt
                        // rather than patched. Removing the last record deletes key "0", which
                        // makes setupScreen choose the form next time.
                        linearLayout.removeView(view);
                        removeSavedAddress(position);
                        if (linearLayout.getChildCount() == 0) {
                            G.prefs.edit().remove("0").apply();
                            showAddressForm(null);
                        } else buildAddressList();
                    }
                });
                view.findViewById(R.id.imgEdit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the stored record to the form; its submit then runs with fe true
                        // and replaces the record at editIndex.
                        editIndex = position;
                        try {
                            ArrayList<String> arrayList = new ArrayList<>();
                            for (int j = 0; j < jsonObject.length(); j++)
                                arrayList.add(jsonObject.getString(j));
                            showAddressForm(arrayList);
                        } catch (JSONException e) {
                            Log.getStackTraceString(e);
                        }
                    }
                });
                // Rows whose city id (index 7) differs from preference "11" (default "0") are
                // dimmed to 40% opacity; they can still be selected, but the confirm bar refuses
                // them.
                view.setAlpha(G.prefs.getString("11", "0").equals(jsonObject.getString(7)) ? 1f : 0.4f);
                linearLayout.addView(view);
            }
            lytChooced.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected record goes to the preview only when its city matches
                    // preference "11". When verification is on, it also needs an index 14 that is
                    // not "false"; otherwise the verify dialog runs with fe true and re-saves the
                    // record with the flag set.
                    if (selectedObject.get(7).equals(G.prefs.getString("11", "0"))) {
                        if (!addressVerify || (selectedObject.size() >= 15 && !selectedObject.get(14).equals("false"))) {
                            startActivityForResult(new Intent(getBaseContext(), ActivityPreview.class).putExtra("100", selectedObject), 300);
                        } else {
                            showVerifyDialog(selectedObject, (JSONArray) v.getTag(), true);
                        }
                    } else {
                        G.showLongToast(R.string.choosed_city_is_not_equal);
                    }
                }
            });
            lytChooced.addView(textView);
            scrollView.addView(linearLayout);
            root.addView(scrollView);
            root.addView(lytChooced);
            setContentView(root);
            FloatingActionButton.Builder builder = new FloatingActionButton.Builder(this);
            builder.drawableResId = R.drawable.ic_add_white_24dp;
            builder.color = getResources().getColor(R.color.colorPrimary);
            builder.gravity = Gravity.BOTTOM | GravityCompat.START;
            fabAdd = builder.withMargins().build();
            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressForm(null);
                }
            });
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Copies every record except the one at indexOf into a new array and stores it under "0"; an
     * index outside the array leaves the contents unchanged.
     */
    private static void removeSavedAddress(int indexOf) {
        try {
            JSONArray jsonArray = new JSONArray(G.prefs.getString("0", "[]"));
            JSONArray newJsonArray = new JSONArray();
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONArray jsonObject = new JSONArray(jsonArray.getString(j));
                if (indexOf != j)
                    newJsonArray.put(jsonObject);
            }
            G.prefs.edit().putString("0", newJsonArray.toString()).apply();
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Chosen map position as "lat,lng", returned by the map picker for request 201; empty means
     * none, which fails validation.
     */
    String location = "";
    String cityId = "";
    String province = "";
    String cityName = "";
    /**
     * Selected city's polygon JSON, "[]" until a city is picked; it is passed to the map picker
     * together with googleNames and center.
     */
    String polygon = "[]";
    String[] googleNames;
    LatLng center;
    /**
     * Spinner positions saved in each record (indices 11 and 12) so that an edit reselects them.
     */
    int cityPosition = 0;
    int provincePosition = 0;
    /**
     * Set from extra "104" in setupScreen; it hides the row checkboxes and makes a new form save
     * without opening the preview.
     */
    boolean readOnly = false;
    /**
     * Server flag from the city list; when true, every save goes through the SMS code dialog and
     * stores true at index 14.
     */
    private boolean addressVerify = true;

    /**
     * Chooses the first screen once the city list has loaded: the form when key "0" is absent or
     * empty, otherwise the list.
     */
    private void setupScreen() {
        G.prefs.getString("0", "[]");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            readOnly = extras.getBoolean("104");
        }
        if (G.prefs.getString("0", "").isEmpty()) {
            showAddressForm(null);
        } else buildAddressList();
    }

    /**
     * Completes the record started by validateAddressForm with indices 6–13: location, city id,
     * province, city name, hide flag as "true"/"false", province and city positions, and NCode.
     * Six field values plus these eight give 14 entries, and saveAndPreview adds index 14. A
     * record is accepted only for the city in preference "11".
     */
    private void submitAddressForm(final boolean fe, ArrayList<String> arrayList, boolean okay) {
        if (okay) {
            arrayList.add(location);
            arrayList.add(cityId);
            arrayList.add(province);
            arrayList.add(cityName);
            arrayList.add(((CheckBox) findViewById(R.id.checkboxHide)).isChecked() + "");
            arrayList.add(provincePosition + "");
            arrayList.add(cityPosition + "");
            EditText edtNCode = (EditText) findViewById(R.id.edtNCode);
            arrayList.add(Utils.convertDigits(edtNCode.getText().toString(), true) + "");
            JSONArray jsonArray = new JSONArray();
            for (String string : arrayList)
                jsonArray.put(string);
            if (cityId.equals(G.prefs.getString("11", "0"))) {
                // Edits pass null data, so saving replaces the record without opening the preview.
                // Read-only new entries also skip the preview. In every other case the list goes
                // to the preview after saving.
                if (fe) {
                    showVerifyDialog(null, jsonArray, true);
                } else if (readOnly) {
                    showVerifyDialog(null, jsonArray, false);
                } else {
                    showVerifyDialog(arrayList, jsonArray, false);
                }
            } else {
                G.showLongToast(R.string.choosed_city_is_not_equal);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results so that the PermissionHelper callbacks given by the location buttons
        // run.
        PermissionHelper.dispatchResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any child returning result code 300 makes this activity finish with 300 as well,
            // passing the result up.
            if (resultCode == 300) {
                setResult(300, new Intent());
                finish();
            }
            if (data != null) {
                // Request 201 is the map picker; its extra "102" becomes the location string
                // checked by validateAddressForm.
                if (requestCode == 201) {
                    location = data.getStringExtra("102");
                    G.showShortToast(R.string.location_chooced);
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Province regions with their city children; each loadCityList replaces the list and fills it
     * on its worker thread before the main-thread post that builds the UI.
     */
    private ArrayList<Region> provinces = new ArrayList<>();
    /**
     * Server option flag; true hides the hide checkbox on the form.
     */
    private boolean showOption = true;

    /**
     * Resets all form selections, then on a worker thread posts a cityList request for the city in
     * preference "11" and builds provinces from the reply. Success posts setupScreen (firstTime)
     * or showAddressForm(data) to the main thread. Any exception, including parse errors,
     * schedules another attempt after 5 seconds unless the activity is finishing.
     */
    private void loadCityList(final boolean firstTime, final ArrayList<String> data) {
        Utils.showProgressBar(this, null);
        location = "";
        cityId = "";
        province = "";
        cityName = "";
        provincePosition = 0;
        cityPosition = 0;
        provinces = new ArrayList<>();
        showOption = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The version code is sent as a plain field and again inside the wtf payload
                    // built by RequestBuilder.toEncryptedString; the response body text is parsed
                    // as JSON.
                    Document document = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf",
                                    new RequestBuilder()
                                            .addRandomKeyAndTimestamp()
                                            .putString("vCode", Utils.getVersionCodeString())
                                            .putString("action", "cityList")
                                            .putString("city_id", G.prefs.getString("11", "0"))
                                            .toEncryptedString())
                            .execute()
                            .parse();
                    String text = document.body().text();
                    JSONObject jsonObject = new JSONObject(text);
                    // Expected shape: "list" holds province objects (id, province, city), where
                    // city is an array of cities with city_id, city, center "lat,lng", polygon and
                    // google_names. Both list and city are read as strings and parsed again.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("list"));
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject object = new JSONObject(jsonArray.getString(index));
                        Region region = new Region();
                        region.code = object.getString("id");
                        region.name = object.getString("province");
                        JSONArray jsonArray1 = new JSONArray(object.getString("city"));
                        for (int index1 = 0; index1 < jsonArray1.length(); index1++) {
                            JSONObject object1 = new JSONObject(jsonArray1.getString(index1));
                            Region region1 = new Region();
                            region1.code = object1.getString("city_id");
                            region1.name = object1.getString("city");
                            // Center "12.5,45.25" splits into LatLng(12.5, 45.25); a value without
                            // a comma throws, which triggers the retry.
                            region1.location = new LatLng(Double.parseDouble(object1.getString("center").split(",")[0]), Double.parseDouble(object1.getString("center").split(",")[1]));
                            region1.polygonJson = object1.getString("polygon");
                            region.children.add(region1);
                            JSONArray jsonArray2 = object1.getJSONArray("google_names");
                            region1.labels = new String[jsonArray2.length()];
                            for (int i = 0; i < jsonArray2.length(); i++)
                                region1.labels[i] = jsonArray2.getString(i);
                        }
                        provinces.add(region);
                    }
                    // These flags are read after the list, so a reply missing any of them fails
                    // the whole load and triggers the retry.
                    showOption = jsonObject.getBoolean("option");
                    addressVerify = jsonObject.getBoolean("address_verify");
                    googleApiUrl = jsonObject.getString("google_api_url");
                    // UI work is posted to the main handler because this code runs on the worker
                    // thread.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (firstTime)
                                setupScreen();
                            else
                                showAddressForm(data);
                        }
                    });
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // Retries with the same arguments every 5 seconds until a load succeeds or the
                    // activity is finishing.
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing())
                                loadCityList(firstTime, data);
                        }
                    }, 5000);
                }
            }
        }).start();
    }

    /**
     * Map API URL from the city-list reply, passed to the map picker in extra "115".
     */
    String googleApiUrl = "";

    /**
     * Stores the record and refreshes the list. With fe true the record at editIndex is removed
     * first and the new one is appended, so an edited record moves to the end of the array and to
     * the top of the list. put(14, ...) appends to a 14-entry record and overwrites the flag on a
     * 15-entry one.
     */
    final void saveAndPreview(final ArrayList<String> data, final JSONArray jsonArray, boolean fe) {
        try {
            if (fe)
                removeSavedAddress(editIndex);
            jsonArray.put(14, addressVerify);
            JSONArray addresses = new JSONArray(G.prefs.getString("0", "[]"));
            addresses.put(jsonArray);
            G.prefs.edit().putString("0", addresses.toString()).apply();
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
        buildAddressList();
        // data.add(14, ...) inserts the flag at index 14, shifting any existing entry there; a
        // 14-entry list becomes 15 entries before it goes to the preview for request 300.
        if (data != null) {
            data.add(14, addressVerify + "");
            startActivityForResult(new Intent(getBaseContext(), ActivityPreview.class).putExtra("100", data), 300);
        }
    }

    /**
     * Id returned by the SMS send request, written on its worker thread and sent with the code in
     * checkVerifyCode.
     */
    String verifyId = "";

    /**
     * Without verification the record is saved at once. Otherwise a non-cancelable dialog asks for
     * the code sent by SMS to the record's cellular number (index 1); the name (index 0) is sent
     * too. The verify button stays disabled through its tag until the send request returns an id.
     * A countdown shows the number and the seconds left, after which a cancel button appears.
     */
    final void showVerifyDialog(final ArrayList<String> data, final JSONArray jsonArray, final boolean fe) {
        if (!addressVerify) {
            saveAndPreview(data, jsonArray, fe);
        } else {
            try {
                final String phoneNumber = jsonArray.getString(1);
                final String fullName = jsonArray.getString(0);
                int padding = Utils.dpToPx(24);
                final Dialog dialog = new Dialog(this);
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.setPadding(0, padding / 2, 0, padding / 2);
                final TextView textView = new TextView(this);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sms_black_24dp, 0, 0);
                textView.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                textView.setPadding(0, Utils.dpToPx(12), 0, Utils.dpToPx(12));
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setText(R.string.enter_verify_code);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.BLACK);
                final AppCompatEditText editText = new AppCompatEditText(new ContextThemeWrapper(this, R.style.MyEditText_Red));
                editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Codes are 4 characters long. Reaching that length hides the keyboard
                // (see onTextChanged below).
                final int maxLength = 4;
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                editText.setTextAppearance(this, android.R.style.TextAppearance_Small);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789-\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"));
                editText.setPadding(padding * 2, padding / 2, padding * 2, padding / 2);
                editText.setHintTextColor(Color.LTGRAY);
                editText.setGravity(Gravity.CENTER);
                editText.setTypeface(Typeface.DEFAULT);
                editText.setTextColor(Color.BLACK);
                editText.setHint("۱۲۳۴");
                editText.setSingleLine(true);
                // The tag selects between two input modes in onTextChanged; false selects the
                // plain fixed-length mode.
                editText.setTag(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    private String lastString = "";

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Acts only on single-character insertions. The text is normalized with
                        // Utils.convertDigits(..., false) and written back with the caret at the
                        // end; the rewrite is skipped when the raw text equals the last normalized
                        // value.
                        if (count == 1) {
                            int start_ = Math.max(editText.getSelectionStart(), 0);
                            int end = Math.max(editText.getSelectionEnd(), 0);
                            String string = editText.getText().toString();
                            String string1 = Utils.convertDigits(string, false);
                            if (!lastString.equals(string)) {
                                lastString = string1;
                                editText.setText(string1);
                                editText.setSelection(editText.getText().length());
                            }
                            // When the tag is true, a dash is inserted at lengths 4 and 8 and the
                            // keyboard hides at length 13.
                            if ((boolean) editText.getTag()) {
                                editText.getText().toString();
                                switch (s.length()) {
                                    case 4:
                                    case 8:
                                        editText.getText().replace(Math.min(start_, end), Math.max(start_, end),
                                                "-", 0, 1);
                                        break;
                                    case 13:
                                        Utils.hideKeyboard(null, ActivityAddress.this);
                                        break;
                                }
                            } else {
                                if (s.length() == maxLength) {
                                    Utils.hideKeyboard(dialog, ActivityAddress.this);
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                final TextView textViewTimer = new TextView(this);
                textViewTimer.setGravity(Gravity.CENTER);
                final AppCompatButton btnVerify = new AppCompatButton(new ContextThemeWrapper(this, R.style.BtnRedNoBorder), null, android.R.attr.borderlessButtonStyle);
                btnVerify.setLayoutParams(new ViewGroup.LayoutParams(padding * 6, ViewGroup.LayoutParams.WRAP_CONTENT));
                btnVerify.setTextAppearance(this, android.R.style.TextAppearance_Small);
                btnVerify.setTypeface(btnVerify.getTypeface(), Typeface.BOLD);
                btnVerify.setTextColor(Color.BLACK);
                btnVerify.setTypeface(Typeface.SERIF);
                btnVerify.setText(R.string.verify);
                btnVerify.setGravity(Gravity.CENTER);
                btnVerify.setTag(false);
                final AppCompatButton btnCancel = new AppCompatButton(new ContextThemeWrapper(this, R.style.BtnRedNoBorder), null, android.R.attr.borderlessButtonStyle);
                btnCancel.setLayoutParams(new ViewGroup.LayoutParams(padding * 6, ViewGroup.LayoutParams.WRAP_CONTENT));
                btnCancel.setTextAppearance(this, android.R.style.TextAppearance_Small);
                btnCancel.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnCancel.setTypeface(btnCancel.getTypeface(), Typeface.BOLD);
                btnCancel.setTypeface(Typeface.SERIF);
                btnCancel.setText(R.string.cancel);
                // Cancel stays hidden until the countdown reaches zero, and the dialog is not
                // cancelable, so it cannot be closed before then.
                btnCancel.setVisibility(View.GONE);
                btnCancel.setGravity(Gravity.CENTER);
                LinearLayout lytButtons = new LinearLayout(this);
                lytButtons.setGravity(Gravity.CENTER);
                linearLayout.addView(textView);
                linearLayout.addView(textViewTimer);
                linearLayout.addView(editText);
                lytButtons.addView(btnCancel);
                lytButtons.addView(btnVerify);
                linearLayout.addView(lytButtons);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(linearLayout);
                dialog.setCancelable(false);
                dialog.show();

                // every new dialog waits 30 seconds longer than the previous one
                final int timingSeconds = 30;
                int timer = 0;
                // The content view's tag carries the last wait across dialogs: the first dialog
                // waits 30 s, and after it ends or verify is pressed the tag holds 30, so the next
                // dialog waits 60, then 90.
                if (findViewById(android.R.id.content).getTag() == null) {
                    timer = timingSeconds;
                } else {
                    timer = Integer.parseInt(findViewById(android.R.id.content).getTag().toString()) + timingSeconds;
                }
                textViewTimer.setTag(timer);
                final int savedTimer = timer;
                // Ticks once a second on the main handler, showing the phone number and the
                // seconds left while decrementing the tag. Starting at 30 it shows 30 down to 0,
                // about 31 seconds, then hides the timer, shows Cancel and stores the wait.
                G.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int timer = Integer.parseInt(textViewTimer.getTag().toString());
                        textViewTimer.setText(Utils.toPersianDigits(phoneNumber + "\n" + timer));
                        if (timer > 0) {
                            G.mainHandler.postDelayed(this, 1000);
                            textViewTimer.setTag(--timer);
                        } else if (timer <= 0) {
                            textViewTimer.setVisibility(View.GONE);
                            btnCancel.setVisibility(View.VISIBLE);
                            findViewById(android.R.id.content).setTag(savedTimer);
                        }
                    }
                });
                btnVerify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is true only after an SMS id has arrived or a previous check has
                        // finished; it is cleared while a check runs so the code is not sent twice
                        // at once.
                        if ((boolean) btnVerify.getTag()) {
                            findViewById(android.R.id.content).setTag(savedTimer);
                            btnVerify.setTag(false);
                            checkVerifyCode(btnVerify, data, jsonArray, fe, dialog, verifyId, Utils.convertDigits(editText.getText().toString(), true));
                        } else {
                            G.showToast("... !");
                        }
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                final String[] phoneAndName = {phoneNumber, fullName};
                // Sends the SMS request off the main thread; a false status shows the server's msg
                // and leaves verify disabled.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Document document = Jsoup.connect(ApiUrls.apiUrl)
                                    .method(Connection.Method.POST)
                                    .validateTLSCertificates(true)
                                    .timeout(30000)
                                    .followRedirects(true)
                                    .data("vCode", Utils.getVersionCodeString())
                                    .data("wtf", new RequestBuilder()
                                            .addRandomKeyAndTimestamp()
                                            .putString("vCode", Utils.getVersionCodeString())
                                            .putString("action", "send_address_verify_sms")
                                            .putString("city_id", G.prefs.getString("11", "0"))
                                            .putString("phone", phoneAndName[0])
                                            .putString("name", phoneAndName[1])
                                            .toEncryptedString())
                                    .execute()
                                    .parse();
                            String text = document.body().text();
                            JSONObject jsonObject = new JSONObject(text);
                            if (jsonObject.getBoolean("status")) {
                                verifyId = jsonObject.getString("id");
                                G.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnVerify.setTag(true);
                                    }
                                });
                            } else {
                                G.showToast(jsonObject.getString("msg"), true);
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            G.showLongToast(R.string.connection_error);
                        }
                    }
                }).start();
            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }
        }
    }

    /**
     * Posts the entered code, digits converted, together with the SMS id. On success it dismisses
     * the dialog and saves on the main thread. On a false status or any error a message is shown.
     * In every case the button's tag is set true again so the user can retry.
     */
    private void checkVerifyCode(final View button, final ArrayList<String> data, final JSONArray jsonArray, final boolean fe, final Dialog dialog, final String id, final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document document = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder()
                                    .addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "check_address_verify_code")
                                    .putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("code", code)
                                    .putString("id", id)
                                    .toEncryptedString())
                            .execute()
                            .parse();
                    String text = document.body().text();
                    JSONObject jsonObject = new JSONObject(text);
                    if (jsonObject.getBoolean("status")) {
                        G.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                saveAndPreview(data, jsonArray, fe);
                            }
                        });
                    } else {
                        G.showToast(jsonObject.getString("msg"), true);
                    }
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            button.setTag(true);
                        }
                    });
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    G.showLongToast(R.string.connection_error);
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            button.setTag(true);
                        }
                    });
                }
            }
        }).start();
    }

}
