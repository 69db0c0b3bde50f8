/*
 * Takes an image shared to the app with ACTION_SEND, both at plugin load and on each new intent,
 * reads it on a background thread, and hands it to the web layer as base64 with its MIME type, or
 * as an error message. Every outcome goes into one pending slot and fires an "imageAvailable"
 * event with an empty payload. The web side then calls consumeImage to take the slot and clear it.
 * A newer result replaces one that has not been taken yet.
 */
package ru.drarofen.nutriciolog;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NutritionShareImage")
public class ShareImagePlugin extends Plugin {
  /**
   * 4 MiB is 4,194,304 raw bytes; the base64 text is about a third larger.
   */
  private static final int MAX_BYTES = 4 * 1024 * 1024;
  private final ExecutorService reader = Executors.newSingleThreadExecutor();
  /**
   * Guarded by this object's monitor, which the synchronized consumeImage also holds.
   */
  private JSObject pending;

  @Override
  public void load() {
    receive(getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    receive(intent);
  }

  private void receive(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()))
      return;

    final Uri uri;
    try {
      // EXTRA_STREAM comes first; if it is absent, the first ClipData item is used.
      Uri candidate = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (
        candidate == null &&
        intent.getClipData() != null &&
        intent.getClipData().getItemCount() > 0
      ) {
        candidate = intent.getClipData().getItemAt(0).getUri();
      }
      uri = candidate;
    } catch (RuntimeException e) {
      publishError("Не удалось получить изображение. Поделитесь им ещё раз.");
      return;
    }

    // Prevent replay if Android recreates the Activity.
    intent.removeExtra(Intent.EXTRA_STREAM);
    intent.setClipData(null);
    // With the action now MAIN, a later receive of this same intent returns at the first check.
    intent.setAction(Intent.ACTION_MAIN);

    if (uri == null || !"content".equals(uri.getScheme())) {
      publishError("Не удалось открыть изображение. Выберите его в галерее.");
      return;
    }

    // The intent's declared type is kept as a fallback for when the resolver reports no type.
    final String declaredType = intent.getType();
    reader.execute(() -> {
      String mimeType = null;
      try {
        mimeType = getContext().getContentResolver().getType(uri);
        if (mimeType == null) mimeType = declaredType;
        if (
          !"image/jpeg".equals(mimeType) &&
          !"image/png".equals(mimeType) &&
          !"image/webp".equals(mimeType)
        ) {
          publishError("Используйте JPEG, PNG или WebP.");
          return;
        }

        try (
          InputStream input = getContext()
            .getContentResolver()
            .openInputStream(uri);
          ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
          // A null stream falls into the catch below and is reported as a generic read error.
          if (input == null) throw new IOException("Missing stream");
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) != -1) {
            // The size is checked before writing; for example, 4,190,000 buffered bytes plus an
            // 8,192-byte chunk is over the limit and stops the read.
            if (output.size() + read > MAX_BYTES) {
              publishError("Фото должно быть не больше 4 МБ");
              return;
            }
            output.write(buffer, 0, read);
          }

          JSObject result = new JSObject();
          result.put("mimeType", mimeType);
          result.put(
            "base64",
            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
          );
          publish(result);
        }
      } catch (Exception e) {
        publishError(
          "Не удалось прочитать изображение. Поделитесь им ещё раз."
        );
      }
    });
  }

  private void publishError(String message) {
    JSObject result = new JSObject();
    result.put("error", message);
    publish(result);
  }

  private void publish(JSObject result) {
    synchronized (this) {
      pending = result;
    }
    // The true flag asks Capacitor to keep the event until a listener takes it.
    notifyListeners("imageAvailable", new JSObject(), true);
  }

  @PluginMethod
  public synchronized void consumeImage(PluginCall call) {
    // Returns an empty object when nothing is pending, and clears the slot so each result is
    // delivered only once.
    JSObject result = pending;
    pending = null;
    call.resolve(result == null ? new JSObject() : result);
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts any read in progress and drops a result that was never consumed.
    reader.shutdownNow();
    synchronized (this) {
      pending = null;
    }
  }
}
