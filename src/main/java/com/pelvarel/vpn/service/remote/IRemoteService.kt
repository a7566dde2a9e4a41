package com.pelvarel.vpn.service.remote

/** The library's remote service as the screens name it in Resource<IRemoteService>; they call none of it. */
interface IRemoteService
