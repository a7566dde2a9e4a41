/*
 * Connects a React Native JavaScript layer to a VPN-backed proxy engine. Each bridge method turns
 * a JS call into work on EngineRuntime, EngineSession, EngineLauncher or BypassRoutes, then
 * settles its Promise with a result or an EngineException. VPN consent is requested through
 * prepare, which parks its promise in preparePromise until onActivityResult delivers the user's
 * answer. Start, update and stop send intents to the VPN service class; update and stop wait for
 * the engine to halt on a worker thread and settle their promise on the main looper. StatusBridge
 * pushes state changes to JS and resyncs on host resume or when the KEY_STATE preference changes,
 * while TrafficReporter owns the traffic counters and monitor.
 */
package com.tordenex.app.proxyruntime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.tordenex.app.proxyruntime.bg.ProxyNativeBridge

import core.BridgeResults
import core.BypassRoutes
import core.EngineException
import core.EngineLauncher
import core.EngineRuntime
import core.EngineSession
import core.EngineStatus
import core.IntentLauncher
import core.NodeVpnConfigs
import core.PrivateDns
import core.PromiseResults
import core.ReadableArrays
import core.StringCipher
import core.TrafficReporter

@ReactModule(name = "ProxyEngine")
class ProxyEngineModule(
    reactContext: ReactApplicationContext
) : NativeProxyEngineSpec(reactContext), ActivityEventListener, LifecycleEventListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Promise of the single prepare call waiting on the consent activity. Non-null means a request
     * is outstanding; onActivityResult clears it before resolving, so each promise settles once.
     */
    private var preparePromise: Promise? = null
    /**
     * Worker threads in updateWithConfig and stop post their promise results through this
     * main-looper handler instead of settling from the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built on first access rather than in the constructor. It carries the status event name and
     * shares mainHandler with the traffic reporter.
     */
    private val statusBridge by lazy {
        StatusBridge(reactApplicationContext, mainHandler, EVENT_STATUS_CHANGE, NAME)
    }
    /**
     * Also built lazily on first access; onHostDestroy releases it.
     */
    private val trafficReporter by lazy {
        TrafficReporter(reactApplicationContext, mainHandler, EVENT_TRAFFIC_UPDATE, NAME)
    }
    /**
     * Resolved once and reused for every start, reinit and stop intent sent by this module.
     */
    private val vpnServiceClass by lazy { EngineRuntime.vpnServiceClass(NAME) }
    /**
     * Kept in a field so the change listener can be unregistered in onHostDestroy and registered
     * again in onHostResume.
     */
    private var sharedPrefs: SharedPreferences? = null

    /**
     * Registration as activity and lifecycle listener is what routes onActivityResult and the host
     * callbacks here. The private preferences opened next feed onSharedPreferenceChanged.
     */
    init {
        ProxyNativeBridge.instance.verifyAppSignature(reactContext)
        reactContext.addActivityEventListener(this)
        reactContext.addLifecycleEventListener(this)

        sharedPrefs = reactContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        sharedPrefs?.registerOnSharedPreferenceChangeListener(this)

        // When the mode read at construction equals the mode string compared here, bypass routes
        // are reset with the value 51080 before any JS call can add targets.
        val currentMode = EngineSession.engineMode(reactContext)
        if (currentMode == StringCipher.decode(byteArrayOf(), byteArrayOf())) {
            BypassRoutes.reset(51080)
        }
    }

    override fun getName(): String = NAME

    /**
     * Resolves true without checking anything. The four methods below also settle at once with a
     * fixed value (true for daemonPing, null for the rest).
     */
    @ReactMethod
    override fun isElevated(promise: Promise) = promise.resolve(true)

    @ReactMethod
    override fun getLastError(promise: Promise) = promise.resolve(null)

    @ReactMethod
    override fun daemonPing(promise: Promise) = promise.resolve(true)

    @ReactMethod
    override fun ensureReadyForVpnStart(promise: Promise) = promise.resolve(null)

    @ReactMethod
    override fun installService(promise: Promise) = promise.resolve(null)

    /**
     * Never rejects: a missing status resolves null, and any exception while reading from
     * noBackupFilesDir or converting is logged and also resolves null.
     */
    @ReactMethod
    override fun getConnectivityStatus(promise: Promise) {
        return try {
            val rawStatus = BridgeResults.readConnectivityStatus(reactApplicationContext.noBackupFilesDir)
            if (rawStatus == null) {
                promise.resolve(null)
                return
            }
            
            val result = BridgeResults.toWritableMap(rawStatus)
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message)
            promise.resolve(null)
        }
    }

    /**
     * Whatever PrivateDns.openSettings returns is passed straight through; this method has no
     * try/catch.
     */
    @ReactMethod
    override fun openPrivateDnsSettings(promise: Promise) {
        promise.resolve(PrivateDns.openSettings(reactApplicationContext))
    }

    /**
     * On failure it still resolves a map, holding a false boolean and a string entry, so JS
     * callers always receive a map rather than a rejection.
     */
    @ReactMethod
    override fun getPrivateDnsStatus(promise: Promise) {
        try {
            promise.resolve(PrivateDns.status(reactApplicationContext))
        } catch (e: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
            promise.resolve(Arguments.createMap().apply {
                putBoolean(StringCipher.decode(byteArrayOf(), byteArrayOf()), false)
                putString(
                    StringCipher.decode(byteArrayOf(), byteArrayOf()),
                    StringCipher.decode(byteArrayOf(), byteArrayOf())
                )
            })
        }
    }

    /**
     * The built config is wrapped with makeNativeMap for the bridge. Any failure is logged and
     * rejected as EngineException.failed carrying the original message.
     */
    @ReactMethod
    override fun buildNodeVpnConfig(params: ReadableMap, promise: Promise) {
        try {
            promise.resolve(Arguments.makeNativeMap(NodeVpnConfigs.build(params, reactApplicationContext)))
        } catch (e: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
            PromiseResults.reject(promise, EngineException.failed(e.message))
        }
    }

    /**
     * The session records both IPs and hosts first; only the IP list is then pushed into
     * BypassRoutes, and an empty IP list leaves the routes untouched. If BypassRoutes.add throws,
     * the promise rejects even though the session already holds the targets.
     */
    @ReactMethod
    override fun addSessionBypassTargets(bypassIps: ReadableArray, bypassHosts: ReadableArray, promise: Promise) {
        try {
            val bypassIpList = ReadableArrays.toStringList(bypassIps)
            val bypassHostList = ReadableArrays.toStringList(bypassHosts)
            val result = EngineSession.addBypassTargets(bypassIpList, bypassHostList)
            if (bypassIpList.isNotEmpty()) {
                BypassRoutes.add(bypassIpList)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
            PromiseResults.reject(promise, EngineException.failed(e.message))
        }
    }

    /**
     * Same flow as addSessionBypassTargets, except raw inputs are first split into IPs and hosts
     * by NodeVpnConfigs.splitTargetInputs.
     */
    @ReactMethod
    override fun addSessionBypassTargetsFromInputs(targetInputs: ReadableArray, promise: Promise) {
        try {
            val targetInputList = ReadableArrays.toStringList(targetInputs)
            val (bypassIps, bypassHosts) = NodeVpnConfigs.splitTargetInputs(targetInputList)
            val result = EngineSession.addBypassTargets(bypassIps, bypassHosts)
            if (bypassIps.isNotEmpty()) {
                BypassRoutes.add(bypassIps)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
            PromiseResults.reject(promise, EngineException.failed(e.message))
        }
    }

    /**
     * Bridge maps have no long type, so the snapshot generation is sent as a double. This method
     * has no try/catch, so a throwing snapshot is not turned into a rejection here.
     */
    @ReactMethod
    override fun getSessionBypassTargets(promise: Promise) {
        val diagnostics = EngineSession.bypassSnapshot()
        promise.resolve(Arguments.createMap().apply {
            putDouble(StringCipher.decode(byteArrayOf(), byteArrayOf()), diagnostics.generation.toDouble())
            putArray(StringCipher.decode(byteArrayOf(), byteArrayOf()), Arguments.fromList(diagnostics.bypassIps))
            putArray(StringCipher.decode(byteArrayOf(), byteArrayOf()), Arguments.fromList(diagnostics.warnings))
        })
    }

    /**
     * Clears the session list before the routes and resolves whatever clearBypassTargets reported.
     */
    @ReactMethod
    override fun clearSessionBypassTargets(promise: Promise) {
        try {
            val cleared = EngineSession.clearBypassTargets()
            BypassRoutes.clear()
            promise.resolve(cleared)
        } catch (e: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
            PromiseResults.reject(promise, EngineException.failed(e.message))
        }
    }

    /**
     * This method and the three below delegate to trafficReporter, which settles the promise
     * itself.
     */
    @ReactMethod
    override fun getTrafficStats(promise: Promise) = trafficReporter.getTrafficStats(promise)

    @ReactMethod
    override fun drainUserTraffic(promise: Promise) = trafficReporter.drainUserTraffic(promise)

    @ReactMethod
    override fun startTrafficMonitor(intervalMs: Double, promise: Promise) = trafficReporter.start(intervalMs, promise)

    @ReactMethod
    override fun stopTrafficMonitor(promise: Promise) = trafficReporter.stop(promise)

    /**
     * Status never rejects: a read or build failure becomes an EngineStatus.error, using a fixed
     * decoded message when the exception has none.
     */
    @ReactMethod
    override fun status(promise: Promise) {
        try {
            PromiseResults.resolveStatus(promise, statusBridge.buildStatus(statusBridge.readState()))
        } catch (e: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
            PromiseResults.resolveStatus(
                promise,
                EngineStatus.error(e.message ?: StringCipher.decode(byteArrayOf(), byteArrayOf()))
            )
        }
    }

    /**
     * VpnService.prepare returns null when consent is already held, so the method resolves at
     * once. Failures are resolved as error results, not rejections: with no current activity the
     * consent screen cannot be shown, and a second call while one is pending gets an error instead
     * of replacing preparePromise.
     */
    @ReactMethod
    override fun prepare(promise: Promise) {
        val intent = VpnService.prepare(reactApplicationContext)
        if (intent == null) {
            promise.resolve(BridgeResults.prepareResult(StringCipher.decode(byteArrayOf(), byteArrayOf())))
            return
        }
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.resolve(
                BridgeResults.prepareError(
                    StringCipher.decode(byteArrayOf(), byteArrayOf()),
                    StringCipher.decode(byteArrayOf(), byteArrayOf())
                )
            )
            return
        }
        if (preparePromise != null) {
            promise.resolve(
                BridgeResults.prepareError(
                    StringCipher.decode(byteArrayOf(), byteArrayOf()),
                    StringCipher.decode(byteArrayOf(), byteArrayOf())
                )
            )
            return
        }
        // Stored before launching so onActivityResult can find it however quickly the result
        // arrives.
        preparePromise = promise
        Log.i(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()))
        // If the launch fails the slot is cleared, so later prepare calls are not refused as
        // already pending.
        if (!IntentLauncher.startForResult(activity, intent, REQUEST_CODE_PREPARE_VPN)) {
            preparePromise = null
            promise.resolve(
                BridgeResults.prepareError(
                    StringCipher.decode(byteArrayOf(), byteArrayOf()),
                    StringCipher.decode(byteArrayOf(), byteArrayOf())
                )
            )
        }
    }

    /**
     * Parsing and validation run first, so a bad config rejects before the permission check.
     * Consent must already be held through prepare, otherwise the call rejects with
     * vpnPermissionRequired. EngineLauncher.start receives the promise and settles it.
     */
    @ReactMethod
    override fun startWithConfig(params: ReadableMap, promise: Promise) {
        try {
            val s = EngineRuntime.parseStartConfig(params)
            EngineRuntime.validateConfig(s.config)

            if (VpnService.prepare(reactApplicationContext) != null) {
                PromiseResults.reject(promise, EngineException.vpnPermissionRequired())
                return
            }

            // Refuse to start while the engine is in a conflicting mode
            val currentMode = EngineSession.engineMode(reactApplicationContext)
            if (currentMode == StringCipher.decode(byteArrayOf(), byteArrayOf())) {
                PromiseResults.reject(promise, EngineException.engineBusy())
                return
            }

            // Recorded before launch; updateWithConfig reads it back through currentStartProxy as
            // the default for its parse.
            statusBridge.setStartProxy(s.startProxy)

            // Both optional numbers arrive as JS doubles and are truncated with toLong, e.g.
            // 7890.0 becomes 7890 and 2.9 becomes 2. A missing or null key gives null.
            val mixedPort = if (params.hasKey(StringCipher.decode(byteArrayOf(), byteArrayOf())) &&
                !params.isNull(StringCipher.decode(byteArrayOf(), byteArrayOf()))
            ) {
                params.getDouble(StringCipher.decode(byteArrayOf(), byteArrayOf())).toLong()
            } else null
            val logLevel = if (params.hasKey(StringCipher.decode(byteArrayOf(), byteArrayOf())) &&
                !params.isNull(StringCipher.decode(byteArrayOf(), byteArrayOf()))
            ) {
                params.getDouble(StringCipher.decode(byteArrayOf(), byteArrayOf())).toLong()
            } else null

            EngineLauncher.start(
                reactContext = reactApplicationContext,
                vpnServiceClass = vpnServiceClass,
                config = s.config,
                username = s.username,
                password = s.password,
                startProxy = s.startProxy,
                promise = promise,
                statusBridge = statusBridge,
                moduleName = NAME,
                mixedPort = mixedPort,
                logLevel = logLevel
            )
        } catch (error: EngineException) {
            // EngineExceptions pass through unchanged; any other exception is logged and wrapped
            // as failed.
            PromiseResults.reject(promise, error)
        } catch (error: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + error.message, error)
            PromiseResults.reject(promise, EngineException.failed(error.message))
        }
    }

    @ReactMethod
    override fun updateWithConfig(params: ReadableMap, promise: Promise) {
        try {
            // The start-proxy flag recorded by the last start serves as the fallback when the
            // update params leave it out.
            val s = EngineRuntime.parseUpdateConfig(params, statusBridge.currentStartProxy())
            EngineRuntime.validateConfig(s.config)

            if (VpnService.prepare(reactApplicationContext) != null) {
                PromiseResults.reject(promise, EngineException.vpnPermissionRequired())
                return
            }

            val currentMode = EngineSession.engineMode(reactApplicationContext)
            // Three mode strings are handled: one rejects as busy, one restarts the engine with
            // the new config, and one rejects as a mode conflict. Any other mode falls through to
            // the failed rejection after the when.
            when (currentMode) {
                StringCipher.decode(byteArrayOf(), byteArrayOf()) -> {
                    PromiseResults.reject(promise, EngineException.engineBusy())
                    return
                }
                StringCipher.decode(byteArrayOf(), byteArrayOf()) -> {
                    val effectiveStartProxy = s.startProxy
                    statusBridge.setStartProxy(effectiveStartProxy)

                    // The stop intent goes out before the worker thread starts waiting for the
                    // engine to halt.
                    val stopIntent = Intent(reactApplicationContext, vpnServiceClass).setAction(EngineSession.ACTION_STOP)
                    IntentLauncher.startService(reactApplicationContext, stopIntent)

                    // Wait for the engine to stop and reinitialize it off the JS thread.
                    Thread {
                        try {
                            val stopped = EngineRuntime.awaitEngineStopped(reactApplicationContext)
                            if (!stopped) {
                                mainHandler.post {
                                    PromiseResults.reject(
                                        promise,
                                        EngineException.failed(StringCipher.decode(byteArrayOf(), byteArrayOf()))
                                    )
                                }
                                return@Thread
                            }
                            EngineLauncher.reinit(
                                reactContext = reactApplicationContext,
                                vpnServiceClass = vpnServiceClass,
                                config = s.config,
                                username = s.username,
                                password = s.password,
                                startProxy = effectiveStartProxy,
                                promise = promise,
                                statusBridge = statusBridge,
                                moduleName = NAME
                            )
                        } catch (e: Exception) {
                            mainHandler.post {
                                PromiseResults.reject(promise, EngineException.failed(e.message))
                            }
                        }
                    }.start()
                    // Returning here keeps the fallthrough rejection below from settling the same
                    // promise a second time.
                    return
                }
                StringCipher.decode(byteArrayOf(), byteArrayOf()) -> {
                    PromiseResults.reject(promise, EngineException.modeConflict())
                    return
                }
            }
            PromiseResults.reject(promise, EngineException.failed(StringCipher.decode(byteArrayOf(), byteArrayOf())))
        } catch (error: EngineException) {
            PromiseResults.reject(promise, error)
        } catch (error: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + error.message, error)
            PromiseResults.reject(promise, EngineException.failed(error.message))
        }
    }

    /**
     * Resolves with a stopped status in every path except one: awaitEngineStopped returning false,
     * which rejects with failed(null). An exception while sending the intent or while waiting is
     * logged and still treated as stopped.
     */
    @ReactMethod
    override fun stop(promise: Promise) {
        try {
            val intent = Intent(reactApplicationContext, vpnServiceClass).setAction(EngineSession.ACTION_STOP)
            IntentLauncher.startService(reactApplicationContext, intent)

            // Waiting for the engine to stop blocks, so it runs off the JS thread.
            Thread {
                try {
                    if (!EngineRuntime.awaitEngineStopped(reactApplicationContext)) {
                        mainHandler.post { PromiseResults.reject(promise, EngineException.failed(null)) }
                        return@Thread
                    }
                    // statusBridge is marked stopped before the promise resolves, so a status call
                    // made right after sees the stopped state.
                    statusBridge.markStopped(0L)
                    mainHandler.post { PromiseResults.resolveStatus(promise, EngineStatus.stopped()) }
                } catch (e: Exception) {
                    Log.w(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
                    statusBridge.markStopped(0L)
                    mainHandler.post { PromiseResults.resolveStatus(promise, EngineStatus.stopped()) }
                }
            }.start()
        } catch (error: Exception) {
            Log.e(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + error.message, error)
            statusBridge.markStopped(0L)
            PromiseResults.resolveStatus(promise, EngineStatus.stopped())
        }
    }

    /**
     * No listener bookkeeping is kept here; this method and removeListeners accept the calls and
     * do nothing.
     */
    @ReactMethod
    override fun addListener(eventName: String?) = Unit

    @ReactMethod
    override fun removeListeners(count: Double) = Unit

    /**
     * Results with another request code, or with no pending prepare promise, are ignored. Any
     * result code other than RESULT_OK, including a cancel, is reported as not granted.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode != REQUEST_CODE_PREPARE_VPN) return
        val promise = preparePromise ?: return
        preparePromise = null
        val granted = resultCode == Activity.RESULT_OK
        Log.i(NAME, StringCipher.decode(byteArrayOf(), byteArrayOf()) + granted)
        promise.resolve(
            BridgeResults.prepareResult(
                if (granted) StringCipher.decode(byteArrayOf(), byteArrayOf())
                else StringCipher.decode(byteArrayOf(), byteArrayOf())
            )
        )
    }

    override fun onNewIntent(intent: Intent) = Unit

    /**
     * Pairs with the unregister in onHostDestroy. The resync then picks up any state written while
     * no listener was registered.
     */
    override fun onHostResume() {
        sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
        statusBridge.resync()
    }

    override fun onHostPause() = Unit

    /**
     * Only the preference listener and the traffic reporter are released here; statusBridge is
     * left as is.
     */
    override fun onHostDestroy() {
        sharedPrefs?.unregisterOnSharedPreferenceChangeListener(this)
        trafficReporter.release()
    }

    /**
     * Only KEY_STATE triggers a resync. On newer Android versions, clearing the preferences
     * delivers a null key, which therefore triggers nothing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == KEY_STATE) {
            statusBridge.resync()
        }
    }

    /**
     * The JvmField constants are exposed as plain static fields for Java callers, and prefsName
     * gives read-only access to the private preferences name.
     */
    companion object {
        @JvmField
        val NAME: String = StringCipher.decode(byteArrayOf(), byteArrayOf())
        @JvmField
        val KEY_STATE: String = StringCipher.decode(byteArrayOf(), byteArrayOf())
        @JvmField
        val KEY_ERROR: String = StringCipher.decode(byteArrayOf(), byteArrayOf())
        /**
         * onActivityResult filters on this code alone, so any other launcher reusing 4243 on the
         * same activity would have its result read as VPN consent.
         */
        const val REQUEST_CODE_PREPARE_VPN = 4243
        private val EVENT_STATUS_CHANGE: String = StringCipher.decode(byteArrayOf(), byteArrayOf())
        private val EVENT_TRAFFIC_UPDATE: String = StringCipher.decode(byteArrayOf(), byteArrayOf())
        private val PREFS_NAME: String = StringCipher.decode(byteArrayOf(), byteArrayOf())
        
        val prefsName: String get() = PREFS_NAME
    }
}
