/*
 * Only the static parseResult is replaced, and it reads just the result code and getData().
 */
package com.valvonia.cascaron.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in del motor WebView del dispositivo (no existe bajo Robolectric): su parte de
 * {@code FileChooserParams.parseResult}, que convierte el resultado del selector en la lista
 * de URIs que recibe la página. Con RESULT_OK y un dato, ese URI; si no, null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class SombraSelectorWebView {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
