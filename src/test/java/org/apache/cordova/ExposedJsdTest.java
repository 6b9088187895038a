/*
 * Checks that ExposedJsd.validateCheck returns false both for a package signed with a certificate
 * built in the test and for a package name the PackageManager doesn't know.
 */
package org.apache.cordova;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExposedJsdTest {

    @Test
    public void refusesAForeignCertificateAndAMissingPackage() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "some.signed.app";
        // A signature made from bytes written in the test, which the check must not accept.
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02, 0x03})};
        shadowOf(pm).installPackage(info);

        assertFalse(ExposedJsd.validateCheck(pm, "some.signed.app"));
        // An unknown package must give false rather than throw out of the check.
        assertFalse(ExposedJsd.validateCheck(pm, "not.installed.app"));
    }
}
