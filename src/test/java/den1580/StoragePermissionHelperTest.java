/*
 * Runs StoragePermissionHelper inside a Robolectric activity and counts how often its gated action
 * runs. The all-files-access app-op is switched on or off through the AppOpsManager shadow. Each
 * test builds a helper with gateAction, then reads or clicks the AlertDialog it shows by walking
 * the dialog's view tree. Pausing and resuming the activity controller acts out the return from
 * the settings screen. Together the tests check when the action runs, what the dialog says in two
 * locales, which screen Accept opens, and that a helper stays silent once its activity is
 * destroyed.
 */
package den1580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionHelperTest {

    /**
     * Captured when the instance is built, before setUp changes it, so restoreLocale can put back
     * the JVM-wide default rather than leak a changed locale into later tests.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Incremented by every action a helper gates; tests assert it stays at 0 or reaches exactly 1.
     */
    private int runs;

    @Before
    public void setUp() {
        // The dialog text follows the default locale, so US gives the English labels the
        // assertions look for.
        Locale.setDefault(Locale.US);
        ShadowEnvironment.addExternalDir("storage");
        // setup() drives create, start and resume, so the activity is already resumed before any
        // helper exists.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /** Sets all-files access as the system settings screen would. */
    private void setAccess(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private StoragePermissionHelper gateAction() {
        StoragePermissionHelper helper = new StoragePermissionHelper(activity, "sister_save");
        helper.checkAndRun(() -> runs++);
        return helper;
    }

    /**
     * Depth-first walk that collects every TextView; Button extends TextView, so button labels are
     * collected as well.
     */
    private static List<TextView> textViews(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> texts(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Matches only a Button whose text equals the label exactly; a missing button or
     * wrong-language label fails with an AssertionError naming it.
     */
    private static void click(AlertDialog dialog, String label) {
        for (TextView view : textViews(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof Button && view.getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Sends the activity through onResume again, the moment the tests treat as returning from the
     * settings screen.
     */
    private void resume() {
        controller.pause().resume();
    }

    @Test
    public void accessHeldRunsTheActionAtOnceWithoutDialog() {
        setAccess(true);
        gateAction();
        assertEquals(1, runs);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void missingAccessShowsAFixedDialogInTheDefaultLanguage() {
        setAccess(false);
        gateAction();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, runs);
        assertTrue(dialog.isShowing());
        // Not cancelable, so back or an outside tap cannot dismiss it; only its buttons can.
        assertFalse(shadowOf(dialog).isCancelable());
        List<String> texts = texts(dialog);
        assertTrue(texts.contains("Storage Access"));
        assertTrue(texts.contains("Accept"));
        assertTrue(texts.contains("Exit"));
        // The message names the folder as Documents/ plus the name given to the constructor, in
        // single quotes.
        assertTrue(texts.stream().anyMatch(t -> t.contains("'Documents/sister_save'")));

        // The locale changes after the first dialog; a second helper shows Russian text, so the
        // language is taken at the time checkAndRun runs.
        Locale.setDefault(new Locale("ru", "RU"));
        gateAction();
        texts = texts(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(texts.contains("Доступ к памяти"));
        assertTrue(texts.contains("Принять"));
        assertTrue(texts.contains("Выйти"));
    }

    @Test
    public void acceptOpensTheSettingsScreenAndTheNextResumeWithAccessRunsTheActionOnce() {
        setAccess(false);
        gateAction();
        click(ShadowAlertDialog.getLatestAlertDialog(), "Accept");
        // Accept leaves behind the intent it started, read here to check the action and the
        // package URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());

        setAccess(true);
        resume();
        assertEquals(1, runs);
        // A second resume with access still granted must not run the action again, so a helper
        // runs it at most once.
        resume();
        assertEquals(1, runs);
    }

    @Test
    public void resumeShowsTheDialogAgainOnlyAfterAcceptWhileAccessIsRefused() {
        setAccess(false);
        gateAction();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Resuming while the first dialog is still open produces no second dialog: the latest is
        // the same instance, still showing.
        resume();
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(first.isShowing());

        click(first, "Accept");
        assertFalse(first.isShowing());
        // Once Accept has dismissed the dialog, a resume with access still refused shows a fresh
        // dialog and still skips the action.
        resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertEquals(0, runs);
    }

    @Test
    public void helperIgnoresResumesAfterItsActivityIsDestroyed() {
        setAccess(false);
        gateAction();
        click(ShadowAlertDialog.getLatestAlertDialog(), "Accept");
        setAccess(true);
        controller.pause().stop().destroy();

        // A destroyed activity can't be resumed through the controller, so the Application's
        // dispatchActivityResumed, which informs registered lifecycle callbacks, is called by
        // reflection; with access granted, a count of 0 shows the helper ignores it.
        ReflectionHelpers.callInstanceMethod(activity.getApplication(), "dispatchActivityResumed",
                ClassParameter.from(Activity.class, activity));
        assertEquals(0, runs);
    }
}
