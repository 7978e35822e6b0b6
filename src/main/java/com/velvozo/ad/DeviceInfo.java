/*
 * Builds a DeviceDo snapshot of the device for ad requests, where each field holds a preformatted
 * key=value fragment such as "w=1080" or "n=2". getConnectionPara queries the location,
 * connectivity, telephony, window and resource services in turn. The location, network, SIM,
 * operator-code and OS-version steps sit in try blocks that fall back to a "0" or empty value, so
 * one failing service does not stop the rest. Brand and operator names are turned into short codes
 * by getBrandId and getTcnSt. getNetWork, getDeviceName and getScreenHeight are standalone
 * helpers, and the class keeps no fields of its own.
 */
package com.velvozo.ad;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

public class DeviceInfo {


    /**
     * Non-static inner class, so it can only be created through a DeviceInfo instance, as
     * getConnectionPara does with new DeviceDo().
     */
    public class DeviceDo
    {

        /**
         * String fields carry their query key along with the value, e.g. deviceBrand becomes
         * "dn=3" rather than "3".
         */
        public String deviceBrand;
        public String osID;
        public String nt;
        public String deviceID;
        public String appID;
        public String ipsID;
        public String versionNum;
        /**
         * Set from the active network's isConnected result; it stays null if the connectivity step
         * throws before reaching that assignment.
         */
        public Boolean isNetWork;

        public String adID;
        public Boolean isNetWork1;
        public String net;
        public String  screenWidth;
        public String screenHigh;

        public String dpi;
        public String strTcn;
        public String osVer;

        /**
         * The default "0" has no "lat="/"lng=" prefix and survives only when the location loop
         * assigns nothing, for example when no provider is enabled; every assignment in
         * getConnectionPara writes the prefixed form.
         */
        public String lat = "0";
        public String lng = "0";


    }

    /**
     * Fills one DeviceDo through a fixed sequence of steps. A failure inside one try block only
     * resets that step's fields, so the later steps still run. The screen-size and DPI steps are
     * not wrapped, so an exception there propagates to the caller.
     */
    public DeviceDo getConnectionPara(Context context)
    {
        DeviceDo dd=new DeviceDo();


        //獲得位置
        String strProvider="";
        Location lstrLocation=null;

        // Walks the providers in getAllProviders order and stops at the first enabled one with a
        // non-null last known location. An enabled provider without a fix writes the zero form and
        // the loop goes on, so a later provider can still overwrite it. Example: passive enabled
        // with no fix, then gps enabled at latitude 25.03, ends with lat "lat=25.03".
        try{
            LocationManager lstrMangment=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            List<String> lstProviderList = lstrMangment.getAllProviders();
            for(String strProvider1 : lstProviderList){
                boolean isActive = lstrMangment.isProviderEnabled(strProvider1);
                strProvider=strProvider1;
                if (isActive){
                    lstrLocation = lstrMangment.getLastKnownLocation(strProvider);
                    if(lstrLocation!=null){
                        if(String.valueOf(lstrLocation.getLatitude())!=null&&String.valueOf(lstrLocation.getLongitude())!=null){
                            dd.lat = String.format("lat=%s",String.valueOf(lstrLocation.getLatitude()));
                            dd.lng = String.format("lng=%s",String.valueOf(lstrLocation.getLongitude()));
                            break;
                        }
                        else{
                            dd.lat = String.format("lat=%s",String.valueOf(0));
                            dd.lng = String.format("lng=%s",String.valueOf(0));
                        }
                    }
                    else{
                        dd.lat = String.format("lat=%s",String.valueOf(0));
                        dd.lng = String.format("lng=%s",String.valueOf(0));
                    }
                }
            }
        }catch (Exception ex){
            // Any failure in the lookup, such as the SecurityException getLastKnownLocation throws
            // without location permission, resets both coordinates to "lat=0"/"lng=0".
            dd.lat = String.format("lat=%s",String.valueOf(0));
            dd.lng = String.format("lng=%s",String.valueOf(0));
        }

        //網路

        try{

            Boolean isnet=false;

            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
                    context.CONNECTIVITY_SERVICE);
            // getNetworkInfo(int) returns null for a network type the device does not support. The
            // resulting exception lands in the catch below, which sets "n=3" and leaves isNetWork
            // unset.
            NetworkInfo.State mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            // Mobile is checked first, so a device with both radios up reports "n=3". Only wifi
            // alone gives "n=2", and having neither connected also falls through to "n=3".
            if ((mobile ==  NetworkInfo.State.CONNECTED) || (mobile ==  NetworkInfo.State.CONNECTING)) {
                dd.net=  String.format("n=%s","3");
            } else if((wifi ==  NetworkInfo.State.CONNECTED) || (wifi ==  NetworkInfo.State.CONNECTING)) {
                dd.net=  String.format("n=%s","2");

            } else {
                dd.net=  String.format("n=%s","3");
            }
            // isNetWork reflects the default active network and is independent of the mobile/wifi
            // code chosen above.
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            isnet = activeNetwork != null && activeNetwork.isConnected();
            if(isnet==true){
                dd.isNetWork=true;
            }
            else{
                dd.isNetWork=false;
            }

        }
        catch (Exception e){

            dd.net=  String.format("n=%s","3");
        }
        if(context.getPackageName()!=null){
            dd.appID = String.format("appid=%s",context.getPackageName());
        }
        else{
            dd.appID = String.format("appid=%s","0");
        }

