/*
 * Launches the app and checks that the CredentialAutofill plugin's completeLogin call succeeds
 * with no options.
 */
package ru.drarofen.nutriciolog;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialAutofillPluginTest {
  @Test
  public void completeLoginResolves() throws Exception {
    assertTrue(new Page(Page.launcher()).call("CredentialAutofill", "completeLogin")
      .getBoolean("success"));
  }
}
