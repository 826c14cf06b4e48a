package com.calvoro.buyon.criss.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts "yyyy-MM-dd" dates into Solar Hijri "year/MM/dd" strings by counting days from the
 * epoch.
 */
public final class PersianDate {
    //لیست مقدار بازه زمانی موجود در ماه
    private static int[] MONTH_LENGTHS = {31,31,31,31,31,31,30,30,30,30,30,29};

    /**
     * گرفتن نام روز هفته
     */
    public static String getWeekdayName(int dayOfWeekPersian){
        String result = "";
        switch (dayOfWeekPersian){
            case 0:
                result = "یکشنبه";
                break;
            case 1:
                result = "دوشنبه";
                break;
            case 2:
                result = "سه شنبه";
                break;
            case 3:
                result = "چهارشنبه";
                break;
            case 4:
                result = "پنجشنبه";
                break;
            case 5:
                result = "جمعه";
                break;
            case 6:
                result = "شنبه";
                break;
        }
        return result;
    }

    /**
     * گرفتن فرمت دو رقمی
     * @param time عدد مورد نظر
     */
    private static String padTwoDigits(long time) {
        //بررسی ورودی
        return time < 10 ? "0" + time : String.valueOf(time);
    }

    /**
     * تبدیل زمان به شمسی
     * @param part مقدار زمانی به صورت فرمت انگلیسی سال ماه روز
     */
    public static String toPersianDate(String part) {
        //گرفتن مقدار زمانی میلی ثانیه برای بازه زمانی داده شده
        long time = parseToMillis(part);
        //گرفتن تعداد روز
        long n = time / (24 * 60 * 60 * 1000) ;
        //مقدار زمانی هدف
        long daysThisYear = n - 18;
        //لیست بازه زمانی ماه
        int[] monthlength = MONTH_LENGTHS;
        //بازه زمانی سالی که در حال گزارش گیری است
        int year = 1348; // Anchor year
        //محاسبه ماه
        int month = 10;
        //حلقه محاسبه ماه
        while (daysThisYear > monthlength[month] + (month == 11 && (25*year+11)%33 < 8 ? 1 : 0))
        {
            //کم کردن بازه زمانی ماه از مقدار زمانی
            daysThisYear -= monthlength[month];
            //بررسی انقضا سال
            if (++month == 12) {
                // After the leap years of the 33-year cycle, e.g. 1403 and 1408, one extra day is
                // taken, which acts as a 30-day final month.
                if ((25*year+11)%33 < 8) {
                    daysThisYear -= 1;
                }
                year++;
                month = 0;
            }
        }
        //محاسبه روز
        long day = daysThisYear;
        //نمایش
        return  Math.abs(year) + "/" + padTwoDigits(Math.abs(++month)) + "/" + padTwoDigits(Math.abs(day));
    }

    /**
     * تبدیل تاریخ به میلی ثانیه
     * @param part مقدار زمانی به صورت فرمت انگلیسی سال ماه روز
     */
    @SuppressLint("SimpleDateFormat")
    private static long parseToMillis(String part) {
        final String OLD_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
        long timeInMilliseconds = 0;
        try {
            Date mDate = sdf.parse(part);
            timeInMilliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInMilliseconds;
    }

}
