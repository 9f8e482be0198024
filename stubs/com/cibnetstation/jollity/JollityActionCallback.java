/*
 * Stand-in for the account-screen SDK's callback, which no registry serves: one method a screen,
 * each given that screen's result string.
 */
package com.cibnetstation.jollity;

public interface JollityActionCallback {
    void onLoginResultReturned(String result);

    void onLogoutResultReturned(String result);

    void onBindAccountResultReturned(String result);

    void onNewsOfTodayResultReturned(String result);

    void onPromoOfTodayResultReturned(String result);

    void onReminderResultReturned(String result);

    void onReservedResultReturned(String result);
}
