/*
 * Runs audio playback as an Android bound service. Clients bind and get the ServiceBinder, then
 * either register a playback listener or fetch the service and call its channel, volume,
 * selection, fade and transport methods, which all forward to one AudioMixer. The mixer is created
 * in onCreate and released and nulled in onDestroy, so only setPlaybackListener checks for a
 * missing mixer. When a start or resume leaves the mixer playing, the service goes to the
 * foreground with a notification whose action comes back through onStartCommand, while pause and
 * stop leave the foreground.
 */
package dorvolor.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import dorvolor.pack.ActivityMain;
import dorvolor.pack.DummyActivity;
import dorvolor.pack.R;
import dorvolor.pack.Utils;

public class AudioService extends Service {
    private final IBinder mBinder = new ServiceBinder();
    private AudioMixer mMixer;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMixer = new AudioMixer(getApplicationContext(), null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the pause action is handled, and only by rebroadcasting it: the mixer is not paused
        // here. Any other intent, or a null one as on a sticky restart, is ignored.
        if ((intent != null) && (Utils.NOTIFICATION_PAUSE_ACTION.equals(intent.getAction())
           )) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Utils.NOTIFICATION_PAUSE_ACTION);
            this.sendBroadcast(broadcastIntent);
        }
        // START_STICKY: the system recreates the service after killing it, possibly with a null
        // intent.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, since there is
        // no calling task for it to join.
        Intent intent = new Intent(AudioService.this, DummyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Composition Mixer methods
    public void addChannel(AudioPlayList.PlayItem pi) {
        mMixer.addChannel(pi);
    }


    public void startChannel(int pID, boolean delayed, boolean useOMX) {
        mMixer.startChannel(pID, delayed, useOMX);
        checkStartNotification();
        Log.w(getClass().getName(), "Start channel...!");
    }
    public void removeChannel(int pID) {
        mMixer.removeChannel(pID);
    }

    public void clean() {
        // mMixer stays set after this, so onDestroy later calls release on the same mixer again.
        mMixer.release();
    }

    public class ServiceBinder extends Binder {

        public void setPlaybackListener(IPlaybackListener pPlaybackListener) {
            // Guarded because a client can still hold the binder after onDestroy has nulled
            // mMixer.
            if (mMixer != null) {
                mMixer.setChannelListener(pPlaybackListener);
            }
        }

        public AudioService getService() {
            return AudioService.this;
        }
    }

    // Control methods

    public float getVolume() {
        return mMixer.getVolume();
    }

    public void setVolume(float pVolume) {
        mMixer.setVolume(pVolume);
    }

    public float getVolumeRate() {
        return mMixer.getSelectedVolumeRate();
    }

    public void setVolumeRate(float prate) {
        mMixer.setSelectedVolumeRate(prate);
    }

    public boolean selectChannel(int pID) {
        return mMixer.selectChannel(pID);
    }

    public void removeSelection() {
        mMixer.removeSelectedion();
    }

    public boolean hasSelection() {
        return mMixer.hasSelection();
    }

    public void setChannelFq(int fq, int base) {
        mMixer.setSelectedFq(fq, base);
    }
    
    public void FadeIn(int seconds){
    	mMixer.FadeIn(seconds);
    }
    
    public void FadeOut(int seconds){
    	mMixer.FadeOut(seconds);
    }


    // Transport methods
    private void checkStartNotification() {
        // Reads the mixer state after the call instead of assuming success, so a start that leaves
        // nothing playing posts no notification.
        if (mMixer.isPlaying()) {
            startNotification();
        }
    }

    // start service in the foreground, notify the user that we're playing in the background
    private void startNotification() {
        // The PendingIntent to launch our activity if the user selects this notification
        Intent i = new Intent(this, ActivityMain.class);
        // With both flags, tapping the notification brings an existing ActivityMain to the top and
        // reuses it instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

        // The action targets this service itself, so a tap arrives in onStartCommand with the
        // pause action, which then rebroadcasts it.
        Intent pauseIntent = new Intent(this, AudioService.class);
        pauseIntent.setAction(Utils.NOTIFICATION_PAUSE_ACTION);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        Resources res = getResources();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setTicker("Playing...");
        builder.setSmallIcon(R.drawable.notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher));
        builder.setWhen(System.currentTimeMillis());
        // Title and text are looked up by name at runtime. If either string is missing,
        // getIdentifier returns 0 and getText throws Resources.NotFoundException.
        builder.setContentTitle(res.getText(res.getIdentifier("notification_title", "string",
                this.getPackageName())));
        builder.setContentText(res.getText(res.getIdentifier("notification_details", "string",
                this.getPackageName())));
        builder.setContentIntent(pi);

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setPriority(Notification.PRIORITY_HIGH);

        builder.addAction(R.drawable.ic_media_stop, "\u5173\u95ed", pendingPauseIntent);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR stops the user's clear-all action from removing the notification while
        // playback runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(1338, notification);
    }

    public boolean isPlaying() {
        return mMixer.isPlaying();
    }

    public void resumePlayback() {
        mMixer.resume();
        checkStartNotification();
        Log.w(getClass().getName(), "Resume playback...!");
    }

    public void startPlayback(boolean useOMX) {
        mMixer.start(useOMX);
        checkStartNotification();
        Log.w(getClass().getName(), "Start playback...!");

    }

    public void pausePlayback() {
        mMixer.pause();
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
        Log.w(getClass().getName(), "Stop playback...!");
    }

    public void stopPlayback() {
        mMixer.stop();
        Log.w(this.getClass().getName(), "Got to stop()!");
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMixer != null) {
            // The finally block nulls mMixer even if release throws, so later binder calls see
            // null.
            try {
                mMixer.release();
            } finally {
                mMixer = null;
            }
        }
    }


}
