package com.brasafen;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads MCC and MNC from telephony, finds the first MMS entry for them in the bundled
 * apnsettingsrep XML resource, and stores it in the "MMSSettings" preferences.
 */
public class ApnUtils {
    private Context context;

    public ApnUtils(Context context) {
        this.context = context;
        // A null context makes toString throw NullPointerException, so construction fails at once
        // rather than on first use.
        Log.d("ApnUtils", "ApnUtils initialized with context: " + context.toString());
    }

    /**
     * Searches the parsed XML data to find the first matching APN settings.
     * The criteria for matching are:
     *   - MCC matches
     *   - MNC matches
     *   - Type contains "mms"
     *   - MMSC is not empty
     *
     * @param mcc       Mobile Country Code.
     * @param mnc       Mobile Network Code.
     * @return A HashMap containing the matched APN settings, or null if no match is found.
     */
    private HashMap<String, String> findMmsApnSettings(String mcc, String mnc) {
        Log.d("ApnUtils", "findMatchingMmsApnSettings() called with MCC: " + mcc + ", MNC: " + mnc);

        // Filled only for the first entry that passes every check, so callers get either a full
        // map or null, never a partial one.
        HashMap<String, String> apnSettings = new HashMap<>();

        XmlResourceParser parser = null;
        try {
            // Open the XML file from the res/xml directory
            parser = context.getResources().getXml(R.xml.apnsettingsrep);
            Log.d("ApnUtils", "Opened apnsettingsrep.xml successfully using getXml.");

            // The parser starts at START_DOCUMENT; the loop moves forward with next() until
            // END_DOCUMENT.
            int eventType = parser.getEventType();

            // Trim input values for comparison
            String targetMcc = mcc != null ? mcc.trim() : null;
            String targetMnc = mnc != null ? mnc.trim() : null;

            // Normalize MCC and MNC for accurate comparison
            String paddedTargetMcc = padMcc(targetMcc);
            String paddedTargetMnc = padMnc(targetMnc);

            Log.d("ApnUtils", "Starting XML parsing with normalized MCC: " + paddedTargetMcc + ", normalized MNC: " + paddedTargetMnc);

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Attributes belong to the tag the parser is on, so every getAttributeValue for
                // this entry must run before next() is called.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("apn")) {
                    // Retrieve attributes from the current <apn> tag
                    String xmlMccValue = parser.getAttributeValue(null, "mcc");
                    String xmlMncValue = parser.getAttributeValue(null, "mnc");
                    String type = parser.getAttributeValue(null, "type");

                    // Trim and normalize values from XML
                    String normalizedXmlMcc = padMcc(xmlMccValue != null ? xmlMccValue.trim() : null);
                    String normalizedXmlMnc = padMnc(xmlMncValue != null ? xmlMncValue.trim() : null);

                    Log.d("ApnUtils", "Parsing APN entry - XML MCC: " + normalizedXmlMcc + ", XML MNC: " + normalizedXmlMnc + ", Type: " + type);

                    // Check if MCC, MNC, and Type match
                    boolean mccMatch = paddedTargetMcc != null && normalizedXmlMcc != null && paddedTargetMcc.equals(normalizedXmlMcc);
                    // A null from padding on either side (absent or non-numeric code) means no
                    // match.
                    boolean mncMatch = paddedTargetMnc != null && normalizedXmlMnc != null && paddedTargetMnc.equals(normalizedXmlMnc);
                    // A substring test, so a type list such as "default,mms" matches.
                    boolean typeMatch = type != null && type.contains("mms");

                    if (mccMatch && mncMatch && typeMatch) {
                        // Extract all relevant APN settings
                        String mmsc = parser.getAttributeValue(null, "mmsc");

                        // Check if MMSC is not empty
                        if (mmsc != null && !mmsc.trim().isEmpty()) {
                            Log.d("ApnUtils", "Found matching APN entry with MMSC URL: " + mmsc);

                            // Extract other APN settings
                            String apnName = parser.getAttributeValue(null, "carrier");
                            String apnHost = parser.getAttributeValue(null, "apn");
                            String mmsProxy = parser.getAttributeValue(null, "mmsproxy");
                            String mmsPort = parser.getAttributeValue(null, "mmsport");
                            String user = parser.getAttributeValue(null, "user");
                            String password = parser.getAttributeValue(null, "password");
                            String authType = parser.getAttributeValue(null, "authtype");
                            String mvnoMatchData = parser.getAttributeValue(null, "mvno_match_data");
                            String mvnoType = parser.getAttributeValue(null, "mvno_type");
                            String apnProtocol = parser.getAttributeValue(null, "protocol");
                            String roamingProtocol = parser.getAttributeValue(null, "roaming_protocol");
                            String bearer = parser.getAttributeValue(null, "bearer");

                            // Store the settings in the HashMap
                            apnSettings.put("apnName", apnName != null ? apnName.trim() : "");
                            // Absent attributes become empty strings, never null, so
                            // saveApnSettings can call isEmpty on proxy and port.
                            apnSettings.put("apn", apnHost != null ? apnHost.trim() : "");
                            apnSettings.put("mmsc", mmsc.trim());
                            apnSettings.put("proxy", mmsProxy != null ? mmsProxy.trim() : "");
                            apnSettings.put("port", mmsPort != null ? mmsPort.trim() : "");
                            apnSettings.put("mcc", normalizedXmlMcc); // Store normalized MCC
                            apnSettings.put("mnc", normalizedXmlMnc); // Store normalized MNC
                            // type cannot be null here because typeMatch required it.
                            apnSettings.put("apnType", type.trim());
                            apnSettings.put("apnProtocol", apnProtocol != null ? apnProtocol.trim() : "");
                            apnSettings.put("mvnoType", mvnoType != null ? mvnoType.trim() : "");
                            apnSettings.put("mvnoMatchData", mvnoMatchData != null ? mvnoMatchData.trim() : "");
                            apnSettings.put("user", user != null ? user.trim() : "");
                            apnSettings.put("password", password != null ? password.trim() : "");
                            apnSettings.put("authtype", authType != null ? authType.trim() : "");
                            apnSettings.put("roaming_protocol", roamingProtocol != null ? roamingProtocol.trim() : "");
                            apnSettings.put("bearer", bearer != null ? bearer.trim() : "");

                            Log.d("ApnUtils", "Extracted APN Settings: " + apnSettings.toString());
                            return apnSettings;
                        } else {
                            // The scan goes on, so a later entry for the same codes that has an
                            // MMSC can still be chosen.
                            Log.w("ApnUtils", "APN entry with matching MCC+MNC does not contain an MMSC URL.");
                        }
                    }
                }
                // Move to the next XML event
                try {
                    // A malformed document ends the scan as a non-match; the method then returns
                    // null instead of throwing.
                    eventType = parser.next();
                } catch (XmlPullParserException e) {
                    Log.e("ApnUtils", "XmlPullParserException during parsing.", e);
                    break;
                }
            }

