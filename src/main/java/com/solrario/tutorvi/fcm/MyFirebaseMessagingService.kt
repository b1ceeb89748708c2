/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a single ChatListData, then
 * posts it as a notification. The data comes from the JSON under "service_data" in the data
 * payload, or from the notification title and body when the data payload is empty.
 * sendNotification picks the launch activity by whether this package has a foreground process. It
 * then checks Constants.isUseChatSeq to decide whether to post, and when it posts it saves and
 * applies the badge count, briefly wakes the screen, and posts one notification per chat room.
 * onNewToken hands each refreshed token to sendRegistrationToServer.
 */
package com.solrario.tutorvi.fcm

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.ArraySet
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.splash.SplashActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferenceMgr

import java.util.Arrays

import me.leolin.shortcutbadger.ShortcutBadger

class MyFirebaseMessagingService : FirebaseMessagingService() {

    var uniId = 0
    companion object {
        private const val TAG = "MyFirebaseMsgService"
   }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        //google 으로 부터 메시지를 받으면 해당 메서드가 호출 된다.
        //메시지가 전달되면 호출 된다.

        val gson = Gson()

        // Stays null when there is no usable data and no notification payload; sendNotification
        // then builds an intent but posts nothing.
        var chatListPushData : ChatListData? = null

        Log.d(TAG, "From: ${remoteMessage.from}")

        // 1. 데이터 페이로드가 포함 된 메시지를 수신한 경우 : ( not notification )
        remoteMessage.data?.isNotEmpty()!!
        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        if(remoteMessage.data.isNotEmpty()) {
            // Gson returns null for a null string, so data without a "service_data" key leaves
            // this null, while malformed JSON throws and ends the handler.
            chatListPushData = gson.fromJson(remoteMessage.data["service_data"], ChatListData::class.java)
        }

        // 2. 알림 페이로드가 포함된 메시지
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            //1번의 데이터와 비교해서, 1번에 대한 데이터가 없으면
            // 데이터 페이로드가 모두 비여 있을경우
            if (remoteMessage.data.isNullOrEmpty()) {
                chatListPushData = ChatListData().apply {
                    // toString on a null title or body yields the text "null", which is what the
                    // notification would then show.
                    title = it.title.toString()
                    body = it.body.toString()
                }
            }
        }

        // 수신 완료
        sendNotification(chatListPushData)
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        sendRegistrationToServer(token)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendNotification(pushData:ChatListData?) {

        // 앱이 포그라운드에 없으면 true
        val isApplicationAlive = getActivePackages().none { it == packageName }

        val intent =
            if (isApplicationAlive.not()) {
                // Chosen when the app is in the foreground. The refresh event fires here while the
                // intent is built, before the isUseChatSeq check, so it fires even when that check
                // stops the notification.
                Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    GlobalApplication.setPushRefreshEvent()
                }
            } else {
                Intent(this, SplashActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
            }

        // 푸시에 포함된 데이터 전달
        pushData?.let {
            intent.putExtra(Constants.EXTRA_PUSH_DATA, pushData)
        }

        // The room's acr_seq as request code with FLAG_UPDATE_CURRENT gives each room its own
        // PendingIntent. A newer push for the same room replaces its extras.
        val pendingIntent = PendingIntent.getActivity(this, pushData?.acr_seq ?: 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel id is the app_name string while the channel's visible name is app_title.
        val channelId = getString(R.string.app_name)

        val notificationManager = NotificationManagerCompat.from(this)

        // Worked values: isUseChatSeq 5 with a push for acr_seq 5 posts nothing, while acr_seq 7
        // posts; -1 posts every room; 0 goes to the else branch.
        if(Constants.isUseChatSeq != 0) {
            pushData?.let{
                if(Constants.isUseChatSeq == -1 || Constants.isUseChatSeq != it.acr_seq){
                    val notificationBuilder = NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.android_48_x_48_bl)
                        .setContentTitle(pushData.title)
                        .setContentText(pushData.body)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setGroup("${pushData.acr_seq}")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setColor(getColor(R.color.MainColor))
                        .setColorized(true)
                        .setContentIntent(pendingIntent)

                    // Since android Oreo notification channel is needed.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        val channel = NotificationChannel(channelId, getString(R.string.app_title), NotificationManager.IMPORTANCE_HIGH)
                        channel.lightColor = getColor(R.color.MainColor)
                        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        // Creating a channel whose id already exists does not reset settings the
                        // user has changed, so repeating this on each push is harmless.
                        notificationManager.createNotificationChannel(channel)

                    }

                    val check = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.PushToken)
                    with(check){
                        // The unread total is saved under "BADGE" in the PushToken preferences and
                        // then shown on the launcher icon.
                        setInt("BADGE", pushData.unconfirmedTotalCount)
                    }

                    ShortcutBadger.applyCount(this, pushData.unconfirmedTotalCount )

                    //Wake 하기
                    @Suppress("DEPRECATION")
                    val powerManager: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    val newWakelock =  powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,"WAKELOCK")
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; ON_AFTER_RELEASE keeps
                    // it lit briefly after the immediate release.
                    newWakelock.acquire()
                    newWakelock.release()

                    // Tag acr_seq with id 0 gives one notification per room: a second push for
                    // room 7 replaces the first instead of adding another.
                    notificationManager.notify(pushData.acr_seq.toString(), 0, notificationBuilder.build())

                }
            }
        } else if (pushData != null) {
            // With isUseChatSeq 0, every non-null pushData is posted. A message with neither usable
            // data nor a notification payload posts nothing.
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.android_48_x_48_bl)
                .setContentTitle(pushData.title)
                .setContentText(pushData.body)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setGroup("${pushData.acr_seq}")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setColor(getColor(R.color.MainColor))
                .setColorized(true)
                .setContentIntent(pendingIntent)

            // Since android Oreo notification channel is needed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId, getString(R.string.app_title), NotificationManager.IMPORTANCE_HIGH)
                channel.lightColor = getColor(R.color.MainColor)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)

            }

            // Same badge, wake and posting steps as the filtered branch above.
            val check = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.PushToken)
            with(check){
                setInt("BADGE", pushData.unconfirmedTotalCount)
            }

            ShortcutBadger.applyCount(this, pushData.unconfirmedTotalCount )

            //Wake 하기
            @Suppress("DEPRECATION")
            val powerManager: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            val newWakelock =  powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,"WAKELOCK")
            newWakelock.acquire()
            newWakelock.release()

            notificationManager.notify(pushData.acr_seq.toString(), 0, notificationBuilder.build())
        }
    }

    /**
     * Walks the running processes and collects the packages of those at IMPORTANCE_FOREGROUND; the
     * ArraySet drops packages listed by more than one process.
     */
    private fun getActivePackages(): Array<String> {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val activePackages: MutableSet<String> = ArraySet()
        val activityManagerProcesses = activityManager.runningAppProcesses
        for (process in activityManagerProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(*process.pkgList))
            }
        }
        return activePackages.toTypedArray()
    }

    private fun scheduleJob() {
    }

    private fun sendRegistrationToServer(token: String?) {
        // TODO: Implement this method to send token to your app server.
    }
}
