/*
 * Keeps subscription profiles as a JSON index in the engine's directory, with each profile's
 * downloaded config stored beside it as <uuid>.yaml. Every change goes through edit, which rereads
 * the index under a process-wide lock, applies the change, rewrites the whole file and then posts
 * a profile-changed broadcast. commit and update switch to the IO dispatcher and run fetch. fetch
 * downloads the url, stages the text in a .fetched file and has Clash load it. Only after a
 * successful load does fetch rename the staged file to the config and publish the node list to
 * ServiceStore. The optional observer is told 0, 50 and 100 along the way, or -1 with the failure
 * reason.
 */
package com.pelvarel.vpn.service

import android.content.Context
import android.content.Intent
import com.galdalio.clash.util.getClashDir
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.remote.Remote
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.store.ServiceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Profiles kept on disk in the engine's home: profiles.json lists them and names the active one,
 * <uuid>.yaml is each one's fetched config.
 */
class ProfileManager(private val context: Context) : IProfileManager {
    /**
     * Gson builds and writes this shape of profiles.json reflectively; active is null until
     * setActive runs, and again after the active profile is deleted.
     */
    private class Store(var active: UUID? = null, val profiles: MutableList<Profile> = mutableListOf())

    /**
     * Both getters are evaluated on every access, so the paths follow whatever getClashDir returns
     * at that moment.
     */
    private val dir get() = getClashDir(context)
    private val storeFile get() = File(dir, "profiles.json")

    /**
     * Each call parses a fresh Store. A missing index yields an empty one, so on a first run
     * queries return an empty list or null.
     */
    private fun read(): Store = synchronized(lock) {
        if (storeFile.exists()) gson.fromJson(storeFile.readText(), Store::class.java) else Store()
    }

    /**
     * The read, change and write happen inside one synchronized block, so two concurrent edits
     * cannot lose each other's change. The nested read takes the same lock again, which is allowed
     * because monitors are reentrant. The broadcast is posted after the lock is released.
     */
    private fun edit(block: Store.() -> Unit) {
        synchronized(lock) { storeFile.writeText(gson.toJson(read().apply(block))) }
        Remote.broadcasts.post { onProfileChanged() }
    }

    private fun configFile(uuid: UUID) = File(dir, "$uuid.yaml")

    /** The fetched config of the active profile, if there is one. */
    internal fun activeConfig(): File? = read().active?.let(::configFile)?.takeIf { it.exists() }

    /**
     * A new profile has no source and interval 0, so fetch fails with "has no url" until patch
     * sets one.
     */
    override suspend fun create(type: Profile.Type, name: String): UUID {
        val uuid = UUID.randomUUID()
        edit { profiles.add(Profile(uuid, name, type, null, 0)) }
        return uuid
    }

    /**
     * The list belongs to a freshly read Store, so changing it does not touch the file.
     */
    override suspend fun queryAll(): MutableList<Profile> = read().profiles

    override suspend fun queryByUUID(uuid: UUID): Profile? = read().profiles.find { it.uuid == uuid }

    /**
     * While active is null, no profile's uuid matches, and the result is null.
     */
    override suspend fun queryActive(): Profile? = read().run { profiles.find { it.uuid == active } }

    override suspend fun setActive(profile: Profile) = edit { active = profile.uuid }

    /**
     * replaceAll keeps the order of the list. An unknown uuid changes nothing but still rewrites
     * the file and broadcasts.
     */
    override suspend fun patch(uuid: UUID, name: String, url: String, interval: Long) = edit {
        profiles.replaceAll { if (it.uuid == uuid) it.copy(name = name, source = url, interval = interval) else it }
    }

    /**
     * commit and update run the same fetch; they differ only in whether an observer gets progress.
     */
    override suspend fun commit(uuid: UUID, callback: IFetchObserver?) = withContext(Dispatchers.IO) {
        fetch(uuid, callback)
    }

