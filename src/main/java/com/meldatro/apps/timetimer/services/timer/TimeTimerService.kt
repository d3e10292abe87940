/*
 * Runs a countdown timer as an Android service that keeps a foreground notification and ends with
 * a ringtone and vibration. Intents from the app or from notification buttons arrive in
 * onStartCommand, which dispatches on the action to start, pause, resume, stop or move between
 * background and foreground. Timer progress lives in the injected TimerStateViewModel: remainTime,
 * endTime, isFinished and timerState (2 while running, 1 when paused, 0 when stopped). Each state
 * or time change is both broadcast under the TIME_TIMER action and written to that view model.
 * startTimer must set endTime before startTimerTask runs, because every tick reads endTime.
 */
package com.meldatro.apps.timetimer.services.timer

import model.TimerInfo

import viewmodel.TimerStateViewModel

import helper.ActivityHelper

import common.utils.PreferenceUtils

import logger.AppLogger

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.meldatro.apps.timetimer.R
import com.meldatro.apps.timetimer.broadcastreceiver.TimeTimerBroadCastReceiver
import com.meldatro.apps.timetimer.ui.timer.TimeTimerActivity

import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.fixedRateTimer
import kotlin.math.abs
import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

/**
 * Started-only service; timerInfo and the single timerTask hold the session, and notification id 1
 * is shared by the foreground notification, showNotification and stopTimerService.
 */
class TimeTimerService : Service() {

    companion object

    /**
     * Wall-clock time of the last once-per-second refresh; ticks compare against it to throttle
     * updates.
     */
    private var lastTickTime: Long = 0
    /**
     * At most one running ticker; null means not ticking, and startTimerTask only creates a new
     * one when this is null.
     */
    private var timerTask: Timer? = null


    /**
     * Replaced by the TIMER_INFO extra on each start intent; its title and remainingTime feed the
     * notification and resets.
     */
    private var timerInfo : TimerInfo? = TimerInfo()

    private var ringtone: Ringtone? = null

    private lateinit var notificationManager: NotificationManager

    private var vibrator: Vibrator? = null

    private var lastNotificationTime: Long = 0

    /**
     * Shared with the UI through Koin injection; all timer state reads and writes go through it.
     */
    private val timerStateViewModel : TimerStateViewModel by inject()


    /**
     * Binding is not supported, so the service is only driven by start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The notification manager must be set here, because it is lateinit and used by
     * showNotification and stopTimerService; the ringtone and vibrator are prepared once so that
     * finishing only has to play them.
     */
    override fun onCreate() {
        super.onCreate()

        initNotificationManager()

        setupRingtone()

        setupVibrator()

    }

    /**
     * Tears down the ticker, sound, vibration and notification before the service is destroyed.
     */
    override fun onDestroy() {

        stopTimerService()

        super.onDestroy()

    }

