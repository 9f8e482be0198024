/*
 * Drives PermissionCheck from a fresh ZallaVioActivity host in each test. Its replies go to the
 * object and function given to SetRequestCallBack, as "code|granted" strings. The leading code
 * names the call: 0 for the set-up reply, 1 for OnCheck, 2 for OnCall and 99 for OnCheckapk.
 */
package com.ZallaVio.ExtendUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import com.ZallaVio.Aurora7.ZallaVioActivity;
import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {
    static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * A field initializer, so JUnit's new instance for each test sets up a new host before that
     * test runs.
     */
    ZallaVioActivity host = Robolectric.setupActivity(ZallaVioActivity.class);
    PermissionCheck check = new PermissionCheck();

    @Test
    public void setRequestCallBackReplies() {
        check.SetRequestCallBack("Gate", "OnPermission");

        assertEquals(Arrays.asList("Gate.OnPermission: 0|true|RequestCallBack OK"), UnityMessages.sent());
    }

    @Test
    public void checkRepliesWhetherThePermissionIsGranted() {
        check.SetRequestCallBack("Gate", "OnPermission");

        // The first check runs before the grant, so it replies false.
        check.OnCheck(CAMERA);
        shadowOf(host).grantPermissions(CAMERA);
        check.OnCheck(CAMERA);

        assertEquals(Arrays.asList("1|false", "1|true"), replies());
    }

    @Test
    public void callRequestsAMissingPermissionAndRepliesWhetherItIsGranted() {
        check.SetRequestCallBack("Gate", "OnPermission");

        check.OnCall(CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // OnCall requests the missing permission under code 123 and still replies with the current
        // state, which is false here.
        assertEquals(123, request.requestCode);
        assertEquals(CAMERA, request.requestedPermissions[0]);
        shadowOf(host).grantPermissions(CAMERA);
        check.OnCall(CAMERA);

        assertEquals(Arrays.asList("2|false", "2|true"), replies());
    }

    @Test
    public void checkApkRepliesWhetherThePackageIsInstalled() {
        check.SetRequestCallBack("Gate", "OnPermission");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(host.getPackageManager()).installPackage(other);

        // The app's own package counts as installed; the second name is installed through the
        // shadow package manager, and the third is not.
        check.OnCheckapk(host.getPackageName());
        check.OnCheckapk("com.example.other");
        check.OnCheckapk("com.example.absent");

        assertEquals(Arrays.asList("99|true", "99|true", "99|false"), replies());
    }

    /** The replies after the set-up one, without their "Gate.OnPermission: " prefix. */
    static List<String> replies() {
        List<String> replies = new ArrayList<String>();
        // Entry 0 is skipped because every test here calls SetRequestCallBack first, and its reply
        // comes first.
        for (String message : UnityMessages.sent().subList(1, UnityMessages.sent().size())) {
            replies.add(message.substring("Gate.OnPermission: ".length()));
        }
        return replies;
    }
}