            Log.e("ApnUtils", "Completed XML parsing. No matching APN with MMSC found.");

        } catch (Exception e) {
            // Any other failure, such as a missing resource or an IOException from next(), also
            // gives null.
            Log.e("ApnUtils", "Error accessing or parsing apnsettingsrep.xml.", e);
        } finally {
            // Closing frees the resource parser on a match, no match or failure alike.
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }

    /**
     * Retrieves the current MCC (Mobile Country Code) and MNC (Mobile Network Code)
     * from the network operator, falling back to the first usable active subscription
     * when the network operator gives neither.
     *
     * @return An array containing MCC and MNC.
     */
    private String[] getMccMnc() {
        Log.d("ApnUtils", "getMccMnc() called.");
        // Network operator codes are preferred; active subscriptions are only a fallback.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mcc = null;
        String mnc = null;

        if (telephonyManager != null) {
            // Check if READ_PHONE_STATE permission is granted
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    String networkOperator = telephonyManager.getNetworkOperator();
                    Log.d("ApnUtils", "TelephonyManager.getNetworkOperator() returned: " + networkOperator);
                    // The operator string is MCC followed by MNC, for example "12345" gives MCC
                    // "123" and MNC "45"; fewer than five characters is rejected.
                    if (networkOperator != null && networkOperator.length() >= 5) {
                        mcc = networkOperator.substring(0, 3);
                        // Not padded here, unlike the subscription fallback; findMmsApnSettings
                        // pads both anyway.
                        mnc = networkOperator.substring(3);
                        Log.d("ApnUtils", "Parsed MCC: " + mcc + ", MNC: " + mnc);
                    } else {
                        Log.e("ApnUtils", "Invalid network operator data: " + networkOperator);
                    }
                } catch (Exception e) {
                    Log.e("ApnUtils", "Error retrieving network operator.", e);
                }
            } else {
                Log.e("ApnUtils", "READ_PHONE_STATE permission not granted.");
                // Without the permission the subscription fallback is skipped as well.
                return new String[]{null, null};
            }

            // The list is read even when the operator gave codes, but mcc and mnc change only when
            // both are still null.
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager != null) {
                try {
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
                        Log.d("ApnUtils", "Found " + subscriptionInfoList.size() + " active subscriptions.");
                        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                            String subInfoMcc = subscriptionInfo.getMccString();
                            String subInfoMnc = subscriptionInfo.getMncString();
                            if (subInfoMcc != null && subInfoMnc != null) {
                                // Normalize MCC and MNC
                                String normalizedMcc = padMcc(subInfoMcc.trim());
                                String normalizedMnc = padMnc(subInfoMnc.trim());
                                Log.d("ApnUtils", "SubscriptionInfo - MCC: " + normalizedMcc + ", MNC: " + normalizedMnc);
                                // Only used when the network operator gave no MCC and no MNC
                                if (mcc == null && mnc == null) {
                                    Log.d("ApnUtils", "Using SubscriptionInfo's MCC: " + normalizedMcc + ", MNC: " + normalizedMnc);
                                    mcc = normalizedMcc;
                                    mnc = normalizedMnc;
                                    // The first subscription with both codes present wins.
                                    break;
                                }
                            } else {
                                Log.e("ApnUtils", "SubscriptionInfo has null MCC or MNC.");
                            }
                        }
                    } else {
                        Log.e("ApnUtils", "No active subscriptions found.");
                    }
                } catch (Exception e) {
                    Log.e("ApnUtils", "Error retrieving subscription information.", e);
                }
            } else {
                Log.e("ApnUtils", "SubscriptionManager is null.");
                // Returns whatever the operator step produced, which may be nulls.
                return new String[]{mcc, mnc};
            }
        } else {
            Log.e("ApnUtils", "TelephonyManager is null.");
            return new String[]{null, null};
        }

        Log.d("ApnUtils", "Final MCC: " + mcc + ", Final MNC: " + mnc);
        return new String[]{mcc, mnc};
    }

    /**
     * Pads the MCC with leading zeros so that it has at least 3 digits.
     *
     * @param mcc The raw MCC string.
     * @return The normalized MCC string.
     */
    private String padMcc(String mcc) {
        Log.d("ApnUtils", "padMcc() called with input: " + mcc);
        if (mcc != null) {
            // Remove any non-digit characters
            String digits = mcc.replaceAll("\\D", "");
            try {
                // Input with no digits gives an empty string, which throws here and yields null;
                // so does a number too large for an int.
                int mccInt = Integer.parseInt(digits);
                // %03d sets only a minimum width: "1" becomes "001", "310" stays "310", and "01"
                // and "001" both become "001".
                String paddedMcc = String.format("%03d", mccInt);
                Log.d("ApnUtils", "Normalized MCC: " + paddedMcc);
                return paddedMcc;
            } catch (NumberFormatException e) {
                Log.e("ApnUtils", "Invalid MCC format: " + mcc, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Pads the MNC with leading zeros so that it has at least 3 digits.
     *
     * @param mnc The raw MNC string.
     * @return The normalized MNC string.
     */
    private String padMnc(String mnc) {
        Log.d("ApnUtils", "padMnc() called with input: " + mnc);
        if (mnc != null) {
            // Remove any non-digit characters
            String digits = mnc.replaceAll("\\D", "");
            try {
                // Same rules as padMcc: no digits or overflow gives null.
                int mncInt = Integer.parseInt(digits);
                // Two- and three-digit forms with leading zeros compare equal after this, for
                // example "01" and "001" both become "001".
                String paddedMnc = String.format("%03d", mncInt);
                Log.d("ApnUtils", "Normalized MNC: " + paddedMnc);
                return paddedMnc;
            } catch (NumberFormatException e) {
                Log.e("ApnUtils", "Invalid MNC format: " + mnc, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Called when the APN settings could not be determined automatically; currently it only logs.
     */
    private void promptUserForApnSettings() {
        Log.d("ApnUtils", "promptUserForApnSettings() called.");
    }

    /**
     * Saves the APN settings to SharedPreferences.
     *
     * @param apnSettings A HashMap containing the APN settings.
     */
    private void saveApnSettings(HashMap<String, String> apnSettings) {
        Log.d("ApnUtils", "saveApnSettings() called.");
        SharedPreferences preferences = context.getSharedPreferences("MMSSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Log.d("ApnUtils", "Saving APN settings to SharedPreferences.");
        // Only keys in the map are written; any other stored keys keep their old values.
        for (Map.Entry<String, String> entry : apnSettings.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
            Log.d("ApnUtils", "Saved APN setting: " + entry.getKey() + " = " + entry.getValue());
        }
        // apply writes in the background and reports no failure.
        editor.apply();
        Log.d("ApnUtils", "APN settings have been saved to SharedPreferences.");
        // Check that all required settings are present
        if (apnSettings.get("mmsc").isEmpty() || apnSettings.get("proxy").isEmpty() || apnSettings.get("port").isEmpty()) {
            Log.e("ApnUtils", "Critical APN settings are missing or incomplete.");
            promptUserForApnSettings();
        } else {
            Log.d("ApnUtils", "All critical APN settings are present.");
        }
    }

    /**
     * Initializes the APN settings by retrieving MCC/MNC, finding matching APN, and saving to SharedPreferences.
     * If no matching APN settings are found, it falls back to promptUserForApnSettings().
     */
    public void initializeApnSettings() {
        Log.d("ApnUtils", "initializeApnSettings() called.");
        try {
            String[] mccMnc = getMccMnc();
            String mcc = mccMnc[0];
            String mnc = mccMnc[1];

            // Log retrieved MCC and MNC for debugging
            if (mcc != null && mnc != null) {
                Log.d("ApnUtils", "Retrieved MCC: " + mcc + ", MNC: " + mnc);
            } else {
                Log.e("ApnUtils", "Failed to retrieve MCC or MNC. MCC: " + mcc + ", MNC: " + mnc);
            }

            // The lookup runs only when both codes are known.
            if (mcc != null && mnc != null) {
                HashMap<String, String> matchedApnSettings = findMmsApnSettings(mcc, mnc);
                if (matchedApnSettings != null && !matchedApnSettings.isEmpty()) {
                    Log.d("ApnUtils", "Matched APN settings: " + matchedApnSettings.toString());
                    saveApnSettings(matchedApnSettings);
                    Log.d("ApnUtils", "APN settings successfully saved to SharedPreferences.");
                    // Returning here is the only path that skips the prompt.
                    return;
                } else {
                    Log.e("ApnUtils", "No matching APN settings found for MMS with MCC: " + mcc + " and MNC: " + mnc);
                }
            }

            // If no matching APN settings are found or MCC/MNC retrieval failed, prompt the user
            promptUserForApnSettings();
        } catch (Exception e) {
            // Any runtime failure, including one from saveApnSettings, also falls back to the
            // prompt.
            Log.e("ApnUtils", "Exception in initializeApnSettings()", e);
            promptUserForApnSettings();
        }
    }
}