    //-----------------------------------------------//
    // Service Methods
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Any exception while handling the intent is printed and the whole service is stopped.
        try {
            intent?.let {

                val bundle = it.extras

                if (bundle != null) {
                    // On API 33+ the typed getParcelableExtra is used; older versions cast with
                    // as?, so a wrong type leaves timerInfo null.
                    if (it.hasExtra("TIMER_INFO")) {
                        val timerInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            it.getParcelableExtra("TIMER_INFO", TimerInfo::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            it.getParcelableExtra<Parcelable>("TIMER_INFO") as? TimerInfo
                        }
                        this.timerInfo = timerInfo
                    }
                }


                // On O+ the service is promoted to foreground first; the toggle is posted to the
                // main looper, so it runs after onStartCommand returns.
                if ((it.action == "com.meldatro.apps.timetimer.TIME_TIMER_START_ACTION")) {
                    AppLogger.log("Received Start Foreground Intent ")

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundNotification()
                    }

                    Handler(Looper.getMainLooper()).post {
                        launchRefreshCoroutine()
                    }
                } else if ((it.action == "com.meldatro.apps.timetimer.TIME_TIMER_RESUME_ACTION")) { // 재개
                    AppLogger.log("Received Resume Foreground Intent ")

                    // Resume sets state 2 before startTimer, which rebuilds endTime from the
                    // paused remainTime, e.g. 42000 ms left at 10:00:00 gives an end at 10:00:42.
                    broadcastTimerState("com.meldatro.apps.timetimer.TIME_TIMER", 2)

                    showNotification("TIME_TIMER_RUNNING")

                    startTimer()
                } else if ((it.action == "com.meldatro.apps.timetimer.TIME_TIMER_RESTART_ACTION")) { // 재시작
                    AppLogger.log("Received ReStart Foreground Intent ")
                } else if ((it.action == "com.meldatro.apps.timetimer.TIME_TIMER_PAUSE_ACTION")) { // 일시정지
                    // Pause broadcasts state 1 and keeps remainTime, so a later resume continues
                    // from it; the notification is then redrawn with a Start button.
                    cancelTimerJob(1)

                    showNotification("TIME_TIMER_RUNNING")

                } else if ((it.action == "com.meldatro.apps.timetimer.TIME_TIMER_STOP_ACTION")) { // 중지(취소)
                    AppLogger.log("Received Stop Foreground Intent ")

                    // Calls startForeground before stopTimerService removes the foreground state
                    // and stops the service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundNotification()
                    }

                    stopTimerService()
                } else if ((it.action == "com.meldatro.apps.timetimer.TIME_TIMER_MOVE_TO_BACKGROUND_ACTION")) { // 백그라운드 이동
                    moveToBackground()
                } else if ((it.action == "com.meldatro.apps.timetimer.TIME_TIMER_MOVE_TO_FOREGROUND_ACTION")) { // 포그라운드 이동
                    moveToForeground()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            postDelayedNoOp()

            stopTimerService()
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated without a new
        // start intent.
        return START_NOT_STICKY
    }

