/*
 * Shows a popup offering to install another app, chosen from a remote JSON list. The constructor
 * opens a cancelable spinner and calls fetchJson, which reads the list from a 12-hour file cache
 * or downloads it. parseAppInfo drops the host's own package, filters entries by SIM country and
 * picks one at random. loadPicture then gets that entry's icon from cache or network and calls
 * showPopup on a worker thread that has its own Looper. The spinner also acts as a gate: each
 * failure path dismisses it, and showPopup only proceeds while it is still showing. Analytics
 * events record the country, each display and each install tap.
 */
package com.ixvaro.alphagradle;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alivewallpaperappinfo.AppInfo;
import com.alivewallpaperappinfo.AppInfoConfig;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.NetJavaImpl;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SerializationException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvaro.beach.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be constructed on the UI thread with an Activity as the Context, because the constructor
 * casts it and shows a dialog.
 */
public class AppShowManager {

    private Context context;
    private Activity activity;
    private ProgressDialog progressDialog;
    private Dialog popupDialog;
    /**
     * May be null; every call site checks it first.
     */
    AppShowListener listener;

    String logTag = "AppShow";
    /**
     * Used both as the list's download address and, through its last path segment, as the name of
     * the cached copy.
     */
    private String jsonUrl = AppInfoConfig.getJsonUrl();
    private String jsonFileName = "";
    private String packageName = "";
    /**
     * Applied to both the JSON request and the icon request.
     */
    private int timeoutMillis = 3000;
    /**
     * Both requests share this client, so their callbacks run on the client's worker threads
     * rather than the UI thread.
     */
    NetJavaImpl httpClient = new NetJavaImpl();

    private FirebaseAnalytics analytics;
    /**
     * "code" marks an unknown country, and parseAppInfo then keeps every entry regardless of its
     * country list.
     */
    private String countryCode = "code";

