/*
 * List adapter that draws the cart's UserSettings rows and edits the shared G.cartItems from them.
 * Each row shows image, title, unit price, quantity, line price and a delivery time range. Taps
 * open a ProductSheet, remove the item, or raise or lower its quantity. Every change recomputes
 * G.calculateTotals and writes the total into the orderLabel of the owning activity, which must
 * therefore be an ActivityCart.
 */
package com.calvoro.buyon.criss.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityCart;
import com.calvoro.buyon.criss.bottomSheet.ProductSheet;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;

public final class CartAdapter extends ArrayAdapter<UserSettings> {
  /**
   * The activity this adapter was built for.
   */
  final Activity activity;
  private int selectedPosition = -1;

  public CartAdapter(Activity activity, ArrayList<UserSettings> items) {
    super(G.appContext, R.layout.adapter_cart, items);
    this.activity = activity;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    UserSettings item = getItem(position);
    ViewHolder holder;

    // Rows are recycled: only a null convertView is inflated and given a cached ViewHolder,
    // otherwise the cached holder is reused and every field and listener below is overwritten.
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_cart, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    Glide.with(G.appContext).load(item.email).into(holder.image);
    holder.title.setText(Utils.convertDigits(item.phone, false));
    // Same unit-price rule as G.calculateTotals, endHour when notifyNew is set, else startHour;
    // the line price multiplies it by sortOrder.
    holder.price.setText(
        Utils.formatDigitGroups(Utils.intToPersianDigits(item.notifyNew ? item.endHour : item.startHour)) + " " +
            G.appContext.getResources().getString(R.string.toman));
    holder.counter.setText(Utils.intToPersianDigits(item.sortOrder));
    holder.finalPrice.setText(
        Utils.formatDigitGroups(Utils.intToPersianDigits((item.notifyNew ? item.endHour : item.startHour) * item.sortOrder)) + " " +
            G.appContext.getResources().getString(R.string.toman));


    // Drops the first and last character of the workTimes text, puts " - " between groups written
    // "],[", turns each other comma into the localized "until", and prefixes "morrow" when
    // autoAccept is set; e.g. text [[8,12],[16,20]] becomes [8 until 12] - [16 until 20], then
    // digits turn Persian and the label is coloured red.
    Utils.setColoredLabel(
        holder.timeRange,
        Utils.toPersianDigits(
            activity.getString(R.string.sending_time_range) + ": " +
                (item.autoAccept ? activity.getResources().getString(R.string.morrow) + " " : "") +
                item.workTimes.toString().substring(1, item.workTimes.toString().length() - 1).
                    replace("],[", "] - [").replace(",", " " + activity.getString(R.string.until) + " ")),
        Color.RED);


    holder.rowLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each listener captures this position's item, and rebinding replaces them, so a recycled
        // row acts on the item it now shows.
        ProductSheet sheet = new ProductSheet().bind(activity, item);
        sheet.show(((ActivityCart) activity).getSupportFragmentManager(), sheet.getTag());
      }
    });

    holder.removeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Removes from the shared cart by orderId and from this adapter's list, whose remove also
        // redraws the list.
        G.cartItems.remove(item.orderId);
        remove(item);
        ((ActivityCart) activity).orderLabel.setText(
            activity.getResources().getString(R.string.order_process) + " (" +
                Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals()[0])) + " " +
                activity.getResources().getString(R.string.toman) + ")");
      }
    });

    holder.plusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Quantity is capped at the entry's pageSize; the change goes to the G.cartItems entry
        // while the counter and prices read item, so both must be the same object for the row and
        // the total to agree.
        if (G.cartItems.get(item.orderId).sortOrder <
            G.cartItems.get(item.orderId).pageSize) {
          G.cartItems.get(item.orderId).sortOrder++;
          holder.counter.setText(Utils.intToPersianDigits(item.sortOrder));
          holder.finalPrice.setText(
              Utils.formatDigitGroups(Utils.intToPersianDigits((item.notifyNew ? item.endHour : item.startHour) * item.sortOrder)) + " " +
                  G.appContext.getResources().getString(R.string.toman));

          ((ActivityCart) activity).orderLabel.setText(
              activity.getResources().getString(R.string.order_process) + " (" +
                  Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals()[0])) + " " +
                  activity.getResources().getString(R.string.toman) + ")");
        }
      }
    });

    holder.minusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Quantity never drops below 1 here; the remove button is the only way to take an item
        // out.
        if (G.cartItems.get(item.orderId).sortOrder > 1) {
          G.cartItems.get(item.orderId).sortOrder--;
          holder.counter.setText(Utils.intToPersianDigits(item.sortOrder));
          holder.finalPrice.setText(
              Utils.formatDigitGroups(Utils.intToPersianDigits((item.notifyNew ? item.endHour : item.startHour) * item.sortOrder)) + " " +
                  G.appContext.getResources().getString(R.string.toman));

          ((ActivityCart) activity).orderLabel.setText(
              activity.getResources().getString(R.string.order_process) + " (" +
                  Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals()[0])) + " " +
                  activity.getResources().getString(R.string.toman) + ")");
        }
      }
    });

    return convertView;
  }

  /**
   * Looks up each row widget once per inflated view; marking the title selected is what lets a
   * marquee-ellipsized TextView scroll.
   */
  static final class ViewHolder {
    public LinearLayout rowLayout;
    public ImageView image;
    public TextView title;
    public TextView price;
    public LinearLayout removeLayout;
    public TextView counter;
    public TextView finalPrice;
    public Button plusButton;
    public Button minusButton;
    public TextView timeRange;

    public ViewHolder(View view) {
      rowLayout = (LinearLayout) view.findViewById(R.id.lytMain);
      title = (TextView) view.findViewById(R.id.txtTitle);
      price = (TextView) view.findViewById(R.id.txtPrice);
      image = (ImageView) view.findViewById(R.id.imgProduct);
      removeLayout = (LinearLayout) view.findViewById(R.id.lytRemove);
      counter = (TextView) view.findViewById(R.id.txtCounter);
      finalPrice = (TextView) view.findViewById(R.id.txtFinalPrice);
      plusButton = (Button) view.findViewById(R.id.btnPlus);
      minusButton = (Button) view.findViewById(R.id.btnMines);
      timeRange = (TextView) view.findViewById(R.id.txtTimeRange);
      title.setSelected(true);
    }
  }
}
