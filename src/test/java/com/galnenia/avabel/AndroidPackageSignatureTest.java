/*
 * Checks the package-signature helper under Robolectric. Setup launches the game activity and
 * reads it back from UnityPlayer.currentActivity. It then takes that package's mutable PackageInfo
 * from the shadow package manager, so each test controls which signers the helper sees. The tests
 * cover the SHA-256 hash of a lone signer, and a null hash for an absent package, a null name or
 * two signers. They also cover detecting an installed su package, the test-keys build tag, and the
 * activity finishing on exit.
 */
package com.galnenia.avabel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.ixvatra.pokebel.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AndroidPackageSignatureTest {
    private Activity activity;
    private PackageInfo own;

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        // The internal mutable PackageInfo is the object the shadow package manager hands back for
        // this package, so assigning its signatures field later changes what later lookups report.
        own = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    public void hashIsSha256OfTheSingleSigner() throws Exception {
        // One signer of three bytes. The expected hash is SHA-256 over those same bytes, written
        // as two upper-case hex digits per byte.
        own.signatures = new Signature[] {new Signature(new byte[] {1, 2, (byte) 0xff})};
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, (byte) 0xff})) {
            // Formatter treats a Byte as unsigned for %X, so the byte 0xff prints as FF and not as
            // a sign-extended int.
            expected.append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), AndroidPackageSignature.getSignatureHash());
    }

    @Test
    public void hashIsNullWithoutExactlyOneSigner() {
        // An unknown package name and a null name both give null, and so does a package with two
        // signers, so a hash comes back only for exactly one signer.
        assertNull(AndroidPackageSignature.getSignatureHash(activity, "com.example.absent"));
        assertNull(AndroidPackageSignature.getSignatureHash(activity, null));
        own.signatures = new Signature[] {new Signature(new byte[] {1}), new Signature(new byte[] {2})};
        assertNull(AndroidPackageSignature.getSignatureHash());
    }

    @Test
    public void deviceChecksAndExit() {
        // The fresh shadow package manager holds no su package, so the check starts false, and
        // installing one under that name flips it.
        assertFalse(AndroidPackageSignature.isSUPack());
        PackageInfo su = new PackageInfo();
        su.packageName = "com.noshufou.android.su";
        shadowOf(activity.getPackageManager()).installPackage(su);
        assertTrue(AndroidPackageSignature.isSUPack());

        // Build.TAGS is a static final field, so ReflectionHelpers overwrites it. A tag list
        // containing test-keys counts as a test build, while release-keys does not.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        assertFalse(AndroidPackageSignature.isTestOS());
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "dev,test-keys");
        assertTrue(AndroidPackageSignature.isTestOS());

        // exit is checked only by the shared activity starting to finish.
        AndroidPackageSignature.exit();
        assertTrue(activity.isFinishing());
    }
}