    AppShowManager(Context c, AppShowListener l) {
        // Obtained first because logEvent, called a few lines below, needs it.
        analytics = FirebaseAnalytics.getInstance(c);
        activity = (Activity) c;
        context = c;
        listener = l;
        packageName = c.getPackageName();
        // Example: a URL ending in "a/b/list.json" gives jsonFileName "list.json".
        String[] urlSplits = jsonUrl.split("/");
        jsonFileName = urlSplits[urlSplits.length - 1];
        detectCountry();
        logEvent("Country", countryCode);

        progressDialog = new ProgressDialog(c);
        progressDialog.setMessage(c.getText(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the spinner also stops the popup, because showPopup returns early
                // once the spinner is no longer showing.
                dismissDialog(progressDialog);
            }
        });
        // If the activity is already finishing, nothing is fetched and the listener is never
        // called.
        if (AppUtils.isActivityGone(activity))
            return;
        progressDialog.show();
        AppUtils.logDebug(logTag, "AppShow: jsonName: " + jsonFileName);
        // Called last, so every field the callbacks read is already set.
        fetchJson();
    }

    /**
     * Every event shares the name select_AppShow; events differ by their single parameter key,
     * which is "Country", "Show" or "Install".
     */
    private void logEvent(String param, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(param, value);
        analytics.logEvent("select_AppShow", bundle);
    }

    /**
     * Reads the SIM's ISO country and lowercases it, so "US" becomes "us". An empty value or any
     * exception leaves the "code" sentinel in place.
     */
    private void detectCountry() {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getSimCountryIso();
            if (!countryCodeValue.equals("")) {
                countryCode = countryCodeValue.toLowerCase();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing if the activity is gone or the dialog is null or hidden. Any exception thrown
     * by dismiss is swallowed.
     */
    private void dismissDialog(Dialog dialog) {
        if (AppUtils.isActivityGone(activity))
            return;
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Lets the host close both the spinner and the popup, whichever is open.
     */
    public void dismissAll() {
        dismissDialog(progressDialog);
        dismissDialog(popupDialog);
    }

    /**
     * Returns the text after the last dot, so "com.example.game" gives "game". Used as the
     * analytics value.
     */
    private String lastSegment(String s) {
        String[] segments = s.split("\\.");
        return segments[segments.length - 1];
    }

    /**
     * Both callers run this on a worker thread after Looper.prepare, so the dialog is built and
     * its handlers run on that thread.
     */
    private void showPopup(final AppInfo info) {
        if (AppUtils.isActivityGone(activity))
            return;
        // A spinner that is missing or hidden means the user cancelled it or a failure closed it,
        // so no popup is shown.
        if (progressDialog == null || !progressDialog.isShowing())
            return;
        dismissDialog(progressDialog);
        popupDialog = new Dialog(context);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.app_show_popup);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // show
        logEvent("Show", lastSegment(info.pkg));
        TextView btn_close = popupDialog.findViewById(R.id.txt_close);
        Button btn_install = popupDialog.findViewById(R.id.btn_install);
        Button btn_cancel = popupDialog.findViewById(R.id.btn_cancel);
        ImageView pkg_icon = popupDialog.findViewById(R.id.pkg_icon);
        // The drawable was filled in by loadPicture before this call.
        pkg_icon.setImageDrawable(info.drawable);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(popupDialog);
            }
        });
        btn_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI is the list's "market" prefix followed by the package name. If
                // startActivity throws, the Install event is not logged, but the popup still
                // closes.
                try {
                    // install
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.market + info.pkg)));
                    logEvent("Install", lastSegment(info.pkg));
                } catch (Exception e) {
                }
                dismissDialog(popupDialog);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(popupDialog);
            }
        });
        popupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog(popupDialog);
            }
        });
        // Runs on the thread that built the popup: its loop ends, and the thread with it.
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Looper.myLooper().quit();
            }
        });
        // Checked again because building the popup on the worker thread takes time, and the
        // activity may have finished meanwhile.
        if (AppUtils.isActivityGone(activity))
            return;
        popupDialog.show();
        // onShown fires only after the popup has actually been shown.
        if (listener != null) {
            listener.onShown();
        }
    }

    private void fetchJson() {
        // The cache is reused while under 43200000 ms old, which is 12 hours. If the file cannot
        // be opened, openCachedFile returns null and parseAppInfo closes the spinner.
        File file = new File(getCachePath(jsonFileName));
        if (file.exists() && (System.currentTimeMillis() - file.lastModified()) < 43200000) {
            parseAppInfo(openCachedFile(jsonFileName));
            return;
        }
        Net.HttpRequest request = new Net.HttpRequest("GET");
        request.setUrl(jsonUrl);
        request.setTimeOut(timeoutMillis);
        httpClient.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse response)
            {
                int statusCode = response.getStatus().getStatusCode();
                AppUtils.logDebug(logTag, "getJson: statusCode: " + statusCode);
                if (statusCode == 200) {
                    // The list is parsed from a copy of the bytes before saving, because
                    // saveToFile closes the buffer. A null buffer makes parseAppInfo close the
                    // spinner and saveToFile skip writing.
                    final ByteArrayOutputStream baos = readStream(response.getResultAsStream());
                    parseAppInfo(baos == null ? null : new ByteArrayInputStream(baos.toByteArray()));
                    saveToFile(baos, getCachePath(jsonFileName));
                } else {
                    // A non-200 status only closes the spinner; onFailed is not called in this
                    // case.
                    dismissDialog(progressDialog);
                }
            }

            @Override
            public void failed(Throwable t)
            {
                // A transport failure is the one path here that calls onFailed as well as closing
                // the spinner.
                if (listener != null)
                    listener.onFailed();
                dismissDialog(progressDialog);
            }

            // Does nothing, so the spinner stays up until the user cancels it.
            @Override
            public void cancelled()
            {
            }
        });
    }

    /**
     * A null list means no country restriction, so it returns true. Example: {"us","gb"} with
     * target "de" returns false.
     */
    private boolean containsCountry(String[] list, String target) {
        if (list == null) {
            return true;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(target)) {
                AppUtils.logDebug(logTag, " country: " + list[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * The result says whether the file existed, not whether delete succeeded.
     */
    private boolean deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
            return true;
        }
        return false;
    }

    /**
     * Expects a root object holding a "market" string and an "app" array. Each array element is
     * turned into an AppInfo, stamped with the market prefix and filtered; one survivor is then
     * passed to loadPicture.
     */
    private void parseAppInfo(InputStream is) {
        if (is != null) {
            AppUtils.logDebug(logTag, "readAppInfo ");
            JsonReader parser = new JsonReader();
            JsonValue root = parser.parse(is);
            String market = null;
            try {
                // When "market" is absent, get returns null and asString throws, which is caught
                // here as the signal to stop.
                market = root.get("market").asString();
            } catch (NullPointerException npe) {
                dismissDialog(progressDialog);
                return;
            }
            List<AppInfo> allAppInfo = new ArrayList<AppInfo>();
            Json json = new Json();
            Iterator<JsonValue> it = root.get("app").iterator();
            while (it.hasNext()) {
                JsonValue obj = it.next();
                AppInfo pInfo = null;
                try {
                    pInfo = json.fromJson(AppInfo.class, obj.toString());
                } catch(SerializationException se) {
                    // Deleting the cached list makes the next run download a fresh copy instead of
                    // reusing the bad one.
                    deleteFile(getCachePath(jsonFileName));
                    AppUtils.logDebug(logTag, "readAppInfo SerializationException: " + se.getMessage());
                    dismissDialog(progressDialog);
                    return;
                } catch(RuntimeException r) {
                    deleteFile(getCachePath(jsonFileName));
                    AppUtils.logDebug(logTag, "readAppInfo RuntimeException : " + r.getMessage());
                    dismissDialog(progressDialog);
                    return;
                } catch(Exception ex) {
                    AppUtils.logDebug(logTag, "readAppInfo Exception : " + ex.getMessage());
                    dismissDialog(progressDialog);
                    return;
                }
                pInfo.market = market;
                AppUtils.logDebug(logTag, "readAppInfo market: " + market + " pkg: " + pInfo.pkg);
                AppUtils.logDebug(logTag, "readAppInfo country len: " + pInfo.country.length + " local: " + countryCode);
                // The host app never offers itself.
                if (pInfo.pkg.equals(packageName))
                    continue;
                // Example: with local code "de", an entry whose country list is {"us","gb"} is
                // dropped. An entry whose list contains "" is kept, and an unknown local country
                // keeps every entry.
                if (countryCode.equals("code") || containsCountry(pInfo.country, "") || containsCountry(pInfo.country, countryCode)) {
                    allAppInfo.add(pInfo);
                }
            }

            // If the country filter removed every entry, all entries except the host's own package
            // are used instead.
            if (allAppInfo.size() == 0) {
                Iterator<JsonValue> it2 = root.get("app").iterator();
                while (it2.hasNext()) {
                    JsonValue obj = it2.next();
                    AppInfo pInfo = json.fromJson(AppInfo.class, obj.toString());
                    pInfo.market = market;
                    if (pInfo.pkg.equals(packageName))
                        continue;
                    allAppInfo.add(pInfo);
                }
            }
            if (allAppInfo.size() > 0) {
                // Shuffling and then taking the first entry picks one at random.
                Collections.shuffle(allAppInfo);
                loadPicture(allAppInfo.get(0));
            } else {
                // An empty list, or one that names only the host app, just closes the spinner.
                dismissDialog(progressDialog);
            }
        } else {
            dismissDialog(progressDialog);
        }
    }

    /**
     * The icon is cached under the last package segment, for example "game", and a cached icon is
     * reused with no age check.
     */
    private void loadPicture(final AppInfo info) {
        String[] pkgSegments = info.pkg.split("\\.");
        final String fileName = pkgSegments[pkgSegments.length - 1];
        File cachedFile = new File(getCachePath(fileName));
        if (cachedFile.exists()) {
            AppUtils.logDebug(logTag, "getPic: " + getCachePath(fileName));
            info.drawable = loadDrawableFromFile(getCachePath(fileName));
            // A Timer thread has no Looper, so one is prepared before building dialogs. loop()
            // keeps that thread alive for the dialog's handlers until the popup is dismissed.
            final Timer timer = new Timer();
            // The 1000 ms delay runs the popup on the Timer's own thread. cancel() then lets that
            // thread end, either after loop() returns or at once if no popup was shown.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Looper.prepare();
                    showPopup(info);
                    if (popupDialog != null && popupDialog.isShowing())
                        Looper.loop();
                    timer.cancel();
                }
            }, 1000);

            return;
        }
        Net.HttpRequest request = new Net.HttpRequest("GET");
        request.setUrl(info.url);
        AppUtils.logDebug(logTag, "getPic: picUrl: " + info.url);
        request.setTimeOut(timeoutMillis);
        httpClient.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse response)
            {
                int statusCode = response.getStatus().getStatusCode();
                AppUtils.logDebug(logTag, "getPic: statusCode: " + statusCode);
                if (statusCode == 200) {
                    // A null buffer means reading failed; readStream has already called onFailed.
                    final ByteArrayOutputStream baos = readStream(response.getResultAsStream());
                    if (baos == null) {
                        dismissDialog(progressDialog);
                        return;
                    }
                    info.drawable = decodeDrawable(new ByteArrayInputStream(baos.toByteArray()));
                    // The icon is saved after decoding, so later runs take the cached branch.
                    saveToFile(baos, getCachePath(fileName));
                    // This callback runs on an HTTP client thread, so it uses the same Looper
                    // pattern as the cached branch, without the delay.
                    Looper.prepare();
                    showPopup(info);
                    if (popupDialog != null && popupDialog.isShowing())
                        Looper.loop();
                } else {
                    dismissDialog(progressDialog);
                }
            }

            @Override
            public void failed(Throwable t)
            {
                if (listener != null)
                    listener.onFailed();
                dismissDialog(progressDialog);
            }

            @Override
            public void cancelled()
            {
            }
        });
    }

    /**
     * Writes the whole buffer to the path and closes both streams. A null buffer writes nothing,
     * and a file that cannot be opened is skipped silently.
     */
    private void saveToFile(ByteArrayOutputStream baos, String path) {
        if (baos != null) {
            try {
                File dest = new File(path);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(dest);
                    baos.writeTo(fos);
                    fos.flush();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    // A partly written file would be reused later as if complete.
                    dest.delete();
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Example: fileName "list.json" gives the app's cache directory followed by "/list.json".
     */
    private String getCachePath(String fileName) {
        return context.getCacheDir().getPath() + "/" + fileName;
    }

    /**
     * Returns null if the file cannot be opened, and parseAppInfo treats that as a failure.
     */
    private InputStream openCachedFile(String fileName) {
        InputStream is = null;
        try {
            is = new FileInputStream(getCachePath(fileName));
        } catch (FileNotFoundException e) {
        }
        return is;
    }

    /**
     * BitmapDrawable decodes the image file at this path, using the app's resources for density.
     */
    private Drawable loadDrawableFromFile(String path) {
        return new BitmapDrawable(context.getResources(), path);
    }

    private Drawable decodeDrawable(InputStream is) {
        return new BitmapDrawable(context.getResources(), is);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns all the bytes. A
     * null input gives null, and the input is closed in every case.
     */
    private ByteArrayOutputStream readStream(InputStream is) {
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int letti;
            try {
                while ((letti = is.read(buf)) > -1) {
                    baos.write(buf, 0, letti);
                }
                baos.flush();
                return baos;
            } catch (IOException e) {
                if (listener != null)
                    listener.onFailed();
                // A timeout or a dropped connection reports failure and returns null, as the bytes
                // read so far are incomplete. saveToFile then skips writing, and the callers close
                // the spinner.
                return null;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Both callbacks can arrive on worker threads rather than the UI thread.
     */
    interface AppShowListener {
        void onShown();
        void onFailed();
    }
}