        //OS
        dd.osID = String.format("o=%s", "6");
        //裝置型態
        dd.deviceID = String.format("d=%s", "2");

        try{

            //SIM 業者代碼
            TelephonyManager telephone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator gives the SIM's MCC+MNC digits; with no SIM it can be empty, which
            // yields "i=".
            String networkOperatorName = telephone.getSimOperator();

            if(networkOperatorName!=null){
                dd.ipsID = String.format("i=%s", networkOperatorName);
            }
            else{
                dd.ipsID = String.format("i=%s", "");
            }
        }
        catch(Exception e){
            dd.ipsID = String.format("i=%s", "");
        }
        //sdk版本
        dd.versionNum = String.format("v=%s", "3.8.1");
        //Brand
        String strBrand =getBrandId();
        if(strBrand!=null){
            dd.deviceBrand=String.format("dn=%s",strBrand);
        }
        else{
            dd.deviceBrand=String.format("dn=%s","0");
        }
        //螢幕寬度
        //螢幕高

        DisplayMetrics dm = new DisplayMetrics();
        // Not guarded. getMetrics fills dm with the default display's pixel size, e.g. 1080x2340
        // gives "w=1080" and "h=2340".
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        if(String.valueOf(w)!=null){
            dd.screenWidth=   String.format("w=%s",String.valueOf(w));
        }
        else{
            dd.screenWidth= String.format("w=%s","0");
        }

        if(String.valueOf(h)!=null){
            dd.screenHigh= String.format("h=%s", String.valueOf(h));
        }
        else{
            dd.screenHigh= String.format("h=%s","0");

        }
        //密度 DPI
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Density comes from the resources' metrics rather than the window's, e.g. 440 gives
        // "dip=440".
        String dpi=String.valueOf(displayMetrics.densityDpi);
        if(dpi!=null){
            dd.dpi= String.format("dip=%s",dpi);
        }
        else{
            dd.dpi= String.format("dip=%s","0");
        }

        //是否為台灣運營商

