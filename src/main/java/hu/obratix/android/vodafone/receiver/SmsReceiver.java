/*
 * Watches incoming SMS for a numeric code and saves the first one it finds under "sms_code" in the
 * app preferences, where the login page's client reads it later. The WebView passed in is used
 * only to log which page was open when the code arrived. Messages without a code leave any saved
 * code unchanged.
 */
package hu.obratix.android.vodafone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;
import android.webkit.WebView;

import hu.obratix.android.vodafone.application.VodafoneApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the code of an incoming SMS as "sms_code"; the login page's client fills it into the
 * password-reset or OTP field when that page finishes loading.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Matches the first run of at least four digits. For example, "Your code: 123456, valid 5 min"
     * gives "123456", while "12 34" gives no match.
     */
    private static final Pattern CODE = Pattern.compile("\\d{4,}");

    private WebView mWebView;

    public SmsReceiver(WebView webView) {
        mWebView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long SMS arrives as several parts. Their bodies are joined in order, so a code split
        // across two parts still matches as one run.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        Matcher matcher = CODE.matcher(body);
        if (matcher.find()) {
            Log.d("ucSms", "SmsReceiver/onReceive: code received, page: " + mWebView.getUrl());
            // Overwrites any earlier code, so the most recent SMS with a code wins.
            VodafoneApplication.getInstance().getPreferences().setStringValue("sms_code", matcher.group());
        }
    }
}
