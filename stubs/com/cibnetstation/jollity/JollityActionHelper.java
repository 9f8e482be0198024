/*
 * Stand-in for the account-screen SDK's helper, which no registry serves; the sign-in and news
 * service behind it is not rebuilt. Each start*Screen starts its screen for a result under a
 * request code of its own, with the code name, service id and both flags as extras; onActivityResult
 * hands the screen's "result" extra (or the result code as text when none came back) to that
 * screen's callback method.
 */
package com.cibnetstation.jollity;

import android.app.Activity;
import android.content.Intent;

public class JollityActionHelper {
    static final int LOGIN = 0x4a01, LOGOUT = 0x4a02, BIND_ACCOUNT = 0x4a03, NEWS_OF_TODAY = 0x4a04,
            PROMO_OF_TODAY = 0x4a05, REMINDER = 0x4a06, RESERVED = 0x4a07;

    public static void startLoginScreen(Activity activity, String codeName, int serviceId,
            boolean isLandscape, boolean isFirstLogin, JollityActionCallback callback) {
        startScreen(activity, LOGIN, "LOGIN", codeName, serviceId, isLandscape, isFirstLogin);
    }

    public static void startLogoutScreen(Activity activity, String codeName, int serviceId,
            boolean isLandscape, boolean isFirstLogin, JollityActionCallback callback) {
        startScreen(activity, LOGOUT, "LOGOUT", codeName, serviceId, isLandscape, isFirstLogin);
    }

    public static void startBindAccountScreen(Activity activity, String codeName, int serviceId,
            boolean isLandscape, boolean isFirstLogin, JollityActionCallback callback) {
        startScreen(activity, BIND_ACCOUNT, "BIND_ACCOUNT", codeName, serviceId, isLandscape, isFirstLogin);
    }

    public static void startNewsOfTodayScreen(Activity activity, String codeName, int serviceId,
            boolean isLandscape, boolean isFirstLogin, JollityActionCallback callback) {
        startScreen(activity, NEWS_OF_TODAY, "NEWS_OF_TODAY", codeName, serviceId, isLandscape, isFirstLogin);
    }

    public static void startPromoOfTodayScreen(Activity activity, String codeName, int serviceId,
            boolean isLandscape, boolean isFirstLogin, JollityActionCallback callback) {
        startScreen(activity, PROMO_OF_TODAY, "PROMO_OF_TODAY", codeName, serviceId, isLandscape, isFirstLogin);
    }

    public static void startReminderScreen(Activity activity, String codeName, int serviceId,
            boolean isLandscape, boolean isFirstLogin, JollityActionCallback callback) {
        startScreen(activity, REMINDER, "REMINDER", codeName, serviceId, isLandscape, isFirstLogin);
    }

    public static void startReservedScreen(Activity activity, String codeName, int serviceId,
            boolean isLandscape, boolean isFirstLogin, JollityActionCallback callback) {
        startScreen(activity, RESERVED, "RESERVED", codeName, serviceId, isLandscape, isFirstLogin);
    }

    private static void startScreen(Activity activity, int requestCode, String screen, String codeName,
            int serviceId, boolean isLandscape, boolean isFirstLogin) {
        Intent intent = new Intent("com.cibnetstation.jollity." + screen)
                .putExtra("codeName", codeName)
                .putExtra("serviceId", serviceId)
                .putExtra("isLandscape", isLandscape)
                .putExtra("isFirstLogin", isFirstLogin);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
            JollityActionCallback callback) {
        String result = data != null && data.hasExtra("result")
                ? data.getStringExtra("result") : String.valueOf(resultCode);
        switch (requestCode) {
            case LOGIN: callback.onLoginResultReturned(result); return true;
            case LOGOUT: callback.onLogoutResultReturned(result); return true;
            case BIND_ACCOUNT: callback.onBindAccountResultReturned(result); return true;
            case NEWS_OF_TODAY: callback.onNewsOfTodayResultReturned(result); return true;
            case PROMO_OF_TODAY: callback.onPromoOfTodayResultReturned(result); return true;
            case REMINDER: callback.onReminderResultReturned(result); return true;
            case RESERVED: callback.onReservedResultReturned(result); return true;
            default: return false;
        }
    }
}