    private fun initNotificationManager() {
        notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java) as NotificationManager
    }

    /**
     * Cancels with state 0, then initTimerUI restores the remaining time from timerInfo, so the UI
     * shows the full duration again.
     */
    private fun stopTimerService() {
        // 취소 알림
        cancelTimerJob(0)

        // 타이머 초기화
        initTimerUI()

        // 벨소리 중지
        stopRingtone()

        // 진동 중지
        stopVibration()

        // Removes the notification, leaves foreground, and stops the service; a visible
        // TimeTimerActivity is then finished with mIsBackPressed cleared.
        notificationManager.cancel(1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }
        stopSelf()

        // TimeTimerActivity 가 표시중이라면 강제이동 처리
        val curActivity = ActivityHelper.getCurrentActivity()
        if (curActivity != null) {
            if (curActivity is TimeTimerActivity) {
                curActivity.takeIf { it.mIsVisibility }?.let {
                    curActivity.mIsBackPressed = false
                    curActivity.finishTimerActivity()
                }
            }
        }
    }

    /**
     * With mIsRestart false the notification gets no action buttons. On Q+ the special-use
     * foreground service type is passed.
     */
    private fun startForegroundNotification(mIsRestart : Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.startForeground(
                1, buildNotification("TIME_TIMER_RUNNING", mIsRestart),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            this.startForeground(
                1, buildNotification("TIME_TIMER_RUNNING", mIsRestart)
            )
        }
    }

    /**
     * 타이머 초기화
     */
    private fun initTimerUI() {
        // Only when the state is already 0 is a non-zero timerInfo.remainingTime broadcast as the
        // new remaining time; state 0 is then broadcast in every case.
        AppLogger.log("initTimerUI - timerState : " + timerStateViewModel.timerState.value)

        if (timerStateViewModel.timerState.value == 0) {

            val remainingTime = timerInfo?.remainingTime ?: 0L
            AppLogger.log("initTimerUI - remainingTime : $remainingTime")

            if (remainingTime != 0L) broadcastRemainTime("com.meldatro.apps.timetimer.TIME_TIMER", remainingTime)
        }

        broadcastTimerState("com.meldatro.apps.timetimer.TIME_TIMER", 0)
    }

    /**
     * 백그라운드
     */
    private fun moveToBackground() {
        // stopForeground(true) also removes the notification, but the ticker keeps running and its
        // per-second showNotification calls post id 1 again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }

    }

    /**
     * 포그라운드
     */
    private fun moveToForeground() {
        // Only a running timer (state 2) is put back into the foreground; a paused or stopped
        // timer stays in the background.
        if (timerStateViewModel.timerState.value == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundNotification()
            }
        }
    }

    /**
     * 시작/일시정지
     */
    private fun toggleStartPause() {
        // State 2 pauses. State 0 resets remainTime from timerInfo, and a remaining time of 0 is
        // broadcast as well. State 1 keeps the paused remainTime. The timer is started in both of
        // the last two cases.
        AppLogger.log(("onClickTimeStartPause : " + timerStateViewModel.timerState.value))

        if ((timerStateViewModel.timerState.value == 2)) { // 일시정지
            AppLogger.log("일시정지")

            pauseTimer()

            showNotification("TIME_TIMER_RUNNING")
        } else { // 시작
            AppLogger.log("타이머 시작")

            if ((timerStateViewModel.timerState.value == 0)) { // 타이머 초기화

                // 타이머 초기화
                initTimerUI()

                val remainingTime = timerInfo?.remainingTime ?: 0L
                broadcastRemainTime("com.meldatro.apps.timetimer.TIME_TIMER", remainingTime)
            }

            // 타이머 시작
            startTimer()
        }
    }

    /**
     * 타이머 일시정지
     */
    private fun pauseTimer() {
        AppLogger.log("pauseTimer")

        // 취소 알림
        cancelTimerJob(1)
    }

    /**
     * 타이머 취소(일시정지, 종료)
     */
    private fun cancelTimerJob(timerType: Int) {
        // The given state is broadcast before the ticker is cancelled; 0 means stopped and 1 means
        // paused.
        AppLogger.log("timerJobCancel")

        broadcastTimerState("com.meldatro.apps.timetimer.TIME_TIMER", timerType)

        timerTask?.cancel()
        timerTask = null

        // 벨소리 중지
        stopRingtone()

        // 진동 중지
        stopVibration()

    }

    /**
     * 타이머 시작
     **/
    private fun startTimer() {
        AppLogger.log("startTimer")

        // remainTime must already be set; the !! throws if the view model has no value, and the
        // exception reaches onStartCommand's catch.
        val endTime = System.currentTimeMillis() + timerStateViewModel.remainTime.value!!

        broadcastEndTime("com.meldatro.apps.timetimer.TIME_TIMER", endTime)

        // Clearing isFinished re-arms the one-shot ringtone and vibration check in the ticker.
        timerStateViewModel.setFinished(false)

        startTimerTask()

        broadcastTimerState("com.meldatro.apps.timetimer.TIME_TIMER", 2)
    }

    private fun startTimerTask(){
        AppLogger.log("startTimerTask")
        // If a ticker already exists, it is cancelled with state 0 instead of a second one being
        // created; startTimer still broadcasts state 2 afterwards.
        if (timerTask == null) { // timerTask 내용이 없을때만 등록할 수 있도록 처리하기 위해서
            AppLogger.log("timerTask == null")

            lastTickTime = System.currentTimeMillis()

            // Fires every 1 ms on a background thread. Each firing posts the work to the main
            // looper, so view model and notification updates happen on the main thread.
            timerTask = fixedRateTimer(initialDelay = 0, period = 1) {
                Handler(Looper.getMainLooper()).postDelayed({
                    var remainTime = 0L


                    // Throttles refreshes to about once a second. For example, with endTime 5000
                    // ms ahead, the first refresh about 1000 ms later sets remainTime near 4000,
                    // and once it goes negative the FINISH channel is used.
                    if (System.currentTimeMillis() - lastTickTime >= 1000) {
                        remainTime = timerStateViewModel.endTime.value!! - System.currentTimeMillis()
                        timerStateViewModel.setRemainTime(remainTime)
                        lastTickTime = System.currentTimeMillis()

                        var action = "TIME_TIMER_RUNNING"
                        if (remainTime < 0) {
                            action = "TIME_TIMER_FINISH"
                        }
                        showNotification(action)
                    }

                    // isFinished makes the alarm fire once: the first tick at or after endTime
                    // plays the sound, starts vibration and sets it true, and later ticks skip
                    // this.
                    if (!timerStateViewModel.isFinished.value!!) {
                        if (timerStateViewModel.endTime.value!! <= System.currentTimeMillis()) {

                            AppLogger.log("# 타이머 종료")

                            val endTime = timerStateViewModel.endTime.value
                            val currentTime = System.currentTimeMillis()
                            AppLogger.log("# 타이머 종료 (endTime: $endTime)/(currentTimeMillis: $currentTime)")
                            // 타이머 종료!!!

                            // 벨소리 재생
                            playRingtone()

                            // 진동 시작
                            startVibration()

                            // 완료
                            timerStateViewModel.setFinished(true)
                        }
                    }

                }, 0)
            }
        } else {
            AppLogger.log("timerJob != null")
            cancelTimerJob(0)
        }
    }

    /**
     * 벨소리 플레이
     */
    private fun playRingtone() {
        try {

            // A null ringtone, for example when setup failed, is skipped silently.
            ringtone?.let {
                it.play()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 벨소리 중지
     */
    private fun stopRingtone() {
        try {
            ringtone?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 벨소리 설정
     */
    private fun setupRingtone() {
        AppLogger.log("settingRingtone")

        // The sound URI comes from preferences and falls back to the system default ringtone; any
        // failure is printed and ringtone may stay null.
        try {
            // 벨소리 설정
            val sndValue = PreferenceUtils.getString(
                this,
                "ALARM_SOUND_URI",
                Settings.System.DEFAULT_RINGTONE_URI.toString()
            )
            val soundUri = Uri.parse(sndValue)
            ringtone = RingtoneManager.getRingtone(applicationContext, soundUri)

            // 볼륨 설정 가져오기
            val volume = PreferenceUtils.getFloat(
                applicationContext,
                "ALARM_SOUND_VOLUME",
                1.0f
            )


            // Ringtone volume can only be set from API 28 (P); the stored value defaults to 1.0,
            // and on older versions the stream volume applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone?.let {
                    it.volume = volume
                }
            }

            // sdk 31 이상인 경우
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                ringtone?.let {
                    it.isHapticGeneratorEnabled = true
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 진동 설정
     */
    private fun setupVibrator() {
        // Looked up once; a null vibrator makes startVibration and stopVibration do nothing.
        vibrator = applicationContext?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
    }

    /**
     * 진동 시작
     */
    private fun startVibration() {
        // Vibrates unless the IS_VIBRATE preference is false; it is on by default.
        if (PreferenceUtils.getBoolean(this, "IS_VIBRATE", true)) {
            vibrator?.let { vbr ->
                val pattern = longArrayOf(
                    0L,
                    500L,
                    1000L
                )

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Pattern: wait 0 ms, vibrate 500 ms, pause 1000 ms; repeat index 0 loops it
                    // until stopVibration cancels it.
                    val vibrationEffect = VibrationEffect.createWaveform(pattern, 0)
                    vbr.vibrate(vibrationEffect)
                } else {
                    vbr.vibrate(pattern, 0)
                }
            }
        }
    }

    /**
     * 진동 중지
     */
    private fun stopVibration() {
        vibrator?.cancel()
    }

    /**
     * End Time 발송
     */
    fun broadcastEndTime(tag: String, endTime: Long) {
        // The implicit broadcast with action tag is sent first, then the view model is updated;
        // the ticker reads endTime from the view model.
        val intent = Intent(tag).apply {
            putExtra("END_TIME", endTime)
        }
        sendBroadcast(intent)
        timerStateViewModel.setEndTime(endTime)
    }

    /**
     * Remain Time 발송
     */
    fun broadcastRemainTime(tag: String, remainTime: Long) {
        // Also used by initTimerUI and toggleStartPause to reset the countdown; the view model
        // value is what startTimer turns into an end time.
        val intent = Intent(tag).apply {
            putExtra("REMAIN_TIME", remainTime)
        }
        sendBroadcast(intent)
        timerStateViewModel.setRemainTime(remainTime)
    }

    /**
     * 타이머 상태 전송
     */
    private fun broadcastTimerState(tag: String, timerState: Int) {
        // Every state change goes through here, so broadcast listeners and view model observers
        // see the same sequence of 0, 1 and 2.
        val intent = Intent(tag).apply {
            putExtra("TIME_STATE", timerState)
        }
        sendBroadcast(intent)
        timerStateViewModel.setTimerState(timerState)
    }

    private fun doNothing() {
    }

    private fun postDelayedNoOp(){
        Handler(Looper.getMainLooper()).postDelayed({
            doNothing()
        }, 0)
    }

    /**
     * launchRefreshCoroutine
     */
    private fun launchRefreshCoroutine() {
        // Starts on the IO dispatcher and switches to Main before toggling. Nothing happens when
        // timerInfo is null.
        CoroutineScope(Dispatchers.IO).launch {
            timerInfo?.let { it ->
                withContext(Dispatchers.Main) {
                    toggleStartPause()
                }
            }
        }
    }

    /**
     * 시간 계산
     */
    private fun formatElapsedTime(milliSeconds: Long): String {
        // Rounds to whole seconds and drops full days. For example, -3723400 ms becomes 3723 s and
        // is shown as -01:02:03, and 59600 ms rounds to 60 s and is shown as 01:00.
        val sign = if (milliSeconds < 0) "-" else ""

        val abs = abs(milliSeconds)
        val millis = (abs * 0.001).roundToLong() * 1000

        val hours = (TimeUnit.MILLISECONDS.toHours(millis) -
                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis)))

        val minutes = (TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)))

        val seconds = (TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))

        val format: String
        // The hours field is shown only when it is non-zero within the day, so a time under one
        // hour uses the mm:ss format.
        format = if (hours > 0) {
            String.format("%s%02d:%02d:%02d", sign, hours, minutes, seconds)
        } else {
            String.format("%s%02d:%02d", sign, minutes, seconds)
        }

        AppLogger.log(("# TIME : $format($milliSeconds)"))

        return format
    }

    /**
     * Display the notification
     */
    private fun showNotification(channelName: String) {

        // Always passes mIsRestart true, so redrawn notifications carry action buttons, unlike the
        // first foreground one.
        notificationManager.notify(
            1,
            buildNotification(channelName, true)
        )
    }

    /**
     * Returns the system service notification
     */
    private fun buildNotification(channelName: String, mIsRestart: Boolean) : Notification {

        lastNotificationTime = System.currentTimeMillis()

        var mTitle = applicationContext.getString(R.string.app_name)
        timerInfo?.let { it->
            it.title?.let { it1->
                mTitle = it1
            }
        }
        // The formatted remaining time goes into the big text and the subtext, while the title,
        // defaulting to the app name, is also used as the content text.
        val mContent = formatElapsedTime(timerStateViewModel.remainTime.value ?: 0L)
        val bigTextStyle = NotificationCompat.BigTextStyle().bigText(mContent)
        val mNow = System.currentTimeMillis()

        /**
         * Setting context, default intent action
         */
        val mainIntent = Intent(applicationContext, TimeTimerActivity::class.java)
        mainIntent.putExtra("TIME_TIMER", true)

        // 타이머 정보 추가
        timerInfo?.let { it->
            mainIntent.putExtra("TIMER_INFO", it)
        }


        // Tapping the notification opens TimeTimerActivity with the current timerInfo;
        // FLAG_UPDATE_CURRENT refreshes these extras on each rebuild.
        val activityPendingIntent = PendingIntent.getActivity(
            this,
            1004,
            mainIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        /**
         * Set the notification channel
         */
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O+ channelName is used as the channel id, so RUNNING and FINISH notifications go
            // to different channels.
            NotificationCompat.Builder(this, channelName)
        } else {
            NotificationCompat.Builder(this)
        }

        if (mIsRestart) {

            // 일시정지, 재개, 완료 후 재시작 일 때
            val pauseIntent = Intent(this, TimeTimerBroadCastReceiver::class.java).apply {
                action = "com.meldatro.apps.timetimer.TIME_TIMER_PAUSE_ACTION"
                putExtra("TIMER_INFO", timerInfo)
            }

            val resumeIntent = Intent(this, TimeTimerBroadCastReceiver::class.java).apply {
                action = "com.meldatro.apps.timetimer.TIME_TIMER_RESUME_ACTION"
                putExtra("TIMER_INFO", timerInfo)
            }

            val restartIntent = Intent(this, TimeTimerBroadCastReceiver::class.java).apply {
                action = "com.meldatro.apps.timetimer.TIME_TIMER_RESTART_ACTION"
                putExtra("TIMER_INFO", timerInfo)
            }

            val stopIntent = Intent(this, TimeTimerBroadCastReceiver::class.java).apply {
                action = "com.meldatro.apps.timetimer.TIME_TIMER_STOP_ACTION"
                putExtra("TIMER_INFO", timerInfo)
            }

            // Request codes 1 to 4 keep the four broadcast PendingIntents separate, so they do not
            // overwrite one another.
            val pausePendingIntent = PendingIntent.getBroadcast(
                this,
                1,
                pauseIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val resumePendingIntent = PendingIntent.getBroadcast(
                this,
                2,
                resumeIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val restartPendingIntent = PendingIntent.getBroadcast(
                this,
                3,
                restartIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val stopPendingIntent = PendingIntent.getBroadcast(
                this,
                4,
                stopIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Actions are cleared and rebuilt. On the RUNNING channel, a state other than 2 shows
            // Start (resume) and Stop, and state 2 shows Pause and Stop; any other channel, such
            // as FINISH, shows Pause and Stop.
            notificationBuilder.clearActions()
            if (channelName == "TIME_TIMER_RUNNING") {
                if (this.timerStateViewModel.timerState.value != 2) {

                    notificationBuilder
                        .addAction(
                            R.drawable.ic_baseline_play_arrow_24,
                            getString(R.string.notification_start_action),
                            resumePendingIntent
                        )
                        .addAction(
                            R.drawable.ic_baseline_cancel_24,
                            getString(R.string.notification_stop_action),
                            stopPendingIntent
                        )

                } else {

                    notificationBuilder
                        .addAction(
                            R.drawable.ic_baseline_pause_24,
                            getString(R.string.notification_pause_action),
                            pausePendingIntent

                        )
                        .addAction(
                            R.drawable.ic_baseline_cancel_24,
                            getString(R.string.notification_stop_action),
                            stopPendingIntent
                        )
                }
            } else {

                notificationBuilder
                    .addAction(
                        R.drawable.ic_baseline_pause_24,
                        getString(R.string.notification_pause_action),
                        pausePendingIntent

                    )
                    .addAction(
                        R.drawable.ic_baseline_cancel_24,
                        getString(R.string.notification_stop_action),
                        stopPendingIntent
                    )
            }
        }


        // Ongoing, not auto-cancelled and only alerting once, so the per-second updates replace
        // the notification without sounding again.
        return notificationBuilder.setSmallIcon(R.drawable.ic_service_notification)
            .setContentTitle(mTitle)
            .setOngoing(true)
            .setColor(ContextCompat.getColor(this,R.color.colorAccentDark))
            .setAutoCancel(false)
            .setShowWhen(true)
            .setContentText(mTitle)
            .setContentIntent(activityPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setStyle(bigTextStyle)
            .setOnlyAlertOnce(true)
            .setWhen(mNow)
            .setSubText(mContent)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setLocalOnly(true)
            .build()
    }



}
