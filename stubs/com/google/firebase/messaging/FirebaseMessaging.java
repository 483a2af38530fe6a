/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose push service cannot be
 * reached here. It offers only the members the app calls: getInstance(), subscribeToTopic, unsubscribeFromTopic
 * and getToken(), each answering with a real, completed com.google.android.gms.tasks.Task (play-services-tasks).
 * The topics this process is subscribed to are kept and can be read back with getSubscribedTopics().
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = Collections.synchronizedSet(new TreeSet<>());
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }

    /** The topics this process is subscribed to, sorted. */
    public static Set<String> getSubscribedTopics() {
        synchronized (TOPICS) {
            return new TreeSet<>(TOPICS);
        }
    }

    private static Task<Void> change(String topic, boolean subscribe) {
        if (subscribe) {
            TOPICS.add(topic);
        } else {
            TOPICS.remove(topic);
        }
        return Tasks.forResult(null);
    }
}
