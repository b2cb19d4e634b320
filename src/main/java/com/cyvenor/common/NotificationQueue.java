/*
 * Holds outgoing notifications as a JSON array in SharedPreferences under prefsKey and delivers
 * them from a background thread that POSTs each one to its install URL. enqueue appends and saves,
 * then makes sure the sender thread is running; startIfPending starts it only when stored items
 * exist. Each pass of the thread loads the store, sends, and rewrites the store with only the
 * items that ask to be kept, then sleeps and stops once the store is empty. threadLock keeps
 * enqueue from running in the middle of a send pass, and storeLock guards each single read or
 * write of the preferences.
 */
package com.cyvenor.common;

import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationQueue {

    private SharedPreferences prefs;
    /**
     * Candidate types for decoding; every stored JSON object is offered to each class's static
     * buildFromJSON.
     */
    private List<Class<?>> notificationClasses = null;
    private Thread senderThread = null;
    private HttpClient httpClient = null;
    /**
     * Pause between send passes; a value of 0 makes the sender thread exit at once without
     * sending.
     */
    private long sleepMillis;
    private String prefsKey;
    /**
     * Held across a whole load-send-save pass and around enqueue's load-append-save, so a newly
     * enqueued item cannot be overwritten by a pass that loaded the old list.
     */
    private Object threadLock = new Object();
    private Object storeLock = new Object();

    public NotificationQueue(List<Class<?>> notificationClasses,  
            SharedPreferences prefs, String prefsKey, long sleepMillis) {
        this.notificationClasses = notificationClasses;
        this.httpClient = new HttpClient();
        this.prefs = prefs;
        this.prefsKey = prefsKey;
        this.sleepMillis = sleepMillis;
    }
        
    /**
     * Intended for startup: restarts delivery of items left in the store, and does nothing when a
     * live sender exists or the store is empty.
     */
    public synchronized void startIfPending() {
        synchronized (threadLock) {
            if (senderThread == null || !senderThread.isAlive()) {
                if (hasPending()) {
                    startThread();
                }
            }
        }
    }
          
    private boolean hasPending() {
        synchronized (threadLock) {
            return !this.loadPending().isEmpty();
        }
    }

    /**
     * Persists the notification before starting the thread, so it survives even if the thread
     * exits or the process ends before sending.
     */
    public void enqueue(Notification notification) {
        synchronized (threadLock) {
            List<Notification> list = this.loadPending();
            DebugLog.debug(NotificationQueue.class.toString(),
                    "Add this notification to the list " + notification.getTag());
            list.add(notification);
            this.saveAll(list);            
            startThread();
        }
    }
    
    /**
     * Callers must hold threadLock; the isAlive check prevents a second sender from running while
     * one is active.
     */
    private void startThread() {
        if (senderThread == null || !senderThread.isAlive()) {
            senderThread = new SendThread();
            senderThread.start();
        }        
    }
    
    /**
     * Returns an empty list when the key is missing or empty. A JSONException stops decoding at
     * that element but keeps the items already decoded. Every class whose buildFromJSON returns
     * non-null adds its result, so the list is built class by class for each element.
     */
    private List<Notification> loadPending() {
        synchronized (storeLock) {
            List<Notification> notifications = new ArrayList<Notification>();
            String persistence = prefs.getString(prefsKey, "");
            if (persistence.length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(persistence);                    
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        Notification notification = null;
                        for (Class<?> notificationClass : notificationClasses) {
                            notification = decodeNotification(notificationClass, 
                                    jsonArray.getJSONObject(i));
                            if (notification != null) {
                                notifications.add(notification);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    DebugLog.debug(NotificationQueue.class.toString(),
                            "Failed to decode stored JSON Object", ex);
                }
            }
            return notifications;
        }
    }
    
    /**
     * Returns null when the class has no public buildFromJSON, when the call throws, or when the
     * method itself returns null; the error is logged and swallowed.
     */
    private Notification decodeNotification(Class<?> notificationClass, JSONObject jsonObject) {
        Notification notification = null;
        
        try {
            // The notification classes are package-private, so the method is made accessible.
            Method buildFromJSON = notificationClass.getMethod("buildFromJSON", JSONObject.class);
            buildFromJSON.setAccessible(true);
            notification = (Notification) buildFromJSON.invoke(null, jsonObject);
        } catch (Exception ex) {
            DebugLog.debug(NotificationQueue.class.toString(), "Error when instantiate from JSON", ex);
        }
            
        return notification;
    }
    
    /**
     * Replaces the whole stored array; a null or empty list stores "[]", which loadPending decodes
     * to an empty list. commit writes synchronously.
     */
    private void saveAll(List<Notification> notifications) {
        synchronized (storeLock) {
            JSONArray jsonArray = new JSONArray();
            if (notifications != null) {
                for (Notification notification : notifications) {
                    JSONObject jsonObject = notification.toJson();
                    jsonArray.put(jsonObject);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefsKey, jsonArray.toString());
            editor.commit();
        }
    }

    /**
     * Validity and creation time are compared in seconds; a validity of 0 or less never expires.
     * Example: validity 60, created at 100, now 170 gives 60 - 70 = -10, so the item is expired.
     */
    private boolean isExpired(Notification notification) {
        // Check if notification is too old
        long ttl = notification.getValidity();
        if (ttl > 0) {
            final long now = System.currentTimeMillis() / 1000;
            long createdAt = notification.getCreationTime();
            if ((ttl - (now - createdAt)) <= 0) {
                DebugLog.debug(NotificationQueue.class.toString(), 
                        "This notification " + notification.getTag() + " is too old");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Success requires both HTTP 200 and a result code equal to the string "200"; only then is
     * onNotified given the response JSON. Otherwise the server's no-retry flag is recorded, and a
     * transport ApiException always marks the item as retryable.
     */
    private boolean send(Notification notification) {

        final String json  = notification.toQueryString();

        try {
            
            HttpClient.HttpResponse response = httpClient.request(notification.getInstallUrl(), json, 
                    "application/json", "POST");
            String successStatus = String.valueOf(HttpURLConnection.HTTP_OK);
            if (response.statusCode == HttpURLConnection.HTTP_OK 
                    && response.resultCode.equals(successStatus)) {
                notification.onNotified(response.json);
                return true;
            } else {
                DebugLog.error(NotificationQueue.class.toString(), "Notification failed"
                        + " - no retry ? " + response.noRetry);
                notification.setNoRetry(response.noRetry);
            }            
            
        } catch (ApiException ex) {
            notification.setNoRetry(false);
            DebugLog.debug(NotificationQueue.class.toString(), "Notification failed", ex);
        }

        return false;
    }

    /**
     * Items that are expired, or that report shouldSave false after sending, are left out of
     * toSave. Because saveAll overwrites the store, leaving them out removes them.
     */
    private void sendPending() {
        
        List<Notification> notifications = loadPending();
        
        // Stays empty on an empty store because of the early return, so an empty store is never
        // rewritten.
        List<Notification>  toSave = new ArrayList<Notification>();
        
        if (notifications.isEmpty()) {
            return;
        }
        
        DebugLog.debug(NotificationQueue.class.toString(), "********* There are "  
                + notifications.size() + " notifications to send *********");
        
        for (Notification notification : notifications) {
            DebugLog.debug(NotificationQueue.class.toString(), 
                    "---> Try to notify : " + notification.getTag());
            if (isExpired(notification)) {
                continue;
            }
            boolean success = true;
            // Sends the same notification again while each send succeeds and isEligible, which sees
            // the whole batch, allows it. The first failure ends the loop.
            while (success && notification.isEligible(notifications)) {
                success = send(notification);
            }
            if (notification.shouldSave()) {
                toSave.add(notification);
                DebugLog.debug(NotificationQueue.class.toString(),
                        "-x- Notification failed : " + notification.getTag());
                continue;
            }
            DebugLog.debug(NotificationQueue.class.toString(),
                    "-o- Notification succeed : " + notification.getTag());
        }


        // Runs even when every item succeeded, which writes an empty array and lets the thread's
        // next hasPending check end the loop.
        saveAll(toSave);
    }

    final class SendThread extends Thread {
        @Override
        public void run() {
            // Runs one step below normal priority so that delivery yields to foreground work.
            setPriority(NORM_PRIORITY - 1);
            if (sleepMillis == 0) {
                DebugLog.error("Error in initialization of notification thread");
                DebugLog.error(NotificationQueue.class.toString(), 
                        "Notification thread can't be started "
                        + "because sleep time is set to 0");
                return;
            }
            
            // Starts true, so at least one pass runs before the store is checked.
            boolean hasPending = true;            
            while (hasPending) {
                
                synchronized (threadLock) {
                    sendPending();
                }
                
                try {
                    
                    DebugLog.debug(NotificationQueue.class.toString(), 
                            "********* Sleeping " + sleepMillis + " ms *********");
                    Thread.sleep(sleepMillis);
                    
                } catch (InterruptedException ex) {
                    DebugLog.debug(NotificationQueue.class.toString(), 
                            "Exception in notification thread why waiting for next loop", ex);
                }
                
                synchronized (threadLock) {
                    hasPending = hasPending();
                    if (hasPending) {
                        DebugLog.debug(NotificationQueue.class.toString(), 
                                "Will continue : Still to notify");
                    } else {
                        DebugLog.debug(NotificationQueue.class.toString(), 
                                "Will finish : No more to notify");
                        // A notification enqueued from now on starts a new sender
                        senderThread = null;
                    }
                }
            }
        }
    }
}
