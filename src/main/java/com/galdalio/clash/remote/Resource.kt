package com.galdalio.clash.remote

/** A handle on a remote resource of type [T]; the screens create it and hold it. */
class Resource<T>
