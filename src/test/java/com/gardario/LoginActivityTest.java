/*
 * Robolectric tests of the login flow. One fills the fields, clicks login and waits for the task,
 * expecting an error log under the InfaApplication tag and one toast. The other calls
 * onPostExecute directly, expecting a portal result to toast its URL without touching the caller's
 * model, and an empty list to toast too.
 */
package com.gardario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Test
    public void loginRunsTheCheckToItsFailureReport() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // The log assertion below looks for this application class's tag, so the app must be
        // InfaApplication.
        assertTrue(activity.getApplication() instanceof InfaApplication);
        ((EditText) activity.findViewById(R.id.username)).setText("alice");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.login).performClick();

        // The task runs on AsyncTask's serial executor: what is queued after it runs once it is done.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(30, TimeUnit.SECONDS);
        // Runs the result the task posted to the main thread, and with it the toast.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("InfaApplication").stream().anyMatch(l -> l.type == Log.ERROR));
        // Exactly one toast, so the click produced a single report.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void resultsGiveOneAccountCopyPerPortalOrAFailure() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        UserAccountModel model = new UserAccountModel();
        model.username = "alice";
        InfaValidateLoginTask task = new InfaValidateLoginTask(activity, activity, model);
        ArrayList<InfaValidateLoginTask.InfaPortalDataObj> results = new ArrayList<>();
        // InfaPortalDataObj is an inner class, so it is built through the task instance.
        InfaValidateLoginTask.InfaPortalDataObj portal = task.new InfaPortalDataObj();
        // With the stand-in decoder every table entry is "", so "" is the first portal type.
        portal.accountType = "";
        portal.xcPortalUrl = new java.net.URL("http://localhost/xc");
        results.add(portal);

        task.onPostExecute(results);
        assertEquals("http://localhost/xc", ShadowToast.getTextOfLatestToast());
        // The URL is toasted while the original model's url stays null, so results land in copies.
        assertNull(model.url);

        // An empty list still produces a toast, bringing the count to two.
        task.onPostExecute(new ArrayList<>());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