    override suspend fun update(uuid: UUID) = withContext(Dispatchers.IO) { fetch(uuid, null) }

    override suspend fun delete(uuid: UUID) {
        // This is read before the edit, because the edit itself clears active.
        val wasActive = read().active == uuid
        edit {
            profiles.removeAll { it.uuid == uuid }
            if (wasActive) active = null
        }
        configFile(uuid).delete()
        // Sets the node list back to "", the value ServiceStore documents for the state before any
        // fetch.
        if (wasActive) ServiceStore(context).setNodes("")
    }

    /**
     * Downloads the profile's url, loads it into the engine, publishes its proxy groups as the
     * node list and announces it with ACTION_NODE_LIST.
     */
    private fun fetch(uuid: UUID, callback: IFetchObserver?) {
        try {
            // Each error call throws IllegalStateException. A missing profile, an empty url, an
            // HTTP failure and a load failure therefore all end in the catch below.
            val profile = read().profiles.find { it.uuid == uuid } ?: error("no profile $uuid")
            val url = profile.source?.takeIf { it.isNotEmpty() } ?: error("profile ${profile.name} has no url")
            callback?.updateStatus(FetchStatus(listOf(url), 0))
            // The call blocks this IO thread for up to the client's 30 s call timeout, and use
            // closes the response.
            val text = client.newCall(Request.Builder().url(url).build()).execute().use {
                if (!it.isSuccessful) error("HTTP ${it.code} from $url")
                it.body!!.string()
            }
            callback?.updateStatus(FetchStatus(listOf(profile.name), 50))
            // Staging under a separate name means a config the engine refuses never overwrites the
            // profile's last good <uuid>.yaml.
            val fetched = File(dir, "$uuid.fetched").apply { writeText(text) }
            // A non-null result from load is treated as the error message. The staged file is
            // deleted and the message is thrown.
            Clash.load(fetched)?.let {
                fetched.delete()
                error(it)
            }
            fetched.renameTo(configFile(uuid))
            // The node list is built from the engine's state, so it must come after the successful
            // load.
            ServiceStore(context).setNodes(nodesJson())
            callback?.updateStatus(FetchStatus(listOf(profile.name), 100))
            Remote.broadcasts.post { onProfileUpdateCompleted(uuid) }
            // setPackage limits the broadcast to this app's own receivers.
            context.sendBroadcast(Intent(Intents.ACTION_NODE_LIST).setPackage(context.packageName))
        } catch (e: Exception) {
            // An exception may have a null message, so toString serves as the reason instead.
            val reason = e.message ?: e.toString()
            Log.e("profile $uuid fetch failed: $reason")
            callback?.updateStatus(FetchStatus(listOf(reason), -1))
            Remote.broadcasts.post { onProfileUpdateFailed(uuid, reason) }
        }
    }

    /** The loaded config's proxy groups, each a JSON string {"name","type","proxies"} in an array. */
    private fun nodesJson(): String {
        // GLOBAL is dropped unless nothing else is left. For example, [GLOBAL, Proxy, Auto] gives
        // [Proxy, Auto], while [GLOBAL] or [] gives [GLOBAL].
        val names = Clash.queryGroupNames(false).filter { it != "GLOBAL" }.ifEmpty { listOf("GLOBAL") }
        val array = JsonArray()
        // Groups for which queryGroup returns null are skipped.
        names.mapNotNull(Clash::queryGroup).forEach {
            // Each element is added as a JSON string, not as an object. So a group Proxy ends up
            // as ["{\"name\":\"Proxy\",...}"], which is the shape ServiceStore describes for
            // nodes.
            array.add(gson.toJson(mapOf("name" to it.name, "type" to it.type, "proxies" to it.proxies)))
        }
        return array.toString()
    }

    companion object {
        /**
         * These live in the companion object, so every ProfileManager in the process shares the
         * same lock, Gson and HTTP client.
         */
        private val lock = Any()
        private val gson = Gson()
        private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    }
}
