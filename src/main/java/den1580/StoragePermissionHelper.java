/*
 * Gates an action behind external-storage write access. checkAndRun runs the action at once when
 * access is held; otherwise it stores the action and shows an explanation dialog built in code
 * that the user cannot cancel. Pressing Accept sets a waiting flag and sends the user to the
 * all-files-access settings screen on API 30 and later, or to the runtime permission prompt below
 * that. The helper listens to activity lifecycle callbacks, so the next resume of its activity
 * rechecks access and either runs the stored action once or shows the dialog again. Those
 * callbacks are unregistered when that activity is destroyed.
 */
package den1580;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.Locale;

public class StoragePermissionHelper implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private final String gameFolderName;
    /**
     * Action deferred until access is granted; it is cleared before it runs, so a later resume
     * cannot run it a second time.
     */
    private Runnable pendingAction;
    /**
     * Only the Accept button sets this flag, so a resume from anything else while the dialog is up
     * leaves the dialog as it is rather than building a second one.
     */
    private boolean isWaitingForSystemPermission = false;

    public StoragePermissionHelper(Activity activity, String gameFolderName) {
        this.activity = activity;
        this.gameFolderName = gameFolderName;
        // Callbacks registered on the Application arrive for every activity, which is why each
        // handler compares against this activity.
        this.activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Chooses a string by key and by the default locale's language code; any language other than
     * ru, ja or zh falls back to English, and an unknown key yields an empty string. For example,
     * under ja-JP getLanguage() returns "ja", so "title" gives the Japanese title.
     */
    private String getText(String key) {
        String lang = Locale.getDefault().getLanguage();
        return switch (key) {
            case "title" -> switch (lang) {
                case "ru" -> "Доступ к памяти";
                case "ja" -> "ストレージへのアクセス";
                case "zh" -> "存储权限";
                default -> "Storage Access";
            };
            case "message" -> switch (lang) {
                // The message embeds gameFolderName, so it is rebuilt each time the dialog is
                // built.
                case "ru" -> "Для работы сохранений игре необходим доступ к памяти устройства.\n\n"
                        + "Мы создадим папку 'Documents/" + gameFolderName + "', чтобы ваш прогресс не был потерян.\n"
                        + "Туда же можно закидывать сейвы для этой игры из интернета\n\n"
                        + "Нажмите «Принять» и разрешите доступ в настройках.";
                case "ja" -> "セーブファイルを移行しやすくするため、本ゲームではセーブデータの保存先を 'Documents/" + gameFolderName + "' に設定しています。\n\n"
                        + "このフォルダ内のファイルを正しく読み書きするには、ストレージへのアクセス権限が必要です。\n\n"
                        + "「許可」をタップし、続いて表示されるシステム設定画面でファイルアクセス権限を許可してください。";
                case "zh" -> "为了方便转移存档文件，本游戏将存档目录设定为 'Documents/" + gameFolderName + "'。\n\n"
                        + "为了能够在该目录下正常读取和写入存档文件，需要授予存储访问权限。\n\n"
                        + "请点击“允许”，并在随后出现的系统设置中授予文件访问权限。";
                default -> "To make save file transfers easier, this game stores its save data in the 'Documents/" + gameFolderName + "' folder.\n\n"
                        + "Storage access permission is required so the game can read and write save files in this folder.\n\n"
                        + "Tap 'Accept', then grant file access permission in the system settings that appear next.";
            };
            case "btn_accept" -> switch (lang) {
                case "ru" -> "Принять";
                case "ja" -> "許可";
                case "zh" -> "允许";
                default -> "Accept";
            };
            case "btn_exit" -> switch (lang) {
                case "ru" -> "Выйти";
                case "ja" -> "終了";
                case "zh" -> "退出";
                default -> "Exit";
            };
            default -> "";
        };
    }

    /**
     * When access is missing, a second call before the first resolves overwrites the stored
     * action, so only the most recent one will run.
     */
    public void checkAndRun(Runnable action) {
        if (hasStoragePermission()) {
            action.run();
        } else {
            this.pendingAction = action;
            showExplanationDialog();
        }
    }

    public boolean hasStoragePermission() {
        // From API 30 the check is all-files access through Environment.isExternalStorageManager;
        // below that it is the WRITE_EXTERNAL_STORAGE runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void showExplanationDialog() {
        // Sizes are written in dp and multiplied by this density; at density 2.0, for example, the
        // 25 dp padding becomes 50 px.
        float density = activity.getResources().getDisplayMetrics().density;
        // Background and text colors follow the night-mode bits of the current configuration.
        int bgColor = isDarkTheme() ? Color.parseColor("#212121") : Color.WHITE;
        int textColor = isDarkTheme() ? Color.WHITE : Color.BLACK;
        int accentColor = Color.parseColor("#007AFF");

        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (25 * density);
        rootLayout.setPadding(padding, padding, padding, padding);
        rootLayout.setBackground(createShape(bgColor, (int)(28 * density), 0, 0));

        TextView titleView = new TextView(activity);
        titleView.setText(getText("title"));
        titleView.setTextSize(22);
        titleView.setTextColor(textColor);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(0, 0, 0, (int)(15 * density));
        rootLayout.addView(titleView);

        ScrollView scrollView = new ScrollView(activity);
        TextView msgView = new TextView(activity);
        msgView.setText(getText("message"));
        msgView.setTextColor(textColor);
        msgView.setTextSize(16);
        scrollView.addView(msgView);
        // Width MATCH_PARENT with zero height and weight 1, so the ScrollView's height comes
        // from the space the weight assigns rather than from the length of its text.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        rootLayout.addView(scrollView, scrollParams);

        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setPadding(0, (int)(20 * density), 0, 0);

        Button btnAccept = new Button(activity);
        btnAccept.setText(getText("btn_accept"));
        btnAccept.setTextColor(Color.WHITE);
        btnAccept.setAllCaps(false);
        btnAccept.setTypeface(null, Typeface.BOLD);
        btnAccept.setBackground(createShape(accentColor, (int)(15 * density), 0, 0));

        Button btnExit = new Button(activity);
        btnExit.setText(getText("btn_exit"));
        btnExit.setTextColor(textColor);
        btnExit.setAllCaps(false);
        // Exit is drawn as an outline: a transparent fill with a 1 dp stroke in the text color.
        btnExit.setBackground(createShape(Color.TRANSPARENT, (int)(15 * density), (int)(1 * density), textColor));

        // This LayoutParams instance is shared by both buttons: full width, 50 dp tall, with a 10
        // dp top margin.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50 * density));
        btnParams.setMargins(0, (int)(10 * density), 0, 0);
        buttonLayout.addView(btnAccept, btnParams);
        buttonLayout.addView(btnExit, btnParams);
        rootLayout.addView(buttonLayout);

        // The dialog cannot be cancelled by back or by an outside tap, so the two buttons are the
        // only way to close it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false).create();
        dialog.setView(rootLayout);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the rounded corners of the root drawable show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Finishes every activity in this task's affinity, then ends the process.
        btnExit.setOnClickListener(v -> { activity.finishAffinity(); System.exit(0); });
        btnAccept.setOnClickListener(v -> {
            // The flag must be set before leaving for the system screen, because the resume on
            // return is what triggers the recheck.
            isWaitingForSystemPermission = true;
            dialog.dismiss();
            requestSystemPermission();
        });
        dialog.show();
    }

    /**
     * Builds a rounded rectangle and adds a stroke only for a positive width, so a width of 0
     * gives a plain fill.
     */
    private GradientDrawable createShape(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        if (strokeWidth > 0) shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    private boolean isDarkTheme() {
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private void requestSystemPermission() {
        // On API 30 and later this opens the all-files-access screen for this package's URI. Below
        // that it shows the runtime prompt with request code 1001, and this class reads the
        // outcome on the next resume rather than from a permission-result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } catch (Exception e) {
                // Fall back to the general all-files-access settings screen
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivity(intent);
            }
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        }
    }

    @Override
    public void onActivityResumed(Activity act) {
        // Resumes of other activities, and resumes with nothing pending, are ignored.
        if (act == activity && pendingAction != null) {
            if (!isWaitingForSystemPermission) return;

            // The flag is cleared in both branches, so each Accept press leads to one recheck. On
            // success the field is nulled before run, so the action cannot run twice even if it
            // causes another resume; on refusal the dialog returns with the action still stored.
            if (hasStoragePermission()) {
                isWaitingForSystemPermission = false;
                Runnable action = pendingAction;
                pendingAction = null;
                action.run();
            } else {
                isWaitingForSystemPermission = false;
                showExplanationDialog();
            }
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    /**
     * Unregisters only when its own activity is destroyed, which drops the Application's reference
     * to this helper and, through it, to the activity.
     */
    @Override public void onActivityDestroyed(Activity a) {
        if (a == activity) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
}
