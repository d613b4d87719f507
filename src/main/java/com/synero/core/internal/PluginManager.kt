/*
 * Hosts the plugins of an Android activity and passes the activity's lifecycle, permission,
 * activity-result and key events on to them. Building the manager stores it as the shared
 * instance. It also creates a message bridge whose outgoing messages go to
 * UnityMessageBridge.callCpp, and registers thread and platform handlers. addPlugin creates
 * plugins by name through reflection and keeps them in one map of all plugins, plus two maps for
 * those that also handle permissions or key input. removePlugin destroys a plugin and drops it
 * from all three maps. The activity is held weakly, so callbacks that need it do nothing once it
 * has been collected.
 */
package com.synero.core.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.KeyEvent

import androidx.core.graphics.Insets

import com.synero.core.IInputListenerPlugin
import com.synero.core.ILogger
import com.synero.core.IMessageBridge
import com.synero.core.IPermissionPlugin
import com.synero.core.IPlugin
import com.synero.core.Logger
import com.synero.core.Platform

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("StaticFieldLeak")
class PluginManager(activity: Activity) {
    companion object {
        private val kTag = PluginManager::class.java.name
        /**
         * Each constructor call sets this, so the most recently built manager is the shared one;
         * reading instance before any manager is built throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var _sharedInstance: PluginManager

        @JvmStatic
        val instance: PluginManager
            get() = _sharedInstance

        val isInitialized: Boolean
            get() = ::_sharedInstance.isInitialized
    }

    private val _activity = WeakReference(activity)
    private val _plugins = ConcurrentHashMap<String, IPlugin>()
    private val _permissionPlugins = ConcurrentHashMap<String, IPermissionPlugin>()
    private val _inputListenerPlugins = ConcurrentHashMap<String, IInputListenerPlugin>()
    /**
     * Only read when addPlugin builds a plugin, so insets applied later do not reach plugins that
     * already exist.
     */
    private var _insets = Insets.NONE
    val logger: Logger = Logger("ee-x")
    val bridge: IMessageBridge

    init {
        _sharedInstance = this
        // Messages from the bridge are forwarded to the native (Unity) side.
        bridge = MessageBridge(logger) { tag, message ->
            UnityMessageBridge.callCpp(tag, message)
        }
        com.synero.core.Thread.registerImpl(ThreadImpl(logger))
        Platform.registerHandlers(bridge, activity)
    }

    val activity: Activity?
        get() = _activity.get()

    val application: Application?
        get() = _activity.get()?.application

    fun applyInsets(insets: Insets) {
        _insets = insets
    }

    fun onActivityCreate() {
        // If the activity has been collected, no plugin receives onCreate.
        activity?.let { nonNullActivity ->
            executePlugins {
                it.onCreate(nonNullActivity)
            }
        }
    }

    fun onActivityStart() {
        executePlugins { it.onStart() }
    }

    fun onActivityResume() {
        executePlugins { it.onResume() }
    }

    fun onActivityPause() {
        executePlugins { it.onPause() }
    }

    fun onActivityStop() {
        executePlugins { it.onStop() }
    }

    fun onActivityDestroy() {
        executePlugins { it.onDestroy() }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        _permissionPlugins.forEach { (_, obj) ->
            obj.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        _permissionPlugins.forEach { (_, obj) ->
            obj.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent) {
        _inputListenerPlugins.forEach { (_, obj) ->
            obj.onKeyDown(keyCode, event)
        }
    }

    fun setLogLevel(level: Int) {
        logger.setLogLevel(level)
    }

    /**
     * @exception IllegalStateException
     */
    fun addPlugin(name: String) {
        logger.info("$kTag: addPlugin: $name")
        // A duplicate name throws IllegalStateException before any class is loaded.
        check(!_plugins.containsKey(name)) { "$kTag: addPlugin: $name already exists!" }
        // For the name Foo this loads com.synero.FooBridge; that class needs a public
        // constructor with exactly these five parameter types, and it must implement IPlugin or
        // the cast throws.
        val bridgeClass = Class.forName("com.synero.${name}Bridge")
        val ctor = bridgeClass.getConstructor(
            IMessageBridge::class.java,
            ILogger::class.java,
            Application::class.java,
            Activity::class.java,
            Insets::class.java
        )
        val obj = ctor.newInstance(
            bridge,
            logger,
            application,
            _activity.get(),
            _insets
        ) as IPlugin
        // The plugin is registered only after construction succeeds, so a failed load leaves all
        // three maps unchanged; one object may be placed in both the permission map and the input
        // map.
        _plugins[name] = obj
        if (obj is IPermissionPlugin) {
            _permissionPlugins[name] = obj
        }
        if (obj is IInputListenerPlugin) {
            _inputListenerPlugins[name] = obj
        }
    }

    /**
     * @exception IllegalStateException
     */
    fun removePlugin(name: String) {
        logger.info("$kTag: removePlugin: $name")
        val plugin = _plugins[name]
        checkNotNull(plugin) { "$kTag: removePlugin: $name doesn't exist!" }
        // The plugin is destroyed while still registered, then removed from every map.
        plugin.destroy()
        _plugins.remove(name)
        _permissionPlugins.remove(name)
        _inputListenerPlugins.remove(name)
    }

    internal fun getPlugin(name: String): IPlugin? {
        return _plugins[name]
    }

    private fun destroy() {
        Platform.deregisterHandlers(bridge)
        for ((_, value) in _plugins) {
            value.destroy()
        }
        _activity.clear()
    }

    private fun interface PluginExecutor {
        fun execute(plugin: IPlugin)
    }

    /**
     * ConcurrentHashMap iteration has no fixed order, so there is no guaranteed order in which
     * plugins receive each event.
     */
    private fun executePlugins(executor: PluginExecutor) {
        for ((_, value) in _plugins) {
            executor.execute(value)
        }
    }

    private fun executePlugins(executor: (plugin: IPlugin) -> Unit) {
        executePlugins(object : PluginExecutor {
            override fun execute(plugin: IPlugin) = executor(plugin)
        })
    }
}
