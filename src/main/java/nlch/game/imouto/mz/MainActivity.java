/*
 * The start. After Cordova's own set-up it runs the signature check and finishes when it fails;
 * otherwise the page loads behind the storage-access gate, whose folder is Provider's save folder.
 * init adds the Provider bridge to the WebView before any page loads.
 */
package nlch.game.imouto.mz;

import android.os.Bundle;
import android.webkit.WebView;

import den1580.StoragePermissionHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsd;
import org.apache.cordova.Provider;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ExposedJsd.validateCheck(getPackageManager(), getPackageName())) {
            finish();
            return;
        }
        new StoragePermissionHelper(this, "sister_save").checkAndRun(() -> loadUrl(launchUrl));
    }

    @Override
    protected void init() {
        super.init();
        ((WebView) appView.getEngine().getView()).addJavascriptInterface(new Provider(this), "Provider");
    }
}
