/*
 * Exposes local notification scheduling, cancellation, data lookup and notification-permission
 * checks to a message bridge by registering named handlers that decode JSON payloads and hand them
 * to a Controller. The constructor builds the Controller from the activity, or the application
 * when there is none, and starts its initialization on a background coroutine. It then records
 * whether POST_NOTIFICATIONS is already granted and registers the handlers, and destroy removes
 * them again. A shared hasPermission flag gates both scheduling handlers and is refreshed by the
 * startup check and by permission-request callbacks. The host must forward permission and activity
 * results to this plugin so the permission helper receives them.
 */
package com.synero

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.core.graphics.Insets
import com.synero.core.ILogger
import com.synero.core.IMessageBridge
import com.synero.core.IPermissionPlugin
import com.synero.core.IPlugin
import com.synero.core.PermissionHelper
import com.synero.core.PermissionRequired
import com.synero.core.Utils
import com.synero.notification.Controller
import com.synero.notification.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class NotificationBridge(
    private val _bridge: IMessageBridge,
    private val _logger: ILogger,
    private val _application: Application,
    activity: Activity?,
    insets: Insets,
) : IPlugin, IPermissionPlugin {
    companion object {
        private val kTag = NotificationBridge::class.java.name

        private const val kPrefix = "NotificationBridge"
        private const val kScheduleIn = "${kPrefix}ScheduleIn"
        private const val kScheduleAt = "${kPrefix}ScheduleAt"
        private const val kGetNotificationData = "${kPrefix}GetNotificationData"
        private const val kCancelNotification = "${kPrefix}CancelNotification"
        private const val kCanShow = "${kPrefix}CanShow"
        private const val kAskPermission = "${kPrefix}AskPermission"
    }

    private var _activity: Activity? = activity
    private val requiredPermissions: MutableList<PermissionRequired> = mutableListOf()
    private val controller: Controller
    /**
     * With ignoreUnknownKeys, extra fields in incoming JSON are skipped instead of making decoding
     * throw.
     */
    private val _json: Json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * Assigned in init only inside the activity-present branch, and every permission path below
     * reads it.
     */
    private lateinit var permissionHelper: PermissionHelper
    /**
     * Read by the scheduling and CanShow handlers, and written at construction and in each
     * permission-request callback.
     */
    private var hasPermission: Boolean = false

    init {
        controller = Controller(_logger, _activity ?: _application)
        _logger.info("$kTag: constructor begin: application = $_application activity = $_activity")
        val currentActivity = _activity
        if (currentActivity != null) {
            val rationale =
                currentActivity.getString(R.string.permission_post_notifications)

            // TIRAMISU is API 33, the level at which POST_NOTIFICATIONS became a runtime
            // permission, so the helper gets the level this entry applies from.
            requiredPermissions.add(
                PermissionRequired(
                    Manifest.permission.POST_NOTIFICATIONS,
                    rationale,
                    Build.VERSION_CODES.TIRAMISU
                )
            )

            permissionHelper = PermissionHelper(currentActivity, kTag)
        }

        // Initialization is launched without being awaited, so the constructor returns and
        // handlers may be invoked before the controller has finished initializing.
        CoroutineScope(Dispatchers.Default).launch {
            controller.initialize()
        }
        // Without an activity there is no helper, and the flag stays false.
        hasPermission = currentActivity != null && permissionHelper.checkPermissions(requiredPermissions).allGranted
        // Handlers are registered only after the flag is set, so the first CanShow call already
        // sees the startup permission result.
        registerHandlers()
        _logger.info("$kTag: constructor end")
    }

    override fun onCreate(activity: Activity) {
        // The controller and permission helper were built with the constructor's activity (the
        // controller with the application when there was none) and are not rebuilt when this
        // reference changes.
        _activity = activity
    }

    override fun onDestroy() {
        _activity = null
    }

    override fun onStart() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun destroy() {
        // Removes the same six names registered in registerHandlers, so the bridge stops routing
        // to this instance.
        deregisterHandlers()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissionHelper.handlePermissionResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        permissionHelper.handleActivityResult(requestCode)
    }

    private fun registerHandlers() {
        // Scheduling and cancelling produce no result, so the async handlers reply with an empty
        // string whether the call succeeded, was refused or failed.
        _bridge.registerAsyncHandler(kScheduleIn) { message ->
            handleScheduleIn(message)
            ""
        }
        _bridge.registerAsyncHandler(kScheduleAt) { message ->
            handleScheduleAt(message)
            ""
        }
        _bridge.registerAsyncHandler(kGetNotificationData) { message ->
            handleGetNotificationData(message)
        }
        _bridge.registerAsyncHandler(kCancelNotification) { message ->
            handleCancelNotification(message)
            ""
        }
        // Registered as a synchronous handler because it only reads the cached flag and never
        // waits on a permission dialog.
        _bridge.registerHandler(kCanShow) { message ->
            handleCanShow(message)
        }
        _bridge.registerAsyncHandler(kAskPermission) { message ->
            handleAskPermission(message)
        }
    }

    private fun deregisterHandlers() {
        _bridge.deregisterHandler(kScheduleIn)
        _bridge.deregisterHandler(kScheduleAt)
        _bridge.deregisterHandler(kGetNotificationData)
        _bridge.deregisterHandler(kCancelNotification)
        _bridge.deregisterHandler(kCanShow)
        _bridge.deregisterHandler(kAskPermission)
    }

    private fun requestPermissions() {
        val permissionsCheckResult = permissionHelper.checkPermissions(requiredPermissions)
        // If all permissions are already granted, there is nothing to request.
        if (permissionsCheckResult.allGranted) {
            hasPermission = true
            return
        }

        this.hasPermission = false
        permissionHelper.requestPermissions(requiredPermissions) { result ->
            if (!result.allGranted) {
                val anyPermanentlyDenied = !result.permanentlyDeniedPermissions.isEmpty()
                if (anyPermanentlyDenied) {
                } else {
                }
            }
            hasPermission = result.allGranted
        }
    }

    private fun handleScheduleAt(m: String) {
        try {
            // Without permission the request is dropped and only logged, and the caller still
            // receives an empty reply.
            if (!hasPermission) {
                _logger.error("$kTag: scheduleAt: permission denied")
                return
            }
            // Malformed JSON or missing fields throw here and are caught below, so a bad payload
            // is logged rather than propagated to the bridge.
            val request = _json.decodeFromString<DScheduleAt>(m)
            controller.scheduleNotification(request)
        } catch (e: Exception) {
            _logger.error("$kTag: scheduleAt", e)
        }
    }

    private fun handleScheduleIn(m: String) {
        try {
            if (!hasPermission) {
                _logger.error("$kTag: scheduleIn: permission denied")
                return
            }
            val request = _json.decodeFromString<DScheduleIn>(m)
            controller.scheduleNotification(request)
        } catch (e: Exception) {
            _logger.error("$kTag: scheduleIn", e)
        }
    }

    private fun handleCancelNotification(m: String) {
        try {
            // The payload is a JSON array of integers; for example "[3,7]" decodes to listOf(3, 7)
            // and both are passed to the controller in one call.
            val notificationIds = _json.decodeFromString<List<Int>>(m)
            controller.cancelNotification(notificationIds)
        } catch (e: Exception) {
            _logger.error("$kTag: cancelNotifications", e)
        }
    }

    private fun handleGetNotificationData(m: String): String {
        // The message argument is ignored, and the reply is the controller's current notification
        // data serialized with the same Json instance.
        return _json.encodeToString(controller.getNotificationData())
    }

    private fun handleCanShow(m: String): String {
        return Utils.toString(hasPermission)
    }

    private suspend fun handleAskPermission(m: String): String {
        // Suspends until the permission callback runs, so the reply below reflects the outcome of
        // this request rather than the earlier cached value.
        askPermission()
        return Utils.toString(hasPermission)
    }

    private suspend fun askPermission() {
        // Without an activity there is no helper to ask, and the cached flag is the answer.
        if (!::permissionHelper.isInitialized) return
        // The coroutine resumes only from inside the helper's callback; if that callback is never
        // invoked, the AskPermission handler never completes.
        return suspendCoroutine { cont: Continuation<Unit> ->
            permissionHelper.requestPermissions(requiredPermissions) {
                hasPermission = it.allGranted
                cont.resume(Unit)
            }
        }
    }
}
