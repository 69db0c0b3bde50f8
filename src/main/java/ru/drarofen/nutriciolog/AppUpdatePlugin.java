/*
 * Gives the web layer the installed app version, checks a remote JSON release description, and
 * opens the approved APK download in a browser. checkUpdate fetches and validates that description
 * on a single background thread, compares its version code with the installed one, and stores the
 * download URL in updateUrl only when an update can be installed. openUpdate reads that field, so
 * it succeeds only after a check that found an update. handleOnDestroy stops the executor and
 * clears the URL.
 */
package ru.drarofen.nutriciolog;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "NutritionAppUpdate")
public class AppUpdatePlugin extends Plugin {
  private static final String BASE =
    "https://nutrition-updates.example/";
  /**
   * A single thread runs update checks one after another, off the thread that delivered the plugin
   * call.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Volatile because the network thread writes it and openUpdate reads it from another thread.
   */
  private volatile String updateUrl;

  private JSObject installed() throws Exception {
    PackageInfo info = getContext()
      .getPackageManager()
      .getPackageInfo(getContext().getPackageName(), 0);
    JSObject result = new JSObject();
    result.put("currentVersion", info.versionName);
    // getLongVersionCode exists only from API 28, so older devices fall back to the int
    // versionCode.
    result.put("currentCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? info.getLongVersionCode()
      : info.versionCode);
    return result;
  }

  @PluginMethod
  public void getVersion(PluginCall call) {
    try {
      call.resolve(installed());
    } catch (Exception e) {
      call.reject("Не удалось определить версию приложения.");
    }
  }

  @PluginMethod
  public void checkUpdate(PluginCall call) {
    network.execute(() -> {
      HttpURLConnection connection = null;
      try {
        URL metadataUrl = new URL(BASE + "android-release.json");
        connection = (HttpURLConnection)metadataUrl.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        // With redirects off, a 3xx answer is not 200 and the check is rejected instead of
        // following it elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
          throw new Exception("Unavailable metadata");

        final byte[] buffer;
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[2048];
          int read;
          while ((read = input.read(chunk)) != -1) {
            // The size is checked before writing, so the body never passes 16 KiB; for example,
            // 15,000 buffered bytes plus a 2,048-byte chunk gives 17,048, which is over 16,384 and
            // is rejected.
            if (bytes.size() + read > 16 * 1024)
              throw new Exception("Oversized metadata");
            bytes.write(chunk, 0, read);
          }
          buffer = bytes.toByteArray();
        }
        JSONObject release = new JSONObject(
          new String(buffer, StandardCharsets.UTF_8));

        String version = release.getString("version");
        long remoteCode = release.getLong("versionCode");
        int minimumSdk = release.getInt("minSdkVersion");
        String url = release.getString("url");
        // A missing key already throws JSONException; here the appId must match this package, the
        // version must be three dotted numbers, the code must fit in an int, minSdk must be at
        // least 26, and the URL must be exactly BASE plus "downloads/nutriciolog-" plus the
        // version plus ".apk".
        if (
          !getContext().getPackageName().equals(release.getString("appId")) ||
          !version.matches("[0-9]+[.][0-9]+[.][0-9]+") ||
          remoteCode < 1 || remoteCode > Integer.MAX_VALUE ||
          minimumSdk < Build.VERSION_CODES.O ||
          !url.equals(BASE + "downloads/nutriciolog-" + version + ".apk")
        ) {
          throw new Exception("Invalid release metadata");
        }

        JSObject result = installed();
        boolean newerRelease = remoteCode > result.getLong("currentCode");
        boolean compatible =
          Build.VERSION.SDK_INT >= minimumSdk;
        // For example, on SDK 28 with minSdkVersion 29 and a higher code, available is false and
        // requiresNewerAndroid is true.
        boolean available = newerRelease && compatible;

        // Clearing the field when nothing is available keeps openUpdate from opening a URL from an
        // earlier check.
        updateUrl = available ? url : null;
        result.put("available", available);
        result.put("requiresNewerAndroid", newerRelease && !compatible);
        result.put("version", version);
        result.put("versionCode", remoteCode);
        call.resolve(result);
      } catch (Exception e) {
        call.reject("Не удалось проверить обновления. " +
          "Проверьте интернет и попробуйте ещё раз.");
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }

  @PluginMethod
  public void openUpdate(PluginCall call) {
    // Copied once so a concurrent check that clears the field cannot change the URL between the
    // null test and its use.
    final String url = updateUrl;
    if (url == null) {
      call.reject("Сначала проверьте наличие обновления.");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits the target to apps that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        getActivity().startActivity(intent);
        call.resolve();
      } catch (Exception e) {
        call.reject("Не удалось открыть браузер для скачивания APK.");
      }
    });
  }

  @Override
  protected void handleOnResume() {
    notifyListeners("resume", new JSObject());
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts a check that is still running.
    network.shutdownNow();
    updateUrl = null;
  }
}
