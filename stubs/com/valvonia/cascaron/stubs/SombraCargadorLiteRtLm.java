/*
 * load() does nothing here; the real loader loads the native library.
 */
package com.valvonia.cascaron.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in del cargador de la biblioteca nativa de LiteRT-LM, que solo existe para Android:
 * bajo Robolectric no hay nada que cargar, el motor lo hace {@link SombraLiteRtLm}.
 */
@Implements(className = "com.google.ai.edge.litertlm.NativeLibraryLoader", isInAndroidSdk = false)
public class SombraCargadorLiteRtLm {

    @Implementation
    public void load() {}
}
