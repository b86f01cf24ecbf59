package com.solmetor.socialcam.helper;

import android.support.v4.content.FileProvider;

/**
 * The app's own FileProvider, declared in the manifest with authority "<package>.provider" and
 * the paths in res/xml/provider_paths.xml (the public Pictures folder).
 */
public class CustomFileProvider extends FileProvider {
}
