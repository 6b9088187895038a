/*
 * Test-scope stand-in for what Robolectric lacks: it has no shadow for
 * android.webkit.ServiceWorkerController, which Cordova's SystemWebViewClient calls. This one hands
 * out a controller that does nothing, so Cordova runs on the host unchanged.
 */
package org.apache.cordova;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
