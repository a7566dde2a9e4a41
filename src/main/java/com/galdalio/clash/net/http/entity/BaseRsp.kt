package com.galdalio.clash.net.http.entity

/** Marker of a server response. */
interface BaseRsp