        try{

            TelephonyManager telephonyManager3 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strTcn=getTcnSt(telephonyManager3);
            if(strTcn!=null){
                // %S upper-cases its argument. The codes from getTcnSt are already upper case and
                // "0" is unchanged, so the output equals the code.
                dd.strTcn= String.format("tcn=%S",strTcn);
            }
            else{
                dd.strTcn= String.format("tcn=%s","0");
            }
        }
        catch (Exception e){
            dd.strTcn= String.format("tcn=%s","0");
        }
        //osVer
            try {
                // Build.VERSION.RELEASE is the user-visible release string, e.g. "11" gives
                // "osVer=11".
                String phoneOSVersion = Build.VERSION.RELEASE;
                if(phoneOSVersion!=null){
                    dd.osVer= String.format("osVer=%s",phoneOSVersion);;
                }else{
                    dd.osVer= String.format("osVer=%s","0");;
                }
            }
            catch (Exception e){
                dd.osVer= String.format("osVer=%s","0");;
            }
        return  dd;
    }

    /**
     * Returns the type name of the last CONNECTED network in getAllNetworks order, such as "WIFI"
     * or "MOBILE", or "" when none is connected. Any exception, including a null NetworkInfo for a
     * network that disappeared between the two calls, yields lower-case "wifi".
     */
    public String getNetWork(Context context){
        String network="";
        ConnectivityManager connectivityManager;
        try{
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks =connectivityManager.getAllNetworks();

            for(Network mNetwork : networks){

                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(mNetwork);


                // There is no break, so with two connected networks the later one in the array
                // wins.
                if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
                    network  = networkInfo.getTypeName();

                }

            }



        }
        catch (Exception e){
            e.printStackTrace();
            network="wifi";
        }
        return  network;
    }

    /**
     * Compares the operator name exactly against a fixed list of names and returns that operator's
     * short code. Two different names map to "TCC", and any other name, including an empty one,
     * returns "0". A null name would throw NullPointerException, which getConnectionPara catches
     * and turns into "tcn=0".
     */
    public String getTcnSt(TelephonyManager tm){
        String networkOperatorName = tm.getNetworkOperatorName();
        String ret="";
        if(networkOperatorName.equals("遠傳電信")){
                ret="FET";
                return ret;

        }

        else if(networkOperatorName.equals("台灣大哥大")){
            ret="TCC";
             return ret;
        }
        else if(networkOperatorName.equals("中華電信")){
            ret="CHT";
             return ret;
        }
        else if(networkOperatorName.equals("亞太電信")){
            ret="APBW";
             return ret;
        }
        else if(networkOperatorName.equals("威寶電信")){
            ret="VIBO";
             return ret;
        }
        else if(networkOperatorName.equals("TW Mobile")){
            ret="TCC";
            return ret;
        }


        else{
            ret="0";
            return ret;
        }

    }


    public String getBrandId(){
        // Upper-casing makes the match case-insensitive, so a brand reported as "Xyz" is compared
        // as "XYZ". Listed names map in order to codes "2" through "13"; a brand with any extra
        // text matches nothing and returns "0".
        String brand = Build.BRAND.toUpperCase();

        if(brand.equals("HTC")){
            //HTC
            return "2";
        }
        else if(brand.equals("SAMSUNG")){
            //SAMSUNG
            return "3";
        }
        else if(brand.equals("SONY")){
            //SONY
            return "4";
        }
        else if(brand.equals("ASUS")){
            //ASUS
            return "5";
        }
        else if(brand.equals("LG")){
            //LG
            return "6";
        }
        else if(brand.equals("HUAWEI")){
            //HUAWEI
            return "7";
        }
        else if(brand.equals("MI")){
            //MI
            return "8";
        }
        else if(brand.equals("INFOCUS")){
            //INFOCUS
            return "9";
        }
        else if(brand.equals("OPPO")){
            //OPPO
            return "10";
        }
        else if(brand.equals("NOKIA")){
            //NOKIA
            return "11";
        }
        else if(brand.equals("MOTOROLA")){
            //MOTOROLA
            return "12";
        }
        else if(brand.equals("NEXUS")){
            //NEXUS
            return "13";
        }
        else{
            return "0";
        }
    }

    /**
     * If the model already starts with the manufacturer, only the capitalized model is returned.
     * Otherwise the capitalized manufacturer is joined to the unchanged model with a space. The
     * prefix test is case-sensitive: manufacturer "acme" with model "Acme X1" gives "Acme Acme
     * X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Same measurement as the "h=" field of getConnectionPara, returned as a bare pixel count.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
    /**
     * Upper-cases the first letter at the start and the first letter after any whitespace, copying
     * every other char unchanged. Null or empty input is returned as is. Example: "foo bar-baz 2x"
     * becomes "Foo Bar-baz 2X", because the digit leaves the flag set for the following letter.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // Skips the trailing append, since the upper-cased char has already been added.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

}
