package com.galdalio.clash.util

import android.app.Activity

/**
 * The activities alive now (added in BaseActivity.onCreate, removed in onDestroy), so a screen can
 * close all others.
 */
object ActivityCollector {
    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun getActivities(): List<Activity> = ArrayList(activities)

    fun finishAll() {
        for (activity in getActivities()) {
            if (!activity.isFinishing) activity.finish()
        }
    }
}
