/*
 * Empty FileProvider subclass, giving this package a provider class of its own.
 */
package com.elnonix.appupdater;

import androidx.core.content.FileProvider;

public final class AppUpdaterFileProvider extends FileProvider {
}
