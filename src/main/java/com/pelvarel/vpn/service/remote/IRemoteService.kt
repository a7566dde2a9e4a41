package com.pelvarel.vpn.service.remote

/** What the app gets when it binds the library's RemoteService. */
interface IRemoteService {
    fun clash(): IClashManager
    fun profile(): IProfileManager
}
