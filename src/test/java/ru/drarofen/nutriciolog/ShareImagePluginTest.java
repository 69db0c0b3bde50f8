/*
 * Tests the NutritionShareImage plugin with ACTION_SEND intents. share registers the picture's
 * bytes under a content URI in Robolectric's content resolver. The intent then either launches the
 * activity or arrives through newIntent while the activity runs. The page registers an
 * imageAvailable listener, waits for the event, and calls consumeImage, which gives the MIME type
 * and the Base64 bytes, or an error message. Once the image has been taken, consumeImage gives an
 * empty object.
 */
package ru.drarofen.nutriciolog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareImagePluginTest {
  private static final Uri PICTURE = Uri.parse("content://com.example.gallery/pictures/1");

  /** What a sharing app sends: its provider serves the bytes of the content URI. */
  private static Intent share(String type, byte[] bytes) {
    // Each call registers a new stream for the same PICTURE URI, so a later share serves its own
    // bytes.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
      .registerInputStream(PICTURE, new ByteArrayInputStream(bytes));
    return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, PICTURE);
  }

  /** Waits for the imageAvailable event on the page's listener, then consumes the image. */
  private static JSONObject consume(Page page, String listener) throws Exception {
    assertTrue(page.reply(listener).getBoolean("success"));
    return page.call("NutritionShareImage", "consumeImage").getJSONObject("data");
  }

  private static String listen(Page page) throws Exception {
    return page.post("NutritionShareImage", "addListener",
      new JSONObject().put("eventName", "imageAvailable"));
  }

  @Test
  public void sharedPictureReachesThePageOnce() throws Exception {
    // The bytes must come back unchanged, Base64-encoded with NO_WRAP.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1};
    Page page = new Page(share("image/png", png));
    String listener = listen(page);
    JSONObject image = consume(page, listener);
    assertEquals("image/png", image.getString("mimeType"));
    assertEquals(Base64.encodeToString(png, Base64.NO_WRAP), image.getString("base64"));
    // A second consume returns an empty object, so a shared image is handed out once.
    assertEquals(0, page.call("NutritionShareImage", "consumeImage").getJSONObject("data").length());

    // A share that arrives while the app runs.
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2};
    page.controller.newIntent(share("image/jpeg", jpeg));
    assertEquals(Base64.encodeToString(jpeg, Base64.NO_WRAP),
      consume(page, listener).getString("base64"));
  }

  @Test
  public void otherTypesAndLargePicturesGiveAnError() throws Exception {
    Page page = new Page(Page.launcher());
    String listener = listen(page);
    // GIF is refused; the error text names JPEG, PNG and WebP as the accepted types.
    page.controller.newIntent(share("image/gif", new byte[] {'G', 'I', 'F'}));
    assertEquals("Используйте JPEG, PNG или WebP.", consume(page, listener).getString("error"));
    // One byte over 4 MiB is rejected with the size error.
    page.controller.newIntent(share("image/png", new byte[4 * 1024 * 1024 + 1]));
    assertEquals("Фото должно быть не больше 4 МБ", consume(page, listener).getString("error"));
  }
}
