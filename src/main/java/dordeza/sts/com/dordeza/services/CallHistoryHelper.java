/*
 * Finds recently or frequently called numbers from the device's contacts and call log, looks up
 * display names, and invites chosen numbers to the app. getFrequentContactMap is the ranking entry
 * point: it calls getFrequentContacts, which counts calls per number from the call log, newest
 * first. When the call-log permission is missing, getFrequentContacts falls back to
 * getRecentPhoneContacts instead. Either way the result is a TreeMap keyed by a per-number double,
 * which getFrequentContactMap reads in descending key order. sendInvites messages each number with
 * randomly worded text outside US networks, and on US networks opens a share page listing the
 * numbers instead. Most failures are logged or swallowed, so callers get partial or empty results
 * rather than exceptions.
 */
package dordeza.sts.com.dordeza.services;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.DordezaMainActivity;
import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * The logger used by both the static and instance methods is not declared here and comes from
 * Loggable; the only field is the static log tag.
 */
public class CallHistoryHelper implements Loggable {
private static String logTag = CallHistoryHelper.class.getSimpleName();

    /**
     * Returns the digits of the first contact phone row whose last-contacted time lies within the
     * past seconds, or "" when nothing matches. Example: seconds 60 keeps rows contacted in the
     * last 60000 ms, and a stored "+1 (555) 010-2030" comes back as "15550102030". The query has
     * no sort order, so with several matches the row returned is whichever the provider lists
     * first.
     */
    public static String getLastCalledNumber(Context context,int seconds) {
        String lastCalledNo = "";
        try {
            ContentResolver cr = context.getContentResolver();
            long ts = System.currentTimeMillis() - seconds * 1000;
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED + ">" +ts, null,null);
            int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (phones.moveToFirst()) {
                String phoneNumber = phones.getString(phoneIdx);
                logger.info(logTag,"Last called Phone no is "+phoneNumber+" for "+seconds);
                lastCalledNo = phoneNumber.replaceAll("\\D", "");
                // The analytics event fires only for results longer than five digits, tagged with
                // the device manufacturer in lower case.
                if(lastCalledNo!=null && lastCalledNo.length()>5){
                    AnalyticsTracker.getInstance().trackEvent(context, FirebaseAnalytics.getInstance(context), "dordeza","CallLogHistoryApp",
                            Build.MANUFACTURER.toLowerCase());
                }
            }
            phones.close();

        } catch(Exception e) {
            // A null cursor or null number also lands here, and the method returns whatever
            // lastCalledNo held: "" unless the digits were already stored before the failure.
            logger.error(logTag,"Contacts read error "+e.toString());
        }
        return lastCalledNo;
    }


    /**
     * Counts calls per number string exactly as stored, then re-keys each number by its count as a
     * double so the TreeMap sorts by frequency. "+15550100" and "5550100" therefore count as
     * separate numbers.
     */
    private TreeMap getFrequentContacts(Context c) {
        Hashtable<String,String> contactHash= new Hashtable<String,String>();
        LinkedHashMap<String,Integer> retMap=new LinkedHashMap<String,Integer>();
        TreeMap<Double,String> retTreemap=new TreeMap<Double,String>();
        try {
            String[] strFields = {
                    android.provider.CallLog.Calls.NUMBER,
                    android.provider.CallLog.Calls.TYPE,
                    android.provider.CallLog.Calls.CACHED_NAME,
                    android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
                    android.provider.CallLog.Calls.DATE,
                    android.provider.CallLog.Calls.DURATION,
                    android.provider.CallLog.Calls.CACHED_NUMBER_LABEL,
                    android.provider.CallLog.Calls.NUMBER
            };

            // From Android M the call-log permission is granted at run time. Without it, the
            // ranking comes from contacts reached in the past week, keyed by row position rather
            // than by call count.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(c, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                retTreemap = getRecentPhoneContacts(c);
                return retTreemap;
            }
            // Newest calls come first, so retMap, a LinkedHashMap, keeps numbers in the order of
            // their latest call. That order decides which of several numbers with the same count
            // gets the whole-number key later.
            Cursor mCursor = c.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, strFields, null, null,android.provider.CallLog.Calls.DATE + " DESC");
            int number = mCursor.getColumnIndex( android.provider.CallLog.Calls.NUMBER );
            int type = mCursor.getColumnIndex( android.provider.CallLog.Calls.TYPE );
            int date = mCursor.getColumnIndex( android.provider.CallLog.Calls.DATE);
            int duration = mCursor.getColumnIndex( android.provider.CallLog.Calls.DURATION);
            int count=0;
            while (mCursor.moveToNext()) {
                String phNumber = mCursor.getString(number);
                String callType = mCursor.getString(type);
                String callDate = mCursor.getString(date);
                // A null or non-numeric date or type throws outside the inner try. The outer catch
                // then returns the still-empty TreeMap.
                Date callDayTime = new Date(Long.valueOf(callDate));
                String callDuration = mCursor.getString(duration);
                int dircode = Integer.parseInt(callType);
                int pcount=1;
                try {
                    // Numbers of five or fewer characters after trimming are skipped. A null
                    // number throws and is skipped by the inner catch.
                    if(phNumber.trim().length()>5) {
                        if (retMap.containsKey(phNumber)) {
                            try {
                                // Example: a number already counted twice is stored with 3.
                                pcount = retMap.get(phNumber) + 1;
                            } catch (Exception e) {
                                //Nothing to DO
                            }
                        }
                        contactHash.put("" + count, phNumber);
                        retMap.put(phNumber, pcount);
                    }
                }catch(Exception e) {
                    //Nothing to do
                }
                count+=1;
            }
            mCursor.close();
            try {
                logger.info(logTag, "Frequent contacts size is " + retMap.size());
                logger.info(logTag, "Frequent contacts size is " + retMap.toString());
                Iterator it = retMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String key=(String)pair.getKey();
                    int value=(Integer)pair.getValue();
                    // Example: counts A=3, B=1, C=3, iterated in that order, give key 3.0 for A,
                    // 1.0 for B and a drawn key such as 3.2741 for C.
                    Double value2=(double)value;
                        // equal call counts get a random fraction so every number keeps its own key,
                        // drawn again while it matches a key already taken
                        while (retTreemap.containsKey(value2)) {
                            Random r = new Random();
                            // Six draws of 0 to 998 each sum to 0..5988, and that sum is read as
                            // the fraction digits, so the key stays below value+1. Example: value
                            // 3 with sum 2741 gives 3.2741. Sum 0 gives 3.0, and sums such as 50
                            // and 500 both read as .5, so the loop draws again whenever the result
                            // is taken.
                            double rand = Double.parseDouble(value+"."+(r.nextInt(999) + r.nextInt(999) + r.nextInt(999) + r.nextInt(999) + r.nextInt(999) + r.nextInt(999)));
                            value2=rand;
                        }
                        retTreemap.put(value2, key);
                }
                logger.info(logTag, "Frequent retTreemap size is " + retTreemap.size());
                logger.info(logTag, "Frequent retTreemap size is " + retTreemap.toString());
            } catch (Exception e) {
                logger.error(logTag, e.toString());
            }
        }catch (Exception e) {

        }
        return retTreemap;
    }
    /**
     * Fallback ranking from phone rows of contacts reached in the last seven days (86400000 ms per
     * day times 7), keyed 0.0, 1.0, 2.0 by row position. The counter also advances for skipped
     * rows, so keys can have gaps. getFrequentContactMap reads the keys in descending order, so
     * later rows come first.
     */
    private TreeMap getRecentPhoneContacts(Context c) {
        TreeMap<Double,String> contactHash=new TreeMap<Double,String>();
        try {
            ContentResolver cr = c.getContentResolver();
            long ts = System.currentTimeMillis() - 86400000 * 7;
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED + ">" +
                            ts, null,
                    null);
            int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            double count=0;
            while (phones.moveToNext()) {
                // A null HAS_PHONE_NUMBER value fails to parse and leaves the loop through the
                // outer catch, so the method returns only the entries gathered so far.
                if (Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {
                    String phoneNumber = phones.getString(phoneIdx);
                    logger.info(logTag,"Phone no is "+phoneNumber);
                    // Only digits are kept here, whereas getFrequentContacts keeps each number as
                    // stored in the call log.
                    contactHash.put(count,phoneNumber.replaceAll("\\D", ""));
                }
                count+=1.0;
            }
            phones.close();

        } catch(Exception e) {
            logger.error(logTag,"Contacts read error "+e.toString());
        }
        return contactHash;
    }

    /**
     * Returns the display name of a contact whose stored number contains num, or num itself when
     * nothing matches or the query fails. " LIMIT 1" appended to the name sort yields at most the
     * alphabetically first match. Since num goes into a LIKE pattern, % or _ in it act as
     * wildcards, and separators in the stored number must match as well.
     */
    public String getContactName(String num,Context context){
        try {
            String byphonenumber = ContactsContract.CommonDataKinds.Phone.NUMBER + " " + "like ?";
            String[] byphonenumberArgs = {"%" + num + "%"};
            Cursor people = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    byphonenumber, byphonenumberArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +
                            "  LIMIT 1");
            while (people.moveToNext()) {
                int nameFieldColumnIndex = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = people.getString(nameFieldColumnIndex);
                num=name;
                break;
            }
            people.close();
        }catch(Exception e) {
            //Nothing to do
        }
        return num;
    }
    /**
     * Turns the ranking into an ordered map of each number to itself, highest key first. Keys
     * A=3.0, C=3.2741 and B=1.0 give the order C, A, B, so tied numbers with drawn keys precede
     * the one holding the whole key. A number put twice from the contact fallback keeps the
     * position of its first, higher-key put.
     */
    public Map<String,String> getFrequentContactMap(Context c){
        Map<String,String> cmap=new LinkedHashMap<String, String>();
        try {
            TreeMap<Double,String> contactHash = getFrequentContacts(c);
            Iterator it=contactHash.descendingKeySet().iterator();
            while(it.hasNext()) {
                Double keyd=(Double)it.next();
                try {
                    String key=contactHash.get(keyd);
                    cmap.put(key, key);
                }catch(Exception e) {
                    //Nothing to do
                }
            }
        }catch(Exception e) {
            //Nothing to do
        }
        return cmap;
    }
    /**
     * Opens the share page with phone, encoded, as a query parameter. A non-DordezaMainActivity
     * makes the cast throw, which is logged and no page opens.
     */
    public void openShareLink(String phone,Activity activity) {
        try {
            DordezaMainActivity v = (DordezaMainActivity) activity;
            // Uri.encode turns "+" in numbers into %2B.
            String link = "http://share.example/WringJAXRS_Buddy/pages/branchio_dordeza.html?phoneno=" + Uri.encode(phone);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // The activity is started from the application context, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(intent);
        }catch (Exception e) {
            logger.error(logTag,e.toString());
        }
    }
    /**
     * Sends one invite per key of contactHash; the values are ignored, and Hashtable yields the
     * keys in no set order. A message goes out only when the "smsfcmid" setting is longer than
     * five characters and the network is not a US one. Every normalized number, sent or not, is
     * collected for the share page opened on US networks.
     */
    public void sendInvites(Hashtable contactHash,String countryCode,Context c,Activity a) {
        Enumeration thisEnum = contactHash.keys();
        String inviteMessage=countryCode;
        String shareLink;
        String fcmid="";
        String sentToNumbers="";
        while (thisEnum.hasMoreElements()) {
            String thisKey = thisEnum.nextElement().toString();
            String dPhone = DordezaUtils.normalizePhone(c, thisKey);
            // Read again for each contact; it gates sending and is passed to the batch send.
            fcmid=DordezaUtils.getSetting(c,"smsfcmid");
            if(fcmid.length()>5){
                if(!DordezaUtils.isUsNetwork(c)) {
                    try {
                        String[] a1=new String[12];
                            a1[0]="Welcome to the age of VIDEO VOICEMAIL";
                            a1[1]="Send VIDEO VOICE MSGS to your missed contacts";
                            a1[2]="No More missed calls; Send Video as your message for free";
                            a1[3]="Free Video Voice mail service for 135 countries";
                            a1[4]="Free Video voice mails service in India for all networks";
                            a1[5]="Indiawide Free VIDEO Voicemail in Android";
                            a1[6]="Send VIDEO Voicemail anywhere in India using your Android ";
                            a1[7]="Free VIDEO VoiceMessaging Service for India";
                            a1[8]="Free VIDEO MAIL service in India for all networks";
                            a1[9]="No More unknown Missed Calls.Send Free VIDEO Msgs";
                            a1[10]="Get Video Voicemail service for India;Set your own VoiceMail Greeting. ";
                            a1[11]="India needs VIDEO Voicemail.Send Video Messages to your missed contacts";
                        String[] a2=new String[9];
                            a2[0]="Download DordeZa ";
                            a2[1]="Try DordeZa ";
                            a2[2]="Install DordeZa ";
                            a2[3]="Free App DordeZa ";
                            a2[4]="DordeZa App ";
                            a2[5]="Use DordeZa ";
                            a2[6]="Its Free DordeZa";
                            a2[7]="DordeZa Visual Voicemail ";
                            a2[8]="Free Visual Voicemail";
                        // Example: indices 4 and 2 give "Free Video voice mails service in India
                        // for all networks;Install DordeZa " followed by a space and the share
                        // link.
                        Random r = new Random();
                        int headlineIndex=r.nextInt(a1.length);
                        int callToActionIndex=r.nextInt(a2.length);
                        shareLink=c.getString(R.string.share_link);
                        inviteMessage=a1[headlineIndex]+";"+a2[callToActionIndex]+" "+shareLink;
                        // For numbers without +91, every "India" becomes "World", so the example
                        // reads "service in World", and "Indiawide" becomes "Worldwide".
                        if(!dPhone.contains("+91")) {
                            inviteMessage=inviteMessage.replaceAll("India","World");
                        }
                    }catch(Exception e){}
                    // If building the text throws, the previous message is sent; for the first
                    // contact that is countryCode.
                    logger.info(logTag, dPhone + ":" + inviteMessage);
                    DordezaUtils.sendFcmBatchWithRetry(c,fcmid,
                            "vomailsms",inviteMessage,dPhone);
                }
            }
            // Numbers are joined with "-" here and with "!" in the link. Example: +15550100 and
            // +15550101 give "+15550100-+15550101-", then "+15550100!+15550101!".
            sentToNumbers=sentToNumbers+dPhone+"-";
        }
       if(DordezaUtils.isUsNetwork(c)){
            openShareLink(sentToNumbers.replace("-","!"),a);
       }
    }
}
