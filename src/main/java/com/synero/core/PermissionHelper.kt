/*
 * Checks and requests Android runtime permissions, first dropping any PermissionRequired whose
 * minApi is above the running SDK. requestPermissions stores the callback and the filtered list.
 * It then reports success at once, opens the app's settings page when a denied permission counts
 * as permanently denied, or asks the system for the rest. The host activity must forward its
 * permission and activity results to handlePermissionResult and handleActivityResult, which answer
 * through the stored callback. Per-permission denial counts kept in SharedPreferences drive the
 * permanent-denial test.
 */
package com.synero.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionHelper(private val activity: Activity, tag: String) {

    // --- Data Classes ---

    data class PermissionResult(
        val allGranted: Boolean,
        val deniedPermissions: List<String>, // Permissions that were denied
        val permanentlyDeniedPermissions: List<String> // Subset of denied that are "permanent" (sort of)
    )

    /**
     * Recorded denial count at which a permission counts as permanently denied, whatever the
     * rationale flag says.
     */
    private val MAX_REQUEST_ATTEMPTS = 2

    // --- State ---

    private var onResultCallback: ((PermissionResult) -> Unit)? = null
    /**
     * Set by requestPermissions and cleared only by handleActivityResult; handlePermissionResult
     * leaves it in place.
     */
    private var pendingPermissions: List<PermissionRequired>? = null
    /**
     * Both request codes must reach this class unchanged through the activity's result callbacks,
     * or the results are ignored.
     */
    private val PERMISSION_REQUEST_CODE = 100
    private val SETTINGS_REQUEST_CODE = 101

    private val permissionRationales = mutableMapOf<String, String>()
    private val sharedPrefs by lazy {
        // The tag is part of the file name, so helpers with different tags keep separate counters;
        // keys are the permission strings themselves.
        activity.getSharedPreferences("permission_prefs_$tag", android.content.Context.MODE_PRIVATE)
    }

    /**
     * Kiểm tra xem tất cả quyền trong list có được cấp hay không.
     * Tự động lọc bỏ các quyền không liên quan đến version hiện tại.
     */
    fun checkPermissions(permissions: List<PermissionRequired>): PermissionResult {
        val relevantPermissions = permissions.filter { Build.VERSION.SDK_INT >= it.minApi }

        val denied = relevantPermissions.filter {
            ContextCompat.checkSelfPermission(activity, it.permission) != PackageManager.PERMISSION_GRANTED
        }

        val permanentlyDenied = denied.filter { isPermanentlyDenied(it.permission) }

        return PermissionResult(
            allGranted = denied.isEmpty(),
            deniedPermissions = denied.map { it.permission },
            permanentlyDeniedPermissions = permanentlyDenied.map { it.permission }
        )
    }

    /**
     * Hàm yêu cầu quyền chính.
     */
    fun requestPermissions(permissions: List<PermissionRequired>, onResult: (PermissionResult) -> Unit) {
        val relevantPermissions = permissions.filter { Build.VERSION.SDK_INT >= it.minApi }

        // Cập nhật map details để hỗ trợ logic rationale
        relevantPermissions.forEach { permissionRationales[it.permission] = it.desc }

        onResultCallback = onResult
        this.pendingPermissions = relevantPermissions

        val deniedPermissions = relevantPermissions.filter {
            ContextCompat.checkSelfPermission(activity, it.permission) != PackageManager.PERMISSION_GRANTED
        }

        val permanentlyDeniedPermissions = deniedPermissions.filter { isPermanentlyDenied(it.permission) }

        // Các quyền bị từ chối nhưng vẫn có thể xin lại
        val requestablePermissions = deniedPermissions.filter { it !in permanentlyDeniedPermissions }

        // Nếu không còn quyền nào bị từ chối -> Trả về thành công ngay
        if (deniedPermissions.isEmpty()) {
            val result = checkPermissions(relevantPermissions) // Sẽ trả về allGranted = true
            onResultCallback?.invoke(result)
            return
        }

        // One permanent denial sends the user to settings and requests nothing else. For example,
        // with CAMERA counted 2 and RECORD_AUDIO counted 0, only the settings page opens.
        if (permanentlyDeniedPermissions.isNotEmpty()) {
            showSettingsDialog()
            return
        }

        if (requestablePermissions.isNotEmpty()) {
            showRationaleDialog(requestablePermissions)
            return
        }

        val result = checkPermissions(relevantPermissions)
        onResultCallback?.invoke(result)
    }

    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Pairs names and results by index; if a name appears twice, toMap keeps the later
            // result.
            val results = permissions.zip(grantResults.toTypedArray()).toMap()
            val deniedList = results.filter { it.value != PackageManager.PERMISSION_GRANTED }.map { it.key }

            // TĂNG BỘ ĐẾM CHO MỌI QUYỀN BỊ TỪ CHỐI LẠI
            deniedList.distinct().forEach { incrementDeniedCount(it) }

            // Runs after the increment, so a first denial counts as permanent at once when the
            // system no longer wants a rationale.
            val permanentlyDenied = deniedList.filter { isPermanentlyDenied(it) }

            onResultCallback?.invoke(PermissionResult(
                deniedList.isEmpty(),
                deniedList.toList(),
                permanentlyDenied
            ))
        }
    }

    fun handleActivityResult(requestCode: Int) {
        // A settings result with nothing pending, such as a second return, is ignored.
        if (requestCode == SETTINGS_REQUEST_CODE && pendingPermissions != null) {
            // Khi người dùng quay lại từ Settings, kiểm tra lại
            val result = checkPermissions(pendingPermissions!!)
            onResultCallback?.invoke(result)
            pendingPermissions = null
        }
    }

    /**
     * Gửi yêu cầu quyền tới hệ thống cho các quyền còn có thể xin lại
     */
    private fun showRationaleDialog(permissions: List<PermissionRequired>) {
        // The reply arrives through the activity and must be passed to handlePermissionResult to
        // reach the callback.
        ActivityCompat.requestPermissions(
            activity,
            permissions.map { it.permission }.toTypedArray(),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Mở trang Cài đặt của ứng dụng (Settings)
     */
    private fun showSettingsDialog() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        // Starting for a result lets handleActivityResult recheck the pending list when the user
        // comes back.
        activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE)
    }

    // --- Permanent Denial Logic ---

    private fun getDeniedCount(permission: String): Int {
        // A permission never denied reads 0, which can never count as permanent.
        return sharedPrefs.getInt(permission, 0)
    }

    private fun incrementDeniedCount(permission: String) {
        val count = getDeniedCount(permission) + 1
        sharedPrefs.edit().putInt(permission, count).apply()
    }

    /**
     * Worked cases: count 1 with rationale shown is still requestable; count 1 with no rationale
     * is permanent; count 2 is permanent either way.
     */
    private fun isPermanentlyDenied(permission: String): Boolean {
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        val deniedCount = getDeniedCount(permission)

        // Là vĩnh viễn từ chối nếu:
        // 1. Bộ đếm MAX_REQUEST_ATTEMPTS (2 lần) đã đạt tới.
        // 2. HOẶC Android KHÔNG yêu cầu rationale và quyền đã từng bị từ chối ít nhất một lần.
        return deniedCount >= MAX_REQUEST_ATTEMPTS || (!shouldShowRationale && deniedCount > 0)
    }
}
